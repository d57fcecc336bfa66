package seesaw.shadowpuppet.co.seesaw.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import seesaw.shadowpuppet.co.seesaw.R;

/**
 * Base of the legacy app's screens without a toolbar. A screen slides in and out as its starter
 * asks (intent extra ANIMATION_TYPE) or else as its getDefaultAnimationType says.
 */
public class BaseActivity extends AppCompatActivity {
    public static final String ANIMATION_TYPE = "ANIMATION_TYPE";
    public static final int ANIMATION_TYPE_DEFAULT = 0;
    /**
     * Slides in from the right and back out to the right.
     */
    public static final int ANIMATION_TYPE_PUSH = 1;

    protected int getDefaultAnimationType() {
        return ANIMATION_TYPE_DEFAULT;
    }

    private int getAnimationType() {
        return getIntent().getIntExtra(ANIMATION_TYPE, getDefaultAnimationType());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getAnimationType() == ANIMATION_TYPE_PUSH) {
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (getAnimationType() == ANIMATION_TYPE_PUSH) {
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }
}
