/*
 * Header bar for the prompts feed that filters only by folder. The person filter is always hidden.
 * The view-mode switcher is shown according to FeedItemsAndCalendarModeSwitcher. refreshLayout
 * reads the folder from the session filters and shows either the "filter by folder" placeholder or
 * that folder's icon and title.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class PromptFilterHeaderLayout extends FilterHeaderLayout {

    public PromptFilterHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPersonFilterLayout.setVisibility(GONE);
        if (!FeedItemsAndCalendarModeSwitcher.shouldShowSwitcherForPromptsFeed(context)) {
            mViewModeSwitcher.setVisibility(GONE);
        } else {
            mViewModeSwitcher.setVisibility(VISIBLE);
        }

    }


    /**
     * Called on each refresh, so the switcher follows any change after construction.
     */
    private void configureViewModeSwitcher(Context context) {
        if (FeedItemsAndCalendarModeSwitcher.shouldShowSwitcherForPromptsFeed(context)) {
            mViewModeSwitcher.setVisibility(VISIBLE);
        } else {
            mViewModeSwitcher.setVisibility(GONE);
        }
    }

    @Override
    void resetUI() {
        super.resetUI();
        mFilterIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.text_gray));
        mFilterIcon.setVisibility(VISIBLE);
        // Replaces the base placeholder text with the folder-specific prompt.
        mNoFiltersLabel.setText(getContext().getString(R.string.filter_header_filter_by_folder));
    }

    @Override
    void configureLabelsMaxWidth() {
        // Sizes the folder name for a header that shows a single filter.
        mFolderNameTextView.setMaxWidth((int) getResources().getDimension(R.dimen.action_bar_max_width_textview_with_one_filter));
    }

    public void refreshLayout(Context context) {
        FeedFilters filters = Session.getInstance().getFeedFilters();
        Tag folder = filters.getPromptFeedTag();

        // Re-enabled on every refresh, whichever branch follows.
        mFarRightButton.setEnabled(true);
        configureViewModeSwitcher(context);

        if (folder == null ) {
            resetUI();
        } else {
            mNoFiltersLabel.setVisibility(GONE);
            mIconTitleLayout.setVisibility(VISIBLE);

            configureFolderFilter(folder);
        }
        // Applied after either branch so the width limit holds for both the placeholder and the
        // folder title.
        configureLabelsMaxWidth();
    }

    @Override
    void configureFolderFilter(Tag folderFilter) {
        super.configureFolderFilter(folderFilter);
    }
}
