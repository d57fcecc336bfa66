/*
 * Lets a teacher choose one of three student sign-in modes for the session's current class, shown
 * as three exclusive checkboxes. Tapping a mode's container does nothing if that mode is already
 * checked; otherwise a warning dialog opens, and confirming sends the new mode through
 * Session.updateSignInMode. The checkboxes are never set by the tap itself: updateCheckedBox
 * redraws them from the session class's mode, once in onCreate and again after each successful
 * update, which also sets RESULT_OK for the caller.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import me.drakeet.materialdialog.MaterialDialog;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

public class StudentSignInModeActivity extends ToolbarBaseActivity {
    private CheckBox mClassCodeCheckBox;

    private CheckBox mSingleStudentCheckBox;

    private CheckBox mEmailSignInCheckBox;

    /**
     * Kept so onDestroy can cancel an update still in flight.
     */
    private NetworkAdaptor.APICallback<SingleClassResponse> mSignInModeCallback;

    /**
     * The checked box mirrors the session's mode, so tapping the current mode is ignored.
     */
    private void onClassroomSignInToggleChanged() {
        if (mClassCodeCheckBox.isChecked()) {
            return;
        }

        showAlert(MCClass.SignInMode.CLASS_CODE);

    }

    private void showAlert(final MCClass.SignInMode type) {
        final BaseMaterialDialog materialDialog = new BaseMaterialDialog(this);
        materialDialog.setTitle("Warning!");
        // Chooses the warning text. If the current mode is CLASS_CODE and the target is
        // SINGLE_STUDENT, the message warns about leaving the shared class code; if the current
        // mode is anything else, both SINGLE_STUDENT and CLASS_CODE targets get the class-code
        // message, e.g. SINGLE_STUDENT to CLASS_CODE.
        switch (type) {
            case SINGLE_STUDENT:
            case CLASS_CODE:
                if (Session.getInstance().getClassObject().getSignInMode() == MCClass.SignInMode.CLASS_CODE) {
                    if (type == MCClass.SignInMode.SINGLE_STUDENT) {
                        // let users know that the existing class code will not work
                        materialDialog.setMessage(R.string.activity_sign_in_mode_shared_class_code_to_individual_confirm);
                    }
                    break;
                }
                materialDialog.setMessage(R.string.activity_sign_in_mode_class_code_confirm);
                break;
            case GOOGLE_OR_EMAIL:
                materialDialog.setMessage(R.string.activity_sign_in_mode_email_confirm);
                break;
            default:
                break;
        }
        materialDialog.setPositiveButton("Confirm Change", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                materialDialog.dismiss();
                // The mode is sent only after the user confirms; Cancel leaves everything
                // unchanged.
                updateSignInMode(type);
            }
        });
        materialDialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                materialDialog.dismiss();
            }
        });
        materialDialog.show();
    }

    /**
     * Reads the mode from the session class and checks exactly one box; any mode outside the three
     * cases leaves the boxes untouched.
     */
    private void updateCheckedBox() {
        MCClass.SignInMode type = Session.getInstance().getClassObject().getSignInMode();
        switch (type) {
            case CLASS_CODE: {
                mClassCodeCheckBox.setChecked(true);
                mSingleStudentCheckBox.setChecked(false);
                mEmailSignInCheckBox.setChecked(false);
                break;
            }
            case SINGLE_STUDENT: {
                mSingleStudentCheckBox.setChecked(true);
                mClassCodeCheckBox.setChecked(false);
                mEmailSignInCheckBox.setChecked(false);
                break;
            }
            case GOOGLE_OR_EMAIL: {
                mEmailSignInCheckBox.setChecked(true);
                mSingleStudentCheckBox.setChecked(false);
                mClassCodeCheckBox.setChecked(false);
                break;
            }
            default:
                break;
        }
    }

    private void updateSignInMode(MCClass.SignInMode type) {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this);
        mSignInModeCallback = new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void success(SingleClassResponse singleClassResponse) {
                loadingDialog.dismiss();
                // The response is not read directly; the boxes are redrawn from whatever mode the
                // session class now reports.
                updateCheckedBox();
                // Set on every successful change, so the calling activity can tell that the mode
                // changed.
                setResult(Activity.RESULT_OK);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // No box was changed when tapped, so on failure the boxes still show the previous
                // mode.
                loadingDialog.dismiss();
                DialogUtils.showApiError(StudentSignInModeActivity.this, error);
            }
        };
        Session.getInstance().updateSignInMode(type, mSignInModeCallback);
    }

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_sign_in_mode);

        setTitle(R.string.title_activity_student_sign_in_mode);

        mClassCodeCheckBox = (CheckBox)findViewById(R.id.classroom_sign_in_toggle);
        mSingleStudentCheckBox = (CheckBox)findViewById(R.id.single_student_sign_in_toggle);
        mEmailSignInCheckBox = (CheckBox)findViewById(R.id.email_class_toggle);

        // Listeners sit on the row containers and route to the toggle handlers, which only open
        // the confirmation dialog.
        findViewById(R.id.classroom_sign_in_container).setOnClickListener(view -> onClassroomSignInToggleChanged());
        findViewById(R.id.single_student_sign_in_container).setOnClickListener(view -> onSingleStudentSignInToggleChanged());
        findViewById(R.id.email_student_sign_in_container).setOnClickListener(view -> onEmailSignInToggleChanged());

        updateCheckedBox();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending update so its callback does not run after the activity is gone, and
        // clears the field.
        if (mSignInModeCallback != null) {
            mSignInModeCallback.cancel();
            mSignInModeCallback = null;
        }
        super.onDestroy();
    }

    /**
     * Same guard and flow as the classroom toggle, targeting GOOGLE_OR_EMAIL.
     */
    public void onEmailSignInToggleChanged() {
        if (mEmailSignInCheckBox.isChecked()) {
            return;
        }

        showAlert(MCClass.SignInMode.GOOGLE_OR_EMAIL);

    }

    /**
     * Same guard and flow as the classroom toggle, targeting SINGLE_STUDENT.
     */
    public void onSingleStudentSignInToggleChanged() {
        if (mSingleStudentCheckBox.isChecked()) {
            return;
        }

        showAlert(MCClass.SignInMode.SINGLE_STUDENT);
    }

    @Override
    protected String getToolbarCenterTitle() {
        // Uses the same string as the title set in onCreate.
        return getString(R.string.title_activity_student_sign_in_mode);
    }
}
