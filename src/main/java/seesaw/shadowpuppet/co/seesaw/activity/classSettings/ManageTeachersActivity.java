/*
 * Shows a class's teachers in a pull-to-refresh list and lets the user remove a teacher or invite
 * a co-teacher by email. The class comes from the launching intent's override extra, or else from
 * the session. reload fetches the class info, merges it into that object and rebuilds the list
 * adapter from the fetched teachers. mApiCallback holds at most one class-info request at a time:
 * each reload cancels the previous one, onStop cancels it, and its success and failure handlers
 * clear the field. Removal asks for confirmation before calling the server, and invitations are
 * refused up front once the session's co-teacher limit is reached.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;

import in.srain.cube.views.ptr.PtrFrameLayout;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ManageTeachersAdapter;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIError;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusLimit;
import seesaw.shadowpuppet.co.seesaw.utils.AccountUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;
import seesaw.shadowpuppet.co.seesaw.views.ListView;

public class ManageTeachersActivity extends BaseActivity {

    private ListView mListView;
    /**
     * The pending class-info request, or null when none is outstanding; onStop cancels it without
     * clearing it, and that non-null value is what onRestart checks.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    private View mProgressView;
    private PtrFrameLayout mPtrFrameLayout;
    /**
     * The class being managed; its classId keys every request here and its teachers list feeds the
     * co-teacher limit check, so it must be set before the first reload.
     */
    private MCClass mClassObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_teachers);

        // ui initialization
        mProgressView = findViewById(R.id.progress_view);
        mListView = (ListView) findViewById(R.id.manage_folders_list_view);
        mPtrFrameLayout =
                (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);

        // The override extra lets a caller manage a class other than the session's current one; it
        // must hold a serialized MCClass.
        if (getIntent().hasExtra(Constants.CLASS_KEY_OVERRIDE)) {
            mClassObject =  (MCClass) getIntent().getSerializableExtra(Constants.CLASS_KEY_OVERRIDE);

        } else {
            mClassObject = Session.getInstance().getClassObject();
        }

        // A pull gesture reloads with false, so the list stays visible under the pull header
        // instead of being swapped for the full-screen progress view.
        Function<PtrFrameLayout, Void> onRefreshCallback = new Function<PtrFrameLayout, Void>() {
            @Override
            public Void apply(PtrFrameLayout view) {
                reload(false);
                return null;
            }
        };

        PullToRefreshFragmentUtils.setup(this, mListView, mPtrFrameLayout, onRefreshCallback);
        // The first load passes true, hiding the list behind the progress view until a response
        // arrives.
        reload(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Reissues the class-info request if it was cancelled before it completed.
        if (mApiCallback != null) {
            reload(true);
        }
    }

    /**
     * true swaps the list for the progress view and false leaves the list showing; either way
     * didLoadTeachers or failure restores the list and ends the pull animation.
     */
    private void reload(boolean didTapRefreshButton) {
        if (didTapRefreshButton) {
            mProgressView.setVisibility(View.VISIBLE);
            mPtrFrameLayout.setVisibility(View.GONE);
        }

        // Cancelling the earlier request stops its late response from rebuilding the list or
        // clearing the field that now belongs to the new request.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }

        mApiCallback = new NetworkAdaptor.APICallback<MCClass>() {
            @Override
            public void success(MCClass mcClass) {
                // The fetched class is merged into mClassObject.
                mApiCallback = null;
                // Merging first keeps mClassObject.teachers in line with the server, which the
                // co-teacher limit check counts later.
                mClassObject.mergeClass(mcClass);
                // The list is built from the freshly fetched teachers rather than from the merged
                // object.
                didLoadTeachers(mcClass.teachers);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mApiCallback = null;
                mProgressView.setVisibility(View.GONE);
                mPtrFrameLayout.setVisibility(View.VISIBLE);
                mPtrFrameLayout.refreshComplete();
                DialogUtils.showApiError(ManageTeachersActivity.this, error);
            }
        };
        NetworkAdaptor.getClassInfo(mClassObject.classId, mApiCallback);
    }

    private void didLoadTeachers(APIObjectList<Person> apiObjectList) {
        mProgressView.setVisibility(View.GONE);
        mPtrFrameLayout.setVisibility(View.VISIBLE);
        mPtrFrameLayout.refreshComplete();

        // Each load replaces the adapter; removeTeacher casts the list's current adapter back to
        // this type to drop a row.
        ManageTeachersAdapter mPersonsAdapater = new ManageTeachersAdapter(this, apiObjectList.objects);
        mListView.setAdapter(mPersonsAdapater);
    }

    @Override protected int getDefaultAnimationType() {
        return BaseActivity.ANIMATION_TYPE_PUSH;
    }

    /**
     * The tapped view's tag must hold the Person to remove; a view without a tag does nothing.
     */
    public void didTapDeleteTeacher(View button) {
        Person teacher = (Person) button.getTag();

        if (teacher == null) {
            return;
        }

        final BaseMaterialDialog dialog = new BaseMaterialDialog(this);

        dialog.setTitle(getString(R.string.activity_manage_teachers_remove_teacher_title, teacher.getDisplayName()));

        dialog.setMessage(getString(R.string.activity_manage_teachers_remove_teacher_body, teacher.getDisplayName()));

        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setPositiveButton(R.string.activity_manage_teachers_remove_teacher_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The removal request goes out only after the user confirms.
                removeTeacher(teacher);
            }
        });

        dialog.show();
    }

    private void removeTeacher(final Person teacher) {
        // The loading dialog can be closed by back or by touching outside while the request is
        // running.
        final BaseMaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this, "Removing...", null);
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.setCancellable(true);

        NetworkAdaptor.removeTeacher(mClassObject.classId, teacher.personId, new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse emptyResponse) {
                loadingDialog.dismiss();
                Toast.makeText(ManageTeachersActivity.this, "Teacher Removed!", Toast.LENGTH_SHORT).show();
                // On success the row is removed from the current adapter without a refetch;
                // mClassObject.teachers is not touched here, so the limit check keeps counting
                // from the last load.
                ManageTeachersAdapter adapter = (ManageTeachersAdapter) mListView.getAdapter();
                adapter.remove(teacher);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(ManageTeachersActivity.this, error);
            }
        });
    }

    public void didTapInviteTeacher(View view) {
        // The limit comes from the session's plus info; a null limit means no cap is checked.
        PlusLimit coTeacherLimit = Session.getInstance().getPlusInfo()
                .plusLimits.coTeachersPlusLimit;

        if (coTeacherLimit != null && isCoTeacherLimitExceeded(coTeacherLimit)) {
            showCoteacherLimitAlertDialog(coTeacherLimit);
            return;
        }

        // Build your dialog content
        final BaseMaterialDialog dialog = new BaseMaterialDialog(this);
        dialog.setTitle("Invite co-teacher");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView explanation = new TextView(this);
        explanation.setText("Enter the email address of the teacher you want to invite.");
        layout.addView(explanation);

        final EditText editText = new EditText(this);
        // The email-address variation asks the soft keyboard for an email layout.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editText.setHint("Email address");
        layout.addView(editText);

        dialog.setContentView(layout);
        dialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton("Send", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The text is trimmed so that surrounding spaces neither fail validation nor get
                // sent.
                String emailAddress = editText.getText().toString().trim();

                if (! AccountUtils.isEmailAddressValid(emailAddress)) {
                    Toast.makeText(ManageTeachersActivity.this, "Please enter a valid email address.", Toast.LENGTH_SHORT).show();
                    // Returning here leaves the dialog open so the address can be corrected.
                    return;
                }

                // Send the invitation
                Toast.makeText(ManageTeachersActivity.this, "Sending invitation...", Toast.LENGTH_SHORT).show();

                // Sends the class id, the validated address and the session person's id.
                NetworkAdaptor.inviteCoTeacher(mClassObject.classId, emailAddress, Session.getInstance().getPerson().personId, new NetworkAdaptor.APICallback<EmptyResponse>() {
                    @Override
                    public void success(final EmptyResponse response) {
                        Toast.makeText(ManageTeachersActivity.this, "Invitation Sent!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        DialogUtils.showApiError(ManageTeachersActivity.this, error);
                    }
                });
                // The dialog closes as soon as the request is sent; the outcome is reported later
                // by a toast or an error dialog.
                dialog.dismiss();
            }
        });
        dialog.show();
        // The keyboard is opened after show so the email field is ready for typing.
        Utils.showKeyboard(editText, this);
    }

    private boolean isCoTeacherLimitExceeded(PlusLimit coTeacherLimit) {
        // Counts the teachers on mClassObject. For example, with maxCount 2 and 2
        // teachers it returns true, so the limit blocks inviting once the count is reached, not
        // only after it is passed.
        return mClassObject.teachers.size() >= coTeacherLimit.maxCount;
    }

    /**
     * The alert's title and message come from the limit's errorInfo, not from local strings.
     */
    private void showCoteacherLimitAlertDialog(PlusLimit coTeacherLimit) {
        APIError errorInfo = coTeacherLimit.errorInfo;
        DialogUtils.showAlert(this, errorInfo.errorTitle, errorInfo.errorMessage);
    }
}
