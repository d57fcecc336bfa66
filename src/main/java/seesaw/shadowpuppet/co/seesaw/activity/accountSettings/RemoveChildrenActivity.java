/*
 * Lists the children of the session's person. Tapping one asks for confirmation, then sends a
 * remove request by personId. On success the child is dropped from both the session and the
 * adapter, which keeps the list in step with the session. A failure leaves both as they were and
 * shows an error.
 */
package seesaw.shadowpuppet.co.seesaw.activity.accountSettings;

import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.PeopleListAdapter;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

/**
 * Lists the parent's children; tapping one and confirming unlinks that child from the account.
 */
public class RemoveChildrenActivity extends ToolbarBaseActivity {

    private PeopleListAdapter mAdapter;
    /**
     * Holds the latest remove request, which onDestroy cancels; each new removal replaces the
     * field.
     */
    private NetworkAdaptor.APICallback<EmptyResponse> mCallback;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.remove_children_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_children);
        ListView listView = findViewById(R.id.remove_children_list_view);
        // The adapter gets its own copy of the children list, so removing a row touches only the
        // copy. The session is updated separately, on success.
        mAdapter = new PeopleListAdapter(this, new ArrayList<>(Session.getInstance().getPerson().getFamilyChildrenList().objects));
        listView.setAdapter(mAdapter);
        // Positions map straight to adapter items because this list has no header rows.
        listView.setOnItemClickListener((parent, view, position, id) -> confirmRemoveChild(mAdapter.getItem(position)));
    }

    @Override
    protected void onDestroy() {
        if (mCallback != null) {
            mCallback.cancel();
        }
        super.onDestroy();
    }

    private void confirmRemoveChild(final Person child) {
        final BaseMaterialDialog dialog = new BaseMaterialDialog(this);
        // The child's display name fills a placeholder in both the title and the message.
        dialog.setTitle(getString(R.string.remove_children_dialog_title, child.getDisplayName()));
        dialog.setMessage(getString(R.string.remove_children_dialog_message, child.getDisplayName()));
        dialog.setNegativeButton(getString(R.string.cancel), v -> dialog.dismiss());
        dialog.setPositiveButton(getString(R.string.remove_children_dialog_confirm), v -> {
            dialog.dismiss();
            removeChild(child);
        });
        dialog.show();
    }

    private void removeChild(final Person child) {
        // Shown while the request runs and dismissed on either outcome.
        final BaseMaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this);
        mCallback = new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
                loadingDialog.dismiss();
                // The session and the adapter change only after the backend confirms the removal.
                Session.getInstance().removeChild(child);
                mAdapter.remove(child);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(RemoveChildrenActivity.this, error);
            }
        };
        NetworkAdaptor.removeChild(child.personId, mCallback);
    }
}
