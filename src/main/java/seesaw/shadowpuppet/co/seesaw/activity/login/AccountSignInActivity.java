/*
 * Email and password sign-in for one role. onCreate prefills the email last used for this session
 * type. didTapSignIn checks the fields and starts a login with the role string. Success goes to
 * didLogIn, which branches on the session type derived from the same role; failure shows the API
 * error. getRole is the single source of the role, and subclasses override it.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.LoginUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

/**
 * Email and password sign-in for the role its starter names ("ROLE": parent, teacher or student).
 * A successful sign-in starts the session and closes this screen; a refused one shows the server's
 * error.
 */
public class AccountSignInActivity extends ToolbarBaseActivity {

    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    /**
     * Held so onDestroy can cancel the request still pending. Each tap replaces it, so only the
     * latest is reached.
     */
    private NetworkAdaptor.APICallback<AccountLoginResponse> mLoginCallback;

    protected String getRole() {
        // Null when the starter sent no ROLE extra.
        return getIntent().getStringExtra("ROLE");
    }

    private Session.SessionType getSessionType() {
        // A switch on a null String throws a NullPointerException, so getRole must not return
        // null. Any unknown role maps to PARENT.
        switch (getRole()) {
            case "teacher":
                return Session.SessionType.TEACHER;
            case "student":
                return Session.SessionType.STUDENT;
            default:
                return Session.SessionType.PARENT;
        }
    }

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_account_sign_in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_sign_in);
        mEmailEditText = (EditText) findViewById(R.id.account_sign_in_email);
        mPasswordEditText = (EditText) findViewById(R.id.account_sign_in_password);
        // The email is keyed by session type, so each role prefills its own remembered address.
        mEmailEditText.setText(Session.getInstance().getPreviousSignInEmailAddress(getSessionType()));
    }

    @Override
    protected void onDestroy() {
        if (mLoginCallback != null) {
            mLoginCallback.cancel();
        }
        super.onDestroy();
    }

    public void didTapSignIn(View button) {
        // The email is trimmed but the password is not, so leading or trailing spaces count as
        // part of the password.
        String email = mEmailEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            DialogUtils.showErrorMessage(this, getString(R.string.sign_in_missing_email_or_password));
            return;
        }

        final BaseMaterialDialog dialog = DialogUtils.showLoadingDialog(this);
        mLoginCallback = new NetworkAdaptor.APICallback<AccountLoginResponse>() {
            @Override
            public void success(AccountLoginResponse response) {
                dialog.dismiss();
                // The dialog is closed before didLogIn, because didLogIn may move on to other
                // screens or alerts.
                didLogIn(response);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                dialog.dismiss();
                DialogUtils.showApiError(AccountSignInActivity.this, error);
            }
        };
        // The raw role string is sent, while didLogIn branches on the mapped session type; both
        // come from getRole.
        NetworkAdaptor.logIn(email, password, getRole(), mLoginCallback);
    }

    /**
     * Teachers and students need a class for their home; parents sign in with or without children.
     */
    protected void didLogIn(AccountLoginResponse response) {
        Session.SessionType sessionType = getSessionType();
        if (sessionType == Session.SessionType.TEACHER) {
            LoginUtils.handleTeacherLoginResponse(this, response);
        } else if (sessionType == Session.SessionType.STUDENT && !response.userAttendsClass()) {
            DialogUtils.showAlert(this, getString(R.string.sign_in_no_classes_title), getString(R.string.sign_in_no_classes_student_message));
        } else {
            LoginUtils.login(this, response, sessionType);
        }
    }
}
