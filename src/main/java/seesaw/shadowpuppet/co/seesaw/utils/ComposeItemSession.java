package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;

/**
 * The steps of composing an item and the last one, the upload that creates the item on the server
 * (or updates it, for a draft of an existing item).
 */
public class ComposeItemSession {

    public enum ComposeItemStep {
        Compose,
        Tagging,
        Folder,
        Upload
    }

    /**
     * After composing, a teacher or a shared class device tags students on a new journal item
     * (unless they are known already); a teacher then files a new item in folders and skills.
     */
    public static ComposeItemStep findNextStep(DraftItem draftItem, ComposeItemStep currentStep) {
        Session session = Session.getInstance();
        boolean isNewJournalItem = draftItem.mode == DraftItem.DraftItemMode.NEW && !draftItem.isAttachment();
        if (currentStep == ComposeItemStep.Compose && isNewJournalItem && draftItem.taggedStudents.isEmpty()
                && draftItem.sharedDeviceUser == null && (session.isTeacherSession() || session.isClassroomSharedDeviceSession())) {
            return ComposeItemStep.Tagging;
        }
        if (currentStep != ComposeItemStep.Folder && currentStep != ComposeItemStep.Upload && isNewJournalItem && session.isTeacherSession()) {
            return ComposeItemStep.Folder;
        }
        return ComposeItemStep.Upload;
    }

    public static void uploadItem(DraftItem draftItem, Activity activity) {
        uploadItem(draftItem, activity, null);
    }

    /**
     * Saves the draft; on success didUploadCallback runs and the activity finishes with the saved
     * item under UPDATED_ITEM_KEY. On failure the error is shown and the activity stays.
     */
    public static void uploadItem(DraftItem draftItem, Activity activity, FunctionUtils.SimpleCallback didUploadCallback) {
        BaseMaterialDialog savingDialog = DialogUtils.showLoadingDialog(activity);
        NetworkAdaptor.APICallback<ItemResponse> callback = new NetworkAdaptor.APICallback<ItemResponse>() {
            @Override
            public void success(ItemResponse response) {
                savingDialog.dismiss();
                if (didUploadCallback != null) {
                    didUploadCallback.apply();
                }
                Intent result = new Intent();
                result.putExtra(Constants.UPDATED_ITEM_KEY, response.item);
                result.putExtra(Constants.IS_FIRST_RESPONSE_TO_PROMPT, isFirstResponseToPrompt(draftItem));
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                savingDialog.dismiss();
                DialogUtils.showApiError(activity, error);
            }
        };
        if (draftItem.itemId == null) {
            NetworkAdaptor.createItem(callback, getItemFields(draftItem));
        } else {
            NetworkAdaptor.updateItem(draftItem.itemId, callback, getItemFields(draftItem));
        }
    }

    private static boolean isFirstResponseToPrompt(DraftItem draftItem) {
        Prompt prompt = draftItem.inResponseToPrompt;
        return prompt != null && !draftItem.isDraft && draftItem.mode != DraftItem.DraftItemMode.EDIT
                && prompt.getResponseStateForCurrentUser() != Prompt.PersonResponseState.RESPONDED;
    }

    /**
     * The draft as the server takes it: name, value pairs, with its images, video and audio as
     * files and a collection's pages as the JSON the creative tools made.
     */
    private static Object[] getItemFields(DraftItem draftItem) {
        List<String> peopleIds = new ArrayList<>();
        for (Person person : draftItem.taggedStudents) {
            peopleIds.add(person.personId);
        }
        List<String> tagIds = new ArrayList<>();
        for (Tag tag : draftItem.tags) {
            tagIds.add(tag.tagId);
        }
        String userId = draftItem.sharedDeviceUser != null ? draftItem.sharedDeviceUser.personId : draftItem.userId;
        boolean isVideo = draftItem.draftItemType == DraftItem.DraftItemType.Video;
        // an edit's draft carries no people or folders (ItemController), so the item keeps its own
        boolean isEdit = draftItem.mode == DraftItem.DraftItemMode.EDIT;
        return new Object[]{
                "class_id", draftItem.getClassId(),
                "type", draftItem.draftItemType == null ? null : draftItem.draftItemType.name().toLowerCase(),
                "text", draftItem.textAnnotation,
                "is_draft", draftItem.isDraft,
                "people", isEdit ? null : peopleIds,
                "tag_ids", isEdit ? null : tagIds,

                "user_id", userId,
                "prompt_id", draftItem.inResponseToPrompt == null ? null : draftItem.inResponseToPrompt.promptId,
                "attachment_type", draftItem.attachmentType,
                "pages", draftItem.getPagesJsonStringFromCache(),
                "pdf_id", draftItem.s3PdfAttachment == null ? null : draftItem.s3PdfAttachment.s3Id,
                "link_url", draftItem.linkUrl,
                "link_description", draftItem.linkDescription,
                "image", file(draftItem.composedImageFileUrl != null ? draftItem.composedImageFileUrl : draftItem.photoImageFileUrl),
                "drawing", file(draftItem.drawingImageFileUrl),
                "video", isVideo ? file(draftItem.mainComponentUriString) : null,
                "video_duration", isVideo ? draftItem.videoDuration : null,
                "audio", file(draftItem.audioPath),
                "audio_duration", draftItem.audioPath == null ? null : draftItem.audioDuration,
        };
    }

    /**
     * Null (so not sent) unless the path names a file on the device.
     */
    private static File file(String path) {
        File file = path == null ? null : new File(path);
        return file != null && file.isFile() ? file : null;
    }
}
