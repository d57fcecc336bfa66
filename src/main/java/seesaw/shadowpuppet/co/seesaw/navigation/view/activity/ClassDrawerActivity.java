/*
 * Builds the navigation drawer shared by class-based screens. It has a header with the user's
 * name, subtitle and picture, a list whose first row is a session-dependent action followed by
 * class names, footer buttons, and a settings popup. On creation it wires the views, sets up
 * pull-to-refresh, asks the session singleton to refresh dashboard info and builds the list. After
 * the first successful merge it may continue to a prompt-library deep link, a student-activity
 * deep link or an auto-save recovery. Event-bus handlers rebuild the list, badges and toolbar
 * button when session, badge or settings events arrive, and every refresh callback is recorded so
 * onDestroy can cancel it.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.common.base.Function;

import com.google.common.eventbus.Subscribe;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.PromptShareToken;
import seesaw.shadowpuppet.co.seesaw.activity.ScanQRCodeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.WebCreativeToolsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.AccountSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.debug.DebugActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptStudentLinkInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ClassDrawerAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.model.Drawer;
import seesaw.shadowpuppet.co.seesaw.navigation.presenter.ClassDrawerPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.navigation.presenter.DrawerPresenter;
import seesaw.shadowpuppet.co.seesaw.navigation.presenter.RecyclerAdapterPresenter;
import seesaw.shadowpuppet.co.seesaw.navigation.view.DrawerHeader;
import seesaw.shadowpuppet.co.seesaw.utils.AbstractNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptLibraryUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.PromptDetailsActivity;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/**
 * Abstract drawer screen whose subclasses supply the main content. It implements DrawerHeader so
 * the presenter can push header values back into this activity's views, and
 * RecyclerAdapterPresenter for rebuilding the drawer list.
 */
public abstract class ClassDrawerActivity extends DrawerBaseActivity implements DrawerHeader,
        RecyclerAdapterPresenter {
    private static final String LOG_TAG = "ClassDrawerActivity";

    /**
     * Raised in sessionWillMergeDashboardInfo and cleared in sessionDidMergeDashboardInfo. It is
     * protected so subclasses can tell refresh events caused by this activity's own merge apart
     * from others.
     */
    protected boolean mIgnoreSessionDidRefreshEvent;
    /**
     * Becomes true after the first successful merge. Nothing in this class sets it back to false.
     */
    protected boolean mHasLoadedDashboardInfoFromServer;
    /**
     * Holds the callback of the most recent dashboard request. Each fetch overwrites it.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    /**
     * Entries are only added here, one per fetch, and onDestroy cancels all of them.
     */
    private final List<NetworkAdaptor.APICallback> mPendingApiCallbacks = new ArrayList<>();

    private TextView mHeaderUserName;
    private TextView mHeaderSubLabel;
    private ImageView mHeaderProfileImage;

    private ClassDrawerAdapter adapter;

    private DrawerPresenter mDrawerPresenter;
    private PtrFrameLayout mPtrFrameLayout;

    private TextView mHelpFooterButton;
    private TextView mScanQRFooterButton;
    private ImageView mSettingsButton;

    /**
     * Posting this event on the bus makes handleDrawerMenuShouldReloadEvent fetch dashboard info
     * again.
     */
    public static class DrawerMenuShouldReloadEvent {
    }

    /**
     * Row 0 is an action chosen by session type. Teachers get create-new-class and students get
     * add-class, each followed by their sorted class names. For example, a teacher with classes A
     * and B gets [create new class, A, B]. The same list instance is handed to the presenter and
     * returned for the adapter. mDrawerPresenter must already be set, and the person must be
     * non-null for teacher and student sessions.
     */
    private List<String> createItemsList() {
        List<String> items = new ArrayList<>();

        Person person = Session.getInstance().getPerson();
        List<MCClass> classes = null;

        if (Session.getInstance().isTeacherSession()) {
            items.add(getString(R.string.teacher_create_new_class));
            classes = person.getSortedTeachClassList();
        } else if (Session.getInstance().isStudentSession()) {
            items.add(getString(R.string.student_add_class));
            classes = person.getSortedAttendClassList();
        } else {
            // In other session types, switch-student replaces sign-out only when the feature flag
            // is on and the session is one-to-one.
            if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("1-to-1-sign-in-student-switcher") &&
                    Session.getInstance().isOneToOneSession()) {
                items.add(getString(R.string.switch_student));
            } else {
                items.add(getString(R.string.sign_out));
            }
            // These sessions have no class list, so the session's single class is listed directly
            // and classes stays null, which skips the loop below.
            items.add(Session.getInstance().getClassObject().name);
        }

        if (classes != null) {
            for (MCClass mcClass: classes) {
                items.add(mcClass.name);
            }
        }
        mDrawerPresenter.setDrawerListData(items);
        return items;
    }

    /**
     * Stops the pull-to-refresh spinner on failure too, so the list does not stay in its
     * refreshing state.
     */
    private void didFailToLoadDashboardInfo(NetworkAdaptor.Error error) {
        DialogUtils.showApiError(this, error);
        mPtrFrameLayout.refreshComplete();
    }

    /**
     * Redraws rows and badges, pushes badge-count update events for the current session class,
     * then ends the refresh. It needs a non-null session class object.
     */
    private void didLoadDashboardInfo() {
        updateDrawerWithNewData();

        String classID = Session.getInstance().getClassObject().id();
        ClassNotificationCountManager.getInstance().pushOnBadgeCountUpdateEventsForClassId(classID);
        mPtrFrameLayout.refreshComplete();
    }

    /**
     * Redraws the adapter rows, then reapplies the messaging badge and the toolbar badge from the
     * class notification-count manager.
     */
    private void updateDrawerWithNewData() {
        adapter.notifyDataSetChanged();

        AbstractNotificationCountManager notificationCountManager = ClassNotificationCountManager.getInstance();

        // The messaging badge container comes from the base activity and may be null, so the badge
        // is set only when it exists.
        if (mMessagingBadgeContainer != null) {
            mMessagingBadgeContainer.setBadgeCount(notificationCountManager.badgeCountForReloadedMessaging());
        }

        setToolbarNavigationButtonBadgeView(notificationCountManager.badgeCountForMainApp());
    }

    /**
     * Precedence: the prompt-library flag beats the student-activity extra, which beats auto-save
     * recovery. Only the first-load merge calls this, so the start intent is acted on once, after
     * session data is present.
     */
    private void goToNextStepIfNecessary() {
        Intent startIntent = getIntent();
        boolean shouldOpenPromptLibrary = (startIntent != null) && startIntent.getBooleanExtra("bundle_key_should_load_prompt_library", false);
        if (shouldOpenPromptLibrary) {
            handlePromptDeepLink(startIntent);
        } else {
            boolean shouldOpenStudentActivity = (startIntent != null) && startIntent.hasExtra("BUNDLE_KEY_STUDENT_ACTIVITY_LINK_INFO");
            if (shouldOpenStudentActivity) {
                handleStudentActivityDeepLink(startIntent);
            } else {
                Session.AutoSaveAction autoSaveAction = Session.getInstance().getAutoSaveAction();
                if (autoSaveAction != Session.AutoSaveAction.NONE) {
                    handleAutoSaveRecoveryAttempt(autoSaveAction);
                }
            }
        }
    }

    /**
     * SHOW_WARNING_MODAL always shows the alert with true as its last argument. Otherwise, when
     * the flag is on, the alert is shown with false. With the flag off, only OPEN reopens the
     * tools directly, after logging the attempt; any other action does nothing. For example,
     * action OPEN with the flag off logs and then starts the creative tools.
     */
    private void handleAutoSaveRecoveryAttempt(Session.AutoSaveAction autoSaveAction) {
        FeatureFlagManager flagManager = FeatureFlagManager.getInstance();
        final boolean showWarningOnFirstAttempt =
                flagManager.evaluateFlagForBooleanFeature("mobile-auto-save-show-modal-on-first-attempt");
        if (autoSaveAction == Session.AutoSaveAction.SHOW_WARNING_MODAL) {
            DialogUtils.showAutoSaveAlert(this, this::startCreativeToolsActivityForAutoSave, null, true);
        } else if (showWarningOnFirstAttempt) {
            DialogUtils.showAutoSaveAlert(this, this::startCreativeToolsActivityForAutoSave, null, false);
        } else {
            if (autoSaveAction == Session.AutoSaveAction.OPEN) {
                Session.getInstance().logAttemptToRecoverAutoSave();
                startCreativeToolsActivityForAutoSave();
            }
        }
    }

    /**
     * When an auto-save is pending, the alert offers recovery through the first callback, while
     * the second callback continues to the deep link. With nothing pending, the deep link opens at
     * once.
     */
    private void handlePromptDeepLink(Intent startIntent) {
        if (Session.getInstance().getAutoSaveAction() != Session.AutoSaveAction.NONE) {
            DialogUtils.showAutoSaveAlert(
                    this,
                    this::startCreativeToolsActivityForAutoSave,
                    () -> openPromptLibraryFromDeepLink(startIntent)
            );
        } else {
            openPromptLibraryFromDeepLink(startIntent);
        }
    }

    /**
     * Same gating as the prompt deep link: a pending auto-save is offered first, and the link info
     * is followed through the second callback.
     */
    private void handleStudentActivityDeepLink(Intent startIntent) {
        if (Session.getInstance().getAutoSaveAction() != Session.AutoSaveAction.NONE) {
            DialogUtils.showAutoSaveAlert(
                    this,
                    this::startCreativeToolsActivityForAutoSave,
                    () -> openStudentActivityFromDeepLink(startIntent)
            );
        } else {
            openStudentActivityFromDeepLink(startIntent);
        }
    }

    /**
     * Only one target opens, by precedence: share token, then author profile, then collection,
     * then the plain library when none of these extras is present.
     */
    private void openPromptLibraryFromDeepLink(Intent startIntent) {
        PromptShareToken promptShareToken =
                (PromptShareToken) startIntent.getSerializableExtra("BUNDLE_KEY_PROMPT_SHARE_TOKEN");
        String authorProfile = startIntent.getStringExtra("BUNDLE_KEY_PROMPT_LIBRARY_AUTHOR_PROFILE");
        String collection = startIntent.getStringExtra("BUNDLE_KEY_PROMPT_LIBRARY_COLLECTION");
        if (promptShareToken != null) {
            PromptLibraryUtils.startPromptLibraryActivityShowingPromptPreview(this, promptShareToken);
        } else if (authorProfile != null) {
            PromptLibraryUtils.startPromptLibraryActivityShowingPublicProfile(this, authorProfile);
        } else if (collection != null) {
            PromptLibraryUtils.startPromptLibraryActivityShowingCollection(this, collection);
        } else {
            PromptLibraryUtils.startPromptLibraryActivity(this);
        }
    }

    private void openStudentActivityFromDeepLink(Intent startIntent) {
        // goToNextStepIfNecessary has already checked that this extra exists before routing here.
        PromptStudentLinkInfoResponse linkResponse =
                (PromptStudentLinkInfoResponse) startIntent.getSerializableExtra("BUNDLE_KEY_STUDENT_ACTIVITY_LINK_INFO");
        handlePromptStudentLinkInfo(linkResponse);
    }

    /**
     * Only teacher sessions wire this button; onCreate hides the same view for everyone else.
     */
    private void setHelpFooterButton() {
        mHelpFooterButton = (TextView) findViewById(R.id.view_family_drawer_footer_help);
        mHelpFooterButton.setOnClickListener(v -> Utils.openURL(this, "https://help.vendor.example/"));
    }

    private void setScanQRFooterButton() {
        mScanQRFooterButton = (TextView) findViewById(R.id.view_family_drawer_footer_scan_qr);
        mScanQRFooterButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, ScanQRCodeActivity.class);
            startActivity(intent);
        });
    }

    /**
     * The popup is rebuilt on every tap, so its menu resource always matches the current session
     * type.
     */
    private void setSettingsButtonOnClickListener() {
        mSettingsButton.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(v.getContext(), mSettingsButton);
            if (Session.getInstance().isTeacherSession()) {
                popup.getMenuInflater().inflate(R.menu.teacher_menu_settings, popup.getMenu());
            } else if (Session.getInstance().isStudentSession()) {
                popup.getMenuInflater().inflate(R.menu.email_student_menu_settings, popup.getMenu());
            } else {
                popup.getMenuInflater().inflate(R.menu.qr_student_menu_settings, popup.getMenu());
            }

            // findItem returns null when the inflated menu lacks a sign-out entry. When present,
            // its whole title is recoloured red.
            MenuItem signOutItem = popup.getMenu().findItem(R.id.action_sign_out);
            if (signOutItem != null) {
                SpannableString s = new SpannableString(signOutItem.getTitle());
                s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
                signOutItem.setTitle(s);
            }

            if (!Utils.isReleaseBuild()) {
                // Menu.add with only a title resource gives the item id Menu.NONE, which is 0, so
                // case 0 below opens the debug screen.
                popup.getMenu().add(R.string.debug_settings_menu_item);
            }

            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.action_privacy_center:
                        Utils.openURL(this, "https://web.vendor.example/privacy");
                        break;
                    case R.id.action_settings:
                        Intent intent = new Intent(v.getContext(), AccountSettingsActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.action_device_info:
                        DialogUtils.showVersionDeviceDialog(this);
                        break;
                    case R.id.action_sign_out:
                        didTapSignOut();
                        break;
                    case R.id.action_contact_support:
                        Utils.openURL(this, "https://help.vendor.example/");
                        break;
                    case 0:
                        // The debug item is added without an id
                        Intent debugIntent = new Intent(v.getContext(), DebugActivity.class);
                        startActivity(debugIntent);
                    default:
                        break;
                }
                // Returning true marks every click as handled, including ids that match no case.
                return true;
            });

            popup.show();
        });
    }

    private void showUnknownStudentLinkDialog() {
        DialogUtils.showAlert(this, getString(R.string.deep_link_unknown_error_title), getString(R.string.deep_link_unknown_error_message));
    }

    /**
     * Opens the web creative tools on the drawing tool and passes the session's plus-feature
     * access along.
     */
    private void startCreativeToolsActivityForAutoSave() {
        Intent intent = new Intent(ClassDrawerActivity.this, WebCreativeToolsActivity.class);
        intent.putExtra("INITIAL_TOOL", "drawing");
        intent.putExtra("PLUS_FEATURE_ACCESS",
                Session.getInstance().getPlusFeatureAccess());
        startActivity(intent);
    }

    /**
     * Looks up the linked class among taught classes, then attended classes, then the session's
     * own class. If none matches, an error dialog is shown and nothing opens. Both launches use
     * request code 138, but onActivityResult here reacts only to 131, so those results reach only
     * the superclass.
     */
    public void handlePromptStudentLinkInfo(PromptStudentLinkInfoResponse studentLinkInfo) {
        Session session = Session.getInstance();
        MCClass matchingClass = null;

        Person authenticatedPerson = session.getPerson();
        if (authenticatedPerson != null && authenticatedPerson.teachClassList != null) {
            matchingClass = authenticatedPerson.teachClassList.findObjectById(studentLinkInfo.classId);
        }

        if (matchingClass == null && authenticatedPerson != null && authenticatedPerson.attendClassList != null) {
            matchingClass = authenticatedPerson.attendClassList.findObjectById(studentLinkInfo.classId);
        }

        // Fall back to the class of the current session.
        if (matchingClass == null && session.getClassObject() != null && session.getClassObject().id().equals(studentLinkInfo.classId)) {
            matchingClass = session.getClassObject();
        }

        if (matchingClass == null) {
            showUnknownStudentLinkDialog();
            return;
        }

        // Feed filters are reset to the matched class before the new screen starts, so the feed
        // reflects the linked class.
        session.getFeedFilters().reset(matchingClass);

        switch (studentLinkInfo.getActionType()) {
            case OpenPromptResponse:
                session.setMenuType(Session.MenuType.FEED, false);

                Intent itemIntent = new Intent(this, ItemActivity.class);
                itemIntent.putExtra("ITEM_ID_KEY", studentLinkInfo.responseItemId);
                itemIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(itemIntent, 138);
                break;
            case OpenPromptDetails:
                session.setMenuType(Session.MenuType.PROMPTS, false);

                Intent intent = new Intent(this, PromptDetailsActivity.class);
                intent.putExtra("PROMPT_ID_KEY", studentLinkInfo.promptId);
                intent.putExtra("PROMPT_VIEW_MODE_KEY", PromptViewLayout.ViewMode.DETAIL_EDIT_RESPOND);
                intent.putExtra("PROMPT_SHOW_RESPONSES_KEY", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, 138);
                break;
            case Unknown:
                showUnknownStudentLinkDialog();
                break;
            default:
                break;
        }
    }

    /**
     * On a classroom shared device the header shows the class icon instead of the user's picture.
     * The name and subtitle are read from the presenter, which onResume refreshes first.
     */
    private void updateUI() {
        Session session = Session.getInstance();

        if (session.isClassroomSharedDeviceSession()) {
            ImageUtils.setClassIconWithClass(mHeaderProfileImage, session.getClassObject());
        } else {
            displayUserProfileImage(mDrawerPresenter.getUserIconStringUri());
        }

        displayAuthenticatedUserName(mDrawerPresenter.getAuthenticatedUserName());
        displayHeaderSubtitle(mDrawerPresenter.getDrawerHeaderSubtitle());

        updateDrawerWithNewData();
    }

    /**
     * Builds a new adapter on each call and rebinds it, replacing any earlier one. It runs from
     * onCreate, from result code 131 and from session refresh events.
     */
    @Override
    public void loadDrawerRecyclerView() {
        List<String> items = createItemsList();
        adapter = new ClassDrawerAdapter(items);
        bindRecyclerDataAdapter(adapter);
    }

    /**
     * Order matters: the presenter must exist before the header loads and before
     * loadDrawerRecyclerView, since createItemsList uses it. mPtrFrameLayout must be assigned
     * before any fetch, because the callbacks call refreshComplete on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDrawerPresenter = new ClassDrawerPresenterImpl(Session.getInstance(), this, Drawer.getInstance());
        mHeaderUserName = (TextView) findViewById(R.id.drawer_header_user_name);
        mHeaderSubLabel = (TextView) findViewById(R.id.drawer_header_app_name);
        mHeaderProfileImage = (ImageView) findViewById(R.id.drawer_header_user_icon);
        mSettingsButton = (ImageView) findViewById(R.id.drawer_header_settings);
        setSettingsButtonOnClickListener();
        setScanQRFooterButton();
        if (Session.getInstance().isTeacherSession()) {
            setHelpFooterButton();
        } else {
            findViewById(R.id.view_family_drawer_footer_help).setVisibility(View.GONE);
        }

        mDrawerPresenter.setDrawerHeaderView(this);
        mDrawerPresenter.loadDrawerHeaderWithDefaultValues();

        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.drawer_material_style_ptr_frame);
        // A pull gesture refetches with isFirstLoad false, so deep links and auto-save prompts are
        // not replayed.
        PullToRefreshFragmentUtils.setup(this, mDrawerList, mPtrFrameLayout, new Function<PtrFrameLayout, Void>() {
            @Override
            public Void apply(PtrFrameLayout ptrFrameLayout) {
                fetchDashboardInfo();
                return null;
            }
        });

        // Passing true marks this as the initial request; only its merge leads to
        // goToNextStepIfNecessary.
        fetchDashboardInfo(true);

        loadDrawerRecyclerView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // After result code 131 the class list may have changed, so the drawer rows and the
            // toolbar titles are rebuilt.
            case 131:
                loadDrawerRecyclerView();
                updateToolbarLeftButtonContent();
                break;
        }
    }

    /**
     * Used by pull-to-refresh and the reload event, so it never triggers the first-load steps.
     */
    protected void fetchDashboardInfo() {
        fetchDashboardInfo(false);
    }

    /**
     * The ignore flag is raised before the merge and cleared after it, so subclasses can tell
     * refresh events caused by this merge apart from others. Each call replaces mApiCallback and
     * is also kept in mPendingApiCallbacks, so onDestroy cancels every request.
     */
    protected void fetchDashboardInfo(final boolean isFirstLoad) {
        mApiCallback = Session.getInstance().refreshDashboardInfo(new Session.SessionRefreshCallback() {
            @Override
            public void sessionDidMergeDashboardInfo() {
                mIgnoreSessionDidRefreshEvent = false;
                mHasLoadedDashboardInfoFromServer = true;
                // Deep links and auto-save recovery run only after the initial fetch merges, not
                // after later refreshes.
                if (isFirstLoad) {
                    goToNextStepIfNecessary();
                }
            }

            @Override
            public void failedToRefreshSessionInfo(NetworkAdaptor.Error error) {
                didFailToLoadDashboardInfo(error);
            }

            @Override
            public void sessionWillMergeDashboardInfo() {
                mIgnoreSessionDidRefreshEvent = true;
            }
        });
        mPendingApiCallbacks.add(mApiCallback);
    }


    @Override
    protected void onDestroy() {
        // Each recorded request is cancelled before the activity is torn down, and null entries
        // are skipped.
        for (NetworkAdaptor.APICallback callback : mPendingApiCallbacks) {
            if (callback != null) callback.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each resume reloads the presenter with the current person and redraws the header, picking up
     * changes made while another screen was in front.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateDrawerPresenter();
        updateUI();
    }

    /**
     * Rebinds the header view and current person before loading session data, so the presenter
     * writes into this activity's views.
     */
    private void updateDrawerPresenter() {
        mDrawerPresenter.setDrawerHeaderView(this);
        mDrawerPresenter.setAuthenticatedUser(Session.getInstance().getPerson());
        mDrawerPresenter.loadDrawerHeaderWithSessionData();
    }

    @Override
    public void setDrawerDefaultValues() {
        String defaultUserName = getString(R.string.default_auth_user);
        mDrawerPresenter.setAuthenticatedUserDisplayName(defaultUserName);

        String defaultSubtitle = getString(R.string.drawer_header_default_subtitle);
        mDrawerPresenter.setDrawerHeaderSubtitle(defaultSubtitle);
    }

    @Override
    public void displayAuthenticatedUserName(String userName) {
        // Shows the name currently held by the presenter.
        mHeaderUserName.setText(mDrawerPresenter.getAuthenticatedUserName());
    }

    @Override
    public void displayHeaderSubtitle(String subtitle) {
        mHeaderSubLabel.setText(mDrawerPresenter.getDrawerHeaderSubtitle());
    }

    @Override
    public void displayUserProfileImage(String imageUri) {
        // Loads the image at the given URI into the header view, cropped to a circle.
        ImageUtils.loadCircleImage(this, imageUri, mHeaderProfileImage);
    }

    public void didTapSignOut() {
        AppUtils.signOut(this);
    }

    @Override
    protected int getMessagingBadgeCount() {
        return ClassNotificationCountManager.getInstance().badgeCountForReloadedMessaging();
    }

    // Events //

    @Subscribe
    public void handleDrawerMenuShouldReloadEvent(ClassDrawerActivity.DrawerMenuShouldReloadEvent event) {
        fetchDashboardInfo();
    }

    @Subscribe
    public void handleBadgeEvent(AbstractNotificationCountManager.NotificationCountManagerDidRefreshEvent event) {
        // A badge-count refresh is handled like a dashboard load: rows redraw, class badge events
        // are pushed and the spinner stops.
        didLoadDashboardInfo();
    }

    @Subscribe
    public void handleBadgeEvent(AbstractNotificationCountManager.TotalToolbarBadgeCountChangeEvent event) {
        // Only redraws the rows and badges; it neither pushes badge events nor touches the refresh
        // spinner.
        updateDrawerWithNewData();
    }

    @Override
    @Subscribe
    public void handleSessionRefresh(Session.SessionDidRefreshEvent sessionDidRefreshEvent) {
        // Super runs first, then the list is rebuilt with a new adapter, badges are redrawn and
        // the toolbar titles are recomputed.
        super.handleSessionRefresh(sessionDidRefreshEvent);

        loadDrawerRecyclerView();

        didLoadDashboardInfo();

        updateToolbarLeftButtonContent();
    }

    @Subscribe
    public void handleAccountSettingsDidChangeEvent(AccountSettingsActivity.AccountSettingsDidChangeEvent accountSettingsDidChangeEvent) {
        // The toolbar updates now; the header text updates on the next onResume, when
        // updateDrawerPresenter loads session data again.
        updateToolbarLeftButtonContent();

        mDrawerPresenter.setAuthenticatedUser(Session.getInstance().getPerson());
    }

    /**
     * The title is the classroom label in classroom sessions, otherwise the person's display name.
     * The subtitle is the role label, then " - ", then a class-count phrase. For example, a
     * teacher with three classes gets the multiple-classes string formatted with 3. A classroom
     * session counts as one class and gets the single-class string. Other session types keep a
     * count of 0, use the multiple form, and have no role label.
     */
    protected void updateToolbarLeftButtonContent() {
        StringBuilder buttonTitle;
        StringBuilder buttonSubtitle = new StringBuilder();
        Session session = Session.getInstance();
        Person currentPerson = session.getPerson();

        int classCount = 0;

        if (session.isClassroomSession()) {
            buttonTitle = new StringBuilder(getString(R.string.activity_class_main_appbar_header_title_classroom_session));
        } else {
            buttonTitle = new StringBuilder(session.getPerson().getDisplayName());
        }

        if (session.isStudentSession()) {
            buttonSubtitle.append(getString(R.string.activity_class_main_appbar_header_subtitle_student_session));
            classCount = currentPerson.attendClassList.size();
        } else if (session.isTeacherSession()) {
            buttonSubtitle.append(getString(R.string.activity_class_main_appbar_header_subtitle_teacher_session));
            classCount = currentPerson.teachClassList.size();
        } else if (session.isClassroomSession()) {
            buttonSubtitle.append(getString(R.string.activity_class_main_appbar_header_subtitle_student_session));
            classCount = 1;
        }

        buttonSubtitle.append(" - ");
        if (classCount == 1) {
            buttonSubtitle.append(getString(R.string.activity_class_main_appbar_header_subtitle_single_class));
        } else {
            buttonSubtitle.append(getString(R.string.activity_class_main_appbar_header_subtitle_mult_classes, classCount));
        }

        // Bottom-tab layouts hide the titles instead of setting them, so the computed strings go
        // unused there.
        if (AppUtils.isBottomTabLayout(this)) {
            setToolbarNavigationButtonTitlesHidden(true);
        } else {
            setToolbarNavigationButtonTitle(buttonTitle.toString());
            setToolbarNavigationButtonSubtitle(buttonSubtitle.toString());
        }
        if (session.isClassroomSharedDeviceSession()) {
            // Tablets show the class icon directly, while phones load the class icon URL as a
            // circle with a 1dp border.
            if (AppUtils.isTablet(this)) {
                ImageUtils.setClassIconWithClass(getToolbarNavigationButtonIcon(), session.getClassObject());
            } else {
                ImageUtils.getCircleImageWithBorder(getToolbarNavigationButtonIcon(), session.getClassObject().iconUrl,
                        DimensionUtils.dpToPixels(this, 1f));
            }
        } else {
            setToolbarLeftIconUri(currentPerson.profilePhotoUrl);
        }

        // Runs after every title and icon update, whatever the layout or session type.
        showReloadedMessagingIfNeeded();
    }

}
