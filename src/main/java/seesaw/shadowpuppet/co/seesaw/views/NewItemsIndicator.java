package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The button over the feed that says new posts are waiting; the feed sets its text and what a
 * tap does. It fades in and out.
 */
public class NewItemsIndicator extends AppCompatButton {
    private static final long FADE_DURATION_MS = 250;

    public NewItemsIndicator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void showNewItemsButton() {
        // A fade-out still running is stopped, so its end does not hide the button again.
        animate().cancel();
        if (getVisibility() != VISIBLE) {
            setAlpha(0f);
            setVisibility(VISIBLE);
        }
        animate().alpha(1f).setDuration(FADE_DURATION_MS);
    }

    public void hideNewItemsButton() {
        animate().cancel();
        if (getVisibility() != VISIBLE) {
            return;
        }
        animate().alpha(0f).setDuration(FADE_DURATION_MS).withEndAction(() -> setVisibility(GONE));
    }
}
