package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.FeedObjectsController.FeedApprovalStatus;

/**
 * The bars under a teacher's class feed: posts waiting for approval and families waiting to join.
 * A bar shows only while its count is above zero. Their buttons call the host activity's
 * didTapReviewUnapprovedPosts, didTapApproveAllPosts and didTapReviewPendingFamilies.
 */
public class FeedApprovalFooterLayout extends LinearLayout {
    private View mPostsView;
    private TextView mPostsTextView;
    private View mReviewPostsButton;
    private View mApprovePostsButton;
    private View mFamiliesView;
    private TextView mFamiliesTextView;

    public FeedApprovalFooterLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_feed_approval_footer, this);
        mPostsView = findViewById(R.id.unapproved_posts_layout);
        mPostsTextView = findViewById(R.id.unapproved_posts_text_view);
        mReviewPostsButton = findViewById(R.id.review_posts_button);
        mApprovePostsButton = findViewById(R.id.approve_posts_button);
        mFamiliesView = findViewById(R.id.unapproved_families_layout);
        mFamiliesTextView = findViewById(R.id.unapproved_families_text_view);
    }

    /**
     * On the unapproved feed the bar offers to approve all the posts shown; on any other feed it
     * offers to go and review them.
     */
    public void configureUnapprovedPostsLayout(int unapprovedCount, FeedApprovalStatus status) {
        setPostsViewHidden(unapprovedCount <= 0);
        mPostsTextView.setText(getCountText(unapprovedCount, R.string.feed_approval_footer_posts_single, R.string.feed_approval_footer_posts_plural));
        boolean isUnapprovedFeed = status == FeedApprovalStatus.UNAPPROVED;
        mApprovePostsButton.setVisibility(isUnapprovedFeed ? VISIBLE : GONE);
        mReviewPostsButton.setVisibility(isUnapprovedFeed ? GONE : VISIBLE);
    }

    /**
     * The families bar reads the same on every feed.
     */
    public void configureUnapprovedFamiliesLayout(int newFamiliesCount, FeedApprovalStatus status) {
        setFamiliesViewHidden(newFamiliesCount <= 0);
        mFamiliesTextView.setText(getCountText(newFamiliesCount, R.string.feed_approval_footer_families_single, R.string.feed_approval_footer_families_plural));
    }

    private String getCountText(int count, int singleResId, int pluralResId) {
        Context context = getContext();
        return count == 1 ? context.getString(singleResId) : context.getString(pluralResId, count);
    }

    /**
     * The height one shown bar takes under the feed, its top spacing included.
     */
    public int getSingleApprovalViewVerticalSpace() {
        return getResources().getDimensionPixelSize(R.dimen.feed_approval_view_height)
                + getResources().getDimensionPixelSize(R.dimen.feed_approval_vertical_spacing);
    }

    public void setPostsViewHidden(boolean hidden) {
        mPostsView.setVisibility(hidden ? GONE : VISIBLE);
    }

    public void setFamiliesViewHidden(boolean hidden) {
        mFamiliesView.setVisibility(hidden ? GONE : VISIBLE);
    }

    public boolean isPostsViewHidden() {
        return mPostsView.getVisibility() != VISIBLE;
    }

    public boolean isFamiliesViewHidden() {
        return mFamiliesView.getVisibility() != VISIBLE;
    }
}
