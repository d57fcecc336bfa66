package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;

/**
 * A text field ruled like a notebook page: a line under every text line, down to the bottom of the
 * view.
 */
public class NoteBookEditText extends AppCompatEditText {
    private final Paint mLinePaint = new Paint();

    public NoteBookEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mLinePaint.setColor(ContextCompat.getColor(context, R.color.light_grey_color));
        mLinePaint.setStrokeWidth(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int lineHeight = getLineHeight();
        int bottom = Math.max(getHeight(), getLineCount() * lineHeight + getPaddingTop());
        // The first rule sits on the first line's baseline; the rest follow one line height apart.
        int baseline = getLineBounds(0, null);
        for (int y = baseline + 2; y < bottom; y += lineHeight) {
            canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, mLinePaint);
        }
        super.onDraw(canvas);
    }
}
