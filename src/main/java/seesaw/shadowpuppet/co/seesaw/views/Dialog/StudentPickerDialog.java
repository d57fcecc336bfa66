/*
 * Shows the students of the session's current class in a pull-to-refresh list, hands the tapped
 * student to the callback and closes. The constructor wires up the views and then calls
 * reloadStudents. If the class already has its students, didReload shows them at once while a
 * fresh fetch runs quietly behind them. A successful fetch writes the students into the Session's
 * class object, and didReload then rebuilds the adapter from there. Only one request callback is
 * kept at a time; a new reload or a dismiss cancels the earlier one.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.google.common.base.Function;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import in.srain.cube.views.ptr.PtrFrameLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.StudentPickerAdapter;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentListResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.ActionBarSimple;
import seesaw.shadowpuppet.co.seesaw.views.ListView;

public class StudentPickerDialog extends Dialog implements AdapterView.OnItemClickListener {
    private StudentPickerDialogCallback mCallback;

    private View mContentView;
    private CircularProgressBar mProgressView;
    private ListView mListView;
    private PtrFrameLayout mPtrFrameLayout;

    /**
     * Callback of the latest student request; it is cancelled before being replaced and again on
     * dismiss.
     */
    private NetworkAdaptor.APICallback mAPICallback;

    public StudentPickerDialog(Context context, StudentPickerDialogCallback callback) {
        super(context);
        mCallback = callback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_student_picker);
        setCanceledOnTouchOutside(true);
        ActionBarSimple actionBar = findViewById(R.id.action_bar);
        actionBar.setTitle(context.getString(R.string.title_dialog_student_picker));
        actionBar.setDismissButtonOnClickListener(v -> dismiss());
        mProgressView = findViewById(R.id.progress_view);
        mContentView = findViewById(R.id.content_view);
        mListView = findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        mPtrFrameLayout = findViewById(R.id.material_style_ptr_frame);

        MCClass classObject = Session.getInstance().getClassObject();
        PullToRefreshFragmentUtils.setup(getContext(), mListView, mPtrFrameLayout, new Function<PtrFrameLayout, Void>() {
            @Override
            public Void apply(PtrFrameLayout ptrFrameLayout) {
                reloadStudents(false);

                return null;
            }
        });

        // When no list is cached, the spinner replaces the content until the fetch ends. Otherwise
        // the cached list is shown right away and refreshed without a spinner.
        boolean studentsListNotLoaded = classObject.studentsListNotLoaded();
        reloadStudents(studentsListNotLoaded);

        if (!studentsListNotLoaded) {
            didReload();
        }
    }

    /**
     * Reads the students from the Session rather than from a response, so one path serves both the
     * cached list and a fresh fetch. refreshComplete ends any pull-to-refresh animation.
     */
    private void didReload() {
        mContentView.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);
        mPtrFrameLayout.refreshComplete();

        MCClass classObject = Session.getInstance().getClassObject();
        StudentPickerAdapter adapter = new StudentPickerAdapter(getContext(), classObject.getStudents());
        mListView.setAdapter(adapter);
    }

    private void reloadStudents(boolean showProgress) {
        if (mAPICallback != null) {
            mAPICallback.cancel();
        }

        // With showProgress false, for example on a pull-to-refresh, the current list stays
        // visible during the fetch.
        if (showProgress) {
            mContentView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.VISIBLE);
        }

        mAPICallback = new NetworkAdaptor.APICallback<StudentListResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                // Failure only ends the pull indicator and reports the error; the list keeps its
                // old adapter.
                mPtrFrameLayout.refreshComplete();
                DialogUtils.showApiError(getContext(), error);
            }

            @Override
            public void success(StudentListResponse response) {
                Session session = Session.getInstance();
                // The class's students are replaced and the session synchronized before didReload
                // reads them back from the Session.
                session.getClassObject().students = response.students;
                session.synchronize();

                didReload();
            }
        };
        MCClass classObject = Session.getInstance().getClassObject();
        NetworkAdaptor.getStudents(classObject.classId, mAPICallback);
    }

    @Override
    public void dismiss() {
        // Cancelling the pending request after dismissal keeps success from rebinding views of a
        // closed dialog; the close button and item taps both come through here.
        super.dismiss();
        if (mAPICallback != null) {
            mAPICallback.cancel();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter built in didReload, whose items are Person objects.
        StudentPickerAdapter adapter = (StudentPickerAdapter) mListView.getAdapter();
        mCallback.onStudentPickerDialogDidPickStudent((Person) adapter.getItem(position));
        dismiss();
    }



    /**
     * full_screen_dialog_size is read as a float fraction of the screen. For example, 0.9 on a
     * 1080×1920 display gives a 972×1728 window.
     */
    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        TypedValue f = new TypedValue();
        getContext().getResources().getValue(R.dimen.full_screen_dialog_size, f, true);
        params.width = (int)(metrics.widthPixels *  f.getFloat());
        params.height = (int)(metrics.heightPixels * f.getFloat());
        getWindow().setAttributes(params);
    }

    /**
     * Receives the student the user tapped, just before the dialog dismisses itself.
     */
    public interface StudentPickerDialogCallback {
        void onStudentPickerDialogDidPickStudent(Person p);
    }
}
