/*
 * Builds the walkthrough's alert dialog and tells the host activity when the user closes it.
 */
package seesaw.shadowpuppet.co.seesaw.walkthroughs.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.walkthroughs.presenter.Walkthrough;

/**
 * A walkthrough's dialog. Closing it, by its button or by cancelling, tells the host activity (a
 * WalkthroughView); a dialog only taken down with its recreated activity does not.
 */
public class WalkthroughDialogFragment extends DialogFragment {

    private static final String ARG_TYPE = "walkthrough_type";

    public static WalkthroughDialogFragment newInstance(Walkthrough.WalkthroughType type) {
        WalkthroughDialogFragment fragment = new WalkthroughDialogFragment();
        Bundle args = new Bundle();
        // The type is kept by its enum name in the arguments Bundle, which the framework restores
        // along with the fragment.
        args.putString(ARG_TYPE, type.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title and message are the family ones, whatever type was passed.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.walkthrough_family_title)
                .setMessage(R.string.walkthrough_family_message)
                .setPositiveButton(R.string.walkthrough_got_it, (dialog, which) -> notifyDismissed())
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyDismissed();
    }

    private void notifyDismissed() {
        // The host is checked when the dialog closes: an activity that is not a WalkthroughView,
        // or a null activity after detaching, gets no call.
        if (getActivity() instanceof WalkthroughView) {
            ((WalkthroughView) getActivity()).onDismissWalkthrough();
        }
    }
}
