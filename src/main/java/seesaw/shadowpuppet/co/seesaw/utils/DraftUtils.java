/*
 * Decides whether draft features apply to the current session and supplies draft UI: the toolbar
 * button, banner text, an upgrade-modal check, and a warning shown before saving a draft in a
 * class-code class. Each decision reads the Session singleton at call time, and the button check
 * also reads FeatureFlagManager, so results follow whatever session is current.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.PlusFeatureAccess;

public class DraftUtils {
    /**
     * True only when the button is not hidden, the "enable-explicit-drafts" flag is on, Plus
     * access allows drafts, and the session is not a classroom shared-device session. Returning
     * early on hideDraftButton skips the singleton lookups.
     */
    public static boolean canShowDraftButton(boolean hideDraftButton) {
        if (hideDraftButton) {
            return false;
        }

        Session session = Session.getInstance();

        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        boolean shouldEnableDraftsFromFeatureFlag = featureFlagManager.evaluateFlagForBooleanFeature("enable-explicit-drafts");

        PlusFeatureAccess plusFeatureAccess = session.getPlusFeatureAccess();
        // Missing Plus feature access counts as drafts disabled, as in isDraftAccessEnabled.
        boolean shouldEnableDraftsFromPlusFeaturFlag = plusFeatureAccess != null && plusFeatureAccess.isDraftAccessEnabled();
        boolean isClassroomSharedDeviceSession = session.isClassroomSharedDeviceSession();

        return  shouldEnableDraftsFromFeatureFlag &&
                shouldEnableDraftsFromPlusFeaturFlag &&
                !isClassroomSharedDeviceSession;
    }

    public static ToolbarBaseActivity.ToolbarButtonHolder createDraftButtonHolder(Context context, View.OnClickListener onClickListener) {
        Drawable draftIcon = ContextCompat.getDrawable(context, R.drawable.drafts_orange);
        return new ToolbarBaseActivity.ToolbarButtonHolder(draftIcon, null, null, onClickListener);
    }

    /**
     * A null PlusFeatureAccess gives false; otherwise DraftAccess.isDraftsEnabled decides from the
     * draft access value.
     */
    public static boolean isDraftAccessEnabled() {
        Session session = Session.getInstance();
        PlusFeatureAccess plusFeatureAccess = session.getPlusFeatureAccess();

        if (plusFeatureAccess != null) {
            return PlusFeatureAccess.DraftAccess.isDraftsEnabled(plusFeatureAccess.getDraftAccess());
        } else {
            return false;
        }
    }

    /**
     * Landscape picks the student or teacher banner by session role. Portrait uses a single banner
     * whatever the role.
     */
    public static void setDraftBannerText(Context context, TextView textView) {
        if (Utils.isInLandscapeMode(context)) {
            Session session = Session.getInstance();
            boolean isStudentSession = session.isStudentSession();
            if (isStudentSession) {
                textView.setText(R.string.draft_item_banner_landscape_students);
            } else {
                textView.setText(R.string.draft_item_banner_landscape_teachers);
            }
        } else {
            textView.setText(R.string.draft_item_banner_portrait);
        }
    }

    /**
     * True only for a teacher session without draft access, so non-teacher sessions never get the
     * upgrade modal.
     */
    public static boolean shouldShowUpgradeModalForDraftPost() {
        Session session = Session.getInstance();
        boolean hasDraftAccessEnabled = DraftUtils.isDraftAccessEnabled();
        boolean isDraftUser = session.isTeacherSession();
        if(!hasDraftAccessEnabled && isDraftUser) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A teacher in a class-code sign-in class first sees a warning: Save draft runs okCallback,
     * and Cancel has no listener, so it only closes the dialog. Any other session runs okCallback
     * at once. For teachers, getClassObject must return a non-null class.
     */
    public static void showClassCodeDraftAlertOrContinue(Context context, FunctionUtils.SimpleCallback okCallback) {
        Session session = Session.getInstance();
        MCClass mcClass = session.getClassObject();
        if (session.isTeacherSession() && mcClass.getSignInMode() == MCClass.SignInMode.CLASS_CODE) {
            DialogUtils.showAlert(context,
                    context.getString(R.string.dialog_draft_not_visible_to_shared_class_code_students_title),
                    context.getString(R.string.dialog_draft_not_visible_to_shared_class_code_students_message),
                    context.getString(R.string.draft_save_draft),
                    view -> okCallback.apply(),
                    context.getString(R.string.cancel), null);
        } else {
            okCallback.apply();
        }
    }
}
