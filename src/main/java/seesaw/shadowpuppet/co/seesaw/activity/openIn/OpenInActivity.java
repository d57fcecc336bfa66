/*
 * Takes content shared into the app through an ACTION_SEND intent and opens it in
 * WebCreativeToolsActivity as a new draft item, then passes that activity's result back to whoever
 * shared it. onCreate checks that a student, classroom or teacher session exists and may first
 * offer a pending auto-save. It then goes through initialize and buildDraftItem, which classifies
 * the stream by MIME type and sends it to one of the process methods. Images, audio and video
 * launch the tools right away; documents go through the asynchronous
 * HandleImportPdfOntoCanvasTask, whose success callback launches them with page images.
 * mHasInitialized and mDraftItem are saved with the instance state so that a recreated activity
 * does not process the same share again.
 */
package seesaw.shadowpuppet.co.seesaw.activity.openIn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.WebCreativeToolsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.utils.HandleImportPdfOntoCanvasTask;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.CanvasAsset;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AudioVideoUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;

public class OpenInActivity extends BaseActivity implements HandleImportPdfOntoCanvasTask.ImportPDFTaskCallback {
    private boolean            mHasInitialized;
    private DraftItem          mDraftItem;
    private HandleImportPdfOntoCanvasTask mHandlePDFAssetTask;

    // - Private Methods ----------------------------------------------------------------------------------------------

    /**
     * Builds the draft item based upon the content shared to Seesaw.
     */
    private void buildDraftItem() {
        // Only ACTION_SEND is handled; for any other action no draft is built and no alert is
        // shown.
        final Intent intent = getIntent();
        final String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            try {
                // A single stream is read; a missing Uri is thrown into the catch below so the
                // user sees the generic share error.
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (uri == null) {
                    throw new RuntimeException("Could not access uri");
                }

                final String contentType = getMimeType(uri, intent);
                // The asset type picks the processing path; NONE means the MIME type is not
                // supported, and the alert lists the accepted extensions.
                final CanvasAsset.AssetType assetType = CanvasAsset.getTypeFromMimeType(contentType);

                switch (assetType) {
                    case IMAGE:
                        processImage(uri);
                        break;
                    case VIDEO:
                        processVideo(uri);
                        break;
                    case AUDIO:
                        processAudio(uri);
                        break;
                    case DOCUMENT:
                        FileUtils.logGoogleDriveUsageIfNecessary(uri, contentType, "share_extension");
                        processDocument(uri);
                        break;
                    case NONE:
                        // The accepted-extensions text depends on whether audio uploads are
                        // enabled by feature flag.
                        String validFileExtensions = getValidFileExtensions();
                        DialogUtils.showAlert(this, getString(R.string.share_item_to_seesaw_error_title), getString(R.string.file_picker_upload_failed_invalid_assets_message, validFileExtensions), view -> finish());
                        break;
                    default:
                        break;
                }
            }
            catch (Exception e) {
                // Any failure in classifying or processing lands here. Like the other error paths,
                // dismissing this alert finishes the activity.
                e.printStackTrace();
                DialogUtils.showAlert(this, getString(R.string.share_item_to_seesaw_error_title), getString(R.string.share_item_to_seesaw_error_message), view -> finish());
            }
        }
    }

    /**
     * Shared by all three launch overloads; it copies mDraftItem into the intent, so
     * setupDraftItem must have run before this is called.
     */
    private Intent createWebCreativeToolsActivityIntent() {
        Intent intent = new Intent(this, WebCreativeToolsActivity.class);
        ComposeItemUtils.configIntent(intent, mDraftItem);
        intent.putExtra("INITIAL_TOOL", "drawing");
        intent.putExtra("PLUS_FEATURE_ACCESS", Session.getInstance().getPlusFeatureAccess());
        return intent;
    }

    /**
     * @return The mime type of the Uri, falling back to the type of the openIn Intent when the
     * content resolver does not report one.
     */
    private String getMimeType(Uri uri, Intent openInIntent) {
        final String mimeType = getContentResolver().getType(uri);
        return (mimeType != null) ? mimeType : openInIntent.getType();
    }

    private String getValidFileExtensions() {
        // With the flag off, the message uses the extension list that leaves out audio types.
        boolean isAudioUploadEnabled = FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("enable-audio-object-creative-tools");
        int fileExtensionsResId = isAudioUploadEnabled ? R.string.file_picker_extension_types : R.string.file_picker_extension_types_no_audio;
        return getString(fileExtensionsResId);
    }

    private void initialize() {
        mHasInitialized = true;
        buildDraftItem();
    }

    private void processAudio(Uri uri) {
        final FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        // The limits are checked before any draft is created, so on SIZE or ERROR mDraftItem is
        // left unchanged and the activity finishes when the alert is dismissed.
        final AudioVideoUtils.ConstraintExceededType audioConstraintExceededType = AudioVideoUtils.getConstraintExceededTypeFromAudioUri(this, uri);

        switch (audioConstraintExceededType) {
            // If the max audio size limit was exceeded, alert the user
            case SIZE:
                // Bytes are shown as whole megabytes by integer division, e.g. a limit of
                // 104,857,600 bytes is shown as 104.
                long maxAudioSizeInBytes = featureFlagManager.evaluateMaxFileSizeInBytes();
                DialogUtils.showAlert(this, getString(R.string.dialog_file_size_limit_exceeded_title), getString(R.string.dialog_file_size_limit_exceeded_message, maxAudioSizeInBytes / 1000000), view -> finish());
                break;
            case NONE:
                setupDraftItem(uri);
                // Audio is passed to the tools as its Uri under its own key rather than being
                // copied to the cache like images.
                startWebViewCreativeToolsActivity("AUDIO_URI_FOR_BACKGROUND_KEY", uri);
                break;
            case ERROR:
                DialogUtils.showAlert(this, getString(R.string.share_item_to_seesaw_error_title), getString(R.string.could_not_retrieve_audio_info_message), view -> finish());
                break;
        }
    }

    private void processDocument(Uri uri) {
        // The draft must exist before the task starts because importPDFDidSucceed writes the page
        // count and PDF URL into it; the task is kept so onDestroy can cancel it.
        setupDraftItem(uri);
        mHandlePDFAssetTask = new HandleImportPdfOntoCanvasTask(this, uri, this);
        mHandlePDFAssetTask.execute();
    }

    /**
     * Creates a draft item and launches the Creative Tools with the given uri.
     */
    private void processImage(Uri uri) {
        setupDraftItem(uri);

        // The image is copied to the cache first; a null path is thrown into buildDraftItem's
        // catch and shows the generic share error.
        final String imagePath = FileUtils.saveImageUriToCache(this, uri);
        if (imagePath == null) {
            throw new RuntimeException("Could not save image");
        }
        startWebViewCreativeToolsActivity(imagePath);
    }

    private void processVideo(Uri uri) {
        final FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        // Same flow as processAudio, using the video limits and the video error message.
        final AudioVideoUtils.ConstraintExceededType videoConstraintExceededType = AudioVideoUtils.getConstraintExceededTypeFromVideoUri(this, uri);

        switch (videoConstraintExceededType) {
            // If the max video size limit was exceeded, alert the user
            case SIZE:
                long maxVideoSizeInBytes = featureFlagManager.evaluateMaxFileSizeInBytes();
                DialogUtils.showAlert(
                        this,
                        getString(R.string.dialog_file_size_limit_exceeded_title),
                        getString(R.string.dialog_file_size_limit_exceeded_message, maxVideoSizeInBytes / 1000000),
                        view -> finish());
                break;
            case NONE:
                setupDraftItem(uri);
                startWebViewCreativeToolsActivity("VIDEO_URI_FOR_BACKGROUND_KEY", uri);
                break;
            case ERROR:
                DialogUtils.showAlert(
                        this,
                        getString(R.string.share_item_to_seesaw_error_title),
                        getString(R.string.could_not_retrieve_video_info_message),
                        view -> finish());
                break;
        }
    }

    /**
     * Sets up the draft item from the shared Uri.
     */
    private void setupDraftItem(Uri uri) {
        // Each call replaces any earlier draft; the class id is set only when the session
        // currently has a class.
        mDraftItem = new DraftItem();
        mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
        mDraftItem.mainComponentUriString = uri.toString();
        mDraftItem.isFromOpenIn = true;

        MCClass classObject = Session.getInstance().getClassObject();
        if (classObject != null) {
            mDraftItem.setClassId(classObject.classId);
        }
    }

    /**
     * Resumes the pending auto-save in the drawing tool without the shared content and without
     * requesting a result, and mHasInitialized is not set on this path.
     */
    private void startCreativeToolsActivityForAutoSave() {
        Intent intent = new Intent(this, WebCreativeToolsActivity.class);
        intent.putExtra("INITIAL_TOOL", "drawing");
        intent.putExtra("PLUS_FEATURE_ACCESS", Session.getInstance().getPlusFeatureAccess());
        startActivity(intent);
    }

    /**
     * All three launch overloads use request code 101; onActivityResult does not check the request
     * code.
     */
    private void startWebViewCreativeToolsActivity(String uriKey, Uri uri) {
        Intent intent = createWebCreativeToolsActivityIntent();
        intent.putExtra(uriKey, uri);
        startActivityForResult(intent, 101);
    }

    private void startWebViewCreativeToolsActivity(String imagePath) {
        Intent intent = createWebCreativeToolsActivityIntent();
        ArrayList<String> list = new ArrayList<>();
        list.add(imagePath);
        intent.putExtra("IMAGES_FOR_BACKGROUNDS_KEY", list);
        startActivityForResult(intent, 101);
    }

    private void startWebViewCreativeToolsActivity(ArrayList<String> imagePaths) {
        Intent intent = createWebCreativeToolsActivityIntent();
        intent.putExtra("IMAGES_FOR_BACKGROUNDS_KEY", imagePaths);
        startActivityForResult(intent, 101);
    }

    // - HandleImportPDFTask Callbacks Methods ---------------------------------------------------------------------------------------

    @Override
    public void importPDFDidSucceed(ArrayList<String> imageUrlStrings, String resourceUrl, int numPages) {
        // The page images returned by the import become the background images, and the uploaded
        // PDF URL and page count go into the draft.
        mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
        mDraftItem.s3PdfAttachment.numPages = numPages;
        mDraftItem.pdfFileUrl = resourceUrl;
        startWebViewCreativeToolsActivity(imageUrlStrings);
    }

    @Override
    public void importPDFDidFail() {
    }

    // - Overridden Methods --------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK the returned item and optional student-filter person are copied into a new
        // result intent; the activity finishes whatever the result code, so cancelling the tools
        // also closes it.
        super.onActivityResult(requestCode, resultCode, data);

        // Create intent and return to calling class
        if (resultCode == Activity.RESULT_OK) {
            // Get the Item and Person's back from the result intent
            Item item = (Item) data.getSerializableExtra(Constants.UPDATED_ITEM_KEY);
            // The person with the overridden student filter is forwarded only when the tools
            // returned one.
            Person personWithOverriddenStudentFilter = (Person) data.getSerializableExtra("RESULT_OVERRIDDEN_STUDENT_FILTER");
            final Intent intent = new Intent();
            intent.putExtra(Constants.UPDATED_ITEM_KEY, item);
            if (personWithOverriddenStudentFilter != null) {
                intent.putExtra("RESULT_OVERRIDDEN_STUDENT_FILTER", personWithOverriddenStudentFilter);
            }
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the layout
        setContentView(R.layout.activity_open_in);

        // Restoring these values stops a recreated activity, for example after rotation, from
        // handling the share a second time.
        if (savedInstanceState != null) {
            mHasInitialized = savedInstanceState.getBoolean("mHasInitialized", false);
            mDraftItem = (DraftItem) savedInstanceState.getSerializable("mDraftItem");
        }

        // Check to make sure the user is logged in
        if (Session.getInstance().isStudentSession() || Session.getInstance().isClassroomSession() || Session.getInstance().isTeacherSession()) {
            if (!mHasInitialized) {
                // With an auto-save pending, the user chooses between resuming it and going on
                // with the share, which calls initialize.
                if (Session.getInstance().getAutoSaveAction() != Session.AutoSaveAction.NONE) {
                    final OpenInActivity activity = this;
                    DialogUtils.showAutoSaveAlert(this, () -> activity.startCreativeToolsActivityForAutoSave(), () -> activity.initialize());
                }
                else {
                    initialize();
                }
            }
        }
        else {
            // Without a signed-in session, dismissing this alert closes the activity without
            // processing anything.
            DialogUtils.showAlert(this, "Sign in to share", "Please sign in to Seesaw before sharing.", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a PDF import that may still be running, with interruption requested.
        if (mHandlePDFAssetTask != null) {
            mHandlePDFAssetTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putBoolean("mHasInitialized", mHasInitialized);
        outState.putSerializable("mDraftItem", mDraftItem);
    }
}
