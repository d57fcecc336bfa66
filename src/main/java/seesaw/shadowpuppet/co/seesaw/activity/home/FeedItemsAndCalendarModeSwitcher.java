/*
 * A two-button toggle between feed and calendar. setSwitcherType fills the selected button with a
 * white icon, clears the other button's background and tints it, and gives only the unselected
 * button a click listener. That listener posts a FeedItemsCalendarModeSwitcherEvent on the app
 * event bus. A click does not recolor anything; the buttons change only when setSwitcherType is
 * called again. Static helpers check whether the switcher should appear for prompts and post a
 * feed switch from code.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;

public class FeedItemsAndCalendarModeSwitcher extends FrameLayout {
    public enum SwitcherType { FEED, CALENDAR }

    private SwitcherType mSwitcherType;
    private ImageButton mSwitcherFeedButton;
    private ImageButton mSwitcherCalendarButton;

    public FeedItemsAndCalendarModeSwitcher(@NonNull Context context) {
        super(context);
        init(context);
    }

    public FeedItemsAndCalendarModeSwitcher(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(@NonNull Context context) {
        inflate(context, R.layout.feed_items_calendar_mode_switcher, this);

        mSwitcherFeedButton = findViewById(R.id.switcher_feed_button);
        mSwitcherCalendarButton = findViewById(R.id.switcher_calendar_button);
    }

    private void setCalendarButtonSelected(boolean selected) {
        updateButtonColor(mSwitcherCalendarButton, selected);
        if (selected) {
            // With no listener, tapping the mode already selected posts nothing.
            mSwitcherCalendarButton.setOnClickListener(null);
        } else {
            mSwitcherCalendarButton.setOnClickListener(v -> {
                // Records the type and posts the event, but leaves the colors as they are until
                // setSwitcherType runs.
                mSwitcherType = SwitcherType.CALENDAR;
                AppConfig.getInstance().getEventBus().post(new FeedItemsCalendarModeSwitcherEvent(mSwitcherType));
            });
        }
    }

    private void setFeedButtonSelected(boolean selected) {
        updateButtonColor(mSwitcherFeedButton, selected);
        if (selected) {
            mSwitcherFeedButton.setOnClickListener(null);
        } else {
            mSwitcherFeedButton.setOnClickListener(v -> {
                mSwitcherType = SwitcherType.FEED;
                AppConfig.getInstance().getEventBus().post(new FeedItemsCalendarModeSwitcherEvent(mSwitcherType));
            });
        }
    }

    /**
     * Carries the chosen mode to subscribers such as the feed and calendar container, which switch
     * on its type.
     */
    public static class FeedItemsCalendarModeSwitcherEvent {
        private SwitcherType mType;

        public FeedItemsCalendarModeSwitcherEvent(SwitcherType type) {
            setType(type);
        }

        public SwitcherType getType() {
            return mType;
        }

        public void setType(SwitcherType type) {
            mType = type;
        }
    }

    /**
     * Both the "activity-calendar" feature flag and a bottom tab layout are required; the context
     * is used only for the layout check.
     */
    public static boolean shouldShowSwitcherForPromptsFeed(@NonNull Context context) {
        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        boolean calendarFeatureEnabled = featureFlagManager.evaluateFlagForBooleanFeature("activity-calendar");
        boolean hasBottomNav = AppUtils.isBottomTabLayout(context);
        return calendarFeatureEnabled && hasBottomNav;
    }

    /**
     * Posts the same event a feed button tap does, so subscribers cannot tell the two apart.
     */
    public static void switchFromCalendarToFeedView() {
        AppConfig.getInstance().getEventBus().post(new FeedItemsCalendarModeSwitcherEvent(SwitcherType.FEED));
    }

    private void updateButtonColor(@NonNull ImageButton button, boolean selected) {
        Context context = getContext();

        @ColorInt int selectedColor = ContextCompat.getColor(context, R.color.feed_calendar_mode_switcher);

        if (selected) {
            // mutate gives this button its own drawable state, so setting the color does not
            // change other drawables loaded from the same resource.
            GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.rounded_corners_bg_small).mutate();
            drawable.setColor(selectedColor);
            button.setBackground(drawable);
            button.setColorFilter(Color.WHITE);
        } else {
            // An unselected button gets the tint and its background is cleared.
            button.setBackground(null);
            button.setColorFilter(selectedColor);
        }
    }

    public void setSwitcherType(SwitcherType type) {
        mSwitcherType = type;
        // Any type other than CALENDAR, including null, selects the feed button.
        boolean isCalendarSelected = mSwitcherType == SwitcherType.CALENDAR;
        setCalendarButtonSelected(isCalendarSelected);
        setFeedButtonSelected(!isCalendarSelected);
    }
}
