/*
 * Loads the tags of the session's current class into a list of folder names and reports the tapped
 * folder. In teacher sessions a create-folder row follows the folders, and a tap on it calls a
 * separate callback. The request starts in the constructor and is kept so dismiss can cancel it. A
 * failure hides the spinner and shows the API error but leaves the dialog open.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.model.TagList;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.ActionBarSimple;

/**
 * Lists the folders of the session's class to pick one; teachers also get a row that creates a
 * folder.
 */
public class SelectFolderDialog extends BaseDialog {

    public interface SelectFolderDialogCallbacks {
        void onSelectFolderDialogDidTapFolder(Tag tag);

        void onSelectFolderDialogDidTapCreateFolder();
    }

    private final SelectFolderDialogCallbacks mCallbacks;
    /**
     * In list order: positions below its size are folders, and any later position is the create
     * row.
     */
    private final List<Tag> mFolders = new ArrayList<>();
    private final ListView mListView;
    private final View mProgressView;
    private NetworkAdaptor.APICallback<TagList> mAPICallback;

    public SelectFolderDialog(Context context, SelectFolderDialogCallbacks callbacks) {
        super(context);
        mCallbacks = callbacks;
        setContentView(R.layout.dialog_student_picker);
        ActionBarSimple actionBar = findViewById(R.id.action_bar);
        actionBar.setTitle(context.getString(R.string.dialog_select_folder_title));
        actionBar.setDismissButtonOnClickListener(v -> dismiss());
        mProgressView = findViewById(R.id.progress_view);
        mListView = findViewById(R.id.list_view);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // E.g. with three folders in a teacher session, positions 0 to 2 are folders and 3 is
            // the create row; other sessions have no row 3.
            if (position < mFolders.size()) {
                mCallbacks.onSelectFolderDialogDidTapFolder(mFolders.get(position));
            } else {
                mCallbacks.onSelectFolderDialogDidTapCreateFolder();
            }
        });
        loadFolders();
    }

    private void loadFolders() {
        mAPICallback = new NetworkAdaptor.APICallback<TagList>() {
            @Override
            public void success(TagList response) {
                mProgressView.setVisibility(View.GONE);
                List<String> rows = new ArrayList<>();
                if (response.tags != null) {
                    // No tags gives an empty list, and teachers still get the create row.
                    mFolders.addAll(response.tags.objects);
                }
                for (Tag folder : mFolders) {
                    rows.add(folder.tagName);
                }
                // The session is checked when the response arrives, not when the dialog is built.
                if (Session.getInstance().isTeacherSession()) {
                    rows.add(getContext().getString(R.string.dialog_select_folder_create));
                }
                // Until this runs the list has no adapter, so there is nothing to tap.
                mListView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mProgressView.setVisibility(View.GONE);
                DialogUtils.showApiError(getContext(), error);
            }
        };
        // The class comes from the session, not from the caller.
        MCClass classObject = Session.getInstance().getClassObject();
        NetworkAdaptor.getClassTags(classObject.classId, mAPICallback);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cancels the request callback that loadFolders set in the constructor.
        mAPICallback.cancel();
    }
}
