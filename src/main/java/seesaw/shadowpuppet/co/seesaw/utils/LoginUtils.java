package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;

/**
 * What the sign-in screens do with the backend's answer to a log-in.
 */
public class LoginUtils {

    /**
     * A teacher without a class has no class home to open, so they are told and stay signed out.
     */
    public static void handleTeacherLoginResponse(Activity activity, AccountLoginResponse loginResponse) {
        if (!loginResponse.userTeachesClass()) {
            DialogUtils.showAlert(activity, activity.getString(R.string.sign_in_no_classes_title), activity.getString(R.string.sign_in_no_classes_teacher_message));
            return;
        }
        login(activity, loginResponse, Session.SessionType.TEACHER);
    }

    /**
     * Starts the session with the log-in's person, token and flags, and closes the sign-in screen:
     * the welcome screen under it then opens the home of the new session.
     */
    public static void login(Activity activity, AccountLoginResponse loginResponse, Session.SessionType sessionType) {
        if (loginResponse.featureFlags != null) {
            FeatureFlagManager.getInstance().updateFeatureFlags(loginResponse.featureFlags);
        }
        Session.getInstance().login(loginResponse.person, loginResponse.userToken, sessionType);
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
