/*
 * Opens with a loading message and starts fetching the prompt's share payload in the constructor.
 * On success the student link replaces the message; on failure the dialog closes and the API error
 * is shown.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Fetches the link that opens an activity for students and shows it, with a button that copies it.
 */
public class PromptGetStudentLinkDialog extends BaseMaterialDialog {

    private String mStudentLink;

    public PromptGetStudentLinkDialog(final Context context, String promptId) {
        super(context);
        setTitle(R.string.prompts_options_student_link);
        setMessage(context.getString(R.string.dialog_loading));
        setPositiveButton(context.getString(R.string.share_copy_link), view -> {
            // Copy does nothing and the dialog stays open until a link has arrived. A payload
            // without a share body leaves the link null, so the button never acts.
            if (mStudentLink != null) {
                PromptsUtils.copyLink(context, mStudentLink);
                dismiss();
            }
        });
        setNegativeButton(context.getString(R.string.cancel), view -> dismiss());

        NetworkAdaptor.getPromptSharePayload(promptId, true, new NetworkAdaptor.APICallback<PromptSharePayload>() {
            @Override
            public void success(PromptSharePayload payload) {
                mStudentLink = payload.mShareBody != null ? payload.mShareBody.studentLink : null;
                // Gets null when there is no share body, which replaces the loading text.
                setMessage(mStudentLink);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                dismiss();
                DialogUtils.showApiError(context, error);
            }
        });
    }
}
