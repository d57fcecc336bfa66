/*
 * Shows a class's students as a checkable list, which may include an "everyone" row, and reports
 * which people are checked. setClass starts the work: it builds the adapter from the students it
 * already holds, asks the server for a fresh list, and renders through didLoadStudents, which may
 * narrow the list to a prompt's assignees or tag every student. The list view's checked positions
 * are the only selection state, and getTaggedStudents turns them back into Persons. The two
 * adapter listener methods keep the everyone row and the student rows in step, using
 * mIgnoreEveryoneDidChange so that a toggle of the everyone row made by this code doesn't spread
 * to every student.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.TagStudentAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.TagStudentAdapterRowData;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentListResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class TagStudentFragment extends BaseFragment implements TagStudentAdapter.TagStudentAdapterListener {

    private TagStudentAdapter mTagStudentAdapter;
    private PinnedSectionListView mListView;
    private TextView mEmptyLabel;
    private View mProgressView;

    private List<Person> mAssigneesToPrompt;
    private Prompt mInResponseToPrompt;

    private List<Person> mPreTaggedStudents;
    /**
     * Set just before this fragment itself toggles the everyone row, so that the next
     * everyone-change callback only sets that row, leaves the student rows alone, and clears the
     * flag.
     */
    private boolean mIgnoreEveryoneDidChange;
    /**
     * One-shot flag from the arguments, cleared after the first non-empty student load.
     */
    private boolean mShouldTagAllStudentsOnStudentsLoad;
    /**
     * Kept so that a newer reload or onDestroy can cancel the pending request.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    private MCClass mClassObject;

    // callbacks
    private TagStudentFragmentCallback mTagStudentsCallback;
    public static final String SAVED_KEY_SHOULD_TAG_ALL_STUDENTS = "SAVED_KEY_SHOULD_TAG_ALL_STUDENTS";
    public static final String SAVED_KEY_TAG_STUDENT_CALLBACK = "SAVED_KEY_TAG_STUDENT_CALLBACK";
    public static final String SAVED_KEY_TAGGED_STUDENTS = "SAVED_KEY_TAGGED_STUDENTS";
    public static final String SAVED_KEY_CLASS_OBJECT = "SAVED_KEY_CLASS_OBJECT";

    /**
     * Extends Serializable because the callback is stored in the argument Bundle under
     * SAVED_KEY_TAG_STUDENT_CALLBACK.
     */
    public interface TagStudentFragmentCallback extends Serializable {
        void didUpdateTaggedStudents(Set<Person> people);
    }

    /**
     * Builds a new adapter each time, so checks from before are dropped and only pre-tagged people
     * are checked again. Rows come from mAssigneesToPrompt when it is set, otherwise from the
     * class's students. One person can sit at several positions, so each index from findIndex is
     * checked.
     */
    private void configureAdapter() {

        // configure list view
        mTagStudentAdapter = TagStudentAdapter.create(getActivity(), mAssigneesToPrompt == null ? mClassObject.getStudents() : mAssigneesToPrompt, null);
        mTagStudentAdapter.setListener(this);
        mListView.setAdapter(mTagStudentAdapter);

        // Set checked for all preTagged
        if (mPreTaggedStudents != null) {
            for (Person person : mPreTaggedStudents) {
                for (int index : mTagStudentAdapter.findIndex(person)) {
                    mListView.setItemChecked(index, true);
                }
            }
        }
        if (mTagStudentAdapter.findEveryoneIndex() != -1) {
            if (isEveryoneTagged()) {
                checkEverybodyTaggedRow();
            }
        }
    }

    /**
     * An empty list shows the empty label and leaves the class's cached students as they were. A
     * non-empty list replaces them and is synchronized into the session before any tagging or
     * filtering.
     */
    private void didLoadStudents(APIObjectList<Person> studentList) {

        mProgressView.setVisibility(View.GONE);
        if (studentList.isEmpty()) {
            mEmptyLabel.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyLabel.setVisibility(View.GONE);

            mClassObject.students = studentList;
            Session.getInstance().synchronize();

            // Set pre tags
            if (mShouldTagAllStudentsOnStudentsLoad) {

                // If everyone is already tagged, don't trigger the callback...
                if (!isEveryoneTagged()) {
                    // Every loaded student becomes pre-tagged, and the callback gets a new set
                    // built from that list.
                    mPreTaggedStudents = studentList.objects;
                    if (mTagStudentsCallback != null) {
                        mTagStudentsCallback.didUpdateTaggedStudents(new HashSet<Person>(mPreTaggedStudents));
                    }
                }
                // Cleared even when everyone was already tagged, so a later reload never tags
                // everyone again.
                mShouldTagAllStudentsOnStudentsLoad = false;
            }

            // Extract the set of eligible assignees for prompt, from class list
            if (mInResponseToPrompt != null && !mInResponseToPrompt.assignedToEntireClass) {
                // Example: class {A, B, C} and a prompt assigned to B and D give assignees [B]. D
                // is dropped because it is not in the loaded class, and B is the class's own
                // Person object, not the prompt's. A prompt with no assignee list leaves this
                // null, and the adapter then shows the whole class.
                List<Person> assignees = null;
                List<Person> promptAssignees = mInResponseToPrompt.getAssignees();
                if (promptAssignees != null) {
                    assignees = new ArrayList<>();
                    for (Person person : promptAssignees) {
                        Person assignee = mClassObject.students.findObjectById(person.id());
                        if (assignee != null) {
                            assignees.add(assignee);
                        }
                    }
                }
                mAssigneesToPrompt = assignees;
            }
            configureAdapter();
        }
    }

    private boolean isEveryoneTagged() {

        // Compares counts only, not identities: 25 pre-tagged people in a class where
        // getNumStudents(true) is 25 counts as everyone.
        return mPreTaggedStudents != null && mPreTaggedStudents.size() == mClassObject.getNumStudents(true);
    }

    public static TagStudentFragment newInstance(Bundle arguments) {
        TagStudentFragment fragment = new TagStudentFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Any pending request is cancelled first, so only the newest response renders. The spinner is
     * shown only when the caller asks for it.
     */
    private void reloadStudents(boolean showLoading) {

        if (showLoading) {
            mProgressView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mEmptyLabel.setVisibility(View.GONE);
        }

        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
        mApiCallback = new NetworkAdaptor.APICallback<StudentListResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(getActivity(), error);
                // A spinner that is still visible means nothing has rendered yet, so the cached
                // students are shown instead.
                if (mProgressView.getVisibility() == View.VISIBLE) {
                    didLoadStudents(mClassObject.students);
                }
            }

            @Override
            public void success(StudentListResponse response) {
                // An unchanged list is ignored, so the adapter is not rebuilt and the user's
                // checks are not wiped.
                if (APIObjectList.CompareList(mClassObject.students, response.students)) {
                    return;
                }
                didLoadStudents(response.students);
            }
        };
        NetworkAdaptor.getStudents(mClassObject.classId, mApiCallback);
    }

    public void checkEverybodyTaggedRow() {
        int index = mTagStudentAdapter.findEveryoneIndex();
        if (index != -1) {
            mListView.setItemChecked(index, true);
        }
    }

    /**
     * Returns an empty set until an adapter exists and the class's students are loaded. Otherwise
     * it walks every position and keeps checked rows of type PERSON only, so other row types are
     * left out, and the set holds each person once even if they appear at several positions.
     */
    public Set<Person> getTaggedStudents() {
        if (mListView.getAdapter() == null || mClassObject.studentsListNotLoaded()) {
            return new HashSet<>();
        }

        Set<Person> results = new HashSet<>();
        SparseBooleanArray selectedCells = mListView.getCheckedItemPositions();
        for (int i = 0; i < mListView.getAdapter().getCount(); i++) {
            if (selectedCells.get(i)) {
                TagStudentAdapterRowData rowData = (TagStudentAdapterRowData)mListView.getItemAtPosition(i);
                if (rowData.type == TagStudentAdapterRowData.Type.PERSON) {
                    results.add(rowData.person);
                }
            }
        }

        return results;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tag_student, container, false);
        mProgressView = rootView.findViewById(R.id.progress_view);
        mListView = (PinnedSectionListView)rootView.findViewById(R.id.class_filter_list_view);
        // Each tap reports the whole current selection, not only the row that changed.
        mListView.setOnItemClickListener((parent, view, position, id)  -> {
            if (mTagStudentsCallback != null) {
                mTagStudentsCallback.didUpdateTaggedStudents(getTaggedStudents());
            }
        });
        mEmptyLabel = (TextView)rootView.findViewById(R.id.empty_text_view);

        // Set extras
        Bundle args = getArguments();
        if (args != null) {
            mPreTaggedStudents = (List<Person>) args.getSerializable(SAVED_KEY_TAGGED_STUDENTS);
            mShouldTagAllStudentsOnStudentsLoad = args.getBoolean(SAVED_KEY_SHOULD_TAG_ALL_STUDENTS, false);
            mTagStudentsCallback = (TagStudentFragmentCallback) args.getSerializable(SAVED_KEY_TAG_STUDENT_CALLBACK);
            // The views above must be bound first, because setClass builds the adapter and starts
            // a reload that use them. The arguments need a class here, since setClass reads its
            // students at once.
            setClass((MCClass) args.getSerializable(SAVED_KEY_CLASS_OBJECT));
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onTagStudentAdapterEveryoneDidChange(boolean checked) {

        // Puts the everyone row's new state on every student row, unless the change was set off by
        // onTagStudentAdapterStateDidChange. In that case only the everyone row is set and the
        // flag is cleared.
        int everyoneRow = mTagStudentAdapter.findEveryoneIndex();
        if (everyoneRow == -1) {
            return;
        }

        mListView.setItemChecked(everyoneRow, checked);

        if (mIgnoreEveryoneDidChange) {
            mIgnoreEveryoneDidChange = false;
            return;
        }

        // if everyone is checked, then all students should be checked
        // If everyone was unchecked, then all students be unchecked
        for (int index : mTagStudentAdapter.getStudentIndices()) {
            mListView.setItemChecked(index, checked);
        }
    }

    @Override
    public void onTagStudentAdapterStateDidChange(Person person, boolean checked) {

        for (int index : mTagStudentAdapter.findIndex(person)) {
            mListView.setItemChecked(index, checked);
        }

        int everyoneIndex = mTagStudentAdapter.findEveryoneIndex();
        if (everyoneIndex == -1) {
            return;
        }

        if (checked) {
            // if everyone is unchecked, then set everyone checked
            // All students are checked, then set everyone checked
            if (!mListView.isItemChecked(everyoneIndex)) {
                for (int index : mTagStudentAdapter.getStudentIndices()) {
                    if (!mListView.isItemChecked(index)) {
                        return;
                    }
                }
                mIgnoreEveryoneDidChange = true;
                mListView.setItemChecked(everyoneIndex, true);
            }
        } else if (mListView.isItemChecked(everyoneIndex)) {
            // if everyone is checked, then set everyone unchecked
            mIgnoreEveryoneDidChange = true;
            mListView.setItemChecked(everyoneIndex, false);
        }
    }

    public void setClass(MCClass classObject) {

        mClassObject = classObject;
        // The adapter is built from the cached students first, so the list can show at once; the
        // spinner appears only when that cache is empty.
        configureAdapter();

        boolean isOutOfDate = mClassObject.students.isEmpty();
        reloadStudents(isOutOfDate);

        // Refresh UI with existing data
        if (!isOutOfDate) {
            didLoadStudents(mClassObject.students);
        }
    }

    public void setInResponseToPrompt(Prompt inResponseToPrompt) {
        mInResponseToPrompt = inResponseToPrompt;
    }

    /**
     * Takes effect only at the next configureAdapter, so it must be called before setClass.
     */
    public void setPreTaggedStudents(List<Person> students) {
        mPreTaggedStudents = students;
    }
}
