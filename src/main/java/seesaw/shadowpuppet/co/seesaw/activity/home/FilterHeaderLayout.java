/*
 * Builds the filter bar shown above a feed: it inflates one shared layout, caches its child views,
 * and sends taps on the bar and on its right-hand button to a callback set through
 * configWithParams. The layout configuration is never stored; getFilterLayoutConfiguration
 * recomputes it from the Session singleton, so isStaticBar, isDynamicBar, isParentFilterable,
 * isSwitchable and isClassStaticBar always reflect the session as it is now. populateFolderInfo
 * and resetUI move the same views between a folder-filtered state and an unfiltered state.
 * Subclasses supply configureLabelsMaxWidth, which runs on every configuration change.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public abstract class FilterHeaderLayout extends LinearLayout {

    public enum FilterLayoutConfiguration {
        NO_FILTER,
        PARENT_JOURNAL_STATIC_BAR,
        CLASS_STATIC_BAR,
        CLASS_STATIC_BAR_NO_SWITCHER,
        CLASS_DYNAMIC_BAR_SWITCHER,
        CLASS_DYNAMIC_BAR_NO_SWITCHER
    }

    FeedItemsAndCalendarModeSwitcher mViewModeSwitcher;

    private View mBarView;
    LinearLayout mIconTitleLayout;
    LinearLayout mPersonFilterLayout;
    LinearLayout mFolderFilterLayout;
    TextView mNoFiltersLabel;
    ImageView mFilterIcon;
    ImageView mFarRightButton;
    TextView mCompoundFilterIndicator;
    TextView mFolderNameTextView;
    ImageView mFolderIcon;
    /**
     * Stays null until configWithParams runs; both click listeners check for null, so taps before
     * then do nothing.
     */
    private FilterHeaderCallback mCallback;

    public interface FilterHeaderCallback {
        void onClearFiltersButtonClicked();
        void onFilterButtonClicked();
    }

    public FilterHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.filter_header_layout, this);
        mViewModeSwitcher = (FeedItemsAndCalendarModeSwitcher) findViewById(R.id.view_mode_switcher);
        mBarView = findViewById(R.id.filter_class_bar);
        mIconTitleLayout = (LinearLayout) findViewById(R.id.listrow_icon_title_layout);
        mNoFiltersLabel = (TextView) findViewById(R.id.listrow_filter_no_filters_text);
        mPersonFilterLayout = (LinearLayout) findViewById(R.id.listrow_filter_by_student_layout);
        mCompoundFilterIndicator = (TextView) findViewById(R.id.listrow_filter_compound_filter_indicator);
        mFolderFilterLayout = (LinearLayout) findViewById(R.id.listrow_filter_by_folder_layout);
        mFolderIcon = (ImageView) findViewById(R.id.listrow_filter_by_folder_folder_icon);
        mFolderNameTextView = (TextView) findViewById(R.id.listrow_filter_by_folder_folder_text);
        mFarRightButton = (ImageView) findViewById(R.id.listrow_filter_action_button);
        mFilterIcon = (ImageView) findViewById(R.id.no_folder_filter_icon);
    }

    /**
     * The listeners read mCallback when tapped, so calling this again with another callback
     * redirects the next tap without any other change.
     */
    public void configWithParams(final FilterHeaderCallback callback,
                                 FeedItemsAndCalendarModeSwitcher.SwitcherType type) {
        mCallback = callback;

        mBarView.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onFilterButtonClicked();
            }
        });

        mFarRightButton.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onClearFiltersButtonClicked();
            }
        });

        mViewModeSwitcher.setSwitcherType(type);
    }

    /**
     * A null folder only hides the folder section and leaves the no-filters label and right-button
     * icon as they were; resetUI is what restores those.
     */
    void configureFolderFilter(Tag folderTag) {
        if (folderTag == null) {
            mFolderFilterLayout.setVisibility(GONE);
        } else {
            populateFolderInfo(folderTag);
        }
    }

    /**
     * Parent sessions get the journal bar only when both a child class and a child are set, so a
     * chosen child with no class gives NO_FILTER. Other sessions map by menu type, and BLOG_ITEMS
     * also depends on whether the blog feature is visible. A menu type missing from the switch
     * throws AssertionError.
     */
    public FilterLayoutConfiguration getFilterLayoutConfiguration() {
        Session session = Session.getInstance();

        if (session.isParentSession()) {
            FeedFilters filters = session.getFeedFilters();

            if (filters.getChildClass() == null || filters.getChild() == null) {
                return FilterLayoutConfiguration.NO_FILTER;
            } else {
                return FilterLayoutConfiguration.PARENT_JOURNAL_STATIC_BAR;
            }
        } else {
            Session.MenuType menuType = session.getMenuType();

            switch (menuType) {
                case FEED:
                case PROMPTS:
                    return FilterLayoutConfiguration.CLASS_STATIC_BAR;
                case BLOG_ITEMS:
                    if (session.isBlogFeatureVisible()) {
                        return FilterLayoutConfiguration.CLASS_STATIC_BAR_NO_SWITCHER;
                    } else {
                        return FilterLayoutConfiguration.NO_FILTER;
                    }
                case UNAPPROVED_ITEMS:
                    return FilterLayoutConfiguration.CLASS_STATIC_BAR_NO_SWITCHER;
                case SKILLS_GRID:
                case FEED_CALENDAR:
                case PROMPTS_CALENDAR:
                case ACTIVITY_CENTER:
                case UNKNOWN:
                    return FilterLayoutConfiguration.NO_FILTER;
                default:
                    throw new AssertionError();
            }
        }
    }

    /**
     * Each call to getFilterLayoutConfiguration reads the Session again, so this can query it
     * twice.
     */
    boolean isClassStaticBar() {
        return getFilterLayoutConfiguration() == FilterLayoutConfiguration.CLASS_STATIC_BAR ||
                getFilterLayoutConfiguration() == FilterLayoutConfiguration.CLASS_STATIC_BAR_NO_SWITCHER;
    }

    /**
     * Like the two methods below, this switch throws AssertionError for any configuration it does
     * not list, so a new enum value must be added to each switch.
     */
    public boolean isDynamicBar() {
        switch(getFilterLayoutConfiguration()) {
            case PARENT_JOURNAL_STATIC_BAR:
            case CLASS_STATIC_BAR_NO_SWITCHER:
            case CLASS_STATIC_BAR:
            case NO_FILTER:
                return false;
            case CLASS_DYNAMIC_BAR_SWITCHER:
            case CLASS_DYNAMIC_BAR_NO_SWITCHER:
                return true;
            default:
                throw new AssertionError();
        }
    }

    public boolean isParentFilterable() {
        switch(getFilterLayoutConfiguration()) {
            case PARENT_JOURNAL_STATIC_BAR:
                return true;
            case CLASS_STATIC_BAR_NO_SWITCHER:
            case CLASS_STATIC_BAR:
            case NO_FILTER:
            case CLASS_DYNAMIC_BAR_SWITCHER:
            case CLASS_DYNAMIC_BAR_NO_SWITCHER:
                return false;
            default:
                throw new AssertionError();
        }
    }

    public boolean isStaticBar() {
        switch(getFilterLayoutConfiguration()) {
            case PARENT_JOURNAL_STATIC_BAR:
            case CLASS_STATIC_BAR_NO_SWITCHER:
            case CLASS_STATIC_BAR:
                return true;
            case NO_FILTER:
            case CLASS_DYNAMIC_BAR_SWITCHER:
            case CLASS_DYNAMIC_BAR_NO_SWITCHER:
                return false;
            default:
                throw new AssertionError();
        }
    }

    /**
     * Only the two NO_SWITCHER values give false, so NO_FILTER and PARENT_JOURNAL_STATIC_BAR both
     * count as switchable.
     */
    boolean isSwitchable() {
        return getFilterLayoutConfiguration() != FilterLayoutConfiguration.CLASS_STATIC_BAR_NO_SWITCHER
                && getFilterLayoutConfiguration() != FilterLayoutConfiguration.CLASS_DYNAMIC_BAR_NO_SWITCHER;
    }

    /**
     * Reruns the subclass label sizing whenever the device configuration changes, for example on
     * rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        configureLabelsMaxWidth();
    }

    /**
     * Switches the bar to its folder-filtered state: the placeholder label is hidden and the right
     * button shows the collapse icon. Its listener still calls onClearFiltersButtonClicked
     * whatever icon it shows.
     */
    public void populateFolderInfo(Tag folderTag) {
        mNoFiltersLabel.setVisibility(GONE);

        Context context = getContext();
        mFarRightButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_collapse));

        mFolderFilterLayout.setVisibility(VISIBLE);

        // Tint the folder icon with the folder's color
        Drawable d = ContextCompat.getDrawable(context, R.drawable.ic_folder2_fill);
        androidx.core.graphics.drawable.DrawableCompat.setTint(d, folderTag.getColor());
        mFolderIcon.setImageDrawable(d);

        mFolderNameTextView.setText(folderTag.tagName);
    }

    /**
     * Undoes populateFolderInfo. It also shows the icon-title row and hides the compound-filter
     * indicator, which populateFolderInfo does not touch.
     */
    void resetUI() {
        Context ctx = getContext();
        mFarRightButton.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_arrow_next));
        mFolderFilterLayout.setVisibility(GONE);
        mFolderNameTextView.setText(R.string.all_folders);
        mNoFiltersLabel.setVisibility(VISIBLE);
        mIconTitleLayout.setVisibility(VISIBLE);
        mCompoundFilterIndicator.setVisibility(GONE);
    }

    abstract void configureLabelsMaxWidth();
}
