/*
 * Holds one row of a journal feed, marked by an immutable Type, with the field for that type set.
 * Item and comment rows come from the public constructors. Blog header, loading and error rows
 * come from the factories, and loading rows carry no data. It is Serializable, so whole rows can
 * be put into an Intent or Bundle.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper;

import java.io.Serializable;

import seesaw.shadowpuppet.co.seesaw.model.API.BlogDashboardInfo;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.FeedObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * One row of a journal feed: a post, a comment waiting for approval, a blog's header, or the row
 * under the last page that loads the next one or tells why it failed.
 */
public class FeedObjectsAdaptorRowData implements Serializable {

    public enum Type {
        ITEM,
        COMMENT,
        BLOG_HEADER,
        LOADING,
        ERROR
    }

    public final Type type;
    public Item item;
    public Comment comment;
    public BlogDashboardInfo blogDashboardInfo;
    public NetworkAdaptor.ErrorSummary error;

    private FeedObjectsAdaptorRowData(Type type) {
        this.type = type;
    }

    public FeedObjectsAdaptorRowData(Item item) {
        this(Type.ITEM);
        this.item = item;
    }

    public FeedObjectsAdaptorRowData(Comment comment) {
        this(Type.COMMENT);
        this.comment = comment;
    }

    public static FeedObjectsAdaptorRowData createBlogHeaderRow(BlogDashboardInfo info) {
        FeedObjectsAdaptorRowData row = new FeedObjectsAdaptorRowData(Type.BLOG_HEADER);
        row.blogDashboardInfo = info;
        return row;
    }

    public static FeedObjectsAdaptorRowData createLoadingRow() {
        return new FeedObjectsAdaptorRowData(Type.LOADING);
    }

    public static FeedObjectsAdaptorRowData createErrorRow(NetworkAdaptor.ErrorSummary error) {
        FeedObjectsAdaptorRowData row = new FeedObjectsAdaptorRowData(Type.ERROR);
        row.error = error;
        return row;
    }

    /**
     * An item row gives a FeedObject of its item. Any row without an item is wrapped as a comment
     * instead.
     */
    public FeedObject toFeedObject() {
        return item != null ? new FeedObject(item) : new FeedObject(comment);
    }
}
