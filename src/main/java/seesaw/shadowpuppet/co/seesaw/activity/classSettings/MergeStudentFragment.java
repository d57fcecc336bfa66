/*
 * Lists the students that a given student can be combined with and, once the user confirms one,
 * asks the server to merge the two. The student is read from the fragment arguments in onCreate
 * and drives the list header, the data list request and the confirmation text. The fragment is its
 * own data list provider and returns a list keyed by that student's id. Tapping an item opens a
 * confirmation dialog, then performMerge shows a blocking progress dialog and calls the server. On
 * success it posts a settings-changed event and returns to the student list.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.SectionedDataFragment;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.MergeStudentOptionSectionDataAdapter;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

public class MergeStudentFragment
        extends SectionedDataFragment<Person, SectionDataResponse<Person>, MergeStudentOptionsSectionDataList>
        implements SectionedDataFragment.SectionDataProvider<MergeStudentOptionsSectionDataList> {

    /**
     * The student chosen for merging, set from the arguments in onCreate; the header, provider,
     * confirmation text and request all read it, so the argument must be present.
     */
    private Person mStudent;

    public MergeStudentFragment() {
        super();
        // The provider is registered in the constructor so it is already in place whenever the
        // base class asks for data; tap handling is wired later in onCreate.
        setDataListProvider(this);
        setEmptyMessageId(R.string.activity_merge_students_no_journals);
    }

    private void setItemCallbacks() {
        super.setDidTapItemCallback(new SectionedDataFragmentDidTapCallback<Person>() {
            @Override
            public void onSectionDataFragmentDidTapItem(final Person person) {
                // Build dialog
                final BaseMaterialDialog mergeConfirmDialog = new BaseMaterialDialog(getActivity());
                mergeConfirmDialog.setTitle(R.string.confirm_combine_journals);

                // The tapped person supplies the second name in the message.
                mergeConfirmDialog.setMessage(getMergeConfirmText(mStudent, person));

                mergeConfirmDialog.setPositiveButton(R.string.permanently_combine, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mergeConfirmDialog.dismiss();
                        performMerge(person);
                    }
                });

                mergeConfirmDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mergeConfirmDialog.dismiss();
                    }
                });
                mergeConfirmDialog.show();
            }
        });
    }

    // Present loading dialog, call network adaptor, deal with callback and update UX accordingly.
    private void performMerge(Person targetPerson) {
        final BaseMaterialDialog mergingDialog = DialogUtils.showLoadingDialog(getActivity(),
                getString(R.string.merging_students), null);
        // Not cancellable, so the user stays on this screen until the server answers.
        mergingDialog.setCancellable(false);
        // mStudent is sent as the first id and the tapped person as the second.
        Person studentToBeMerged = mStudent;

        NetworkAdaptor.mergeStudents(Session.getInstance().getClassObject().classId,
                studentToBeMerged.id(),
                targetPerson.id(),
                new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse emptyResponse) {
                mergingDialog.dismiss();

                BaseMaterialDialog mergeSuccessDialog = new BaseMaterialDialog(getActivity());
                mergeSuccessDialog.setTitle(R.string.success);

                mergeSuccessDialog.setMessage(R.string.may_take_few_min_for_merge);

                mergeSuccessDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mergeSuccessDialog.dismiss();
                        // The event is posted only after the user acknowledges success, and
                        // studentMerged marks it as a merge change.
                        ClassSettingsActivity.ClassSettingsDidChangeEvent event = new ClassSettingsActivity.ClassSettingsDidChangeEvent();
                        event.studentMerged = true;
                        AppConfig.getInstance().getEventBus().post(event);
                        Intent intent = new Intent(getActivity(), ManageStudentsActivity.class);
                        // Return to the existing student list, closing the screens above it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
                mergeSuccessDialog.show();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mergingDialog.dismiss();
                DialogUtils.showApiError(getActivity(), error);
            }
        });
    }

    private String getMergeConfirmText(Person studentOne, Person studentTwo) {
        String emailOne = "";
        String emailTwo = "";
        if (StringUtils.isNotEmpty(studentOne.email)) {
            emailOne = " (" + studentOne.email + ")";
        }
        String nameOne = mStudent.getDisplayName() + emailOne;

        if (StringUtils.isNotEmpty(studentTwo.email)) {
            emailTwo = " (" + studentTwo.email + ")";
        }
        String nameTwo = studentTwo.getDisplayName() + emailTwo;

        return String.format("Combine %s with %s? \n This cannot be undone.",
                nameOne, nameTwo);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter is installed before the base class's activity-created setup runs.
        super.setAdapter(new MergeStudentOptionSectionDataAdapter(getActivity()));
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public MergeStudentOptionsSectionDataList onSectionDataProviderDidProvide() {
        // Each call builds a new list for the current student's id.
        return new MergeStudentOptionsSectionDataList(mStudent.id());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the arguments without checks, so the fragment must be created with the student
        // stored under this key.
        mStudent = (Person) this.getArguments()
                .getSerializable(Constants.SERIALIZED_STUDENT_BUNDLE_KEY);

        // The header resource is parsed as HTML, so markup in it formats the inserted name.
        super.setListTitleText(Html.fromHtml(getString(R.string.fragment_merge_student_list_header,
                mStudent.getDisplayName())));

        super.setListFooterText(R.string.fragment_merge_student_list_footer);

        // Callbacks are wired after mStudent is set, because the confirmation dialog reads it.
        setItemCallbacks();
    }
}
