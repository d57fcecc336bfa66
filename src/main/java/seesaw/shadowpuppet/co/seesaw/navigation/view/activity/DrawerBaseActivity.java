package seesaw.shadowpuppet.co.seesaw.navigation.view.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.messaging.MessagingWebViewActivity;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Abstract Base class for activities that have a drawer attached.
 */
public abstract class DrawerBaseActivity extends ToolbarBaseActivity implements
        DrawerLayout.DrawerListener, View.OnClickListener {

    /**
     * The drawer list
     */
    protected RecyclerView mDrawerList;
    /**
     * Null whenever the messaging button is not on the toolbar. resetToolbarLeftButtons clears it,
     * so readers must null-check it.
     */
    protected ToolbarButtonContainer mMessagingBadgeContainer = null;
    /**
     * The drawer layout which contains the drawer and the content panel
     */
    private DrawerLayout mDrawerLayout;

    /**
     * A setter method that will set the adapter of the drawer list
     *
     * @param adapter the RecyclerView.Adapter which will be used to set the drawer list content
     */
    public void bindRecyclerDataAdapter(RecyclerView.Adapter adapter) {
        // Only valid after onCreate has assigned mDrawerList. An earlier call would use a null
        // list.
        mDrawerList.setAdapter(adapter);
    }

    /**
     * Close the drawer and keep animation
     */
    public void closeDrawer() {
        // Animation is on by default; call closeDrawer(false) to close without it.
        closeDrawer(true);
    }

    /**
     * Indicates on which side of the toolbar the drawer button will initially appear.
     *
     * @return The side of the toolbar to put the drawer button
     */
    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.PROFILE_BUTTON;
    }

    /**
     * <p>
     * This method is called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional data from it.
     * </p>
     *
     * @param requestCode int code used when activity was launched
     * @param resultCode  int code used to identify the resulting activity status
     * @param data        Intent used to pass information between activities.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 167 must match the request code passed to startActivityForResult for the messaging
            // screen. If one changes without the other, the refresh never runs.
            case 167:
                // Returning from messaging: refresh the dashboard info.
                Session.getInstance().refreshDashboardInfo(new Session.SessionRefreshCallback() {
                    @Override
                    public void sessionWillMergeDashboardInfo() {
                        // Do nothing
                    }

                    @Override
                    public void sessionDidMergeDashboardInfo() {
                        // Do nothing
                    }

                    @Override
                    public void failedToRefreshSessionInfo(NetworkAdaptor.Error error) {
                        // Do nothing
                    }
                });
                // The refresh runs whatever the resultCode was, and a failed refresh is ignored,
                // so the dashboard can stay stale without any message.
                break;
        }
    }

    /**
     * Called when a view has been clicked.
     * This method Open/Close drawer and
     * dismiss the softkeyboard if opened
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START, true);
        } else {
            mDrawerLayout.openDrawer(Gravity.START, true);
        }
        // The keyboard is dismissed on both branches, whether the drawer was opened or closed.
        ViewUtils.dismissSoftKeyboard(mDrawerList);
    }

    /**
     * Android activity lifecycle event.
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_drawer_base);
        mDrawerLayout = findViewById(R.id.drawer_layout);

        // Set up the drawer.
        mDrawerLayout.addDrawerListener(this);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.navigation_drawer_list);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // Allowed because the list's own size does not change with its adapter contents.
        mDrawerList.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        mDrawerList.setLayoutManager(llm);

        // The toolbar profile button then routes to onClick above.
        setToolbarProfileButtonListener(this);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Do nothing
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Do nothing
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Do nothing
    }

    @Override
    public void onDrawerStateChanged(int status) {
        // Do nothing
    }

    @Override
    public void resetToolbarLeftButtons() {
        super.resetToolbarLeftButtons();
        mMessagingBadgeContainer = null;
        // Without the messaging button, the title may take the smallest screen width minus 150dp.
        // For example, a 360dp screen gives a 210dp title.
        mTitleViewText.setMaxWidth(DimensionUtils.dpToPixels(this, DimensionUtils.getSmallestScreenWidthDp(this) - 150));
    }

    /**
     * Setup the toolbar messages navigation button depending on:
     * - whether reloaded messaging is enabled,
     * - if the device is shared
     */
    protected void showReloadedMessagingIfNeeded() {
        // The button is shown only when messaging is enabled and the session is not on a shared
        // classroom device. Otherwise the left buttons are reset and the container is cleared.
        if (Boolean.valueOf(Session.getInstance().isReloadedMessagingEnabled())
                && !Session.getInstance().isClassroomSharedDeviceSession()) {
            boolean isBottomTabLayout = AppUtils.isBottomTabLayout(this);
            Drawable messageDrawable = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_chat_bubble);
            if (isBottomTabLayout) {
                // Turn white drawable for bottom layouts
                messageDrawable.mutate();
                messageDrawable.setColorFilter(androidx.core.content.ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_IN);
            }
            // We can now then set the message button
            mMessagingBadgeContainer = setToolbarLeftButtonWithHolder(
                    new ToolbarButtonHolder(
                        messageDrawable, // Message icon
                        isBottomTabLayout ? null : getString(R.string.messages), // Message text
                        null,
                        1,
                        (View.OnClickListener) view ->  {
                            // The flag is read on each tap, not when the button is built, so a
                            // flag change applies without rebuilding the toolbar.
                            if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("enable-reloaded-messaging-upgrade-ui")) {
                                // Feature flag is blocking the reloaded messaging feature till the user updates the app
                                DialogUtils.showUpdateAppAlert(this, R.string.update_reloaded_messaging_dialog_message);
                            } else {
                                // Started for a result so that the return reaches onActivityResult
                                // with 167 and refreshes the dashboard.
                                startActivityForResult(new Intent(DrawerBaseActivity.this, MessagingWebViewActivity.class), 167);
                            }
                        })
            );
            // Seeds the badge from getMessagingBadgeCount, which is 0 unless a subclass overrides
            // it. The title then gets 240dp less than the smallest screen width instead of 150dp,
            // leaving 90dp more for this button. For example, a 360dp screen gives a 120dp title.
            mMessagingBadgeContainer.setBadgeCount(getMessagingBadgeCount());
            // Must adapt the title text max width
            mTitleViewText.setMaxWidth(
                    DimensionUtils.dpToPixels(
                            this,
                            DimensionUtils.getSmallestScreenWidthDp(this) - 240
                    )
            );
        } else {
            // This also nulls mMessagingBadgeContainer, which badge handlers check before use.
            resetToolbarLeftButtons();
        }
    }

    /**
     * Methods updates the layout with the appropriate display configurations for FAMILY switcher.
     *
     * @param contentDisplayConfiguration ContentDisplayConfiguration ENUM which determines the layout configurations to use.
     */
    protected void updateLayoutWithConfiguration(ContentDisplayConfiguration contentDisplayConfiguration) {
        View reviewViewPagerLayout = findViewById(R.id.right_panel_layout_view_pager);
        View tabLayout = findViewById(R.id.view_tablayout);
        // After either case exactly one of the pager and the tab layout is visible. Any other
        // value leaves both as they were. Both ids must exist in the current layout, since a
        // missing view is null and setVisibility would throw.
        switch (contentDisplayConfiguration) {
            case BOTTOM_TABS:
                reviewViewPagerLayout.setVisibility(View.GONE);
                tabLayout.setVisibility(View.VISIBLE);
                break;
            case RIGHT_PANEL:
                reviewViewPagerLayout.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * This method closes the drawer and keep animation (optional)
     *
     * @param animate boolean value to indicate whether the drawer should animate out or not
     */
    public void closeDrawer(boolean animate) {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START, animate);
        }
    }

    /**
     * Returns the count that the toolbar messagging button should display
     *
     * @return The count to use
     */
    protected int getMessagingBadgeCount() {
        // The base default shows no count; subclasses override this to supply the real number.
        return 0;
    }

    /**
     * Enum which holds the content display configurations for parent switcher fragments.
     */
    public enum ContentDisplayConfiguration {
        BOTTOM_TABS,
        RIGHT_PANEL,
    }
}
