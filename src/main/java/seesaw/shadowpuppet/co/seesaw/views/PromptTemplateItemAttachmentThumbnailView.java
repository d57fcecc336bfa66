/*
 * An attachment thumbnail for prompt template items. It keeps the attachment image visible and
 * uses a white bordered rounded background. After the base class loads an item, it sets the title
 * to a fixed string.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Item;

public class PromptTemplateItemAttachmentThumbnailView extends AttachmentThumbnailView {

    public PromptTemplateItemAttachmentThumbnailView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setAttachmentImageViewHidden(false);
        this.setBackground(ContextCompat.getDrawable(context, R.drawable.white_rounded_bordered_padding_background));
    }

    @Override
    public void loadFromItem(Item item, ThumbnailCallback listener) {
        super.loadFromItem(item, listener);

        setTitle(getContext().getString(R.string.prompt_template_item_attachment_title));
    }
}
