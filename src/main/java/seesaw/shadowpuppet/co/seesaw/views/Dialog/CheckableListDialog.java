/*
 * Builds a title-less dialog in code: a vertical layout holding a DialogHeaderLayout whose left
 * button dismisses, then a RecyclerView whose CheckableListAdapter gets the caller's rows and
 * callback. Subclasses use the protected layout and adapter to add views below the list or to
 * replace the rows once they load. Each show() sizes the window from a scale resource, so the size
 * follows the screen as it is at that moment.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.CheckableListAdapter;
import seesaw.shadowpuppet.co.seesaw.views.DialogHeaderLayout;

/**
 * A dialog with a header and a list of checkbox rows; a tap toggles a row and tells the callback.
 * The header's left button closes it.
 */
public class CheckableListDialog extends Dialog {

    /**
     * Adds nothing to the adapter's callback type; it gives callers of this dialog a type of its
     * own to implement.
     */
    public interface CheckableDialogCallback extends CheckableListAdapter.DialogCallback<CheckableRowObject> {
    }

    private final DialogHeaderLayout mDialogHeader;
    protected final LinearLayout mContentLayout;
    protected final CheckableListAdapter mAdapter;

    public CheckableListDialog(Context context, CheckableDialogCallback callback, List<CheckableRowObject> rowObjects) {
        super(context);
        // Must come before setContentView, because Android accepts window features only before the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mContentLayout = new LinearLayout(context);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);

        mDialogHeader = new DialogHeaderLayout(context);
        mDialogHeader.setLeftButtonClickListener(view -> dismiss());
        mContentLayout.addView(mDialogHeader);

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new CheckableListAdapter(callback, rowObjects);
        recyclerView.setAdapter(mAdapter);
        // Height 0 with weight 1 makes the list take whatever height the header and any later
        // views leave. Rows then scroll instead of pushing those views off the window.
        mContentLayout.addView(recyclerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(mContentLayout);
    }

    public DialogHeaderLayout getDialogHeader() {
        return mDialogHeader;
    }

    /**
     * Takes the share of the screen that R.dimen.full_screen_dialog_size gives, e.g. after a
     * rotation.
     */
    public void configureSize() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        TypedValue scaleValue = new TypedValue();
        getContext().getResources().getValue(R.dimen.full_screen_dialog_size, scaleValue, true);
        float scale = scaleValue.getFloat();
        // Both sides use the same scale and are truncated to whole pixels; e.g. a scale of 0.9 on
        // a 1080 by 1920 screen gives 972 by 1728.
        getWindow().setLayout((int) (metrics.widthPixels * scale), (int) (metrics.heightPixels * scale));
    }

    @Override
    public void show() {
        super.show();
        // Runs on every show, so the metrics are the current ones; after a rotation the width and
        // height swap and the window follows.
        configureSize();
    }
}
