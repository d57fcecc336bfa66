/*
 * Account form shared by sign-up flows. The button calls didTapCreateAccount(false), which
 * validates the four fields. If the subclass requires GDPR protections, it starts
 * PrivacyPromisesDialogActivity with request 142. onActivityResult stores the accepted terms and
 * reruns didTapCreateAccount(true), which reaches the abstract createAccount. Subclasses read
 * mDataProtectionRequirements inside createAccount.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import java.util.Arrays;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRDataProtections;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;

/**
 * The account form of the sign-up flows: first and last name, e-mail and password. Where the
 * account needs the privacy promises accepted, they are shown first and what was accepted goes
 * with the account (mDataProtectionRequirements).
 */
public abstract class CreateAccountInfoBasicActivity extends ToolbarBaseActivity {

    /**
     * The accepted privacy promises, as PrivacyPromisesDialogActivity returns them; null until
     * accepted.
     */
    protected String mDataProtectionRequirements;

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;
    private EditText mPassword;

    /**
     * Receives the names and email trimmed and the password as typed; called only once all four
     * are non-empty.
     */
    protected abstract void createAccount(String firstName, String lastName, String email, String password);

    /**
     * Default false skips the privacy dialog; subclasses opt in.
     */
    protected boolean requiresGDPRProtections() {
        return false;
    }

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.create_account_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_info_basic);
        mFirstName = findViewById(R.id.create_account_first_name);
        mLastName = findViewById(R.id.create_account_last_name);
        mEmail = findViewById(R.id.create_account_email);
        mPassword = findViewById(R.id.create_account_password);
        // A tap always passes false, so a required dialog is shown on every tap, even after
        // earlier acceptance.
        findViewById(R.id.create_account_button).setOnClickListener(v -> didTapCreateAccount(false));
    }

    private void didTapCreateAccount(boolean hasAcceptedPromises) {
        String firstName = mFirstName.getText().toString().trim();
        String lastName = mLastName.getText().toString().trim();
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();
        // Blank fields are checked first, so the privacy dialog only opens for a complete form.
        if (firstName.isEmpty() || lastName.isEmpty() || email.isEmpty() || password.isEmpty()) {
            DialogUtils.showErrorMessage(this, getString(R.string.create_account_fields_required));
        } else if (requiresGDPRProtections() && !hasAcceptedPromises) {
            GDPRDataProtections protections = new GDPRDataProtections();
            // The terms come from a local string array, not from the server, and are shown with
            // the account-creation button text.
            protections.requiredProtections = Arrays.asList(getResources().getStringArray(R.array.create_account_privacy_promises));
            startActivityForResult(PrivacyPromisesDialogActivity.getIntentWithProtections(this, protections, true), 142);
        } else {
            // Here the form is either complete and not in need of promises, or its promises were
            // just accepted.
            createAccount(firstName, lastName, email, password);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepted: the account is created with what was accepted.
        if (requestCode == 142 && resultCode == RESULT_OK && data != null) {
            // Stored before the rerun so createAccount can read it. Declining returns
            // RESULT_CANCELED, so nothing happens and the form stays open.
            mDataProtectionRequirements = (String) data.getSerializableExtra("RESULT_KEY_DATA_PROTECTION_REQUIREMENTS");
            // The fields are read again, so edits made while the dialog was open are used.
            didTapCreateAccount(true);
        }
    }
}
