/*
 * Shows a month calendar of per-day item counts held in a CalendarCountResponse, and opens a
 * dialog listing a day's items when that day is tapped. The fragment registers itself with the
 * CalendarPickerView as cell decorator, date-selectable filter and cell click interceptor, so all
 * three read the same mCalendarCountResponse. A day with count zero is not selectable and ignores
 * clicks, and decorateWithCustomString leaves it unhighlighted. The response is kept across
 * recreation through the saved-instance bundle, and onCreateView either reuses it or reloads.
 * reloadCalendar builds a callback that stores or merges the counts and then calls
 * didFinishLoading, which swaps the progress, error and content views; filter-change events from
 * the event bus trigger reloads.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.CalendarCellDecorator;

import com.google.common.eventbus.Subscribe;

import java.util.Arrays;
import java.util.Date;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.EditFolderActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.CalendarCountResponse;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.CannotConnectToServerErrorView;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.CalendarItemsDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.SelectFolderDialog;

public abstract class CalendarFragment extends BaseFragment implements CalendarCellDecorator, CalendarPickerView.DateSelectableFilter
        , CalendarPickerView.CellClickInterceptor , SelectFolderDialog.SelectFolderDialogCallbacks{

    /**
     * Null means nothing is loaded yet or a full reload has cleared it. In that state updateUI
     * shows the error view instead of the content.
     */
    protected CalendarCountResponse mCalendarCountResponse;

    private CannotConnectToServerErrorView mErrorView;

    private View mProgressView;
    protected CalendarPickerView mCalendarPickerView;
    private View mContentView;
    private CalendarItemsDialog mCalendarItemsDialog;
    protected SelectFolderDialog mSelectFolderDialog;
    protected FeedItemsAndCalendarModeSwitcher mModeSwitcher;
    protected Button mTodayButton;
    protected ImageButton mLastMonthButton;
    protected ImageButton mNextMonthButton;
    protected ImageButton mFilterByFolderButton;

    /**
     * True in portrait mode. Decorated cells are then only highlighted and get no count text.
     */
    private boolean mShouldShowSmallScreenUI;

    /**
     * Holds the latest calendar-count callback so that a new reload, or onStop, can cancel it.
     */
    protected NetworkAdaptor.APICallback mCallback;

    /**
     * Example: count 3 with "post" and "posts" passes the patterns "%d post" and "%d posts" to
     * StringUtils.getString, and the resulting text is appended on a new line under the day
     * number.
     */
    protected void decorateWithCustomString(CalendarCellView cellView, Date date, String singularString, String pluralString) {
        // A missing response counts as zero, so cells drawn before loading are left unhighlighted.
        int count = mCalendarCountResponse != null ? mCalendarCountResponse.getCount(date) : 0;
        if (count == 0) {
            cellView.setHighlighted(false);
        } else {
            if (mShouldShowSmallScreenUI) {
                cellView.setHighlighted(true);
            } else {
                final String message = StringUtils.getString(count, "%d " + singularString, "%d " + pluralString);
                cellView.setHighlighted(true);
                // The text is appended rather than set, so the day number stays on the first line.
                cellView.getDayOfMonthTextView().append("\n" + message);
            }
        }
    }

    /**
     * Protected hook that runs after each successful load or a restore. The base version only
     * switches the views.
     */
    protected void didFinishLoading() {
        updateUI();
    }

    /**
     * Subscribed through the Guava event bus. A class filter change does a full reload, which
     * discards the current counts.
     */
    @Subscribe
    public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersClassDidChangeEvent event) {
        reloadCalendar();
    }

    @Override
    public boolean isDateSelectable(Date date) {
        int count = mCalendarCountResponse != null ? mCalendarCountResponse.getCount(date) : 0;
        // Uses the same zero-count test as decorateWithCustomString.
        return count > 0;
    }

    @Override
    public boolean onCellClicked(Date date) {
        // With no response loaded, or a negative index meaning the date has no entry, the click
        // is not consumed.
        if (mCalendarCountResponse == null) return false;
        int dateIndex = mCalendarCountResponse.getIndex(date);
        if (dateIndex < 0) return false;

        // Any dialog already shown under the same tag is removed in this same transaction, so only
        // one is open. Adding the transaction to the back stack lets Back undo it.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("CalendarItemsDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        mCalendarItemsDialog = CalendarItemsDialog.newInstance(mCalendarCountResponse, dateIndex);
        // Retained across configuration changes; onConfigurationChanged resizes it when it is
        // visible.
        mCalendarItemsDialog.setRetainInstance(true);
        mCalendarItemsDialog.show(ft, "CalendarItemsDialog");
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mSelectFolderDialog stays null until the folder button is first tapped, hence the null
        // check.
        if (mSelectFolderDialog != null && mSelectFolderDialog.isShowing()) mSelectFolderDialog.configureSize();
        if (mCalendarItemsDialog != null && mCalendarItemsDialog.isVisible()) mCalendarItemsDialog.configureSize();
        // Recomputed after rotation; only cells decorated from then on use the new value.
        mShouldShowSmallScreenUI = Utils.isInPortraitMode(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_calendar, container, false);

        mErrorView = (CannotConnectToServerErrorView) fragmentView.findViewById(R.id.error_view);
        mProgressView = fragmentView.findViewById(R.id.loading_progress);
        mCalendarPickerView = (CalendarPickerView) fragmentView.findViewById(R.id.calendar_view);
        mContentView = fragmentView.findViewById(R.id.content_view);
        mTodayButton =  (Button)  fragmentView.findViewById(R.id.today_button);
        mFilterByFolderButton =  (ImageButton)  fragmentView.findViewById(R.id.filter_by_folder_button);
        mNextMonthButton =  (ImageButton)  fragmentView.findViewById(R.id.next_month_button);
        mLastMonthButton =  (ImageButton)  fragmentView.findViewById(R.id.last_month_button);
        mModeSwitcher = (FeedItemsAndCalendarModeSwitcher) fragmentView.findViewById(R.id.view_mode_switcher);
        mModeSwitcher.setSwitcherType(FeedItemsAndCalendarModeSwitcher.SwitcherType.CALENDAR);

        // Retry does a full reload.
        mErrorView.retryButton.setOnClickListener((e) -> reloadCalendar());

        // The folder filter is hidden for parent sessions and for layouts without bottom tabs.
        // Otherwise each tap creates a fresh dialog.
        if (Session.getInstance().isParentSession() || !AppUtils.isBottomTabLayout(getActivity())) {
            mFilterByFolderButton.setVisibility(View.GONE);
        } else {
            mFilterByFolderButton.setVisibility(View.VISIBLE);
            mFilterByFolderButton.setOnClickListener(e -> {
                mSelectFolderDialog = new SelectFolderDialog(getActivity(), CalendarFragment.this);
                mSelectFolderDialog.show();
            });
        }

        // A saved response is restored here so rotation does not refetch the counts.
        if (savedInstanceState != null) {
            mCalendarCountResponse = (CalendarCountResponse) savedInstanceState.getSerializable("mCalendarCountResponse");
        }
        // The decorator, filter and interceptor are registered before initCalendar and before any
        // reload.
        mCalendarPickerView.setDecorators(Arrays.asList(this));
        mCalendarPickerView.setDateSelectableFilter(this);
        mCalendarPickerView.setCellClickInterceptor(this);
        mShouldShowSmallScreenUI = Utils.isInPortraitMode(getActivity());
        initCalendar();
        // With no saved data, a full reload runs. Otherwise the views are switched straight to
        // content with no new callback.
        if (mCalendarCountResponse == null) {
            reloadCalendar();
        } else {
            didFinishLoading();
        }
        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The event bus is registered in onStart and onResume and unregistered here. While
        // registered, filter-change events reload the calendar.
        safeEventBusUnregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        safeEventBusRegister();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved even when null; in that case the restored value is null and onCreateView reloads.
        savedInstanceState.putSerializable("mCalendarCountResponse", mCalendarCountResponse);
    }

    @Override
    public void onSelectFolderDialogDidTapCreateFolder() {
        // The listener is set before dismiss, so the folder editor opens only after the dialog has
        // closed.
        mSelectFolderDialog.setOnDismissListener(dialog -> {
            Intent intent = new Intent(getActivity(), EditFolderActivity.class);
            startActivity(intent);
        });
        mSelectFolderDialog.dismiss();
    }

    @Override
    public abstract void onSelectFolderDialogDidTapFolder(Tag tag);

    @Override
    public void onStart() {
        super.onStart();
        safeEventBusRegister();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mCallback != null) {
            // Cancels the pending calendar callback when the fragment stops, so a late reply is
            // not applied to a stopped fragment.
            mCallback.cancel();
        }
    }

    protected abstract void initCalendar();

    @Subscribe
    public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersStudentDidChangeEvent event) {
        reloadCalendar();
    }

    public void reloadCalendar() {
        // The default is a full reload, which clears the current counts.
        reloadCalendar(false);
    }

    protected void updateFolderButtonColor(Tag tag) {
        // A null tag means no folder is selected, so the button falls back to the gray text color.
        if (tag != null) {
            mFilterByFolderButton.setColorFilter(tag.getColor());
        } else {
            mFilterByFolderButton.setColorFilter(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.text_gray));
        }
    }

    protected void updateUI() {
        mProgressView.setVisibility(View.GONE);
        if (mCalendarCountResponse != null) {
            mErrorView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
        } else {
            mErrorView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        }
    }

    public void reloadCalendar(final boolean isLoadMore) {
        // The earlier callback is cancelled first so that a stale reply cannot overwrite newer
        // counts.
        if (mCallback != null) mCallback.cancel();

        // A full reload clears the counts; load-more keeps them so that new counts can be merged
        // in.
        if (!isLoadMore) {
            mCalendarCountResponse = null;
        }
        mProgressView.setVisibility(View.VISIBLE);

        mCallback = new NetworkAdaptor.APICallback<CalendarCountResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                // On failure the error dialog and error view are shown in both modes, which hides
                // any existing content even on load-more.
                DialogUtils.showApiError(getActivity(), error);
                mContentView.setVisibility(View.GONE);
                mProgressView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
            }

            @Override
            public void success(CalendarCountResponse countResponse) {
                // A full reload stores and sorts the new response. Load-more sorts only the new
                // batch and passes its counts to addMore on the existing response, so load-more
                // requires mCalendarCountResponse to be non-null.
                if (!isLoadMore) {
                    mCalendarCountResponse = countResponse;
                    mCalendarCountResponse.sort();
                } else {
                    countResponse.sort();
                    mCalendarCountResponse.addMore(countResponse.counts);
                }
                didFinishLoading();
            }
        };
    }

    /**
     * Subclasses draw each cell; decorateWithCustomString is the shared helper for count text.
     */
    @Override
    public abstract void decorate(CalendarCellView cellView, Date date);
}
