/*
 * Dialog-styled activity for privacy terms. getIntentWithProtections packs the terms and whether
 * an account is being created. onCreate lists the terms one per line and chooses the accept button
 * text. Accept joins the terms with commas into the result; decline returns RESULT_CANCELED with
 * no data.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRDataProtections;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;

/**
 * Shows, as a dialog, the privacy terms the backend requires before an account may sign in. Accept
 * returns RESULT_OK with the accepted terms (RESULT_KEY_DATA_PROTECTION_REQUIREMENTS, comma
 * separated) for the sign-in to send; Decline returns RESULT_CANCELED.
 */
public class PrivacyPromisesDialogActivity extends BaseActivity {
    /**
     * Extra keys used only between getIntentWithProtections and onCreate.
     */
    private static final String KEY_DATA_PROTECTIONS = "KEY_DATA_PROTECTIONS";
    private static final String KEY_IS_CREATING_ACCOUNT = "KEY_IS_CREATING_ACCOUNT";

    private GDPRDataProtections mDataProtections;

    /**
     * The protections travel as a Serializable extra, and isCreatingAccount only selects the
     * accept button's label.
     */
    public static Intent getIntentWithProtections(Activity activity, GDPRDataProtections dataProtections, boolean isCreatingAccount) {
        Intent intent = new Intent(activity, PrivacyPromisesDialogActivity.class);
        intent.putExtra(KEY_DATA_PROTECTIONS, dataProtections);
        intent.putExtra(KEY_IS_CREATING_ACCOUNT, isCreatingAccount);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called ahead of super.onCreate and setContentView.
        DialogUtils.showActivityAsDialog(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_promises);
        mDataProtections = (GDPRDataProtections) getIntent().getSerializableExtra(KEY_DATA_PROTECTIONS);
        // A sign-up asks before the server has named any terms: then only the message shows.
        if (mDataProtections == null) {
            mDataProtections = new GDPRDataProtections();
            mDataProtections.requiredProtections = new ArrayList<>();
        }

        ((TextView) findViewById(R.id.privacy_promises_protections)).setText(TextUtils.join("\n", mDataProtections.requiredProtections));
        ((TextView) findViewById(R.id.privacy_promises_accept)).setText(getIntent().getBooleanExtra(KEY_IS_CREATING_ACCOUNT, false)
                ? R.string.privacy_promises_accept_and_create : R.string.privacy_promises_accept);
    }

    public void didTapAccept(View button) {
        Intent data = new Intent();
        // Callers read this key back with getSerializableExtra and cast it to String. Terms "a"
        // and "b" come back as "a,b".
        data.putExtra("RESULT_KEY_DATA_PROTECTION_REQUIREMENTS", TextUtils.join(",", mDataProtections.requiredProtections));
        setResult(RESULT_OK, data);
        finish();
    }

    public void didTapDecline(View button) {
        // No data Intent is set, so callers that check for RESULT_OK or non-null data take no
        // action.
        setResult(RESULT_CANCELED);
        finish();
    }
}
