/*
 * Lists the session class's students and opens the merge options for the one tapped. loadStudents
 * fetches the roster once in onCreate and wraps it in a single section for the section adapter. It
 * hides the progress view on either outcome. A tap passes the chosen Person, serialized in the
 * arguments, to a MergeStudentFragment placed in fragment_container.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.Collections;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.MergeStudentOptionSectionDataAdapter;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentListResponse;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * The students of the session's class. Tapping one shows the journals it can be combined with
 * (MergeStudentFragment), which comes back here, reloaded, once they are combined.
 */
public class ManageStudentsActivity extends ToolbarBaseActivity {
    private MergeStudentOptionSectionDataAdapter mAdapter;
    private View mProgressView;
    /**
     * Held so that onDestroy can cancel the roster request.
     */
    private NetworkAdaptor.APICallback<StudentListResponse> mStudentsCallback;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_manage_students);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_students);

        mProgressView = findViewById(R.id.progress_view);
        mAdapter = new MergeStudentOptionSectionDataAdapter(this);
        ListView listView = findViewById(R.id.students_list_view);
        listView.setAdapter(mAdapter);
        // getItem(position) gives the Person shown in the tapped row.
        listView.setOnItemClickListener((parent, view, position, id) -> showMergeOptions(mAdapter.getItem(position)));

        loadStudents();
    }

    @Override
    protected void onDestroy() {
        if (mStudentsCallback != null) {
            mStudentsCallback.cancel();
        }
        super.onDestroy();
    }

    private void loadStudents() {
        mStudentsCallback = new NetworkAdaptor.APICallback<StudentListResponse>() {
            @Override
            public void success(StudentListResponse response) {
                mProgressView.setVisibility(View.GONE);
                SectionDataResponse.Section<Person> section = new SectionDataResponse.Section<>();
                section.objects = response.students.objects;
                // The adapter is cleared before adding, so a repeat load replaces the list instead
                // of appending a second section.
                mAdapter.clear();
                mAdapter.addSections(Collections.singletonList(section));
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mProgressView.setVisibility(View.GONE);
                DialogUtils.showApiError(ManageStudentsActivity.this, error);
            }
        };
        // The session's class is read here, so the session must hold a class before this screen
        // opens.
        NetworkAdaptor.getStudents(Session.getInstance().getClassObject().classId, mStudentsCallback);
    }

    private void showMergeOptions(Person student) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(Constants.SERIALIZED_STUDENT_BUNDLE_KEY, student);
        MergeStudentFragment fragment = new MergeStudentFragment();
        fragment.setArguments(arguments);
        // addToBackStack lets Back remove the fragment and show the list again instead of leaving
        // the activity.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
