/*
 * Fragment for an inbox screen with a two-sided toggle that switches between a message thread list
 * in a RecyclerView and a notifications fragment shown in a frame container. An InboxPresenter
 * loads the data and calls back through the view methods, such as bindRecyclerView, the badge
 * methods and the empty-state methods. mPresenter must be set before onCreate, which calls it,
 * because this class never assigns it. Deep-link extras read from the activity intent in onCreate
 * either open a matching conversation once the list is bound or switch to the notifications side.
 * They are then removed from the intent so they apply only once. onToggled is the one place where
 * the content switches: it clears any empty state, shows the chosen side and reloads that side's
 * data.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.BaseInboxFilterAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.AbstractActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.analytics.Crashlytics;
import seesaw.shadowpuppet.co.seesaw.family.inbox.presenter.InboxPresenter;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.InboxFragmentView;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.activity.ConversationContainerActivity;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenter;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.view.EmptyStateView;
import seesaw.shadowpuppet.co.seesaw.family.view.widget.BadgedDoubleSidedToggleImageView;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class BaseInboxFilterFragment extends BaseFragment
        implements BaseInboxFilterAdapter.InboxFilterListCallback,
        EmptyStateView,
        InboxFragmentView,
        BadgedDoubleSidedToggleImageView.DoubleSidedOnToggledListener {

    private static final String LOG_TAG = BaseInboxFilterFragment.class.getSimpleName();

    protected static final String BADGED_TOGGLE_VIEW_STATE = "badge_toggle_view_state";
    protected static final String NOTIFICATIONS_FRAGMENT_TAG = "notifications_fragment_tag";

    /**
     * Side identifiers shared with the toggle view; getSelectedSide returns one of these, and each
     * branch below compares against them.
     */
    protected static final int ACTIVE_STATE_MESSAGES = 1;
    protected static final int ACTIVE_STATE_NOTIFICATIONS = 2;

    protected View mProgressSpinner;
    protected RecyclerView mRecyclerView;
    protected EmptyStatePresenter mEmptyStatePresenter = new EmptyStatePresenterImpl();
    protected FrameLayout mFrameLayoutRootContainer;

    protected InboxPresenter mPresenter;

    protected AbstractActivityCenterFragment mNotificationsFragment;

    /**
     * Conversation id from a deep link; the first bindRecyclerView call consumes it and then
     * clears it.
     */
    protected String mDeepLinkConversationId;

    /**
     * True when the activity intent asked to open on the notifications side; it is cleared after
     * the first bind that acts on it.
     */
    protected boolean mIsFromNotificationDeepLink;
    protected BadgedDoubleSidedToggleImageView mBadgedToggleView;
    private View mBadgedToggleViewContainer;

    /**
     * Removes the extras from the activity intent as well as the field, because onCreate reads
     * them from that intent and would otherwise apply the deep link again when the fragment is
     * created anew.
     */
    private void clearDeepLinkingBundleDataForConversationId() {
        mDeepLinkConversationId = null;
        getActivity().getIntent().removeExtra("bundle_key_conversation_id");
        getActivity().getIntent().removeExtra("bundkle_key_fragment");
    }

    private void clearDeepLinkingBundleDataForToggleToInboxNotification() {
        mIsFromNotificationDeepLink = false;
        getActivity().getIntent().removeExtra("bundle_key_toggle_to_inbox_notifications");
    }

    /**
     * Returns true only when the notifications fragment was attached and a removal was committed;
     * displayEmptyStateView uses the result to decide whether it must switch visibility itself.
     */
    private boolean removeNotificationsFragment() {
        if (mNotificationsFragment != null && mNotificationsFragment.isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(mNotificationsFragment);
            transaction.commit();

            return true;
        }

        return false;
    }

    /**
     * Hides the messages/notifications toggle and selects notifications when messaging
     * is hidden for the current class.
     */
    private void updateBadgedToggleViewContainerVisibility() {
        if (Session.getInstance().shouldHideMessagingInboxForCurrentClass()) {
            mBadgedToggleViewContainer.setVisibility(View.GONE);
            // This only selects the side; the content switches when onToggled runs, which
            // refreshContent does right after this call.
            mBadgedToggleView.setSelectedSide(ACTIVE_STATE_NOTIFICATIONS);
        } else {
            mBadgedToggleViewContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bindRecyclerView(final BaseInboxFilterAdapter adapter, final List<ThreadPreview> announcements) {
        mRecyclerView.setAdapter(adapter);

        // A pending conversation id takes priority, so a notifications deep link is left for a
        // later bind. For example, with id "c2" and threads [c1, c2] the loop calls
        // loadItemByIndex(1); if no thread matches, nothing opens but the id is still cleared.
        if (!StringUtils.isEmpty(mDeepLinkConversationId)) {
            for (int i = 0; i < announcements.size(); i++) {

                ThreadPreview currentThread = announcements.get(i);

                if (mDeepLinkConversationId.equals(currentThread.conversationId)) {
                    adapter.loadItemByIndex(i);

                    break;
                }
            }

            clearDeepLinkingBundleDataForConversationId();
            return;
        }

        if (mIsFromNotificationDeepLink) {
            mBadgedToggleView.setSelectedSide(ACTIVE_STATE_NOTIFICATIONS);

            // Called directly so that the notifications fragment is shown and reloaded, and the
            // screen is logged, as it would be for a user toggle.
            onToggled();

            clearDeepLinkingBundleDataForToggleToInboxNotification();
        }
    }

    @Override
    public void detachEmptyStateView() {
        mEmptyStatePresenter.removeEmptyState();
    }

    @Override
    public void didLoadInboxFilter(final ThreadPreview thread, int position, int unreadCount) {
        final Intent intent = new Intent(getActivity(), ConversationContainerActivity.class);
        intent.putExtra("key_conversation_summary_info", thread);
        intent.putExtra("key_conversation_position", position);
        intent.putExtra("key_conversation_unread_count", unreadCount);
        getActivity().startActivity(intent);
    }

    @Override
    public void displayEmptyState(EmptyState.Type type) {
        // Empty states apply only to the message list; displayEmptyStateView repeats the side
        // check for direct callers.
        if (mBadgedToggleView.getSelectedSide() == ACTIVE_STATE_MESSAGES) {
            displayEmptyStateView(type);
        }
    }

    @Override
    public void displayEmptyStateView(EmptyState.Type type) {
        if (mBadgedToggleView.getSelectedSide() == ACTIVE_STATE_NOTIFICATIONS) {
            return;
        }

        // When a notifications fragment was removed, the visibility of the container and the list
        // is left unchanged. Otherwise the list is hidden and the frame container shown, since the
        // empty state is drawn there.
        if (!removeNotificationsFragment()) {
            mRecyclerView.setVisibility(View.GONE);
            mFrameLayoutRootContainer.setVisibility(View.VISIBLE);
        }

        ViewUtils.dismissIndeterminateProgressBar(mProgressSpinner);
        mEmptyStatePresenter.displayEmptyState(type, mRecyclerView);
        mFrameLayoutRootContainer.invalidate();
    }

    @Override
    public void displayFetchSummariesFailure(NetworkAdaptor.Error error) {
        mProgressSpinner.setVisibility(View.GONE);
        DialogUtils.showApiError(getActivity(), error);
    }

    @Override
    public void displayUnreadMessagesBadge() {
        // The count comes from the presenter's running total and is set before the badge is shown,
        // so the badge does not appear with a stale number.
        mBadgedToggleView.setBadgeCount(ACTIVE_STATE_MESSAGES, mPresenter.getTotalUnreadMessagesCount());
        mBadgedToggleView.showBadge(ACTIVE_STATE_MESSAGES);
    }

    @Override
    public void displayUnseenNotificationsBadge() {
        mBadgedToggleView.setBadgeCount(ACTIVE_STATE_NOTIFICATIONS, mPresenter.getTotalUnseenNotificationsCount());
        mBadgedToggleView.showBadge(ACTIVE_STATE_NOTIFICATIONS);
    }

    protected void fetchSummaries() {
        mPresenter.fetchInboxSummary();
    }

    @Override
    public Activity getBaseActivity() {
        return getActivity();
    }

    @Override
    public void hideBadge() {
        // Only the badge of the side that is currently selected is hidden; the other side keeps
        // its badge.
        if (mBadgedToggleView.getSelectedSide() == ACTIVE_STATE_MESSAGES) {
            mBadgedToggleView.hideBadge(ACTIVE_STATE_MESSAGES);
        } else if (mBadgedToggleView.getSelectedSide() == ACTIVE_STATE_NOTIFICATIONS) {
            mBadgedToggleView.hideBadge(ACTIVE_STATE_NOTIFICATIONS);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
        // hasExtra is checked first, so the default of true below is used only if the extra exists
        // but is not a boolean.
        if (intent != null && intent.hasExtra("bundle_key_conversation_id")) {
            mDeepLinkConversationId = intent.getStringExtra("bundle_key_conversation_id");
        }

        if (intent != null && intent.hasExtra("bundle_key_toggle_to_inbox_notifications")) {
            mIsFromNotificationDeepLink = intent.getBooleanExtra("bundle_key_toggle_to_inbox_notifications", true);
        }

        // Requires mPresenter to be set already; the later lifecycle calls pass to the presenter
        // in the same way.
        mPresenter.onCreate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_inbox_filter, container, false);

        mFrameLayoutRootContainer = view.findViewById(R.id.fragment_inbox_framelayout_detail_container);

        mBadgedToggleView = view.findViewById(R.id.inbox_badged_toggle_view);
        mBadgedToggleView.setOnToggleClickListener(this);

        mBadgedToggleViewContainer = view.findViewById(R.id.fragment_inbox_announcements_toggle_btn);
        // Must follow both lookups above, because it uses the container and the toggle view.
        updateBadgedToggleViewContainerVisibility();

        mRecyclerView = view.findViewById(R.id.fragment_inbox_recyclerview);
        mProgressSpinner = view.findViewById(R.id.progress_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getParentActivity(), LinearLayoutManager.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setHasFixedSize(true);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    @Override
    public void onToggled() {
        // Any value other than the two sides only clears the empty state.
        int side = mBadgedToggleView.getSelectedSide();
        removeEmptyState();
        if (side == ACTIVE_STATE_MESSAGES) {
            showMessagesList();
            mPresenter.fetchInboxSummary();
            Crashlytics.getInstance().logScreen(this);
        } else if (side == ACTIVE_STATE_NOTIFICATIONS) {
            showNotificationsFragment();
            // mNotificationsFragment must be non-null by this point. showNotificationsFragment
            // only changes visibility and the title, and this class never creates or adds that
            // fragment.
            mNotificationsFragment.reload();
            Crashlytics.getInstance().logScreen(mNotificationsFragment);
        }
    }

    @Override
    public void refreshContent() {
        // Visibility is rechecked first so that a class with hidden messaging is forced to the
        // notifications side before onToggled reads the selected side.
        updateBadgedToggleViewContainerVisibility();
        onToggled();
    }

    @Override
    public void removeEmptyState() {
        detachEmptyStateView();
    }

    protected void showMessagesList() {
        // The result is ignored here because the visibility below is set in either case.
        removeNotificationsFragment();

        mRecyclerView.setVisibility(View.VISIBLE);
        mFrameLayoutRootContainer.setVisibility(View.GONE);

        // The inbox title is set only for the bottom tab layout, while showNotificationsFragment
        // sets its title in every layout.
        if (AppUtils.isBottomTabLayout(getActivity())) {
            setCenterTitleText(getString(R.string.tab_title_inbox));
        }
    }

    protected void showNotificationsFragment() {
        mFrameLayoutRootContainer.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        setCenterTitleText(getString(R.string.notifications));
        ViewUtils.dismissSoftKeyboard(mRecyclerView);
    }

    @Override
    public void updateRecyclerView(BaseInboxFilterAdapter adapter) {
        // Passing false keeps the existing item views for reuse by the new adapter rather than
        // recycling them all first.
        mRecyclerView.swapAdapter(adapter, false);
    }

    @Override
    public void updateUiOnFetchSummarySuccess() {
        mProgressSpinner.setVisibility(View.GONE);
    }

    @Override
    public void willFetchSummary() {
        mProgressSpinner.setVisibility(View.VISIBLE);
    }
}
