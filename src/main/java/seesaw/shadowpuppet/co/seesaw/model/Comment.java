package seesaw.shadowpuppet.co.seesaw.model;

import d.c.d.y.c_2;

import java.util.Date;
import java.util.UUID;

import seesaw.shadowpuppet.co.seesaw.model.API.base.TranslatableApiObject;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;

/**
 * A comment on an item, either text or audio.
 */
public class Comment extends TranslatableApiObject {

    public enum CommentType {
        Text,
        Audio
    }

    @c_2("item_id")
    public String itemId;

    @c_2("comment_id")
    public String commentId;

    @c_2("type")
    public String commentType;

    @c_2("text")
    public String text;

    @c_2("author")
    public Person person;

    @c_2("is_approved")
    public boolean isApproved;

    @c_2("create_date")
    public double createDate;

    @c_2("is_blog_comment")
    public boolean isBlogComment;

    @c_2("permissions")
    public CommentPermissions permissions;

    @c_2("audio_url")
    public String audioUrl;

    @c_2("audio_duration")
    public double audioDuration;

    @c_2("item")
    public Item item;

    @c_2("version")
    public String version;

    public Comment() {}

    /**
     *  Creates a new text comment locally, with a random id and the current time.
     */
    public Comment(String commentText, Person person, boolean isApproved) {
        this.commentType = "text";
        this.commentId = UUID.randomUUID().toString();

        this.text = commentText;
        this.person = person;
        this.isApproved = isApproved;
        // Stored in seconds; integer division drops the milliseconds, e.g. 12345 ms gives 12.
        this.createDate = System.currentTimeMillis() / 1000;
        this.permissions = new CommentPermissions();
    }

    @Override
    public String id() {
        return commentId;
    }

    public String getAuthorDisplayName() {
        if (isBlogComment) {
            // Throws NullPointerException when person is null.
            return String.format("%s (from blog)", person.getDisplayName());
        } else {
            return person.getDisplayName();
        }
    }

    public transient Translation translation;

    public CommentType getCommentType() {
        // Anything other than exactly "audio" counts as text; a null commentType throws.
        return commentType.equals("audio") ? CommentType.Audio : CommentType.Text;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Comment) {
            Comment c = (Comment)o;
            // Comments are equal when their ids match, whatever their other fields; a null
            // commentId on this side throws.
            return commentId.equals(c.commentId);
        }
        return false;
    }

    public Date getCreatedDate() {
        // createDate is in seconds, so it is scaled to milliseconds; any fraction of a millisecond
        // is truncated.
        Double millis = createDate * 1000;
        return new Date(millis.longValue());
    }

}
