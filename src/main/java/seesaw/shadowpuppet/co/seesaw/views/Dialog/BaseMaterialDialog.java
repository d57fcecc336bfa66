package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.lang.reflect.Field;

import me.drakeet.materialdialog.MaterialDialog;

/**
 * The app's material dialog: the library's MaterialDialog with what the app adds to it, namely
 * cancelling, a coloured positive button and the views of the dialog once shown.
 */
public class BaseMaterialDialog extends MaterialDialog {
    private final Context mContext;
    private Integer mPositiveButtonColor;

    public BaseMaterialDialog(Context context) {
        super(context);
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Whether the back key and a touch outside close the dialog. The library keeps the two
     * together: its setCanceledOnTouchOutside sets both, now or when the dialog is shown.
     */
    public BaseMaterialDialog setCancellable(boolean cancellable) {
        setCanceledOnTouchOutside(cancellable);
        return this;
    }

    public MaterialDialog setPositiveButton(String text, int color, View.OnClickListener listener) {
        mPositiveButtonColor = color;
        return setPositiveButton(text, listener);
    }

    /**
     * The library makes the buttons on the first show, so the colour is applied here.
     */
    @Override
    public void show() {
        super.show();
        if (mPositiveButtonColor != null) {
            getPositiveButton().setTextColor(mPositiveButtonColor);
        }
    }

    /**
     * The library hands the listener to the platform dialog only as it builds it, on the first
     * show(); the app sets it on dialogs already shown, so it is handed on here too.
     */
    @Override
    public MaterialDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        if (getDialog() != null) {
            getDialog().setOnDismissListener(listener);
        }
        return this;
    }

    /**
     * The platform dialog the library builds on the first show(); null before it. The library
     * keeps it in a private field and has no getter.
     */
    public Dialog getDialog() {
        try {
            Field field = MaterialDialog.class.getDeclaredField("mAlertDialog");
            field.setAccessible(true);
            return (Dialog) field.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Looks in the shown dialog, content view included; null before show().
     */
    public View findViewById(int id) {
        Dialog dialog = getDialog();
        return dialog == null ? null : dialog.findViewById(id);
    }
}
