/*
 * Runs prompt actions (loading details, archive, unarchive, delete, pin, unpin, share info and PDF
 * export) through static NetworkAdaptor calls and reports each outcome to the
 * BasePromptPresenterCallback that getCallback() returns. Most actions follow one sequence: cancel
 * the earlier request of the same kind through its stored callback field, tell the view the action
 * is starting, build an anonymous APICallback, register it with setNetworkAdapterCallback, then
 * issue the call. On success, archive, unarchive and delete first pass the prompt id to the
 * subclass hook handleArchiveOrDeletePrompt and only then notify the view. PDF export works
 * differently: it shows a loading dialog and opens a viewer activity.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.content.Intent;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.PdfViewerActivity;
import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ExportPromptToPdfResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PinPromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public abstract class BasePromptPresenter extends NetworkPresenterImpl {

    /**
     * Each request kind has its own field holding its latest callback. Repeating an action cancels
     * only that action's earlier request, while requests of different kinds can run at the same
     * time.
     */
    private NetworkAdaptor.APICallback<PromptResponse> mPromptDetailsCallback;
    private NetworkAdaptor.APICallback<PromptResponse> mArchiveCallback;
    private NetworkAdaptor.APICallback<EmptyResponse> mDeleteCallback;
    private NetworkAdaptor.APICallback<PromptSharePayload> mSharePayloadCallback;
    private NetworkAdaptor.APICallback<PinPromptResponse> mPinCallback;
    private NetworkAdaptor.APICallback<PromptResponse> mUnpinCallback;
    private NetworkAdaptor.APICallback<PromptResponse> mUnarchiveCallback;

    public void archivePrompt(final String promptId) {
        cancelRequest(mArchiveCallback);
        // The callback object is captured before the request is made. The reply goes to this
        // object even if getCallback would return a different one when the reply arrives.
        final BasePromptPresenterCallback callback = getCallback();
        // This is sent before the request is issued, so it always comes before the matching
        // didArchivePrompt or didFailToArchivePrompt.
        callback.willArchivePrompt();

        mArchiveCallback = new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                callback.didFailToArchivePrompt(error);
            }

            @Override
            public void success(PromptResponse response) {
                Prompt prompt = response.prompt;
                // The id comes from the prompt the server returned, not from the promptId
                // argument. deletePrompt gets an empty response, so it uses the argument instead.
                handleArchiveOrDeletePrompt(prompt.id());
                callback.didArchivePrompt(prompt);
            }
        };
        setNetworkAdapterCallback(mArchiveCallback);
        NetworkAdaptor.archivePrompt(promptId, mArchiveCallback);
    }

    public void deletePrompt(final String promptId) {
        cancelRequest(mDeleteCallback);
        final BasePromptPresenterCallback callback = getCallback();
        callback.willDeletePrompt();

        mDeleteCallback = new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
                // The subclass hook runs before the view hears didDeletePrompt, so the subclass
                // state is already updated when the view reacts.
                handleArchiveOrDeletePrompt(promptId);
                callback.didDeletePrompt();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                callback.didFailToDeletePrompt(error);
            }
        };
        setNetworkAdapterCallback(mDeleteCallback);
        NetworkAdaptor.deletePrompt(promptId, mDeleteCallback);
    }

    public void exportPromptToPdf(final String promptId, final Activity activity) {
        // The loading dialog is dismissed in both success and failure, so it closes after any
        // reply.
        final MaterialDialog dialog = DialogUtils.showLoadingDialog(activity, activity.getString(R.string.processing_indicator_message), null);

        // This callback is a local variable that is never passed to cancelRequest, so each export
        // call runs on its own.
        NetworkAdaptor.APICallback<ExportPromptToPdfResponse> callback = new NetworkAdaptor.APICallback<ExportPromptToPdfResponse>() {
            @Override
            public void success(ExportPromptToPdfResponse response) {
                dialog.dismiss();
                Intent intentTakePic = new Intent(activity, PdfViewerActivity.class);
                // The viewer activity gets the URL under the "pdf_url" extra, so both sides must
                // use that same key.
                intentTakePic.putExtra("pdf_url", response.url);
                activity.startActivity(intentTakePic);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                dialog.dismiss();
                DialogUtils.showApiError(activity, error);
            }
        };

        NetworkAdaptor.exportPromptToPdf(promptId, callback);
    }

    public void fetchPromptShareInfo(String promptId, boolean isPromptFromClass) {
        cancelRequest(mSharePayloadCallback);
        mSharePayloadCallback = new NetworkAdaptor.APICallback<PromptSharePayload>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                // Unlike the other actions, the view callback is looked up through getCallback()
                // when the reply arrives. No will-notification is sent before this request.
                getCallback().sharePromptInfoDidFail(error);
            }

            @Override
            public void success(PromptSharePayload payload) {
                // Only the mShareBody part of the payload reaches the view.
                getCallback().sharePromptInfoDidSucceed(payload.mShareBody);
            }
        };
        setNetworkAdapterCallback(mSharePayloadCallback);
        NetworkAdaptor.getPromptSharePayload(promptId, isPromptFromClass, mSharePayloadCallback);
    }

    /**
     * No will-notification is sent here; the view hears only the success or failure outcome.
     */
    public void loadPromptDetails(String promptId) {
        cancelRequest(mPromptDetailsCallback);
        final BasePromptPresenterCallback callback = getCallback();
        mPromptDetailsCallback = new NetworkAdaptor.APICallback<PromptResponse>() {

            @Override
            public void failure(NetworkAdaptor.Error error) {
                callback.didFailToLoadPromptDetails(error);
            }

            @Override
            public void success(PromptResponse response) {
                callback.didLoadPromptDetails(response.prompt);
            }
        };
        setNetworkAdapterCallback(mPromptDetailsCallback);
        NetworkAdaptor.getUserPromptById(promptId, mPromptDetailsCallback);
    }


    public void pinPrompt(final String promptId, boolean isPromptFromClass) {
        cancelRequest(mPinCallback);
        final BasePromptPresenterCallback callback = getCallback();
        callback.willPinPrompt();
        mPinCallback = new NetworkAdaptor.APICallback<PinPromptResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                // Only the pin failure carries the prompt id, so the view can tell which prompt
                // failed to pin.
                callback.didFailToPinPrompt(promptId, error);
            }

            @Override
            public void success(PinPromptResponse response) {
                // The whole PinPromptResponse is forwarded, not just a prompt.
                callback.didPinPrompt(response);
            }
        };
        setNetworkAdapterCallback(mPinCallback);
        // The class id comes from the class object that the Session singleton holds at the time of
        // the call.
        NetworkAdaptor.pinPrompt(promptId, Session.getInstance().getClassObject().id(), isPromptFromClass, mPinCallback);
    }

    public void unarchivePrompt(final String promptId) {
        cancelRequest(mUnarchiveCallback);
        final BasePromptPresenterCallback callback = getCallback();
        callback.willUnarchivePrompt();

        mUnarchiveCallback = new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                callback.didFailToUnarchivePrompt(error);
            }

            @Override
            public void success(PromptResponse response) {
                Prompt prompt = response.prompt;
                // Unarchive uses the same subclass hook as archive and delete, passing the id of
                // the prompt the server returned.
                handleArchiveOrDeletePrompt(prompt.id());
                callback.didUnarchivePrompt(prompt);
            }
        };
        setNetworkAdapterCallback(mUnarchiveCallback);
        NetworkAdaptor.unarchivePrompt(promptId, mUnarchiveCallback);
    }

    public void unpinPrompt(final String promptId) {
        cancelRequest(mUnpinCallback);
        final BasePromptPresenterCallback callback = getCallback();
        callback.willUnpinPrompt();
        mUnpinCallback = new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                callback.didFailToUnpinPrompt(error);
            }

            @Override
            public void success(PromptResponse response) {
                // Unpin forwards the returned prompt without calling handleArchiveOrDeletePrompt.
                callback.didUnpinPrompt(response.prompt);
            }
        };
        setNetworkAdapterCallback(mUnpinCallback);
        NetworkAdaptor.unpinPrompt(promptId, Session.getInstance().getClassObject().id(), mUnpinCallback);
    }

    /**
     * This narrows the base return type, so every subclass must return a
     * BasePromptPresenterCallback.
     */
    @Override
    protected abstract BasePromptPresenterCallback getCallback();

    public abstract void reload();

    /**
     * Called on success of archive, unarchive and delete with the affected prompt id, before the
     * view's did-notification.
     */
    protected abstract void handleArchiveOrDeletePrompt(String promptId);

    /**
     * Most actions have a will-method sent before the request, then either a did-method on success
     * or a didFail-method on failure, each delivered from the callbacks built above.
     */
    public interface BasePromptPresenterCallback {
        void didFailToReloadWithError(NetworkAdaptor.Error error);

        void didReload();

        void willReload();

        void willArchivePrompt();

        void didFailToArchivePrompt(NetworkAdaptor.Error error);

        void didArchivePrompt(Prompt prompt);

        void willUnarchivePrompt();

        void didFailToUnarchivePrompt(NetworkAdaptor.Error error);

        void didUnarchivePrompt(Prompt prompt);

        void willDeletePrompt();

        void didFailToDeletePrompt(NetworkAdaptor.Error error);

        void didDeletePrompt();

        void sharePromptInfoDidSucceed(PromptSharePayload.PromptShareInfo payload);

        void sharePromptInfoDidFail(NetworkAdaptor.Error error);

        void willPinPrompt();

        void didFailToPinPrompt(String promptId, NetworkAdaptor.Error error);

        void didPinPrompt(PinPromptResponse response);

        void willUnpinPrompt();

        void didUnpinPrompt(Prompt prompt);

        void didFailToUnpinPrompt(NetworkAdaptor.Error error);

        void didLoadPromptDetails(Prompt prompt);

        void didFailToLoadPromptDetails(NetworkAdaptor.Error error);
    }
}
