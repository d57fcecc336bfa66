/*
 * Fills the feed's filter header from the session's FeedFilters, with a person section and a
 * folder section. refreshLayout is the entry point. It reads the prompt tag in prompts menus and
 * the journal tag otherwise, drops the person in parent sessions, then either resets to a
 * no-filters label or configures the person and folder sections. When both filters are set, a
 * compound indicator replaces the filter icon, and label maximum widths are then set to match. It
 * builds on FilterHeaderLayout, overriding folder setup, label widths, folder population and
 * reset.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPerson;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class FeedFilterHeaderLayout extends FilterHeaderLayout {
    private ImageView mPersonIcon;
    private TextView mPersonNameTextView;

    public FeedFilterHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflates into this view, so the lookups below find children of the header itself.
        inflate(context, R.layout.filter_header_layout, this);

        mPersonIcon = (ImageView) this.findViewById(R.id.listrow_filter_by_student_student_icon);
        mPersonNameTextView = (TextView) this.findViewById(R.id.listrow_filter_by_student_student_text);
    }

    private void configureCompoundFilter(AbstractPerson person, Tag folder) {
        // Both filters set shows the compound indicator in place of the filter icon; one or none
        // shows the plain icon.
        if (person != null && folder != null) {
            mFilterIcon.setVisibility(View.GONE);
            mCompoundFilterIndicator.setVisibility(View.VISIBLE);
        } else {
            mFilterIcon.setVisibility(View.VISIBLE);
            mCompoundFilterIndicator.setVisibility(View.GONE);
        }
    }

    private void configurePersonFilter(AbstractPerson person) {
        // Parent sessions never show the person section, even if a student filter is set.
        if (Session.getInstance().isParentSession()) {
            mPersonFilterLayout.setVisibility(View.GONE);
        } else if (person == null) {
            mPersonFilterLayout.setVisibility(View.GONE);
        } else {
            populatePersonInfo(person);
        }
    }

    private void configureViewModeSwitcher() {
        mViewModeSwitcher.setVisibility((isSwitchable()) ? View.VISIBLE : View.GONE);
    }

    private void populatePersonInfo(AbstractPerson person) {
        mPersonFilterLayout.setVisibility(View.VISIBLE);
        Context context = getContext();

        final Session session = Session.getInstance();
        final FeedFilters filters = session.getFeedFilters();
        // The far-right icon is collapse when class feed filters exist and a right arrow
        // otherwise; if a folder is also set, populateFolderInfo runs afterwards and sets collapse
        // anyway.
        if (filters.hasClassFeedFilters())
        {
            mFarRightButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_collapse));
        }
        else
        {
            mFarRightButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrow_right));
        }

        ImageUtils.loadRoundedCornersImage(context, person.ap_getImageUrl(), mPersonIcon);
        mPersonNameTextView.setText(person.ap_getName());
    }

    @Override
    void configureFolderFilter(Tag tag) {
        if (tag == null) {
            mFolderFilterLayout.setVisibility(View.GONE);
        } else {
            populateFolderInfo(tag);
        }
    }

    @Override
    void configureLabelsMaxWidth() {
        Session session = Session.getInstance();
        FeedFilters filters = session.getFeedFilters();
        // With no filters the method returns and label widths stay as they were.
        if (filters == null)
            return;
        // Checks the journal tag, not the prompt tag, when deciding between the compound width and
        // the one-filter width.
        if (filters.getStudentFilter() != null && filters.getJournalFeedTag() != null) {
            int maxWidth = getResources().getDimensionPixelSize(R.dimen.action_bar_max_width_textview_with_compound_filters);
            mPersonNameTextView.setMaxWidth(maxWidth);
            mFolderNameTextView.setMaxWidth(maxWidth);
        } else {
            int maxWidth = getResources().getDimensionPixelSize(R.dimen.action_bar_max_width_textview_with_one_filter);
            mPersonNameTextView.setMaxWidth(maxWidth);
            mFolderNameTextView.setMaxWidth(maxWidth);
        }
    }

    @Override
    public void populateFolderInfo(Tag tag) {
        super.populateFolderInfo(tag);
        Context context = getContext();
        // Runs after person setup in refreshLayout, so a folder filter always leaves the collapse
        // icon showing.
        mFarRightButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_collapse));
    }

    public void refreshLayout() {
        final Session session = Session.getInstance();
        final FeedFilters filters = session.getFeedFilters();
        // Prompts menus filter by the prompt tag; every other menu type uses the journal tag.
        Tag filterTag = (session.isPromptsMenuType()) ? filters.getPromptFeedTag() : filters.getJournalFeedTag();
        AbstractPerson person = (session.isParentSession()) ? null : filters.getStudentFilter();

        // Re-enabled on every refresh, whatever the filter state.
        mFarRightButton.setEnabled(true);

        configureViewModeSwitcher();

        // With neither filter the header falls back to resetUI and skips the section setup.
        if (person == null && filterTag == null) {
            resetUI();
        } else {
            mNoFiltersLabel.setVisibility(View.GONE);
            // The icon and title block is hidden when isDynamicBar is true.
            mIconTitleLayout.setVisibility((isDynamicBar()) ? View.GONE : View.VISIBLE);

            configurePersonFilter(person);
            configureFolderFilter(filterTag);
            configureCompoundFilter(person, filterTag);
        }

        configureLabelsMaxWidth();
    }

    @Override
    void resetUI() {
        super.resetUI();
        mPersonFilterLayout.setVisibility(View.GONE);
        // The empty-state text depends on the session type: parents see the all-folders label.
        if (Session.getInstance().isParentSession()) {
            mNoFiltersLabel.setText(R.string.all_folders);
        } else {
            mNoFiltersLabel.setText(R.string.class_header_no_filters);
        }
    }
}
