/*
 * Creates a folder (a Tag) in the session's current class, named from the text field. Tapping the
 * green check trims the name and rejects an empty one with an error on the field. Otherwise it
 * shows a loading dialog and calls NetworkAdaptor.createTag. Success shows a toast, sets RESULT_OK
 * and closes; failure shows the API error and leaves the screen open for another try.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

/**
 * Makes a new folder in the session's class from the name typed; the green check saves it.
 */
public class EditFolderActivity extends ToolbarBaseActivity {
    private EditText mFolderNameEditText;
    /**
     * Holds the latest request's callback so onDestroy can cancel it. Each save attempt replaces
     * it.
     */
    private NetworkAdaptor.APICallback<Tag> mCreateTagCallback;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.DISMISS_BUTTON;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_new_folder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_folder);
        mFolderNameEditText = findViewById(R.id.folder_name_edit_text);
        setGreenCheckToolbarRightButton(v -> createFolder());
    }

    @Override
    protected void onDestroy() {
        // The callback is null until a save has been tried, hence the check.
        if (mCreateTagCallback != null) {
            mCreateTagCallback.cancel();
        }
        super.onDestroy();
    }

    private void createFolder() {
        // Trimming first means a name of only spaces counts as empty, and "  Art  " is sent as
        // "Art".
        String name = mFolderNameEditText.getText().toString().trim();
        if (StringUtils.isEmpty(name)) {
            mFolderNameEditText.setError(getString(R.string.edit_folder_name_required));
            return;
        }
        final BaseMaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this);
        mCreateTagCallback = new NetworkAdaptor.APICallback<Tag>() {
            @Override
            public void success(Tag tag) {
                loadingDialog.dismiss();
                // The toast shows the name the server returns in tag.tagName, not the typed text.
                Toast.makeText(EditFolderActivity.this, getString(R.string.edit_folder_created_toast, tag.tagName), Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(EditFolderActivity.this, error);
            }
        };
        NetworkAdaptor.createTag(Session.getInstance().getClassObject().classId, name, mCreateTagCallback);
    }
}
