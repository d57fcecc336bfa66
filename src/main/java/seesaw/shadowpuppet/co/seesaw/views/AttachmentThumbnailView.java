package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

/**
 * A small card for an item attached to something being composed: its title, optionally its
 * thumbnail, and a remove button. Taps go to the ThumbnailCallback given with the item.
 */
public class AttachmentThumbnailView extends LinearLayout {

    public interface ThumbnailCallback {
        void didTapRemoveThumbnail(String newItemId, AttachmentThumbnailView attachmentThumbnailView);
        void didTapThumbnail(Item item, AttachmentThumbnailView attachmentThumbnailView);
    }

    private ImageView mAttachmentImageView;
    private TextView mTitleTextView;
    private Button mRemoveButton;

    public AttachmentThumbnailView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflate(context, R.layout.view_attachment_thumbnail, this);
        mAttachmentImageView = findViewById(R.id.attachment_image_view);
        mTitleTextView = findViewById(R.id.attachment_title_text_view);
        mRemoveButton = findViewById(R.id.attachment_remove_button);
        // Only the title shows unless a subclass asks for the image.
        setAttachmentImageViewHidden(true);
    }

    /**
     * The title is the item's text, or its type when it has none. The image is loaded whether or
     * not it is shown.
     */
    public void loadFromItem(Item item, ThumbnailCallback listener) {
        setTitle(StringUtils.isEmpty(item.text) ? item.getItemType().name() : item.text);

        String imageUrl = item.getMainImageUrlWithSize(Item.ItemImageSize.Thumbnail);
        if (imageUrl != null) {
            ImageLoader.getInstance().displayImage(imageUrl, mAttachmentImageView);
        }

        mRemoveButton.setOnClickListener(v -> listener.didTapRemoveThumbnail(item.itemId, this));
        setOnClickListener(v -> listener.didTapThumbnail(item, this));
    }

    /**
     * Clears the item and its listeners, so a removed attachment can no longer be tapped.
     */
    public void resetView() {
        setTitle(null);
        mAttachmentImageView.setImageDrawable(null);
        mRemoveButton.setOnClickListener(null);
        setOnClickListener(null);
    }

    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    public void setAttachmentImageViewHidden(boolean hidden) {
        mAttachmentImageView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }
}
