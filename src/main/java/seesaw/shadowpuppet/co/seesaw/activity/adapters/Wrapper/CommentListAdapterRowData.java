/*
 * Holds one row of an item's comment list, tagged by an immutable Type. Each factory sets only the
 * field for that type: item for ITEM, people for SEEN_BY and LIKES, comment for COMMENT. The
 * constructor is private, so rows come only from the four factories and the other fields stay null
 * unless assigned afterwards.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * One row of an item's comment list: the item itself, who has seen it, who likes it, or a comment.
 */
public class CommentListAdapterRowData {

    public enum Type {
        ITEM,
        SEEN_BY,
        LIKES,
        COMMENT
    }

    public final Type type;
    public Item item;
    /**
     * Shared by SEEN_BY and LIKES rows, so only type tells which list this is.
     */
    public APIObjectList<Person> people;
    public Comment comment;

    private CommentListAdapterRowData(Type type) {
        this.type = type;
    }

    public static CommentListAdapterRowData createItemRow(Item item) {
        CommentListAdapterRowData row = new CommentListAdapterRowData(Type.ITEM);
        row.item = item;
        return row;
    }

    public static CommentListAdapterRowData createSeenByRow(APIObjectList<Person> seenBy) {
        CommentListAdapterRowData row = new CommentListAdapterRowData(Type.SEEN_BY);
        row.people = seenBy;
        return row;
    }

    public static CommentListAdapterRowData createLikesRow(APIObjectList<Person> likedBy) {
        CommentListAdapterRowData row = new CommentListAdapterRowData(Type.LIKES);
        row.people = likedBy;
        return row;
    }

    public static CommentListAdapterRowData createCommentRow(Comment comment) {
        CommentListAdapterRowData row = new CommentListAdapterRowData(Type.COMMENT);
        row.comment = comment;
        return row;
    }
}
