/*
 * Reuses CheckableListDialog with an empty list and a row callback that does nothing, hides the
 * header's right button and adds a Done button below the list. The folders of the prompt's class
 * are fetched in the constructor. They become rows, checked where the prompt's folder ids include
 * the tag id. Done collects the tags of the selected rows and hands them, with the prompt, to the
 * callback; the dialog does not dismiss itself there. A failed fetch dismisses and shows the API
 * error.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.model.TagList;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * The folders of the activity's class as checkbox rows, checked where the activity is filed. Done
 * hands the checked folders to the callback, which saves them and dismisses the dialog.
 */
public class QuickEditFolderPromptDialog extends CheckableListDialog {

    public interface EditFolderPromptDialogCallback {
        void onEditFolderDialogDidUpdatePrompt(Prompt prompt, Set<Tag> newPromptTags);
    }

    /**
     * Keeps the Tag behind each row so Done can return tags rather than display names.
     */
    private static class FolderRowObject extends CheckableRowObject {
        private final Tag mFolder;

        FolderRowObject(Tag folder, boolean selected) {
            super(selected);
            mFolder = folder;
        }

        @Override
        public String getDisplayString() {
            return mFolder.tagName;
        }
    }

    public QuickEditFolderPromptDialog(Context context, final Prompt prompt, final EditFolderPromptDialogCallback callback) {
        // Starts with no rows, which arrive in the fetch callback. The row callback ignores taps;
        // Done reads the selection from the rows instead.
        super(context, row -> { }, new ArrayList<>());
        getDialogHeader().setTitleText(context.getString(R.string.prompts_options_edit_folders));
        getDialogHeader().setRightButtonHidden(true);

        Button doneButton = new Button(context);
        doneButton.setText(R.string.done);
        doneButton.setOnClickListener(view -> {
            Set<Tag> folders = new HashSet<>();
            // Only FolderRowObject rows are put in this adapter, so the casts hold. Before the
            // fetch ends the set stays empty.
            for (Object row : mAdapter.getItems()) {
                if (((FolderRowObject) row).isSelected()) {
                    folders.add(((FolderRowObject) row).mFolder);
                }
            }
            callback.onEditFolderDialogDidUpdatePrompt(prompt, folders);
        });
        // Added after the list, so the weighted list leaves it at the bottom.
        mContentLayout.addView(doneButton);

        NetworkAdaptor.getClassTags(prompt.classId, new NetworkAdaptor.APICallback<TagList>() {
            @Override
            public void success(TagList folderList) {
                List<String> promptFolderIds = prompt.getFolderIds();
                List<CheckableRowObject> rows = new ArrayList<>();
                if (folderList.tags != null) {
                    for (Tag folder : folderList.tags.objects) {
                        // Matches by tagId against the prompt's folder ids.
                        rows.add(new FolderRowObject(folder, promptFolderIds.contains(folder.tagId)));
                    }
                }
                mAdapter.setAdapterList(rows);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                dismiss();
                DialogUtils.showApiError(context, error);
            }
        });
    }
}
