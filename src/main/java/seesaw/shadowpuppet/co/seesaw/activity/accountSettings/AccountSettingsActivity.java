/*
 * Edits the signed-in person's name and email. onCreate fills each field from the session's Person
 * and, per the account settings config, hides it, disables it, or registers it in mFields as
 * editable. didTapSave sends only the registered fields, trimmed, to the backend. On success it
 * stores the returned Person in the session, synchronizes, posts AccountSettingsDidChangeEvent and
 * closes the screen; on failure the screen stays open with an error.
 */
package seesaw.shadowpuppet.co.seesaw.activity.accountSettings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountSettingsConfigs;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * The signed-in person's name and email, each shown, read-only or hidden as the account's settings
 * configs say. Saving sends the editable ones, keeps the person the backend answers with in the
 * session and posts AccountSettingsDidChangeEvent.
 */
public class AccountSettingsActivity extends ToolbarBaseActivity {

    /**
     * Posted on the app's event bus after a save succeeds. It carries no data, so listeners read
     * the new person from the session.
     */
    public static class AccountSettingsDidChangeEvent {}

    /**
     * Holds only the editable fields, keyed by the name sent to the backend. Hidden and read-only
     * fields stay out, so they are never sent.
     */
    private final Map<String, EditText> mFields = new HashMap<>();
    /**
     * Kept so onDestroy can cancel a save that is still in flight.
     */
    private NetworkAdaptor.APICallback<Person> mSaveCallback;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.account_settings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
        Person person = Session.getInstance().getPerson();
        AccountSettingsConfigs configs = Session.getInstance().getUserInfo().accountSettingsConfigs;
        // Without a config, every field gets a null option, and what type that maps to is decided
        // by getOptionType.
        setUpField("first_name", R.id.account_settings_first_name, person.firstName, configs == null ? null : configs.firstNameOption);
        setUpField("last_name", R.id.account_settings_last_name, person.lastName, configs == null ? null : configs.lastNameOption);
        setUpField("email", R.id.account_settings_email, person.email, configs == null ? null : configs.emailOption);
    }

    private void setUpField(String key, int viewId, String value, String option) {
        EditText field = (EditText) findViewById(viewId);
        field.setText(value);
        switch (AccountSettingsConfigs.getOptionType(option)) {
            case HIDDEN:
                field.setVisibility(View.GONE);
                break;
            case READ_ONLY:
                field.setEnabled(false);
                break;
            // Any option type other than HIDDEN or READ_ONLY counts as editable.
            default:
                mFields.put(key, field);
        }
    }

    @Override
    protected void onDestroy() {
        if (mSaveCallback != null) {
            // Cancels the save so its callbacks don't dismiss a dialog or finish an activity that
            // is already destroyed.
            mSaveCallback.cancel();
        }
        super.onDestroy();
    }

    public void didTapSave(View button) {
        Map<String, String> settings = new HashMap<>();
        for (Map.Entry<String, EditText> field : mFields.entrySet()) {
            // Values are trimmed, so " Jane " is sent as "Jane", and an emptied field is sent as
            // an empty string.
            settings.put(field.getKey(), field.getValue().getText().toString().trim());
        }
        final MaterialDialog dialog = DialogUtils.showSavingDialog(this);
        mSaveCallback = new NetworkAdaptor.APICallback<Person>() {
            @Override
            public void success(Person person) {
                dialog.dismiss();
                Session.getInstance().setPerson(person);
                Session.getInstance().synchronize();
                // The session is updated before the event is posted, so listeners reading the
                // session see the new person.
                AppConfig.getInstance().getEventBus().post(new AccountSettingsDidChangeEvent());
                finish();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                dialog.dismiss();
                DialogUtils.showApiError(AccountSettingsActivity.this, error);
            }
        };
        NetworkAdaptor.updateAccountSettings(settings, mSaveCallback);
    }
}
