/*
 * Shows one item and its comment thread in a list, and lets the user post text or audio comments,
 * delete, approve, copy, like and translate them. onCreateView binds the views and buttons, and
 * onActivityCreated then wires list taps and the text watcher, reads the item passed in the
 * arguments and calls loadItemWithItemId. A successful load stores the server's item in mItem,
 * reports its comments to the host activity and runs didLoadItem, which builds the adapter from
 * getRows. Every action either edits mItem in place for an immediate redraw or replaces it with
 * the server's copy and rebuilds all rows from it. The pending load or translate request is
 * cancelled on pause and stop through mApiLoadCallback.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collections;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.CommentListAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.CommentListAdapterRowData;
import seesaw.shadowpuppet.co.seesaw.activity.callbackInterfaces.UpdateItemCommentsCallback;
import seesaw.shadowpuppet.co.seesaw.model.API.CommentsTranslationResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.CommentPermissions;
import seesaw.shadowpuppet.co.seesaw.model.FeedObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AlertDialogWithButtonsBuilder;
import seesaw.shadowpuppet.co.seesaw.utils.ApprovalController;
import seesaw.shadowpuppet.co.seesaw.utils.ClipboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FunctionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.ListViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.TranslationUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.AudioInputDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.StudentPickerDialog;

/**
 * Implements the adapter listener so that approve and reject taps on comment rows come back to
 * this fragment.
 */
public class CommentListFragment extends Fragment implements CommentListAdapter.CommentListAdapterListener {

    /**
     * Item whose rows are shown; it is edited locally for immediate feedback and replaced whenever
     * the server returns a fresh copy.
     */
    private Item mItem;
    /**
     * Read from the host activity's intent in onCreateView; when true and the user may comment,
     * didLoadItem focuses the text field and forces the keyboard open.
     */
    private boolean mShouldCompose;
    private Button mTranslateButton;
    private Button mPostButton;
    private Button mAudioButton;
    private View mLoadingView;
    private View mComposeCommentView;
    private ListView mListView;
    private EditText mCommentEditText;
    private CommentListAdapter mCommentListAdapter;
    /**
     * Callback of the most recent load or translate request; both share this field, so
     * cancelApiRequests cancels whichever was assigned last, while post, delete and audio
     * callbacks are never stored here.
     */
    private NetworkAdaptor.APICallback mApiLoadCallback;

    /**
     * Created by didTapPostAudio; until then startAudioRecording does nothing.
     */
    private AudioInputDialog mAudioInputDialog;

    /**
     * Set only through newInstance and told about a like change after it succeeds; a fragment
     * built any other way has it null.
     */
    private ItemController.DidTapLikeForItemCallback mLikeButtonCallbacks;
    /**
     * Set in onAttach only when the host activity implements the interface.
     */
    private UpdateItemCommentsCallback mUpdateItemCommentsCallback;

    /**
     * These keys are read from the host activity's intent extras, not from the fragment arguments.
     */
    public final static String SHOULD_COMPOSE_KEY = "SHOULD_COMPOSE_KEY";
    public final static String HIGHLIGHTED_COMMENT_ID = "HIGHLIGHTED_COMMENT_ID";
    public final static String IN_BLOG_MODE = "IN_BLOG_MODE";

    /**
     * The item itself must still be placed in the arguments under Constants.SERIALIZED_ITEM_KEY,
     * because onActivityCreated reads it from there; the delegate is not kept in the arguments, so
     * a fragment rebuilt by the framework through its no-argument constructor has none.
     */
    public static CommentListFragment newInstance(ItemController.DidTapLikeForItemCallback delegate) {
        CommentListFragment commentListFragment = new CommentListFragment();
        commentListFragment.mLikeButtonCallbacks = delegate;
        return commentListFragment;
    }

    private void cancelApiRequests() {
        if (mApiLoadCallback != null) {
            mApiLoadCallback.cancel();
        }
    }

    /**
     * A null comment list is treated as empty when asking whether translation can be offered; the
     * button's current label decides what a tap does, and updateTranslationState sets that label.
     */
    private void configTranslateButton() {
        APIObjectList<Comment> commentsList = mItem.comments;
        List<Comment> comments = commentsList != null ? commentsList.objects : Collections.<Comment>emptyList();

        if (TranslationUtils.canShowTranslateOption(comments)) {

            mTranslateButton.setVisibility(View.VISIBLE);
            mTranslateButton.setOnClickListener(
                    new View.OnClickListener() {
                        // Captured once when the listener is created and compared with the label
                        // on each tap: a match fetches translations, anything else (the
                        // show-original label) switches back.
                        final String seeTranslationText =
                                getString(R.string.fragment_comments_see_translation);

                        @Override
                        public void onClick(View view) {
                            if (mTranslateButton.getText().toString().equals(seeTranslationText)) {
                                translateComments();
                            } else {
                                updateTranslationState(/* showTranslation = */ false);
                            }
                        }
                    }
            );

        } else {
            mTranslateButton.setVisibility(View.GONE);
        }
    }

    /**
     * The comment is removed from the model and the adapter first so the row disappears at once;
     * when the server call reports back, the callback reloads the whole item, and the server's
     * state replaces the local edit.
     */
    private void deleteComment(final CommentListAdapterRowData rowData) {
        mItem.removeComment(rowData.comment);
        mCommentListAdapter.remove(rowData);
        mCommentListAdapter.notifyDataSetChanged();

        FunctionUtils.SimpleCallback callback = new FunctionUtils.SimpleCallback() {
            @Override
            public void apply() {

            reload();
            }
        };
        ApprovalController.rejectOrDeleteObject(getActivity(), mItem.classId,
                new FeedObject(rowData.comment), callback);
    }

    /**
     * The highlight id is removed from the intent after use, so later reloads (after a delete or
     * approval) don't scroll to and flash the same comment again.
     */
    private void didLoadItem() {
        setLoading(false);
        String highlightedCommentId = getActivity().getIntent().
                getExtras().getString(HIGHLIGHTED_COMMENT_ID);
        configListAdaptor(mItem, highlightedCommentId);
        configTranslateButton();

        getActivity().getIntent().removeExtra(HIGHLIGHTED_COMMENT_ID);
        // Posting was disabled in loadItemWithItemId while the load ran.
        mPostButton.setEnabled(true);

        if (mItem.getPermissions().canComment) {
            mComposeCommentView.setVisibility(View.VISIBLE);
            if (mShouldCompose) {
                mCommentEditText.requestFocus();
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        } else {
            mComposeCommentView.setVisibility(View.GONE);
        }

        // Rebuilds the host's options menu now that the loaded item is known.
        this.getActivity().invalidateOptionsMenu();

    }

    /**
     * Adds Delete only when the comment's permissions allow it and Copy only for text comments;
     * when neither applies, the dialog shows just its title.
     */
    private void didTapOnCommentRow(final CommentListAdapterRowData rowData) {
        AlertDialogWithButtonsBuilder builder = new AlertDialogWithButtonsBuilder(this.getActivity());
        builder.setTitle(this.getString(R.string.comment_actions));

        final Comment comment = rowData.comment;
        CommentPermissions permissions = comment.permissions;
        if (permissions != null && permissions.canDelete) {
            builder.addButton(this.getString(R.string.comment_delete),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            promoteDeleteCommentRow(rowData);
                        }
                    });
        }

        if (comment.getCommentType() == Comment.CommentType.Text) {
            builder.addButton(this.getString(R.string.comment_copy),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ClipboardUtils.copyTextToClipboard(getActivity(), comment.text, comment.text, true);
                        }
                    });
        }

        builder.show();
    }

    private void didTapPostComment() {
        // Whitespace-only input is ignored; the raw text, not the trimmed one, is what gets
        // posted.
        if (mCommentEditText.getText().toString().trim().length() == 0) {
            return;
        }

        resignFirstResponder();

        // With a signed-in person the comment is posted as them; otherwise the student picker
        // chooses who posts it.
        if (Session.getInstance().getPerson() != null) {
            performCommentPosting(Session.getInstance().getPerson());
        } else {
            StudentPickerDialog studentPickerDialog = new StudentPickerDialog(getActivity(), new StudentPickerDialog.StudentPickerDialogCallback() {
                @Override
                public void onStudentPickerDialogDidPickStudent(Person student) {
                    performCommentPosting(student);
                }
            });
            studentPickerDialog.show();
        }
    }

    /**
     * Row order is the item, then seen-by when anyone has seen it, then likes whenever likeBy is
     * non-null, then one row per comment in list order. For example, an item seen by someone, with
     * null likeBy and two comments, gives four rows, with the comments at positions 2 and 3;
     * highlightComment and refreshLikeRowForObject search by row type rather than relying on these
     * positions.
     */
    private List<CommentListAdapterRowData> getRows() {
        List<CommentListAdapterRowData> rows = Lists.newArrayList();

        rows.add(CommentListAdapterRowData.createItemRow(mItem));
        if (mItem.hasSeenByAnyone()) {
            rows.add(CommentListAdapterRowData.createSeenByRow(mItem.seenBy));
        }
        if (mItem.likeBy != null) {
            rows.add(CommentListAdapterRowData.createLikesRow(mItem.likeBy));
        }
        if (mItem.comments != null && !mItem.comments.isEmpty()) {
            for (Comment comment : mItem.comments.objects) {
                rows.add(CommentListAdapterRowData.createCommentRow(comment));
            }
        }

        return rows;
    }

    /**
     * Searches only COMMENT rows for a matching id and returns silently when none matches.
     */
    private void highlightComment(final String commentId) {
        int position = -1;

        for (int i = 0; i < mCommentListAdapter.getCount(); i++) {
            CommentListAdapterRowData rowData = mCommentListAdapter.getItem(i);
            if (rowData.type == CommentListAdapterRowData.Type.COMMENT) {
                if (rowData.comment.id().equals(commentId)) {
                    position = i;
                    break;
                }
            }
        }

        if (position < 0)
            return;

        final int finalPosition = position;
        // The list is disabled for the 200 ms that scrolling takes, so taps don't land on moving
        // rows; the delayed task flashes the row's view if it is on screen and re-enables the
        // list.
        ListViewUtils.scrollToRow(mListView, position, 200);
        mListView.setEnabled(false);
        // A Handler made with no arguments posts to the looper of the thread that creates it, here
        // the thread running didLoadItem.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = ListViewUtils.getViewByPosition(mListView, finalPosition);
                if (view != null)
                    ViewUtils.highlightView(view);

                mListView.setEnabled(true);
            }
        }, 200);
    }

    private boolean isInBlogMode() {
        // Defaults to false when the extra is absent.
        return getActivity().getIntent().getBooleanExtra(IN_BLOG_MODE, false);
    }

    /**
     * Shows the spinner, blocks posting and cancels any earlier request before the new one starts;
     * blog mode fetches through the public blog endpoint using the session's class id.
     */
    private void loadItemWithItemId(String itemId) {
        setLoading(true);
        mPostButton.setEnabled(false);
        cancelApiRequests();

        mApiLoadCallback = new NetworkAdaptor.APICallback<ItemResponse>() {
            @Override
            public void success(ItemResponse itemList) {
                mItem = itemList.item;
                updateCommentsCallback(mItem);
                didLoadItem();
            }

            @Override
            public void failure(final NetworkAdaptor.Error error) {
                // The function given to the error dialog ends the activity with RESULT_CANCELED,
                // so a failed load leaves the screen.
                DialogUtils.showApiError(getActivity(), error, new Function<Void, Void>() {
                    @Override
                    public Void apply(Void param) {
                        Intent data = new Intent();
                        getActivity().setResult(Activity.RESULT_CANCELED, data);
                        getActivity().finish();
                        return null;
                    }
                });
            }
        };

        if (isInBlogMode()) {
            String classId = Session.getInstance().getClassObject().classId;
            NetworkAdaptor.getPublicBlogItem(itemId, classId, mApiLoadCallback);
        } else {
            NetworkAdaptor.getItem(itemId, mApiLoadCallback);
        }
    }

    /**
     * Teachers' comments are always approved; student and classroom sessions are approved only
     * when the class doesn't require approval, so a student in a class with
     * studentCommentsRequireApproval true posts with approved false, and any other session type
     * also leaves it false.
     */
    private void performCommentPosting(Person person) {
        MCClass classObject = Session.getInstance().getClassObject();

        boolean approved = false;
        switch (Session.getInstance().getSessionType()) {
            case TEACHER:
                approved = true;
                break;
            case STUDENT:
                approved = !classObject.studentCommentsRequireApproval;
                break;
            case CLASSROOM:
                approved = !classObject.studentCommentsRequireApproval;
                break;
        }

        // The text is read before the field is cleared below; the local comment is appended at
        // once, and a successful response replaces mItem and rebuilds every row from the server's
        // copy.
        String commentText = mCommentEditText.getText().toString();
        Comment comment = new Comment(commentText, person, approved);

        appendComment(comment);
        mCommentEditText.setText("");

        NetworkAdaptor.APICallback callback = new NetworkAdaptor.APICallback<Item>() {
            @Override
            public void success(Item item) {
                mItem = item;
                updateCommentsCallback(mItem);
                reloadAllRows();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(getActivity(), error);
            }
        };

        if (isInBlogMode()) {
            NetworkAdaptor.addBlogComment(classObject.classId, mItem.itemId, commentText, person.personId, callback);
        } else {
            NetworkAdaptor.addComment(mItem.itemId, commentText, person.personId, callback);
        }
    }

    /**
     * Checks the delete permission again because the adapter's reject action also comes here, so
     * rejecting a comment without canDelete does nothing.
     */
    private void promoteDeleteCommentRow(final CommentListAdapterRowData rowData) {
        CommentPermissions permissions = rowData.comment.permissions;
        if (permissions != null && permissions.canDelete) {
            final BaseMaterialDialog dialog = new BaseMaterialDialog(getActivity());
            dialog.setTitle(getString(R.string.comment_delete));
            dialog.setMessage(getString(R.string.comment_delete_confirm));
            dialog.setPositiveButton(this.getString(R.string.yes),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            deleteComment(rowData);
                        }
                    }
            );
            dialog.setNegativeButton(this.getString(R.string.no),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }
            );
            dialog.show();
        }
    }

    /**
     * Stored in mApiLoadCallback so a pause or stop cancels it; on success the translations are
     * kept on mItem for the adapter, and on failure the list and the button go back to the
     * original text.
     */
    private void translateComments() {
        final MaterialDialog loadingDialog = TranslationUtils.showLoadingDialog(getContext());

        mApiLoadCallback = new NetworkAdaptor.APICallback<CommentsTranslationResponse>() {
            @Override
            public void success(CommentsTranslationResponse response) {
                mItem.commentIdToTranslationMap = response.commentTranslationMap;
                updateTranslationState(/* showTranslation = */ true);
                loadingDialog.dismiss();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(getContext(), error);
                updateTranslationState(/* showTranslation = */ false);
            }
        };

        NetworkAdaptor.translateComments(
                mItem.itemId, TranslationUtils.getDeviceLanguageCode(), mApiLoadCallback);
    }

    /**
     * Passes the comment list and count to the host activity; does nothing when the host doesn't
     * implement the callback.
     */
    private void updateCommentsCallback(Item item) {
        if (mUpdateItemCommentsCallback != null) {
            mUpdateItemCommentsCallback.updateItemComments(item.comments, item.numComments);
        }
    }

    /**
     * Rebuilds the rows with the new translation state and flips the button label, which the
     * listener set in configTranslateButton reads to decide the next tap.
     */
    private void updateTranslationState(boolean showTranslation) {
        mCommentListAdapter.setTranslationState(showTranslation, mItem.commentIdToTranslationMap);
        reloadAllRows();
        final String seeTranslationShowOriginalText =
                showTranslation
                        ? getString(R.string.fragment_comments_show_original)
                        : getString(R.string.fragment_comments_see_translation);
        mTranslateButton.setText(seeTranslationShowOriginalText);
    }

    /**
     * Unlike text posting there is no local row first; the list changes only when the server
     * returns the updated item.
     */
    private void uploadAudioComment(Person person, File file, long duration) {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(getActivity(), getString(R.string.uploading), null);

        NetworkAdaptor.APICallback callback = new NetworkAdaptor.APICallback<Item>() {
            @Override
            public void success(Item item) {
                loadingDialog.dismiss();
                mItem = item;
                updateCommentsCallback(mItem);
                reloadAllRows();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(getActivity(), error);
            }
        };

        if (isInBlogMode()) {
            String classId = Session.getInstance().getClassObject().classId;
            NetworkAdaptor.addBlogComment(classId, mItem.itemId, file, duration, person.personId, callback);
        } else {
            NetworkAdaptor.addComment(mItem.itemId, file, duration, person.personId, callback);
        }
    }

    /**
     * Adds to both the model and the adapter so the two stay in step until the next full rebuild.
     */
    public void appendComment(Comment comment) {
        mItem.addComment(comment);
        mCommentListAdapter.add(CommentListAdapterRowData.createCommentRow(comment));
        mCommentListAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces any earlier adapter with a new one built from getRows, so each load starts from a
     * fresh row list.
     */
    public void configListAdaptor(Item item, String highlightedCommentId) {

        mItem = item;
        mCommentListAdapter = new CommentListAdapter(getActivity(), getRows(), this);
        mListView.setAdapter(mCommentListAdapter);

        if (highlightedCommentId != null) {
            highlightComment(highlightedCommentId);
        }
    }

    /**
     * Does nothing unless the item allows liking; the chosen person's current like state picks
     * between unlike and like.
     */
    public void didTapOnLikeRow(CommentListAdapterRowData rowData, final View view) {
        if (!mItem.getPermissions().canLike) {
            return;
        }
        final ItemController itemController = new ItemController(mItem);
        final Function<Boolean, Void> didUpdateCallback = new Function<Boolean, Void>() {
            @Override
            public Void apply(Boolean success) {
                // A null result is treated the same as a failure; on success only the likes row is
                // redrawn, and then the delegate is told.
                if (success != null && success) {
                    refreshLikeRowForObject();
                    mCommentListAdapter.notifyDataSetChanged();
                    if (mLikeButtonCallbacks != null)
                        mLikeButtonCallbacks.didTapLikeForItem(mItem);
                }
                return null;
            }
        };

        final Function<Person, Void> doLike = new Function<Person, Void>() {
            @Override
            public Void apply(Person person) {
                if (mItem.isLikedBy(person)) {
                    itemController.unlikeItem(person, getActivity(), view, didUpdateCallback);
                } else {
                    itemController.likeItem(person, getActivity(), view, didUpdateCallback);
                }
                return null;
            }
        };

        if (Session.getInstance().getPerson() == null) {
            StudentPickerDialog dialog = new StudentPickerDialog(getActivity(), new StudentPickerDialog.StudentPickerDialogCallback() {
                @Override
                public void onStudentPickerDialogDidPickStudent(Person student) {
                    doLike.apply(student);
                }
            });
            dialog.show();
        } else {
            doLike.apply(Session.getInstance().getPerson());
        }
    }

    /**
     * Hides the keyboard and shows the recorder; the handler is attached after show, and the
     * finished recording is uploaded as the signed-in person or, when there is none, as the
     * student chosen in the picker.
     */
    public void didTapPostAudio(View view) {
        resignFirstResponder();
        mAudioInputDialog = new AudioInputDialog(getActivity());
        mAudioInputDialog.show();

        mAudioInputDialog.setHandler(new AudioInputDialog.AudioInputDialogHandler() {
            @Override
            public void didFinishWithRecording(final File file, final long duration) {

                if (Session.getInstance().getPerson() != null) {
                    uploadAudioComment(Session.getInstance().getPerson(), file, duration);
                } else {
                    StudentPickerDialog dialog = new StudentPickerDialog(getActivity(), new StudentPickerDialog.StudentPickerDialogCallback() {
                        @Override
                        public void onStudentPickerDialogDidPickStudent(Person student) {
                            uploadAudioComment(student, file, duration);
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Taps are routed by row type; item and seen-by rows have no action.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CommentListAdapterRowData rowData = mCommentListAdapter.getItem(position);
                CommentListAdapterRowData.Type rowType = rowData.type;

                if (rowType == CommentListAdapterRowData.Type.COMMENT) {
                    didTapOnCommentRow(rowData);
                } else if (rowType == CommentListAdapterRowData.Type.LIKES) {
                    didTapOnLikeRow(rowData, view);
                }
            }
        });

        // Keeps exactly one of the post and audio buttons visible: post when the field has text,
        // audio when it is empty.
        mCommentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mCommentEditText.getText().length() > 0) {
                    mPostButton.setVisibility(View.VISIBLE);
                    mAudioButton.setVisibility(View.GONE);
                } else {
                    mAudioButton.setVisibility(View.VISIBLE);
                    mPostButton.setVisibility(View.GONE);
                }
            }
        });

        // The argument copy is used only for its id; the full item is then fetched and replaces it
        // on success.
        mItem = (Item) getArguments().getSerializable(Constants.SERIALIZED_ITEM_KEY);
        loadItemWithItemId(mItem.itemId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Hosts that don't implement the interface leave the callback null, and
        // updateCommentsCallback then does nothing.
        if (activity instanceof UpdateItemCommentsCallback) {
            mUpdateItemCommentsCallback = (UpdateItemCommentsCallback) activity;
        }
    }

    @Override
    public void onCommentListAdapterDidTapApprove(final CommentListAdapterRowData rowData) {
        rowData.comment.isApproved = true;
        mCommentListAdapter.notifyDataSetChanged();
        FunctionUtils.SimpleCallback callback =  new FunctionUtils.SimpleCallback() {
            @Override
            public void apply() {
                reload();
            }
        };
        ApprovalController.approveObject(getActivity(), mItem.classId,
                new FeedObject(rowData.comment), callback);
    }

    @Override
    public void onCommentListAdapterDidTapReject(CommentListAdapterRowData rowData) {
        // Rejecting shares the delete confirmation and its permission check.
        promoteDeleteCommentRow(rowData);
    }


    /**
     * Binds every view field used by the later lifecycle steps; onActivityCreated and the load
     * path rely on these being set first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_comments, container, false);
        mListView = (ListView) view.findViewById(R.id.comments_list_view);
        mLoadingView = view.findViewById(R.id.comments_progress);
        // Read from the activity's intent extras, which are expected to be present.
        mShouldCompose = getActivity().getIntent().getExtras().getBoolean(SHOULD_COMPOSE_KEY);
        mCommentEditText = (EditText) view.findViewById(R.id.new_comment_edit_text);
        mTranslateButton = (Button) view.findViewById(R.id.translate_button);
        mPostButton = (Button) view.findViewById(R.id.post_comment_button);
        mAudioButton = (Button) view.findViewById(R.id.post_audio_button);
        mComposeCommentView = view.findViewById(R.id.compose_comment_view);

        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didTapPostComment();
            }
        });

        mAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didTapPostAudio(view);
            }
        });

        return view;
    }

    /**
     * Hides the keyboard as the view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        resignFirstResponder();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending load or translate request when the fragment leaves the foreground.
        cancelApiRequests();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels again at stop, covering whichever request was stored last.
        cancelApiRequests();
    }

    /**
     * Scans only the visible rows and rebinds the likes row's existing view in place; the child
     * index is relative to the first visible row, so with first = 3 and the likes row at position
     * 4 the view is child 1, and when the likes row is off screen nothing happens.
     */
    public void refreshLikeRowForObject() {
        int first = mListView.getFirstVisiblePosition();
        int last = mListView.getLastVisiblePosition();

        for (int i = first; i <= last; i++) {
            CommentListAdapterRowData rowData = (CommentListAdapterRowData) mListView.getItemAtPosition(i);
            if (rowData.type == CommentListAdapterRowData.Type.LIKES) {
                View view = mListView.getChildAt(i - first);
                mListView.getAdapter().getView(i, view, mListView);
                break;
            }
        }
    }

    /**
     * Fetches the item again by its id and rebuilds the whole list through the normal load path.
     */
    public void reload() {
        loadItemWithItemId(mItem.itemId);
    }

    /**
     * Rebuilds every row from the current mItem in the existing adapter, keeping that adapter's
     * translation state.
     */
    public void reloadAllRows() {
        mCommentListAdapter.clear();
        mCommentListAdapter.addAll(this.getRows());
        mCommentListAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the soft keyboard using the comment field's window token.
     */
    void resignFirstResponder() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
    }

    /**
     * Shows either the list or the spinner, never both.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            mListView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Lets the host start recording once the audio dialog exists; before didTapPostAudio it does
     * nothing.
     */
    public void startAudioRecording() {
        if (mAudioInputDialog != null) {
            mAudioInputDialog.startRecording();
        }
    }
}
