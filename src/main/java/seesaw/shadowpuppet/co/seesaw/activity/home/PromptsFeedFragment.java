/*
 * Shows the prompts feed as a paged, pull-to-refresh list for the current filter, or a calendar
 * child fragment in its place. User actions on prompts (pin, unpin, archive, unarchive, delete,
 * edit, share, folder edits) are forwarded to a PromptsFeedPresenter. The presenter answers
 * through the will/did/didFail callbacks here, which show and hide spinners and loading dialogs,
 * push the presenter's prompt list into the adapter and show or remove empty states. The Session
 * singleton holds the shared state: menu type, prompt filter type and the folder tag in
 * FeedFilters. Filter, folder, calendar-mode and class-settings changes arrive as event-bus posts
 * to the @Subscribe methods. onCreate must run before onCreateView, which builds the presenter
 * before calling refreshContent; refreshContent registers on the bus, and cleanUp and onDestroy
 * unregister.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Sets;

import com.google.common.eventbus.Subscribe;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.PromptLibraryActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.PromptViewHolder;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.PromptsFeedAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.EditFolderActivity;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenter;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.view.widget.SegmentedControl;
import seesaw.shadowpuppet.co.seesaw.model.API.PinPromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.LayoutUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewCallbackAbstractImpl;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.PromptGetStudentLinkDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.QuickEditFolderPromptDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.SelectFolderDialog;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;
import seesaw.shadowpuppet.co.seesaw.views.VerticalSpaceItemDecoration;

public class PromptsFeedFragment extends PromptViewCallbackAbstractImpl.PromptViewFragment implements PromptsFeedPresenter.PromptsFeedCallback, SegmentedControl.SegmentedControlCallback, FilterHeaderLayout.FilterHeaderCallback, QuickEditFolderPromptDialog.EditFolderPromptDialogCallback, SelectFolderDialog.SelectFolderDialogCallbacks {
    private static final String VIEW_MODE_KEY = "VIEW_MODE_KEY";
    /**
     * The segmented filter control is used only when there are at least this many filter types;
     * setupFilterToggleView and getFilterTypeForToggleSide throw AssertionError below it.
     */
    private static final int FILTER_TOGGLE_VIEW_MIN_ELEMENT_COUNT = 2;

    private PtrFrameLayout mPtrFrameLayout;
    private View mProgressView;
    private RecyclerView mPromptsRecyclerView;
    private PromptsFeedPresenter mPromptsFeedPresenter;
    private QuickEditFolderPromptDialog mQuickEditFolderPromptDialog;
    private PromptsFeedAdapter mPromptsFeedAdapter;
    private EmptyStatePresenter mEmptyStatePresenter;
    /**
     * Set only by the pull-to-refresh handler so willReload leaves the list on screen; didReload
     * and didFailToReloadWithError clear it.
     */
    private boolean mIsPullingToRefresh;
    private PromptFilterHeaderLayout mFilterHeaderLayout;
    /**
     * Non-null only while a calendar child fragment is added; setViewMode and cleanUp remove it
     * and reset this to null, so the next CALENDAR switch adds a fresh instance.
     */
    private PromptCalendarFragment mCalendarFragment;
    private FrameLayout mCalendarFragmentContainer;
    /**
     * Local copy of whether the calendar is shown; configureCalendarContainerVisibility reads
     * this, while isOnCalendarView reads the Session menu type instead.
     */
    private ViewMode mViewMode;
    /**
     * Only one loading dialog is tracked: showing another replaces the reference, and
     * dismissLoadingDialog dismisses it and clears the field.
     */
    private MaterialDialog mLoadingDialog;
    private SelectFolderDialog mSelectFolderDialog;
    private SegmentedControl mFilterSegmentedControl;
    /**
     * Ordered filter types; the index of each entry is the index of its segment in
     * mFilterSegmentedControl, because setupFilterToggleView builds the titles in this order.
     */
    private List<PromptsUtils.FilterType> mFilterTypes;

    /**
     * Thumbnail view inside the teacher empty state, kept so its pending ImageLoader display task
     * can be cancelled before the view is discarded.
     */
    private ImageView mTeacherEmptyStateImageView;

    public static PromptsFeedFragment newInstance() {
        PromptsFeedFragment fragment = new PromptsFeedFragment();
        return fragment;
    }

    public PromptsFeedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Derived from the Session menu type, so the fragment reopens in calendar mode if the
        // session was on the calendar; it must be set before onCreateView calls
        // configureCalendarContainerVisibility.
        mViewMode = Session.getInstance().getMenuType() == Session.MenuType.PROMPTS_CALENDAR ? ViewMode.CALENDAR : ViewMode.FEED;
        // Loaded here because shouldHideFilterToggleView in onCreateView already needs the list
        // size.
        mFilterTypes = PromptsUtils.getFilterTypes(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_prompts_feed, container, false);

        // Only set up the filter header layout if the feature flag is enabled.
        mFilterHeaderLayout = (PromptFilterHeaderLayout) rootView.findViewById(R.id.prompts_feed_filter_header_layout);
        boolean useFoldersForActivityFeed = FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("filter-activity-feed-in-folders");
        if (useFoldersForActivityFeed) {
            // The header's switcher starts on CALENDAR or FEED according to the Session menu type,
            // through getSwitcherType.
            mFilterHeaderLayout.configWithParams(this, getSwitcherType());
            mFilterHeaderLayout.refreshLayout(getActivity());
        } else {
            mFilterHeaderLayout.setVisibility(View.GONE);
        }

        mPtrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);
        mProgressView = rootView.findViewById(R.id.prompts_progress_bar);
        mPromptsRecyclerView = (RecyclerView) rootView.findViewById(R.id.prompts_recycler_view);

        VerticalSpaceItemDecoration itemDecoration = new VerticalSpaceItemDecoration((int) getResources().getDimension(R.dimen.cell_row_padding));
        mPromptsRecyclerView.addItemDecoration(itemDecoration);

        // Infinite scroll: when the last attached row reaches the end of the data, the next page
        // is requested. Example: first visible position 10 with 5 attached rows and 15 items gives
        // 10 + 5 >= 15, so loadMore is called; this repeats on each scroll event at the end as
        // long as canLoadMore returns true.
        mPromptsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The listener is attached before the presenter is created further down, so a null
                // presenter is skipped here.
                if (mPromptsFeedPresenter == null || !mPromptsFeedPresenter.canLoadMore()) {
                    return;
                }

                final RecyclerView.LayoutManager layoutManager = mPromptsRecyclerView.getLayoutManager();
                final int visibleItemCount = layoutManager.getChildCount();
                final int totalItemCount = layoutManager.getItemCount();
                // The cast holds because the layout manager set below is a LinearLayoutManager.
                final int firstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    mPromptsFeedPresenter.loadMore();
                }
            }
        });

        mCalendarFragmentContainer = (FrameLayout) rootView.findViewById(R.id.fragment_container);

        // Uses mViewMode from onCreate to show or hide the calendar container before any data
        // loads.
        configureCalendarContainerVisibility();

        mPromptsFeedAdapter = new PromptsFeedAdapter();
        mPromptsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mPromptsRecyclerView.setAdapter(mPromptsFeedAdapter);
        // The presenter starts with the filter type stored in Session and reports back through
        // this fragment's PromptsFeedCallback methods.
        mPromptsFeedPresenter = new PromptsFeedPresenter(Session.getInstance().getPromptsFilterType(), this);

        mPromptsFeedAdapter.setPromptViewCallback(this);
        // Adapter and presenter start on the same filter type; setFilterType keeps them and
        // Session in step afterwards.
        mPromptsFeedAdapter.setFilterType(mPromptsFeedPresenter.getFilterType());

        mEmptyStatePresenter = new EmptyStatePresenterImpl();

        // A pull gesture sets mIsPullingToRefresh first, so the reload it triggers does not swap
        // the list for the full-screen spinner.
        PullToRefreshFragmentUtils.setup(getActivity(), mPromptsRecyclerView, mPtrFrameLayout, ptrFrameLayout -> {
            mIsPullingToRefresh = true;
            reload();

            return null;
        });

        mFilterSegmentedControl = (SegmentedControl) rootView.findViewById(R.id.prompts_filter_segmented_control);
        mFilterSegmentedControl.setCallback(this);

        // The control is hidden outside the bottom tab layout or with fewer than two filter types;
        // titles are set only when it will be shown, because setupFilterToggleView throws
        // otherwise.
        setFilterToggleViewHidden(shouldHideFilterToggleView());
        if (!shouldHideFilterToggleView()) {
            setupFilterToggleView();
        }

        // Registers on the event bus and loads the first page, unless the calendar is showing.
        refreshContent();

        return rootView;
    }

    /**
     * Opens the folder picker; a tapped folder comes back through
     * onSelectFolderDialogDidTapFolder.
     */
    public void onFilterButtonClicked() {
        mSelectFolderDialog = new SelectFolderDialog(getActivity(), this);
        mSelectFolderDialog.show();
    }

    /**
     * With no folder tag set, this opens the folder picker like onFilterButtonClicked; with a tag
     * set, it clears that tag on the session's FeedFilters instead.
     */
    public void onClearFiltersButtonClicked() {
        FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        if (feedFilters.getPromptFeedTag() == null) {
            mSelectFolderDialog = new SelectFolderDialog(getActivity(), this);
            mSelectFolderDialog.show();
        } else {
            feedFilters.setPromptFeedTag(null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Open folder dialogs are resized on rotation or other configuration changes, since they
        // stay showing across them.
        if (mSelectFolderDialog != null && mSelectFolderDialog.isShowing()) {
            mSelectFolderDialog.configureSize();
        }
        if (mQuickEditFolderPromptDialog != null && mQuickEditFolderPromptDialog.isShowing()) {
            mQuickEditFolderPromptDialog.configureSize();
        }
    }

    @Override
    public void refreshContent() {
        // Tabs are rebuilt first, so the setSelectedSegment call inside reloadWithFilterType acts
        // on the current titles.
        super.refreshContent();
        if (!shouldHideFilterToggleView()) {
            refreshFilterToggleViewTabs();
        }
        // Registration here makes the @Subscribe handlers below start receiving events; cleanUp
        // and onDestroy undo it.
        safeEventBusRegister();
        // While the Session is on the calendar menu, no feed reload is started.
        if (!isOnCalendarView()) {
            reloadWithFilterType(Session.getInstance().getPromptsFilterType());
        }
    }

    // Refreshes the filters available in the toggle view
    public void refreshFilterToggleViewTabs() {
        // List.equals compares element by element, so the same filters in a different order also
        // count as a change and rebuild the control.
        List<PromptsUtils.FilterType> filterTypes = PromptsUtils.getFilterTypes(getActivity());
        if (mFilterTypes.equals(filterTypes)) { // existing list and new list have the same filters in the same order
            return;
        }
        // the list has changed order or it has new filters
        mFilterTypes = filterTypes;
        setupFilterToggleView();
    }

    @Subscribe
    public void handlePromptFilterDidChange(PromptsUtils.FilterType filterType) {
        // Receives FilterType values posted on the event bus, including the one posted by
        // didSelectSegment, so a segment tap goes bus, here, then reload.
        reloadWithFilterType(filterType);
    }

    @Subscribe
    public void handlePromptFolderFilterDidChange(FeedFilters.FeedFiltersPromptTagDidChangeEvent event) {
        // Folder filter changes are ignored while the calendar is showing.
        if (isOnCalendarView()) {
            return;
        }
        reload();
        // Redraws the rows already held right away; the reloaded data reaches the adapter later
        // through didReload.
        mPromptsFeedAdapter.notifyDataSetChanged();
    }

    /**
     * The filter is stored on the adapter, the presenter and Session before reload, so the reload
     * fetches for the new filter; the selected segment and calendar container follow.
     */
    private void reloadWithFilterType(PromptsUtils.FilterType filterType) {
        setFilterType(filterType);
        reload();
        if (!shouldHideFilterToggleView()) {
            // The segment index comes from the fixed mapping in getPromptFilterSideForFilterType.
            mFilterSegmentedControl.setSelectedSegment(getPromptFilterSideForFilterType(filterType));
        }
        configureCalendarContainerVisibility();
    }

    // Configure the calendar view container visibility based on the global view mode
    private void configureCalendarContainerVisibility() {
        // Shows the container that holds the calendar child fragment only in CALENDAR mode; in
        // FEED mode it is GONE so the list is visible.
        if (mViewMode == ViewMode.CALENDAR) {
            mCalendarFragmentContainer.setVisibility(View.VISIBLE);
        } else {
            mCalendarFragmentContainer.setVisibility(View.GONE);
        }
    }

    private boolean isOnCalendarView() {
        // Reads the Session menu type, not mViewMode; cleanUp resets mViewMode to FEED without
        // changing Session.
        return Session.getInstance().getMenuType() == Session.MenuType.PROMPTS_CALENDAR;
    }

    // Resets the feed and the calendar back to the feed mode
    @Override
    public void cleanUp() {
        //stop audio on all items
        int itemCount = mPromptsRecyclerView.getChildCount();
        // Walks only the rows currently attached to the RecyclerView, pausing audio in each; every
        // child is cast to PromptViewHolder.
        for(int i=0; i < itemCount; i++){
            PromptViewHolder viewHolder = ((PromptViewHolder) mPromptsRecyclerView.getChildViewHolder(mPromptsRecyclerView.getChildAt(i)));
            viewHolder.pauseAudio();
        }

        if (mPromptsFeedPresenter != null) {
            // Resets the presenter's data and pushes that list to the adapter with a full redraw,
            // so the feed shows no stale rows next time.
            mPromptsFeedPresenter.resetData();
            mPromptsFeedAdapter.setPromptsData(mPromptsFeedPresenter.getPromptsData());
            mPromptsFeedAdapter.notifyDataSetChanged();
        }

        // Clean up calendar
        if (mCalendarFragment != null) {
            // Removes the calendar child fragment and drops the reference, so a later CALENDAR
            // switch adds a new one.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(mCalendarFragment);
            transaction.commit();
            mCalendarFragment = null;
        }

        if (mViewMode != null) {
            // mViewMode is reset to FEED only if it was ever set.
            mViewMode = ViewMode.FEED;
        }
        if (mCalendarFragmentContainer != null) {
            mCalendarFragmentContainer.setVisibility(View.GONE);
        }

        // Unregistered before super.cleanUp so no bus event reaches the fragment while it is being
        // reset.
        safeEventBusUnregister();
        super.cleanUp();
    }

    @Override
    public void onDestroy() {
        // The presenter is told first, then the pending empty-state image load is cancelled, then
        // bus events stop.
        if (mPromptsFeedPresenter != null) {
            mPromptsFeedPresenter.onDestroy();
        }

        prepareTeacherEmptyStateViewForDestroy();

        safeEventBusUnregister();
        super.onDestroy();
    }

    @Subscribe
    public void handleFeedCalendarModeDidChangeEvent(FeedItemsAndCalendarModeSwitcher.FeedItemsCalendarModeSwitcherEvent event) {
        // Only the fragment that is both visible and marked user-visible reacts to the switcher,
        // so hidden instances do not change Session.
        if (!isVisible()) {
            return;
        }

        if (!getUserVisibleHint()) {
            return;
        }

        Session session = Session.getInstance();
        switch (event.getType()) {
            case FEED:
                mViewMode = ViewMode.FEED;
                // Returning to the feed updates the Session menu type and reloads from the server.
                session.setMenuType(Session.MenuType.PROMPTS, false);
                reload();
                break;
            case CALENDAR:
                // The teacher feed empty state view is not shown in the calendar
                removeEmptyState();
                // Switching from prompts -> calendar sets the view mode to calendar, does not reload from the server
                mViewMode = ViewMode.CALENDAR;
                session.setMenuType(Session.MenuType.PROMPTS_CALENDAR, false);
                // The calendar gets its own CALENDAR filter type in Session, which
                // getPromptFilterSideForFilterType maps to segment 3.
                session.setPromptFilterType(PromptsUtils.FilterType.CALENDAR, false);
        }

        // setViewMode adds or removes the calendar child fragment; the container visibility is
        // then set to match mViewMode.
        setViewMode(mViewMode);
        configureCalendarContainerVisibility();
    }

    @Subscribe
    public void handleClassSettingsDidChangeEvent(ClassSettingsActivity.ClassSettingsDidChangeEvent event) {
        // Any class settings change reloads the whole feed.
        reload();
    }

    // handle the result of viewing a prompt by updating or reloading the feed
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Back from the upgrade promo that editPrompt opened: editing resumes as on the details screen.
        if (requestCode == 161 && resultCode == 1 && data != null && data.hasExtra("EDIT_PROMPT_AFTER_UPGRADE_EXTRA")) {
            PromptViewUtils.startEditPromptActivityForResult(getActivity(), (Prompt) data.getSerializableExtra("RESULT_KEY_PROMPT"));
        }

        // Request code 151 is used by handleDidTapReviewForPrompt and handleDidTapBackgroundView
        // when they open the prompt details.
        if (resultCode == Activity.RESULT_OK && requestCode == 151) {
            Session session = Session.getInstance();
            // On RESULT_OK the data intent is read without a null check.
            Prompt result = (Prompt) data.getSerializableExtra("RESULT_KEY_PROMPT");
            // result is not null and is teacher, merge result into feed
            if (result != null && session.isTeacherSession()) {
                // The filter in effect when the details screen returned decides whether the prompt
                // stays in the list, moves to another tab or is removed.
                PromptsUtils.FilterType currentFilterType = mPromptsFeedPresenter.getFilterType();

                // a prompt that was set to scheduled from another filter tab switches the feed to the scheduled filter tab
                boolean shouldForceFilterToScheduled = currentFilterType != PromptsUtils.FilterType.SCHEDULED_FOR_LATER && result.isScheduledForLater();
                // Example: on the NEEDS_RESPONSE tab a prompt comes back scheduled for later, so
                // Session is switched to SCHEDULED_FOR_LATER and the method returns; none of the
                // pin or archive merging below runs.
                if (shouldForceFilterToScheduled) {
                    session.setPromptFilterType(PromptsUtils.FilterType.SCHEDULED_FOR_LATER, true);
                    return;
                }

                if (data.hasExtra("PROMPT_UNPINNED_PROMPTS_KEY")) {
                    ArrayList<Prompt> unpinnedPrompts = (ArrayList<Prompt>) data.getSerializableExtra("PROMPT_UNPINNED_PROMPTS_KEY");
                    // other prompts may have been unpinned on save of the current result prompt
                    for (Prompt unpinnedPrompt : unpinnedPrompts) {
                        // Matched against the presenter's current list; prompts not loaded in this
                        // feed are left alone.
                        Prompt prompt = mPromptsFeedPresenter.getPrompt(unpinnedPrompt);
                        // if the prompt is not present, we don't need to do anything
                        if (prompt == null) {
                            continue;
                        }

                        // The returned prompt's pin state is merged into the feed's own Prompt
                        // object, which the adapter is already showing.
                        PromptsUtils.mergePromptUIElementsAfterPinEvent(prompt, unpinnedPrompt);

                        if (unpinnedPrompt.isPinned) { // scroll to top
                            mPromptsRecyclerView.scrollToPosition(0);
                        }
                    }
                    // Sorted once after every merge, then pushed to the adapter.
                    mPromptsFeedPresenter.sortPrompts();
                    updateFeedAdapterData();
                }

                // user has archived the prompt from a non-archive tab or unarchived it from the archive tab
                boolean selectedArchive = currentFilterType != PromptsUtils.FilterType.ARCHIVED && result.isArchived();
                boolean selectedUnarchive = currentFilterType == PromptsUtils.FilterType.ARCHIVED && !result.isArchived();

                if (selectedArchive || selectedUnarchive) {
                    // remove the result prompt from the current feed
                    mPromptsFeedPresenter.notifyPromptItemChanged(result, true);
                    updateFeedAdapterData();
                }

            } else { // reload
                // Reached when no prompt came back or the session is not a teacher's; the feed is
                // fetched again instead of merged.
                reload();
            }
        }
    }

    /**
     * A thumbnail tap opens the preview screen for that prompt.
     */
    public void handleDidTapThumbnailForPrompt(Prompt prompt) {
        PromptViewUtils.startEditPreviewItemActivity(getActivity(), prompt);
    }

    private FeedItemsAndCalendarModeSwitcher.SwitcherType getSwitcherType() {
        Session session = Session.getInstance();
        boolean isOnCalendarTab = session.getMenuType() == Session.MenuType.PROMPTS_CALENDAR;
        // Maps the Session menu type to the filter header's switcher state.
        return isOnCalendarTab ? FeedItemsAndCalendarModeSwitcher.SwitcherType.CALENDAR : FeedItemsAndCalendarModeSwitcher.SwitcherType.FEED;
    }

    /**
     * Order: container visibility, then removal of any empty state, then the presenter reload that
     * drives willReload and didReload; handleEmptyStates decides afresh once data arrives.
     */
    private void reload() {
        configureCalendarContainerVisibility();
        removeEmptyState();
        mPromptsFeedPresenter.reload();

        boolean useFoldersForActivityFeed = FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("filter-activity-feed-in-folders");
        // The flag is evaluated again here; the header is refreshed only when folder filtering is
        // on, matching the setup in onCreateView.
        if (useFoldersForActivityFeed) {
            mFilterHeaderLayout.refreshLayout(getActivity());
        }
    }

    private void setFilterToggleViewHidden(boolean hidden) {
        mFilterSegmentedControl.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void setProgressSpinnerHidden(boolean hidden) {
        mProgressView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void setRecyclerViewHidden(boolean hidden) {
        mPromptsRecyclerView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void setViewMode(ViewMode viewMode) {
        // CALENDAR toggles: if a calendar fragment is present it is removed, otherwise a new one
        // is added into the container. FEED only removes one. Both commit with a fade transition.
        Fragment calendarFragment;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        switch (viewMode) {
            case CALENDAR:
                if (mCalendarFragment != null) {
                    // Calendar already exists, switching back here from prompt list, remove
                    transaction.remove(mCalendarFragment);
                    mCalendarFragment = null;
                } else {
                    calendarFragment = PromptCalendarFragment.newInstance();
                    transaction.add(R.id.fragment_container, calendarFragment);
                    mCalendarFragment = (PromptCalendarFragment) calendarFragment;
                }
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
                break;
            case FEED:
                if (mCalendarFragment != null) {
                    transaction.remove(mCalendarFragment);
                    mCalendarFragment = null;
                }
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
        }
    }

    // region PromptsFeedCallback

    public void willReload() {
        // A pull-to-refresh keeps the list on screen; any other reload hides the list behind the
        // progress spinner.
        if (!mIsPullingToRefresh) {
            setProgressSpinnerHidden(false);
            setRecyclerViewHidden(true);
        }
    }

    public void didReload() {
        // Order matters: the list is shown and its data updated before handleEmptyStates, which
        // reads the adapter's item count.
        mIsPullingToRefresh = false;
        mPtrFrameLayout.refreshComplete();
        setProgressSpinnerHidden(true);
        setRecyclerViewHidden(false);
        updateFeedAdapterData();
        handleEmptyStates();
    }

    public void didFailToReloadWithError(NetworkAdaptor.Error error) {
        // Ends the pull gesture and hides the spinner; the adapter keeps the data it had.
        mIsPullingToRefresh = false;
        mPtrFrameLayout.refreshComplete();
        setProgressSpinnerHidden(true);
    }

    @Override
    public void willLoadMore() {
        // no loading spinner display for load more
    }

    @Override
    public void didLoadMore() {
        // Replaces the adapter's data with the presenter's full list, including the new page.
        updateFeedAdapterData();
    }

    @Override
    public void didFailToLoadMore(NetworkAdaptor.Error error) {
        // A failed page load only shows a toast; the rows already loaded stay.
        Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    // region handle empty state

    private void handleEmptyStates() {
        Session session = Session.getInstance();
        // do not display empty state views when within the calendar view
        if (session.getMenuType() == Session.MenuType.PROMPTS_CALENDAR) {
            return;
        }

        if (mPromptsFeedAdapter.getItemCount() == 0) {
            // Teachers get a grade-specific empty view that opens the prompt library; students get
            // a message chosen by the current filter.
            if (session.isTeacherSession()) {
                final Activity activity = getActivity();
                View view = PromptsUtils.getEmptyStateViewForGrade(activity);
                mTeacherEmptyStateImageView = (ImageView) view.findViewById(R.id.prompt_empty_state_prompt_thumbnails);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, PromptLibraryActivity.class);
                        // Started from the activity, not the fragment, so its result with request
                        // code 157 goes to the activity's onActivityResult and not to this
                        // fragment's.
                        activity.startActivityForResult(intent, 157);
                    }
                });

                // The empty view copies the list's layout params so it takes the same place with a
                // margin on every side; copying leaves mPtrFrameLayout's own params untouched.
                RelativeLayout.LayoutParams layoutParams = LayoutUtils.copy((RelativeLayout.LayoutParams) mPtrFrameLayout.getLayoutParams());
                int spacing = (int) activity.getResources().getDimension(R.dimen.prompt_feed_empty_state_margin);
                layoutParams.setMargins(spacing, spacing, spacing, spacing);
                view.setLayoutParams(layoutParams);

                mEmptyStatePresenter.displayEmptyState(EmptyState.Type.TEACHER_NO_PROMPTS_IN_FEED, view, mPtrFrameLayout);

            } else {
                // DONE and IN_PROGRESS have their own student messages; every other filter shows
                // the to-do message.
                PromptsUtils.FilterType filterType = mPromptsFeedPresenter.getFilterType();
                switch (filterType) {
                    case DONE:
                        mEmptyStatePresenter.displayEmptyState(EmptyState.Type.STUDENT_NO_PROMPTS_DONE_IN_FEED, mPtrFrameLayout);
                        break;
                    case IN_PROGRESS:
                        mEmptyStatePresenter.displayEmptyState(EmptyState.Type.STUDENT_NO_PROMPTS_IN_PROGRESS_IN_FEED, mPtrFrameLayout);
                        break;
                    default:
                        mEmptyStatePresenter.displayEmptyState(EmptyState.Type.STUDENT_NO_PROMPTS_TO_DO_IN_FEED, mPtrFrameLayout);
                        break;
                }
            }

        } else {
            // A non-empty result takes down any empty state left from before.
            removeEmptyState();
        }
    }

    private void prepareTeacherEmptyStateViewForDestroy() {
        if (mTeacherEmptyStateImageView != null) {
            // Cancels the image load for the discarded thumbnail and drops the reference, so later
            // calls do nothing until a new teacher empty state is shown.
            ImageLoader.getInstance().cancelDisplayTask(mTeacherEmptyStateImageView);
            mTeacherEmptyStateImageView = null;
        }
    }

    private void removeEmptyState() {
        // Every empty-state removal also cancels the teacher thumbnail load.
        prepareTeacherEmptyStateViewForDestroy();
        mEmptyStatePresenter.removeEmptyState();
    }

    // endregion

    // region PromptsFeedCallback load data

    public void willPinPrompt() {
        // A pin request shows a blocking loading dialog until didPinPrompt or didFailToPinPrompt
        // dismisses it.
        mLoadingDialog = DialogUtils.showLoadingDialog(getActivity(), getActivity().getString(R.string.dialog_pinning_prompt_loading_message), null);
    }

    public void didPinPrompt(PinPromptResponse response) {
        // merge prompt data from successful PinPromptResponse
        PromptsUtils.mergePromptUIElementsAfterPinEvent(mPromptsFeedPresenter.getPrompt(response.prompt), response.prompt);

        // merge prompts data from successful PinPromptResponse, a previously pinned prompt may be stale at this point
        for (Prompt unpinnedPrompt: response.unpinnedPrompts.objects) {
            // Only unpinned prompts already in this feed are merged; others are ignored.
            Prompt oldPrompt = mPromptsFeedPresenter.getPrompt(unpinnedPrompt);
            if (oldPrompt != null) {
                PromptsUtils.mergePromptUIElementsAfterPinEvent(oldPrompt, unpinnedPrompt);
            }
        }

        // merge and sort the data
        mPromptsFeedPresenter.sortPrompts();
        mPromptsFeedAdapter.setPromptsData(mPromptsFeedPresenter.getPromptsData());

        dismissLoadingDialog();

        // scroll to top
        mPromptsRecyclerView.smoothScrollToPosition(0);
    }

    public void didFailToPinPrompt(final String promptId, NetworkAdaptor.Error error) {
        dismissLoadingDialog();

        final Activity activity = getActivity();
        if (error.isWarning()) {
            // A server warning shows an alert whose action calls pinPrompt again with false as the
            // second argument, where the menu passes true.
            DialogUtils.showServerWarningAlert(activity, error, () -> mPromptsFeedPresenter.pinPrompt(promptId, false));

        } else {
            Toast.makeText(activity, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void willUnpinPrompt() {
        mLoadingDialog = DialogUtils.showLoadingDialog(getActivity(), getActivity().getString(R.string.dialog_unpinning_prompt_loading_message), null);
    }

    public void didUnpinPrompt(Prompt unpinnedPrompt) {
        // Nothing is merged, sorted or dismissed when the unpinned prompt is not in the feed's
        // list.
        Prompt unpinnedPromptInFeed = mPromptsFeedPresenter.getPrompt(unpinnedPrompt);
        if (unpinnedPromptInFeed != null) {
            PromptsUtils.mergePromptUIElementsAfterPinEvent(unpinnedPromptInFeed, unpinnedPrompt);
            mPromptsFeedPresenter.sortPrompts();
            mPromptsFeedAdapter.setPromptsData(mPromptsFeedPresenter.getPromptsData());
            dismissLoadingDialog();
        }
    }

    public void didFailToUnpinPrompt(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    public void willArchivePrompt() {
        // Archive and unarchive results only refresh the adapter from the presenter's list; no
        // reload is started.
        mLoadingDialog = PromptViewUtils.showArchivePromptLoadingDialog(getActivity());
    }

    public void didArchivePrompt(Prompt promptArchived) {
        dismissLoadingDialog();
        updateFeedAdapterData();
    }

    public void didFailToArchivePrompt(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        PromptViewUtils.showArchivePromptFailedToast(getActivity());
    }

    public void willUnarchivePrompt() {
        // Unarchive uses the plain loading dialog, unlike archive's own dialog.
        showLoadingDialog();
    }

    public void didUnarchivePrompt(Prompt unarchivePrompt) {
        dismissLoadingDialog();
        updateFeedAdapterData();
    }

    public void didFailToUnarchivePrompt(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        PromptViewUtils.showUnarchivePromptFailedToast(getActivity());
    }

    public void willDeletePrompt() {
        mLoadingDialog = PromptViewUtils.showDeletePromptLoadingDialog(getActivity());
    }

    public void didDeletePrompt() {
        dismissLoadingDialog();
        // After a delete the whole feed is fetched again, rather than removing the row locally.
        reload();
    }

    public void didFailToDeletePrompt(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        PromptViewUtils.showDeletePromptFailedToast(getActivity());
    }

    // endregion

    private void updateFeedAdapterData() {
        // The one place where the presenter's current list is pushed into the adapter.
        mPromptsFeedAdapter.setPromptsData(mPromptsFeedPresenter.getPromptsData());
    }

    // endregion

    public enum ViewMode {
        FEED,
        CALENDAR
    }

    // region share and prompt details

    @Override
    public void sharePromptInfoDidFail(NetworkAdaptor.Error error) {
        // Share info and prompt detail results both end the loading dialog that showLoadingDialog
        // opened before the request.
        dismissLoadingDialog();
        Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void sharePromptInfoDidSucceed(PromptSharePayload.PromptShareInfo promptShareInfo) {
        dismissLoadingDialog();
        PromptViewUtils.showSharePromptAlertDialog(getActivity(), promptShareInfo);
    }

    @Override
    public void didLoadPromptDetails(Prompt prompt) {
        dismissLoadingDialog();
        // Detail loading is started by editPrompt; success opens the editor with the fully loaded
        // prompt.
        PromptViewUtils.startEditPromptActivityForResult(getActivity(), prompt);
    }

    @Override
    public void didFailToLoadPromptDetails(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    // endregion

    // Prompt View Callback Impl

    @Override
    public boolean shouldHideMoreOptionsButtonForPrompt(Prompt prompt) {
        return PromptViewUtils.defaultShouldHideMoreOptionsButtonForPrompt(prompt);
    }

    public void handleDidTapReviewForPrompt(Prompt prompt) {
        // Review taps and background taps both open the details screen with request code 151, so
        // their results go through the 151 branch of onActivityResult.
        Intent intent = PromptViewUtils.getPromptDetailsIntentForActivity(getActivity(), prompt, PromptViewLayout.ViewMode.DETAIL_EDIT_RESPOND, true);
        startActivityForResult(intent, 151);
    }

    @Override
    public void handleDidTapBackgroundView(Prompt prompt) {
        Intent intent = PromptViewUtils.getPromptDetailsIntentForActivity(getActivity(), prompt, PromptViewLayout.ViewMode.DETAIL_EDIT_RESPOND, true);
        startActivityForResult(intent, 151);
    }

    @Override
    public void handleDidTapRespondForPrompt(Prompt prompt) {
        PromptViewUtils.startInResponseToPromptAddItemsActivityForResult(getActivity(), prompt);
    }

    @Override
    public void handleDidTapFinishDraftResponseForPrompt(Prompt prompt, String itemId) {
        // Opens the draft item by its id in EDIT mode; the prompt argument is not used.
        ItemController.editItem(itemId, DraftItem.DraftItemMode.EDIT, getActivity(), null);
    }

    @Override
    public void handleDidTapEditForPrompt(Prompt prompt) {
        editPrompt(prompt);
    }

    private PromptsUtils.FilterType getFilterTypeForToggleSide(int side) {
        // Segment index maps straight onto mFilterTypes, the same order used for the titles.
        // Example: with [TO_DO, IN_PROGRESS, DONE], side 2 gives DONE.
        if (mFilterTypes.size() < FILTER_TOGGLE_VIEW_MIN_ELEMENT_COUNT) {
            throw new AssertionError("Must have multiple filters for getFilterTypeForToggleSide to be called");
        }
        return mFilterTypes.get(side);
    }

    private int getPromptFilterSideForFilterType(PromptsUtils.FilterType filterType) {
        // Fixed positions, not a lookup in mFilterTypes. DONE sits at 2 when draft access is
        // enabled and at 1 otherwise; CALENDAR gives 3, and any type not listed throws
        // AssertionError.
        switch (filterType) {
            case NEEDS_RESPONSE:
            case SHARED_TO_CLASS:
            case TO_DO:
                return 0;
            case ALL:
            case SCHEDULED_FOR_LATER:
            case IN_PROGRESS:
                return 1;
            case ARCHIVED:
                return 2;
            case CALENDAR:
                return 3;
            case DONE:
                Session session = Session.getInstance();
                if (session.getPlusFeatureAccess().isDraftAccessEnabled()) {
                    return 2;
                } else {
                    return 1;
                }
            default:
                throw new AssertionError("Invalid filter type");
        }
    }

    private void setupFilterToggleView() {
        if (mFilterTypes.size() < FILTER_TOGGLE_VIEW_MIN_ELEMENT_COUNT) {
            throw new AssertionError("Must have at least two filters to set up the prompts feed filter toggle view");
        }

        List<String> filterTitles = new ArrayList<>();
        for (PromptsUtils.FilterType filterType : mFilterTypes) {
            // Each title is the string resource of its filter type, in list order, so title index
            // equals filter index.
            filterTitles.add(getString(filterType.getStringId()));
        }
        String[] data = new String[filterTitles.size()];
        mFilterSegmentedControl.setElementTitles(filterTitles.toArray(data));
    }

    private void setFilterType(PromptsUtils.FilterType filterType) {
        // The adapter, the presenter and Session all receive the same filter type; the false
        // argument is passed to Session as in the other Session calls here.
        mPromptsFeedAdapter.setFilterType(filterType);
        mPromptsFeedPresenter.setPromptFilterType(filterType);
        Session.getInstance().setPromptFilterType(filterType, false);
    }

    @Override
    public void didSelectSegment(int side) {
        // should cause the standard refresh behavior for prompts
        AppConfig.getInstance().getEventBus().post(getFilterTypeForToggleSide(side));
    }

    private boolean shouldHideFilterToggleView() {
        // Hidden when the activity does not use the bottom tab layout or there are fewer than two
        // filters to choose from.
        return !AppUtils.isBottomTabLayout(getActivity()) || mFilterTypes.size() < FILTER_TOGGLE_VIEW_MIN_ELEMENT_COUNT;
    }

    // region edit prompt

    private void editPrompt(Prompt prompt) {
        // Either loads the prompt's details and opens the editor through didLoadPromptDetails, or
        // opens the promo screen with request code 161 and the prompt attached, which
        // onActivityResult uses to resume editing.
        PlusInfo plusInfo = Session.getInstance().getPlusInfo();
        Intent intent = PlusPromoActivity.getIntentIfPromoAvailable(
                getActivity(), PlusPromoActivity.DisplayContentType.EDIT_MULTIPAGE_ACTIVITY, plusInfo);

        boolean shouldSkipUpgradeModalAndAllowEditWithPlus = PlusPromoActivity.shouldSkipUpgradeModalForPrompt(plusInfo, intent, prompt);

        if (shouldSkipUpgradeModalAndAllowEditWithPlus) {
            showLoadingDialog();
            mPromptsFeedPresenter.loadPromptDetails(prompt.promptId);
        } else {
            intent.putExtra("RESULT_KEY_PROMPT", prompt);
            intent.putExtra("EDIT_PROMPT_AFTER_UPGRADE_EXTRA", true);
            startActivityForResult(intent, 161);
        }
    }

    private void showLoadingDialog() {
        mLoadingDialog = DialogUtils.showLoadingDialog(getActivity());
    }

    private void dismissLoadingDialog() {
        // Does nothing when no dialog is tracked, so failure callbacks can call it whether or not
        // a dialog was shown.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    // endregion

    @Override
    public void handleDidTapMoreOptionsForPrompt(final Prompt prompt, View viewForDisplay) {
        // The menu's items are built for this prompt; each case starts its action and returns a
        // value to the PopupMenu listener, with pin, unpin and edit folders returning false.
        PopupMenu menu = PromptViewUtils.getMoreOptionsMenuForPrompt(getActivity(), viewForDisplay, prompt);

        final Activity activity = getActivity();
        final String promptId = prompt.promptId;

        menu.setOnMenuItemClickListener(item -> {

            switch (item.getItemId()) {
                case R.id.action_prompt_student_link:
                    // The student link dialog is given only the prompt id.
                    PromptGetStudentLinkDialog studentLinkDialog = new PromptGetStudentLinkDialog(activity, promptId);
                    studentLinkDialog.show();
                    return true;

                case R.id.action_prompt_print:
                    // PDF export is handled by the presenter with the activity passed in.
                    mPromptsFeedPresenter.exportPromptToPdf(promptId, activity);
                    return true;

                case R.id.action_prompt_pin:
                    // Pin and unpin go through the presenter, which answers through
                    // willPinPrompt/didPinPrompt or willUnpinPrompt/didUnpinPrompt.
                    mPromptsFeedPresenter.pinPrompt(promptId, true);
                    return false;
                case R.id.action_prompt_unpin:
                    mPromptsFeedPresenter.unpinPrompt(promptId);
                    return false;
                case R.id.action_prompt_archive:
                    // Archiving runs only when the user confirms in the archive dialog.
                    View.OnClickListener archiveClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPromptsFeedPresenter.archivePrompt(promptId);
                        }
                    };
                    PromptViewUtils.showArchivePromptDialog(activity, archiveClickListener);
                    return true;
                case R.id.action_prompt_unarchive:
                    mPromptsFeedPresenter.unarchivePrompt(promptId);
                    return true;
                case R.id.action_prompt_edit:
                    editPrompt(prompt);
                    return true;
                case R.id.action_prompt_delete:
                    // Deleting runs only after confirmation; success reloads the feed in
                    // didDeletePrompt.
                    PromptViewUtils.showDeletePromptDialog(activity, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPromptsFeedPresenter.deletePrompt(promptId);
                        }
                    });
                    return true;
                case R.id.action_prompt_edit_folders:
                    // Kept in a field so onConfigurationChanged can resize it and the API callback
                    // below can dismiss it.
                    mQuickEditFolderPromptDialog = new QuickEditFolderPromptDialog(getActivity(), prompt, PromptsFeedFragment.this);
                    mQuickEditFolderPromptDialog.show();
                    break;

                case R.id.action_prompt_legacy_share:
                    // The loading dialog opened here is dismissed by sharePromptInfoDidSucceed or
                    // sharePromptInfoDidFail.
                    showLoadingDialog();
                    mPromptsFeedPresenter.fetchPromptShareInfo(promptId, false);
                    return true;
            }

            return false;
        });
        menu.show();

    }

    @Override
    public void onEditFolderDialogDidUpdatePrompt(Prompt prompt, Set<Tag> newPromptTags) {
        String promptId = prompt.id();

        // Set differences give the change. Example: original {A, B} and new {B, C} give deleted
        // {A} and added {C}; equal sets return without a network call.
        Set<Tag> originalTagSet = new HashSet(prompt.tags.objects);
        Set<Tag> deletedTags = new HashSet(Sets.difference(originalTagSet, newPromptTags));
        Set<Tag> addedTags = new HashSet(Sets.difference(newPromptTags, originalTagSet));
        if (deletedTags.isEmpty() && addedTags.isEmpty()) {
            return;
        }

        NetworkAdaptor.APICallback<PromptResponse> erpCallback = new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                // Both outcomes dismiss the folder dialog; a failure then shows the API error and
                // leaves the feed as it was.
                mQuickEditFolderPromptDialog.dismiss();
                DialogUtils.showApiError(getActivity(), error);
            }

            @Override
            public void success(PromptResponse data) {
                mQuickEditFolderPromptDialog.dismiss();

                // With a folder filter set, a prompt whose folder ids no longer include that
                // folder is removed from the feed and empty states are checked again, since the
                // list may now be empty.
                String selectedFolder = Session.getInstance().getFeedFilters().getPromptFeedTagId();
                if (selectedFolder != null && !prompt.getFolderIds().contains(selectedFolder)) {
                    notifyDataRemoved(prompt);
                    handleEmptyStates();
                }

                // Runs after any removal so the adapter and presenter also receive the changed
                // prompt.
                notifyDataChanged(prompt);
            }
        };
        NetworkAdaptor.editPromptFolderTags(promptId, deletedTags, addedTags, erpCallback);
    }

    private void notifyDataChanged(Prompt prompt) {
        // Adapter and presenter are told in the same order, so the shown rows and the presenter's
        // list stay matched.
        mPromptsFeedAdapter.notifyPromptItemChanged(prompt);
        mPromptsFeedPresenter.notifyPromptItemChanged(prompt);
    }

    private void notifyDataRemoved(Prompt prompt) {
        // The true argument removes the prompt from both the adapter and the presenter's list.
        mPromptsFeedAdapter.notifyPromptItemChanged(prompt, true);
        mPromptsFeedPresenter.notifyPromptItemChanged(prompt, true);
    }

    // SelectFolderDialogCallbacks
    @Override
    public void onSelectFolderDialogDidTapFolder(Tag folderTag) {
        // Stores the chosen folder on the session's FeedFilters, then closes the picker.
        Session.getInstance().getFeedFilters().setPromptFeedTag(folderTag);
        mSelectFolderDialog.dismiss();
    }

    @Override
    public void onSelectFolderDialogDidTapCreateFolder() {
        // The listener is set before dismiss, so the folder editor opens only after the picker has
        // closed.
        mSelectFolderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent intent = new Intent(getActivity(), EditFolderActivity.class);
                getActivity().startActivity(intent);
            }
        });
        mSelectFolderDialog.dismiss();
    }

}
