/*
 * Full-screen dialog that shows the tag-student fragment for a draft item in one class and reports
 * back through a listener. The caller passes the class and the draft through update. Done copies
 * the tagged students into the draft and hands it to the listener. The footer lets teacher and
 * student sessions switch to another of their classes, which calls update again; classroom
 * sessions hide it. The title and fragment are refreshed both from update and once the views and
 * fragment exist, so update may be called before or after the dialog is shown.
 */
package seesaw.shadowpuppet.co.seesaw.activity.openIn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.TagStudentFragment;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.AlertDialogBuilder;

public class OpenInTagStudentDialog extends DialogFragment {

    /**
     * The listener gets the draft when Done is tapped and a separate call whenever the dialog is
     * dismissed.
     */
    public interface OpenInTagStudentDialogListener {

        void onOpenInTagStudentDialogDidDismiss();

        void onOpenInTagStudentDialogDidTapDone(OpenInTagStudentDialog dialog, DraftItem draftItem);
    }

    /**
     * The draft and the class are set only through update; the Done handler uses mDraftItem and
     * mTagStudentFragment without null checks.
     */
    private DraftItem         mDraftItem;
    private MCClass           mClassObject;
    private TextView                  mTitleLabel;
    private TagStudentFragment mTagStudentFragment;
    private OpenInTagStudentDialogListener mListener;

    // - Private Methods ----------------------------------------------------------------------------------------------

    private void didTapFooterButton() {
        // Build mapping of array of class objects that the user is associated with
        final List<MCClass> classList;
        // The class list depends on the session role; any other session returns without showing a
        // chooser.
        if (Session.getInstance().isTeacherSession()) {
            classList = Session.getInstance().getPerson().getSortedTeachClassList();
        }
        else if (Session.getInstance().isStudentSession()) {
            classList = Session.getInstance().getPerson().getSortedAttendClassList();
        }
        else {
            return;
        }
        //convert the list of class objects to array of strings for class names - required for alertdialog
        List<String> classNames = Lists.transform(classList, new Function<MCClass, String>() {
            @Override
            public String apply(MCClass classObject) {
                return classObject.name;
            }
        });

        final AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle("Choose your class");
        builder.setItems(classNames.toArray(new CharSequence[classNames.size()]), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Change class to the newly selected class
                MCClass clickedClassObject = classList.get(which);
                // The new class id is written into the draft first; update then refreshes the
                // title and gives the fragment the new class.
                mDraftItem.setClassId(clickedClassObject.classId);
                update(clickedClassObject, mDraftItem);
            }
        });
        AlertDialog dialog = builder.create();
        // Tapping outside dismisses the chooser and leaves the class as it was.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void updateFragment() {
        // This can run before onStart has found the fragment; onStart calls it again, so the class
        // set earlier is applied then.
        if (mTagStudentFragment != null && mClassObject != null) {
            mTagStudentFragment.setClass(mClassObject);
        }
    }

    private void updateTitle() {
        if (mTitleLabel != null && mClassObject != null) {
            // Runs from update and again from onCreateView, so the title is correct whichever
            // comes first.
            mTitleLabel.setText("Share to " + mClassObject.name);
        }
    }

    // - Overridden Methods -------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature is removed here, before content is set, and the area behind the dialog
        // is dimmed by 0.7.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Remove the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Set dim amount
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.dimAmount = 0.7f;

        dialog.getWindow().setAttributes(lp);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the tag student dialog layout
        View rootView = inflater.inflate(R.layout.dialog_open_in_tag_student, container, false);
        mTitleLabel = (TextView) rootView.findViewById(R.id.title_label);

        // Done button
        rootView.findViewById(R.id.header_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set tagged students to draft item
                mDraftItem.taggedStudents = Lists.newArrayList(mTagStudentFragment.getTaggedStudents());
                if (mListener != null) {
                    mListener.onOpenInTagStudentDialogDidTapDone(OpenInTagStudentDialog.this, mDraftItem);
                }
            }
        });

        // Footer change class button
        rootView.findViewById(R.id.footer_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapFooterButton();
            }
        });

        // If the session is currently a classroom session, then hide the footer button.
        if (Session.getInstance().isClassroomSession()) {
            // Hides the class-switch footer, since didTapFooterButton offers no classes for a
            // classroom session.
            rootView.findViewById(R.id.footer_layout).setVisibility(View.GONE);
        }

        updateTitle();
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Called on every dismissal, whether or not Done was tapped before.
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onOpenInTagStudentDialogDidDismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        final Dialog dialog = getDialog();
        if (dialog != null) {
            // The full-screen size is set in onStart, once the dialog's window exists.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }


        // The fragment is looked up by id each time onStart runs and then given the current class.
        mTagStudentFragment = (TagStudentFragment) getFragmentManager().findFragmentById(R.id.tag_student_fragment);
        updateFragment();
    }

    // - Public Methods -----------------------------------------------------------------------------------------------

    public void setListener(OpenInTagStudentDialogListener _listener) {
        mListener = _listener;
    }

    public void update(MCClass _classObject, DraftItem _draftItem) {
        // Stores both values and refreshes whichever of the title and fragment already exist.
        mDraftItem = _draftItem;
        mClassObject = _classObject;
        updateTitle();
        updateFragment();
    }

}
