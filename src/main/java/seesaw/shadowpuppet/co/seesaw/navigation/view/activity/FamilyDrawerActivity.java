/*
 * Builds the parent-side navigation drawer on top of DrawerBaseActivity. onCreate creates a
 * presenter from the Session and Drawer singletons, finds the header views, wires the footer
 * buttons and a settings popup, then fills the drawer list with two fixed entries. The presenter
 * is given this activity as its header view and asked to load default values on create and session
 * data on every resume, after which the header views are redrawn from the presenter's values.
 * Event bus subscribers rebuild the toolbar and update the presenter's user when account settings
 * change, and refresh the messaging badge when the total toolbar badge count changes.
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

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.eventbus.Subscribe;

import java.util.Arrays;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ScanQRCodeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.AccountSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.debug.DebugActivity;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.FamilyDrawerAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.model.Drawer;
import seesaw.shadowpuppet.co.seesaw.navigation.presenter.DrawerPresenter;
import seesaw.shadowpuppet.co.seesaw.navigation.presenter.FamilyDrawerPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.navigation.presenter.RecyclerAdapterPresenter;
import seesaw.shadowpuppet.co.seesaw.navigation.view.DrawerHeader;
import seesaw.shadowpuppet.co.seesaw.utils.AbstractNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

/**
 * Parent Drawer base class
 * This class is the drawer base class for parents.
 *
 * @see DrawerBaseActivity
 */
public abstract class FamilyDrawerActivity extends DrawerBaseActivity implements
        DrawerHeader, RecyclerAdapterPresenter {

    private static final String LOG_TAG = FamilyDrawerActivity.class.getSimpleName();

    private DrawerPresenter mDrawerPresenter;

    private TextView mHeaderUserName;

    private TextView mHeaderSubLabel;

    private ImageView mHeaderProfileImage;

    // Footer buttons
    private TextView mScanQRFooterButton;
    private TextView mHelpFooterButton;

    /**
     * Drawer view settings button.
     */
    private ImageView mSettingsButton;

    /**
     * Defines and creates a list of parent drawer navigation items
     * with appropriate names
     *
     * @return List of String
     */
    private List<String> createItemsList() {
        // Arrays.asList returns a fixed-size list; the same list is given to the presenter and
        // returned for the adapter, so the order here is the order of the drawer rows.
        List<String> data = Arrays.asList(
                getString(R.string.add_child),
                getString(R.string.account_settings)
        );

        // mDrawerPresenter must already exist, which holds because onCreate creates it before
        // calling loadDrawerRecyclerView.
        mDrawerPresenter.setDrawerListData(data);

        return data;
    }

    /**
     * Set Help button action
     */
    private void setHelpFooterButton() {
        mHelpFooterButton = findViewById(R.id.view_family_drawer_footer_help);
        mHelpFooterButton.setOnClickListener(v -> Utils.openURL(this, "https://help.app.example/"));
    }
    
    /**
     * Sets Scan QR Code Footer button action
     */
    private void setScanQRFooterButton() {
        mScanQRFooterButton = findViewById(R.id.view_family_drawer_footer_scan_qr);
        mScanQRFooterButton.setOnClickListener(v -> startActivity(new Intent(FamilyDrawerActivity.this, ScanQRCodeActivity.class)));
    }

    /**
     * Sets the settings button on click listener
     */
    private void setSettingsButtonOnClickListener() {
        mSettingsButton.setOnClickListener(v -> {
            // A new popup is built on every click, so the red sign-out title and the debug entry
            // are applied again each time it opens.
            final PopupMenu menu = new PopupMenu(v.getContext(), mSettingsButton);
            menu.getMenuInflater().inflate(R.menu.parent_menu_settings, menu.getMenu());

            MenuItem item = menu.getMenu().findItem(R.id.action_sign_out);
            SpannableString s = new SpannableString(item.getTitle());
            // The span runs from 0 to the full length, so the whole sign-out title is drawn in
            // red.
            s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
            item.setTitle(s);

            // Debug settings are only offered outside release builds
            if (!Utils.isReleaseBuild()) {
                // An item added with only a title gets item id 0, which is the id the case 0
                // branch below matches.
                menu.getMenu().add(R.string.debug_settings_menu_item);
            }

            menu.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.action_device_info:
                        DialogUtils.showVersionDeviceDialog(FamilyDrawerActivity.this);
                        break;
                    case R.id.action_settings:
                        startActivity(new Intent(v.getContext(), AccountSettingsActivity.class));
                        break;
                    case R.id.action_privacy_center:
                        Utils.openURL(FamilyDrawerActivity.this, "https://web.app.example/privacy");
                        break;
                    case R.id.action_sign_out:
                        didTapSignOut();
                        break;
                    // Matches the debug item added above, since it is the one entry without an id
                    // from the menu resource.
                    case 0: {
                        Intent intent = new Intent(v.getContext(), DebugActivity.class);
                        startActivity(intent);
                    } break;
                }
                // Returning true reports every click as handled, including ids that no case
                // matches.
                return true;
            });
            menu.show();
        });
    }

    /**
     * When Sign Out button is clicked, sign out user
     */
    public void didTapSignOut() {
        AppUtils.signOut(FamilyDrawerActivity.this);
    }

    @Override
    public void displayAuthenticatedUserName(String userName) {
        // Shows the name held by the presenter rather than the argument; onResume passes that same
        // presenter value, so both agree there.
        mHeaderUserName.setText(mDrawerPresenter.getAuthenticatedUserName());
    }

    @Override
    public void displayHeaderSubtitle(String subtitle) {
        // Like the user name, the subtitle is read back from the presenter instead of from the
        // parameter.
        mHeaderSubLabel.setText(mDrawerPresenter.getDrawerHeaderSubtitle());
    }

    @Override
    public void displayUserProfileImage(String imageUrl) {
        ImageUtils.loadCircleImage(FamilyDrawerActivity.this, imageUrl, mHeaderProfileImage);
    }

    @Override
    protected int getMessagingBadgeCount() {
        // Replaces the base class's zero, so the messaging button built by
        // showReloadedMessagingIfNeeded starts with the family's messaging badge count.
        return FamilyNotificationCountManager.getInstance().badgeCountForReloadedMessaging();
    }

    /**
     * Handles a EventBus event that indicates the account settings have been changed/updated.
     *
     * @param event Account settings were changed/updated event.
     */
    @Subscribe
    public void handleAccountSettingsDidChangeEvent(final AccountSettingsActivity.AccountSettingsDidChangeEvent event) {
        // The toolbar is rebuilt from the session's person first, then the presenter is given that
        // same person so the drawer header can follow.
        updateToolbarLeftButtonContent();
        mDrawerPresenter.setAuthenticatedUser(Session.getInstance().getPerson());
    }

    @Subscribe
    public void handleBadgeEvent(AbstractNotificationCountManager.TotalToolbarBadgeCountChangeEvent event) {
        AbstractNotificationCountManager notificationCountManager = FamilyNotificationCountManager.getInstance();
        // The container is null until showReloadedMessagingIfNeeded creates it and becomes null
        // again after resetToolbarLeftButtons, so badge changes are skipped while no messaging
        // button is shown.
        if (mMessagingBadgeContainer != null) {
            mMessagingBadgeContainer.setBadgeCount(notificationCountManager.badgeCountForReloadedMessaging());
        }
    }

    @Override
    public void loadDrawerRecyclerView() {
        List<String> data = createItemsList();
        RecyclerView.Adapter adapter = new FamilyDrawerAdapter(data);
        bindRecyclerDataAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // super.onCreate has already set the content view, so the lookups below work; the
        // presenter has to exist before the listeners, header loading and list creation that call
        // into it.
        mDrawerPresenter = new FamilyDrawerPresenterImpl(Session.getInstance(), Drawer.getInstance());
        mHeaderUserName = findViewById(R.id.drawer_header_user_name);
        mHeaderSubLabel = findViewById(R.id.drawer_header_app_name);
        mHeaderProfileImage = findViewById(R.id.drawer_header_user_icon);
        mSettingsButton = findViewById(R.id.drawer_header_settings);
        setSettingsButtonOnClickListener();
        setScanQRFooterButton();
        setHelpFooterButton();
        // The view is registered before default values are loaded so the presenter has a header to
        // call back into.
        mDrawerPresenter.setDrawerHeaderView(this);
        mDrawerPresenter.loadDrawerHeaderWithDefaultValues();

        // Create list to handle clicks
        loadDrawerRecyclerView();

        // Set the toolbar profile button listener
        setToolbarProfileButtonListener(this);
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // The view is registered again on each resume before session data is loaded; the three
        // display calls then redraw the header from the presenter's current values.
        mDrawerPresenter.setDrawerHeaderView(this);
        mDrawerPresenter.loadDrawerHeaderWithSessionData();
        displayUserProfileImage(mDrawerPresenter.getUserIconStringUri());
        displayAuthenticatedUserName(mDrawerPresenter.getAuthenticatedUserName());
        displayHeaderSubtitle(mDrawerPresenter.getDrawerHeaderSubtitle());
    }

    @Override
    public void setDrawerDefaultValues() {
        // Defaults are stored in the presenter rather than written to the views, which read them
        // back through the display methods.
        String defaultAuthUserDisplayName = getString(R.string.default_auth_user);
        mDrawerPresenter.setAuthenticatedUserDisplayName(defaultAuthUserDisplayName);

        String appDisplayName = getString(R.string.drawer_header_default_subtitle);
        mDrawerPresenter.setDrawerHeaderSubtitle(appDisplayName);
    }

    public void updateToolbarLeftButtonContent() {
        setToolbarNavigationButtonMode(ToolbarNavigationButtonMode.PROFILE_BUTTON);
        setToolbarProfileButtonListener(this);
        Person authenticatedPerson = Session.getInstance().getPerson();
        // Session.getPerson() has to return a person here, because its profilePhotoUrl field is
        // read directly.
        setToolbarLeftIconUri(authenticatedPerson.profilePhotoUrl);
        // With the bottom tab layout only the icon is shown; otherwise the button shows the
        // person's display name with the presenter's subtitle beneath it.
        if (AppUtils.isBottomTabLayout(this)) {
            setToolbarNavigationButtonTitlesHidden(true);
        } else {
            setToolbarNavigationButtonTitle(authenticatedPerson.getDisplayName());
            setToolbarNavigationButtonSubtitle(mDrawerPresenter.getDrawerHeaderSubtitle());
        }
        // Runs last because it either adds the messaging button and narrows the title to the
        // smallest screen width minus 240 dp, or resets the left buttons and sets it to minus 150
        // dp.
        showReloadedMessagingIfNeeded();
    }
}
