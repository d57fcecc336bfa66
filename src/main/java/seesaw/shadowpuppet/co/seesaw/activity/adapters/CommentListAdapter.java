/*
 * Lays out the comment screen's rows from a copied list, using two view types. Comment rows use
 * one layout; the item, seen-by and likes rows share another. Comment text comes from the
 * translation map while the translation state is on, and falls back to the original text
 * otherwise. The approve and reject buttons forward the row to the listener; their bar is visible
 * only for unapproved comments whose permissions allow approval.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.CommentListAdapterRowData;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.views.AudioPlayerView;

/**
 * The rows of an item's comment screen: the item, who saw it, who likes it, then the comments,
 * shown translated while the translation state is on. Comments waiting for approval offer approve
 * and reject to those allowed to approve.
 */
public class CommentListAdapter extends ArrayAdapter<CommentListAdapterRowData> {

    public interface CommentListAdapterListener {
        void onCommentListAdapterDidTapApprove(CommentListAdapterRowData rowData);

        void onCommentListAdapterDidTapReject(CommentListAdapterRowData rowData);
    }

    private final LayoutInflater mInflater;
    private final CommentListAdapterListener mListener;
    /**
     * Read on each bind, so a change takes effect only when rows are next drawn.
     */
    private boolean mShowTranslation;
    private Map<String, Translation> mTranslations;

    public CommentListAdapter(Context context, List<CommentListAdapterRowData> rows, CommentListAdapterListener listener) {
        // The rows are copied, so later changes to the caller's list do not change what this
        // adapter holds.
        super(context, 0, new ArrayList<>(rows));
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    /**
     * This does not redraw anything itself; visible rows show the new text only after the adapter
     * is notified or the rows are rebound.
     */
    public void setTranslationState(boolean showTranslation, Map<String, Translation> translations) {
        mShowTranslation = showTranslation;
        mTranslations = translations;
    }

    @Override
    public int getItemViewType(int position) {
        // Comments get view type 1 and every other row gets 0. This keeps ListView from handing a
        // comment layout to a non-comment row or the reverse. It must stay in step with the count
        // of 2 below.
        return getItem(position).type == CommentListAdapterRowData.Type.COMMENT ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CommentListAdapterRowData row = getItem(position);
        if (row.type == CommentListAdapterRowData.Type.COMMENT) {
            // A non-null convertView is always of the comment layout here, because of the
            // view-type split above.
            View view = convertView != null ? convertView : mInflater.inflate(R.layout.comment_row_layout, parent, false);
            bindComment(view, row);
            return view;
        }
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.comment_list_item_row_layout, parent, false);
        ImageView image = view.findViewById(R.id.item_preview_image_view);
        TextView text = view.findViewById(R.id.comment_text_view);
        // The image is cleared and hidden first, so only an item row that has a URL shows a
        // picture. Seen-by and likes rows never keep a recycled image.
        image.setImageDrawable(null);
        image.setVisibility(View.GONE);
        switch (row.type) {
            case ITEM:
                // Uses the original-size image for the item's own row. A null URL leaves the image
                // hidden.
                String url = row.item.getMainImageUrlWithSize(Item.ItemImageSize.Original);
                if (url != null) {
                    image.setVisibility(View.VISIBLE);
                    ImageUtils.loadImageFromUri(getContext(), url, image);
                }
                text.setText(row.item.text);
                break;
            case SEEN_BY:
                text.setText(getContext().getString(R.string.comment_list_seen_by, names(row.people.objects)));
                break;
            // Any row type other than ITEM and SEEN_BY that reaches here is drawn as the likes
            // row. An empty people list gives the "no likes" text instead of an empty name list.
            default:
                text.setText(row.people.isEmpty() ? getContext().getString(R.string.comment_list_no_likes)
                        : getContext().getString(R.string.comment_list_liked_by, names(row.people.objects)));
                break;
        }
        return view;
    }

    /**
     * Joins display names with a comma and a space; two people give "A, B", and an empty list
     * gives an empty string.
     */
    private static String names(List<Person> people) {
        List<String> names = new ArrayList<>();
        for (Person person : people) {
            names.add(person.getDisplayName());
        }
        return TextUtils.join(", ", names);
    }

    private void bindComment(View view, final CommentListAdapterRowData row) {
        Comment comment = row.comment;
        ImageView photo = view.findViewById(R.id.profile_pic_image_view);
        // Cleared before loading so a recycled row never shows another author's photo when this
        // comment has no person or no photo URL.
        photo.setImageDrawable(null);
        if (comment.person != null && comment.person.profilePhotoUrl != null) {
            ImageUtils.loadCircleImage(getContext(), comment.person.profilePhotoUrl, photo);
        }
        ((TextView) view.findViewById(R.id.username_text_view)).setText(comment.person == null ? "" : comment.getAuthorDisplayName());
        ((TextView) view.findViewById(R.id.timestamp_text_view)).setText(Utils.getPrettyTime((long) comment.createDate, getContext()));

        TextView text = view.findViewById(R.id.comment_text_view);
        AudioPlayerView player = view.findViewById(R.id.audio_player);
        // Exactly one of the text and the audio player is visible. Audio comments get the player,
        // set up with the comment's duration, URL and ID.
        boolean isAudio = comment.getCommentType() == Comment.CommentType.Audio;
        text.setVisibility(isAudio ? View.GONE : View.VISIBLE);
        player.setVisibility(isAudio ? View.VISIBLE : View.GONE);
        if (isAudio) {
            player.setup(comment.audioDuration, comment.audioUrl, comment.commentId);
        } else {
            // The translation is looked up by comment ID. It falls back to the original text when
            // translation is off, when the map is null, or when this comment has no entry.
            Translation translation = mShowTranslation && mTranslations != null ? mTranslations.get(comment.commentId) : null;
            text.setText(translation != null ? translation.text : comment.text);
        }

        // The bar needs all three: the comment is still unapproved, it has permissions, and those
        // permissions allow approval.
        boolean canApprove = !comment.isApproved && comment.permissions != null && comment.permissions.canApproveComment;
        view.findViewById(R.id.feed_item_approval_bar).setVisibility(canApprove ? View.VISIBLE : View.GONE);
        // The listeners are set on every bind, even while the bar is hidden, so they always carry
        // the row now shown and not a recycled one.
        view.findViewById(R.id.feed_item_approve_button).setOnClickListener(v -> mListener.onCommentListAdapterDidTapApprove(row));
        view.findViewById(R.id.feed_item_reject_button).setOnClickListener(v -> mListener.onCommentListAdapterDidTapReject(row));
    }
}
