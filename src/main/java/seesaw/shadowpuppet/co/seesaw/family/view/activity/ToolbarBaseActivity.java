/*
 * Builds and manages a custom toolbar for the activities that extend it. After setContentView
 * inflates a layout, setupToolbar looks up the toolbar views by id, installs the toolbar as the
 * support action bar, and applies the subclass's initial navigation-button mode and center title.
 * That mode drives the navigation icon, its background, click listener and tint, and
 * setThemeToToolbar recolours the bar from the mode and the session state. The theme is reapplied
 * on theme, class and session events received through the event bus, which is registered from
 * onCreate to onDestroy. Left and right button rows are rebuilt from ToolbarButtonHolder lists,
 * each wrapped in a ToolbarButtonContainer; a connectivity receiver, registered only while
 * resumed, shows or dismisses a persistent no-internet snackbar, and a reusable loading dialog is
 * offered to subclasses.
 */
package seesaw.shadowpuppet.co.seesaw.family.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.analytics.Crashlytics;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;

/**
 * Base class for all Activity's that contain a Toolbar.
 *
 * By using this class, you are guaranteed to get the currently supported UI and functionalities
 * of our Toolbar.
 */
public abstract class ToolbarBaseActivity extends AppCompatActivity {

    /**
     * Defines the type of ToolbarNavigationButtonButton to show in a specific Activity
     */
    public enum ToolbarNavigationButtonMode {

        /**
         * Shows back arrow and tapping on the button goes back
         */
        BACK,

        /**
         * Shows a generic button.
         */
        PROFILE_BUTTON,

        /**
         * Shows a dismiss button.
         * Use this for a modal.
         */
        DISMISS_BUTTON,

        /**
         * We dont show the left button for the activity
         */
        NONE,
    }

    /**
     * A button which we add to the ToolBar
     */
    public class ToolbarButtonContainer {

        /**
         * The image button, its badge, the label and the inflated root that holds all three; the
         * root is what gets added to a toolbar row and what receives clicks.
         */
        ImageButton mToolbarButton;
        BadgeView mToolbarButtonBadge;
        TextView mToolbarTextView;
        LinearLayout mToolbarButtonContainer;

        /**
         * Inflates one button from toolbar_right_button without attaching it, so the caller must
         * add mToolbarButtonContainer to the row itself; the parent is passed only so layout
         * params are resolved against it. Everything is read from the holder once here, except the
         * click listener, which is looked up each time the button is tapped.
         */
        ToolbarButtonContainer(ToolbarButtonHolder holder, LinearLayout container) {
            mToolbarButtonContainer = (LinearLayout)
                    getLayoutInflater().inflate(R.layout.toolbar_right_button, container, false);
            // The holder's alignment, LinearLayout.HORIZONTAL unless given, decides whether icon
            // and label sit side by side or stacked.
            mToolbarButtonContainer.setOrientation(holder.mElementAlignment);
            mToolbarButton = mToolbarButtonContainer.findViewById(R.id.toolbar_button);
            mToolbarButtonBadge = mToolbarButtonContainer.findViewById(R.id.toolbar_button_badge_view);
            Context context = container.getContext();


            // With a label present the badge is lifted 10dp from the bottom so it clears the text;
            // this reads the field directly, while the later check goes through getText for the
            // same value.
            if (holder.mText != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mToolbarButtonBadge.getLayoutParams();
                layoutParams.bottomMargin = DimensionUtils.dpToPixels(context, 10.0F);
                mToolbarButtonBadge.setLayoutParams(layoutParams);
            }

            mToolbarTextView = mToolbarButtonContainer.findViewById(R.id.toolbar_button_text);
            // The badge starts hidden; setBadgeCount shows it once a positive count is set.
            mToolbarButtonBadge.setVisibility(View.GONE);
            // Clicks are taken on the whole container rather than only the image, so the label is
            // tappable too, and the throttled helper spaces out repeated taps.
            ViewUtils.setThrottledOnClickListener(mToolbarButtonContainer, view -> holder.getClickListener().onClick(view));

            if (holder.getText() != null) {
                mToolbarTextView.setText(holder.getText());
                mToolbarTextView.setVisibility(View.VISIBLE);
                // Re-anchors the icon and badge for the labelled variant; see updateTextLayout.
                updateTextLayout();
            }

            Drawable drawable = holder.getDrawable();
            Integer color = holder.getTintColor();

            // The tint colours both the drawable and the label; with no tint both keep their own
            // colours. Example: setTextOnlyToolbarRightButton passes getDefaultTextColor, so a
            // text-only button is white in the bottom-tab layout and blue otherwise.
            if (color != null) {
                if (drawable != null) {
                    // Tints the holder's drawable itself before it is set on the button.
                    androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, color);
                }
                mToolbarTextView.setTextColor(color);
            }

            // Set even when null, which leaves the image button empty for text-only buttons.
            mToolbarButton.setImageDrawable(drawable);
        }


        /**
         * Runs only for labelled buttons. It clones the inner ConstraintLayout's current
         * constraints, pins the image button's end to the layout's end, and applies them back,
         * then pushes the badge 40dp from the left. Cloning first keeps every inflated constraint
         * that is not touched here.
         */
        private void updateTextLayout() {
            ConstraintLayout layout = mToolbarButtonContainer.findViewById(R.id.toolbar_image_badge_container);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(layout);
            // 7 is the END side of both views
            constraintSet.connect(mToolbarButton.getId(), 7, layout.getId(), 7);
            constraintSet.applyTo(layout);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mToolbarButtonBadge.getLayoutParams();
            layoutParams.leftMargin = Utils.convertDpToPixel(40, mToolbarButtonBadge.getContext());
            mToolbarButtonBadge.setLayoutParams(layoutParams);
        }

        /**
         * Zero and negative counts both hide the badge; for example 3 shows the text "3", while 0
         * or -1 hide it.
         */
        public void setBadgeCount(int count) {

            if (count <= 0) {
                mToolbarButtonBadge.setVisibility(View.GONE);
            }
            // If the count is greater than zero (1 or more), set the text and show the badge
            else {
                mToolbarButtonBadge.setVisibility(View.VISIBLE);
                mToolbarButtonBadge.setText(String.valueOf(count));
            }
        }
    }

    /**
     * helper object to make it simpler to add buttons to the toolbar
     * Either a text or an Image should be provided.
     */
    public static class ToolbarButtonHolder {

        /**
         * Effectively immutable: only setupHolder writes these fields, and both constructors call
         * it.
         */
        private Drawable mDrawable;
        private String mText;
        private Integer mTintColor;
        private View.OnClickListener mListener;
        private int mElementAlignment;

        /**
         * This form defaults the alignment to LinearLayout.HORIZONTAL, putting icon and label in a
         * row.
         */
        public ToolbarButtonHolder(Drawable drawable, String text, Integer tintColor, View.OnClickListener listener) {
            setupHolder(drawable, text, tintColor, LinearLayout.HORIZONTAL, listener);
        }


        public ToolbarButtonHolder(Drawable drawable, String text, Integer tintColor, int elementAlignment, View.OnClickListener listener) {
            setupHolder(drawable, text, tintColor, elementAlignment, listener);
        }


        private void setupHolder(Drawable drawable, String text, Integer tintColor, int elementAlignment, View.OnClickListener listener) {
            mDrawable = drawable;
            mText = text;
            mTintColor = tintColor;
            mElementAlignment = elementAlignment;
            mListener = listener;
        }

        public Drawable getDrawable() {
            return mDrawable;
        }

        public String getText() {
            return mText;
        }

        public Integer getTintColor() {
            return mTintColor;
        }

        public View.OnClickListener getClickListener() {
            return mListener;
        }

        /**
         * White in the bottom-tab layout and the blue_color resource otherwise; used as the tint
         * for text-only right buttons.
         */
        public static int getDefaultTextColor(Context context) {
            return AppUtils.isBottomTabLayout(context) ? Color.WHITE : androidx.core.content.ContextCompat.getColor(context, R.color.blue_color);
        }
    }

    /**
     * Created lazily by showLoadingDialog and reused on later calls; null until the first show.
     */
    protected seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog mLoadingDialog;

    /**
     * Mirrors the children of mLeftToolbarButtonContainer; the reset and set methods clear and
     * fill both together so they stay in the same order.
     */
    private ArrayList<ToolbarButtonContainer> mLeftButtons = new ArrayList<>();
    /**
     * Null until setupToolbar reads the subclass's initial mode, so setupToolbar must run before
     * any call that switches on or compares this value.
     */
    private ToolbarNavigationButtonMode mNavigationToolbarButtonMode;
    private ImageView mNavigationButtonIcon;
    private BadgeView mNavigationButtonBadgeView;
    private TextView mNavigationButtonTitleText;
    private TextView mNavigationButtonSubtitleText;
    private ConstraintLayout mToolbarNavigationButtonContainer;
    private AppBarLayout mAppBar;
    private LinearLayout mTitleViewLayout;
    private LinearLayout mLeftToolbarButtonContainer;
    private Toolbar mToolbar;
    protected TextView mTitleViewText;
    private ImageView mTitleViewImageView;
    private LinearLayout mRightToolbarButtonContainer;
    /**
     * Kept in step with mRightToolbarButtonContainer's children; setRightToolbarButtonDisabled
     * walks this list.
     */
    private ArrayList<ToolbarButtonContainer> mRightButtons = new ArrayList<>();
    /**
     * Built on the first network loss and then reused, so repeated loss broadcasts show the same
     * snackbar instead of stacking new ones.
     */
    private Snackbar mNetworkSnackbar;
    private BroadcastReceiver mNetworkReceiver;
    /**
     * True from onResume until onPause; read through isInForeground.
     */
    private boolean mIsInForeground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy, so the three subscriber methods receive events
        // for the activity's whole life, including while it is paused.
        AppConfig.getInstance().getEventBus().register(this); //register to receive events
        // Only builds the receiver here; it is registered in onResume.
        setupNetworkReceiver();
    }

    @Override
    protected void onDestroy() {
        AppConfig.getInstance().getEventBus().unregister(this); //unregister to receive events
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        mIsInForeground = false;
        // Pairs with the registration in onResume, so connectivity broadcasts are handled only
        // while the activity is resumed.
        unregisterReceiver(mNetworkReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsInForeground = true;
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state at
        // once and the snackbar is brought up to date each time the activity resumes.
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Crashlytics.getInstance().logScreen(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout has to be inflated before setupToolbar can find the toolbar views by id; only
        // this resource-id overload triggers the toolbar setup.
        super.setContentView(layoutResID);
        setupToolbar();
    }

    private void setupNetworkReceiver() {

        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A missing active network counts as disconnected, while a connecting one counts
                // as connected, so the snackbar is dismissed before the link is fully up.
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

                if (isConnected) {
                    handleNetworkConnected();
                } else {
                    handleNetworkLoss();
                }

            }
        };
    }

    /**
     * Protected so subclasses can react to connectivity changes; an override that skips super
     * keeps the snackbar on screen.
     */
    protected void handleNetworkConnected() {
        if (mNetworkSnackbar != null) {
            mNetworkSnackbar.dismiss();
        }
    }

    protected void handleNetworkLoss() {
        // Anchored to the activity's content view, so this relies on setContentView having run.
        if (mNetworkSnackbar == null) {
            // -2 keeps the snackbar shown indefinitely
            mNetworkSnackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_internet_connection), -2);
        }

        mNetworkSnackbar.show();
    }

    /**
     * Order matters here. The container is made visible first so that switching away from NONE
     * reveals it again, and NONE hides it inside the switch. Back and dismiss modes swap the icon,
     * hide titles and badge, and install the default listener; the listener setters check the
     * mode, which the caller has already stored. Profile mode only sets the icon and a grey
     * background, leaving its listener to setToolbarProfileButtonListener. The theme is reapplied
     * last because the icon tint depends on the mode.
     */
    private void updateToolbarNavigationButtonFromMode() {
        setToolbarNavigationButtonHidden(false);
        switch (mNavigationToolbarButtonMode) {
            case BACK:
                // Applies this transition pair whenever BACK mode is set, during setup or a later
                // mode change, not when the button is tapped.
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                mToolbarNavigationButtonContainer.setBackgroundColor(Color.TRANSPARENT);
                mNavigationButtonIcon.setImageResource(R.drawable.ic_arrow_back);
                // A null listener selects the default, so a tap calls onBackPressed.
                setToolbarBackButtonListener(null);
                setToolbarBadgeViewHidden(true);
                setToolbarNavigationButtonTitlesHidden(true);
                break;
            case PROFILE_BUTTON:
                Drawable backgroundColor = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.grey_button_background);
                Drawable everyoneAvatar = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_everyone_sm);
                mNavigationButtonIcon.setImageDrawable(everyoneAvatar);
                mToolbarNavigationButtonContainer.setBackground(backgroundColor);

                break;
            case DISMISS_BUTTON:
                mToolbarNavigationButtonContainer.setBackgroundColor(Color.TRANSPARENT);
                Drawable collapseButton = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_collapse_m);
                mNavigationButtonIcon.setImageDrawable(collapseButton);
                setToolbarDismissButtonListener(null);
                setToolbarNavigationButtonTitlesHidden(true);
                setToolbarBadgeViewHidden(true);

                break;
            case NONE:
                setToolbarNavigationButtonHidden(true);
                break;
        }
        mNavigationButtonIcon.forceLayout();
        setThemeToToolbar();
    }

    /**
     * Adds a view to the app bar below the toolbar.
     */
    protected void addViewBelowToolbarBar(View view) {
        mAppBar.addView(view);
    }

    /**
     * adds a subtitle to the toolbar. To use a title, call setToolbarNavigationButtonTitle.
     */
    public void setToolbarNavigationButtonSubtitle(String subTitle) {
        // The bottom-tab layout does not support navigation-button titles, so this throws a
        // RuntimeException instead of showing the text.
        if (AppUtils.isBottomTabLayout(this)) {
            throw new RuntimeException("You can not set a toolbar left button subtitle in the Bottom Tab Layout");
        }

        mNavigationButtonSubtitleText.setVisibility(View.VISIBLE);
        mNavigationButtonSubtitleText.setText(subTitle);
    }

    /**
     * Adds a title to the toolbar. To use a sub title, call setToolbarNavigationButtonSubtitle.
     */
    public void setToolbarNavigationButtonTitle(String title) {
        if (AppUtils.isBottomTabLayout(this)) {
            throw new RuntimeException("You can not set a toolbar left button title in the Bottom Tab Layout");
        }

        mNavigationButtonTitleText.setVisibility(View.VISIBLE);
        mNavigationButtonTitleText.setText(title);
    }


    /**
     * Showing titles also restores the grey background; hiding them removes any background, which
     * is why back and dismiss modes end with no container background.
     */
    public void setToolbarNavigationButtonTitlesHidden(boolean hidden) {
        if (hidden) {
            mNavigationButtonTitleText.setVisibility(View.GONE);
            mNavigationButtonSubtitleText.setVisibility(View.GONE);
            mToolbarNavigationButtonContainer.setBackground(null);
        } else {
            Drawable b = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.grey_button_background);
            mToolbarNavigationButtonContainer.setBackground(b);
            mNavigationButtonTitleText.setVisibility(View.VISIBLE);
            mNavigationButtonSubtitleText.setVisibility(View.VISIBLE);
        }
    }

    public void setToolbarNavigationButtonBadgeView(int number) {
        // Only exactly zero hides this badge; any other value, negative included, is shown as its
        // decimal text.
        if (number == 0) {
            setToolbarBadgeViewHidden(true);
        } else {
            setToolbarBadgeViewHidden(false);
            mNavigationButtonBadgeView.setText(String.valueOf(number));
            mNavigationButtonBadgeView.setVisibility(View.VISIBLE);
        }
    }

    public void setToolbarNavigationButtonColor(int color) {
        // A later setThemeToToolbar call replaces this filter, since every branch there sets the
        // icon's filter.
        mNavigationButtonIcon.setColorFilter(color);
    }

    public void setToolbarBadgeViewHidden(boolean hidden) {
        if (hidden) {
            mNavigationButtonBadgeView.setVisibility(View.GONE);
        } else {
            mNavigationButtonBadgeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the mode before rebuilding so the mode checks in the back and dismiss listener
     * setters pass.
     */
    public void setToolbarNavigationButtonMode(ToolbarNavigationButtonMode toolbarMode) {
        mNavigationToolbarButtonMode = toolbarMode;
        updateToolbarNavigationButtonFromMode();
    }

    /**
     * Replaces every right button with a single green-check image button with no tint and no
     * label.
     */
    public void setGreenCheckToolbarRightButton(View.OnClickListener clickListener) {
        setToolbarRightButtonWithHolder(createGreenCheckButtonHolder(clickListener));
    }

    public ToolbarButtonHolder createGreenCheckButtonHolder(View.OnClickListener clickListener) {
        return new ToolbarButtonHolder(androidx.core.content.ContextCompat.getDrawable(this,
                R.drawable.green_check_toolbar), null, null,
                clickListener);
    }

    public void setTextOnlyToolbarRightButton(String text, View.OnClickListener clickListener) {
        ToolbarButtonHolder holder = new ToolbarButtonHolder(null, text,
                ToolbarButtonHolder.getDefaultTextColor(this), clickListener);
        setToolbarRightButtonWithHolder(holder);
    }

    public void setTextOnlyToolbarRightButton(String text, int tintColor, View.OnClickListener clickListener) {
        ToolbarButtonHolder holder = new ToolbarButtonHolder(null, text, tintColor, clickListener);
        setToolbarRightButtonWithHolder(holder);
    }

    /**
     * ToolbarRightButtons will be invalidated
     */
    public void setToolbarRightButtonWithHolder(ToolbarButtonHolder holder) {
        // Arrays.asList wraps the single holder; the list-based setter then clears every existing
        // right button first.
        List<ToolbarButtonHolder> holders = Arrays.asList(holder);
        setToolbarRightButtonsWithHolders(holders);
    }


    /**
     * Adds an Icon to the left side of the screen.
     */
    protected void setToolbarLeftIconUri(String iconUri) {
        // Loads the image at iconUri as a circle into the navigation icon, replacing the mode's
        // icon; a later mode change sets the icon again.
        ImageUtils.loadCircleImage(this, iconUri, mNavigationButtonIcon);
    }

    /**
     * sets the listener of the toolbar back button.
     * On default just calls back press.
     */
    public void setToolbarBackButtonListener(View.OnClickListener listener) {
        // Wraps the caller's listener so the reverse slide animation follows every tap, whether
        // the custom listener or the default onBackPressed ran.
        View.OnClickListener customBackFunction = view -> {
            if (listener != null) {
                listener.onClick(view);
            } else {
                onBackPressed();
            }
            // Since back is about going to left of the stack, we are overriding to feel like we are
            // going back.
            overridePendingTransition(R.anim.push_out_right, R.anim.pull_in_left);
        };

        // Allowed only in BACK mode; any other mode throws, so callers must switch the mode first.
        if (mNavigationToolbarButtonMode.equals(ToolbarNavigationButtonMode.BACK)) {
            setDefaultDismissAndBackBehaviour(customBackFunction);
        } else {
            throw new RuntimeException("Toolbar is not in the BACK mode");
        }
    }

    /**
     * Should be overriden by an Activity if it want to set theme based UI. (images, tints)
     */
    protected void setThemeToUi() { }

    /**
     * Applies the current theme to the app bar, the center title and the navigation icon.
     */
    protected void setThemeToToolbar() {

        // mAppBar is only assigned in setupToolbar, so null here means that method has not run or
        // the layout has no view with id app_bar.
        if (mAppBar == null) {
            throw new AssertionError("mAppBar should never be null. " +
                    "AppBar id is probably not set to 'app_bar' somewhere in xml");
        }

        // Back and dismiss icons are tinted to match the title. Profile and NONE modes clear the
        // filter, so their drawable or loaded avatar keeps its own colours.
        boolean shouldUseDarkNavigationIcon =
                mNavigationToolbarButtonMode == ToolbarNavigationButtonMode.BACK ||
                        mNavigationToolbarButtonMode == ToolbarNavigationButtonMode.DISMISS_BUTTON;

        // Themed colouring needs both the bottom-tab layout and a valid session. Without them, for
        // example when signed out, the bar falls back to white with gray title text.
        if (AppUtils.isBottomTabLayout(this) && Session.getInstance().hasValidSession()) {
            AppTheme.setThemeToViews(mAppBar);
            mTitleViewText.setTextColor(Color.WHITE);

            if (shouldUseDarkNavigationIcon) {
                mNavigationButtonIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            } else {
                mNavigationButtonIcon.setColorFilter(null);
            }

        } else {
            mAppBar.setBackgroundColor(Color.WHITE);
            mTitleViewText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.text_gray));

            if (shouldUseDarkNavigationIcon) {
                mNavigationButtonIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.text_gray),
                        PorterDuff.Mode.SRC_IN);
            } else {
                mNavigationButtonIcon.setColorFilter(null);
            }
        }
    }


    protected boolean isInForeground() {
        return mIsInForeground;
    }

    /**
     * sets the listener of the dismiss button.
     * If no listener is set, back press is called
     */
    protected void setToolbarDismissButtonListener(final View.OnClickListener listener) {
        // Throws outside DISMISS mode; a null listener falls back to onBackPressed in
        // setDefaultDismissAndBackBehaviour.
        if (mNavigationToolbarButtonMode.equals(ToolbarNavigationButtonMode.DISMISS_BUTTON)) {
            setDefaultDismissAndBackBehaviour(listener);
        } else {
            throw new RuntimeException("Toolbar is not in the DISMISS mode");
        }
    }

    /**
     * Guava EventBus subscriber. Each of the three handlers reapplies the toolbar theme first and
     * then the subclass hook, so an override of setThemeToUi runs after the bar has been
     * recoloured.
     */
    @com.google.common.eventbus.Subscribe
    public void handleThemeChange(AppTheme.ThemeChangeEvent themeChangeEvent) {
        setThemeToToolbar();
        setThemeToUi();
    }


    @com.google.common.eventbus.Subscribe
    public void handleClassChange(FeedFilters.FeedFiltersClassDidChangeEvent event) {
        setThemeToToolbar();
        setThemeToUi();
    }

    @com.google.common.eventbus.Subscribe
    public void handleSessionRefresh(Session.SessionDidRefreshEvent event) {
        setThemeToToolbar();
        setThemeToUi();

        // Save the feature flag variant id for the refreshed session
        FeatureFlagManager.getInstance().saveVarIdToSharedPrefs();
    }

    public ImageView getToolbarNavigationButtonIcon() {
        return mNavigationButtonIcon;
    }


    protected ToolbarNavigationButtonMode getNavigationToolbarButtonMode() {
        return mNavigationToolbarButtonMode;
    }

    ////////////////////////////////
    // New Toolbar Right buttons //
    ///////////////////////////////

    private void addToolbarRightButtonWithHolder(ToolbarButtonHolder holder) {
        // Inflated against the row only for layout params, then recorded in the list and added to
        // the row together.
        ToolbarButtonContainer buttonContainer = new ToolbarButtonContainer(holder, mRightToolbarButtonContainer);
        mRightButtons.add(buttonContainer);
        mRightToolbarButtonContainer.addView(buttonContainer.mToolbarButtonContainer);
    }


    /**
     * Clears the tracking list and the views together so the two never disagree.
     */
    public void resetToolbarRightButtons() {
        mRightButtons.clear();
        mRightToolbarButtonContainer.removeAllViews();
    }


    public void setToolbarRightButtonsWithHolders(List<ToolbarButtonHolder> holderList) {
        // Every call replaces the whole row; an empty list simply leaves it empty.
        resetToolbarRightButtons();
        for (ToolbarButtonHolder holder : holderList) {
            addToolbarRightButtonWithHolder(holder);
        }
    }


    /**
     * Disables both the container, which carries the click listener, and the image button, and
     * dims the image to half alpha; the label is not dimmed. Only the buttons present now are
     * affected, so buttons added later start enabled and undimmed.
     */
    public void setRightToolbarButtonDisabled(boolean isDisabled) {
        if (isDisabled) {
            for (ToolbarButtonContainer container : mRightButtons) {
                container.mToolbarButtonContainer.setEnabled(false);
                container.mToolbarButton.setEnabled(false);
                container.mToolbarButton.setAlpha(0.5f);
            }
        } else {
            for (ToolbarButtonContainer container : mRightButtons) {
                container.mToolbarButtonContainer.setEnabled(true);
                container.mToolbarButton.setEnabled(true);
                container.mToolbarButton.setAlpha(1.0f);
            }
        }

    }

    ////////////////////////////////
    // New Toolbar Left buttons //
    ///////////////////////////////

    private ToolbarButtonContainer addToolbarLeftButtonWithHolder(ToolbarButtonHolder holder) {
        // Returned so callers can later set a badge count on this button.
        ToolbarButtonContainer buttonContainer = new ToolbarButtonContainer(holder, mLeftToolbarButtonContainer);
        mLeftButtons.add(buttonContainer);
        mLeftToolbarButtonContainer.addView(buttonContainer.mToolbarButtonContainer);
        return buttonContainer;
    }


    public void resetToolbarLeftButtons() {
        mLeftButtons.clear();
        mLeftToolbarButtonContainer.removeAllViews();
    }


    public ToolbarButtonContainer setToolbarLeftButtonWithHolder(ToolbarButtonHolder holder) {
        // The built list holds exactly one container here, so element 0 is the container for this
        // holder.
        return setToolbarLeftButtonsWithHolders(Arrays.asList(holder)).get(0);
    }


    /**
     * Clears the row first, then returns the new containers in the same order as holderList.
     */
    public List<ToolbarButtonContainer> setToolbarLeftButtonsWithHolders(List<ToolbarButtonHolder> holderList) {
        resetToolbarLeftButtons();
        List<ToolbarButtonContainer> containerList = new ArrayList<>();
        for (ToolbarButtonHolder holder : holderList) {
            containerList.add(addToolbarLeftButtonWithHolder(holder));
        }
        return containerList;
    }


    ////////////////////////////////
    // Center Toolbar             //
    ///////////////////////////////

    public void refreshCenterTitleText() {
        // Asks the subclass again for its title; getToolbarCenterTitle also runs once during
        // setupToolbar.
        setCenterTitleText(getToolbarCenterTitle());
    }


    public void setCenterTitleText(String titleText) {
        mTitleViewText.setText(titleText);
        // Also makes the title container visible in case it had been hidden.
        mTitleViewLayout.setVisibility(View.VISIBLE);
    }


    protected void setCenterTitleImage(int imageResource) {
        setCenterTitleImageHidden(false);
        mTitleViewImageView.setImageResource(imageResource);
    }

    public void setCenterTitleColor(int color) {
        mTitleViewText.setTextColor(color);
    }


    public void setCenterTitleTextColorWhite() {
        mTitleViewText.setTextColor(Color.WHITE);
    }

    /**
     *  Resets margins we use for logo alignment
     */
    protected void resetTitleViewAlignment() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mTitleViewLayout.getLayoutParams(); // Get the layout params of linear layout
        // Set margins to the layout params
        layoutParams.setMargins(0, 0, 0, 0);
    }


    protected void setCenterTitleImageHidden(boolean hidden) {
        if (hidden) {
            mTitleViewImageView.setVisibility(View.GONE);
        } else {
            mTitleViewImageView.setVisibility(View.VISIBLE);
        }
    }

    protected void setAppBarColor(int color) {
        mAppBar.setBackgroundColor(color);
    }

    public void setCenterTitleClickListener(View.OnClickListener listener) {
        // Enables the container as well, since a disabled view does not deliver clicks.
        mTitleViewLayout.setEnabled(true);
        mTitleViewLayout.setOnClickListener(listener);
    }

    ////////////////////////////////
    //  Private Toolbar utils     //
    ///////////////////////////////

    /**
     * sets up the listener for the first navigation button as defined by the
     * toolbar mode
     */
    private void setDefaultDismissAndBackBehaviour(View.OnClickListener listener) {
        // Remove any existing click listener on the actual toolbar button wrapper.
        mToolbarNavigationButtonContainer.setOnClickListener(null);

        // Set the listener on the actual image button instead.
        if (listener == null) {
            // Null falls back to onBackPressed; the back path always passes its non-null wrapper,
            // so this branch serves the dismiss mode.
            mNavigationButtonIcon.setOnClickListener(view -> onBackPressed());
        } else {
            mNavigationButtonIcon.setOnClickListener(listener);
        }
    }

    protected void showLoadingDialog(boolean cancelable) {
        showLoadingDialog(null, cancelable);
    }

    protected void showLoadingDialog(String title, boolean cancelable) {
        // The first call builds the dialog through DialogUtils and later calls reshow the kept
        // instance. Title and cancelability are reapplied on each call, so one call's settings do
        // not carry over to the next.
        if (mLoadingDialog == null) {
            mLoadingDialog = DialogUtils.showLoadingDialog(this);
        } else {
            mLoadingDialog.show();
        }

        setLoadingDialogTitle(title);
        mLoadingDialog.setCancellable(cancelable);
    }

    protected void dismissLoadingDialog() {
        // Does nothing if the dialog was never created; the instance is kept for reuse.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    private void setLoadingDialogTitle(String title) {
        // Null selects the default loading string.
        if (title == null) {
            title = getString(R.string.dialog_loading);
        }
        mLoadingDialog.setTitle(title);
    }

    private void setToolbarNavigationButtonHidden(boolean hidden) {
        // Null-checked so it does nothing before setupToolbar has found the container.
        if (mToolbarNavigationButtonContainer != null) {
            int visibility = hidden ? View.GONE : View.VISIBLE;
            mToolbarNavigationButtonContainer.setVisibility(visibility);
        }
    }

    protected void setToolbarProfileButtonListener(View.OnClickListener l) {
        // Sets the listener on both the icon and the container so either responds, unlike back and
        // dismiss modes, which clear the container's listener.
        mNavigationButtonIcon.setOnClickListener(l);
        mToolbarNavigationButtonContainer.setOnClickListener(l);
    }


    protected ConstraintLayout getToolbarNavigationButtonContainer() {
        return mToolbarNavigationButtonContainer;
    }

    protected void setToolbarNavigationIconDrawable(Drawable drawable) {
        mNavigationButtonIcon.setImageDrawable(drawable);
    }


    protected void setToolbarNavigationIconWhite() {
        // Null-checked so it does nothing before setup.
        if (mNavigationButtonIcon != null) {
            mNavigationButtonIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
    }

    protected void setBlueToolbarMode() {
        // Any later theme, class or session event reruns setThemeToToolbar, which repaints the
        // bar, title and icon over these colours.
        setAppBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.blue_button_color));
        setCenterTitleTextColorWhite();
        setToolbarNavigationIconWhite();
    }

    ////////////////////////////////
    //  Abstract methods          //
    ///////////////////////////////

    /**
     * Note that getToolbarCenterTitle is called when the toolbar is set up.
     * If you want to show dynamic information to the user that requires contacting the server,
     * call `setCenterTitleText` once it is available.
     */
    protected abstract String getToolbarCenterTitle();

    /**
     * This method should return the mode that the toolbar should be when the Activity is created.
     * This affects UI and functionality.
     */
    protected abstract ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode();

    /**
     * Initializes the Toolbar with its proper views.
     */
    public void setupToolbar() {

        // Repeat calls return here once mToolbar is set, so a second setContentView keeps the
        // existing views and mode.
        if (mToolbar != null) {
            return;
        }

        //Toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        if (mToolbar == null) {
            // Every layout used with this class must contain a view with id toolbar.
            throw new RuntimeException("This Activity does not have a Toolbar. Did you mean to extend ToolbarBaseActivity?");
        }

        // These lookups are not null-checked; later calls assume each of these ids exists in the
        // layout.
        mNavigationButtonIcon = (ImageView) findViewById(R.id.toolbarIconDrawer);
        mNavigationButtonTitleText  = (TextView) findViewById(R.id.toolbarTitle);
        mNavigationButtonSubtitleText = (TextView) findViewById(R.id.toolbarSubtitle);
        mNavigationButtonBadgeView = (BadgeView) findViewById(R.id.badge_view);
        mToolbarNavigationButtonContainer = (ConstraintLayout) findViewById(R.id.badgeContainer);
        mAppBar = (AppBarLayout) findViewById(R.id.app_bar);
        mLeftToolbarButtonContainer = (LinearLayout) findViewById(R.id.left_container);
        mTitleViewLayout = (LinearLayout) findViewById(R.id.titleContainerLayout);
        mTitleViewText = (TextView) findViewById(R.id.titleViewText);
        mTitleViewImageView = (ImageView) findViewById(R.id.titleViewImage);
        mRightToolbarButtonContainer = (LinearLayout) findViewById(R.id.right_container);

        // The toolbar must be the support action bar before getSupportActionBar below can return
        // it.
        setSupportActionBar(mToolbar);
        // The mode must be set before updateToolbarNavigationButtonFromMode, which switches on it.
        mNavigationToolbarButtonMode = getInitialToolbarNavigationButtonMode();

        updateToolbarNavigationButtonFromMode();
        refreshCenterTitleText();

        // Hide the default actionBar title
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    protected void setBadgedCenteredTitleViewRightOffset(float dp) {
        // The left margin uses the navigation container's maximum width, and the right margin the
        // given dp converted to pixels.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mTitleViewLayout.getLayoutParams(); // Get the layout params of linear layout
        // Set margins to the layout params
        layoutParams.setMargins(mToolbarNavigationButtonContainer.getMaxWidth(), 0, DimensionUtils.dpToPixels(this, dp), 0);
    }

}
