/*
 * Asks for a web address in an EditText prefilled from the clipboard's first item. On OK it
 * closes, shows a loading dialog and asks NetworkAdaptor for a screenshot of the page. On success
 * the trimmed address and the response go to the callback. On failure the API error is shown and
 * the callback is not called. The loading dialog is dismissed on either outcome.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.LinkScreenshotResponse;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Asks for the address of a web page to post (the one on the clipboard to start with) and has the
 * backend take its snapshot, which goes to the callback.
 */
public class LinkURLInputDialog extends BaseMaterialDialog {

    public interface LinkURLInputDialogCallback {
        void onLinkURLInputDialogDidSnapshot(String url, LinkScreenshotResponse response);
    }

    private final EditText mUrlText;

    public LinkURLInputDialog(Context context, LinkURLInputDialogCallback callback) {
        super(context);
        mUrlText = new EditText(context);
        mUrlText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        ClipData clipData = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // An empty clipboard, a clip with no items or a first item without text all leave the
        // field empty rather than throwing.
        CharSequence clipText = clipData == null || clipData.getItemCount() == 0 ? null : clipData.getItemAt(0).getText();
        // The clip text goes through StringUtils.getURL first, so the field holds what that method
        // returns rather than the raw clip.
        mUrlText.setText(clipText == null ? null : StringUtils.getURL(clipText.toString()));
        setTitle(R.string.link_url_input_dialog_title);
        setContentView(mUrlText);
        setNegativeButton(R.string.cancel, view -> dismiss());
        setPositiveButton(R.string.ok, view -> {
            // This dialog closes before the request starts; the loading dialog stands in for it
            // until the response comes.
            dismiss();
            // Trimmed so stray spaces from the clipboard or keyboard are not sent; the callback
            // later receives this same string.
            String url = mUrlText.getText().toString().trim();
            BaseMaterialDialog loadingDialog = DialogUtils.showLoadingDialog(context);
            NetworkAdaptor.getLinkScreenshot(url, new NetworkAdaptor.APICallback<LinkScreenshotResponse>() {
                @Override
                public void success(LinkScreenshotResponse response) {
                    loadingDialog.dismiss();
                    callback.onLinkURLInputDialogDidSnapshot(url, response);
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    loadingDialog.dismiss();
                    DialogUtils.showApiError(context, error);
                }
            });
        });
    }
}
