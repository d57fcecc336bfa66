/*
 * Reads the prompt from the intent, asks the backend for its share payload, and shows the link.
 * Only after the payload arrives are the copy and send buttons enabled and given listeners. Copy
 * puts the link on the clipboard through PromptsUtils, and send opens a chooser with a plain-text
 * intent; either one marks the result OK. A failed fetch puts the error text where the link would
 * be and also shows an alert.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Shares an activity of the prompt library with other teachers: fetches its share link, which the
 * user copies or sends with another app. The result is OK once it was copied or sent.
 */
public class SharePromptActivity extends ToolbarBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_prompt);

        // This extra must be present, because its promptId drives the request.
        Prompt prompt = (Prompt) getIntent().getSerializableExtra("REQUEST_KEY_PROMPT_TO_SHARE");
        final TextView linkTextView = findViewById(R.id.share_prompt_link_text);
        final Button copyButton = findViewById(R.id.share_prompt_copy_button);
        final Button sendButton = findViewById(R.id.share_prompt_send_button);

        NetworkAdaptor.getPromptSharePayload(prompt.promptId, false, new NetworkAdaptor.APICallback<PromptSharePayload>() {
            @Override
            public void success(PromptSharePayload payload) {
                final PromptSharePayload.PromptShareInfo shareInfo = payload.mShareBody;
                linkTextView.setText(shareInfo.link);
                copyButton.setEnabled(true);
                sendButton.setEnabled(true);
                copyButton.setOnClickListener(view -> {
                    PromptsUtils.copyLink(SharePromptActivity.this, shareInfo.link);
                    // RESULT_OK is set but the screen stays open, so the user can both copy and
                    // send.
                    setResult(RESULT_OK);
                });
                sendButton.setOnClickListener(view -> {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, shareInfo.text != null ? shareInfo.text : shareInfo.link);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.prompt_share_title)));
                    // Set as soon as the chooser opens, whether or not the user finishes sending.
                    setResult(RESULT_OK);
                });
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // The error text takes the place of the link, so the screen doesn't stay blank
                // after the alert closes.
                linkTextView.setText(error.getErrorMessage());
                DialogUtils.showApiError(SharePromptActivity.this, error);
            }
        });
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.prompt_share_title);
    }

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.DISMISS_BUTTON;
    }
}
