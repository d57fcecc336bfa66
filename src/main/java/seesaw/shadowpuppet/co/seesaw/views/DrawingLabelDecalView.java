/*
 * Draws a text label from the default DrawingLabelDecalDescription for the context: a rounded
 * background, filled only for the colour background type, an optional border stroke, and the text
 * centred both ways. The paddings are half the description's offsets and size the view around the
 * measured text. The getters read back the text, the paddings and the style fields. getCenter
 * gives the view's middle in its parent's coordinates.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalDescription;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalStyle;
import seesaw.shadowpuppet.co.seesaw.model.PointAPIObject;

/**
 * A text label laid on a drawing: the text in its font and colour on a rounded background, with
 * an optional border. It starts from the default label description; its getters give back what a
 * description is built from (paddings are half the description's offsets).
 */
public class DrawingLabelDecalView extends View {
    private String mText;
    private DrawingLabelDecalStyle mStyle;
    private float mBackgroundPaddingStart;
    private float mTextPaddingStart;
    private float mTextPaddingTop;

    /**
     * Set up once in the constructor from the style; measuring and drawing both read it, so the
     * size fits the drawn text.
     */
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Used for both fill and stroke, so each use sets its style, width and colour first.
     */
    private final Paint mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mShapeRect = new RectF();

    public DrawingLabelDecalView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        DrawingLabelDecalDescription description = DrawingLabelDecalDescription.getDefaultDrawingLabelDecalDescription(context);
        mText = description.text;
        mStyle = description.style;
        // Halved here, so these fields are per side; onMeasure doubles them back.
        mBackgroundPaddingStart = description.getWidthPadding() / 2;
        mTextPaddingStart = description.getWidthOffset() / 2;
        mTextPaddingTop = description.getHeightOffset() / 2;

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mStyle.textFontSize);
        mTextPaint.setColor(mStyle.getTextColor());
        mTextPaint.setTypeface(DrawingLabelDecalStyle.getFontFromFontName(context, mStyle.textFontName));
    }

    /**
     * Colours as the CSS strings the server keeps, e.g. opaque white is "#FFFFFF"; alpha is dropped.
     */
    public static String getColorHexStringFromColor(int color) {
        // Masks off the alpha byte and pads to six hex digits; e.g. 0x80FF0000 gives "#FF0000" and
        // 0xFF0000FF gives "#0000FF".
        return String.format("#%06X", color & 0xFFFFFF);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        // Padding is added on both sides; e.g. text 100 px wide with background padding 4 and text
        // padding 6 gives 100 + 2 × 10 = 120.
        float width = mTextPaint.measureText(mText) + 2 * (mBackgroundPaddingStart + mTextPaddingStart);
        // ascent is negative, so descent minus ascent is the full line height.
        float height = metrics.descent - metrics.ascent + 2 * mTextPaddingTop;
        // ceil keeps fractional pixels from clipping the text, and resolveSize keeps the wanted
        // size unless the parent's spec limits it.
        setMeasuredDimension(resolveSize((int) Math.ceil(width), widthMeasureSpec),
                resolveSize((int) Math.ceil(height), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so insetting the rect by half the border width keeps
        // the whole border inside the view; e.g. width 4 insets 2 px on each side.
        float inset = mStyle.borderEnabled ? mStyle.borderWidth / 2 : 0;
        mShapeRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Only the colour type is filled; other background types get no fill from this view.
        if (mStyle.backgroundType == DrawingLabelDecalStyle.BackgroundType.COLOR) {
            mShapePaint.setStyle(Paint.Style.FILL);
            mShapePaint.setColor(mStyle.getBackgroundColor());
            canvas.drawRoundRect(mShapeRect, mStyle.borderCornerRadius, mStyle.borderCornerRadius, mShapePaint);
        }
        if (mStyle.borderEnabled) {
            mShapePaint.setStyle(Paint.Style.STROKE);
            mShapePaint.setStrokeWidth(mStyle.borderWidth);
            mShapePaint.setColor(mStyle.getBorderColor());
            canvas.drawRoundRect(mShapeRect, mStyle.borderCornerRadius, mStyle.borderCornerRadius, mShapePaint);
        }
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        // Places the baseline so the middle of the ascent-to-descent span sits at the view's
        // middle. E.g. height 40, ascent −30, descent 8: 20 − (−30 + 8) / 2 = 31.
        float baseline = getHeight() / 2f - (metrics.ascent + metrics.descent) / 2;
        // x is the view's centre because the text paint aligns to CENTER.
        canvas.drawText(mText, getWidth() / 2f, baseline, mTextPaint);
    }

    public PointAPIObject getCenter() {
        // getX and getY include translation, so the point is where the label currently appears in
        // its parent.
        return new PointAPIObject(getX() + getWidth() / 2f, getY() + getHeight() / 2f);
    }

    public String getText() {
        return mText;
    }

    public float getBackgroundPaddingStart() {
        return mBackgroundPaddingStart;
    }

    public float getTextPaddingStart() {
        return mTextPaddingStart;
    }

    public float getTextPaddingTop() {
        return mTextPaddingTop;
    }

    public float getTextSize() {
        return mStyle.textFontSize;
    }

    public String getFontName() {
        return mStyle.textFontName;
    }

    public String getTextColorString() {
        // The style's stored CSS strings are returned, not values rebuilt from the paints.
        return mStyle.textColorCSSString;
    }

    public boolean isBorderEnabled() {
        return mStyle.borderEnabled;
    }

    public float getBorderWidth() {
        return mStyle.borderWidth;
    }

    public String getBorderColorHexString() {
        return mStyle.borderColorCSSString;
    }

    public float getCornerRadius() {
        return mStyle.borderCornerRadius;
    }

    public DrawingLabelDecalStyle.BackgroundType getBackgroundType() {
        return mStyle.backgroundType;
    }

    public String getBackgroundColorString() {
        return mStyle.backgroundColorCSSString;
    }

    public String getBackgroundPatternUrl() {
        return mStyle.backgroundPatternUrl;
    }

    public String getBackgroundPatternID() {
        return mStyle.backgroundPatternId;
    }
}
