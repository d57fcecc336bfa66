/*
 * Entry screen for a signed-out user, which routes to parent sign-in, parent account creation,
 * Google parent login and, in the classroom app only, student and teacher sign-in. The student and
 * teacher buttons need feature flags, which are fetched under a blocking dialog when not yet
 * cached. A Google login with no children keeps the login response pending, saved across
 * recreation, until the add-child screen returns a child under request code 104; only then is the
 * parent session started. Each onResume sends the user to the home screen if a session exists,
 * starts a background flag fetch if none are cached, and starts the student button's emoji
 * animation, which onStop stops.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Map;
import java.util.Random;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRDataProtections;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.CanvasAutoSave;
import seesaw.shadowpuppet.co.seesaw.utils.CreateParentAccountWrapper;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FirebaseUtils;
import seesaw.shadowpuppet.co.seesaw.utils.GoogleLoginManager;
import seesaw.shadowpuppet.co.seesaw.utils.RootUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

public class WelcomeActivity extends BaseActivity implements GoogleLoginManager.GoogleLoginManagerListener {

    /**
     * One generator is reused across every animation tick.
     */
    private final Random mRandom = new Random();

    private Button mStudentButton;
    private Runnable mTextChangeRunnable;
    /**
     * Checked at the start of every tick, so a tick that is already posted exits once stopping has
     * begun; volatile makes the write visible to whichever thread runs it.
     */
    private volatile boolean mTextChangeRunnableStopped;

    private ImageView mLogoTitleImageView;
    /**
     * Pending Google login response kept while the add-child flow runs; it is saved in
     * onSaveInstanceState, restored in onCreate, and cleared once the parent is logged in.
     */
    private AccountLoginResponse mLoginResponse;
    private GoogleLoginManager mGoogleLoginManager;
    private GoogleSignInAccount mGoogleAccount;
    private View mSignInWithGoogleView;

    /**
     * Set when a feature-flag request starts and cleared on failure or in onDestroy; while it is
     * non-null, onResume sends no new request.
     */
    private NetworkAdaptor.APICallback<Map<String, Object>> mFeatureFlagsCallback;

    /* ---------------------------------------------------------------------------------------------
        UI
       --------------------------------------------------------------------------------------------- */

    public void didTapCreateParentAccount(View button) {
        Intent intent = new Intent(this, CreateParentAccountBarcodeScannerActivity.class);

        // Since add child is the entrance point when this button is clicked and we're not logged in,
        // the mIsInAddChildMode is set to false and no auth token is set.
        CreateParentAccountWrapper wrapper = new CreateParentAccountWrapper();
        wrapper.mIsInAddChildMode = false;
        intent.putExtra("CreateParentAccountWrapperKey", wrapper);

        startActivityForResult(intent, 114);
    }

    public void didTapGetParentApp(View button) {
        String appPackageName = "seesaw.shadowpuppet.co.seesaw";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
    }

    public void didTapParentSignIn(View button) {
        Intent intent = new Intent(this, AccountSignInActivity.class);
        intent.putExtra("ROLE", "parent");

        startActivityForResult(intent, 113);
    }

    /**
     * If flags are cached, the student screen opens at once; otherwise it opens only after the
     * fetch succeeds, so the flag check always reads fetched values.
     */
    private void handleStudentSignInButtonClicked() {
        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        if (featureFlagManager.hasFeatureFlags()) {
            handleContinueStudentSignIn();
        } else {
            sendFeatureFlagsSignInButtonRequest(this::handleContinueStudentSignIn);
        }
    }

    private void handleContinueStudentSignIn() {
        final Intent intent;
        // The same flag also picks the teacher screen in handleContinueTeacherSignIn, so the
        // student and teacher paths switch together.
        if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("bts-student-login-flow-v-2")) {
            intent = new Intent(this, StudentLoginQROrTextCodeActivity.class);
        } else {
            intent = new Intent(this, StudentLoginQRCodeActivity.class);
        }

        // No branch in onActivityResult handles 113; once the launched screen closes, onResume
        // calls showHomeActivityIfHasLogin, which routes home if a session now exists.
        startActivityForResult(intent, 113);
    }

    private void handleTeacherSignInButtonClicked() {
        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        if (featureFlagManager.hasFeatureFlags()) {
            handleContinueTeacherSignIn();
        } else {
            sendFeatureFlagsSignInButtonRequest(this::handleContinueTeacherSignIn);
        }
    }

    private void handleContinueTeacherSignIn() {
        final Intent intent;
        if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("bts-student-login-flow-v-2")) {
            intent = new Intent(this, TeacherSignInActivity.class);
        } else {
            intent = new Intent(this, TeacherLoginOptionsActivity.class);
        }
        startActivityForResult(intent, 113);
    }

    /**
     * Any earlier button-driven request is cancelled before the new one replaces it, so only the
     * latest callback can run successRunnable.
     */
    private void sendFeatureFlagsSignInButtonRequest(Runnable successRunnable) {
        if (mFeatureFlagsCallback != null) {
            mFeatureFlagsCallback.cancel();
        }

        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        BaseMaterialDialog dialog = DialogUtils.showLoadingDialog(this);
        // A dialog that can't be cancelled blocks further taps until one of the two callbacks
        // dismisses it.
        dialog.setCancellable(false);
        mFeatureFlagsCallback = new NetworkAdaptor.APICallback<Map<String, Object>>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(WelcomeActivity.this, error);
                dialog.dismiss();
                mFeatureFlagsCallback = null;
            }

            @Override
            public void success(Map<String, Object> responseBody) {
                dialog.dismiss();
                // Flags are stored before successRunnable runs, because the continue methods read
                // them right away.
                featureFlagManager.updateFeatureFlags(responseBody);
                if (successRunnable != null) {
                    successRunnable.run();
                }
            }
        };
        NetworkAdaptor.getFeatureFlags(mFeatureFlagsCallback);
    }

    public void didTapSignInWithGoogle(View button) {
        mGoogleLoginManager.signInWithGoogle();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Google manager sees every result first; when it returns true the result was its own.
        if (mGoogleLoginManager.handleActivityResult(requestCode, resultCode, data)) {
            // No need to do anything here
        } else if (resultCode == Activity.RESULT_OK) {
            // Result 142 comes from the privacy dialog opened in
            // onGoogleLoginManagerRequiresTOSAcceptance and resumes the Google login with the
            // stored account.
            if (requestCode == 142) {
                String dpRequirements = (String) data.getSerializableExtra("RESULT_KEY_DATA_PROTECTION_REQUIREMENTS");
                mGoogleLoginManager.continueSignIn(mGoogleAccount, dpRequirements);
            } else if (data != null) {
                // Result 104 comes from the add-child screen opened after a login with no
                // children; without an ADDED_CHILD extra, nothing is logged in.
                if (requestCode == 104) {
                    final boolean hasAddedChild = data.hasExtra("ADDED_CHILD");
                    if (hasAddedChild) {
                        // Add the new child to the pending login response, then log in with it.
                        Person extraChild = (Person) data.getSerializableExtra("ADDED_CHILD");
                        // A login with no children can carry a null list, so one is created before
                        // the child is added.
                        if (mLoginResponse.person.childrenList == null) {
                            mLoginResponse.person.childrenList = new APIObjectList<>();
                        }
                        mLoginResponse.person.childrenList.addObject(extraChild);
                        Session.getInstance().login(mLoginResponse.person, mLoginResponse.userToken, Session.SessionType.PARENT);
                        // Cleared so that a later onSaveInstanceState no longer saves a login that
                        // has already been used.
                        mLoginResponse = null;
                        showHomeActivityIfHasLogin();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Session.getInstance().checkSessionDebugLastCreativeToolsStateKey();

        setContentView(R.layout.activity_welcome);

        FeatureFlagManager.getInstance().assignUserRandomId();

        mGoogleLoginManager = new GoogleLoginManager(this, this, "parent");

        // Restores a login that was still waiting on the add-child screen when the activity was
        // recreated.
        if (savedInstanceState != null) {
            mLoginResponse = (AccountLoginResponse) savedInstanceState.getSerializable("mLoginResponse");
        }

        // These buttons are wired only in the classroom app; otherwise mStudentButton stays null,
        // which onResume and onStop check before touching the animation.
        if (AppConfig.getInstance().isClassroomApp()) {
            mStudentButton = (Button) findViewById(R.id.student_button);
            mStudentButton.setOnClickListener(__ -> handleStudentSignInButtonClicked());
            findViewById(R.id.teacher_button).setOnClickListener(__ -> handleTeacherSignInButtonClicked());
        }

        mSignInWithGoogleView = findViewById(R.id.sign_in_with_gplus_button);
        if (mSignInWithGoogleView != null && Utils.isKindleFire()) {
            // INVISIBLE hides the button but keeps its layout space, unlike GONE on the teacher
            // screen.
            mSignInWithGoogleView.setVisibility(View.INVISIBLE);
        }

        mLogoTitleImageView = (ImageView) findViewById(R.id.seesaw_title_logo);
        // Returning true consumes the long press, so no ordinary click also fires.
        mLogoTitleImageView.setOnLongClickListener(view -> {
            didLongTapSeesawScript(view);
            return true;
        });

        TextView tosTextView = (TextView) findViewById(R.id.tos_privacy_text_view);
        // LinkMovementMethod makes links inside the terms and privacy text tappable.
        tosTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending flag request so its callback doesn't run against a destroyed
        // activity.
        if (mFeatureFlagsCallback != null) {
            mFeatureFlagsCallback.cancel();
            mFeatureFlagsCallback = null;
        }
        super.onDestroy();
    }

    @Override
    public void onGoogleLoginManagerDidLogin(AccountLoginResponse loginResponse) {
        final APIObjectList<Person> personList = loginResponse.person.childrenList;
        // A null or empty children list leads to the add-child prompt instead of a session;
        // logging in happens later, when result 104 brings back a child.
        if (personList == null || personList.isEmpty()) {
            FirebaseUtils.logParentAccountCreatedEvent(this);

            BaseMaterialDialog dialog = new BaseMaterialDialog(this);
            dialog.setTitle("No Connected Children");
            dialog.setMessage("You are not connected to any children. If you have already " +
                    "requested access, you will be notified when your child's teacher approves your request. " +
                    "If you'd like to connect to a new child, tap \"Add Child\".");
            dialog.setNegativeButton("OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButton("Add Child", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // Kept so the result-104 branch can add the child and log in with this
                    // response.
                    mLoginResponse = loginResponse;
                    Intent intent = new Intent(WelcomeActivity.this, CreateParentAccountBarcodeScannerActivity.class);

                    // Since add child is the entrance point when this button is clicked and we
                    // just logged in, we are in add child mode with an auth token which we get after login.
                    CreateParentAccountWrapper wrapper = new CreateParentAccountWrapper();
                    wrapper.mIsInAddChildMode = true;
                    // No session has started yet, so the add-child screen is given the token from
                    // this login response.
                    wrapper.mAuthToken = loginResponse.userToken;
                    intent.putExtra("CreateParentAccountWrapperKey", wrapper);

                    startActivityForResult(intent, 104);
                }
            });
            dialog.show();
        } else {
            Session.getInstance().login(loginResponse.person, loginResponse.userToken, Session.SessionType.PARENT);
            showHomeActivityIfHasLogin();
        }
    }

    @Override
    public void onGoogleLoginManagerRequiresTOSAcceptance(GDPRDataProtections dataProtectionRequirements, GoogleSignInAccount googleSignInAccount) {
        // Kept for the result-142 branch, which resumes the sign-in with this account.
        mGoogleAccount = googleSignInAccount;

        Intent tosActivityIntent = PrivacyPromisesDialogActivity.getIntentWithProtections(this, dataProtectionRequirements, false);
        startActivityForResult(tosActivityIntent, 142);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mStudentButton != null) {
            startStudentButtonEmojiTextRunnable();
        }

        // On a rooted device a warning is shown first, and routing home waits until the user
        // dismisses it.
        if (RootUtils.isDeviceRooted()) {
            DialogUtils.showAlert(WelcomeActivity.this,
                    getString(R.string.warning_dialog_title),
                    getString(R.string.jailbroken_device_dialog_message),
                    view -> {
                        // Once the alert is dismissed, we can continue to showHomeActivityIfHasLogin
                        showHomeActivityIfHasLogin();
                    });
        } else {
            showHomeActivityIfHasLogin();
        }

        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        // Background fetch with no dialog whose result is only cached, so a later button tap can
        // skip the blocking request; failure clears the field so the next resume tries again.
        if (!featureFlagManager.hasFeatureFlags()) {
            if (mFeatureFlagsCallback == null) {
                mFeatureFlagsCallback = new NetworkAdaptor.APICallback<Map<String, Object>>() {
                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        mFeatureFlagsCallback = null;
                    }

                    @Override
                    public void success(Map<String, Object> data) {
                        featureFlagManager.updateFeatureFlags(data);
                    }
                };
                NetworkAdaptor.getFeatureFlags(mFeatureFlagsCallback);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a login is waiting on the add-child screen.
        if (mLoginResponse != null) {
            outState.putSerializable("mLoginResponse", mLoginResponse);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mStudentButton != null) {
            stopStudentButtonEmojiTextRunnable();
        }
    }

    /* ---------------------------------------------------------------------------------------------
        Gestures
       --------------------------------------------------------------------------------------------- */

    private void didLongTapSeesawScript(View titleLogo) {
        DialogUtils.showVersionDeviceDialog(this);
    }

    /* ---------------------------------------------------------------------------------------------
        End Gestures
       --------------------------------------------------------------------------------------------- */

    /* ---------------------------------------------------------------------------------------------
        Helpers
       --------------------------------------------------------------------------------------------- */

    private void showHomeActivityIfHasLogin() {
        if (Session.getInstance().hasValidSession()) {
            Intent intent = getIntent();
            // The launching intent's IS_NEW_ACCOUNT flag is passed on, defaulting to false when
            // absent; the only call passes animated as false.
            showItemsActivity(intent.hasExtra("IS_NEW_ACCOUNT") ? intent.getBooleanExtra("IS_NEW_ACCOUNT", false) : false, false);
        } else if (Session.getInstance().hasAutoSavedCreativeToolsDrawing()) {
            // Not signed in, so discard any auto saved drawing data.
            Session.getInstance().clearAutoSaveDataAndLog(CanvasAutoSave.DiscardReason.NOT_SIGNED_IN);
        }
    }

    private void showItemsActivity(boolean isNewAccount, boolean animated) {
        Class activityClass;

        // Parent sessions go to the family home; every other session goes to the class home.
        if (Session.getInstance().isParentSession()) {
            activityClass = FamilyMainActivity.class;
        } else {
            activityClass = ClassMainActivity.class;
        }

        Intent intent = new Intent(this, activityClass);
        intent.putExtra("IS_NEW_ACCOUNT", isNewAccount);
        intent.putExtra("IS_NEW_CLASS", getIntent().getBooleanExtra("IS_NEW_CLASS", false));
        // CLEAR_TOP removes activities above an existing copy of the home screen instead of
        // stacking a new one on them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        if (!animated) {
            // Passing 0 for both animations switches off the transition.
            overridePendingTransition(0, 0);
        }
    }

    private void startStudentButtonEmojiTextRunnable() {
        // Stopping first ensures that repeated onResume calls never leave two loops posting to the
        // same button.
        stopStudentButtonEmojiTextRunnable();

        mTextChangeRunnableStopped = false;
        mTextChangeRunnable = new Runnable() {
            @Override
            public void run() {
                if (mTextChangeRunnableStopped) {
                    return;
                }

                // Two independent picks in 0 to length minus 1, so both slots can show the same
                // emoji; with 10 emojis, one tick in ten shows a pair.
                int firstIndex = mRandom.nextInt(StringUtils.Emoji.ANIMAL_EMOJIS.length);
                int secondIndex = mRandom.nextInt(StringUtils.Emoji.ANIMAL_EMOJIS.length);

                String emojiHeader = getString(R.string.activity_welcome_new_student_button,
                        StringUtils.Emoji.ANIMAL_EMOJIS[firstIndex],
                        StringUtils.Emoji.ANIMAL_EMOJIS[secondIndex]);

                mStudentButton.setText(emojiHeader);

                // Each tick reposts itself, so the text changes every 500 ms after a first tick at
                // 10 ms, until the flag is set or the callback is removed.
                mStudentButton.postDelayed(this, 500);
            }
        };

        mStudentButton.postDelayed(mTextChangeRunnable, 10);
    }

    private void stopStudentButtonEmojiTextRunnable() {
        // The flag is set before the callback is removed, so a tick that still runs returns at its
        // first check.
        mTextChangeRunnableStopped = true;

        if (mTextChangeRunnable != null) {
            mStudentButton.removeCallbacks(mTextChangeRunnable);
            mTextChangeRunnable = null;
        }
    }

    /* ---------------------------------------------------------------------------------------------
        End Helpers
       --------------------------------------------------------------------------------------------- */
}
