package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import seesaw.shadowpuppet.co.seesaw.R;

/**
 * A dialog without a title that takes most of the screen (the share R.dimen.full_screen_dialog_size
 * gives), sized again when shown and when its host's configuration changes.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }

    public void configureSize() {
        TypedValue share = new TypedValue();
        getContext().getResources().getValue(R.dimen.full_screen_dialog_size, share, true);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * share.getFloat());
        params.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * share.getFloat());
        getWindow().setAttributes(params);
    }

    @Override
    public void show() {
        super.show();
        configureSize();
    }
}
