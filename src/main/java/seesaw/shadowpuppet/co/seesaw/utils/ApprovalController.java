package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.FeedObject;
import seesaw.shadowpuppet.co.seesaw.model.FeedObjectApprovalInfo;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * A teacher's moderation of a class's posts and comments: approve one or many, reject or delete
 * one, send a post back to its author as a draft. Each action is announced on the event bus
 * before the request goes, so open feeds change at once; when the server refuses (for instance
 * because the object changed meanwhile) the error is shown and onFailure lets the caller reload.
 */
public class ApprovalController {

    /** The item or comment with this id is about to be rejected or deleted. */
    public static class WillDeleteOrRejectOneObjectEvent {
        public final String objectId;

        public WillDeleteOrRejectOneObjectEvent(String objectId) {
            this.objectId = objectId;
        }
    }

    /** These objects are about to be approved, or (isApproval false) the post sent back as a draft. */
    public static class WillApproveOrSendBackFeedObjectsEvent {
        public final List<String> objectIds;
        public final boolean isApproval;

        public WillApproveOrSendBackFeedObjectsEvent(List<String> objectIds, boolean isApproval) {
            this.objectIds = objectIds;
            this.isApproval = isApproval;
        }
    }

    public static FeedObjectApprovalInfo getApprovalInfo(FeedObject object) {
        FeedObjectApprovalInfo info = new FeedObjectApprovalInfo();
        info.objectId = object.id();
        info.objectType = object.item != null ? "item" : "comment";
        info.version = object.item != null ? null : object.comment.version;
        return info;
    }

    public static void approveObject(Activity activity, String classId, FeedObject object, FunctionUtils.SimpleCallback onFailure) {
        approveObjects(activity, Collections.singletonList(getApprovalInfo(object)), classId, null, onFailure);
    }

    public static void approveObjects(final Activity activity, List<FeedObjectApprovalInfo> objects, String classId,
                                      final FunctionUtils.SimpleCallback onSuccess, final FunctionUtils.SimpleCallback onFailure) {
        List<String> objectIds = new ArrayList<>();
        for (FeedObjectApprovalInfo info : objects) {
            objectIds.add(info.objectId);
        }
        post(new WillApproveOrSendBackFeedObjectsEvent(objectIds, true));
        NetworkAdaptor.approveFeedObjects(classId, objects, new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
                if (onSuccess != null) {
                    onSuccess.apply();
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                didFail(activity, error, onFailure);
            }
        });
    }

    public static void rejectOrDeleteObject(final Activity activity, String classId, FeedObject object, final FunctionUtils.SimpleCallback onFailure) {
        post(new WillDeleteOrRejectOneObjectEvent(object.id()));
        NetworkAdaptor.rejectFeedObject(classId, getApprovalInfo(object), new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                didFail(activity, error, onFailure);
            }
        });
    }

    public static void sendBackItemAsDraft(final Activity activity, String classId, FeedObject object, final FunctionUtils.SimpleCallback onFailure) {
        post(new WillApproveOrSendBackFeedObjectsEvent(Collections.singletonList(object.id()), false));
        NetworkAdaptor.sendBackItemAsDraft(classId, object.id(), new NetworkAdaptor.APICallback<ItemResponse>() {
            @Override
            public void success(ItemResponse response) {
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                didFail(activity, error, onFailure);
            }
        });
    }

    private static void post(Object event) {
        AppConfig.getInstance().getEventBus().post(event);
    }

    private static void didFail(Activity activity, NetworkAdaptor.Error error, FunctionUtils.SimpleCallback onFailure) {
        if (activity != null && !activity.isFinishing()) {
            DialogUtils.showApiError(activity, error);
        }
        if (onFailure != null) {
            onFailure.apply();
        }
    }
}
