package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's builder for platform alert dialogs (lists of items, pickers, plain messages).
 */
public class AlertDialogBuilder extends AlertDialog.Builder {

    public AlertDialogBuilder(Context context) {
        super(context);
    }
}
