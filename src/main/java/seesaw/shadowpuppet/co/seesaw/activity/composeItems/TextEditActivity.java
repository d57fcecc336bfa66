/*
 * Edits the draft's text annotation in one field. The green check writes the text into the draft,
 * saves the draft into the result and closes. Back closes at once only when the text is unchanged,
 * and otherwise asks before discarding. Typed text is kept across recreation through the saved
 * instance state.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

public class TextEditActivity extends ComposeItemBaseActivity {

    private EditText mEditText;

    @Override
    protected ToolbarBaseActivity.ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode(){
        return ToolbarBaseActivity.ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_add_caption);
    }

    @Override
    public void onBackPressed() {

        // Make sure they actually want to exit
        if (mDraftItem.textAnnotation != null && mDraftItem.textAnnotation.equals(mEditText.getText().toString())) {
            super.onBackPressed();

        } else if (mDraftItem.textAnnotation == null && mEditText.getText().toString().length() == 0) {
            super.onBackPressed();

        } else {
            final BaseMaterialDialog dialog = new BaseMaterialDialog(this);
            dialog.setTitle("Cancel Editing");
            dialog.setMessage("Your text hasn't been saved. Are you sure you want to exit?");
            // "Yes" sits on the negative button and closes without saving; "No" only dismisses the
            // dialog.
            dialog.setNegativeButton("Yes", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    TextEditActivity.this.finish();
                }
            });

            dialog.setPositiveButton("No", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    protected  void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_text_edit);
        setTitle(R.string.title_activity_text_edit);

        // Get the EditText
        mEditText = (EditText)findViewById(R.id.edit_text);
        // Saved state takes priority, so text typed before recreation isn't replaced by the
        // draft's stored annotation.
        if (savedInstanceState != null) {
            mEditText.setText(savedInstanceState.getString("EDIT_TEXT"));
        } else if (mDraftItem.textAnnotation != null) {
            mEditText.setText(mDraftItem.textAnnotation);
        }

        setGreenCheckToolbarRightButton((final View v) -> {

            // An empty field stores an empty string, not null.
            mDraftItem.textAnnotation = mEditText.getText().toString();
            saveDraftItemIntoResult();
            TextEditActivity.this.finish();
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save values
        super.onSaveInstanceState(outState);
        outState.putString("EDIT_TEXT", mEditText.getText().toString());
    }
}
