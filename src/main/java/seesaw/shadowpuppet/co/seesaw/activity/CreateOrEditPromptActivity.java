/*
 * Lets the user rename an existing prompt. The intent from getIntentForEditingPrompt carries the
 * prompt, and the check-mark button sends the trimmed name to the server. The server's copy comes
 * back to the caller under the same key that carried the prompt in.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Edits an activity: its name. The check mark saves it to the backend and hands the saved activity
 * back under RESULT_KEY_PROMPT.
 */
public class CreateOrEditPromptActivity extends ToolbarBaseActivity {
    /**
     * This key is used both for the prompt passed in and for the saved prompt in the result.
     */
    private static final String PROMPT_KEY = "RESULT_KEY_PROMPT";

    private Prompt mPrompt;
    private EditText mNameEditText;

    public static Intent getIntentForEditingPrompt(Activity activity, Prompt prompt) {
        return new Intent(activity, CreateOrEditPromptActivity.class).putExtra(PROMPT_KEY, prompt);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_or_edit_prompt);

        // The intent must carry a Prompt, because its name is read below without a null check.
        mPrompt = (Prompt) getIntent().getSerializableExtra(PROMPT_KEY);
        mNameEditText = findViewById(R.id.prompt_name_edit_text);
        mNameEditText.setText(mPrompt.name);
        setGreenCheckToolbarRightButton(view -> save());
    }

    private void save() {
        showLoadingDialog(false);
        // Whitespace is trimmed before sending, e.g. "  Maps " goes as "Maps"; an all-space name
        // goes as an empty string.
        NetworkAdaptor.updatePrompt(mPrompt.promptId, mNameEditText.getText().toString().trim(), new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void success(PromptResponse response) {
                dismissLoadingDialog();
                // The result holds the prompt the server returned, not the local one.
                setResult(RESULT_OK, new Intent().putExtra(PROMPT_KEY, response.prompt));
                finish();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // The screen stays open after an error so the user can save again.
                dismissLoadingDialog();
                DialogUtils.showApiError(CreateOrEditPromptActivity.this, error);
            }
        });
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.prompt_edit_title);
    }

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.DISMISS_BUTTON;
    }
}
