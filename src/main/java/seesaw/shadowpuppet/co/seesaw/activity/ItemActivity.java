/*
 * Shows one post, either passed in whole or loaded by id. A collection appears in a multi-page web
 * viewer; any other post appears in plain views for its image, video, audio and text. A bar of
 * like, comment, menu and approval actions sits under it. Each action changes the held item in
 * place or through a server call, and sets flags that record what changed. Results from the
 * comment, tagging and promo screens come back through onActivityResult by request code. When the
 * screen closes, finish turns those flags into one result for the caller, unless the post was
 * deleted.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.TagStudentActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PinItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.FeedObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ApprovalController;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.WebviewLogger;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.AudioPlayerView;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.QuickEditFolderItemDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.StudentPickerDialog;

/**
 * One post: the item ITEM_JSON_KEY carries, or the one ITEM_ID_KEY names (from the class blog with
 * IN_BLOG_MODE). A multi-page post opens in the 1-up viewer at ITEM_PAGE_KEY. The viewer can like
 * it, open its comments, approve or send it back, and act on it from the item menu. The caller
 * gets back UPDATED_ITEM_KEY, ITEM_UNPINNED_ITEMS (posts whose pin changed) and whether it was
 * approved or sent back; a deletion comes back as RESULT_ITEM_DELETED with DELETED_ITEM_KEY, for
 * the caller to carry out.
 */
public class ItemActivity extends ToolbarBaseActivity implements CollectionItemDetailsWebView.CollectionItemDetailsWebViewCallback,
        QuickEditFolderItemDialog.EditFolderItemDialogCallback {

    /**
     * Null until showItem runs; the actions, merges and the result all work on this one copy.
     */
    private Item mItem;
    private boolean mInBlogMode;
    /**
     * The start page from the intent, passed to the web viewer when it is configured;
     * handleDidPage keeps it current as the user pages.
     */
    private int mPageIndex;
    /**
     * Set by each successful change to the post; together with the next flag and mUnpinnedItems,
     * it decides whether finish returns a result.
     */
    private boolean mDidChangeItem;
    private boolean mDidApproveOrSendBack;
    /**
     * Set once deletion is confirmed, so that finish does not replace the deletion result with
     * RESULT_OK.
     */
    private boolean mIsDeleted;
    /**
     * Null until a pin or unpin succeeds; after that it holds each post whose pin state changed,
     * the current one included.
     */
    private ArrayList<Item> mUnpinnedItems;
    /**
     * Holds only the latest load; an earlier callback is no longer held once loadItem runs again.
     */
    private NetworkAdaptor.APICallback<ItemResponse> mLoadCallback;

    private View mProgressView;
    private CollectionItemDetailsWebView mWebView;
    private View mActionsBar;
    private View mApprovalBar;
    private Button mLikeButton;
    private Button mCommentButton;
    private View mMoreButton;

    @Override
    protected ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarNavigationButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.activity_title_item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);
        mProgressView = findViewById(R.id.item_progress);
        mWebView = findViewById(R.id.item_one_up_web_view);
        mActionsBar = findViewById(R.id.item_actions_bar);
        mApprovalBar = findViewById(R.id.feed_item_approval_bar);
        mLikeButton = findViewById(R.id.feed_item_like_button);
        mCommentButton = findViewById(R.id.feed_item_comment_button);
        mMoreButton = findViewById(R.id.feed_item_more_button);

        mInBlogMode = getIntent().getBooleanExtra("IN_BLOG_MODE", false);
        mPageIndex = getIntent().getIntExtra("ITEM_PAGE_KEY", 0);
        mLikeButton.setOnClickListener(v -> didTapLike(v));
        mCommentButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, CommentsAndPrivateNotesActivity.class);
            intent.putExtra("ITEM_ID_KEY", mItem.itemId);
            intent.putExtra("SHOULD_COMPOSE_KEY", false);
            intent.putExtra("IN_BLOG_MODE", mInBlogMode);
            // Request 102: onActivityResult merges the returned UPDATED_ITEM_KEY into mItem.
            startActivityForResult(intent, 102);
        });
        // The menu is built from mItem at tap time, and each choice calls the matching method
        // below; those methods return Void so they fit here as method references.
        mMoreButton.setOnClickListener(v -> ItemController.showItemActionPopupMenu(mItem, v, this, null,
                this::deleteItem, item -> pinItem(item, true), this::unpinItem, this::editPeople, this::editFolder,
                this::editItem, this::duplicateItem, this::editDate, this::toggleBlog, null));
        findViewById(R.id.feed_item_approve_button).setOnClickListener(v -> approveItem());
        findViewById(R.id.feed_item_send_back_button).setOnClickListener(v -> didTapSendBack());

        // A whole item in the intent is shown at once with no request; otherwise the item is
        // fetched by id.
        Item item = (Item) getIntent().getSerializableExtra("ITEM_JSON_KEY");
        if (item != null) {
            showItem(item);
        } else {
            loadItem(getIntent().getStringExtra("ITEM_ID_KEY"));
        }
    }

    private void loadItem(String itemId) {
        // The progress view stays visible until showItem hides it, or until the failure path hides
        // it before showing its error.
        mProgressView.setVisibility(View.VISIBLE);
        mLoadCallback = new NetworkAdaptor.APICallback<ItemResponse>() {
            @Override
            public void success(ItemResponse response) {
                showItem(response.item);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mProgressView.setVisibility(View.GONE);
                // The callback passed with the error finishes the screen, since there is nothing
                // to show.
                DialogUtils.showApiError(ItemActivity.this, error, input -> {
                    finish();
                    return null;
                });
            }
        };
        // Blog-mode posts are fetched through the public blog endpoint with the session class's
        // id.
        if (mInBlogMode) {
            NetworkAdaptor.getPublicBlogItem(itemId, Session.getInstance().getClassObject().classId, mLoadCallback);
        } else {
            NetworkAdaptor.getItem(itemId, mLoadCallback);
        }
    }

    private void showItem(Item item) {
        mItem = item;
        mProgressView.setVisibility(View.GONE);
        // Collections go to the web viewer; every other type fills the native views.
        if (item.getItemType() == Item.ItemType.Collection) {
            findViewById(R.id.item_content_view).setVisibility(View.GONE);
            // The viewer is configured only on its first showing; later calls, e.g. after a
            // reload, leave it as it is and only refresh the buttons.
            if (mWebView.getVisibility() != View.VISIBLE) {
                mWebView.setVisibility(View.VISIBLE);
                mWebView.configure(this, mPageIndex);
            }
        } else {
            ((TextView) findViewById(R.id.feed_item_names)).setText(item.getNamesDescription());
            ((TextView) findViewById(R.id.feed_item_date)).setText(Utils.getPrettyTime((long) item.createDate, this));
            ImageView image = findViewById(R.id.feed_item_image);
            String url = item.getMainImageUrlWithSize(Item.ItemImageSize.Original);
            // The image view is hidden when the item has no original-size image URL.
            image.setVisibility(url == null ? View.GONE : View.VISIBLE);
            if (url != null) {
                ImageUtils.loadImageFromUri(this, url, image);
            }
            View videoButton = findViewById(R.id.feed_item_video_button);
            videoButton.setVisibility(item.getItemType() == Item.ItemType.Video ? View.VISIBLE : View.GONE);
            // The listener reads mItem when tapped, so it plays whatever item is current then.
            videoButton.setOnClickListener(v -> {
                Intent intent = new Intent(this, VideoPlayerActivity.class);
                intent.putExtra(VideoPlayerActivity.VIDEO_URL_KEY, mItem.videoFileUrl);
                startActivity(intent);
            });
            AudioPlayerView audioPlayer = findViewById(R.id.feed_item_audio_player);
            audioPlayer.setVisibility(item.hasAudio() ? View.VISIBLE : View.GONE);
            if (item.hasAudio()) {
                audioPlayer.setup(item.audioFileDuration, item.audioFileUrl, item.itemId);
            }
            String text = item.text == null ? "" : item.text;
            // A link or PDF URL is added to the text: on its own line after non-empty text, or on
            // its own when the text is null or empty.
            if (item.hasLinkOrPdf()) {
                text = text.isEmpty() ? item.linkOrPdf.url : text + "\n" + item.linkOrPdf.url;
            }
            ((TextView) findViewById(R.id.feed_item_text)).setText(text);
        }
        // This runs for both branches, so the bar matches the item just shown.
        refreshButtons();
    }

    private void refreshButtons() {
        Session session = Session.getInstance();
        // Making the bar visible here also undoes an earlier hide by a press or double tap on the
        // web viewer.
        mActionsBar.setVisibility(View.VISIBLE);
        mLikeButton.setVisibility(mItem.getPermissions().canLike ? View.VISIBLE : View.GONE);
        // A null likeBy counts as zero likes; three likers put the number 3 into the label.
        int likes = mItem.likeBy == null ? 0 : mItem.likeBy.size();
        mLikeButton.setText(getString(mItem.isLikedBy(session.getPerson()) ? R.string.feed_item_liked : R.string.feed_item_like, likes));
        mCommentButton.setVisibility(mItem.getPermissions().canComment ? View.VISIBLE : View.GONE);
        mCommentButton.setText(getString(R.string.feed_item_comments, mItem.numComments));
        // The item menu never shows in blog mode.
        mMoreButton.setVisibility(!mInBlogMode && ItemController.canShowOptionsButton(mItem) ? View.VISIBLE : View.GONE);
        // Approval is offered only to a teacher, outside blog mode, on a post that is neither a
        // draft nor approved; approveItem marks the post approved, so the bar goes away.
        boolean canApprove = session.isTeacherSession() && !mInBlogMode && !mItem.isDraft() && !mItem.isApproved();
        mApprovalBar.setVisibility(canApprove ? View.VISIBLE : View.GONE);
    }

    // Actions

    private void didTapLike(final View view) {
        // With no person in the session, a student is picked first and the like goes in that
        // student's name.
        if (Session.getInstance().getPerson() == null) {
            new StudentPickerDialog(this, person -> likeOrUnlike(person, view)).show();
        } else {
            likeOrUnlike(Session.getInstance().getPerson(), view);
        }
    }

    private void likeOrUnlike(Person person, View view) {
        ItemController controller = new ItemController(mItem);
        // The changed flag is set only for a TRUE result; the buttons redraw either way.
        com.google.common.base.Function<Boolean, Void> done = success -> {
            if (Boolean.TRUE.equals(success)) {
                mDidChangeItem = true;
            }
            refreshButtons();
            return null;
        };
        if (mItem.isLikedBy(person)) {
            controller.unlikeItem(person, this, view, done);
        } else {
            // The like path redraws right after the call as well as when done; the unlike path
            // redraws only when done.
            controller.likeItem(person, this, view, done);
            refreshButtons();
        }
    }

    private void approveItem() {
        // The post is marked approved locally before the request, so the approval bar hides at
        // once; the last argument reloads the item from the server when ApprovalController runs
        // it.
        mItem.setApproved(true);
        mDidChangeItem = true;
        mDidApproveOrSendBack = true;
        refreshButtons();
        ApprovalController.approveObject(this, mItem.classId, new FeedObject(mItem), () -> loadItem(mItem.itemId));
    }

    /** Sending back is a Plus feature: the promo shows first where it may. */
    private void didTapSendBack() {
        // A non-null intent means the promo may show; its outcome comes back as request 161.
        Intent promo = PlusPromoActivity.getIntentIfPromoAvailable(this, PlusPromoActivity.DisplayContentType.SEND_BACK,
                Session.getInstance().getPlusInfo());
        if (promo != null) {
            startActivityForResult(promo, 161);
        } else {
            sendBack();
        }
    }

    private void sendBack() {
        // The flag is set before finish so that the result reports it; the send-back request is
        // started but not awaited.
        mDidApproveOrSendBack = true;
        ApprovalController.sendBackItemAsDraft(this, mItem.classId, new FeedObject(mItem), null);
        finish();
    }

    private Void deleteItem(Item item) {
        final BaseMaterialDialog dialog = new BaseMaterialDialog(this);
        dialog.setTitle("Delete Item?");
        dialog.setMessage("Are you sure you want to delete this item?");
        dialog.setPositiveButton("Delete", Color.RED, v -> {
            dialog.dismiss();
            mIsDeleted = true;
            // When the screen was started for a result, the caller is told to delete the post;
            // otherwise the delete request is sent from here. Either way the screen closes.
            if (getCallingActivity() != null) {
                Intent data = new Intent();
                data.putExtra(Constants.DELETED_ITEM_KEY, mItem);
                setResult(Constants.RESULT_ITEM_DELETED, data);
            } else {
                ApprovalController.rejectOrDeleteObject(this, mItem.classId, new FeedObject(mItem), null);
            }
            finish();
        });
        dialog.setNegativeButton("Cancel", v -> dialog.dismiss());
        dialog.show();
        return null;
    }

    /**
     * The first attempt lets the server warn (another post is pinned); the retry after the warning
     * does not.
     */
    private Void pinItem(final Item item, boolean shouldCheckForPromo) {
        showLoadingDialog(false);
        NetworkAdaptor.pinItem(item.itemId, item.classId, shouldCheckForPromo, new NetworkAdaptor.APICallback<PinItemResponse>() {
            @Override
            public void success(PinItemResponse response) {
                dismissLoadingDialog();
                // The server's pinned item is merged into mItem; then the current post and every
                // post the server unpinned are recorded for the caller.
                ItemController.mergeItemUIElements(mItem, response.pinnedItem, ItemController.UIMergeType.PIN);
                didChangePins(mItem);
                if (response.unpinnedItems != null) {
                    for (Item unpinned : response.unpinnedItems.objects) {
                        didChangePins(unpinned);
                    }
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                dismissLoadingDialog();
                if (error.isWarning()) {
                    // After a server warning the user may retry, and the retry passes false for
                    // the check flag.
                    DialogUtils.showServerWarningAlert(ItemActivity.this, error, () -> pinItem(item, false));
                } else {
                    DialogUtils.showApiError(ItemActivity.this, error);
                }
            }
        });
        return null;
    }

    private Void unpinItem(Item item) {
        showLoadingDialog(false);
        NetworkAdaptor.unPinItem(item.itemId, item.classId, new NetworkAdaptor.APICallback<ItemResponse>() {
            @Override
            public void success(ItemResponse response) {
                dismissLoadingDialog();
                // Only the current post is recorded; the unpin response names no other posts.
                ItemController.mergeItemUIElements(mItem, response.item, ItemController.UIMergeType.PIN);
                didChangePins(mItem);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                dismissLoadingDialog();
                DialogUtils.showApiError(ItemActivity.this, error);
            }
        });
        return null;
    }

    private void didChangePins(Item item) {
        if (mUnpinnedItems == null) {
            mUnpinnedItems = new ArrayList<>();
        }
        // Removing and then adding keeps one entry per post, as Item.equals judges, placed at the
        // end.
        mUnpinnedItems.remove(item);
        mUnpinnedItems.add(item);
    }

    private Void editPeople(Item item) {
        Intent intent = new Intent(this, TagStudentActivity.class);
        intent.putExtra("item", item);
        // Request 119: a returned UPDATED_ITEM_KEY is merged in the same way as a comments result.
        startActivityForResult(intent, 119);
        return null;
    }

    private Void editFolder(Item item) {
        // This activity is passed as the dialog's callback, whose two methods are below.
        new QuickEditFolderItemDialog(this, item, this).show();
        return null;
    }

    private Void editItem(Item item) {
        ItemController.editItem(item.itemId, DraftItem.DraftItemMode.EDIT, this, null);
        return null;
    }

    private Void duplicateItem(Item item) {
        Person person = Session.getInstance().getPerson();
        // With no session person, the copy is made for a student picked in a dialog.
        if (person != null) {
            ItemController.duplicateItem(item, person, this, null);
        } else {
            new StudentPickerDialog(this, student -> ItemController.duplicateItem(item, student, this, null)).show();
        }
        return null;
    }

    private Void editDate(Item item) {
        // On update, the flag is set and the views are redrawn from mItem.
        ItemController.editItemDate(this, item, updated -> {
            mDidChangeItem = true;
            showItem(mItem);
            return null;
        });
        return null;
    }

    private Void toggleBlog(Item item) {
        // Only the changed flag is set; the views are not redrawn here.
        ItemController.toggleBlog(true, item, this, updated -> {
            mDidChangeItem = true;
            return null;
        });
        return null;
    }

    @Override
    public void onEditFolderDialogDidUpdateItem(Item item) {
        mDidChangeItem = true;
    }

    @Override
    public void onEditFolderDialogFailedToUpdateItem(NetworkAdaptor.Error error) {
        DialogUtils.showApiError(this, error);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // From the promo, result code 1 or 3 goes on to send the post back; any other code leaves
        // the post unchanged.
        if (requestCode == 161 && (resultCode == 1 || resultCode == 3)) {
            sendBack();
        } else if (resultCode == RESULT_OK && (requestCode == 102 || requestCode == 119) && data != null
                && data.hasExtra(Constants.UPDATED_ITEM_KEY)) {
            // Comment and tagging results are merged into mItem rather than replacing it; then the
            // views are redrawn.
            ItemController.mergeItemUIElements(mItem, (Item) data.getSerializableExtra(Constants.UPDATED_ITEM_KEY));
            mDidChangeItem = true;
            showItem(mItem);
        } else if (resultCode == RESULT_OK && requestCode == 132) {
            mDidChangeItem = true;
            loadItem(mItem.itemId);
        }
    }

    @Override
    public void finish() {
        // A result is set only when the post was not deleted, is loaded, and something changed or
        // a pin moved. For example, a successful like alone returns the item with the
        // approve-or-send-back flag false.
        if (!mIsDeleted && mItem != null && (mDidChangeItem || mDidApproveOrSendBack || mUnpinnedItems != null)) {
            Intent data = new Intent();
            data.putExtra(Constants.UPDATED_ITEM_KEY, mItem);
            // The list extra is added only after a pin change, so its absence means no pins
            // changed.
            if (mUnpinnedItems != null) {
                data.putExtra("ITEM_UNPINNED_ITEMS", mUnpinnedItems);
            }
            data.putExtra("ITEM_DID_APPROVE_OR_SEND_BACK_ITEM_RESULT_KEY", mDidApproveOrSendBack);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    @Override
    protected void onPause() {
        // Only a web viewer that is showing is told about going to the background.
        if (mWebView.getVisibility() == View.VISIBLE) {
            mWebView.onWillEnterBackground();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // This is null when the item came whole in the intent and no load ever ran.
        if (mLoadCallback != null) {
            mLoadCallback.cancel();
        }
        super.onDestroy();
    }

    // CollectionItemDetailsWebViewCallback

    @Override
    public Item retrieveItemData() {
        // The web viewer reads the item from here, so it gets the current copy.
        return mItem;
    }

    @Override
    public void didFinishLoading() {
        // Hides the progress view once the viewer has finished loading the collection.
        mProgressView.setVisibility(View.GONE);
    }

    @Override
    public void handleDoubleTap(boolean willZoom) {
        // a zoomed page needs the whole screen
        mActionsBar.setVisibility(willZoom ? View.GONE : View.VISIBLE);
    }

    @Override
    public void handleOnPress() {
        // A press toggles the action bar; refreshButtons shows it again whenever it runs.
        mActionsBar.setVisibility(mActionsBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void handleDidPage(int currentPage) {
        // Keeps the page the viewer reports; configure reads mPageIndex only on the viewer's first
        // showing.
        mPageIndex = currentPage;
    }

    @Override
    public void handleDidPlayVideo() {
        // The screen stays on while a video in the viewer plays and is released when it stops.
        AppUtils.enableKeepScreenOn(this);
    }

    @Override
    public void handleDidStopVideo() {
        AppUtils.disableKeepScreenOn(this);
    }

    @Override
    public void followExternalLink(Uri uri) {
        Utils.openURL(this, uri.toString());
    }

    @Override
    public void logRequested(String message, HashMap<String, Object> payload, String logLevel) {
        WebviewLogger.log(message, payload, logLevel);
    }

    @Override
    public void didReceiveUnknownAction(String actionName) {
        WebviewLogger.logUnknownActionReceived(this, actionName);
    }

    @Override
    public void handleErrorAlert(String type, String title, String message) {
        // Only the title and message are shown; the type is not used.
        DialogUtils.showAlert(this, title, message);
    }

    @Override
    public void handleJavascriptError(String type, String error) {
        // Script errors are logged at level "error", with the message under the "error" key and
        // the error type as the log message.
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("error", error);
        WebviewLogger.log(type, payload, "error");
    }
}
