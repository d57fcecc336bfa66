/*
 * Shows the teacher sign-in choices and starts the matching screen for each: email sign-in,
 * Clever, Google, or creating a new account. Google sign-in is handed to a GoogleLoginManager
 * built in onCreate, so onCreate must run before any tap; the manager reports back through the
 * listener methods at the bottom. When the server needs terms accepted, the Google account is kept
 * and a privacy dialog opens under request code 142, and an OK result from it resumes the same
 * sign-in with the returned data-protection requirements. When the email sign-in screen (request
 * code 117) returns, this screen closes only if a valid session now exists.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRDataProtections;
import seesaw.shadowpuppet.co.seesaw.utils.GoogleLoginManager;
import seesaw.shadowpuppet.co.seesaw.utils.LoginUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

public class TeacherLoginOptionsActivity extends ToolbarBaseActivity implements GoogleLoginManager.GoogleLoginManagerListener {

    /**
     * Set in onGoogleLoginManagerRequiresTOSAcceptance and read back when result 142 arrives, so
     * the sign-in resumes with the same Google account.
     */
    private GoogleSignInAccount mGoogleSignInAccount;
    private GoogleLoginManager mGoogleLoginManager;

    private View mSignInWithGoogleView;

    // Button events

    public void didTapSignIn(View button) {
        Intent intent = new Intent(this, AccountSignInActivity.class);
        intent.putExtra("ROLE", "teacher");

        // The result comes back to onActivityResult under 117, where the screen finishes only if
        // the sign-in left a valid session, whatever the result code.
        startActivityForResult(intent, 117);
    }

    public void didTapSignInWithClever(View button) {
        Intent intent = new Intent(this, CleverLoginActivity.class);
        intent.putExtra("REQUEST_KEY_SESSION_TYPE", Session.SessionType.TEACHER);

        startActivity(intent);
    }

    public void didTapSignInWithGoogle(View button) {
        mGoogleLoginManager.signInWithGoogle();
    }

    public void didTapSignUpWithSeesaw(View button) {
        Intent intent = new Intent(this, CreateTeacherAccountInfoActivity.class);
        startActivityForResult(intent, 114);
    }

    // Activity Overrides

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_teacher_login_options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The manager sees every result first; when it returns true the result belonged to it and
        // the other branches are skipped.
        if (mGoogleLoginManager.handleActivityResult(requestCode, resultCode, data)) {
            // No need to do anything here
        } else if (requestCode == 142 && resultCode == Activity.RESULT_OK) {
            String dpRequirements = (String) data.getSerializableExtra("RESULT_KEY_DATA_PROTECTION_REQUIREMENTS");
            mGoogleLoginManager.continueSignIn(mGoogleSignInAccount, dpRequirements);
        } else if (requestCode == 117) {
            if (Session.getInstance().hasValidSession()) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_login_options);

        mGoogleLoginManager = new GoogleLoginManager(this, this, "teacher");

        mSignInWithGoogleView = findViewById(R.id.sign_in_with_gplus_button);
        // GONE also removes the button's layout space, so the remaining options close up.
        if (Utils.isKindleFire()) {
            mSignInWithGoogleView.setVisibility(View.GONE);
        }
    }

    // GoogleLoginManager Delegate Methods

    @Override
    public void onGoogleLoginManagerDidLogin(AccountLoginResponse loginResponse) {
        // A successful Google login is handed to the shared teacher-login handling rather than
        // handled here.
        LoginUtils.handleTeacherLoginResponse(this, loginResponse);
    }

    @Override
    public void onGoogleLoginManagerRequiresTOSAcceptance(GDPRDataProtections dataProtectionRequirements, GoogleSignInAccount googleSignInAccount) {
        mGoogleSignInAccount = googleSignInAccount;

        Intent tosActivityIntent = PrivacyPromisesDialogActivity.getIntentWithProtections(this, dataProtectionRequirements, false);
        startActivityForResult(tosActivityIntent, 142);
    }
}
