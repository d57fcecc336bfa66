/*
 * Lets the user choose which students an item is tagged with, in one of two modes set by whether
 * the launching intent carries an "item" extra. For an existing item, the chosen set is compared
 * with the item's current people tags, and only the additions and removals are sent to the server;
 * the merged item is then returned as the result. Without an item, the selection is written into
 * the draft and composing moves on to the folder step or to upload. The right toolbar button is a
 * draft button or a green check, depending on isDraft, and both call updateTagsAndFinish.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EditPeopleTagsResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemSession;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DraftUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class TagStudentActivity extends ComposeItemBaseActivity {

    private TagStudentFragment mTagStudentFragment;
    private Item mItem;

    /**
     * Copies the fragment's selection into the draft first, so both checks and the later steps see
     * it. An empty selection is refused with one alert on a classroom shared device session and
     * another for a draft. Otherwise ComposeItemSession picks the step after Tagging: Folder opens
     * the folder and skills screen, Upload uploads at once, and any other step does nothing here.
     */
    private void didTapDone() {
        this.mDraftItem.taggedStudents = new LinkedList<Person>(this.mTagStudentFragment.getTaggedStudents());
        if (mDraftItem.taggedStudents.isEmpty() && Session.getInstance().isClassroomSharedDeviceSession()) {
            DialogUtils.showAlert(this,
                    getString(R.string.activity_view_class_create_item_no_tagged_students_alert_title),
                    getString(R.string.activity_view_class_create_item_no_tagged_students_alert_body));
        } else if (mDraftItem.taggedStudents.isEmpty() && mDraftItem.isDraft) {
            DialogUtils.showAlert(this,
                    getString(R.string.activity_view_class_create_item_select_a_student_title),
                    getString(R.string.activity_view_class_create_item_select_a_student_body));
        } else {

            ComposeItemSession.ComposeItemStep step = ComposeItemSession.findNextStep(mDraftItem, ComposeItemSession.ComposeItemStep.Tagging);
            if (step == ComposeItemSession.ComposeItemStep.Folder) {

                Intent intent = AssignFolderAndSkillsActivity.getIntent(this, AssignFolderAndSkillsActivity.Mode.FOLDERS_AND_SKILLS, null);
                configIntent(intent);
                // Request code 125 must match the check in onActivityResult, which passes the
                // result back and closes this screen.
                startActivityForResult(intent, 125);

            } else if (step == ComposeItemSession.ComposeItemStep.Upload) {
                // upload
                ComposeItemSession.uploadItem(mDraftItem, this);
            }
        }
    }

    private void setupRightToolBarButtons() {
        if (mDraftItem.isDraft) {
            setToolbarRightButtonWithHolder(DraftUtils.createDraftButtonHolder(this, (final View v) -> {

                updateTagsAndFinish();
            }));
        } else {
            setGreenCheckToolbarRightButton((final View v) -> {

                updateTagsAndFinish();
            });
        }
    }

    private void updateTags() {
        HashSet<Person> originalPeople = new HashSet<>(mItem.peopleTags.objects);
        HashSet<Person> currentPeople = new HashSet<>(mTagStudentFragment.getTaggedStudents());

        // Any draft also gets this alert and stops here, so no request is made in either case.
        if (currentPeople.isEmpty() || this.mDraftItem.isDraft) {
            DialogUtils.showAlert(this,
                    getString(R.string.activity_view_class_create_item_select_a_student_title),
                    getString(R.string.activity_view_class_create_item_select_a_student_body));
            return;
        }

        // Example: original {A, B} and current {B, C} give toTag {C} and toUntag {A}. When both
        // are empty nothing changed, so the screen closes without a request or a result.
        Set<Person> toTag = Sets.difference(currentPeople, originalPeople);
        Set<Person> toUntag = Sets.difference(originalPeople, currentPeople);
        if (toTag.isEmpty() && toUntag.isEmpty()) {
            this.finish();
            return;
        }

        final me.drakeet.materialdialog.MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this, "Processing...", null);
        NetworkAdaptor.editItemPeopleTags(mItem.itemId, toTag, toUntag, new NetworkAdaptor.APICallback<EditPeopleTagsResponse>() {
            @Override
            public void success(EditPeopleTagsResponse response) {

                final Intent returnIntent = new Intent();
                // Only the people-related fields from the server's copy are merged into mItem, and
                // mItem is then returned under UPDATED_ITEM_KEY with RESULT_OK.
                ItemController.mergeItemUIElements(mItem, response.item, ItemController.UIMergeType.PEOPLE);
                returnIntent.putExtra(Constants.UPDATED_ITEM_KEY, mItem);
                setResult(RESULT_OK, returnIntent);
                loadingDialog.dismiss();
                finish();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {

                // On failure the screen stays open with its selection, so the user can try again.
                loadingDialog.dismiss();
                DialogUtils.showApiError(TagStudentActivity.this, error);
            }
        });
    }

    private void updateTagsAndFinish() {
        // The "item" extra from onCreate picks the mode: present means editing an existing item's
        // tags, absent means continuing the draft.
        if (mItem != null) {
            updateTags();
        } else {

            didTapDone();
        }
    }

    @Override
    protected ToolbarBaseActivity.ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode(){
        return ToolbarBaseActivity.ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_tag_student);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result from the folder step is forwarded; a cancel there leaves this
        // screen open.
        if (requestCode == 125 && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tag_student);
        mItem = (Item) getIntent().getSerializableExtra("item");
        setupRightToolBarButtons();
    }

    @Override
    public void onStart() {

        super.onStart();

        mTagStudentFragment = (TagStudentFragment) getFragmentManager().findFragmentById(R.id.tag_student_fragment);
        if (mItem != null) {
            // Pre-tags must be set before setClass, because setClass builds the adapter, and the
            // adapter checks the pre-tagged rows while it is being built.
            mTagStudentFragment.setPreTaggedStudents(mItem.peopleTags.objects);
        }
        mTagStudentFragment.setInResponseToPrompt(mDraftItem.inResponseToPrompt);
        mTagStudentFragment.setClass(Session.getInstance().getClassObject());
    }
}
