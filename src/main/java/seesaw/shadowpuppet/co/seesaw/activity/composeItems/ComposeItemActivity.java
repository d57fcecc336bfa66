package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemSession;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;

/**
 * The native composer, for drafts the creative tools don't take (a note, a link, a recorded video,
 * an item being edited): it shows the draft's picture and link, lets the text or caption be
 * written, and moves the draft on to tagging, folders or the upload. The saved item comes back as
 * this screen's result.
 */
public class ComposeItemActivity extends ComposeItemBaseActivity {

    private EditText mTextView;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        if (mDraftItem != null && mDraftItem.mode == DraftItem.DraftItemMode.EDIT) {
            return getString(R.string.title_activity_edit_item);
        }
        return getString(mDraftItem != null && mDraftItem.isAttachment() ? R.string.title_activity_add_attachment : R.string.title_activity_add_items);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_item);

        String imagePath = mDraftItem.composedImageFileUrl != null ? mDraftItem.composedImageFileUrl : mDraftItem.photoImageFileUrl;
        if (imagePath != null) {
            ImageView imageView = findViewById(R.id.compose_item_image);
            imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            imageView.setVisibility(View.VISIBLE);
        }
        if (mDraftItem.linkUrl != null) {
            TextView linkView = findViewById(R.id.compose_item_link);
            linkView.setText(mDraftItem.linkDescription != null ? mDraftItem.linkDescription + "\n" + mDraftItem.linkUrl : mDraftItem.linkUrl);
            linkView.setVisibility(View.VISIBLE);
        }
        mTextView = findViewById(R.id.compose_item_text);
        if (savedInstanceState == null) {
            mTextView.setText(mDraftItem.textAnnotation);
        }

        setGreenCheckToolbarRightButton(view -> didTapDone());
    }

    private void didTapDone() {
        mDraftItem.textAnnotation = mTextView.getText().toString();
        ComposeItemSession.ComposeItemStep nextStep = ComposeItemSession.findNextStep(mDraftItem, ComposeItemSession.ComposeItemStep.Compose);
        if (nextStep == ComposeItemSession.ComposeItemStep.Tagging) {
            Intent intent = new Intent(this, TagStudentActivity.class);
            configIntent(intent);
            startActivityForResult(intent, 106);
        } else if (nextStep == ComposeItemSession.ComposeItemStep.Folder) {
            Intent intent = AssignFolderAndSkillsActivity.getIntent(this, AssignFolderAndSkillsActivity.Mode.FOLDERS_AND_SKILLS, null);
            configIntent(intent);
            startActivityForResult(intent, 125);
        } else {
            ComposeItemSession.uploadItem(mDraftItem, this);
        }
    }

    /**
     * Tagging and folders end with the upload; the item they saved is this screen's result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 106 || requestCode == 125) && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
