/*
 * Fetches one activity by id and, when mShowResponses is set, then fetches each assignee's status,
 * reporting through PromptDetailsCallback: willReload at the start, then either didReload or
 * didFailToReloadWithError. The loaded prompt and status list stay in fields;
 * approveAllItemResponses reads both, so it needs a successful reload first. Approving all, and
 * rejecting or deleting one response, each send a single request and report success or failure
 * through their own callback methods.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptAssigneeStatusResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.FeedObject;
import seesaw.shadowpuppet.co.seesaw.model.FeedObjectApprovalInfo;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.ApprovalController;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Loads one activity and, when asked to show them, where each assignee stands with their responses;
 * approves the responses that wait for approval and rejects or deletes one response.
 */
public class PromptDetailsPresenter extends BasePromptPresenter {

    public interface PromptDetailsCallback extends BasePromptPresenterCallback {
        void didApproveAllItemResponses();

        void didFailToApproveAllItemResponses();

        void didRejectOrDeleteItemResponse();

        void didFailToRejectOrDeleteItemResponse();
    }

    /**
     * Set once in the constructor; mShowResponses decides whether reload makes one request or two.
     */
    private final String mPromptId;
    private final boolean mShowResponses;
    private final PromptDetailsCallback mCallback;

    private Prompt mPrompt;
    /**
     * Starts empty so the getter has a list before any load; each status load replaces it with the
     * response's objects.
     */
    private List<PromptAssigneeStatusResponse> mAssigneeStatusResponses = new ArrayList<>();

    /**
     * Kept so the next reload can cancel a request still in flight.
     */
    private NetworkAdaptor.APICallback<PromptResponse> mPromptCallback;
    private NetworkAdaptor.APICallback<APIObjectList<PromptAssigneeStatusResponse>> mAssigneeStatusCallback;

    public PromptDetailsPresenter(String promptId, boolean showResponses, PromptDetailsCallback callback) {
        mPromptId = promptId;
        mShowResponses = showResponses;
        mCallback = callback;
    }

    public Prompt getPrompt() {
        return mPrompt;
    }

    public List<PromptAssigneeStatusResponse> getAssigneeStatusResponses() {
        return mAssigneeStatusResponses;
    }

    /**
     * The activity first, then (when shown) its responses; didReload comes once both are in.
     */
    @Override
    public void reload() {
        // Cancelling both first means a response from an earlier reload cannot overwrite the
        // fields or call didReload after the new one has started.
        cancelRequest(mPromptCallback);
        cancelRequest(mAssigneeStatusCallback);
        mCallback.willReload();

        mPromptCallback = new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void success(PromptResponse response) {
                // Stored before the status request, so getPrompt has the activity even if that
                // second request fails.
                mPrompt = response.prompt;
                // Example: with mShowResponses false, didReload follows this one response; with it
                // true, didReload waits for the status response too.
                if (mShowResponses) {
                    loadAssigneeStatusResponses();
                } else {
                    mCallback.didReload();
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mCallback.didFailToReloadWithError(error);
            }
        };
        setNetworkAdapterCallback(mPromptCallback);
        NetworkAdaptor.getUserPromptById(mPromptId, mPromptCallback);
    }

    private void loadAssigneeStatusResponses() {
        mAssigneeStatusCallback = new NetworkAdaptor.APICallback<APIObjectList<PromptAssigneeStatusResponse>>() {
            @Override
            public void success(APIObjectList<PromptAssigneeStatusResponse> response) {
                // Replaces rather than merges, so the list matches the latest load.
                mAssigneeStatusResponses = response.objects;
                mCallback.didReload();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mCallback.didFailToReloadWithError(error);
            }
        };
        setNetworkAdapterCallback(mAssigneeStatusCallback);
        NetworkAdaptor.getPromptAssigneeStatuses(mPromptId, mAssigneeStatusCallback);
    }

    /**
     * Approves the latest response of each assignee whose response waits for approval.
     */
    public void approveAllItemResponses(final Activity activity) {
        List<FeedObjectApprovalInfo> responses = new ArrayList<>();
        // Each pending response Item is wrapped as a FeedObject to get the approval info the
        // request sends; an empty status list yields an empty request list.
        for (Item item : PromptsUtils.getUnapprovedResponsesFromAssigneeStatusResponses(mAssigneeStatusResponses)) {
            responses.add(ApprovalController.getApprovalInfo(new FeedObject(item)));
        }
        // The loading dialog stays up until one of the two callbacks below dismisses it.
        final MaterialDialog dialog = DialogUtils.showLoadingDialog(activity, activity.getString(R.string.processing_indicator_message), null);

        NetworkAdaptor.APICallback<EmptyResponse> callback = new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
                dialog.dismiss();
                mCallback.didApproveAllItemResponses();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                dialog.dismiss();
                // Failure shows the API error to the user here, then tells the callback.
                DialogUtils.showApiError(activity, error);
                mCallback.didFailToApproveAllItemResponses();
            }
        };
        setNetworkAdapterCallback(callback);
        // The class id comes from mPrompt, so this needs a reload whose prompt request succeeded.
        NetworkAdaptor.approveFeedObjects(mPrompt.classId, responses, callback);
    }

    /**
     * A response that waits for approval is rejected; an approved one is deleted.
     */
    public void rejectOrDeleteItemResponse(Item item, Activity activity, String classId) {
        // Unlike approveAllItemResponses, no loading or error dialog is shown; the caller hears
        // only success or failure.
        NetworkAdaptor.APICallback<EmptyResponse> callback = new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
                mCallback.didRejectOrDeleteItemResponse();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mCallback.didFailToRejectOrDeleteItemResponse();
            }
        };
        setNetworkAdapterCallback(callback);
        // Deletion needs only the item id, while a rejection goes through the approval info within
        // the given classId.
        if (item.isApproved()) {
            NetworkAdaptor.deleteItem(item.itemId, callback);
        } else {
            NetworkAdaptor.rejectFeedObject(classId, ApprovalController.getApprovalInfo(new FeedObject(item)), callback);
        }
    }

    /**
     * The screen closes after an archive, unarchive or delete, so there is nothing to keep in step.
     */
    @Override
    protected void handleArchiveOrDeletePrompt(String promptId) {
    }

    /**
     * Hands the base presenter this presenter's callback, which extends
     * BasePromptPresenterCallback.
     */
    @Override
    protected BasePromptPresenterCallback getCallback() {
        return mCallback;
    }
}
