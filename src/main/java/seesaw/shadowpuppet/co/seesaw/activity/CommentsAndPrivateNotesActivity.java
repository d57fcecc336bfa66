/*
 * Shows a comment list fragment for one item and, alongside it, fetches that item itself so that
 * it can return an up-to-date copy when the screen closes. The fragment gets only a stub item
 * holding the id and reports back through the two callback interfaces, which update the held
 * copy's likes and comments. Until the fetch succeeds there is no copy, so those updates are
 * dropped and finishing sets no result.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.content.Intent;
import android.os.Bundle;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.callbackInterfaces.UpdateItemCommentsCallback;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * The comments of the item ITEM_ID_KEY names (CommentListFragment reads SHOULD_COMPOSE_KEY,
 * IN_BLOG_MODE and HIGHLIGHTED_COMMENT_ID from this screen's intent). It keeps the item with its
 * latest likes and comments and hands it back as UPDATED_ITEM_KEY.
 */
public class CommentsAndPrivateNotesActivity extends ToolbarBaseActivity implements ItemController.DidTapLikeForItemCallback,
        UpdateItemCommentsCallback {

    private Item mItem;
    private NetworkAdaptor.APICallback<ItemResponse> mItemCallback;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.activity_title_comments);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments_and_private_notes);
        // The id is read before the saved-state check because the fetch below needs it on every
        // creation, including after recreation.
        String itemId = getIntent().getStringExtra("ITEM_ID_KEY");
        if (savedInstanceState == null) {
            // Only itemId is set on this stub; newInstance(this) hands this activity to the
            // fragment for its callbacks.
            Item item = new Item();
            item.itemId = itemId;
            Bundle arguments = new Bundle();
            arguments.putSerializable(Constants.SERIALIZED_ITEM_KEY, item);
            CommentListFragment fragment = CommentListFragment.newInstance(this);
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
        // The list loads the item for itself; this copy is what goes back to the caller.
        mItemCallback = new NetworkAdaptor.APICallback<ItemResponse>() {
            @Override
            public void success(ItemResponse response) {
                mItem = response.item;
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // the list shows the error and closes the screen
            }
        };
        // Blog-mode items come from the public blog endpoint, scoped to the session class's id.
        if (getIntent().getBooleanExtra(CommentListFragment.IN_BLOG_MODE, false)) {
            NetworkAdaptor.getPublicBlogItem(itemId, Session.getInstance().getClassObject().classId, mItemCallback);
        } else {
            NetworkAdaptor.getItem(itemId, mItemCallback);
        }
    }

    @Override
    protected void onDestroy() {
        // mItemCallback is always assigned in onCreate, so the pending fetch is cancelled here
        // without a null check.
        mItemCallback.cancel();
        super.onDestroy();
    }

    @Override
    public void didTapLikeForItem(Item item) {
        // Takes the liked or unliked item as the new copy, replacing any fetched one.
        mItem = item;
    }

    @Override
    public void updateItemComments(APIObjectList<Comment> comments, int numComments) {
        // Updates are dropped while the fetch is still pending, since there is no copy to update
        // yet.
        if (mItem != null) {
            mItem.comments = comments;
            mItem.numComments = numComments;
        }
    }

    @Override
    public void finish() {
        // The result is set before super.finish(); with no copy, the caller receives the default
        // cancelled result.
        if (mItem != null) {
            Intent data = new Intent();
            data.putExtra(Constants.UPDATED_ITEM_KEY, mItem);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }
}
