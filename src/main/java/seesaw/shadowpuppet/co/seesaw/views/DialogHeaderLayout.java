package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import seesaw.shadowpuppet.co.seesaw.R;

/**
 * The title bar of the app's list dialogs: a close button on the left, the title, an image button
 * on the right and a border underneath; each part can be hidden.
 */
public class DialogHeaderLayout extends LinearLayout {
    private TextView mTitleTextView;
    private ImageButton mRightButton;

    public DialogHeaderLayout(Context context) {
        this(context, null);
    }

    public DialogHeaderLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_dialog_header, this);
        mTitleTextView = findViewById(R.id.dialog_header_title_text_view);
        mRightButton = findViewById(R.id.dialog_header_right_button);
    }

    public void setTitleText(String title) {
        mTitleTextView.setText(title);
    }

    public void setLeftButtonClickListener(OnClickListener listener) {
        findViewById(R.id.dialog_header_left_button).setOnClickListener(listener);
    }

    public void setLeftButtonHidden(boolean hidden) {
        findViewById(R.id.dialog_header_left_button).setVisibility(hidden ? INVISIBLE : VISIBLE);
    }

    public void setRightButtonHidden(boolean hidden) {
        mRightButton.setVisibility(hidden ? INVISIBLE : VISIBLE);
    }

    /**
     * Shows the drawable tinted with the colour, e.g. a blue add button.
     */
    public void setRightButtonImage(int drawableResId, int colorResId) {
        Context context = getContext();
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableResId).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorResId));
        mRightButton.setImageDrawable(drawable);
        setRightButtonHidden(false);
    }

    public void setBorderHidden(boolean hidden) {
        findViewById(R.id.dialog_header_border).setVisibility(hidden ? GONE : VISIBLE);
    }
}
