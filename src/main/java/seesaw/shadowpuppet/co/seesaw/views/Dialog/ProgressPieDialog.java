package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A dialog with a message and a pie that fills as the work goes on. It can't be cancelled; the
 * caller dismisses it when the work ends.
 */
public class ProgressPieDialog extends BaseMaterialDialog {
    private float mProgress;
    private final View mPieView;

    public ProgressPieDialog(Context context, String message) {
        super(context);
        setTitle(message);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPieView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                float radius = Math.min(getWidth(), getHeight()) / 2f;
                float centerX = getWidth() / 2f;
                float centerY = getHeight() / 2f;
                paint.setColor(Color.LTGRAY);
                canvas.drawCircle(centerX, centerY, radius, paint);
                paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
                canvas.drawArc(centerX - radius, centerY - radius, centerX + radius, centerY + radius,
                        -90, 360 * mProgress, true, paint);
            }
        };
        int size = Math.round(64 * context.getResources().getDisplayMetrics().density);
        mPieView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        setContentView(mPieView);
        setCancellable(false);
    }

    /**
     * The fraction done, from 0 to 1.
     */
    public void setProgress(float progress) {
        mProgress = Math.max(0, Math.min(1, progress));
        mPieView.invalidate();
    }
}
