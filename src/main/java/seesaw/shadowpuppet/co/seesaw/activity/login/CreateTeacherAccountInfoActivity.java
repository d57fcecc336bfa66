/*
 * Teacher sign-up. createAccount sends the form and the accepted privacy terms to
 * NetworkAdaptor.createTeacher. Success hands the response to
 * LoginUtils.handleTeacherLoginResponse, and only a valid session then opens WelcomeActivity
 * marked as a new account and new class. Failure clears the accepted terms and shows the API
 * error.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.content.Intent;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.LoginUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

/**
 * Teacher sign-up: the backend creates the teacher with a first class and signs them in, and the
 * welcome screen then opens the new class's home.
 */
public class CreateTeacherAccountInfoActivity extends CreateAccountInfoBasicActivity {

    /**
     * Kept so onDestroy can cancel the pending sign-up; each createAccount call replaces it.
     */
    private NetworkAdaptor.APICallback<AccountLoginResponse> mCreateAccountCallback;

    @Override
    public void onDestroy() {
        if (mCreateAccountCallback != null) {
            mCreateAccountCallback.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void createAccount(String firstName, String lastName, String email, String password) {
        final BaseMaterialDialog dialog = DialogUtils.showLoadingDialog(this, getString(R.string.processing_indicator_message), null);
        // The dialog cannot be cancelled, so it stays until one of the two callbacks dismisses it.
        dialog.setCancellable(false);
        mCreateAccountCallback = new NetworkAdaptor.APICallback<AccountLoginResponse>() {
            @Override
            public void success(AccountLoginResponse response) {
                dialog.dismiss();
                LoginUtils.handleTeacherLoginResponse(CreateTeacherAccountInfoActivity.this, response);
                // handleTeacherLoginResponse may leave no valid session, and then the user stays
                // on this form.
                if (Session.getInstance().hasValidSession()) {
                    Intent intent = new Intent(CreateTeacherAccountInfoActivity.this, WelcomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("IS_NEW_ACCOUNT", true);
                    intent.putExtra("IS_NEW_CLASS", true);
                    startActivity(intent);
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // The failed attempt's acceptance is dropped; the next tap shows the dialog again
                // anyway, and accepting it sets this field anew.
                mDataProtectionRequirements = null;
                dialog.dismiss();
                DialogUtils.showApiError(CreateTeacherAccountInfoActivity.this, error);
            }
        };
        // The argument order is email, password, first name, last name, which differs from the
        // order of createAccount's parameters.
        NetworkAdaptor.createTeacher(email, password, firstName, lastName, mDataProtectionRequirements, mCreateAccountCallback);
    }

    @Override
    protected boolean requiresGDPRProtections() {
        // Every teacher sign-up passes through the privacy dialog before createTeacher.
        return true;
    }
}
