/*
 * Holds one journal item as Gson reads it, plus two transient fields that the client sets itself.
 * Accessors turn raw fields into typed answers: the type string becomes an ItemType, and size keys
 * become image URLs and sizes that fall back to the original rendition. The approval string
 * becomes a boolean, and the seconds timestamp becomes a Date. Like and comment mutators create
 * their lists on first use, and comment changes also move numComments.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.common.album.model.AlbumItem;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

/**
 * A journal item: a photo, video, drawing, note, link, PDF, multi-page collection or album, with
 * its people, folders, likes and approval state.
 */
public class Item extends APIObject {

    /**
     * The item's kind, read from its "type" ignoring case; anything else is Unknown.
     */
    public enum ItemType {
        Image,
        Video,
        Drawing,
        Note,
        Link,
        PDF,
        Collection,
        Album,
        Unknown
    }

    /**
     * Renditions of the main image, keyed in "image_urls" by the names below.
     */
    public enum ItemImageSize {
        /**
         * These keys index both imageUrls and imageSizes.
         */
        Original("original"),
        Thumbnail("thumbnail"),
        CalendarPreview("calendar_preview");

        /**
         * Private, but Item's own methods can read it because the enum is nested in Item.
         */
        private final String mKey;

        ItemImageSize(String key) {
            mKey = key;
        }
    }

    /**
     * Chooses which text getSharedText returns.
     */
    public enum ItemShareType {
        ShareURL,
        EmbedCode
    }

    /**
     * The link or uploaded PDF of a Link or PDF item.
     */
    public static class LinkOrPdf implements java.io.Serializable {
        @SerializedName("url")
        public String url;

        @SerializedName("description")
        public String description;
    }

    /**
     * Any approvalStatus other than this exact string, null included, reads as not approved.
     */
    private static final String APPROVED = "approved";
    private static final String UNAPPROVED = "unapproved";

    @SerializedName("item_id")
    public String itemId;

    @SerializedName("type")
    public String type;

    @SerializedName("class_id")
    public String classId;

    @SerializedName("class_name")
    public String className;

    @SerializedName("author_id")
    public String authorId;

    @SerializedName("text")
    public String text;

    /**
     * Seconds since the epoch.
     */
    @SerializedName("create_date")
    public double createDate;

    @SerializedName("is_pinned")
    public boolean isPinned;

    @SerializedName("pin_date")
    public double pinDate;

    @SerializedName("is_draft")
    public boolean isDraft;

    @SerializedName("approval_status")
    public String approvalStatus;

    @SerializedName("published_to_blog")
    public boolean publishedToBlog;

    @SerializedName("permissions")
    public ItemPermissions permissions;

    @SerializedName("plus_feature_access")
    public PlusFeatureAccess plusFeatureAccess;

    /**
     * Kept apart from the comments list; addComment and removeComment change it only when the list
     * itself changes.
     */
    @SerializedName("num_comments")
    public int numComments;

    @SerializedName("comments")
    public APIObjectList<Comment> comments;

    @SerializedName("collection_pages")
    public APIObjectList<CollectionItemPage> collectionPages;

    @SerializedName("original_rear_image_size")
    public Size originalRearImageSize;

    /**
     * Keyed by the ItemImageSize keys; getMainImageSize reads it.
     */
    @SerializedName("image_sizes")
    public HashMap<String, Size> imageSizes;

    @SerializedName("label_descriptions")
    public ArrayList<DrawingLabelDecalDescription> labelDescriptions;

    @SerializedName("attachment_type")
    public AttachmentUtils.AttachmentType attachmentType;


    @SerializedName("num_private_notes")
    public int numPrivateNotes;

    @SerializedName("num_assessments")
    public int numAssessments;

    @SerializedName("assessments")
    public APIObjectList<ItemAssessment> assessments;

    /**
     * Stays null until addLikePerson creates it.
     */
    @SerializedName("liked_by")
    public APIObjectList<Person> likeBy;

    @SerializedName("seen_by")
    public APIObjectList<Person> seenBy;

    @SerializedName("people_tags")
    public APIObjectList<Person> peopleTags;

    @SerializedName("people_summaries")
    public APIObjectList<Person> peopleSummaries;

    /**
     * When true, getNamesDescription ignores peopleTags.
     */
    @SerializedName("is_tagged_with_everyone")
    public boolean isTaggedWithEveryone;

    @SerializedName("tags")
    public APIObjectList<Tag> tags;

    @SerializedName("is_teacher_private")
    public boolean isTeacherPrivate;

    @SerializedName("in_response_to_prompt")
    public Prompt inResponsePrompt;

    @SerializedName("in_response_to_prompt_id")
    public String inResponseToPromptId;

    /**
     * Keyed by the ItemImageSize keys; getMainImageUrlWithSize reads it.
     */
    @SerializedName("image_urls")
    public HashMap<String, String> imageUrls;

    @SerializedName("rear_image_id")
    public String rearImageId;

    @SerializedName("rear_image_url")
    public String rearImageUrl;

    @SerializedName("original_rear_image_url")
    public String originalRearImageUrl;

    @SerializedName("drawing_image_url")
    public String drawingImageUrl;

    @SerializedName("video_url")
    public String videoFileUrl;

    @SerializedName("audio_id")
    public String audioFileId;

    @SerializedName("audio_url")
    public String audioFileUrl;

    @SerializedName("audio_duration")
    public double audioFileDuration;

    @SerializedName("link")
    public LinkOrPdf linkOrPdf;

    @SerializedName("num_collection_pages")
    public int numCollectionPages;

    @SerializedName("album_items")
    public List<AlbumItem> albumItemsList;

    @SerializedName("share_url")
    public String shareUrl;

    @SerializedName("embed_code")
    public String embedCode;

    /**
     * Filled from a translation request, not from the item's JSON.
     */
    public transient Map<String, Translation> commentIdToTranslationMap;

    /**
     * Stored negated, so the default false means the draft's contents are shown; being transient,
     * Gson neither reads nor writes it.
     */
    private transient boolean mHideDraftContentsInFeed;

    @Override
    public String id() {
        return itemId;
    }

    public String getItemId() {
        return itemId;
    }

    /**
     * Matches against the constant names, ignoring case: "pdf" gives PDF and "IMAGE" gives Image,
     * while "audio" or a null type gives Unknown.
     */
    public ItemType getItemType() {
        if (type != null) {
            for (ItemType itemType : ItemType.values()) {
                if (itemType.name().equalsIgnoreCase(type)) {
                    return itemType;
                }
            }
        }
        return ItemType.Unknown;
    }

    /**
     * The rendition asked for, else the original; null for items without an image.
     */
    public String getMainImageUrlWithSize(ItemImageSize size) {
        if (imageUrls == null) {
            return null;
        }
        // If a CalendarPreview is asked for and "calendar_preview" is absent, this returns the
        // "original" URL, which may itself be null.
        String url = imageUrls.get(size.mKey);
        return url != null ? url : imageUrls.get(ItemImageSize.Original.mKey);
    }

    public String getSharedText(Context context, ItemShareType shareType) {
        // Either field may be null when the server did not send it.
        return shareType == ItemShareType.EmbedCode ? embedCode : shareUrl;
    }

    /**
     * Missing permissions deny everything.
     */
    public ItemPermissions getPermissions() {
        // The fallback object is built fresh on each call and never stored, so changing its flags
        // does not change this item.
        return permissions != null ? permissions : new ItemPermissions();
    }

    public boolean isApproved() {
        return APPROVED.equals(approvalStatus);
    }

    public void setApproved(boolean approved) {
        // Writes "unapproved" rather than clearing the field, so the status is never null after
        // this call.
        approvalStatus = approved ? APPROVED : UNAPPROVED;
    }

    public boolean isDraft() {
        return isDraft;
    }

    public boolean shouldShowDraftContentsInFeed() {
        return !mHideDraftContentsInFeed;
    }

    public void setShouldShowDraftContentsInFeed(boolean show) {
        // Negated to match the stored flag: calling with false sets the hide flag to true.
        mHideDraftContentsInFeed = !show;
    }

    public Date getCreatedDate() {
        // Seconds become milliseconds, and the cast drops smaller fractions: 1500000000.5 becomes
        // 1500000000500 ms. A missing date (0) gives the epoch.
        return new Date((long) (createDate * 1000));
    }

    public boolean hasAudio() {
        // An empty URL counts as no audio.
        return audioFileUrl != null && !audioFileUrl.isEmpty();
    }

    public boolean hasLinkOrPdf() {
        // A description without a url does not count.
        return linkOrPdf != null && linkOrPdf.url != null;
    }

    public boolean hasPeopleTags() {
        return peopleTags != null && !peopleTags.isEmpty();
    }

    public boolean hasSeenByAnyone() {
        return seenBy != null && !seenBy.isEmpty();
    }

    /**
     * Notes, links and items of unknown type have no file to save.
     */
    public boolean isAvailableToDownload() {
        // Only the kinds listed here return true.
        switch (getItemType()) {
            case Image:
            case Video:
            case Drawing:
            case PDF:
            case Collection:
            case Album:
                return true;
            default:
                return false;
        }
    }

    public boolean isLikedBy(Person person) {
        // Matching is by id, so two Person objects with the same id are treated as the same liker.
        return person != null && likeBy != null && likeBy.findObjectById(person.id()) != null;
    }

    /**
     * A person is listed once however often they like the item.
     */
    public void addLikePerson(Person person) {
        if (likeBy == null) {
            likeBy = new APIObjectList<>();
        }
        likeBy.addObject(person);
    }

    public void removeLikePerson(Person person) {
        if (likeBy != null && person != null) {
            // Removes by id, so the instance passed in need not be the one stored.
            likeBy.removeObjectById(person.id());
        }
    }

    /**
     * "Everyone" for an item tagged with the whole class, else the tagged people's names.
     */
    public String getNamesDescription() {
        if (isTaggedWithEveryone) {
            return "Everyone";
        }
        List<String> names = new ArrayList<>();
        if (peopleTags != null) {
            for (Person person : peopleTags.objects) {
                // Names keep the order of peopleTags.
                names.add(person.getDisplayName());
            }
        }
        // Tags for Ann and Ben give "Ann, Ben"; no tags give an empty string.
        return android.text.TextUtils.join(", ", names);
    }

    public FeedObject toFeedObject() {
        return new FeedObject(this);
    }

    /** What the item is attached to (an announcement, an activity, a message), or null. */
    public AttachmentUtils.AttachmentType getAttachmentType() {
        return attachmentType;
    }

    /** The rendition's size, else the original's; an empty (invalid) size when neither is known. */

    public Size getMainImageSize(ItemImageSize size) {
        // Example: asking for Thumbnail when only "original" is present returns the original's
        // size; with imageSizes null, the result is Size(0, 0).
        Size found = imageSizes == null ? null : imageSizes.get(size.mKey);
        if (found == null && imageSizes != null) {
            found = imageSizes.get(ItemImageSize.Original.mKey);
        }
        // A new zero size on each call, so callers never share it.
        return found != null ? found : new Size(0, 0);
    }

    /** A comment is listed and counted once. */

    public void addComment(Comment comment) {
        if (comments == null) {
            comments = new APIObjectList<>();
        }
        // The count moves only when addObject returns true, so the list and numComments rise
        // together.
        if (comments.addObject(comment)) {
            numComments++;
        }
    }

    public void removeComment(Comment comment) {
        if (comments != null && comments.removeObject(comment)) {
            // Clamped so the count never drops below 0, for example when the server sent 0 but the
            // list still held the comment.
            numComments = Math.max(0, numComments - 1);
        }
    }
}
