/*
 * Shows the folders (tags) of an item's class as a multiple-choice list, checked where the item
 * already has the tag. On save it sends only the folders to remove and the folders to add. Folders
 * load while the dialog is built, and save is enabled once they arrive. A successful save merges
 * the server's folders into the item, dismisses and reports the item. A failure re-enables save
 * and reports the error. mAPICallback holds whichever request started last, so dismiss can cancel
 * it.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.model.TagList;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.ActionBarSimple;

/**
 * Puts an item in the folders of its class that are checked and takes it out of the others.
 */
public class QuickEditFolderItemDialog extends BaseDialog {

    public interface EditFolderItemDialogCallback {
        void onEditFolderDialogDidUpdateItem(Item item);

        void onEditFolderDialogFailedToUpdateItem(NetworkAdaptor.Error error);
    }

    private final Item mItem;
    private final EditFolderItemDialogCallback mCallback;
    /**
     * Filled once from the fetched tags; its indexes match the list rows, and the save loop relies
     * on that.
     */
    private final List<Tag> mFolders = new ArrayList<>();
    private final ListView mListView;
    private final View mProgressView;
    private final View mSaveButton;
    /**
     * Either the folder load or the save request, whichever started last; loadFolders sets it
     * during construction.
     */
    private NetworkAdaptor.APICallback<?> mAPICallback;

    public QuickEditFolderItemDialog(Activity activity, Item item, EditFolderItemDialogCallback callback) {
        super(activity);
        mItem = item;
        mCallback = callback;
        setContentView(R.layout.dialog_quick_edit_folder);
        ActionBarSimple actionBar = findViewById(R.id.action_bar);
        actionBar.setTitle(activity.getString(R.string.dialog_item_controller_edit_folders));
        actionBar.setDismissButtonOnClickListener(v -> dismiss());
        mListView = findViewById(R.id.list_view);
        mProgressView = findViewById(R.id.progress_view);
        mSaveButton = findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(v -> save());
        loadFolders();
    }

    private void loadFolders() {
        NetworkAdaptor.APICallback<TagList> callback = new NetworkAdaptor.APICallback<TagList>() {
            @Override
            public void success(TagList response) {
                mProgressView.setVisibility(View.GONE);
                List<String> names = new ArrayList<>();
                // A response without tags yields an empty list, but save is still enabled.
                if (response.tags != null) {
                    mFolders.addAll(response.tags.objects);
                }
                for (Tag folder : mFolders) {
                    names.add(folder.tagName);
                }
                mListView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, names));
                for (int i = 0; i < mFolders.size(); i++) {
                    // A folder is checked when the item's tags hold its tagId; an item with no
                    // tags gets no checks.
                    mListView.setItemChecked(i, mItem.tags != null && mItem.tags.findObjectById(mFolders.get(i).tagId) != null);
                }
                // Enabled only after the rows exist, because save reads checked states by index
                // into mFolders.
                mSaveButton.setEnabled(true);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mProgressView.setVisibility(View.GONE);
                DialogUtils.showApiError(getContext(), error);
            }
        };
        mAPICallback = callback;
        NetworkAdaptor.getClassTags(mItem.classId, callback);
    }

    private void save() {
        Set<Tag> checked = new HashSet<>();
        for (int i = 0; i < mFolders.size(); i++) {
            if (mListView.isItemChecked(i)) {
                checked.add(mFolders.get(i));
            }
        }
        // Membership here goes through HashSet, so it uses Tag's equals and hashCode, unlike the
        // tagId lookup used for the first checks.
        Set<Tag> current = mItem.tags == null ? new HashSet<>() : new HashSet<>(mItem.tags.objects);
        // Sets.difference returns a live view, so each result is copied into its own set before
        // the request. E.g. current {A, B} and checked {B, C} give removed {A} and added {C}.
        Set<Tag> removed = new HashSet<>(Sets.difference(current, checked));
        Set<Tag> added = new HashSet<>(Sets.difference(checked, current));
        // Nothing changed, so no request is made.
        if (removed.isEmpty() && added.isEmpty()) {
            dismiss();
            return;
        }
        // Disabled so a second tap cannot start another request while this one runs.
        mSaveButton.setEnabled(false);
        mProgressView.setVisibility(View.VISIBLE);
        NetworkAdaptor.APICallback<ItemResponse> callback = new NetworkAdaptor.APICallback<ItemResponse>() {
            @Override
            public void success(ItemResponse response) {
                // Only the folder part of the server's item is merged into the local item, which
                // the caller then receives.
                ItemController.mergeItemUIElements(mItem, response.item, ItemController.UIMergeType.FOLDERS);
                // Dismiss comes before the callback, and it calls cancel on this request's
                // callback, which has just completed.
                dismiss();
                mCallback.onEditFolderDialogDidUpdateItem(mItem);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mProgressView.setVisibility(View.GONE);
                mSaveButton.setEnabled(true);
                mCallback.onEditFolderDialogFailedToUpdateItem(error);
            }
        };
        mAPICallback = callback;
        NetworkAdaptor.editItemFolderTags(mItem.itemId, removed, added, callback);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cancels the request held in mAPICallback, which loadFolders already set in the
        // constructor.
        mAPICallback.cancel();
    }
}
