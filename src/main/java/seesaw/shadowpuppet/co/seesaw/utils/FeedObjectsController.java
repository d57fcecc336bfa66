/*
 * Holds one feed's objects, paging token, unapproved count and, for a blog, its dashboard: reload
 * replaces them and loadMore adds to them. Every request goes through requestPage, which builds
 * the family or class call from the held filters. It wraps the caller's callback so that the
 * matching in-flight field is cleared before the caller's code runs. Three in-flight callbacks
 * (reload, next page, new-items check) gate each other: while a reload runs, paging and the
 * new-items check do nothing. Approval events edit the list and the count locally and then ask the
 * callback to redraw.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.FeedObjectsAdaptorRowData;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogDashboardInfo;
import seesaw.shadowpuppet.co.seesaw.model.API.FeedObjectsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPerson;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.FeedObject;
import seesaw.shadowpuppet.co.seesaw.model.FeedObjectApprovalInfo;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Loads a journal feed page by page for the filters it was last given (a parent's family feed, a
 * class's journal or its blog), checks for newer posts, and keeps the objects in step with
 * approvals and deletions announced on the event bus by ApprovalController. Its callback hears of
 * each load on the main thread.
 */
public class FeedObjectsController {

    /**
     * Which posts a class feed shows: the approved ones, those awaiting approval, or all.
     */
    public enum FeedApprovalStatus {
        /**
         * Sent to the server by its constant name (requestPage passes name()), so renaming a
         * constant changes the request.
         */
        APPROVED,
        UNAPPROVED,
        ALL
    }

    /**
     * Told willReload before a reload's request, then either didReload or didFailToReload;
     * didModifyRows follows every approval event handled on a loaded list, even one that matched
     * no row; showShouldRefreshButton gets text only when a new-items check found posts.
     */
    public interface ItemsControllerCallback {
        void willReload();

        void didReload();

        void didFailToReload(NetworkAdaptor.Error error);

        void didLoadMore();

        void didFailToLoadMore(NetworkAdaptor.Error error);

        void didModifyRows();

        void showShouldRefreshButton(String text);
    }

    /** Pinned posts first, newest pin on top, then everything newest first. */
    private static final Comparator<FeedObject> FEED_ORDER = (lhs, rhs) -> {
        // An object without an item holds a comment and counts as unpinned.
        boolean lhsPinned = lhs.item != null && lhs.item.isPinned;
        boolean rhsPinned = rhs.item != null && rhs.item.isPinned;
        // Example: a pinned post against an unpinned one returns -1, so the pinned one sorts
        // first; with both pinned at dates 200 and 100, the one at 200 gets Double.compare(100,
        // 200) = -1 and goes first.
        if (lhsPinned != rhsPinned) {
            return lhsPinned ? -1 : 1;
        }
        return lhsPinned ? Double.compare(rhs.item.pinDate, lhs.item.pinDate) : Double.compare(getDate(rhs), getDate(lhs));
    };

    private ItemsControllerCallback mCallback;
    private FeedFilters mFeedFilters;
    /**
     * Kept from the previous load while a reload runs; null until a reload succeeds, and set to
     * null again when one fails.
     */
    private APIObjectList<FeedObject> mObjectsList;
    private BlogDashboardInfo mBlogDashboardInfo;
    /**
     * Taken from each response, then lowered by one for each unapproved object that an approval
     * event removes or approves, never below zero.
     */
    private int mUnapprovedCount;

    /**
     * Non-null while a reload runs, first for the feed page and then, on a blog feed, for the
     * dashboard; canLoadMore, loadMore and checkNewItems do nothing while it is set.
     */
    private NetworkAdaptor.APICallback<?> mReloadCallback;
    private NetworkAdaptor.APICallback<?> mLoadMoreCallback;
    private NetworkAdaptor.APICallback<?> mNewItemsCallback;
    private boolean mIsLoadingFamilyFeed;
    private boolean mIsLoadingMore;
    /**
     * Either error makes getRowData end with an error row; mLoadMoreError also keeps canLoadMore
     * false until the next loadMore or reload clears it.
     */
    private NetworkAdaptor.ErrorSummary mReloadError;
    private NetworkAdaptor.ErrorSummary mLoadMoreError;

    public FeedObjectsController(ItemsControllerCallback callback) {
        mCallback = callback;
    }

    /**
     * When there is no item, the object is taken to hold a comment, whose createDate is used.
     */
    private static double getDate(FeedObject object) {
        return object.item != null ? object.item.createDate : object.comment.createDate;
    }

    // Loading

    public void reload(final FeedFilters filters) {
        // Earlier requests are cancelled and their fields cleared before the filters change,
        // because requestPage builds each call from whatever mFeedFilters holds when it runs.
        cancelNetworkRequests();
        mFeedFilters = filters;
        mReloadError = null;
        mLoadMoreError = null;
        // Only a parent session counts as loading the family feed; the flag drops when the reload
        // ends, fails or is cancelled.
        mIsLoadingFamilyFeed = Session.getInstance().isParentSession();
        mCallback.willReload();

        NetworkAdaptor.APICallback<FeedObjectsResponse> callback = new NetworkAdaptor.APICallback<FeedObjectsResponse>() {
            @Override
            public void success(FeedObjectsResponse response) {
                // The first page replaces the whole list, its paging token included.
                mObjectsList = response;
                mUnapprovedCount = response.unapprovedCount;
                // A blog feed shows its dashboard on top, so the reload ends once that is in too.
                if (filters.isBlogFeed()) {
                    loadBlogDashboardInfo(filters);
                } else {
                    didFinishReload();
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // With the list gone, getRowData shows only the error row, and loadMore and
                // checkNewItems do nothing until a reload succeeds.
                mIsLoadingFamilyFeed = false;
                mObjectsList = null;
                mReloadError = error.toSummary();
                mCallback.didFailToReload(error);
            }
        };
        // Stored so that clearIfCurrent can tell, when the answer comes, which kind of request it
        // was.
        mReloadCallback = callback;
        // No token and no since-date asks for the first page.
        requestPage(null, null, callback);
    }

    /**
     * Ends a reload, either right after the feed page or once the blog dashboard has answered or
     * failed.
     */
    private void didFinishReload() {
        mReloadCallback = null;
        mIsLoadingFamilyFeed = false;
        mCallback.didReload();
    }

    private void loadBlogDashboardInfo(FeedFilters filters) {
        NetworkAdaptor.APICallback<BlogDashboardInfo> callback = new NetworkAdaptor.APICallback<BlogDashboardInfo>() {
            @Override
            public void success(BlogDashboardInfo response) {
                mBlogDashboardInfo = response;
                didFinishReload();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // A failed dashboard still ends the reload as a success; getRowData leaves the
                // header out.
                mBlogDashboardInfo = null;
                didFinishReload();
            }
        };
        // Takes the place of the feed callback that clearIfCurrent has just cleared, so the reload
        // still counts as running.
        mReloadCallback = callback;
        NetworkAdaptor.getBlogDashboardInfo(filters.getClassObject().classId, filters.getBlogId(), callback);
    }

    public void reloadFamilyMainFeed() {
        reload(Session.getInstance().getFeedFilters());
    }

    public void reloadClassFeed() {
        reload(Session.getInstance().getFeedFilters());
    }

    public boolean canLoadMore() {
        return mObjectsList != null && mObjectsList.hasMore() && !mIsLoadingMore && mLoadMoreError == null && mReloadCallback == null;
    }

    /**
     * Also retries a page that failed, which canLoadMore refuses so that scrolling does not.
     */
    public void loadMore() {
        if (mObjectsList == null || !mObjectsList.hasMore() || mIsLoadingMore || mReloadCallback != null) {
            return;
        }
        mIsLoadingMore = true;
        mLoadMoreError = null;
        NetworkAdaptor.APICallback<FeedObjectsResponse> callback = new NetworkAdaptor.APICallback<FeedObjectsResponse>() {
            @Override
            public void success(FeedObjectsResponse response) {
                mIsLoadingMore = false;
                // The new objects join the held list and the token moves on, so the next call asks
                // for the page after this one.
                for (FeedObject object : response.objects) {
                    mObjectsList.addObject(object);
                }
                mObjectsList.nextToken = response.nextToken;
                mUnapprovedCount = response.unapprovedCount;
                mCallback.didLoadMore();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mIsLoadingMore = false;
                mLoadMoreError = error.toSummary();
                mCallback.didFailToLoadMore(error);
            }
        };
        mLoadMoreCallback = callback;
        requestPage(mObjectsList.nextToken, null, callback);
    }

    /**
     * Asks for what was posted after the newest object shown, and offers a refresh when there is
     * some.
     */
    public void checkNewItems() {
        // A non-empty held list is needed to date the check from; a page or reload in progress
        // makes it wait for a later call.
        if (mFeedFilters == null || !hasItems() || mIsLoadingMore || mReloadCallback != null) {
            return;
        }
        // The newest createDate among all held objects, pinned ones included; dates 50, 300 and
        // 120 ask for posts after 300.
        double newest = 0;
        for (FeedObject object : mObjectsList.objects) {
            newest = Math.max(newest, getDate(object));
        }
        // Only one check runs at a time; starting one cancels the last.
        if (mNewItemsCallback != null) {
            mNewItemsCallback.cancel();
        }
        NetworkAdaptor.APICallback<FeedObjectsResponse> callback = new NetworkAdaptor.APICallback<FeedObjectsResponse>() {
            @Override
            public void success(FeedObjectsResponse response) {
                if (!response.isEmpty()) {
                    // Only the count is reported; the new posts are not added to the list until a
                    // reload.
                    mCallback.showShouldRefreshButton(StringUtils.getString(response.size(), "%d new post", "%d new posts"));
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // the next check asks again
            }
        };
        mNewItemsCallback = callback;
        requestPage(null, newest, callback);
    }

    /**
     * mFeedFilters must already be set, as reload does before its first call.
     */
    private void requestPage(String paginationToken, Double sinceDate, final NetworkAdaptor.APICallback<FeedObjectsResponse> callback) {
        // Clears this request's field before handing on the answer, so the handler may start
        // another request of the same kind; isCancelled reports the inner callback's state.
        NetworkAdaptor.APICallback<FeedObjectsResponse> done = new NetworkAdaptor.APICallback<FeedObjectsResponse>() {
            @Override
            public void success(FeedObjectsResponse response) {
                clearIfCurrent(callback);
                callback.success(response);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                clearIfCurrent(callback);
                callback.failure(error);
            }

            @Override
            public boolean isCancelled() {
                return callback.isCancelled();
            }
        };
        FeedFilters filters = mFeedFilters;
        String tagId = filters.getJournalFeedTag() == null ? null : filters.getJournalFeedTag().tagId;
        if (Session.getInstance().isParentSession()) {
            Person child = filters.getChild();
            String classId = filters.getChildClass() == null ? null : filters.getChildClass().classId;
            NetworkAdaptor.getFamilyFeed(child == null ? null : child.personId, classId, tagId, paginationToken, sinceDate, done);
        } else {
            SkillFilter skillFilter = filters.getSkillFilter();
            AbstractPerson student = filters.getStudentFilter();
            // A skill filter's student takes precedence over the student filter; with neither, no
            // student id is sent.
            String studentId = skillFilter != null ? skillFilter.student.personId : student == null ? null : student.ap_getId();
            String skill = skillFilter == null ? null : skillFilter.skill.displayName;
            // The blog id is sent only for a blog feed.
            NetworkAdaptor.getClassFeed(filters.getClassObject().classId, filters.getApprovalStatus().name(), studentId, tagId, skill,
                    filters.isBlogFeed() ? filters.getBlogId() : null, paginationToken, sinceDate, done);
        }
    }

    /** The reload (also while its blog dashboard loads) counts as running until it is answered. */
    private void clearIfCurrent(NetworkAdaptor.APICallback<FeedObjectsResponse> callback) {
        // Matched by identity against each field; a callback that was already replaced or cleared,
        // such as one cancelled by a later reload, clears nothing.
        if (mLoadMoreCallback == callback) {
            mLoadMoreCallback = null;
        } else if (mNewItemsCallback == callback) {
            mNewItemsCallback = null;
        } else if (mReloadCallback == callback) {
            mReloadCallback = null;
        }
    }

    public void cancelNetworkRequests() {
        // Each live request is cancelled, then all three fields and both loading flags are
        // cleared, so loadMore and checkNewItems accept work again.
        for (NetworkAdaptor.APICallback<?> callback : new NetworkAdaptor.APICallback<?>[]{mReloadCallback, mLoadMoreCallback, mNewItemsCallback}) {
            if (callback != null) {
                callback.cancel();
            }
        }
        mReloadCallback = null;
        mLoadMoreCallback = null;
        mNewItemsCallback = null;
        mIsLoadingFamilyFeed = false;
        mIsLoadingMore = false;
    }

    public void destroy() {
        cancelNetworkRequests();
    }

    public boolean isLoadingFamilyFeed() {
        return mIsLoadingFamilyFeed;
    }

    public boolean isLoadingMore() {
        return mIsLoadingMore;
    }

    // What is held

    public FeedFilters getFeedFilters() {
        return mFeedFilters;
    }

    public APIObjectList<FeedObject> getObjectsList() {
        return mObjectsList;
    }

    public BlogDashboardInfo getBlogDashboardInfo() {
        return mBlogDashboardInfo;
    }

    public boolean hasItems() {
        return mObjectsList != null && !mObjectsList.isEmpty();
    }

    public Person getChild() {
        return mFeedFilters == null ? null : mFeedFilters.getChild();
    }

    public Item getItemById(String itemId) {
        FeedObject object = mObjectsList == null ? null : mObjectsList.findObjectById(itemId);
        return object == null ? null : object.item;
    }

    public int getUnapprovedItemSize() {
        return mUnapprovedCount;
    }

    /**
     * What approving everything shown sends: each waiting post and comment of the list.
     */
    public List<FeedObjectApprovalInfo> getApprovalInfos() {
        List<FeedObjectApprovalInfo> infos = new ArrayList<>();
        if (mObjectsList != null) {
            for (FeedObject object : mObjectsList.objects) {
                if (!isApproved(object)) {
                    infos.add(ApprovalController.getApprovalInfo(object));
                }
            }
        }
        return infos;
    }

    public void sortItems() {
        if (mObjectsList != null) {
            // Sorts the held list in place with FEED_ORDER.
            Collections.sort(mObjectsList.objects, FEED_ORDER);
        }
    }

    /**
     * A header for a blog, a row per post or waiting comment, then a row that tells of the next
     * page: loading it, or the error it (or the whole feed) failed with.
     */
    public List<FeedObjectsAdaptorRowData> getRowData() {
        List<FeedObjectsAdaptorRowData> rows = new ArrayList<>();
        // The header needs a dashboard, so a blog whose dashboard failed to load has none.
        if (mFeedFilters != null && mFeedFilters.isBlogFeed() && mBlogDashboardInfo != null) {
            rows.add(FeedObjectsAdaptorRowData.createBlogHeaderRow(mBlogDashboardInfo));
        }
        if (mObjectsList != null) {
            for (FeedObject object : mObjectsList.objects) {
                // An object with no item gets a comment row.
                rows.add(object.item != null ? new FeedObjectsAdaptorRowData(object.item) : new FeedObjectsAdaptorRowData(object.comment));
            }
        }
        // A reload error is shown over a page error, and while either shows, no loading row is
        // added.
        if (mReloadError != null || mLoadMoreError != null) {
            rows.add(FeedObjectsAdaptorRowData.createErrorRow(mReloadError != null ? mReloadError : mLoadMoreError));
        } else if (mObjectsList != null && mObjectsList.hasMore()) {
            rows.add(FeedObjectsAdaptorRowData.createLoadingRow());
        }
        return rows;
    }

    public void clearFolderTag() {
        if (mFeedFilters != null && mFeedFilters.getJournalFeedTag() != null) {
            // Changes the held filters in place, so later page requests go out without a tag,
            // while the objects already held stay until a reload.
            mFeedFilters.setJournalFeedTag(null);
        }
    }

    // ApprovalController events: the rows change before the server answers

    private static boolean isApproved(FeedObject object) {
        return object.item != null ? object.item.isApproved() : object.comment.isApproved;
    }

    public void handleApprovalControllerEvent(ApprovalController.WillDeleteOrRejectOneObjectEvent event) {
        if (mObjectsList == null) {
            return;
        }
        // The id may name a top-level post or comment, or a comment inside a held post; both
        // places are searched.
        FeedObject object = mObjectsList.findObjectById(event.objectId);
        if (object != null) {
            mObjectsList.removeObject(object);
            // Only an unapproved object had been counted.
            if (!isApproved(object)) {
                mUnapprovedCount = Math.max(0, mUnapprovedCount - 1);
            }
        }
        for (FeedObject other : mObjectsList.objects) {
            Comment comment = other.item == null || other.item.comments == null ? null : other.item.comments.findObjectById(event.objectId);
            if (comment != null) {
                other.item.removeComment(comment);
            }
        }
        // Called even when nothing matched the id.
        mCallback.didModifyRows();
    }

    /**
     * Approved objects leave the unapproved feed and turn approved elsewhere; posts sent back
     * become drafts and leave every feed.
     */
    public void handleApprovalControllerEvent(ApprovalController.WillApproveOrSendBackFeedObjectsEvent event) {
        if (mObjectsList == null || mFeedFilters == null) {
            return;
        }
        for (String objectId : event.objectIds) {
            FeedObject object = mObjectsList.findObjectById(objectId);
            if (object == null) {
                continue;
            }
            // The count drops for each unapproved match, whether it is being approved or sent
            // back.
            if (!isApproved(object)) {
                mUnapprovedCount = Math.max(0, mUnapprovedCount - 1);
            }
            if (!event.isApproval || mFeedFilters.isUnapprovedFeed()) {
                mObjectsList.removeObject(object);
            } else if (object.item != null) {
                object.item.setApproved(true);
            } else {
                object.comment.isApproved = true;
            }
        }
        mCallback.didModifyRows();
    }
}
