/*
 * Shows the choices for starting a new post or attachment (note, photo, video, drawing, link, or
 * files from a picker) and sends each choice to the matching compose or web creative tools screen.
 * One DraftItem is created in onCreate and rebuilt after a cancelled result. It carries the class
 * id, prompt and attachment type into each launched screen through ComposeItemUtils.configIntent.
 * Picked files are sorted by MIME type. Images, multi-file picks and, when the transcoder flag is
 * off, videos are copied to cache in nested AsyncTasks that hold the activity weakly, lock
 * orientation and show a loading dialog, while PDFs go to HandleImportPdfOntoCanvasTask, which
 * reports back through importPDFDidSucceed. Successful flows end in a screen started under request
 * code 101, and that screen's result is handed to this activity's caller before it finishes.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.WebCreativeToolsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposePhotoCameraActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposePhotoCameraXActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeVideoCameraActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.NoteEditActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.utils.HandleImportPdfOntoCanvasTask;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.LinkScreenshotResponse;
import seesaw.shadowpuppet.co.seesaw.model.CanvasAsset;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.VideoInfoObject;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.AudioVideoUtils;
import seesaw.shadowpuppet.co.seesaw.utils.CameraUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FilePickerUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FirebaseUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.LinkURLInputDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.PromptPreviewDialog;
import seesaw.shadowpuppet.co.seesaw.views.PromptReminderBarLayout;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/**
 * Implements three callbacks: the link dialog hands back a page screenshot, the prompt reminder
 * bar reports taps, and the PDF import task reports its outcome.
 */
public class AddItemsActivity extends ToolbarBaseActivity implements
        LinkURLInputDialog.LinkURLInputDialogCallback,
        PromptReminderBarLayout.PromptReminderBarCallback,
        HandleImportPdfOntoCanvasTask.ImportPDFTaskCallback {
    /**
     * Extra key that onActivityResult reads the note text from when NoteEditActivity returns under
     * request code 120.
     */
    public static final String TEXT_KEY = "text_key";

    /**
     * Draft under construction. It is created in onCreate before any button can be tapped, changed
     * by whichever flow the user picks, and read by configIntent each time a compose screen is
     * launched. The nested tasks reach it through their activity reference.
     */
    private DraftItem mDraftItem;

    /**
     * Dispatches on the request code that each launch in this class uses. The picker code is
     * handled whenever data is present, whatever the result code. Every other code needs both
     * RESULT_OK and data, and any non-OK result without a picker match resets the draft. A
     * RESULT_OK with null data does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than RESULT_OK counts as cancelled, including custom codes a child
        // screen might return.
        boolean cancelledOut = resultCode != RESULT_OK;
        // 163 is the request code that didTapAddGallery passes to the file picker. This branch
        // does not look at cancelledOut, so picker data that comes back with a non-OK code is
        // still processed.
        if (requestCode == 163 && data != null) {
            ClipData clipData = data.getClipData();
            // A null ClipData or one with a single item takes the single-file path, which tries
            // data.getData() first. Only two or more items go to the multi-file task. For example,
            // picking three images yields a ClipData of 3 and runs HandleMultipleFileUploadTask.
            if (clipData == null || clipData.getItemCount() <= 1) {
                startComposeActivityWithSingleFile(data);
            } else {
                startComposeActivityWithFiles(clipData);
            }
        } else if (data != null && !cancelledOut){
            // 120 comes from didTapAddNote. The returned text becomes a Note draft, which is then
            // opened in ComposeItemActivity under 101 so the final save returns through the branch
            // below.
            if (requestCode == 120) {
                mDraftItem.draftItemType = DraftItem.DraftItemType.Note;
                mDraftItem.textAnnotation = data.getStringExtra(TEXT_KEY);
                Intent intent = new Intent(this, ComposeItemActivity.class);
                ComposeItemUtils.configIntent(intent, mDraftItem);
                startActivityForResult(intent, 101);
            } else if (requestCode == 101) {
                // 101 is the shared code for final compose screens. Their saved item is forwarded
                // unchanged to whoever started this activity, and this screen closes.
                Item updatedItemResult = (Item) data.getSerializableExtra(Constants.UPDATED_ITEM_KEY);
                Intent intentResult = new Intent();
                // if we had a prompt, pass on that prompt object as a field of the result
                Prompt promptInResponseTo = mDraftItem.inResponseToPrompt;
                // Only prompt responses get the prompt copied onto the item and the first-response
                // flag forwarded; the flag defaults to false when the child screen did not set it.
                if (promptInResponseTo != null) {
                    updatedItemResult.inResponsePrompt = promptInResponseTo;
                    boolean wasFirstResponse = data.getBooleanExtra(Constants.IS_FIRST_RESPONSE_TO_PROMPT, false);
                    intentResult.putExtra(Constants.IS_FIRST_RESPONSE_TO_PROMPT, wasFirstResponse);
                }

                intentResult.putExtra(Constants.UPDATED_ITEM_KEY, updatedItemResult);
                // The person filter is derived from the saved item so the caller can switch its
                // view to match.
                intentResult.putExtra("RESULT_OVERRIDDEN_STUDENT_FILTER",
                        ItemUtils.getPersonFilterFromItem(updatedItemResult));
                setResult(RESULT_OK, intentResult);
                finish();
            } else if (requestCode == 165) {
                // 165 comes from startComposePhotoCameraActivity. The returned photo path is
                // wrapped in a CanvasAsset and opened in creative tools on the drawing tool as a
                // Collection draft.
                String filePath = data.getStringExtra("PHOTO_PATH_RESPONSE_KEY");
                mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
                startWebViewCreativeToolsActivity(new CanvasAsset(filePath, true), "drawing");
            } else if (requestCode == 164) {
                try {
                    // 164 comes from the video camera started when the transcoder flag is on. A
                    // thumbnail is cached for the recorded video so both paths can travel together
                    // in one VideoInfoObject.
                    String videoPath = data.getStringExtra("GENERIC_VIDEO_PATH_RESPONSE_KEY");
                    String thumbnailPath = AudioVideoUtils.saveThumbnailForVideoToCache(videoPath);
                    mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
                    VideoInfoObject videoInfo = new VideoInfoObject (videoPath, thumbnailPath);
                    startWebViewCreativeToolsActivity(new CanvasAsset(videoInfo, CanvasAsset.VideoOrigin.VIDEO_RECORDING,
                            true), "drawing");
                } catch (Exception e) {
                    // Any exception while building the video asset ends the flow with a
                    // cannot-add-video alert, and no screen is opened.
                    e.printStackTrace();
                    DialogUtils.showAlert(this, getString(R.string.cannot_add_video_error_title),
                            getString(R.string.cannot_add_video_error_message));
                }
            }
        } else if (cancelledOut){
            // we want to essentially recreate the activity at this point so reset all values.
            AttachmentUtils.AttachmentType attachmentType = mDraftItem.attachmentType;
            Prompt inResponseToPrompt = mDraftItem.inResponseToPrompt;
            String classId = mDraftItem.getClassId();
            // Only the attachment type, prompt and class id are carried into the fresh draft. The
            // draft type, note text, link data and paths left by the abandoned flow are dropped,
            // so the next button tap starts from a blank draft.
            mDraftItem = new DraftItem();
            mDraftItem.attachmentType = attachmentType;
            mDraftItem.inResponseToPrompt = inResponseToPrompt;
            mDraftItem.setClassId(classId);
        }
    }
    /**
     * Resolves one URI, preferring data.getData() and falling back to the sole ClipData item. It
     * then routes on the MIME type reported by the ContentResolver, testing video, audio, image
     * and document in that order. A missing URI shows the upload-failed alert, and a type that
     * matches none of the four shows the unsupported-type alert.
     */
    private void startComposeActivityWithSingleFile(Intent data) {
        Uri uri = data.getData();
        if (uri == null && data.getClipData() != null && data.getClipData().getItemCount() == 1) {
            uri = data.getClipData().getItemAt(0).getUri();
        }
        if(uri != null) {
            ContentResolver contentResolver = getContentResolver();
            String type = contentResolver.getType(uri);
            if (FileUtils.isVideoMimeType(type)) {
                startComposeActivityForCollectionWithVideoUri(uri);
            } else if (FileUtils.isAudioMimeType(type)) {
                startComposeActivityForCollectionWithAudioUri(uri);
            } else if (FileUtils.isImageMimeType(type)) {
                startComposeActivityForCollectionWithImageUri(uri);
            } else if (FileUtils.isDocumentMimeType(type)) {
                // we will log analytics if we think user is trying to import from Google Drive
                FileUtils.logGoogleDriveUsageIfNecessary(uri, type, "6-picker");
                startComposeActivityForCollectionWithDocumentUri(uri);
            } else {
                DialogUtils.showAlert(
                        this,
                        getString(R.string.dialog_activity_title_add_item_unsupported_file_type),
                        getString(R.string.dialog_activity_message_add_item_unsupported_file_type));
            }
        } else {
            DialogUtils.showAlert(
                    this,
                    getString(R.string.file_picker_upload_failed_title),
                    getString(R.string.file_picker_upload_failed_message));
        }
    }
    /**
     * The four overloads differ only in the background they attach: a CanvasAsset, a list of
     * cached image paths, a URI under a key the caller chooses, or nothing. Each starts
     * WebCreativeToolsActivity under 101, so its result takes the same forwarding branch in
     * onActivityResult.
     */
    private void startWebViewCreativeToolsActivity(CanvasAsset videoForBackground, String initialTool) {
        Intent intent = createDefaultWebCreativeToolsIntent(initialTool);
        intent.putExtra("VIDEO_FOR_BACKGROUND_KEY", videoForBackground);
        startActivityForResult(intent, 101);
    }
    private void startWebViewCreativeToolsActivity(ArrayList<String> attachmentUrls, String initialTool) {
        Intent intent = createDefaultWebCreativeToolsIntent(initialTool);
        intent.putExtra("IMAGES_FOR_BACKGROUNDS_KEY", attachmentUrls);
        startActivityForResult(intent, 101);
    }
    /**
     * The key tells creative tools how to treat the URI. Video picks pass
     * VIDEO_URI_FOR_BACKGROUND_KEY and audio picks pass AUDIO_URI_FOR_BACKGROUND_KEY.
     */
    private void startWebViewCreativeToolsActivity(Uri videoForBackground, String backgroundKey, String initialTool) {
        Intent intent = createDefaultWebCreativeToolsIntent(initialTool);
        intent.putExtra(backgroundKey, videoForBackground);
        startActivityForResult(intent, 101);
    }
    private void startWebViewCreativeToolsActivity(String initialTool) {
        Intent intent = createDefaultWebCreativeToolsIntent(initialTool);
        startActivityForResult(intent, 101);
    }
    /**
     * Builds the common intent from the current draft, so every caller sets draftItemType before
     * calling. It also adds the initial tool name and the session's plus feature access.
     */
    private Intent createDefaultWebCreativeToolsIntent(String initialTool) {
        Intent intent = new Intent(this, WebCreativeToolsActivity.class);
        ComposeItemUtils.configIntent(intent, mDraftItem);
        intent.putExtra("INITIAL_TOOL", initialTool);
        intent.putExtra("PLUS_FEATURE_ACCESS", Session.getInstance().getPlusFeatureAccess());
        return intent;
    }
    private void startComposeActivityForCollectionWithDocumentUri(Uri documentUri) {
        // Keeps the document URI on the draft, then starts the PDF task with this activity as its
        // callback. The canvas opens later from importPDFDidSucceed.
        mDraftItem.mainComponentUriString = documentUri.toString();
        mHandlePDFAssetTask = new HandleImportPdfOntoCanvasTask(this, documentUri, this);
        mHandlePDFAssetTask.execute();
    }
    private void startComposeActivityForCollectionWithImageUri(Uri imageUri) {
        // The copy to cache runs off the main thread. The task sets the draft type and opens
        // creative tools with the single cached path.
        mHandleImageAssetTask = new HandleImageAssetTask(this, imageUri);
        mHandleImageAssetTask.execute();
    }
    private void startComposeActivityForCollectionWithVideoUri(Uri videoUri) {
        // With the transcoder flag on, the video is checked against limits here on the main thread
        // and handed to creative tools as a URI. With the flag off, HandleVideoAssetTask runs the
        // same check and copies the video to cache in the background.
        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        String TRANSCODER_FEATURE_FLAG = "android-client-video-transcoder";
        boolean transcoderFlagEnabled = featureFlagManager.evaluateFlagForBooleanFeature(TRANSCODER_FEATURE_FLAG);
        if(transcoderFlagEnabled) {
            AudioVideoUtils.ConstraintExceededType constraintExceededType =
                    AudioVideoUtils.getConstraintExceededTypeFromVideoUri(this, videoUri);
            // Only SIZE, ERROR and NONE are handled. SIZE and ERROR only show an alert and leave
            // the draft type unchanged.
            switch(constraintExceededType) {
                case SIZE: {
                    long bytesLimit = featureFlagManager.evaluateMaxFileSizeInBytes();
                    DialogUtils.showAlert(this,
                            getString(R.string.dialog_file_size_limit_exceeded_title),
                            getString(R.string.dialog_file_size_limit_exceeded_message, (bytesLimit / 1000000L)));
                    break;
                }
                case ERROR: {
                    DialogUtils.showAlert(this,
                            getString(R.string.file_picker_upload_failed_title),
                            getString(R.string.file_picker_upload_failed_message));
                    break;
                }
                case NONE: {
                    mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
                    startWebViewCreativeToolsActivity(videoUri, "VIDEO_URI_FOR_BACKGROUND_KEY", "drawing");
                    break;
                }
            }
        } else {
            mHandleVideoAssetTask = new HandleVideoAssetTask(this, videoUri);
            mHandleVideoAssetTask.execute();
        }
    }
    private void startComposeActivityForCollectionWithAudioUri(Uri audioUri) {
        // Applies the same limit checks as the transcoder video path, always on the main thread,
        // with an audio-specific error message. On NONE the URI goes to creative tools under the
        // audio key as a Collection draft.
        AudioVideoUtils.ConstraintExceededType constraintExceededType =
                AudioVideoUtils.getConstraintExceededTypeFromAudioUri(this, audioUri);
        switch(constraintExceededType) {
            case SIZE: {
                long bytesLimit = FeatureFlagManager.getInstance().evaluateMaxFileSizeInBytes();
                DialogUtils.showAlert(this,
                        getString(R.string.dialog_file_size_limit_exceeded_title),
                        getString(R.string.dialog_file_size_limit_exceeded_message, (bytesLimit / 1000000L)));
                break;
            }
            case ERROR: {
                DialogUtils.showAlert(this,
                        getString(R.string.file_picker_upload_failed_title),
                        getString(R.string.could_not_retrieve_audio_info_message));
                break;
            }
            case NONE: {
                mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
                startWebViewCreativeToolsActivity(audioUri, "AUDIO_URI_FOR_BACKGROUND_KEY", "drawing");
                break;
            }
        }
    }
    private void startComposeActivityWithFiles(ClipData clipData) {
        // Handles two or more picked files. The task accepts only image types and enforces the
        // page limit flag.
        mHandleMultipleFileUploadsTask = new HandleMultipleFileUploadTask(this, clipData);
        mHandleMultipleFileUploadsTask.execute();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setContentView(R.layout.activity_add_items);

        mDraftItem = new DraftItem();
        // if attachment type is present (i.e, this is an attachment flow), then we will keep track
        mDraftItem.attachmentType = (AttachmentUtils.AttachmentType) intent.getSerializableExtra("attachment_type_key");
        // A prompt extra means this post answers a prompt. The draft keeps the prompt, a reminder
        // bar is added under the toolbar, and the shared device user is read only in this case.
        if (intent.hasExtra("PROMPT_ID_KEY")) {
            Prompt inResponseToPrompt = (Prompt) intent.getSerializableExtra("PROMPT_ID_KEY");
            mDraftItem.inResponseToPrompt = inResponseToPrompt;
            PromptReminderBarLayout promptReminderBarLayout = new PromptReminderBarLayout(this, inResponseToPrompt, this);
            addViewBelowToolbarBar(promptReminderBarLayout);
            mDraftItem.sharedDeviceUser = (Person)
                    intent.getSerializableExtra("SHARED_DEVICE_USER_ID_KEY");
        }

        // classId selection logic.
        // note that reloaded attachments do not get locked to a classId.
        // conversely, prompt attachments and others only get locked to a single classId
        AttachmentUtils.AttachmentType attachmentType = (AttachmentUtils.AttachmentType) intent.getSerializableExtra("attachment_type_key");
        // Prompt attachments take the class id of the prompt being attached to, so
        // ATTACHING_TO_PROMPT_KEY must be present whenever the attachment type is PROMPT.
        if (attachmentType != null && attachmentType == AttachmentUtils.AttachmentType.PROMPT) {
            Prompt promptToAttachTo = (Prompt) intent.getSerializableExtra("ATTACHING_TO_PROMPT_KEY");
            mDraftItem.setClassId(promptToAttachTo.classId);
        } else {
            Session session = Session.getInstance();
            // Reloaded messages get no class id. Otherwise, parent sessions use the conversation
            // id extra and other sessions use the session's current class. For example, a parent
            // opening this screen with no attachment type takes conversation_id_key.
            if (attachmentType != AttachmentUtils.AttachmentType.RELOADED_MESSAGE) {
                String classId = session.isParentSession() ?
                        intent.getStringExtra("conversation_id_key") : session.getClassObject().classId;
                mDraftItem.setClassId(classId);
            }
        }
        refreshCenterTitleText();
        FirebaseUtils.logAuthenticatedScreenOrientationInfo(this, "add_items");
    }

    /**
     * Opens the note editor under 120 and tells it whether this draft is an attachment; the text
     * comes back in onActivityResult.
     */
    public void didTapAddNote(View view) {
        Intent intent = new Intent(this, NoteEditActivity.class);
        intent.putExtra("NOTE_IS_ATTACHMENT", mDraftItem.isAttachment());
        startActivityForResult(intent, 120);
    }

    /**
     * Stops after the no-camera alert when the device lacks a camera. Otherwise the camera screen
     * opens through the permission helper's callback, or later through onRequestPermissionsResult
     * after the system permission prompt.
     */
    public void didTapAddPhoto(View view) {
        if (!hasCamera()) {
            return;
        }

        AppPermissionsUtils.requestCameraPermission(this, this::startComposePhotoCameraActivity);
    }

    /**
     * Same guard and permission flow as the photo button, using the video permission and the video
     * camera launcher.
     */
    public void didTapAddVideo(View view) {
        if (!hasCamera()) {
            return;
        }

        AppPermissionsUtils.requestVideoCameraPermission(this, this::startComposeVideoCameraActivity);
    }

    public void didTapLink(View view) {
        // With both flags on, links are added inside creative tools as a Collection draft.
        // Otherwise a link is accepted only if the clipboard text holds a URL, and that decides
        // whether the URL dialog opens at all.
        boolean reactInlineCreativeToolsEnabled =
                FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("react-creative-tools");
        boolean addLinkEnabled =
                FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("enable-links-creative-tools");
        if (reactInlineCreativeToolsEnabled && addLinkEnabled) {
            mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
            startWebViewCreativeToolsActivity("link");
        } else {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            String text = null;
            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() >= 0) {
                // getText is null for clips without text, such as a copied URI, so text stays null
                // and the invalid-URL alert follows.
                text = clipData.getItemAt(0).getText() == null ? null : clipData.getItemAt(0).getText().toString();
            }
            // Null text or a null result from StringUtils.getURL both take the invalid-URL alert
            // path.
            String url = text == null ? null : StringUtils.getURL(text);
            if (url == null) {
                DialogUtils.showAlert(this,
                        getString(R.string.dialog_activity_title_add_item_invalid_url),
                        getString(R.string.dialog_activity_message_add_item_invalid_url));
            } else {
                // The URL found here is not passed to the dialog. The dialog reports back through
                // onLinkURLInputDialogDidSnapshot with a URL and a screenshot.
                LinkURLInputDialog dialog = new LinkURLInputDialog(this, this);
                dialog.show();
            }
        }
    }

    public void didTapAddDrawing(View view) {
        // With the react creative tools flag on, drawing opens in the web canvas as a Collection
        // draft. Otherwise ComposeItemActivity opens with a Drawing draft. Both paths return under
        // 101.
        boolean reactInlineCreativeToolsEnabled =
                FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("react-creative-tools");
        if (reactInlineCreativeToolsEnabled) {
            mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
            startWebViewCreativeToolsActivity("drawing");
        } else {
            mDraftItem.draftItemType = DraftItem.DraftItemType.Drawing;

            Intent intent = new Intent(this, ComposeItemActivity.class);
            ComposeItemUtils.configIntent(intent, mDraftItem);
            startActivityForResult(intent, 101);
        }
    }

    public void didTapAddGallery(View view) {
        // The picker offers every supported type only when the audio creative tools flag is on.
        // Otherwise it offers video, image and document types, so audio files cannot be picked.
        // The result returns under 163.
        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        String AUDIO_CREATIVE_TOOLS_FLAG_NAME = "enable-audio-object-creative-tools";
        boolean audioCreativeToolsEnabled =
                featureFlagManager.evaluateFlagForBooleanFeature(AUDIO_CREATIVE_TOOLS_FLAG_NAME);

        String[] filterTypes = audioCreativeToolsEnabled ? Constants.ALL_SUPPORTED_TYPES :
                concatAll(Constants.SUPPORTED_VIDEO_TYPES, Constants.SUPPORTED_IMAGE_TYPES, Constants.SUPPORTED_DOCUMENT_TYPES);
        FilePickerUtils.startFilePicker(this, filterTypes, 163, true);
    }

    // joins the given arrays, in order, into one new array
    private static String[] concatAll(String[]... arrays) {
        // The first pass sums the lengths so the result is allocated once, and the second pass
        // copies each array at the running offset. For lengths 3, 2 and 4, the copies land at
        // offsets 0, 3 and 5 of a 9-slot array. With no arrays, an empty array is returned.
        int length = 0;
        for (String[] array : arrays) {
            length += array.length;
        }
        String[] result = new String[length];
        int offset = 0;
        for (String[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        if (mHandleImageAssetTask != null) {
            mHandleImageAssetTask.cancel(true);
        }
        if (mHandleVideoAssetTask != null) {
            mHandleVideoAssetTask.cancel(true);
        }
        if (mHandlePDFAssetTask != null) {
            mHandlePDFAssetTask.cancel(true);
        }
        if (mHandleMultipleFileUploadsTask != null) {
            mHandleMultipleFileUploadsTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onLinkURLInputDialogDidSnapshot(String url, LinkScreenshotResponse response) {
        Bitmap bitmap = response.getImage();
        if (bitmap == null) {
            DialogUtils.showAlert(this,
                    getString(R.string.dialog_activity_title_add_item_invalid_url),
                    getString(R.string.dialog_activity_message_add_item_invalid_url));
            return;
        }

        mDraftItem.setPhotoImage(bitmap);
        mDraftItem.setComposedImage(bitmap);
        mDraftItem.draftItemType = DraftItem.DraftItemType.Link;
        mDraftItem.linkDescription = (response.description == null) ? url : response.description;
        mDraftItem.linkUrl = url;

        Intent intent = new Intent(this, ComposeItemActivity.class);
        ComposeItemUtils.configIntent(intent, mDraftItem);
        startActivityForResult(intent, 101);
    }

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.DISMISS_BUTTON;
    }

    @Override
    protected String getToolbarCenterTitle() {
        if (mDraftItem == null) {
            return "";
        }

        return mDraftItem.isAttachment() ? getString(R.string.title_activity_add_attachment) : getString(R.string.title_activity_add_items);
    }

    private boolean hasCamera() {
        // Returns false after showing the no-camera alert, so the calling button handlers only
        // need to return.
        if (!CameraUtils.hasCamera(this)) {
            DialogUtils.showAlert(this, getString(R.string.dialog_activity_title_add_item_no_camera),
                    getString(R.string.dialog_activity_message_add_item_no_camera));
            return false;
        }

        return true;
    }

    private void startComposePhotoCameraActivity() {
        // The CameraX screen gets a bare intent with no draft configuration, while the other
        // camera screen is configured from the draft. Both are started under 165, which
        // onActivityResult turns into a drawing canvas.
        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        String USE_CAMERA_X_FLAG = "android-use-camera-x-for-photos";
        boolean shouldUseCameraXForPhotos = featureFlagManager.evaluateFlagForBooleanFeature(USE_CAMERA_X_FLAG);
        Intent intent;
        if(shouldUseCameraXForPhotos) {
            intent = new Intent(this, ComposePhotoCameraXActivity.class);
        } else {
            intent = new Intent(this, ComposePhotoCameraActivity.class);
            ComposeItemUtils.configIntent(intent, mDraftItem);
        }

        startActivityForResult(intent, 165);
    }

    private void startComposeVideoCameraActivity() {
        // Flags are checked in order. With the transcoder flag on, the generic video camera opens
        // under 164 and the recording is later sent to creative tools. Otherwise the canvas video
        // flag opens creative tools on the video camera tool. Otherwise the native video camera
        // opens under 101 as a final compose screen.
        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        String TRANSCODER_FEATURE_FLAG = "android-client-video-transcoder";
        boolean transcoderEnabled = featureFlagManager.evaluateFlagForBooleanFeature(TRANSCODER_FEATURE_FLAG);
        if(transcoderEnabled) {
            Intent intent = new Intent(this, ComposeVideoCameraActivity.class);
            ComposeItemUtils.configIntent(intent, mDraftItem);
            intent.putExtra("GENERIC_VIDEO_REQUEST_KEY", true);
            startActivityForResult(intent, 164);
        } else {
            String USE_WEB_VIEW_CANVAS_VIDEO_FLAG = "enable-canvas-video";
            boolean shouldLeverageCanvasTool = featureFlagManager.evaluateFlagForBooleanFeature(USE_WEB_VIEW_CANVAS_VIDEO_FLAG);
            if (shouldLeverageCanvasTool) {
                mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
                startWebViewCreativeToolsActivity("video_camera");
            } else {
                Intent intent = new Intent(this, ComposeVideoCameraActivity.class);
                ComposeItemUtils.configIntent(intent, mDraftItem);
                startActivityForResult(intent, 101);
            }
        }
    }

    /**
     * Holds the most recent task of each kind so onDestroy can cancel it. Starting another task of
     * the same kind replaces the reference.
     */
    private HandleMultipleFileUploadTask mHandleMultipleFileUploadsTask;
    private HandleVideoAssetTask mHandleVideoAssetTask;
    private HandleImageAssetTask mHandleImageAssetTask;
    private HandleImportPdfOntoCanvasTask mHandlePDFAssetTask;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == AppPermissionsUtils.REQUEST_CODE_CAMERA_PERMISSION) {
            AppPermissionsUtils.handleCameraPermissionResult(this, grantResults, () -> startComposePhotoCameraActivity(), null);
        } else if (requestCode == AppPermissionsUtils.REQUEST_CODE_VIDEO_CAMERA_PERMISSION) {
            AppPermissionsUtils.handleVideoPermissionResult(this, grantResults, () -> startComposeVideoCameraActivity(), null);
        }
    }

    @Override
    public void didClickReminderBar(Prompt promptObject) {
        // Shows the prompt in a preview dialog in detail-only mode when the reminder bar is
        // tapped.
        new PromptPreviewDialog(this, promptObject, PromptViewLayout.ViewMode.DETAIL_VIEW_ONLY).show();
    }

    /**
     * Validates two or more picked files, copies them to cache, then opens creative tools with the
     * list of paths. It holds the activity weakly and reaches it through getAddItemsActivity at
     * each phase. Errors found in the background are stored in fields and shown in onPostExecute
     * on the main thread.
     */
    private static class HandleMultipleFileUploadTask extends AsyncTask<Void, Void, ArrayList<String>> {
        private WeakReference<AddItemsActivity> mWeakAddItemsActivity;
        private BaseMaterialDialog mDialog;
        private ContentResolver mContentResolver;
        private ClipData mClipData;
        private String mErrorTitle;
        private String mErrorMessage;

        private HandleMultipleFileUploadTask(AddItemsActivity addItemsActivity, ClipData clipData) {
            mWeakAddItemsActivity = new WeakReference<>(addItemsActivity);
            mContentResolver = addItemsActivity.getContentResolver();
            mClipData = clipData;
        }

        /**
         * Returns null once the activity has been collected or is finishing, so no phase touches
         * UI or the draft of a closing screen.
         */
        private AddItemsActivity getAddItemsActivity() {
            AddItemsActivity addItemsActivity = mWeakAddItemsActivity.get();
            return ((addItemsActivity == null) || (addItemsActivity.isFinishing())) ? null : addItemsActivity;
        }

        @Override
        protected void onPreExecute() {
            AddItemsActivity addItemsActivity = getAddItemsActivity();
            if (addItemsActivity == null) {
                return;
            }

            // Orientation stays locked for the duration of the task. Both onCancelled and
            // onPostExecute unlock it.
            Utils.setActivityOrientationLocked(true, addItemsActivity);
            mDialog = DialogUtils.showLoadingDialog(addItemsActivity);
            // The user cannot dismiss the loading dialog; only onCancelled or onPostExecute close
            // it.
            mDialog.setCancellable(false);
        }

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            AddItemsActivity addItemsActivity = getAddItemsActivity();
            if (addItemsActivity == null) {
                return null;
            }

            FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
            String MAX_PAGES_FLAG = "max-pages-creative-tools";
            // Too many items fail before any type check or copy. With a limit of 10, picking 11
            // files shows the too-many message naming 10.
            int maxAttachmentLimit = featureFlagManager.evaluateFlagForIntegerFeature(MAX_PAGES_FLAG).intValue();
            if (mClipData.getItemCount() > maxAttachmentLimit) {
                mErrorTitle = addItemsActivity.getString(R.string.file_picker_upload_failed_title);
                mErrorMessage = addItemsActivity.getString(R.string.file_picker_too_many_images_message, maxAttachmentLimit);
                return null;
            }

            // Every type is checked before anything is copied, so a single non-image file rejects
            // the whole set. Only image types pass even when the picker offered video or
            // documents. The wording of the message depends on the audio flag.
            for (int i=0; i<mClipData.getItemCount(); i++) {
                if (isCancelled()) {
                    return null;
                }

                Uri uri = mClipData.getItemAt(i).getUri();
                String type = mContentResolver.getType(uri);
                if (!Arrays.asList(Constants.SUPPORTED_IMAGE_TYPES).contains(type)) {
                    mErrorTitle = addItemsActivity.getString(R.string.file_picker_upload_failed_title);
                    if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("enable-audio-object-creative-tools")) {
                        mErrorMessage = addItemsActivity.getString(R.string.file_picker_wrong_types_message);
                    } else {
                        mErrorMessage = addItemsActivity.getString(R.string.file_picker_wrong_types_message_no_audio);
                    }
                    return null;
                }
            }

            ArrayList<String> result = new ArrayList<>();
            // Copies each image to cache in pick order. The first copy that returns null abandons
            // the whole set with the generic failure message.
            for (int i=0; i<mClipData.getItemCount(); i++) {
                if (isCancelled()) {
                    return null;
                }

                Uri uri = mClipData.getItemAt(i).getUri();
                String path = FileUtils.saveImageUriToCache(addItemsActivity, uri);
                if (path == null) {
                    mErrorTitle = addItemsActivity.getString(R.string.file_picker_upload_failed_title);
                    mErrorMessage = addItemsActivity.getString(R.string.file_picker_upload_failed_message);
                    return null;
                }

                result.add(path);
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            // Uses the raw weak reference rather than getAddItemsActivity, so orientation is still
            // unlocked while the activity is finishing.
            mDialog.dismiss();
            Utils.setActivityOrientationLocked(false, mWeakAddItemsActivity.get());
        }

        @Override
        protected void onPostExecute(ArrayList<String> paths) {
            // The dialog and the orientation lock are released before the liveness check, so they
            // are freed even when the activity is finishing.
            mDialog.dismiss();
            Utils.setActivityOrientationLocked(false, mWeakAddItemsActivity.get());

            AddItemsActivity addItemsActivity = getAddItemsActivity();
            if (addItemsActivity == null) {
                return;
            }

            // Null paths with no stored error mean the activity was gone when doInBackground
            // began, so no alert is shown.
            if (paths == null) {
                if ((mErrorTitle != null) || (mErrorMessage != null)) {
                    DialogUtils.showAlert(addItemsActivity, mErrorTitle, mErrorMessage);
                }
            } else {
                addItemsActivity.mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
                addItemsActivity.startWebViewCreativeToolsActivity(paths, "drawing");
            }
        }
    }

    /**
     * Runs the video path used when the transcoder flag is off. It checks size limits, copies the
     * video to cache, and opens creative tools with it as a file-upload canvas asset.
     */
    private static class HandleVideoAssetTask extends AsyncTask<Void, Void, VideoInfoObject> {
        private WeakReference<AddItemsActivity> mWeakAddItemsActivity;
        private BaseMaterialDialog mDialog;
        private Uri mVideoUri;
        private String mErrorTitle;
        private String mErrorMessage;

        private HandleVideoAssetTask(AddItemsActivity addItemsActivity, Uri uri) {
            mWeakAddItemsActivity = new WeakReference<>(addItemsActivity);
            mVideoUri = uri;
        }

        private AddItemsActivity getAddItemsActivity() {
            AddItemsActivity addItemsActivity = mWeakAddItemsActivity.get();
            return ((addItemsActivity == null) || (addItemsActivity.isFinishing())) ? null : addItemsActivity;
        }

        @Override
        protected void onPreExecute() {
            AddItemsActivity addItemsActivity = getAddItemsActivity();
            if (addItemsActivity == null) {
                return;
            }

            Utils.setActivityOrientationLocked(true, addItemsActivity);
            mDialog = DialogUtils.showLoadingDialog(addItemsActivity);
            mDialog.setCancellable(false);
        }

        @Override
        protected VideoInfoObject doInBackground(Void... voids) {
            AddItemsActivity addItemsActivity = getAddItemsActivity();
            if (addItemsActivity == null) {
                return null;
            }

            try {
                FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
                // The limit is read only to fill in the size message, shown in whole megabytes as
                // in the main-thread path.
                long bytesLimit = featureFlagManager.evaluateMaxFileSizeInBytes();
                AudioVideoUtils.ConstraintExceededType constraintExceededType =
                        AudioVideoUtils.getConstraintExceededTypeFromVideoUri(addItemsActivity, mVideoUri);
                // SIZE stores its own message and falls through to return null. ERROR is turned
                // into an exception so it gets the generic upload-failure message in the catch.
                // NONE returns the cached video info directly.
                switch(constraintExceededType) {
                    case SIZE: {
                        mErrorTitle = addItemsActivity.getString(R.string.dialog_file_size_limit_exceeded_title);
                        mErrorMessage = addItemsActivity.getString(R.string.dialog_file_size_limit_exceeded_message, (bytesLimit / 1000000L));
                        break;
                    }
                    case ERROR: {
                        throw new IOException("Could not retrieve video metadata");
                    }
                    case NONE: {
                        return AudioVideoUtils.saveVideoToCacheAtUri(addItemsActivity, mVideoUri);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including the one raised for ERROR, replaces whatever message was
                // stored with the generic upload-failure text.
                mErrorTitle = addItemsActivity.getString(R.string.file_picker_upload_failed_title);
                mErrorMessage = addItemsActivity.getString(R.string.file_picker_upload_failed_message);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            mDialog.dismiss();
            Utils.setActivityOrientationLocked(false, mWeakAddItemsActivity.get());
        }

        @Override
        protected void onPostExecute(VideoInfoObject videoInfoObject) {
            mDialog.dismiss();
            Utils.setActivityOrientationLocked(false, mWeakAddItemsActivity.get());

            AddItemsActivity addItemsActivity = getAddItemsActivity();
            if (addItemsActivity == null) {
                return;
            }

            // A null result without a stored message shows nothing and only closes the dialog.
            if (videoInfoObject == null) {
                if ((mErrorTitle != null) || (mErrorMessage != null)) {
                    DialogUtils.showAlert(addItemsActivity, mErrorTitle, mErrorMessage);
                }
            } else {
                addItemsActivity.mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
                addItemsActivity.startWebViewCreativeToolsActivity(
                        new CanvasAsset(videoInfoObject, CanvasAsset.VideoOrigin.FILE_UPLOAD, true),
                        "drawing");
            }
        }
    }

    /**
     * Copies one picked image to cache, then opens creative tools with a one-element path list. It
     * follows the same lifecycle pattern as the other nested tasks.
     */
    private static class HandleImageAssetTask extends AsyncTask<Void, Void, String> {
        private WeakReference<AddItemsActivity> mWeakAddItemsActivity;
        private BaseMaterialDialog mDialog;
        private Uri mImageUri;

        private HandleImageAssetTask(AddItemsActivity addItemsActivity, Uri uri) {
            mWeakAddItemsActivity = new WeakReference<>(addItemsActivity);
            mImageUri = uri;
        }

        private AddItemsActivity getAddItemsActivity() {
            AddItemsActivity addItemsActivity = mWeakAddItemsActivity.get();
            return ((addItemsActivity == null) || (addItemsActivity.isFinishing())) ? null : addItemsActivity;
        }

        @Override
        protected void onPreExecute() {
            AddItemsActivity addItemsActivity = getAddItemsActivity();
            if (addItemsActivity == null) {
                return;
            }

            Utils.setActivityOrientationLocked(true, addItemsActivity);
            mDialog = DialogUtils.showLoadingDialog(addItemsActivity);
            mDialog.setCancellable(false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            AddItemsActivity addItemsActivity = getAddItemsActivity();
            if (addItemsActivity == null) {
                return null;
            }

            // The draft type is set on the worker thread before the copy, and it stays Collection
            // even if the copy returns null.
            addItemsActivity.mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;

            return FileUtils.saveImageUriToCache(addItemsActivity, mImageUri);
        }

        @Override
        protected void onCancelled() {
            mDialog.dismiss();
            Utils.setActivityOrientationLocked(false, mWeakAddItemsActivity.get());
        }

        @Override
        protected void onPostExecute(String path) {
            mDialog.dismiss();
            Utils.setActivityOrientationLocked(false, mWeakAddItemsActivity.get());

            AddItemsActivity addItemsActivity = getAddItemsActivity();
            if (addItemsActivity == null) {
                return;
            }

            // A null path shows the generic upload-failure alert. This task keeps no error fields
            // of its own.
            if (path == null) {
                DialogUtils.showAlert(addItemsActivity,
                        addItemsActivity.getString(R.string.file_picker_upload_failed_title),
                        addItemsActivity.getString(R.string.file_picker_upload_failed_message));
            } else {
                ArrayList<String> paths = new ArrayList<>();
                paths.add(path);
                addItemsActivity.startWebViewCreativeToolsActivity(paths, "drawing");
            }
        }
    }

    @Override
    public void importPDFDidSucceed(ArrayList<String> pdfImages, String s3Url, int numPages) {
        mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
        mDraftItem.s3PdfAttachment.numPages = numPages;
        mDraftItem.pdfFileUrl = s3Url;
        startWebViewCreativeToolsActivity(pdfImages, "drawing");
    }

    @Override
    public void importPDFDidFail() {
        return;
    }
}
