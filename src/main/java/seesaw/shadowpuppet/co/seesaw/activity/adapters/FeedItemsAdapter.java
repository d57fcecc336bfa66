/*
 * Feeds a ListView from a copied list of typed rows. Each row type has its own layout and its own
 * view type, so recycled views always match their row. Post rows are held in ItemHolder objects
 * kept as the view's tag. Binding a post sets visibility and text from the item, the session and
 * blog mode, then binds its last few comments. Every control forwards its item or row to the
 * listener. Every audio player ever created is kept, so pauseAudio can stop all of them.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.FeedObjectsAdaptorRowData;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogDashboardInfo;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.ItemPermissions;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.ItemPreviewPresenter;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.views.AudioPlayerView;

/**
 * The rows of a journal feed: posts with their picture, text, likes, latest comments and the
 * buttons the viewer may use, comments waiting for approval, a blog's header, and the row under
 * the last page. Taps go to the listener.
 */
public class FeedItemsAdapter extends BaseAdapter {

    /**
     * The most comments drawn inline under a post; older ones are reached through "view all".
     */
    private static final int COMMENTS_SHOWN = 3;

    public interface FeedItemsAdaptorListener {
        void didTapLikeButtonOnCell(View heartView, Item item);

        void didTapOnCollectionItem(Item item, int collectionItemClickedIndex);

        void didTapMoreButtonOnCell(View view, Item item);

        void didTapVideoPlayButtonOnCell(Item item);

        void didTapItemPreviewOnUnapprovedComment(Comment comment);

        Void didTapBlogButtonOnCell(Item item);

        void didTapBlogGearButtonOnCell(BlogDashboardInfo info);

        void didTapBlogTitleButtonOnCell(BlogDashboardInfo info);

        void didTapCommentButtonOnCell(Item item);

        void didTapViewMoreCommentsOnCell(Item item);

        void didTapSendBackButtonOnCell(FeedObjectsAdaptorRowData rowData);

        void didTapDraftToEdit(Item item);

        void didTapAssignSkillButtonOnCell(Item item);

        void didTapAssignFolderButtonOnCell(Item item);

        void didTapProfileLayoutsOnCell(Item item);

        void didTapPrivateNotesButtonOnCell(View view, Item item);

        void didTapInResponseToPromptLayoutOnCell(Item promptItem);

        void didTapApproveButtonOnCell(FeedObjectsAdaptorRowData rowData);

        void didTapRejectButtonOnCell(View anchorView, FeedObjectsAdaptorRowData rowData);
    }

    private final Activity mActivity;
    private final LayoutInflater mInflater;
    private final FeedItemsAdaptorListener mListener;
    private final boolean mIsBlogMode;
    private final ItemPreviewPresenter.ViewPagerListener mViewPagerListener;
    /**
     * Filled once per ItemHolder and never emptied, so it holds every post player made, including
     * ones scrolled off screen.
     */
    private final Set<AudioPlayerView> mAudioPlayers = new HashSet<>();
    private List<FeedObjectsAdaptorRowData> mRows;

    public FeedItemsAdapter(Activity activity, List<FeedObjectsAdaptorRowData> rows, FeedItemsAdaptorListener listener,
                            boolean isBlogMode, ItemPreviewPresenter.ViewPagerListener viewPagerListener) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        // Copied so the caller's list can change without changing the rows this adapter reports.
        mRows = new ArrayList<>(rows);
        mListener = listener;
        mIsBlogMode = isBlogMode;
        mViewPagerListener = viewPagerListener;
    }

    /**
     * Only replaces the rows; the list view sees them after it is notified of the change.
     */
    public void updateRowData(List<FeedObjectsAdaptorRowData> rows) {
        mRows = new ArrayList<>(rows);
    }

    /** Stops any post's audio. */
    public void pauseAudio() {
        // prepareForReuse is called on each registered player, whether visible or not.
        for (AudioPlayerView player : mAudioPlayers) {
            player.prepareForReuse();
        }
    }

    /** Audio is the only thing rows stream themselves. */
    public void cancelNetworkRequests() {
        pauseAudio();
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public FeedObjectsAdaptorRowData getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the ID, so IDs are not stable across updates.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal is used as the view type. It always lies in 0 to values().length - 1,
        // which matches getViewTypeCount.
        return getItem(position).type.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return FeedObjectsAdaptorRowData.Type.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeedObjectsAdaptorRowData row = getItem(position);
        switch (row.type) {
            case ITEM:
                // A non-null convertView for an ITEM row comes from another ITEM row, so its tag
                // is the ItemHolder set when that view was made.
                ItemHolder itemHolder = convertView == null ? new ItemHolder(parent) : (ItemHolder) convertView.getTag();
                bindItem(itemHolder, row);
                return itemHolder.view;
            case COMMENT:
                View commentView = convertView != null ? convertView : mInflater.inflate(R.layout.feed_comment_row_layout, parent, false);
                bindComment(commentView, row);
                return commentView;
            case BLOG_HEADER:
                View headerView = convertView != null ? convertView : mInflater.inflate(R.layout.feed_blog_header_row_layout, parent, false);
                bindBlogHeader(headerView, row.blogDashboardInfo);
                return headerView;
            case ERROR:
                // Shows three lines: the error's title, its message, and the retry prompt.
                TextView errorView = (TextView) (convertView != null ? convertView : mInflater.inflate(R.layout.feed_error_row_layout, parent, false));
                errorView.setText(row.error.title + "\n" + row.error.message + "\n" + mActivity.getString(R.string.feed_error_row_retry));
                return errorView;
            default:
                // Any other row type, such as the row under the last page, shows an indeterminate
                // progress view and binds nothing.
                return convertView != null ? convertView : mInflater.inflate(R.layout.view_indeterminate_progress, parent, false);
        }
    }

    /**
     * Looks up every view of a post row once and keeps the references, so rebinding does not
     * search the layout again.
     */
    private class ItemHolder {
        final View view;
        final View profileLayout;
        final ImageView profileImage;
        final TextView names;
        final TextView date;
        final View pinnedLabel;
        final View moreButton;
        final TextView promptLabel;
        final View draftLabel;
        final ItemPreviewPresenter preview;
        final View videoButton;
        final AudioPlayerView audioPlayer;
        final TextView text;
        final View approvalBar;
        final TextView likeButton;
        final TextView commentButton;
        final View folderButton;
        final TextView skillsButton;
        final TextView blogButton;
        final LinearLayout comments;
        final TextView viewMoreComments;

        ItemHolder(ViewGroup parent) {
            view = mInflater.inflate(R.layout.feed_item_row_layout, parent, false);
            // The tag is how getView gets this holder back from a recycled view.
            view.setTag(this);
            profileLayout = view.findViewById(R.id.feed_item_profile_layout);
            profileImage = view.findViewById(R.id.feed_item_profile_image);
            names = view.findViewById(R.id.feed_item_names);
            date = view.findViewById(R.id.feed_item_date);
            pinnedLabel = view.findViewById(R.id.feed_item_pinned_label);
            moreButton = view.findViewById(R.id.feed_item_more_button);
            promptLabel = view.findViewById(R.id.feed_item_prompt_label);
            draftLabel = view.findViewById(R.id.feed_item_draft_label);
            preview = new ItemPreviewPresenter((ImageView) view.findViewById(R.id.feed_item_image),
                    (ViewPager) view.findViewById(R.id.feed_item_pages), mViewPagerListener);
            videoButton = view.findViewById(R.id.feed_item_video_button);
            audioPlayer = view.findViewById(R.id.feed_item_audio_player);
            // Registering here, once per inflated row, puts every post's player within reach of
            // pauseAudio.
            mAudioPlayers.add(audioPlayer);
            text = view.findViewById(R.id.feed_item_text);
            approvalBar = view.findViewById(R.id.feed_item_approval_bar);
            likeButton = view.findViewById(R.id.feed_item_like_button);
            commentButton = view.findViewById(R.id.feed_item_comment_button);
            folderButton = view.findViewById(R.id.feed_item_folder_button);
            skillsButton = view.findViewById(R.id.feed_item_skills_button);
            blogButton = view.findViewById(R.id.feed_item_blog_button);
            comments = view.findViewById(R.id.feed_item_comments);
            viewMoreComments = view.findViewById(R.id.feed_item_view_more_comments);
        }
    }

    /**
     * Shows or removes the view. GONE frees its space, so hidden buttons leave no gaps.
     */
    private static void show(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void bindItem(ItemHolder holder, final FeedObjectsAdaptorRowData row) {
        final Item item = row.item;
        // The teacher check and the current person come from the shared session on each bind, so a
        // change of session shows at the next rebind.
        final Session session = Session.getInstance();
        final boolean isTeacher = session.isTeacherSession();
        ItemPermissions permissions = item.getPermissions();

        holder.names.setText(item.getNamesDescription());
        // Only the first tagged person supplies the photo. The image is hidden when there is no
        // tag or that person has no photo URL.
        Person firstPerson = item.hasPeopleTags() ? item.peopleTags.get(0) : null;
        show(holder.profileImage, firstPerson != null && firstPerson.profilePhotoUrl != null);
        if (firstPerson != null && firstPerson.profilePhotoUrl != null) {
            ImageUtils.loadCircleImage(mActivity, firstPerson.profilePhotoUrl, holder.profileImage);
        }
        holder.profileLayout.setOnClickListener(v -> mListener.didTapProfileLayoutsOnCell(item));
        holder.date.setText(Utils.getPrettyTime((long) item.createDate, mActivity));
        show(holder.pinnedLabel, item.isPinned);
        show(holder.moreButton, ItemController.canShowOptionsButton(item));
        // The item is also kept as the button's tag, so code holding only the view can recover the
        // post.
        holder.moreButton.setTag(item);
        holder.moreButton.setOnClickListener(v -> mListener.didTapMoreButtonOnCell(v, item));

        // The label and its click listener are set only when the post answers an activity;
        // otherwise the label is hidden.
        show(holder.promptLabel, item.inResponsePrompt != null);
        if (item.inResponsePrompt != null) {
            holder.promptLabel.setText(mActivity.getString(R.string.feed_item_in_response_to, item.inResponsePrompt.name));
            holder.promptLabel.setOnClickListener(v -> mListener.didTapInResponseToPromptLayoutOnCell(item));
        }

        // A draft whose contents are hidden shows only its label.
        boolean showContents = !item.isDraft() || item.shouldShowDraftContentsInFeed();
        // The label shows for every draft, even when its contents are shown as well.
        show(holder.draftLabel, item.isDraft());
        holder.draftLabel.setOnClickListener(v -> mListener.didTapDraftToEdit(item));
        if (showContents) {
            holder.preview.present(item, index -> mListener.didTapOnCollectionItem(item, index));
        } else {
            // An empty Item with no tap handler clears a recycled preview, so no earlier post's
            // image or pages remain.
            holder.preview.present(new Item(), null);
        }
        // The play button needs both visible contents and a video item.
        show(holder.videoButton, showContents && item.getItemType() == Item.ItemType.Video);
        holder.videoButton.setOnClickListener(v -> mListener.didTapVideoPlayButtonOnCell(item));
        show(holder.audioPlayer, showContents && item.hasAudio());
        if (showContents && item.hasAudio()) {
            holder.audioPlayer.setup(item.audioFileDuration, item.audioFileUrl, item.itemId);
        }
        // A null text counts as empty. For a link item with a link or PDF, the URL goes on a new
        // line after the text, or stands alone when the text is empty.
        String text = item.text == null ? "" : item.text;
        if (item.getItemType() == Item.ItemType.Link && item.hasLinkOrPdf()) {
            text = text.isEmpty() ? item.linkOrPdf.url : text + "\n" + item.linkOrPdf.url;
        }
        holder.text.setText(text);
        // The text view is removed when it would be blank or when a draft's contents are hidden.
        show(holder.text, showContents && !text.isEmpty());

        // The bar needs all four: a teacher session, not blog mode, not a draft, and not yet
        // approved.
        show(holder.approvalBar, isTeacher && !mIsBlogMode && !item.isDraft() && !item.isApproved());
        holder.approvalBar.findViewById(R.id.feed_item_approve_button).setOnClickListener(v -> mListener.didTapApproveButtonOnCell(row));
        holder.approvalBar.findViewById(R.id.feed_item_reject_button).setOnClickListener(v -> mListener.didTapRejectButtonOnCell(v, row));
        holder.approvalBar.findViewById(R.id.feed_item_send_back_button).setOnClickListener(v -> mListener.didTapSendBackButtonOnCell(row));

        // A null like list counts as 0 likes. The label shows the count in its liked or unliked
        // wording, depending on whether the current person is among the likers.
        int likes = item.likeBy == null ? 0 : item.likeBy.size();
        show(holder.likeButton, permissions.canLike);
        holder.likeButton.setText(mActivity.getString(item.isLikedBy(session.getPerson()) ? R.string.feed_item_liked : R.string.feed_item_like, likes));
        holder.likeButton.setOnClickListener(v -> mListener.didTapLikeButtonOnCell(v, item));
        show(holder.commentButton, permissions.canComment);
        holder.commentButton.setText(mActivity.getString(R.string.feed_item_comments, item.numComments));
        holder.commentButton.setOnClickListener(v -> mListener.didTapCommentButtonOnCell(item));
        // Folder assignment is hidden in blog mode even when permitted.
        show(holder.folderButton, permissions.canEditFolder && !mIsBlogMode);
        holder.folderButton.setOnClickListener(v -> mListener.didTapAssignFolderButtonOnCell(item));
        // The skills button appears only for teachers outside blog mode on posts with at least one
        // assessment.
        show(holder.skillsButton, isTeacher && !mIsBlogMode && item.numAssessments > 0);
        holder.skillsButton.setText(mActivity.getString(R.string.feed_item_skills, item.numAssessments));
        holder.skillsButton.setOnClickListener(v -> mListener.didTapAssignSkillButtonOnCell(item));
        // The blog button label switches between the "on blog" and "add to blog" wording using
        // publishedToBlog.
        show(holder.blogButton, isTeacher && !mIsBlogMode && session.isBlogFeatureVisible());
        holder.blogButton.setText(item.publishedToBlog ? R.string.feed_item_on_blog : R.string.feed_item_add_to_blog);
        holder.blogButton.setOnClickListener(v -> mListener.didTapBlogButtonOnCell(item));

        bindComments(holder, item);
    }

    /** The latest few comments, and a link to all of them when there are more. */
    private void bindComments(ItemHolder holder, final Item item) {
        // Clearing is needed because the holder is recycled; otherwise comments would pile up
        // across binds.
        holder.comments.removeAllViews();
        List<Comment> comments = item.comments == null ? new ArrayList<>() : item.comments.objects;
        // Takes the last COMMENTS_SHOWN loaded comments in order. With 5 comments this is
        // subList(2, 5), drawing the third to fifth. With 2 comments it is subList(0, 2), drawing
        // both.
        for (Comment comment : comments.subList(Math.max(0, comments.size() - COMMENTS_SHOWN), comments.size())) {
            TextView line = new TextView(mActivity);
            String body = comment.getCommentType() == Comment.CommentType.Audio ? mActivity.getString(R.string.feed_item_audio_comment) : comment.text;
            line.setText(comment.getAuthorDisplayName() + ": " + body);
            holder.comments.addView(line);
        }
        int shown = Math.min(comments.size(), COMMENTS_SHOWN);
        // Compares the post's total count with the number drawn. For example, 7 comments in total
        // with 3 drawn shows the link; 2 in total with 2 drawn hides it.
        show(holder.viewMoreComments, item.numComments > shown);
        holder.viewMoreComments.setText(mActivity.getString(R.string.feed_item_view_all_comments, item.numComments));
        holder.viewMoreComments.setOnClickListener(v -> mListener.didTapViewMoreCommentsOnCell(item));
    }

    private void bindComment(View view, final FeedObjectsAdaptorRowData row) {
        final Comment comment = row.comment;
        ((TextView) view.findViewById(R.id.feed_item_names)).setText(comment.getAuthorDisplayName());
        ((TextView) view.findViewById(R.id.feed_item_text)).setText(comment.getCommentType() == Comment.CommentType.Audio
                ? mActivity.getString(R.string.feed_item_audio_comment) : comment.text);
        ((TextView) view.findViewById(R.id.feed_item_date)).setText(Utils.getPrettyTime((long) comment.createDate, mActivity));
        ImageView preview = view.findViewById(R.id.feed_comment_item_preview);
        // Image and listener are cleared first so a recycled row does not keep another comment's
        // preview or tap target.
        preview.setImageDrawable(null);
        preview.setOnClickListener(null);
        if (comment.item != null) {
            String url = comment.item.getMainImageUrlWithSize(Item.ItemImageSize.Thumbnail);
            if (url != null) {
                ImageUtils.loadImageFromUri(mActivity, url, preview);
            }
            preview.setOnClickListener(v -> mListener.didTapItemPreviewOnUnapprovedComment(comment));
        }
        // Approve and reject forward the whole row, as the post row's bar does, so the listener
        // handles comments and posts the same way.
        view.findViewById(R.id.feed_item_approve_button).setOnClickListener(v -> mListener.didTapApproveButtonOnCell(row));
        view.findViewById(R.id.feed_item_reject_button).setOnClickListener(v -> mListener.didTapRejectButtonOnCell(v, row));
    }

    private void bindBlogHeader(View view, final BlogDashboardInfo info) {
        TextView title = view.findViewById(R.id.feed_blog_title_button);
        title.setText(info.blog == null ? "" : info.blog.name);
        title.setOnClickListener(v -> mListener.didTapBlogTitleButtonOnCell(info));
        ((TextView) view.findViewById(R.id.feed_blog_counts)).setText(mActivity.getString(R.string.feed_blog_counts, info.studentCount, info.itemCount));
        View gear = view.findViewById(R.id.feed_blog_gear_button);
        // Only teachers see the gear; its listener is set either way.
        show(gear, Session.getInstance().isTeacherSession());
        gear.setOnClickListener(v -> mListener.didTapBlogGearButtonOnCell(info));
    }
}
