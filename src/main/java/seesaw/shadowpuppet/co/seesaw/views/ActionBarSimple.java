/*
 * Inflates the bar's layout into itself and gives the hosting dialog two hooks: the title text and
 * the dismiss button's click listener.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;

/**
 * A dialog's bar: a close button and a title.
 */
public class ActionBarSimple extends LinearLayout {
    private TextView mTitleTextView;

    public ActionBarSimple(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflate(context, R.layout.view_action_bar_simple, this);
        // The title view is looked up once here, so the layout must contain it.
        mTitleTextView = findViewById(R.id.title_text_view);
    }

    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    public void setDismissButtonOnClickListener(OnClickListener listener) {
        // The button is looked up on each call, so the layout must contain R.id.dismiss_button.
        findViewById(R.id.dismiss_button).setOnClickListener(listener);
    }
}
