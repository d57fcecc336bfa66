package seesaw.shadowpuppet.co.seesaw.utils.itemUpload;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import seesaw.shadowpuppet.co.seesaw.model.API.WebCollectionUploadData;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalDescription;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.Tag;

import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.CanvasAutoSave;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

/**
 * An item being composed, handed from one compose screen to the next in the "DRAFT_ITEM" extra
 * until ComposeItemSession.uploadItem creates it (mode NEW or DUPLICATION) or updates it (EDIT).
 * Images and the pages of a collection are kept in files, so the draft stays small enough for an
 * Intent.
 */
public class DraftItem implements Serializable {

    public enum DraftItemType {
        Note,
        Image,
        Video,
        Drawing,
        Link,
        PDF,
        Collection,
        Album
    }

    public enum DraftItemMode {
        NEW,
        EDIT,
        DUPLICATION
    }

    /**
     * The PDF a collection was made from: its page count, and its upload id once uploaded.
     */
    public static class PdfAttachment implements Serializable {
        public String s3Id;
        public int numPages;
    }

    public DraftItemType draftItemType;
    public DraftItemMode mode = DraftItemMode.NEW;
    public String itemId;
    public String userId;
    public boolean isDraft;
    public boolean isFromOpenIn;
    public boolean usedAutoSaveRecovery;
    public AttachmentUtils.AttachmentType attachmentType;
    public Prompt inResponseToPrompt;
    public Person sharedDeviceUser;
    public List<Person> taggedStudents = new ArrayList<>();
    /** The folders the item goes in. */
    public List<Tag> tags = new ArrayList<>();
    public APIObjectList<Comment> comments;
    public ArrayList<DrawingLabelDecalDescription> labelDescriptions;

    public String textAnnotation;
    public String linkUrl;
    public String linkDescription;
    /** The main file or content Uri (a video's path, a picked file's Uri). */
    public String mainComponentUriString;
    public String photoImageFileUrl;
    public String composedImageFileUrl;
    public String drawingImageFileUrl;
    public String audioPath;
    public float audioDuration;
    public Size videoSize;
    public long videoDuration;
    public String pdfFileUrl;
    public PdfAttachment s3PdfAttachment = new PdfAttachment();
    public String pagesJsonFilePath;

    private String mClassId;
    private boolean mIsDrawingVideo;

    public String getClassId() {
        return mClassId;
    }

    public void setClassId(String classId) {
        mClassId = classId;
    }

    public boolean isAttachment() {
        return attachmentType != null;
    }

    public void setPhotoImage(Bitmap bitmap) {
        photoImageFileUrl = FileUtils.saveImageBitmapToCache(bitmap, Bitmap.CompressFormat.JPEG);
    }

    public void setComposedImage(Bitmap bitmap) {
        composedImageFileUrl = FileUtils.saveImageBitmapToCache(bitmap, Bitmap.CompressFormat.JPEG);
    }

    public static Bitmap generateMutableWhiteBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    public void deleteAudioRecording() {
        if (audioPath != null) {
            FileUtils.deleteRecursive(new File(audioPath));
        }
        audioPath = null;
        audioDuration = 0;
    }

    public void deleteVideoDrawingRecording() {
        if (mIsDrawingVideo && mainComponentUriString != null) {
            FileUtils.deleteRecursive(new File(mainComponentUriString));
            mainComponentUriString = null;
            videoDuration = 0;
        }
    }

    public void setIsDrawingVideo(boolean isDrawingVideo) {
        mIsDrawingVideo = isDrawingVideo;
    }

    /**
     * Keeps the pages the creative tools finished with (they name their images by upload id).
     */
    public void setCollectionUploadDataAndSaveFilesToCache(WebCollectionUploadData uploadData) throws IOException {
        if (uploadData.pages != null) {
            savePagesJsonStringToCache(new Gson().toJson(uploadData.pages));
        }
    }

    /**
     * The pages as an APIObjectList of CollectionItemPage in JSON, in the asset directory so an
     * autosave can find them again.
     */
    public void savePagesJsonStringToCache(String json) throws IOException {
        File file = pagesJsonFilePath != null ? new File(pagesJsonFilePath)
                : File.createTempFile("pages", ".json", CanvasAutoSave.getOutputDirectoryForAsset());
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        pagesJsonFilePath = file.getPath();
    }

    /**
     * Null when no pages were kept or their file is gone.
     */
    public String getPagesJsonStringFromCache() {
        try {
            return pagesJsonFilePath == null ? null : new String(Files.readAllBytes(new File(pagesJsonFilePath).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The item as the creative tools load it for editing: its id, text and collection pages.
     */
    public JSONObject getItemJson() throws JSONException {
        JSONObject item = new JSONObject();
        item.put("item_id", itemId);
        item.put("text", textAnnotation);
        String pages = getPagesJsonStringFromCache();
        item.put("collection_pages", pages == null ? null : new JSONObject(pages));
        return item;
    }

    public JSONObject getPromptInfoJson() throws JSONException {
        return new JSONObject(new Gson().toJson(inResponseToPrompt));
    }
}
