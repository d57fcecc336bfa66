package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import seesaw.shadowpuppet.co.seesaw.R;

/**
 * Stands in for content that failed to load: the network error message and a retry button whose
 * listener the screen sets.
 */
public class CannotConnectToServerErrorView extends LinearLayout {
    public Button retryButton;

    public CannotConnectToServerErrorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        inflate(context, R.layout.view_cannot_connect_to_server_error, this);
        retryButton = findViewById(R.id.retry_button);
    }
}
