/*
 * Turns on the blog for the session's class in a single settings request. The name field starts
 * with the class's name, and BlogController's address check marks the subdomain field with an
 * error when the address is taken. createBlog checks both fields and sends blog_enabled with the
 * name and an optional subdomain. It then merges the returned class into the session's class
 * object and closes with RESULT_OK. A failed request leaves the screen open behind an error
 * dialog.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.BlogController;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

/**
 * Explains the class blog and turns it on for the session's class with the name and address
 * typed; RESULT_OK tells the caller the blog exists.
 */
public class CreateBlogIntroActivity extends ToolbarBaseActivity {
    private EditText mBlogNameEditText;
    private EditText mBlogSubdomainEditText;
    /**
     * Held so that onDestroy can cancel a create request that is still running.
     */
    private NetworkAdaptor.APICallback<SingleClassResponse> mCreateBlogCallback;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.DISMISS_BUTTON;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_create_blog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_blog_intro);

        mBlogNameEditText = findViewById(R.id.blog_name_edit_text);
        // The name is a suggestion the user can edit; the session must hold a class at this point.
        mBlogNameEditText.setText(Session.getInstance().getClassObject().name);
        BlogController.configureBlogNameFooterButton(this, (Button) findViewById(R.id.blog_name_footer_button));

        mBlogSubdomainEditText = findViewById(R.id.blog_subdomain_edit_text);
        BlogController.configureBlogSubdomainEditText(mBlogSubdomainEditText, (TextView) findViewById(R.id.blog_url_prefix_label), null);

        findViewById(R.id.create_blog_button).setOnClickListener(v -> createBlog());
    }

    @Override
    protected void onDestroy() {
        if (mCreateBlogCallback != null) {
            mCreateBlogCallback.cancel();
        }
        super.onDestroy();
    }

    /**
     * Refused while the name is empty or the address check has said the address is taken.
     */
    private void createBlog() {
        String name = mBlogNameEditText.getText().toString().trim();
        String subdomain = mBlogSubdomainEditText.getText().toString().trim();
        if (StringUtils.isEmpty(name)) {
            mBlogNameEditText.setError(getString(R.string.create_blog_name_required));
            return;
        }
        // Only the field's error state is consulted; this method does no address check of its own.
        if (mBlogSubdomainEditText.getError() != null) {
            mBlogSubdomainEditText.requestFocus();
            return;
        }

        // All values go in one request, so enabling and naming happen in a single call.
        Map<String, String> settings = new HashMap<>();
        settings.put("blog_enabled", "1");
        settings.put("blog_name", name);
        // An empty address is simply not sent.
        if (StringUtils.isNotEmpty(subdomain)) {
            settings.put("blog_subdomain", subdomain);
        }

        final BaseMaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this);
        // Captured now, so on success the merge goes into the class object that was current when
        // the request was made.
        final MCClass classObject = Session.getInstance().getClassObject();
        mCreateBlogCallback = new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void success(SingleClassResponse response) {
                loadingDialog.dismiss();
                classObject.mergeClass(response.classObject);
                // synchronize runs after the merge so the session picks up the class with its blog
                // enabled.
                Session.getInstance().synchronize();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(CreateBlogIntroActivity.this, error);
            }
        };
        NetworkAdaptor.updateMultipleClassSettings(classObject.classId, settings, mCreateBlogCallback);
    }
}
