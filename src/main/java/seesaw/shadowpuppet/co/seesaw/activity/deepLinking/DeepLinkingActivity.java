/*
 * Receives a link intent and, if the caller flagged unsaved changes, first asks the user to
 * confirm leaving them. It then hands the link data to DeepLinkingController and closes itself,
 * either at once when the controller declines or later through the controller's callback. onCreate
 * runs this at most once per activity instance and keeps the flag in saved state, so a recreated
 * activity does not repeat the link or show the dialog again. When the intent carries a
 * notification id, the notification is also marked seen, and for parent sessions the returned
 * parent counts are merged into FamilyNotificationCountManager.
 */
package seesaw.shadowpuppet.co.seesaw.activity.deepLinking;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.MarkNotificationSeenResponse;
import seesaw.shadowpuppet.co.seesaw.utils.DeepLinkingController;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FunctionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

public class DeepLinkingActivity extends BaseActivity {

    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String HAS_UNSAVED_CHANGES_INTENT_EXTRA = "HAS_UNSAVED_CHANGES";

    /**
     * Saved and restored under the key "mHasHandledDeepLinking" so that a configuration change
     * does not route the link twice.
     */
    private boolean mHasHandledDeepLinking = false;
    /**
     * Only the positive button sets this, before it dismisses the dialog, so the dismiss listener
     * can tell a confirmed open from a cancel, an outside touch or a back press.
     */
    private boolean mDidConfirmOpenLink = false;

    private void continueHandlingDeepLinking(final Intent intent) {

        // A false return means the controller did not take the link, so the activity finishes now;
        // otherwise the callback finishes it later. The notification-seen request below is sent in
        // both cases.
        if (!DeepLinkingController.handleDeepLinking(this, intent.getData(), new FunctionUtils.SimpleCallback() {

            @Override
            public void apply() {
                finish();
            }
        })) {
            finish();
        }

        if (intent.hasExtra(NOTIFICATION_ID)) {
            NetworkAdaptor.markNotificationSeen(intent.getStringExtra(NOTIFICATION_ID), new NetworkAdaptor.APICallback<MarkNotificationSeenResponse>() {
                @Override
                public void success(MarkNotificationSeenResponse data) {
                    // Counts are merged only for parent sessions and only when the response
                    // includes them.
                    if (Session.getInstance().isParentSession() && data.parentNotificationCounts != null) {
                        FamilyNotificationCountManager.getInstance().mergeParentCounts(data.parentNotificationCounts, null);
                    }
                }

                @Override
                public void failure(NetworkAdaptor.Error e) {

                }
            });
        }
    }

    private void handleDeepLinking() {
        final Intent intent = getIntent();

        // Both an action and data are needed to route the link; if either is missing there is
        // nothing to handle, so the activity closes.
        if (intent == null || intent.getAction() == null || intent.getData() == null) {
            this.finish();
            return;
        }

        boolean hasUnsavedChanges = intent.getBooleanExtra(HAS_UNSAVED_CHANGES_INTENT_EXTRA, false);

        if (hasUnsavedChanges) {
            mDidConfirmOpenLink = false;
            final BaseMaterialDialog dialog = new BaseMaterialDialog(this);

            dialog.setCanceledOnTouchOutside(true);
            dialog.setTitle(R.string.deep_link_unsaved_changes_warning_title);
            dialog.setMessage(R.string.deep_link_unsaved_changes_warning_message);
            dialog.setNegativeButton(R.string.deep_link_unsaved_changes_cancel_button, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.setPositiveButton(getString(R.string.deep_link_unsaved_changes_open_link_button), Color.RED, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dismiss listener reads this flag, so it has to be true before dismiss()
                    // or the activity could finish instead of opening the link.
                    mDidConfirmOpenLink = true;
                    dialog.dismiss();
                    continueHandlingDeepLinking(intent);
                }
            });

            // Runs however the dialog closes, including the cancel button and touches outside it,
            // so every path except confirming ends the activity.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Don't finish deep linking if user dismissed with open link button
                    if(!mDidConfirmOpenLink) {
                        finish();
                    }
                }
            });

            dialog.show();
        } else {
            continueHandlingDeepLinking(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 138 closes the activity; results for any other code are ignored.
        if (requestCode == 138) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_linking);

        if (savedInstanceState != null) {
            mHasHandledDeepLinking = savedInstanceState.getBoolean("mHasHandledDeepLinking", false);
        }

        // Skipped after restore when handling already started, so a pending dialog or an opened
        // link is not triggered again.
        if (!mHasHandledDeepLinking) {
            mHasHandledDeepLinking = true;
            handleDeepLinking();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("mHasHandledDeepLinking", mHasHandledDeepLinking);
    }
}
