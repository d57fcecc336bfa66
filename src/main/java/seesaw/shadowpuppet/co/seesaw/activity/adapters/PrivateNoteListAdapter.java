/*
 * Renders a mixed list built from PrivateNoteListRowData wrappers, where each row is a private
 * note, an item preview or a banner. getItemViewType returns the row kind's ordinal, so the
 * ListView only passes each helper a recycled view of the same kind. getView switches on that kind
 * and hands off to one of three builders. Note rows use a holder with an audio player, and they
 * switch between audio and text content. Item rows load a thumbnail, and banner rows are a static
 * layout.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.PrivateNoteListRowData;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.PrivateNote;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.views.AudioPlayerView;

public class PrivateNoteListAdapter extends ArrayAdapter<PrivateNoteListRowData> {

    private LayoutInflater layoutInflater;

    public PrivateNoteListAdapter(Context context, List<PrivateNoteListRowData> objects) {
        super(context, 0, objects);
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // The ListView expects a value from 0 to getViewTypeCount() - 1, so the row-type enum's
        // ordinals must stay below 3.
        return getItem(position).type.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three row kinds handled in getView; adding a kind requires raising this
        // count.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PrivateNoteListRowData data = getItem(position);
        // Because view types follow data.type, the convertView handed to each helper was built by
        // that same helper.
        switch (data.type) {

            case PRIVATE_NOTE:
                return getPrivateNoteView(convertView, data.privateNote);

            case ITEM:
                return getItemView(convertView, data.item);

            case BANNER:
                return getBannerView(convertView);

        }

        return null;
    }

    /**
     * A banner row has no bound data, so a recycled banner view is returned unchanged.
     */
    private View getBannerView(View convertView) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.private_note_list_banner_row_layout, null);
        }

        return convertView;
    }

    private View getItemView(View convertView, Item item) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_preview_row_layout, null);
        }

        // There is no holder for item rows, so the image view is looked up again on every bind.
        ImageView itemPreviewImageView = (ImageView) convertView.findViewById(R.id.item_preview_image_view);

        DisplayImageOptions.Builder imageOptionBuilder = new DisplayImageOptions.Builder();
        imageOptionBuilder.cacheInMemory(true);
        imageOptionBuilder.cacheOnDisk(true);
        DisplayImageOptions imageOption = imageOptionBuilder.build();

        // Requests the thumbnail-sized main image URL for the preview.
        ImageLoader.getInstance().displayImage(item.getMainImageUrlWithSize(Item.ItemImageSize.Thumbnail), itemPreviewImageView, imageOption);

        return convertView;
    }

    private View getPrivateNoteView(View convertView, PrivateNote privateNote) {

        PrivateNoteViewHolder viewHolder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.private_note_row_layout, null);
            convertView.setBackground(convertView.getResources().getDrawable(R.drawable.list_selector));

            viewHolder = new PrivateNoteViewHolder();

            viewHolder.profilePictureView = (ImageView) convertView.findViewById(R.id.profile_pic_image_view);
            viewHolder.usernameTextView = (TextView) convertView.findViewById(R.id.username_text_view);
            viewHolder.commentTextView = (TextView) convertView.findViewById(R.id.comment_text_view);
            viewHolder.timestampTextView = (TextView) convertView.findViewById(R.id.timestamp_text_view);
            viewHolder.audioPlayerView = (AudioPlayerView) convertView.findViewById(R.id.audio_player);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PrivateNoteViewHolder) convertView.getTag();
            // Only recycled rows are reset; the audio player is cleared before a different note is
            // bound into it.
            viewHolder.prepareForReuse();
        }

        setupProfilePictureView(privateNote, viewHolder);

        // Both branches set the visibility of the comment and the audio player, so a row last used
        // for the other kind does not keep its layout.
        switch (privateNote.getType()) {
            case Audio:
                // The player receives the note's duration, audio URL and note id.
                viewHolder.audioPlayerView.setup(privateNote.audioDuration, privateNote.audioUrl, privateNote.privateNoteId);
                viewHolder.commentTextView.setVisibility(View.GONE);
                viewHolder.audioPlayerView.setVisibility(View.VISIBLE);
                // The colour string is ARGB, so its first two hex digits are the alpha.
                viewHolder.audioPlayerView.setBackgroundColor(Color.parseColor("#D0707c89"));
                break;

            case Text:
                viewHolder.commentTextView.setText(privateNote.text);
                viewHolder.commentTextView.setVisibility(View.VISIBLE);
                viewHolder.audioPlayerView.setVisibility(View.GONE);
                break;
        }

        viewHolder.usernameTextView.setText(privateNote.person.getDisplayName());
        // The creation date is turned into display text by Utils.getPrettyTime, using the
        // adapter's context.
        viewHolder.timestampTextView.setText(Utils.getPrettyTime(privateNote.createDate, getContext()));

        return convertView;
    }

    private void setupProfilePictureView(PrivateNote privateNote, PrivateNoteViewHolder viewHolder) {
        DisplayImageOptions.Builder imageOptions = new DisplayImageOptions.Builder();
        imageOptions.cacheInMemory(true);
        imageOptions.cacheOnDisk(true);
        DisplayImageOptions options = imageOptions.build();

        // cancel any pending load for this recycled view
        ImageLoader.getInstance().cancelDisplayTask(viewHolder.profilePictureView);

        // Because the earlier request for this view was cancelled, only this person's photo can
        // finish into it.
        ImageLoader.getInstance().displayImage(privateNote.person.profilePhotoUrl, viewHolder.profilePictureView, options);

    }

    /**
     * Caches the child views of one note row; prepareForReuse resets only the audio player.
     */
    static class PrivateNoteViewHolder {

        ImageView profilePictureView;
        TextView usernameTextView;
        TextView commentTextView;
        TextView timestampTextView;
        AudioPlayerView audioPlayerView;

        public void prepareForReuse() {
            audioPlayerView.prepareForReuse();
        }
    }
}
