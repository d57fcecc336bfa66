/*
 * Shows a dialog-styled screen that explains family access and offers two actions: turning access
 * on for the class in the session's feed filters, or opening a help article. Enabling sends the
 * parent_access setting with value "1". On success it sets the local class flag, synchronizes the
 * session and finishes with RESULT_OK. On failure it shows the API error and keeps the screen
 * open.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class ParentAccessInfoActivity extends ToolbarBaseActivity {
    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.DISMISS_BUTTON;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_family_access_info);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dialog presentation is requested before super.onCreate and before any content view is
        // set.
        DialogUtils.showActivityAsDialog(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_access_info);
        findViewById(R.id.enable_family_access_button).setOnClickListener(v -> handleDidTapEnableFamilyAccessButton());

        findViewById(R.id.enable_family_access_learn_more_button).setOnClickListener(v -> {
            String url = "https://help.example/hc/en-us/articles/203012019-How-to-Invite-Families-to-Their-Child-s-Journal-";
            Utils.openURL(ParentAccessInfoActivity.this, url);
        });
    }

    private void handleDidTapEnableFamilyAccessButton() {
        final MaterialDialog materialDialog = DialogUtils.showLoadingDialog(
                ParentAccessInfoActivity.this, getString(R.string.processing_indicator_message), null);

        // The class comes from the feed filters, not from the session's current class object used
        // by other settings screens.
        final MCClass classObject = Session.getInstance().getFeedFilters().getClassObject();
        NetworkAdaptor.updateClassSettings(classObject.classId, "parent_access",
                "1", new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void success(SingleClassResponse result) {
                materialDialog.dismiss();
                // The local flag changes only after the server accepts, and the session is
                // synchronized so later readers of it see access enabled.
                classObject.enableParentAccess = true;
                Session.getInstance().synchronize();

                Toast.makeText(ParentAccessInfoActivity.this,
                        getString(R.string.activity_enabled_family_access_toast),
                        Toast.LENGTH_SHORT).show();
                // RESULT_OK lets the launching screen tell a successful enable apart from a plain
                // dismiss.
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // On failure only the loading dialog closes, so the user can tap enable again.
                materialDialog.dismiss();
                DialogUtils.showApiError(ParentAccessInfoActivity.this, error);
            }
        });
    }
}
