package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;

/**
 * The live waveform of a recording: one bar per amplitude reported, newest on the right, scrolling
 * left once the view is full. Bars are scaled against the loudest amplitude so far, so any unit
 * of amplitude draws the same.
 */
public class WaveformView extends View {
    private static final int BAR_WIDTH_DP = 3;
    private static final int BAR_GAP_DP = 2;

    private final List<Float> mAmplitudes = new ArrayList<>();
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mBarWidth;
    private final int mBarStep;
    private float mMaxAmplitude;

    public WaveformView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mBarWidth = DimensionUtils.dpToPixels(context, BAR_WIDTH_DP);
        mBarStep = mBarWidth + DimensionUtils.dpToPixels(context, BAR_GAP_DP);
        mBarPaint.setColor(ContextCompat.getColor(context, R.color.blue_color));
    }

    public void addAmplitude(float amplitude) {
        mAmplitudes.add(Math.abs(amplitude));
        mMaxAmplitude = Math.max(mMaxAmplitude, Math.abs(amplitude));
        // Only as many bars as fit are kept.
        int maxBars = Math.max(1, getWidth() / mBarStep);
        while (mAmplitudes.size() > maxBars) {
            mAmplitudes.remove(0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float right = getWidth();
        for (int i = mAmplitudes.size() - 1; i >= 0; i--) {
            float fraction = mMaxAmplitude > 0 ? mAmplitudes.get(i) / mMaxAmplitude : 0;
            // Silence still draws a one-pixel line.
            float halfHeight = Math.max(0.5f, fraction * centerY);
            canvas.drawRect(right - mBarWidth, centerY - halfHeight, right, centerY + halfHeight, mBarPaint);
            right -= mBarStep;
        }
    }
}
