/*
 * Shows a prompt in a PromptViewLayout inside a ScrollView, in a title-less dialog that a tap
 * outside cancels. On dismiss the layout is told to prepareForReuse. When fullScreen is set,
 * show() stretches the window to match its parent.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ScrollView;

import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/**
 * Shows an activity (its instructions) over the screen that responds to it; a tap outside closes
 * it. fullScreen makes it take the whole window.
 */
public class PromptPreviewDialog extends Dialog {

    private final boolean mFullScreen;

    public PromptPreviewDialog(Context context, Prompt prompt, PromptViewLayout.ViewMode viewMode) {
        // Without the flag the window keeps the dialog's default size.
        this(context, prompt, viewMode, false);
    }

    public PromptPreviewDialog(Context context, Prompt prompt, PromptViewLayout.ViewMode viewMode, boolean fullScreen) {
        super(context);
        mFullScreen = fullScreen;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final PromptViewLayout promptViewLayout = new PromptViewLayout(context);
        promptViewLayout.setPromptAndViewMode(prompt, viewMode);
        ScrollView scrollView = new ScrollView(context);
        // The scroll view lets instructions taller than the window scroll instead of being cut
        // off.
        scrollView.addView(promptViewLayout);
        setContentView(scrollView);

        setCanceledOnTouchOutside(true);
        // Also runs when an outside tap cancels the dialog, because a cancelled Dialog is
        // dismissed.
        setOnDismissListener(dialog -> promptViewLayout.prepareForReuse());
    }

    @Override
    public void show() {
        super.show();
        if (mFullScreen) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
