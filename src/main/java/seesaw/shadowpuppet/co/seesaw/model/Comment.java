/*
 * Gson-mapped comment on an item, either received from the server or created locally as a text
 * comment. Identity and equality rest only on commentId. createDate holds seconds since the epoch
 * as a double, and getCreatedDate converts it to a Date on demand. The transient translation is
 * never serialized and is set from outside.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.UUID;

import seesaw.shadowpuppet.co.seesaw.model.API.base.TranslatableApiObject;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;

public class Comment extends TranslatableApiObject {

    public enum CommentType {
        Text,
        Audio
    }

    @SerializedName("item_id")
    public String itemId;

    @SerializedName("comment_id")
    public String commentId;

    @SerializedName("type")
    public String commentType;

    @SerializedName("text")
    public String text;

    @SerializedName("author")
    public Person person;

    @SerializedName("is_approved")
    public boolean isApproved;

    @SerializedName("create_date")
    public double createDate;

    @SerializedName("is_blog_comment")
    public boolean isBlogComment;

    @SerializedName("permissions")
    public CommentPermissions permissions;

    @SerializedName("audio_url")
    public String audioUrl;

    @SerializedName("audio_duration")
    public double audioDuration;

    @SerializedName("item")
    public Item item;

    @SerializedName("version")
    public String version;

    public Comment() {}

    /**
     *  Creates a new text comment locally, with a random id and the current time.
     */
    public Comment(String commentText, Person person, boolean isApproved) {
        this.commentType = "text";
        // A random UUID gives a locally made comment an id immediately, which equals depends on.
        this.commentId = UUID.randomUUID().toString();

        this.text = commentText;
        this.person = person;
        this.isApproved = isApproved;
        // Integer division truncates to whole seconds, e.g. 1,700,000,000,999 ms becomes
        // 1,700,000,000.
        this.createDate = System.currentTimeMillis() / 1000;
        this.permissions = new CommentPermissions();
    }

    @Override
    public String id() {
        return commentId;
    }

    public String getAuthorDisplayName() {
        // person must be non-null; blog comments get a "(from blog)" suffix after the display
        // name.
        if (isBlogComment) {
            return String.format("%s (from blog)", person.getDisplayName());
        } else {
            return person.getDisplayName();
        }
    }

    public transient Translation translation;

    public CommentType getCommentType() {
        // Only the exact string "audio" maps to Audio; "text" or any other value maps to Text, and
        // a null commentType throws.
        return commentType.equals("audio") ? CommentType.Audio : CommentType.Text;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Comment) {
            Comment c = (Comment)o;
            // Two comments are equal when their ids match, whatever else differs; a null commentId
            // on this side throws.
            return commentId.equals(c.commentId);
        }
        return false;
    }

    public Date getCreatedDate() {
        // Converts seconds back to milliseconds, e.g. 1.5 becomes 1500 ms.
        Double millis = createDate * 1000;
        return new Date(millis.longValue());
    }

}
