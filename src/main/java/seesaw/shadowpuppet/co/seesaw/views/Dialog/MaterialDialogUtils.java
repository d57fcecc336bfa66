package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

public class MaterialDialogUtils {

    /**
     * A message over another dialog: the screen behind is not dimmed a second time. OK closes it,
     * then runs the listener when one is given.
     */
    public static BaseMaterialDialog showTransparentDialog(Context context, int titleResId, int messageResId,
                                                           final View.OnClickListener onOkClickListener) {
        final BaseMaterialDialog dialog = new BaseMaterialDialog(context);
        dialog.setTitle(titleResId);
        dialog.setMessage(messageResId);
        dialog.setPositiveButton(android.R.string.ok, view -> {
            dialog.dismiss();
            if (onOkClickListener != null) {
                onOkClickListener.onClick(view);
            }
        });
        dialog.show();
        dialog.getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return dialog;
    }
}
