/*
 * Shows and changes one class's family-access setting and its family counts. onCreate picks the
 * class object and draws it at once from what it already holds, then asks the server for fresh
 * class info. Both that reload and a tap on the access row end in didUpdateClass. didUpdateClass
 * merges the server's class into the held object, mirrors it into the session class when the ids
 * match, and redraws. showClass reads only the held object, so the checkbox changes only after the
 * server answers.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

/**
 * A class's families: whether family access is on (tapping the row turns it on or off), how many
 * families are connected and how many wait for approval. The class comes from CLASS_KEY_OVERRIDE
 * when present, else from the session.
 */
public class ManageParentsActivity extends ToolbarBaseActivity {
    private MCClass mClassObject;
    private CheckBox mFamilyAccessCheckBox;
    private TextView mFamiliesConnectedLabel;
    private TextView mPendingParentsLabel;
    /**
     * Kept so that onDestroy can cancel the reload request.
     */
    private NetworkAdaptor.APICallback<MCClass> mReloadCallback;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_manage_parents);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_parents);

        if (getIntent().hasExtra(Constants.CLASS_KEY_OVERRIDE)) {
            mClassObject = (MCClass) getIntent().getSerializableExtra(Constants.CLASS_KEY_OVERRIDE);
        } else {
            mClassObject = Session.getInstance().getClassObject();
        }

        mFamilyAccessCheckBox = findViewById(R.id.family_access_toggle);
        mFamiliesConnectedLabel = findViewById(R.id.families_connected_label);
        mPendingParentsLabel = findViewById(R.id.pending_parents_label);
        // The tap asks for the opposite of the held state, not of the checkbox. For example, with
        // access on it sends "0", and the box stays checked until the server's class comes back.
        findViewById(R.id.family_access_container).setOnClickListener(v -> setFamilyAccess(!mClassObject.enableParentAccess));

        // The screen is drawn first from the class already in hand, so it isn't blank while reload
        // runs.
        showClass();
        reload();
    }

    @Override
    protected void onDestroy() {
        if (mReloadCallback != null) {
            mReloadCallback.cancel();
        }
        super.onDestroy();
    }

    private void reload() {
        mReloadCallback = new NetworkAdaptor.APICallback<MCClass>() {
            @Override
            public void success(MCClass result) {
                didUpdateClass(result);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(ManageParentsActivity.this, error);
            }
        };
        NetworkAdaptor.getClassInfo(mClassObject.classId, mReloadCallback);
    }

    private void setFamilyAccess(boolean isEnabled) {
        final BaseMaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this);
        // The value goes as the string "1" or "0". The response carries the whole updated class,
        // which the screen then shows. The loading dialog is dismissed on both paths.
        NetworkAdaptor.updateClassSettings(mClassObject.classId, "parent_access", isEnabled ? "1" : "0", new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void success(SingleClassResponse response) {
                loadingDialog.dismiss();
                didUpdateClass(response.classObject);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(ManageParentsActivity.this, error);
            }
        });
    }

    /**
     * Keeps the session's copy in step when this is the session's class.
     */
    private void didUpdateClass(MCClass result) {
        // The call merges rather than replaces, so mClassObject keeps pointing at the same
        // instance, which may be the session's own.
        mClassObject.mergeClass(result);
        MCClass sessionClass = Session.getInstance().getClassObject();
        // When the held object is a different instance from the session's class with the same id,
        // the session's class is merged as well. When it is the same instance, the first merge
        // already covered it. synchronize runs in both cases.
        if (sessionClass != null && sessionClass.classId.equals(mClassObject.classId)) {
            if (sessionClass != mClassObject) sessionClass.mergeClass(result);
            Session.getInstance().synchronize();
        }
        showClass();
    }

    private void showClass() {
        mFamilyAccessCheckBox.setChecked(mClassObject.enableParentAccess);
        mFamiliesConnectedLabel.setText(getString(R.string.manage_parents_families_connected, mClassObject.numFamilesConnected));
        mPendingParentsLabel.setText(getString(R.string.manage_parents_pending, mClassObject.pendingParentsSignupCount));
        // A pending count of 0 hides the line entirely. For example, 2 pending shows the line with
        // the number 2.
        mPendingParentsLabel.setVisibility(mClassObject.pendingParentsSignupCount > 0 ? View.VISIBLE : View.GONE);
    }
}
