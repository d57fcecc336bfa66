package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;

/**
 * The prompt library's collections as checkbox rows, checked where they hold the activity the
 * dialog is for.
 */
public class CollectionsCheckableDialog extends CheckableListDialog {

    private final String mPromptId;

    public CollectionsCheckableDialog(Context context, CheckableDialogCallback callback, List<CheckableRowObject> collectionRows, String promptId) {
        super(context, callback, collectionRows);
        mPromptId = promptId;
    }

    /**
     * The activity a checked or unchecked collection is to gain or lose.
     */
    public String getPromptId() {
        return mPromptId;
    }
}
