/*
 * Describes a text label decal: its center, rotation in radians, text and background offsets, text
 * and a DrawingLabelDecalStyle. Values are either pixels or fractions of a container size. One
 * builder reads pixel values from a live DrawingLabelDecalView and can normalize them at once;
 * another builds defaults from dp constants. normalizedWithContainerSize and
 * denormalizedWithContainerSize each return a deep copy converted in one direction, converting the
 * style with the same size. The mIsNormalized flag makes a second conversion in the same direction
 * throw.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;
import seesaw.shadowpuppet.co.seesaw.views.DrawingLabelDecalView;

public class DrawingLabelDecalDescription extends APIObject {

    /**
     * In dp; converted to pixels by the default builder.
     */
    private static final int DEFAULT_BACKGROUND_OFFSET_X = 32;
    private static final int DEFAULT_TEXT_OFFSET_Y = 16;

    @SerializedName("center")
    private PointAPIObject center;

    @SerializedName("rotation")
    public float rotation;

    @SerializedName("style_id")
    public String styleId;

    @SerializedName("style")
    public DrawingLabelDecalStyle style;

    @SerializedName("text_offset")
    private PointAPIObject textOffset = new PointAPIObject(0, 0);

    @SerializedName("background_offset")
    public PointAPIObject backgroundOffset = new PointAPIObject(0, 0);

    @SerializedName("text")
    public String text;

    /**
     * Starts true; the view-based builder sets it false, because it fills in pixel values.
     */
    private boolean mIsNormalized = true;

    // Construction

    public static DrawingLabelDecalDescription getDescriptionFromDecalView(DrawingLabelDecalView drawingLabelDecalView, boolean normalize, Size containerSize) {
        // Reads the view's current geometry and style in pixels, then optionally converts
        // everything against containerSize.
        DrawingLabelDecalDescription drawingLabelDecalDescription = new DrawingLabelDecalDescription();
        drawingLabelDecalDescription.center = drawingLabelDecalView.getCenter();
        drawingLabelDecalDescription.text = drawingLabelDecalView.getText();
        // Stores twice the start padding, e.g. a 10 px start padding gives an offset x of 20; the
        // text offset doubles both paddings the same way.
        drawingLabelDecalDescription.backgroundOffset = new PointAPIObject(drawingLabelDecalView.getBackgroundPaddingStart() * 2, 0);
        drawingLabelDecalDescription.textOffset = new PointAPIObject(drawingLabelDecalView.getTextPaddingStart() * 2, drawingLabelDecalView.getTextPaddingTop() * 2);
        drawingLabelDecalDescription.mIsNormalized = false;
        // The view reports degrees, the description stores radians, e.g. 90 becomes about 1.5708.
        drawingLabelDecalDescription.rotation= (float) Math.toRadians(drawingLabelDecalView.getRotation());

        drawingLabelDecalDescription.style = new DrawingLabelDecalStyle();
        drawingLabelDecalDescription.style.textFontSize = drawingLabelDecalView.getTextSize();
        drawingLabelDecalDescription.style.textFontName = drawingLabelDecalView.getFontName();
        drawingLabelDecalDescription.style.textColorCSSString = drawingLabelDecalView.getTextColorString();
        drawingLabelDecalDescription.style.borderEnabled = drawingLabelDecalView.isBorderEnabled();
        drawingLabelDecalDescription.style.borderWidth = drawingLabelDecalView.getBorderWidth();
        drawingLabelDecalDescription.style.borderColorCSSString = drawingLabelDecalView.getBorderColorHexString();
        drawingLabelDecalDescription.style.borderCornerRadius = drawingLabelDecalView.getCornerRadius();
        // Always MIDDLE, whatever alignment the view uses.
        drawingLabelDecalDescription.style.alignment = DrawingLabelDecalStyle.Alignment.MIDDLE;
        drawingLabelDecalDescription.style.backgroundType = drawingLabelDecalView.getBackgroundType();
        drawingLabelDecalDescription.style.backgroundColorCSSString = drawingLabelDecalView.getBackgroundColorString();
        drawingLabelDecalDescription.style.backgroundPatternUrl = drawingLabelDecalView.getBackgroundPatternUrl();
        drawingLabelDecalDescription.style.backgroundPatternId = drawingLabelDecalView.getBackgroundPatternID();
        // The style holds pixel values, so it must be marked unnormalized or the style's own
        // normalize check below would throw.
        drawingLabelDecalDescription.style.setIsNormalized(false);

        if (normalize) {
            // Replaces the pixel description with the normalized copy.
            drawingLabelDecalDescription = drawingLabelDecalDescription.normalizedWithContainerSize(containerSize);
        }
        return drawingLabelDecalDescription;
    }

    public static DrawingLabelDecalDescription getDefaultDrawingLabelDecalDescription(Context context)
    {
        // Leaves center unset and rotation at 0; offsets become pixels through dpToPixels.
        DrawingLabelDecalDescription drawingLabelDecalDescription = new DrawingLabelDecalDescription();
        drawingLabelDecalDescription.text = "";
        drawingLabelDecalDescription.backgroundOffset = new PointAPIObject
                (DimensionUtils.dpToPixels(context, DEFAULT_BACKGROUND_OFFSET_X), 0);

        drawingLabelDecalDescription.textOffset = new PointAPIObject (0,
                DimensionUtils.dpToPixels(context, DEFAULT_TEXT_OFFSET_Y));

        drawingLabelDecalDescription.style  = DrawingLabelDecalStyle.getDefaultDrawingLabelDecalStyle(context);

        return drawingLabelDecalDescription;
    }


    // Copying
    private DrawingLabelDecalDescription deepCopy() {
        DrawingLabelDecalDescription copy = new DrawingLabelDecalDescription();
        // center, style and both offsets are copied deeply, so a description with a null center or
        // style throws here.
        copy.center = this.center.deepCopy();
        copy.rotation = this.rotation;
        copy.styleId = this.styleId;
        copy.style = this.style.deepCopy();
        copy.textOffset = this.textOffset.deepCopy();
        copy.backgroundOffset = this.backgroundOffset.deepCopy();
        copy.text = this.text;
        copy.mIsNormalized = this.mIsNormalized;
        return copy;
    }

    public DrawingLabelDecalDescription normalizedWithContainerSize(Size size) {
        // Throws AssertionError when the values are already fractions.
        if (mIsNormalized)
            throw new AssertionError("Must not call normalizedWithContainerSize if already normalized");
        DrawingLabelDecalDescription copy = this.deepCopy();
        float width = size.width;
        float height = size.height;

        // x is divided by width and y by height, e.g. a center of (200, 100) in a 400x200
        // container becomes (0.5, 0.5); a zero width or height gives infinite or NaN values.
        copy.center = new PointAPIObject(this.center.x / width, this.center.y / height);
        copy.textOffset = new PointAPIObject(this.textOffset.x / width, this.textOffset.y / height);
        copy.backgroundOffset = new PointAPIObject(this.backgroundOffset.x / width, this.backgroundOffset.y / height);
        // Converted from this.style, with the same already-normalized check applied to the style.
        copy.style = style.normalizedWithContainerSize(size);
        copy.mIsNormalized = true;
        return copy;
    }

    public DrawingLabelDecalDescription denormalizedWithContainerSize(Size size) {
        // The inverse of normalizedWithContainerSize, e.g. (0.5, 0.5) in a 400x200 container gives
        // (200, 100); it throws if the values are already pixels.
        if (!mIsNormalized)
            throw new AssertionError("Must not call denormalizedWithContainerSize if already denormalized");
        DrawingLabelDecalDescription copy = this.deepCopy();
        float width = size.width;
        float height = size.height;

        copy.center = new PointAPIObject(this.center.x * width, this.center.y * height);
        copy.textOffset = new PointAPIObject(this.textOffset.x * width, this.textOffset.y * height);
        copy.backgroundOffset = new PointAPIObject(this.backgroundOffset.x * width, this.backgroundOffset.y * height);
        copy.style = style.denormalizedWithContainerSize(size);
        copy.mIsNormalized = false;
        return copy;
    }

    @Override
    public String id() {
        return null;
    }

    public PointAPIObject getCenter() {
        return center;
    }

    public void setCenter(float x, float y) {
        this.center = new PointAPIObject(x, y);
    }

    public int getCenterXAsInt() {
        // The cast truncates toward zero, e.g. 12.9 gives 12.
        return (int)center.x;
    }

    public int getCenterYAsInt() {
        return (int)center.y;
    }

    public float getWidthPadding() {
        // Returns the background offset x; this getter and the two below are in whatever units
        // isNormalized reports.
        return backgroundOffset.x;
    }

    public float getWidthOffset() {
        return textOffset.x;
    }

    public float getHeightOffset() {
        return textOffset.y;
    }

    public boolean isNormalized() {
        return mIsNormalized;
    }
}
