package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRDataProtections;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

/**
 * Signs a user of the given role in with their Google account: Google's account picker gives an
 * id token, which the backend trades for a session. When the backend first needs the user to
 * accept its privacy terms, the listener is asked to get them accepted and to call continueSignIn.
 */
public class GoogleLoginManager {

    public interface GoogleLoginManagerListener {
        void onGoogleLoginManagerDidLogin(AccountLoginResponse loginResponse);

        void onGoogleLoginManagerRequiresTOSAcceptance(GDPRDataProtections dataProtectionRequirements, GoogleSignInAccount googleSignInAccount);
    }

    private final Activity mActivity;
    private final GoogleLoginManagerListener mListener;
    private final String mRole;

    public GoogleLoginManager(Activity activity, GoogleLoginManagerListener listener, String role) {
        mActivity = activity;
        mListener = listener;
        mRole = role;
    }

    /**
     * Opens Google's account picker, after forgetting the last account picked so the user chooses.
     */
    public void signInWithGoogle() {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(mActivity.getString(R.string.google_server_client_id))
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(mActivity, options);
        client.signOut();
        mActivity.startActivityForResult(client.getSignInIntent(), Constants.REQUEST_CODE_GOOGLE_SIGN_IN_ACTIVITY_RESULT);
    }

    /**
     * True when the result was the account picker's, which this then handles.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != Constants.REQUEST_CODE_GOOGLE_SIGN_IN_ACTIVITY_RESULT) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            try {
                continueSignIn(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class), null);
            } catch (ApiException e) {
                DialogUtils.showErrorMessage(mActivity, mActivity.getString(R.string.google_sign_in_failed));
            }
        }
        return true;
    }

    /**
     * dataProtectionRequirements are the terms the user accepted, or null before any were asked.
     */
    public void continueSignIn(final GoogleSignInAccount account, String dataProtectionRequirements) {
        if (account == null || account.getIdToken() == null) {
            DialogUtils.showErrorMessage(mActivity, mActivity.getString(R.string.google_sign_in_failed));
            return;
        }
        final BaseMaterialDialog dialog = DialogUtils.showLoadingDialog(mActivity);
        NetworkAdaptor.logInWithGoogle(account.getIdToken(), mRole, dataProtectionRequirements, new NetworkAdaptor.APICallback<AccountLoginResponse>() {
            @Override
            public void success(AccountLoginResponse response) {
                dialog.dismiss();
                if (response.userToken == null && response.gdprDataProtections != null) {
                    mListener.onGoogleLoginManagerRequiresTOSAcceptance(response.gdprDataProtections, account);
                } else {
                    mListener.onGoogleLoginManagerDidLogin(response);
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                dialog.dismiss();
                DialogUtils.showApiError(mActivity, error);
            }
        });
    }
}
