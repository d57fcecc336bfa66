/*
 * Teacher sign-in screen. It reuses AccountSignInActivity with a fixed "teacher" role, shows the
 * teacher options, and adds Google, Clever and sign-up. Google sign-in runs through
 * GoogleLoginManager. When terms must be accepted, the account is held in mGoogleSignInAccount
 * while PrivacyPromisesDialogActivity runs under request 142, and onActivityResult resumes the
 * sign-in with the accepted terms.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRDataProtections;
import seesaw.shadowpuppet.co.seesaw.utils.GoogleLoginManager;
import seesaw.shadowpuppet.co.seesaw.utils.LoginUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

/**
 * The teacher sign-in of the newer flow (flag bts-student-login-flow-v-2): email and password on
 * the screen itself, beside Google, Clever and sign-up.
 */
public class TeacherSignInActivity extends AccountSignInActivity implements GoogleLoginManager.GoogleLoginManagerListener {

    private GoogleLoginManager mGoogleLoginManager;
    /**
     * Set only while the privacy dialog is open, so continueSignIn receives the account that asked
     * for acceptance.
     */
    private GoogleSignInAccount mGoogleSignInAccount;

    @Override
    protected String getRole() {
        // The fixed role means no ROLE extra is needed; the inherited getSessionType maps it to
        // TEACHER and the email sign-in sends "teacher".
        return "teacher";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, so the layout it configures already exists.
        mGoogleLoginManager = new GoogleLoginManager(this, this, "teacher");
        Utils.configureSignInWithGoogleButton(this, mGoogleLoginManager);
        findViewById(R.id.account_sign_in_teacher_options).setVisibility(View.VISIBLE);
    }

    public void didTapSignInWithClever(View button) {
        Intent intent = new Intent(this, CleverLoginActivity.class);
        // CleverLoginActivity converts this session type into the role it sends with the Clever
        // token.
        intent.putExtra("REQUEST_KEY_SESSION_TYPE", Session.SessionType.TEACHER);
        startActivity(intent);
    }

    public void didTapSignUpWithSeesaw(View button) {
        startActivityForResult(new Intent(this, CreateTeacherAccountInfoActivity.class), 114);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Google manager is offered each result first; when it consumes one, nothing below
        // runs.
        if (mGoogleLoginManager.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // Only an accept from the privacy dialog resumes the Google sign-in; declining leaves the
        // user on this screen.
        if (requestCode == 142 && resultCode == Activity.RESULT_OK) {
            String dpRequirements = (String) data.getSerializableExtra("RESULT_KEY_DATA_PROTECTION_REQUIREMENTS");
            mGoogleLoginManager.continueSignIn(mGoogleSignInAccount, dpRequirements);
        }
    }

    @Override
    public void onGoogleLoginManagerDidLogin(AccountLoginResponse loginResponse) {
        // Google sign-ins end in the same teacher handling as Clever and sign-up.
        LoginUtils.handleTeacherLoginResponse(this, loginResponse);
    }

    @Override
    public void onGoogleLoginManagerRequiresTOSAcceptance(GDPRDataProtections dataProtectionRequirements, GoogleSignInAccount googleSignInAccount) {
        mGoogleSignInAccount = googleSignInAccount;
        startActivityForResult(PrivacyPromisesDialogActivity.getIntentWithProtections(this, dataProtectionRequirements, false), 142);
    }
}
