/*
 * Shows one prompt with its student responses in a grid, with pull-to-refresh, a progress spinner
 * and a footer for approving responses. PromptDetailsPresenter does the loading and the server
 * actions, and this activity receives its will/did/fail callbacks to switch views, refill the
 * adapter and show dialogs or toasts. Menu taps, dialogs and results from launched activities feed
 * actions back into the presenter, and they usually end in another reload. The fields mPrompt,
 * mDidChangeApprovalStatusOfResponse and mPromptsWithUpdatedPinStatus build up across these
 * events. updateResultIntent packs them for the caller on back press and after a delete, archive
 * or unarchive.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Sets;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.PromptDetailsAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.PromptViewHolder;
import seesaw.shadowpuppet.co.seesaw.activity.home.PromptDetailsPresenter;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PinPromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptAssigneeStatusResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewCallbackAbstractImpl;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.PromptGetStudentLinkDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.QuickEditFolderPromptDialog;

/**
 * Serves as the callback for the presenter, the prompt view, the adapter's grid cells and the
 * folder dialog, so every user and network event for this screen arrives in one of the methods
 * below.
 */
public class PromptDetailsActivity
        extends PromptViewCallbackAbstractImpl.PromptViewActivity implements
        PromptDetailsPresenter.PromptDetailsCallback, PromptViewLayout.PromptViewCallback,
        PromptDetailsAdapter.PromptDetailsAdapterCallback, QuickEditFolderPromptDialog.EditFolderPromptDialogCallback {

    /**
     * Carries a serialized Prompt into this activity, back out in the result intent, and through
     * the upgrade round trip that editPrompt and onActivityResult use.
     */
    public static final String PROMPT_KEY = "RESULT_KEY_PROMPT";
    public static final String PROMPT_ID_KEY = "PROMPT_ID_KEY";
    public static final String PROMPT_SHOW_RESPONSES_KEY = "PROMPT_SHOW_RESPONSES_KEY";
    public static final String PROMPT_DID_CHANGE_APPROVAL_STATUS_RESULT_KEY = "PROMPT_DID_CHANGE_APPROVAL_STATUS_RESULT_KEY";
    /**
     * Result extra holding the prompts whose pin state changed on this screen; its string value
     * differs from the constant's name, so readers must go through the constant.
     */
    public static final String PROMPT_CHANGED_PIN_STATUS_PROMPTS = "PROMPT_UNPINNED_PROMPTS_KEY";
    public static final String PROMPT_VIEW_MODE_KEY = "PROMPT_VIEW_MODE_KEY";

    private View mProgressView;
    private RecyclerView mPromptAndResponsesRecyclerView;
    private PromptDetailsAdapter mPromptDetailsAdapter;
    private PromptDetailsPresenter mPromptDetailsPresenter;
    /**
     * Latest known prompt; it is null when the activity was launched with only an id and stays
     * null until didReload, and a non-null value makes updateResultIntent return RESULT_OK.
     */
    private Prompt mPrompt;
    private PromptDetailsApprovalFooterLayout mApprovalFooterLayout;
    private QuickEditFolderPromptDialog mQuickEditFolderPromptDialog;
    private PtrFrameLayout mPtrFrameLayout;
    /**
     * Set by the pull gesture so that willReload leaves the list visible; didReload and
     * didFailToReloadWithError clear it.
     */
    private boolean mIsPullingToRefresh;

    /**
     * Stays null until the first pin or unpin succeeds; null means the result carries no pin
     * extra.
     */
    private ArrayList<Prompt> mPromptsWithUpdatedPinStatus;

    private boolean mShowResponses;

    /**
     * Once true it never resets, so any approve, reject or delete during this visit is reported to
     * the caller.
     */
    private boolean mDidChangeApprovalStatusOfResponse;
    /**
     * Given by the caller; DETAIL_VIEW_ONLY makes didReload skip assignee responses and the
     * approval footer.
     */
    private PromptViewLayout.ViewMode mPromptViewMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prompt_details);

        mProgressView = findViewById(R.id.prompts_progress_bar);

        Intent intent = getIntent();
        mPrompt = (Prompt) intent.getSerializableExtra(PROMPT_KEY);

        // The id comes from the passed prompt if there is one, else from PROMPT_ID_KEY; the
        // presenter is built from this id alone.
        String promptId = mPrompt != null ? mPrompt.promptId : (String) intent.getSerializableExtra(PROMPT_ID_KEY);
        mPromptViewMode = (PromptViewLayout.ViewMode) intent.getSerializableExtra(PROMPT_VIEW_MODE_KEY);
        // The cast unboxes a Boolean, so a launching intent without PROMPT_SHOW_RESPONSES_KEY
        // throws NullPointerException here.
        mShowResponses = (Boolean) intent.getSerializableExtra(PROMPT_SHOW_RESPONSES_KEY);
        // Uses mPrompt, so the title is empty for id-only launches until didReload sets the
        // prompt.
        refreshCenterTitleText();

        mApprovalFooterLayout = (PromptDetailsApprovalFooterLayout) findViewById(R.id.prompt_details_approval_footer);
        // Must run before the setAdapter call below, because setupGridRecyclerView is what assigns
        // mPromptAndResponsesRecyclerView.
        setupGridRecyclerView();
        mPromptDetailsAdapter = new PromptDetailsAdapter(this, this, mPromptViewMode);
        mPromptAndResponsesRecyclerView.setAdapter(mPromptDetailsAdapter);

        mPromptDetailsPresenter = new PromptDetailsPresenter(promptId, mShowResponses, this);

        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        // The pull gesture calls the presenter directly rather than reload(), so the footer stays
        // as it is, and it raises the flag first so that willReload keeps the list on screen; the
        // lambda returns null because the interface requires a value.
        PullToRefreshFragmentUtils.setup(this, mPromptAndResponsesRecyclerView, mPtrFrameLayout, (PtrFrameLayout ptrFrameLayout) -> {
            mIsPullingToRefresh = true;
            mPromptDetailsPresenter.reload();
            return null;
        });

        // The first load goes through reload(), which hides the footer, and then willReload shows
        // the spinner because no pull is in progress.
        reload();

        setToolbarDismissButtonListener(v -> PromptDetailsActivity.this.onBackPressed());
    }

    @Override
    protected void onDestroy() {
        mPromptDetailsPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    protected String getToolbarCenterTitle() {
        if (mPrompt != null) {
            return mPrompt.name;
        }
        return null;
    }

    @Override
    protected ToolbarBaseActivity.ToolbarNavigationButtonMode getInitialToolbarNavigationButtonMode() {
        return ToolbarBaseActivity.ToolbarNavigationButtonMode.DISMISS_BUTTON;
    }

    @Override
    protected void onPause() {
        // Only child views currently attached to the RecyclerView are visited, so audio is paused
        // in the prompt holder only while it is laid out.
        int childCount = mPromptAndResponsesRecyclerView.getChildCount();

        for (int index = 0; index < childCount; ++index) {
            View view = mPromptAndResponsesRecyclerView.getChildAt(index);
            RecyclerView.ViewHolder viewHolder = mPromptAndResponsesRecyclerView.getChildViewHolder(view);
            if (viewHolder instanceof PromptViewHolder) {
                PromptViewHolder promptViewHolder = (PromptViewHolder) viewHolder;
                promptViewHolder.pauseAudio();
            }
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // receives nothing.
        updateResultIntent();
        super.onBackPressed();
    }

    // PromptDetailsPresenter.PromptDetailsCallback

    @Override
    public void willReload() {
        // During a pull the refresh header already shows progress, so the list is not swapped for
        // the full-screen spinner.
        if (!mIsPullingToRefresh) {
            setProgressSpinnerHidden(false);
            setRecyclerViewHidden(true);
            setApprovalFooterLayoutHidden(true);
        }
    }

    @Override
    public void didReload() {
        mIsPullingToRefresh = false;
        // Stops the pull-to-refresh animation even when the reload did not start from a pull.
        mPtrFrameLayout.refreshComplete();
        Prompt prompt = mPromptDetailsPresenter.getPrompt();

        if (mPromptViewMode == PromptViewLayout.ViewMode.DETAIL_VIEW_ONLY) {
            mPromptDetailsAdapter.updateWithPrompt(prompt);
        } else {
            List<PromptAssigneeStatusResponse> assigneeStatusResponses = mPromptDetailsPresenter.getAssigneeStatusResponses();
            mPromptDetailsAdapter.updateWithPromptAndAssigneeResponses(prompt, assigneeStatusResponses);
            // Example: three unapproved responses give count 3, so a teacher sees the footer with
            // 3, and the list gains bottom padding.
            int count = PromptsUtils.getUnapprovedResponsesFromAssigneeStatusResponses(assigneeStatusResponses).size();

            Session session = Session.getInstance();
            // Students, and teachers with no pending responses, never see the footer.
            if (session.isTeacherSession() && count > 0) {
                setApprovalFooterLayoutHidden(false);
                mApprovalFooterLayout.setResponseCount(count);
            } else {
                setApprovalFooterLayoutHidden(true);
            }
        }
        // The server's prompt replaces the local one, so the title and the result intent reflect
        // the reloaded data.
        mPrompt = prompt;
        refreshCenterTitleText();
        setProgressSpinnerHidden(true);
        setRecyclerViewHidden(false);
    }

    @Override
    public void didFailToReloadWithError(NetworkAdaptor.Error error) {
        // Only the spinner is hidden; the list and footer keep the visibility that willReload gave
        // them.
        mIsPullingToRefresh = false;
        mPtrFrameLayout.refreshComplete();
        setProgressSpinnerHidden(true);
    }

    @Override
    public void didFailToLoadPromptDetails(NetworkAdaptor.Error error) {
        // Closes the loading dialog that editPrompt opened before calling loadPromptDetails.
        dismissLoadingDialog();
        Toast.makeText(this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void didLoadPromptDetails(Prompt prompt) {
        dismissLoadingDialog();
        PromptViewUtils.startEditPromptActivityForResult(this, prompt);
    }

    // PromptViewLayout.PromptViewCallback

    @Override
    public void handleDidTapMoreOptionsForPrompt(Prompt prompt, View sourceView) {
        // Captured once so that every menu action and confirmation lambda below targets the same
        // id.
        final String promptId = prompt.promptId;

        PopupMenu popupMenu = PromptViewUtils.getMoreOptionsMenuForPrompt(this, sourceView, prompt);

        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_prompt_edit: {
                    editPrompt(prompt);
                    return true;
                }
                case R.id.action_prompt_print: {
                    mPromptDetailsPresenter.exportPromptToPdf(promptId, this);
                    return true;
                }
                case R.id.action_prompt_pin: {
                    // The first pin attempt passes true; the retry offered from a server warning
                    // in didFailToPinPrompt passes false.
                    mPromptDetailsPresenter.pinPrompt(promptId, true);
                    return true;
                }
                case R.id.action_prompt_unpin: {
                    mPromptDetailsPresenter.unpinPrompt(promptId);
                    return true;
                }
                case R.id.action_prompt_edit_folders: {
                    // Kept in a field because the network callbacks in
                    // onEditFolderDialogDidUpdatePrompt dismiss this dialog.
                    mQuickEditFolderPromptDialog = new QuickEditFolderPromptDialog(this, prompt, this);
                    mQuickEditFolderPromptDialog.show();
                    // This case leaves the switch with break instead of returning, so the listener
                    // reaches the final return false.
                    break;
                }
                case R.id.action_prompt_student_link: {
                    PromptGetStudentLinkDialog promptGetStudentLinkDialog = new PromptGetStudentLinkDialog(this, promptId);
                    promptGetStudentLinkDialog.show();
                    return true;
                }
                case R.id.action_prompt_legacy_share: {
                    showLoadingDialog(false);
                    // Passes the inverse of the prompt's bookmarked flag along with the id; the
                    // loading dialog is closed by the sharePromptInfo callbacks.
                    mPromptDetailsPresenter.fetchPromptShareInfo(promptId, !prompt.isBookmarked());
                    return true;
                }
                case R.id.action_prompt_archive: {
                    // The archive request is sent only after the user confirms in the dialog;
                    // delete below follows the same pattern.
                    PromptViewUtils.showArchivePromptDialog(this, v -> {
                        mPromptDetailsPresenter.archivePrompt(promptId);
                    });
                    return true;
                }
                case R.id.action_prompt_delete: {
                    PromptViewUtils.showDeletePromptDialog(this, v -> {
                        mPromptDetailsPresenter.deletePrompt(promptId);
                    });

                    return true;
                }
                case R.id.action_prompt_unarchive: {
                    mPromptDetailsPresenter.unarchivePrompt(promptId);
                    return true;
                }
                default:
                    return false;
            }

            return false;
        });

        popupMenu.show();
    }

    @Override
    public void handleDidTapThumbnailForPrompt(Prompt prompt) {
        PromptViewUtils.startEditPreviewItemActivity(this, prompt);
    }

    @Override
    public void handleDidTapFinishDraftResponseForPrompt(Prompt prompt, String itemId) {
        // Opens the draft response in edit mode by item id; the prompt argument is not used.
        ItemController.editItem(itemId, DraftItem.DraftItemMode.EDIT, this, null);
    }

    @Override
    public void handleDidTapEditForPrompt(Prompt prompt) {
        editPrompt(prompt);
    }

    @Override
    public void handleDidTapRespondForPrompt(Prompt prompt) {
        PromptViewUtils.startInResponseToPromptAddItemsActivityForResult(this, prompt);
    }

    @Override
    public boolean shouldHideMoreOptionsButtonForPrompt(Prompt prompt) {
        return PromptViewUtils.defaultShouldHideMoreOptionsButtonForPrompt(prompt);
    }

    @Override
    public void didUnpinPrompt(Prompt prompt) {
        // Combines the presenter's prompt with the server's prompt, and the result is added to the
        // pin-change list on every call, so a prompt toggled several times appears several times.
        mPrompt = PromptsUtils.mergePromptUIElementsAfterPinEvent(mPromptDetailsPresenter.getPrompt(), prompt);

        if (mPromptsWithUpdatedPinStatus == null) {
            mPromptsWithUpdatedPinStatus = new ArrayList<>();
        }
        mPromptsWithUpdatedPinStatus.add(mPrompt);

        mPromptDetailsAdapter.updateWithPrompt(mPrompt);
    }

    @Override
    public void willPinPrompt() {
    }

    @Override
    public void willUnpinPrompt() {
    }

    @Override
    public void didPinPrompt(PinPromptResponse pinPromptResponse) {
        mPrompt = PromptsUtils.mergePromptUIElementsAfterPinEvent(mPromptDetailsPresenter.getPrompt(), pinPromptResponse.prompt);

        // The list is created if needed, and the prompts the server unpinned as a side effect of
        // this pin are added to it.
        if (mPromptsWithUpdatedPinStatus == null) {
            mPromptsWithUpdatedPinStatus = new ArrayList<>();
        }
        // Prompts the server unpinned are added before the newly pinned prompt, so the pinned
        // prompt is the last entry from this event.
        mPromptsWithUpdatedPinStatus.addAll(pinPromptResponse.unpinnedPrompts.objects);
        mPromptsWithUpdatedPinStatus.add(mPrompt);

        mPromptDetailsAdapter.updateWithPrompt(mPrompt);
    }

    @Override
    public void didFailToPinPrompt(String promptId, NetworkAdaptor.Error error) {
        if (error.isWarning()) {
            // A warning error lets the user confirm and retry through the alert; any other error
            // shows only a toast.
            DialogUtils.showServerWarningAlert(this, error, () -> mPromptDetailsPresenter.pinPrompt(promptId, false));
        } else {
            Toast.makeText(this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void didFailToUnpinPrompt(NetworkAdaptor.Error error) {
        Toast.makeText(this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void willArchivePrompt() {
        // Stored in mLoadingDialog so that the dismissLoadingDialog calls in the fail and success
        // paths close this dialog.
        mLoadingDialog = PromptViewUtils.showArchivePromptLoadingDialog(this);
    }

    @Override
    public void didFailToArchivePrompt(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        PromptViewUtils.showArchivePromptFailedToast(this);
    }

    @Override
    public void willUnarchivePrompt() {
        showLoadingDialog(false);
    }

    @Override
    public void didArchivePrompt(Prompt prompt) {
        // The returned prompt becomes the result, then the shared handler finishes the activity;
        // unarchive below does the same.
        mPrompt = prompt;
        handleDidDeleteOrArchivePrompt();
    }

    @Override
    public void didFailToUnarchivePrompt(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        PromptViewUtils.showUnarchivePromptFailedToast(this);
    }

    @Override
    public void didUnarchivePrompt(Prompt prompt) {
        mPrompt = prompt;
        handleDidDeleteOrArchivePrompt();
    }

    @Override
    public void willDeletePrompt() {
        mLoadingDialog = PromptViewUtils.showDeletePromptLoadingDialog(this);
    }

    @Override
    public void didDeletePrompt() {
        // No prompt comes back on delete, so the result still carries the last loaded mPrompt.
        handleDidDeleteOrArchivePrompt();
    }

    @Override
    public void didFailToDeletePrompt(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        PromptViewUtils.showDeletePromptFailedToast(this);
    }

    /**
     * The result intent is built before finish so the caller receives the latest prompt and flags.
     */
    private void handleDidDeleteOrArchivePrompt() {
        dismissLoadingDialog();
        updateResultIntent();
        finish();
    }

    // PromptDetailsAdapterCallback

    @Override
    public void didSelectGridCellItem(Item item) {
        // Request code 103 is the one onActivityResult checks for an approval change from the item
        // screen.
        Intent intent = new Intent(this, ItemActivity.class);
        intent.putExtra("ITEM_ID_KEY", item.id());
        intent.putExtra("IN_BLOG_MODE", false);
        startActivityForResult(intent, 103);
    }

    // EditFolderPromptDialogCallback

    @Override
    public void onEditFolderDialogDidUpdatePrompt(Prompt updatedPrompt, Set<Tag> tags) {
        // Example: prompt tags {A, B} and chosen tags {B, C} give tagsToRemove {A} and tagsToAdd
        // {C}; the differences are copied into new HashSets before use.
        Set<Tag> promptTags = new HashSet<>(updatedPrompt.tags.objects);

        Set<Tag> tagsToRemove = new HashSet<>(Sets.difference(promptTags, tags));
        Set<Tag> tagsToAdd =new HashSet<>(Sets.difference(tags, promptTags));

        // No request is sent when the chosen tags match the prompt's tags.
        if (tagsToRemove.isEmpty() && tagsToAdd.isEmpty()) {
            return;
        }

        String promptId = updatedPrompt.id();
        NetworkAdaptor.editPromptFolderTags(promptId, tagsToRemove, tagsToAdd, new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void success(PromptResponse promptResponse) {
                // mPrompt holds the dialog's prompt only until the reload that follows replaces it
                // with the server copy.
                mPrompt = updatedPrompt;
                mQuickEditFolderPromptDialog.dismiss();
                reload();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mQuickEditFolderPromptDialog.dismiss();
                DialogUtils.showApiError(PromptDetailsActivity.this, error);
            }
        });
    }

    // Share Prompt

    @Override
    public void sharePromptInfoDidSucceed(PromptSharePayload.PromptShareInfo promptShareInfo) {
        dismissLoadingDialog();
        PromptViewUtils.showSharePromptAlertDialog(this, promptShareInfo);
    }

    @Override
    public void sharePromptInfoDidFail(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        Toast.makeText(this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    // Activities

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Return from the upgrade screen launched by editPrompt with request code 161; the extra
        // that editPrompt added shows the user was editing, so editing resumes with the prompt
        // passed through.
        if (requestCode == 161 && resultCode == 1 && data != null && data.hasExtra("EDIT_PROMPT_AFTER_UPGRADE_EXTRA")) {
            // Plus Activity Result
            Prompt prompt =(Prompt) data.getSerializableExtra(PROMPT_KEY);
            PromptViewUtils.startEditPromptActivityForResult(this, prompt);
        }

        if (resultCode == RESULT_OK) {
            if (requestCode == 103) {
                // The item screen reports whether it approved or sent back the item; reload
                // happens either way.
                if (data.getBooleanExtra("ITEM_DID_APPROVE_OR_SEND_BACK_ITEM_RESULT_KEY", false)) {
                    mDidChangeApprovalStatusOfResponse = true;
                }
                reload();
            } else if (requestCode == 150) {
                reload();
            } else if (requestCode == 148) {
                // Here the returned prompt replaces the shown one directly, without a server
                // reload.
                mPrompt = (Prompt) data.getSerializableExtra(PROMPT_KEY);
                mPromptDetailsAdapter.updateWithPrompt(mPrompt);
                refreshCenterTitleText();
            } else if (requestCode == 132) {
                reload();
            }
        } else if (resultCode == 100) {
            Item item = (Item) data.getSerializableExtra(Constants.DELETED_ITEM_KEY);
            mLoadingDialog = PromptViewUtils.showDeletePromptResponseLoadingDialog(this);
            mPromptDetailsPresenter.rejectOrDeleteItemResponse(item, this, Session.getInstance().getClassObject().classId);
            mDidChangeApprovalStatusOfResponse = true;
        }
    }

    // Actions

    public void didTapApproveResponses(View view) {
        // The count shown in the dialog is the one the footer last displayed.
        PromptViewUtils.showApproveAllPromptResponsesDialog(this, mApprovalFooterLayout.getResponseCount(), v -> {
            mPromptDetailsPresenter.approveAllItemResponses(this);
        });
    }

    // Callbacks

    @Override
    public void didApproveAllItemResponses() {
        mDidChangeApprovalStatusOfResponse = true;
        reload();
    }

    @Override
    public void didFailToApproveAllItemResponses() {
        // Reloads on failure too, so the list and footer match the server again.
        reload();
    }

    @Override
    public void didFailToRejectOrDeleteItemResponse() {
        dismissLoadingDialog();
        PromptViewUtils.showRejectPromptResponseFailedToast(this);
    }

    @Override
    public void didRejectOrDeleteItemResponse() {
        dismissLoadingDialog();
        mDidChangeApprovalStatusOfResponse = true;
        reload();
    }

    // Utils

    private void reload() {
        // The footer is hidden first, and didReload decides again whether to show it.
        setApprovalFooterLayoutHidden(true);
        mPromptDetailsPresenter.reload();
    }

    private void editPrompt(Prompt prompt) {
        Session session = Session.getInstance();
        PlusInfo plusInfo = session.getPlusInfo();
        Intent plusActivityIntent = PlusPromoActivity.getIntentIfPromoAvailable(this, PlusPromoActivity.DisplayContentType.EDIT_MULTIPAGE_ACTIVITY, plusInfo);
        // When no upgrade modal is needed, the full prompt is loaded and didLoadPromptDetails
        // opens the editor; otherwise the promo screen is opened with the prompt and a flag that
        // onActivityResult checks to resume editing.
        boolean shouldSkipUpgradeModal = PlusPromoActivity.shouldSkipUpgradeModalForPrompt(plusInfo, plusActivityIntent, prompt);

        if (shouldSkipUpgradeModal) {
            showLoadingDialog(false);
            mPromptDetailsPresenter.loadPromptDetails(prompt.promptId);
        } else {
            plusActivityIntent.putExtra(PROMPT_KEY, prompt);
            plusActivityIntent.putExtra("EDIT_PROMPT_AFTER_UPGRADE_EXTRA", true);
            startActivityForResult(plusActivityIntent, 161);
        }
    }

    private void setProgressSpinnerHidden(boolean hidden) {
        mProgressView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void setRecyclerViewHidden(boolean hidden) {
        mPromptAndResponsesRecyclerView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void updateResultIntent() {
        Intent resultIntent = new Intent();
        // Null means nothing changed, so setResult is not called. Example: with a prompt loaded
        // and one approval, both extras are set and the code is RESULT_OK.
        Integer resultCode = null;

        if (mPrompt != null) {
            resultIntent.putExtra(PROMPT_KEY, mPrompt);
            resultCode = RESULT_OK;
        }

        if (mDidChangeApprovalStatusOfResponse) {
            resultIntent.putExtra(PROMPT_DID_CHANGE_APPROVAL_STATUS_RESULT_KEY, true);
            resultCode = RESULT_OK;
        }

        if (mPromptsWithUpdatedPinStatus != null) {
            resultIntent.putExtra(PROMPT_CHANGED_PIN_STATUS_PROMPTS, mPromptsWithUpdatedPinStatus);
            resultCode = RESULT_OK;
        }

        if (resultCode != null) {
            setResult(resultCode, resultIntent);
        }
    }

    private void setupGridRecyclerView() {
        mPromptAndResponsesRecyclerView = (RecyclerView) findViewById(R.id.prompt_responses_recycler_view);

        Resources resources = getResources();
        // Column count comes from resources; with 3, position 0 takes 3 spans and each response
        // takes 1.
        final int maxColumnCount = resources.getInteger(R.integer.prompts_response_grid_span_count);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, maxColumnCount);
        // The prompt header spans the full row; responses take one column each
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) {
                    return maxColumnCount;
                } else {
                    return 1;
                }
            }
        });

        // getDimension returns pixels as a float, and the cast truncates them for the spacing
        // decoration.
        int padding = (int) resources.getDimension(R.dimen.prompt_response_grid_recyclerview_margin);
        GridEqualSpaceItemDecoration gridEqualSpaceItemDecoration = new GridEqualSpaceItemDecoration(padding);
        mPromptAndResponsesRecyclerView.addItemDecoration(gridEqualSpaceItemDecoration);

        mPromptAndResponsesRecyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * While the footer is visible the list gets bottom padding equal to large_banner_height;
     * hiding the footer removes all padding.
     */
    private void setApprovalFooterLayoutHidden(boolean hidden) {
        Resources resources = getResources();

        if (hidden) {
            mApprovalFooterLayout.setVisibility(View.GONE);
            mPromptAndResponsesRecyclerView.setPadding(0,0,0,0);
        } else {
            mApprovalFooterLayout.setVisibility(View.VISIBLE);
            mPromptAndResponsesRecyclerView.setPadding(0,0,0,resources.getDimensionPixelSize(R.dimen.large_banner_height));
        }
    }

}
