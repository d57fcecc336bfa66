/*
 * Edits the session class's blog and reports, when the screen closes, whether anything changed.
 * mBlog starts as a stub holding only the class's blogId and is replaced by the server copy once
 * the dashboard info loads. Every successful update goes through mBlogUpdatedCallback, which swaps
 * in the returned blog and sets mDidChangeBlog. That covers the header dialog, an image upload
 * result and each text setting. finishWithChanges is reached from Back or after the last saved
 * setting. It posts the change event and sets RESULT_OK only when that flag is set.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.google.common.base.Function;

import java.util.ArrayDeque;
import java.util.Deque;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogDashboardInfo;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogResponse;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.BlogController;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

/**
 * Changes how the session class's blog looks: its name and description (sent when typed, on the
 * green check) and its header image (at once, from the gallery or the camera; removal is offered
 * once the blog is loaded with one). Any change is posted as blogSettingsChanged.
 */
public class BlogAppearanceActivity extends ToolbarBaseActivity {
    private EditText mBlogNameEditText;
    private EditText mBlogDescriptionEditText;
    private Blog mBlog;
    /**
     * Set once any update succeeds and never cleared. It decides whether closing reports a change.
     */
    private boolean mDidChangeBlog;

    /**
     * Shared by the header dialog, the upload result handler and saveNextSetting, so each
     * successful change updates mBlog and the flag the same way.
     */
    private final Function<Blog, Void> mBlogUpdatedCallback = blog -> {
        mBlog = blog;
        mDidChangeBlog = true;
        return null;
    };

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_blog_appearance);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_appearance);

        // The stub carries only the id, so the header button can work before the dashboard info
        // arrives.
        mBlog = new Blog();
        mBlog.blogId = Session.getInstance().getClassObject().blogId;

        mBlogNameEditText = findViewById(R.id.blog_name_edit_text);
        mBlogDescriptionEditText = findViewById(R.id.blog_description_edit_text);
        findViewById(R.id.blog_header_image_button).setOnClickListener(v -> BlogController.showUpdateBlogHeaderDialog(this, mBlog, mBlogUpdatedCallback));
        setGreenCheckToolbarRightButton(v -> saveSettings());

        // On failure the stub is kept and no error is shown.
        NetworkAdaptor.getBlogDashboardInfo(Session.getInstance().getClassObject().classId, mBlog.blogId, new NetworkAdaptor.APICallback<BlogDashboardInfo>() {
            @Override
            public void success(BlogDashboardInfo info) {
                mBlog = info.blog;
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with these two request codes go to BlogController; the base class still
        // sees every result first.
        if (requestCode == 162 || requestCode == 110) {
            BlogController.handleBlogHeaderImageUploadResult(requestCode, resultCode, data, this, mBlog, mBlogUpdatedCallback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If the camera permission is granted, the camera image picker is started from here.
        if (requestCode == AppPermissionsUtils.REQUEST_CODE_CAMERA_PERMISSION) {
            AppPermissionsUtils.handleCameraPermissionResult(this, grantResults, () -> BlogController.startCameraImagePickerActivity(this), null);
        }
    }

    private void saveSettings() {
        Deque<String[]> settings = new ArrayDeque<>();
        String name = mBlogNameEditText.getText().toString().trim();
        String description = mBlogDescriptionEditText.getText().toString().trim();
        // Blank fields are left out rather than sent, so a field can't be cleared here. For
        // example, name "Room 4" with an empty description queues one request.
        if (StringUtils.isNotEmpty(name)) {
            settings.add(new String[]{"name", name});
        }
        if (StringUtils.isNotEmpty(description)) {
            settings.add(new String[]{"description", description});
        }
        // With nothing queued, no dialog is shown and saveNextSetting finishes at once.
        saveNextSetting(settings, settings.isEmpty() ? null : DialogUtils.showLoadingDialog(this));
    }

    /**
     * Sends the settings one after another and finishes after the last; a failure stops there.
     */
    private void saveNextSetting(final Deque<String[]> settings, final BaseMaterialDialog loadingDialog) {
        if (settings.isEmpty()) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            finishWithChanges();
            return;
        }
        // poll takes from the head, so the name is sent before the description.
        String[] setting = settings.poll();
        NetworkAdaptor.updateBlogSettings(mBlog.blogId, setting[0], setting[1], new NetworkAdaptor.APICallback<BlogResponse>() {
            @Override
            public void success(BlogResponse response) {
                // The returned blog replaces mBlog and marks the blog changed before the next
                // setting is sent.
                mBlogUpdatedCallback.apply(response.blog);
                saveNextSetting(settings, loadingDialog);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // Here the dialog can't be null, because a request is sent only when the queue was
                // non-empty, and that is when saveSettings created the dialog. The remaining
                // settings are dropped and the screen stays open.
                loadingDialog.dismiss();
                DialogUtils.showApiError(BlogAppearanceActivity.this, error);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishWithChanges, so changes already saved are still reported to the
        // caller.
        finishWithChanges();
    }

    private void finishWithChanges() {
        if (mDidChangeBlog) {
            ClassSettingsActivity.ClassSettingsDidChangeEvent event = new ClassSettingsActivity.ClassSettingsDidChangeEvent();
            event.blogSettingsChanged = true;
            AppConfig.getInstance().getEventBus().post(event);
            setResult(RESULT_OK);
        }
        finish();
    }
}
