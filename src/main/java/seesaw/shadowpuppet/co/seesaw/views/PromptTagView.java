/*
 * Builds small icon-plus-label tag views for prompts through static factories. The private
 * constructor inflates the tag layout, sets the label and icon, and makes the label single-line
 * with an end ellipsis when asked. Each factory picks an icon and passes its text. Only the
 * compatibility tag uses a fixed string resource, and only it may wrap across lines.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;

public class PromptTagView extends LinearLayout {

    /**
     * isTitleTruncated drives setSingleLine both ways, so false explicitly allows wrapping; the
     * ellipsis is set only when truncating.
     */
    private PromptTagView(Context context, Drawable drawable, String description, boolean isTitleTruncated) {
        super(context);
        inflate(context, R.layout.prompt_tag_view, this);

        ImageView tagImageView = findViewById(R.id.tag_image_view);
        TextView tagDescriptionTextView = findViewById(R.id.description_text_view);

        //set description
        tagDescriptionTextView.setText(description);
        tagDescriptionTextView.setSingleLine(isTitleTruncated);
        if (isTitleTruncated) {
            tagDescriptionTextView.setEllipsize(TextUtils.TruncateAt.END);
        }

        //set drawable
        tagImageView.setImageDrawable(drawable);
    }

    public static PromptTagView bookmarkPromptTagView(Context context, String bookmarkTitle) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_like_meta_s);
        return new PromptTagView(context, drawable, bookmarkTitle, true);
    }

    public static PromptTagView collectionPromptTagView(Context context, String collectionName, AppTheme theme) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_bookmark_s);
        // mutate gives this drawable its own state, so the theme colour filter does not tint other
        // uses of the same icon resource. SRC_IN keeps the icon's shape and replaces its colour.
        drawable.mutate().setColorFilter(theme.getThemeColorValue(), PorterDuff.Mode.SRC_IN);
        return new PromptTagView(context, drawable, collectionName, true);
    }

    public static PromptTagView tagPromptTagView(Context context, String tagText) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_tag_s);
        return new PromptTagView(context, drawable, tagText, true);
    }

    public static PromptTagView promptLibraryAudienceTagView(Context context, String audienceText) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_everyone_fill);
        return new PromptTagView(context, drawable, audienceText, true);
    }

    public static PromptTagView promptCompatibilityTagView(Context context) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_devices);
        String compatibilityString = context.getString(R.string.prompt_compatibility);
        return new PromptTagView(context, drawable, compatibilityString, false);
    }

}
