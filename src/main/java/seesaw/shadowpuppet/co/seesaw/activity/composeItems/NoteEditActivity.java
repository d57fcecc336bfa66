/*
 * Edits a note and returns its text to the caller. The "text" extra fills the editor only on first
 * creation, and NOTE_IS_ATTACHMENT changes only the title. The green check returns the text as
 * RESULT_OK under "text_key" unless it is empty. Back leaves at once when the text is empty or
 * unchanged, and otherwise asks before discarding.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;
import seesaw.shadowpuppet.co.seesaw.views.NoteBookEditText;

public class NoteEditActivity extends ToolbarBaseActivity {

    public static final String NOTE_IS_ATTACHMENT = "NOTE_IS_ATTACHMENT";

    /**
     * Set from the intent in onCreate and read only for the toolbar title.
     */
    private boolean mIsAttachment;

    private NoteBookEditText mEditText;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        if (mIsAttachment) {
            return getString(R.string.compose_activity_add_note_attachment);
        } else {
            return getString(R.string.title_activity_edit_note);
        }
    }

    @Override
    public void onBackPressed() {
        if (StringUtils.isEmpty(mEditText.getText())) {
            super.onBackPressed();
            return;
        }

        // Unchanged text needs no confirmation. The comparison is against the original "text"
        // extra, not against any saved state.
        if (getIntent().hasExtra("text") && getIntent().getStringExtra("text").equals(mEditText.getText().toString())) {
            super.onBackPressed();
            return;
        }

        // Here the "Yes" button finishes without a result, discarding the edits, and "No" keeps
        // editing.
        final BaseMaterialDialog materialDialog = new BaseMaterialDialog(this);
        materialDialog.setTitle("Cancel Editing");
        materialDialog.setMessage("Your Note hasn't been saved. Are you sure you want to exit?");
        materialDialog.setNegativeButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
                finish();
            }
        });
        materialDialog.setPositiveButton("No", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
            }
        });
        materialDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mIsAttachment = intent.getBooleanExtra(NOTE_IS_ATTACHMENT, false);

        setContentView(R.layout.activity_note_edit);

        mEditText = (NoteBookEditText) findViewById(R.id.edit_text);

        // On recreation the restored editor text is kept instead of being overwritten by the
        // extra.
        if (savedInstanceState == null && intent.hasExtra("text")) {
            String text = getIntent().getStringExtra("text");
            mEditText.setText(text);
        }

        setGreenCheckToolbarRightButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapDone();
            }
        });
    }

    private void didTapDone() {
        // An empty note gets an alert and the screen stays open with no result returned.
        if (StringUtils.isEmpty(mEditText.getText(), true)) {
            DialogUtils.showAlert(this, "Empty Note", "Your note is empty. Please type something before saving.");
        } else {
            startComposeItemActivity();
        }
    }

    private void startComposeItemActivity() {
        Intent intent = new Intent();
        // The note is returned under "text_key", a different key from the incoming "text" extra.
        intent.putExtra("text_key", mEditText.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

}
