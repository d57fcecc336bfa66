/*
 * Shows a one-month calendar of prompt activity counts and lets the user page between months. The
 * fragment keeps the shown month in mStartDate, normalised to its first moment. Paging either
 * redraws from data already fetched or asks the network for that month's counts, using the class,
 * the optional student filter and the prompt folder. Each finished load records the month's key so
 * that later visits skip the request. A folder change clears those keys. The next and previous
 * buttons are enabled or disabled from today's date, the session role and the class creation date.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.squareup.timessquare.CalendarCellView;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class PromptCalendarFragment extends CalendarFragment {
    private Calendar mStartDate;
    /**
     * Keys of months whose counts have finished loading, built by getKeyForCurrentStartDate. It is
     * filled only in didFinishLoading and emptied when the folder filter changes.
     */
    private ArrayList<String> mMonthsLoaded = new ArrayList<>();

    public static PromptCalendarFragment newInstance() {
        return new PromptCalendarFragment();
    }

    private boolean hasLoadedDataForMonth() {
        return mMonthsLoaded.contains(getKeyForCurrentStartDate());
    }

    private String getKeyForCurrentStartDate() {
        // Joins the zero-based month and the year with no separator. For example, month index 11
        // with year Y gives "11" followed by Y.
        return mStartDate.get(Calendar.MONTH) + "" + mStartDate.get(Calendar.YEAR);
    }



    @Override
    public void decorate(CalendarCellView cell, java.util.Date date) {
        // Passes the singular and plural labels so the base class can caption each day cell with
        // its count.
        decorateWithCustomString(cell, date, "activity", "activities");
    }


    @Override
    protected void initCalendar() {
        // Resets to the current month before init, so the picker range always covers today and the
        // scroll target below is inside it.
        resetDateRanges();
        mCalendarPickerView.init(mStartDate.getTime(), getEndOfMonth(mStartDate).getTime());
        mCalendarPickerView.scrollToDate(new Date());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mStartDate must be set before the view is built, because initCalendar, reloadCalendar
        // and the key helpers all read it.
        resetDateRanges();
    }

    private void resetDateRanges() {
        mStartDate = setCalendarToFirstMomentOfMonth(Calendar.getInstance());
    }

    /**
     * Mutates and returns the same Calendar. It keeps month and year and moves the time to
     * midnight on the first day.
     */
    private Calendar setCalendarToFirstMomentOfMonth(Calendar calendar) {
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    private Calendar getEndOfMonth(Calendar selectedMonth) {
        Calendar cal = Calendar.getInstance();
        // The day is set to 1 before the month and year change. Otherwise a current day such as
        // the 31st, applied to a 30-day month, would roll into the following month before
        // getActualMaximum reads it.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, selectedMonth.get(Calendar.MONTH));
        cal.set(Calendar.YEAR, selectedMonth.get(Calendar.YEAR));
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        // Ends at 23:59:59.999 so the picker range includes the whole last day.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal;
    }

    private Calendar getFirstMomentOfNextMonth(Calendar selectedMonth) {
        int currentMonth = selectedMonth.get(Calendar.MONTH);
        int nextMonth = currentMonth + 1;
        int nextMonthYear = selectedMonth.get(Calendar.YEAR);

        // December (index 11) wraps to January (index 0) of the next year.
        if (nextMonth > 11) {
            nextMonth = 0;
            nextMonthYear = selectedMonth.get(Calendar.YEAR) + 1;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, nextMonth);
        calendar.set(Calendar.YEAR, nextMonthYear);
        calendar = setCalendarToFirstMomentOfMonth(calendar);
        return calendar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mLastMonthButton.setOnClickListener(v -> selectMonth(-1));
        mNextMonthButton.setOnClickListener(v -> selectMonth(1));
        // Jumps back to the current month and redraws without checking mMonthsLoaded or issuing a
        // request.
        mTodayButton.setOnClickListener(v -> {
            resetDateRanges();
            updateUI();
        });

        mTodayButton.setVisibility(View.VISIBLE);
        mLastMonthButton.setVisibility(View.VISIBLE);
        mNextMonthButton.setVisibility(View.VISIBLE);
        mNextMonthButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_button_color));
        mLastMonthButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_button_color));

        if (!FeedItemsAndCalendarModeSwitcher.shouldShowSwitcherForPromptsFeed(getActivity())) {
            mModeSwitcher.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Uses the cached data when this month was loaded before. Otherwise it requests counts, and
     * didFinishLoading later records the key.
     */
    private void selectMonth(int direction) {
        updateDateRanges(direction);
        if (hasLoadedDataForMonth()) {
            updateUI();
        } else {
            reloadCalendar(true);
        }
    }

    private void updateDateRanges(int direction) {
        // direction is -1 or +1 from the button listeners. A result of -1 means December of the
        // previous year, and 12 means January of the next year.
        int proposedNewMonth = mStartDate.get(Calendar.MONTH) + direction;

        Calendar selectedDate  = Calendar.getInstance();

        if (proposedNewMonth < 0) {
            selectedDate.set(Calendar.MONTH, 11);
            int yearBeforeStartDate = mStartDate.get(Calendar.YEAR) - 1;
            selectedDate.set(Calendar.YEAR, yearBeforeStartDate);
        } else if (proposedNewMonth > 11) {
            selectedDate.set(Calendar.MONTH, 0);
            int yearBeforeStartDate = mStartDate.get(Calendar.YEAR) + 1;
            selectedDate.set(Calendar.YEAR, yearBeforeStartDate);
        } else {
            selectedDate.set(Calendar.MONTH, proposedNewMonth);
            selectedDate.set(Calendar.YEAR, mStartDate.get(Calendar.YEAR));
        }

        // Built from a fresh Calendar, so any day and time left over from "now" are cleared here.
        mStartDate = setCalendarToFirstMomentOfMonth(selectedDate);
    }

    @Override
    public void reloadCalendar(boolean loadMore) {
        super.reloadCalendar(loadMore);

        FeedFilters filters = Session.getInstance().getFeedFilters();
        // Timestamps are sent as whole seconds. The range runs from the first moment of the month
        // up to the first moment of the next month. The student id is null when no student filter
        // is set.
        NetworkAdaptor.getPromptCalendarCounts(filters.getClassObject().classId,
                (filters.getStudentFilter() != null ? filters.getStudentFilter().ap_getId() : null),
                filters.getPromptFeedTagId(),
                mStartDate.getTimeInMillis() / 1000,
                getFirstMomentOfNextMonth(mStartDate).getTimeInMillis() / 1000,
                mCallback);
    }

    @Override
    protected void didFinishLoading() {
        super.didFinishLoading();
        // Marks this month as loaded, then re-inits the picker over the month range so the new
        // counts can be drawn.
        mMonthsLoaded.add(getKeyForCurrentStartDate());
        mCalendarPickerView.init(mStartDate.getTime(), getEndOfMonth(mStartDate).getTime());
    }

    @Subscribe
    public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersPromptTagDidChangeEvent e) {
        // Cached months were counted under the old folder, so every key is dropped before
        // reloading.
        mMonthsLoaded.clear();
        reloadCalendar();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        configureMonthPaginationButtons();
        Session session = Session.getInstance();
        updateFolderButtonColor(session.getFeedFilters().getPromptFeedTag());

        // Re-init on each UI update keeps the picker in line with mStartDate after paging or
        // "today".
        mCalendarPickerView.init(mStartDate.getTime(), getEndOfMonth(mStartDate).getTime());
    }

    private void configureMonthPaginationButtons() {
       if (mNextMonthButton != null) {
            if (shouldDisableNextMonthButton()) {
                mNextMonthButton.setEnabled(false);
                mNextMonthButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.light_grey_color));
            } else {
                mNextMonthButton.setEnabled(true);
                mNextMonthButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_button_color));
            }
        }

        if (mLastMonthButton != null) {
            if (shouldDisablePreviousMonthButton()) {
                mLastMonthButton.setEnabled(false);
                mLastMonthButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.light_grey_color));
            } else {
                mLastMonthButton.setEnabled(true);
                mLastMonthButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_button_color));
            }
        }
    }

    private boolean shouldDisableNextMonthButton() {
        Calendar today = Calendar.getInstance();

        Session session = Session.getInstance();
        boolean shouldDisableNextMonthButton;

        int selectedYear = mStartDate.get(Calendar.YEAR);
        int thisYear = today.get(Calendar.YEAR);

        // Any month in an earlier year can always move forward.
        if (selectedYear < thisYear) {
            return false;
        } else {
            int selectedMonth = mStartDate.get(Calendar.MONTH);
            int thisMonth = today.get(Calendar.MONTH);

            if (session.isLoggedInAsStudentInAnyMode()) {
                // Students cannot page past the current month index.
                shouldDisableNextMonthButton = selectedMonth >= thisMonth;
            } else {
                int nextYear = today.get(Calendar.YEAR) + 1;
                // Teachers are blocked only when the year is next year or later and the month
                // index is at least today's. So with today at month index 4 of year Y, they can
                // reach month 4 of Y+1.
                shouldDisableNextMonthButton = selectedMonth >= thisMonth && selectedYear >= nextYear;
            }
        }
        return shouldDisableNextMonthButton;
    }

    private boolean shouldDisablePreviousMonthButton() {
        Calendar today = Calendar.getInstance();

        int selectedYear = mStartDate.get(Calendar.YEAR);
        int thisYear = today.get(Calendar.YEAR);

        // Months in a later year than today can always move back.
        if (selectedYear > thisYear) {
            return false;
        } else {
            Calendar classCreatedDate = Calendar.getInstance();
            classCreatedDate.setTime(Session.getInstance().getClassObject().getCreatedDate());

            int selectedMonth = mStartDate.get(Calendar.MONTH);

            int classCreatedMonth = classCreatedDate.get(Calendar.MONTH);
            int classCreatedYear = classCreatedDate.get(Calendar.YEAR);

            // Disabled when the selected year is not after the creation year and the selected
            // month index is not after the creation month. For example, with a class created in
            // month 5 of year Y, month 5 of Y is disabled.
            boolean shouldDisablePreviousMonthButton =  selectedYear <= classCreatedYear && selectedMonth <= classCreatedMonth;
            return shouldDisablePreviousMonthButton;
        }
    }

    @Override
    public void onSelectFolderDialogDidTapFolder(Tag tag) {
        // Only stores the chosen folder in the session filters and closes the dialog. The calendar
        // clears and reloads its cache in handleFilterDidChangeEvent.
        Session.getInstance().getFeedFilters().setPromptFeedTag(tag);
        mSelectFolderDialog.dismiss();
    }



}
