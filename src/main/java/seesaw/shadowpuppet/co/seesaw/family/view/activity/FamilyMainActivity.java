package seesaw.shadowpuppet.co.seesaw.family.view.activity;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import com.google.common.eventbus.Subscribe;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.common.SwipeControlViewPager;
import seesaw.shadowpuppet.co.seesaw.family.journals.view.fragment.FamilyJournalsFragment;
import seesaw.shadowpuppet.co.seesaw.family.presenter.FamilyMainPresenter;
import seesaw.shadowpuppet.co.seesaw.family.presenter.FamilyMainPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.view.FamilyMainActivityView;
import seesaw.shadowpuppet.co.seesaw.model.API.ParentDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptStudentLinkInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.FamilyTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.view.activity.DrawerBaseActivity;
import seesaw.shadowpuppet.co.seesaw.navigation.view.activity.FamilyDrawerActivity;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.EventBusUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMRegistrationService;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.PromptDetailsActivity;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;
import seesaw.shadowpuppet.co.seesaw.walkthroughs.presenter.Walkthrough;
import seesaw.shadowpuppet.co.seesaw.walkthroughs.presenter.WalkthroughController;
import seesaw.shadowpuppet.co.seesaw.walkthroughs.view.WalkthroughDialogFragment;
import seesaw.shadowpuppet.co.seesaw.walkthroughs.view.WalkthroughView;

public class FamilyMainActivity extends FamilyDrawerActivity implements FamilyMainActivityView,
        WalkthroughView {

    private static final String LOG_TAG = FamilyMainActivity.class.getSimpleName();

    public String mDeeplinkFragmentToLoad;
    public String mDeeplinkedConversationId;
    private FamilyMainPresenter mPresenter;
    private TabLayout mTabLayout;
    private View mInboxTabView;
    private View mFloatingBanner;
    private View[] mViewsArray;
    private SwipeControlViewPager mViewPager;
    private FamilyTabPagerAdapter mTabPagerAdapter;
    private int mNumberOfTabs = 3;
    private Walkthrough mWalkthroughController;

    private TextView getBadgeView(View tabView) {

        return (TextView) tabView.findViewById(R.id.view_tablayout_tab_badge);
    }

    @SuppressLint("NewApi")
    private void handleJournalsTabBackPressed(Fragment fragment) {
        FamilyJournalsFragment journalsFragment = (FamilyJournalsFragment) fragment;
        // Back is always consumed on the journals tab and never leaves the activity. Index 0 and
        // unknown values do nothing, 1 returns to the home tab, 2 pops one level, and 3 also
        // clears the journal tag filter.
        switch (journalsFragment.getCurrentStackIndex()) {
            case 0:
                break;
            case 1:
                mViewPager.setCurrentItem(FamilyTabPagerAdapter.AdapterFragment.HOME.getValue(), true);
                updateToolbarLeftButtonContent();
                break;
            case 2:
                // pop the stack
                journalsFragment.onBackPressed();
                updateToolbarLeftButtonContent();
                break;
            case 3:
                // The tag filter is cleared before the pop, so the screen shown after popping does
                // not keep it.
                Session.getInstance().getFeedFilters().setJournalFeedTag(null);
                journalsFragment.onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * badgePlace must index a filled slot of mViewsArray. A missing badge view inside it is
     * skipped.
     */
    private void hideTabBadge(int badgePlace) {
        TextView badge = getBadgeView(mViewsArray[badgePlace]);
        if (badge != null) {
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * The badge shows the value as plain decimal text, for example 3 shows "3".
     */
    private void makeTabBadgeVisible(int badgePlace, int value) {
        TextView badge = getBadgeView(mViewsArray[badgePlace]);
        if (badge != null) {
            badge.setText(String.valueOf(value));
            badge.setVisibility(View.VISIBLE);
        }
    }

    private void resetFilters() {
        Session.getInstance().getFeedFilters().reset((Person) null, false);
    }

    private void setupFloatingNotificationButtonListener() {
        mFloatingBanner.findViewById(R.id.view_floating_notification_banner_button)
                .setOnClickListener((View v) -> {
            handleFloatingNotificationButtonClick();
        });
    }

    private void setupTabLayoutListener() {
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            @SuppressWarnings("ConstantConditions")
            public void onTabSelected(TabLayout.Tab tab) {
                // The fragment is found by the tag of the AdapterFragment that matches this tab.
                // The cast result is used unchecked at the end of this method, so that fragment
                // must already be added to the fragment manager.
                String tag = FamilyTabPagerAdapter.AdapterFragment.getFragmentByValue(tab.getPosition()).getTag();
                BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentByTag(tag);
                mTabPagerAdapter.updateTabbedPrimaryFragment(tab.getPosition());

                // The unread banner is re-evaluated on every tab switch from the shared unread
                // total.
                mPresenter.updateUnreadConversationMessagesBanner(
                        FamilyNotificationCountManager.getInstance()
                                .getFamilyTotalUnreadConversationMessagesCount());
                // Tabs 0 and 2 clear the feed filters on selection. Tab 2 also shows the update
                // prompt while the reloaded-messaging flag is on.
                switch (tab.getPosition()){
                    case 0:
                        resetFilters();
                        break;
                    case 1:
                        break;
                    case 2:
                        resetFilters();
                        if (FeatureFlagManager.getInstance()
                                .evaluateFlagForBooleanFeature("enable-reloaded-messaging-upgrade-ui")) {
                            DialogUtils
                                    .showUpdateAppAlert(FamilyMainActivity.this, R.string.update_reloaded_messaging_dialog_message);
                        }
                        break;

                    case 3:
                        break;
                }

                refreshCenterTitleText();
                updateToolbarLeftButtonContent();
                // The fragment refreshes last, after the title and toolbar button are updated for
                // the new tab.
                fragment.refreshContent();
            }

            @Override
            @SuppressWarnings("ConstantConditions")
            public void onTabUnselected(TabLayout.Tab tab) {
                String tag = FamilyTabPagerAdapter.AdapterFragment.getFragmentByValue(tab.getPosition()).getTag();
                BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentByTag(tag);
                // There is no null check here either. Leaving a tab always asks its fragment to
                // clean up before the next tab's fragment refreshes.
                fragment.cleanUp();
            }
        });
    }

    private void updateInboxTabUI() {
        TextView tabContent = (TextView) mInboxTabView.findViewById(R.id.view_tablayout_tab_content);
        // Whether the tab reads Notifications or Inbox depends on the current class. This runs
        // once at creation and again on every SessionDidRefreshEvent.
        if (Session.getInstance().shouldHideMessagingInboxForCurrentClass()) {
            tabContent.setText(R.string.tab_title_notifications);
            tabContent.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_tab_notifications, 0, 0);
        } else {
            tabContent.setText(R.string.tab_title_inbox);
            tabContent.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_tab_inbox, 0, 0);
        }
    }

    // region FamilyMainActivityView Methods
    @Override
    public void dismissUnreadMessagesBanner() {
        mFloatingBanner.setVisibility(View.GONE);
    }

    @Override
    public void displayHomeTabBadge(int value) {
        makeTabBadgeVisible(FamilyTabPagerAdapter.AdapterFragment.HOME.getValue(), value);
    }

    @Override
    public void displayUnreadInboxTabBadge(int value) {
        makeTabBadgeVisible(FamilyTabPagerAdapter.AdapterFragment.INBOX.getValue(), value);
    }

    @Override
    public void displayUnreadMessagesBanner(int unreadCount) {
        // bringToFront raises the banner above its siblings, so the pager content does not cover
        // it.
        mFloatingBanner.bringToFront();
        mFloatingBanner.setVisibility(View.VISIBLE);
        TextView floatingBannerMessage = (TextView) mFloatingBanner
                .findViewById(R.id.view_floating_notification_banner_message);
        floatingBannerMessage.setText(getString(R.string.floating_notification_banner_text, unreadCount));
    }

    @Override
    public void displayWalkthrough(Walkthrough.WalkthroughType type) {
        // The walkthrough type name is used as the fragment tag, and the user can dismiss the
        // dialog.
        DialogFragment newFragment = WalkthroughDialogFragment.newInstance(type);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        newFragment.setCancelable(true);
        newFragment.show(transaction, type.name());
    }

    @Override
    public void hideHomeTabBadge() {
        hideTabBadge(FamilyTabPagerAdapter.AdapterFragment.HOME.getValue());
    }

    @Override
    public void hideInboxTabBadge() {
        hideTabBadge(FamilyTabPagerAdapter.AdapterFragment.INBOX.getValue());
    }

    @Override
    public void updateUiOnFetchDashboardInfoFailure(NetworkAdaptor.Error error) {
    }

    @Override
    public void updateUiOnFetchDashboardInfoSuccess() {
    }

    //endregion

    // region BaseActivity Methods


    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        // Asking for the initial mode also hides the toolbar badge as a side effect.
        setToolbarBadgeViewHidden(true);
        return ToolbarNavigationButtonMode.PROFILE_BUTTON;
    }

    @Override
    public int getSelectedTabPosition() {
        return mTabLayout.getSelectedTabPosition();
    }

    public FamilyTabPagerAdapter getTabPagerAdapter() {
        return mTabPagerAdapter;
    }

    public ViewPager getTabViewPager() {
        return mViewPager;
    }

    @Override
    protected String getToolbarCenterTitle() {
        // mTabPagerAdapter stays null until onCreate creates it. Until then an empty title is
        // returned.
        if (mTabPagerAdapter != null) {
            int position = mTabLayout.getSelectedTabPosition();
            return mTabPagerAdapter.getPageTitle(position).toString();
        }
        return "";
    }

    // endregion

    @Subscribe
    public void handleEvent(Session.SessionDidRefreshEvent sessionDidRefreshEvent) {
        updateInboxTabUI();
        showReloadedMessagingIfNeeded();
    }

    @Override
    public void handleFloatingNotificationButtonClick() {
        Log.d(LOG_TAG, "notification button clicked");
        mTabLayout.getTabAt(FamilyTabPagerAdapter.AdapterFragment.INBOX.getValue()).select();
    }

    public void handlePromptStudentLinkInfo(PromptStudentLinkInfoResponse promptLinkInfo) {
        switch (promptLinkInfo.getActionType()) {
            case OpenPromptDetails:
                Intent promptActivityIntent = new Intent(this, PromptDetailsActivity.class);
                promptActivityIntent.putExtra("PROMPT_ID_KEY", promptLinkInfo.promptId);
                promptActivityIntent.putExtra("PROMPT_VIEW_MODE_KEY",
                        PromptViewLayout.ViewMode.DETAIL_VIEW_ONLY);
                promptActivityIntent.putExtra("PROMPT_SHOW_RESPONSES_KEY", false);
                promptActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(promptActivityIntent, 138);
                break;
            case OpenPromptResponse:
                Intent responseActivityIntent = new Intent(this, ItemActivity.class);
                responseActivityIntent.putExtra("ITEM_ID_KEY", promptLinkInfo.responseItemId);
                responseActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(responseActivityIntent, 138);
                break;
            // Unknown action types get an alert. Any other value falls to default and is ignored.
            case Unknown:
                DialogUtils
                        .showAlert(this, "Unknown URL", "Sorry, we do not recognize this link. Please update to the latest version of Seesaw, or open this link in your browser.");
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void handleSessionDidLogoutEvent(Session.SessionDidExpireEvent sessionDidExpireEvent) {
        // The expiry error message is shown before moving to the welcome screen.
        Toast.makeText(this, sessionDidExpireEvent.error.getErrorMessage(), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, WelcomeActivity.class);
        // The task is cleared, so no signed-in screen stays behind the welcome screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only a successful result carrying an ADDED_CHILD extra triggers a refresh. The
            // request code is not checked, so both 138 launches are handled alike.
            if (data != null && data.getExtras() != null && data.getSerializableExtra("ADDED_CHILD") != null) {
                updateDashboard();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only an unknown value reaches super.onBackPressed. HOME finishes every activity of this
        // affinity, INBOX returns to home, and back on FAVORITES is ignored.
        FamilyTabPagerAdapter.AdapterFragment fragment = mTabPagerAdapter.getCurrentTabbedPrimaryFragment();
        Fragment topFragment = getFragmentManager().findFragmentByTag(fragment.getTag());
        switch (fragment) {
            case HOME:
                finishAffinity();
                break;
            case INBOX:
                mViewPager.setCurrentItem(FamilyTabPagerAdapter.AdapterFragment.HOME.getValue(), true);
                break;
            case JOURNALS:
                handleJournalsTabBackPressed(topFragment);
                break;
            case FAVORITES:
                break;
            default:
                super.onBackPressed();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feed filters are reset only on a fresh start. When the activity is recreated from saved
        // state, the session's filters are kept.
        if (savedInstanceState == null) {
            resetFilters();
        }
        updateLayoutWithConfiguration(DrawerBaseActivity.ContentDisplayConfiguration.BOTTOM_TABS);
        mPresenter = new FamilyMainPresenterImpl(this);
        mWalkthroughController = new WalkthroughController(this);
        // Set up observer for Refresh Token listener
        FirebaseInstanceId.getInstance()
                .getInstanceId().addOnSuccessListener(this, instanceIdResult -> {
            String refreshedToken = instanceIdResult.getToken();

            // Each token received is handed to FCMRegistrationService as queued work under
            // "FCM_TOKEN". This happens on every creation of the activity.
            Intent registrationIntent = new Intent(FamilyMainActivity.this,
                    FCMRegistrationService.class);
            registrationIntent.putExtra("FCM_TOKEN", refreshedToken);
            FCMRegistrationService.enqueueWork(FamilyMainActivity.this, registrationIntent);
        });
        // Without extras both deeplink fields stay null.
        if(getIntent() != null && getIntent().getExtras() != null) {
            mDeeplinkedConversationId = getIntent().getExtras().getString("bundle_key_conversation_id");
            mDeeplinkFragmentToLoad = getIntent().getExtras().getString("bundkle_key_fragment");
        }
        mViewPager = (SwipeControlViewPager) findViewById(R.id.tablayout_viewpager);
        mTabLayout = (TabLayout) findViewById(R.id.tablayout);
        mFloatingBanner = findViewById(R.id.view_tablayout_floating_notification_banner);
        setupFloatingNotificationButtonListener();

        mTabPagerAdapter = new FamilyTabPagerAdapter(getFragmentManager(), mNumberOfTabs);
        // With three tabs this keeps two offscreen pages, so every tab's fragment stays alive
        // whichever tab is current. The tab listener looks these fragments up by tag and calls
        // them without a null check.
        mViewPager.setOffscreenPageLimit(mNumberOfTabs - 1);
        // With swiping off, the page changes only through tab selection or setCurrentItem calls
        // such as the ones in the back handling.
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(mTabPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(
                new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

        setupTabLayoutListener();

        // Slots are filled by tab position up to getTabCount, and any slot past that stays null.
        // The badge helpers index this array directly, so a badge position must be one whose view
        // was inflated here.
        mViewsArray = new View[4];
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            View tabLayout = LayoutInflater.from(this).inflate(R.layout.view_tablayout_tab, mTabLayout, false);
            mViewsArray[i] = tabLayout;
            tab.setCustomView(tabLayout);

            TextView tabTextView = (TextView) tabLayout.findViewById(R.id.view_tablayout_tab_content);
            TextView tabBadge = (TextView) tabLayout.findViewById(R.id.view_tablayout_tab_badge);

            switch (i) {
                case 0:
                    tabTextView.setText(R.string.tab_title_home);
                    tabTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_tab_home, 0, 0);
                    break;
                case 1:
                    tabTextView.setText(R.string.tab_title_journals);
                    tabTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_tab_journals, 0, 0);
                    break;
                case 2:
                    // The inbox tab's view is kept so updateInboxTabUI can retitle it later,
                    // whenever the session refreshes.
                    mInboxTabView = tabLayout;
                    updateInboxTabUI();
                    break;
                case 3:
                    tabTextView.setText(R.string.tab_title_favorites);
                    tabTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nav_tab_favorites, 0, 0);
                    break;
            }
        }
        // A zero height hides the selected-tab indicator.
        mTabLayout.setSelectedTabIndicatorHeight(0);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        mPresenter.fetchDashboardInfo();
        mPresenter.fetchInboxBadgeCount();

        Intent intent = getIntent();
        // A prompt link in the launch intent is handled only after the tabs and pager are fully
        // set up.
        if (intent != null && intent.hasExtra("BUNDLE_KEY_STUDENT_ACTIVITY_LINK_INFO")) {
            PromptStudentLinkInfoResponse promptLinkInfoResponse
                    = (PromptStudentLinkInfoResponse) intent
                    .getSerializableExtra(
                            "BUNDLE_KEY_STUDENT_ACTIVITY_LINK_INFO");
            handlePromptStudentLinkInfo(promptLinkInfoResponse);
        }
        // This runs after mTabLayout is assigned, so the tab layout is themed too. setThemeToUi
        // skips it while it is null.
        setThemeToUi();
        refreshCenterTitleText();
        updateToolbarLeftButtonContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.onDestroy();
    }

    @Override
    public void onDismissWalkthrough() {
        // The seen flag is saved before the controller is told of the dismissal.
        mWalkthroughController.saveHasSeenWalkthrough();
        mWalkthroughController.onWalkthroughDismissed();
        Log.d(LOG_TAG, "Walkthrough completed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPresenter.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key is present only when onSaveInstanceState wrote it, and that value is always an
        // enum name(). valueOf would throw for any other string.
        if (savedInstanceState != null && savedInstanceState
                .containsKey("outstate_walkthrough_type")) {
            Walkthrough.WalkthroughType type = Walkthrough.WalkthroughType
                    .valueOf(savedInstanceState.getString("outstate_walkthrough_type"));
            mWalkthroughController.restoreWalkthroughRequestFromSaveState(type);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onResume();

        // The lifecycle calls onRestoreInstanceState before onResume, so a restored walkthrough
        // request is already set here. The family walkthrough is requested only when nothing is
        // pending.
        if (mWalkthroughController.getCurrentRequest() == Walkthrough.WalkthroughType.NONE) {
            mWalkthroughController.requestWalkthrough(Walkthrough.WalkthroughType.FAMILY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("outstate_walkthrough_type",
                mWalkthroughController.getCurrentRequest().name());
    }

    @Override
    protected void setThemeToUi() {
        super.setThemeToUi();
        // mTabLayout stays null until onCreate finds it, so a theme pass before then skips the
        // tabs.
        if (mTabLayout != null) {
            AppTheme.setThemeToViews(mTabLayout);
        }
    }

    /**
     * On success the fresh dashboard is cached and a data refresh request is pushed. A failure is
     * only logged.
     */
    public void updateDashboard() {
        class FetchDashboardCallback extends NetworkAdaptor.APICallback<ParentDashboardInfoResponse> {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                Log.d(LOG_TAG, "updateDashboard Failed");
            }

            @Override
            public void success(ParentDashboardInfoResponse dashboardInfo) {
                Log.d(LOG_TAG, "updateDashboard Success");
                mPresenter.updateDashboardCacheData(dashboardInfo);
                EventBusUtils
                        .pushRefreshDataRequest(1);
            }
        }
        FetchDashboardCallback cb = new FetchDashboardCallback();
        mPresenter.fetchDashboardInfo(cb);
    }


}
