/*
 * Gives the dialog a vertical LinearLayout as its custom view and appends a full-width button to
 * it for each addButton call, in call order. create is overridden to keep the dialog it builds, so
 * that a button's click handler can dismiss that dialog before running the caller's listener.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A platform alert dialog that lists actions as buttons, one under the other. A tap closes the
 * dialog, then runs the button's listener.
 */
public class AlertDialogWithButtonsBuilder extends AlertDialog.Builder {
    private final LinearLayout mButtonsLayout;
    /**
     * Filled in by create; while it is null, a tap only runs the listener.
     */
    private AlertDialog mDialog;

    public AlertDialogWithButtonsBuilder(Context context) {
        super(context);
        mButtonsLayout = new LinearLayout(context);
        mButtonsLayout.setOrientation(LinearLayout.VERTICAL);
        setView(mButtonsLayout);
    }

    public AlertDialogWithButtonsBuilder addButton(String title, final View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(title);
        // Dismissing first means the listener runs after the dialog is closing, so it can open
        // another dialog or screen.
        button.setOnClickListener(view -> {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            listener.onClick(view);
        });
        // MATCH_PARENT width stretches each button across the dialog; WRAP_CONTENT keeps its
        // height to its text.
        mButtonsLayout.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return this;
    }

    @Override
    public AlertDialog create() {
        mDialog = super.create();
        return mDialog;
    }
}
