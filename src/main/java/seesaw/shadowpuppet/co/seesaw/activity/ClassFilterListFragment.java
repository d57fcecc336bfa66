/*
 * Builds a list of filter rows from the session's role, the class blog status and the class's
 * students, and keeps a parallel list of actions so that a tapped position runs the matching
 * filter change. The rows are drawn once from whatever students the session already holds. They
 * are drawn again when a missing student list arrives from the network. A bottom inset may be set
 * before or after the view exists; it is kept in a field and applied once the list view is there.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentListResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.FeedObjectsController;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * What a class journal can show: the whole class, (for teachers) the posts waiting for approval,
 * the class blog where there is one, or one student's posts. A pick sets the session's feed
 * filters, which reloads the feed, and closes ClassFilterActivity when that is the host.
 */
public class ClassFilterListFragment extends Fragment {

    private ListView mListView;
    private int mBottomContentInset;
    /**
     * Holds one action per row, in the same order as the adapter's names; showRows clears and
     * refills both together so each position maps to its own action.
     */
    private final List<Runnable> mActions = new ArrayList<>();
    private NetworkAdaptor.APICallback<StudentListResponse> mStudentsCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class_filter_list, container, false);
        mListView = view.findViewById(R.id.list_view);
        // The row's action runs first, then the host closes only when it is ClassFilterActivity;
        // when the list is embedded in another host it stays on screen.
        mListView.setOnItemClickListener((parent, row, position, id) -> {
            mActions.get(position).run();
            if (getActivity() instanceof ClassFilterActivity) {
                getActivity().finish();
            }
        });
        // Applies an inset that may have been set before the view existed.
        setBottomContentInset(mBottomContentInset);
        showRows();
        final MCClass classObject = Session.getInstance().getClassObject();
        // Students are fetched only when the class's list is not yet loaded; the class-wide rows
        // show in the meantime, and the student rows appear on success.
        if (classObject.studentsListNotLoaded()) {
            mStudentsCallback = new NetworkAdaptor.APICallback<StudentListResponse>() {
                @Override
                public void success(StudentListResponse response) {
                    classObject.students = response.students;
                    Session.getInstance().synchronize();
                    showRows();
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    // the class-wide rows still work
                }
            };
            NetworkAdaptor.getStudents(classObject.classId, mStudentsCallback);
        }
        return view;
    }

    private void showRows() {
        final Session session = Session.getInstance();
        final FeedFilters filters = session.getFeedFilters();
        List<String> names = new ArrayList<>();
        // The list is cleared here because showRows runs a second time when students load; without
        // it the old actions would stay ahead of the new rows, and taps would run the wrong
        // filter.
        mActions.clear();
        names.add(getString(R.string.class_filter_whole_class));
        mActions.add(() -> filters.setApprovalStatus(FeedFilters.getDefaultApprovalStatus()));
        if (session.isTeacherSession()) {
            names.add(getString(R.string.class_filter_unapproved));
            mActions.add(() -> filters.setApprovalStatus(FeedObjectsController.FeedApprovalStatus.UNAPPROVED));
        }
        if (session.isBlogFeatureVisible() && session.getClassObject().getClassBlogStatus() == MCClass.ClassBlogStatus.ENABLED) {
            names.add(getString(R.string.class_filter_blog));
            mActions.add(filters::setClassBlogFeed);
        }
        // Rows come in this order: whole class, unapproved, blog, then students, with each
        // optional row present or absent. For example, a teacher with no blog and two students
        // gets 0 whole class, 1 unapproved, then the two students at 2 and 3.
        if (session.canFilterToAnyStudent()) {
            for (final Person student : session.getClassObject().getStudents()) {
                names.add(student.getDisplayName());
                mActions.add(() -> filters.setStudentFilter(student, true));
            }
        }
        mListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    /** Room left under the list, e.g. for a footer drawn over it. */
    public void setBottomContentInset(int inset) {
        mBottomContentInset = inset;
        if (mListView != null) {
            // Only the bottom padding changes; the other three sides keep their current values.
            mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), inset);
        }
    }

    @Override
    public void onDestroyView() {
        // This is set only when a student load was started.
        if (mStudentsCallback != null) {
            mStudentsCallback.cancel();
        }
        super.onDestroyView();
    }
}
