package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import seesaw.shadowpuppet.co.seesaw.R;

/**
 * The countdown over the camera preview before a student's photo is taken: "Hold still… 3", 2, 1,
 * then the given action runs, unless cancel() came first or the activity is finishing.
 */
public class HoldStillLayout extends FrameLayout {
    private static final int COUNTDOWN_SECONDS = 3;
    private static final long TICK_MS = 1000;

    private final TextView mCountdownTextView;
    private Activity mActivity;
    private Function0<Unit> mOnFinished;
    private int mSecondsLeft;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mSecondsLeft--;
            if (mSecondsLeft > 0) {
                showSecondsLeft();
                postDelayed(this, TICK_MS);
                return;
            }
            Function0<Unit> onFinished = mOnFinished;
            Activity activity = mActivity;
            cancel();
            if (!activity.isFinishing()) {
                onFinished.invoke();
            }
        }
    };

    public HoldStillLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // A dimmed overlay so the count reads over the preview.
        setBackgroundColor(Color.argb(96, 0, 0, 0));
        mCountdownTextView = new TextView(context);
        mCountdownTextView.setTextColor(Color.WHITE);
        mCountdownTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        addView(mCountdownTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Starts the countdown again from the beginning; a countdown already running is dropped.
     */
    public void startTimer(Activity activity, Function0<Unit> onFinished) {
        cancel();
        mActivity = activity;
        mOnFinished = onFinished;
        mSecondsLeft = COUNTDOWN_SECONDS;
        showSecondsLeft();
        postDelayed(mTick, TICK_MS);
    }

    public void cancel() {
        removeCallbacks(mTick);
        mActivity = null;
        mOnFinished = null;
    }

    private void showSecondsLeft() {
        mCountdownTextView.setText(getContext().getString(R.string.hold_still_countdown, mSecondsLeft));
    }
}
