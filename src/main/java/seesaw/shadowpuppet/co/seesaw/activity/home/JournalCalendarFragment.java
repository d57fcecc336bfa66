/*
 * Shows a scrollable calendar of journal item counts on top of CalendarFragment. The date range
 * runs from the class creation date, or from a fallback, up to today, and the month buttons are
 * hidden. reloadCalendar requests per-day counts for the current session filters: a parent gets
 * counts for the chosen child and class, and a teacher or student gets counts for the class with
 * an optional student. An event-bus subscription reloads the counts whenever the filter tag
 * changes, and updateUI recolors the folder button and resets the date range.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.timessquare.CalendarCellView;

import com.google.common.eventbus.Subscribe;

import java.util.Calendar;
import java.util.Date;

import seesaw.shadowpuppet.co.seesaw.model.API.CalendarCountResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class JournalCalendarFragment extends CalendarFragment {

    public static JournalCalendarFragment newInstance() {
        return new JournalCalendarFragment();
    }

    @Override
    public void decorate(CalendarCellView view, Date date) {
        // Passes the singular and plural words used to label each day's count.
        decorateWithCustomString(view, date, "item", "items");
    }

    /**
     * Guava EventBus handler; any change to the feed filter tag triggers a new count request.
     */
    @Subscribe
    public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersTagDidChangeEvent event) {
        reloadCalendar();
    }

    /**
     * Without a class, the start comes from the last count response's minimum date, or else one
     * year before now. For example, with no class and no response on a given day, the range covers
     * the twelve months up to that day.
     */
    @Override
    protected void initCalendar() {
        MCClass mcClass = Session.getInstance().getClassObject();

        Date startDate;

        if (mcClass == null) {
            if (mCalendarCountResponse != null) {
                startDate = mCalendarCountResponse.getMinDate();
            } else {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.YEAR, -1);
                startDate = cal.getTime();
            }
        } else {
            startDate = mcClass.getCreatedDate();
        }

        Calendar today = Calendar.getInstance();
        Date end = today.getTime();

        mCalendarPickerView.init(startDate, end);
        mCalendarPickerView.scrollToDate(end);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The range ends today, so this button jumps to the last date in it.
        mTodayButton.setOnClickListener(view12 -> mCalendarPickerView.scrollToDate(new Date()));

        mNextMonthButton.setVisibility(View.GONE);
        mLastMonthButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onSelectFolderDialogDidTapFolder(Tag folderTag) {
        // Only stores the folder in the session filters and closes the dialog; this method does
        // not reload the calendar itself.
        Session.getInstance().getFeedFilters().setJournalFeedTag(folderTag);
        mSelectFolderDialog.dismiss();
    }

    @Override
    public void reloadCalendar() {
        super.reloadCalendar();

        FeedFilters mFilters = Session.getInstance().getFeedFilters();

        // The parent branch uses the child class and child without a null check, so both must be
        // set before it runs. The parent branch reads the folder's tagId field, while the class
        // branch calls id().
        if (Session.getInstance().isParentSession()) {
            String folderTagId = null;
            Tag journalFeedTag = mFilters.getJournalFeedTag();
            if (journalFeedTag != null) {
                folderTagId = journalFeedTag.tagId;
            }

            // Counts come back through the inherited mCallback.
            NetworkAdaptor.getParentCalendarCounts(mFilters.getChildClass().classId, mFilters.getChild().ap_getId(), folderTagId, mCallback);
        } else {
            String personId = null;
            if (mFilters.getStudentFilter() != null) {
                personId = mFilters.getStudentFilter().ap_getId();
            }

            String folderTagId = null;
            if (mFilters.getJournalFeedTag() != null) {
                folderTagId = mFilters.getJournalFeedTag().id();
            }

            NetworkAdaptor.getClassCalendarCounts(mFilters.getClassObject().classId, personId, folderTagId, mCallback);
        }
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        updateFolderButtonColor(Session.getInstance().getFeedFilters().getJournalFeedTag());

        // Rebuilding the picker here resets the start date from the current class or the latest
        // count response and scrolls back to today.
        initCalendar();
    }
}
