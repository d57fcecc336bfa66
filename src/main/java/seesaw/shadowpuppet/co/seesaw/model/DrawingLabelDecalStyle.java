/*
 * Visual style of a label decal: background kind, color or pattern, font name and size, text
 * color, alignment and border. Font size, border width and corner radius are its only size values.
 * They are divided or multiplied by the container width, never the height, through copies guarded
 * by a normalization flag, in step with DrawingLabelDecalDescription. Static helpers build a
 * default style, map font names to bundled fonts, and the instance methods parse the CSS color
 * strings into Android color ints. A further method loads the background pattern image
 * synchronously.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.gson.annotations.SerializedName;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;
import seesaw.shadowpuppet.co.seesaw.views.DrawingLabelDecalView;

public class DrawingLabelDecalStyle extends APIObject {

    // Inner enum types

    public enum BackgroundType {
        /**
         * The serialized names match the constant names, so the JSON strings are the constant
         * names.
         */
        @SerializedName("NONE")
        NONE,
        @SerializedName("COLOR")
        COLOR,
        @SerializedName("PATTERN")
        PATTERN
    }

    public enum Alignment {
        /**
         * Each constant bundles an int code with a Paint alignment and a Layout alignment, so one
         * value can drive both drawing APIs. RIGHT maps to ALIGN_OPPOSITE, which places text on
         * the right only for left-to-right text.
         */
        @SerializedName("LEFT")
        LEFT(2, Paint.Align.LEFT, Layout.Alignment.ALIGN_NORMAL),
        @SerializedName("MIDDLE")
        MIDDLE(4, Paint.Align.CENTER, Layout.Alignment.ALIGN_CENTER),
        @SerializedName("RIGHT")
        RIGHT(3, Paint.Align.RIGHT, Layout.Alignment.ALIGN_OPPOSITE);

        private int mTextAlignment;
        private Paint.Align mPaintAlignment;
        private Layout.Alignment mLayoutAlignment;

        Alignment(int textAlignment, Paint.Align paintAlignment, Layout.Alignment layoutAlignment) {
            mTextAlignment = textAlignment;
            mPaintAlignment = paintAlignment;
            mLayoutAlignment = layoutAlignment;
        }

        // Getters

        public int getTextAlignment() {
            return mTextAlignment;
        }

        public Paint.Align getPaintAlignment() {
            return mPaintAlignment;
        }

        public Layout.Alignment getLayoutAlignment() {
            return mLayoutAlignment;
        }
    }

    /**
     * In sp; the default builder converts it to pixels.
     */
    public static final int DEFAULT_TEXT_SIZE_SP = 30;

    @SerializedName("id")
    public String serverId;

    /**
     * Field defaults apply to any instance made through the constructor, including the builders
     * and copies here.
     */
    @SerializedName("background_type")
    public BackgroundType backgroundType = BackgroundType.COLOR;

    @SerializedName("background_color")
    public String backgroundColorCSSString;

    @SerializedName("background_pattern_id")
    public String backgroundPatternId;

    @SerializedName("background_pattern_url")
    public String backgroundPatternUrl;

    /**
     * Must match a case in getFontFromFontName; an unmatched name falls back to OpenSans there.
     */
    @SerializedName("text_font_name")
    public String textFontName = "OpenSans";

    @SerializedName("text_font_size")
    public float textFontSize;

    @SerializedName("text_color")
    public String textColorCSSString = "#000000";

    @SerializedName("text_alignment")
    public Alignment alignment = Alignment.LEFT;

    @SerializedName("border_enabled")
    public boolean borderEnabled;

    @SerializedName("border_color")
    public String borderColorCSSString;

    @SerializedName("border_width")
    public float borderWidth;

    @SerializedName("border_corner_radius")
    public float borderCornerRadius;

    /**
     * Starts true; the default builder and DrawingLabelDecalDescription's view builder set it
     * false, because they hold pixel values.
     */
    private boolean mIsNormalized = true;

    // Construction

    public static DrawingLabelDecalStyle getDefaultDrawingLabelDecalStyle(Context context)
    {
        DrawingLabelDecalStyle drawingLabelDecalStyle = new DrawingLabelDecalStyle();
        drawingLabelDecalStyle.backgroundType = BackgroundType.COLOR;
        drawingLabelDecalStyle.backgroundColorCSSString = DrawingLabelDecalView.getColorHexStringFromColor
                (ContextCompat.getColor(context, R.color.label_background_color));

        // The font size is now in pixels, which is why the flag is set false next.
        drawingLabelDecalStyle.textFontSize = DimensionUtils.spToPixels(context, DEFAULT_TEXT_SIZE_SP);
        drawingLabelDecalStyle.mIsNormalized = false;

        return drawingLabelDecalStyle;
    }

    public static Typeface getFontFromFontName(Context context, String fontName) {
        // A switch on a null String throws NullPointerException; the names must match exactly,
        // e.g. "YesevaOne" has no "-Regular" suffix.
        switch (fontName) {
            case "Merriweather-Regular":
                return ResourcesCompat.getFont(context, R.font.merriweather_regular);
            case "Lobster-Regular":
                return ResourcesCompat.getFont(context, R.font.lobster_regular);
            case "Oswald-Regular":
                return ResourcesCompat.getFont(context, R.font.oswald_regular);
            case "RobotoMono-Regular":
                return ResourcesCompat.getFont(context, R.font.robotomono_regular);
            case "Sniglet-Regular":
                return ResourcesCompat.getFont(context, R.font.sniglet_regular);
            case "YesevaOne":
                return ResourcesCompat.getFont(context, R.font.yesevaone_regular);
            // The default label falls through to the OpenSans case, so any unknown name gets
            // OpenSans.
            default:
            case "OpenSans":
                return ResourcesCompat.getFont(context, R.font.opensans_regular);
            case "ArchitectsDaughter":
                return ResourcesCompat.getFont(context, R.font.architects_daughter);
        }
    }

    @Override
    protected String id() {
        return serverId;
    }

    // Copying

    public DrawingLabelDecalStyle deepCopy() {
        // Every field is copied; the strings are immutable and the enums are shared constants, so
        // the copy changes independently of the original.
        DrawingLabelDecalStyle copy = new DrawingLabelDecalStyle();
        copy.serverId = this.serverId;
        copy.backgroundType = this.backgroundType;
        copy.backgroundColorCSSString = this.backgroundColorCSSString;
        copy.backgroundPatternId = this.backgroundPatternId;
        copy.backgroundPatternUrl = this.backgroundPatternUrl;
        copy.textFontName = this.textFontName;
        copy.textFontSize = this.textFontSize;
        copy.textColorCSSString = this.textColorCSSString;
        copy.alignment = this.alignment;
        copy.borderEnabled = this.borderEnabled;
        copy.borderColorCSSString = this.borderColorCSSString;
        copy.borderWidth = this.borderWidth;
        copy.borderCornerRadius = this.borderCornerRadius;
        copy.mIsNormalized = this.mIsNormalized;

        return copy;
    }

    // Normalization

    public DrawingLabelDecalStyle normalizedWithContainerSize(Size size) {
        // Throws AssertionError if the style is already normalized. Only the width is used, e.g. a
        // 40 px font in an 800 px wide container becomes 0.05.
        if (mIsNormalized)
            throw new AssertionError("Must not call normalizedWithContainerSize if already normalized");
        DrawingLabelDecalStyle copy = this.deepCopy();
        float width = size.width;

        copy.textFontSize = textFontSize / width;
        copy.borderWidth = borderWidth / width;
        copy.borderCornerRadius = borderCornerRadius / width;
        copy.mIsNormalized = true;
        return copy;
    }

    public DrawingLabelDecalStyle denormalizedWithContainerSize(Size size) {
        // The inverse, e.g. 0.05 in an 800 px wide container gives 40 px; it throws if the style
        // is already in pixels.
        if (!mIsNormalized)
            throw new AssertionError("Must not call denormalizedWithContainerSize if already denormalized");
        DrawingLabelDecalStyle copy = this.deepCopy();
        float width = size.width;

        copy.textFontSize = textFontSize * width;
        copy.borderWidth = borderWidth * width;
        copy.borderCornerRadius = borderCornerRadius * width;
        copy.mIsNormalized = false;
        return copy;
    }

    // Colors

    public int getTextColor() {
        // A null string gives 0, a fully transparent color; Color.parseColor throws
        // IllegalArgumentException for strings it cannot parse, e.g. "#000000" gives opaque black.
        return (textColorCSSString == null) ? 0 : Color.parseColor(textColorCSSString);
    }

    public int getBackgroundColor() {
        return (backgroundColorCSSString == null) ? 0 : Color.parseColor(backgroundColorCSSString);
    }

    public int getBorderColor() {
        return (borderColorCSSString == null) ? 0 : Color.parseColor(borderColorCSSString);
    }

    public Bitmap getBackgroundImageBitmap() {
        // Loads through the shared Universal Image Loader instance and blocks the calling thread
        // until the pattern is decoded; IN_SAMPLE_INT lets the loader downsample by a whole-number
        // factor.
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        com.nostra13.universalimageloader.core.DisplayImageOptions options = builder.build();
        return com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(backgroundPatternUrl, options);
    }

    public void setIsNormalized(boolean isNormalized) {
        // Lets builders that fill in pixel values mark the style as unnormalized, so
        // normalizedWithContainerSize accepts it.
        mIsNormalized = isNormalized;
    }
}
