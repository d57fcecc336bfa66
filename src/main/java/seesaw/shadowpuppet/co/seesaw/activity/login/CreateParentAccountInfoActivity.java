/*
 * Completes parent sign-up by sending the entered name, email and password, together with the
 * wrapper's class, selected child and QR code, to the create-parent endpoint. If the server does
 * not require approval, the app logs in straight away with the same credentials, and one
 * uncancellable loading dialog spans both requests. If approval is pending, it shows a notice
 * instead. Both paths end by starting WelcomeActivity marked as a new account.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CreateParentResponse;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.CreateParentAccountWrapper;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FirebaseUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

public class CreateParentAccountInfoActivity extends CreateAccountInfoBasicActivity {

    private CreateParentAccountWrapper mWrapper;

    // API Callbacks
    private NetworkAdaptor.APICallback<CreateParentResponse> mCreateAccountCallback;
    /**
     * Both callbacks are kept so onDestroy can cancel whichever request is still in flight.
     */
    private NetworkAdaptor.APICallback<AccountLoginResponse> mLoginCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWrapper = (CreateParentAccountWrapper) getIntent().getSerializableExtra("CreateParentAccountWrapperKey");
    }

    @Override
    public void onDestroy() {
        // Pending requests are cancelled before super.onDestroy.
        if (mCreateAccountCallback != null) {
            mCreateAccountCallback.cancel();
        }
        if (mLoginCallback != null) {
            mLoginCallback.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void createAccount(final String firstName, final String lastName, final String email, final String password) {
        final BaseMaterialDialog materialDialog = DialogUtils.showLoadingDialog(CreateParentAccountInfoActivity.this, getString(R.string.processing_indicator_message), null);
        // No cancel action is given and cancelling is disabled, so the user cannot back out while
        // the account is being created or logged in.
        materialDialog.setCancellable(false);

        mCreateAccountCallback = new NetworkAdaptor.APICallback<CreateParentResponse>() {
            @Override
            public void success(CreateParentResponse createParentResponse) {
                // The walkthrough flag and the analytics event are recorded before branching, so
                // both the approval and login paths get them.
                AppConfig.getInstance().storeShouldShowNewFamilyUserWalkthrough(true);
                FirebaseUtils.logBasicEvent(CreateParentAccountInfoActivity.this, "parent_account_created");

                if (createParentResponse.needApproval) {
                    // Only the approval branch dismisses the dialog here; the other branch hands
                    // it to login, which dismisses it when that request ends.
                    materialDialog.dismiss();
                    final BaseMaterialDialog dialog = new BaseMaterialDialog(CreateParentAccountInfoActivity.this);
                    dialog.setTitle(getString(R.string.success));
                    dialog.setMessage(getString(R.string.dialog_message_teacher_approve_account));
                    dialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            startHomeActivity();
                        }
                    });
                    dialog.show();
                } else {
                    // now let's log in
                    login(email, password, materialDialog);
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // The protection data sent with this attempt is discarded on failure.
                mDataProtectionRequirements = null;
                materialDialog.dismiss();
                DialogUtils.showApiError(CreateParentAccountInfoActivity.this, error);
            }
        };

        // mSelectedChild must already be set by the scanner or chooser screen, or personId cannot
        // be read.
        NetworkAdaptor.createParent(email, password, firstName, lastName, mWrapper.mcClass.classId, mWrapper.mSelectedChild.personId, mWrapper.mQRCode, mDataProtectionRequirements,
                mCreateAccountCallback);
    }

    @Override
    protected boolean requiresGDPRProtections() {
        // Parent sign-up always asks the base class for GDPR protections.
        return true;
    }

    /**
     * Logs in with the role string "parent", and on success stores the session as a PARENT session
     * before leaving.
     */
    private void login(String email, String password, final me.drakeet.materialdialog.MaterialDialog materialDialog) {
        mLoginCallback = new NetworkAdaptor.APICallback<AccountLoginResponse>() {

            @Override
            public void success(AccountLoginResponse loginResponse) {
                // The session is stored before the home screen starts.
                Session.getInstance().login(loginResponse.person, loginResponse.userToken, Session.SessionType.PARENT);

                materialDialog.dismiss();

                FirebaseUtils.logParentAccountCreatedEvent(CreateParentAccountInfoActivity.this);

                startHomeActivity();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // On this failure the account already exists but no session is stored; the parent
                // stays on this screen with the error.
                materialDialog.dismiss();

                DialogUtils.showApiError(CreateParentAccountInfoActivity.this, error);
            }
        };

        NetworkAdaptor.logIn(email, password, "parent", mLoginCallback);
    }

    private void startHomeActivity() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // CLEAR_TOP together with the IS_NEW_ACCOUNT extra; the same intent is also set as this
        // screen's result, and this screen itself is not finished here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("IS_NEW_ACCOUNT", true);

        setResult(RESULT_OK, intent);
        startActivity(intent);
    }
}
