/*
 * Lists a class's pending parent-approval requests and lets the teacher approve or decline each
 * one. onCreate takes the class from an intent override or the session, sets up pull-to-refresh
 * and starts the first load. reload fetches the requests, and didLoadRequests turns them into list
 * rows or shows an empty message. Row buttons pass their row data through the view tag to
 * sendRequest, which posts the decision, marks the row's status and copies the returned
 * pending-signup count onto the class objects. Only the latest list fetch is kept in mApiCallback;
 * approval calls are not stored.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.PendingParentApprovalsAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.PendingParentApprovalRowData;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PendingApprovalResultResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PendingParentApprovalsResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.ParentApprovalRequest;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;
import seesaw.shadowpuppet.co.seesaw.views.ListView;

public class PendingParentApprovalActivity extends BaseActivity {
    private View mProgressView;
    private TextView mTextView;
    private ListView mListView;
    private PtrFrameLayout mPtrFrameLayout;
    /**
     * Holds only the current list fetch, so reload and onBackPressed can cancel it; approve and
     * decline callbacks are never stored here.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    private MCClass mClassObject;
    private List<ParentApprovalRequest> mRequests;

    /**
     * Ends both loading states, the full-screen spinner and the pull indicator, then picks the
     * view: a null or empty list hides the list and shows the empty message with the class name.
     */
    private void didLoadRequests() {
        mProgressView.setVisibility(View.GONE);
        mPtrFrameLayout.setVisibility(View.VISIBLE);
        mPtrFrameLayout.refreshComplete();

        if (mRequests == null || mRequests.size() == 0) {
            MCClass classObject = mClassObject;
            mTextView.setText(getString(R.string.activity_pending_parent_approval_empty_msg, classObject.name));
            mTextView.setVisibility(View.VISIBLE);
            mPtrFrameLayout.setVisibility(View.GONE);

        } else {
            mTextView.setVisibility(View.GONE);

            List<PendingParentApprovalRowData> rows = new ArrayList<>();
            for (ParentApprovalRequest request : mRequests) {
                rows.add(new PendingParentApprovalRowData(request));
            }

            // A new adapter with newly built row objects replaces the previous one on every
            // successful load.
            PendingParentApprovalsAdapter adapter = new PendingParentApprovalsAdapter(this, rows);
            mListView.setAdapter(adapter);
        }
    }

    /**
     * isShowLoading is true only for the first load from onCreate, which swaps everything for the
     * progress view; pull-to-refresh passes false so the list stays visible under the pull
     * indicator.
     */
    private void reload(boolean isShowLoading) {
        if (isShowLoading) {
            mProgressView.setVisibility(View.VISIBLE);
            mPtrFrameLayout.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);
        }

        // Cancelling before replacing the field keeps a single fetch in flight, so mApiCallback
        // always refers to the newest request.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }

        mApiCallback = new NetworkAdaptor.APICallback<PendingParentApprovalsResponse>() {
            @Override
            public void success(PendingParentApprovalsResponse response) {
                mRequests = response.pendingApprovals.objects;
                didLoadRequests();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(PendingParentApprovalActivity.this, error);
                // On failure mRequests and the current adapter are left as they were; the list is
                // shown again, even if it was empty, and the empty message stays hidden.
                mProgressView.setVisibility(View.GONE);
                mPtrFrameLayout.setVisibility(View.VISIBLE);
                mPtrFrameLayout.refreshComplete();
            }
        };
        NetworkAdaptor.getPendingParentApproval(mClassObject.classId, mApiCallback);
    }
    /**
     * isApprove selects the value sent to the server, 1 for approve and 0 for decline, and also
     * which status the row gets on success.
     */
    private  void sendRequest(final PendingParentApprovalRowData approvalRequestData, final boolean isApprove) {
        // A processing dialog
        final MaterialDialog dialog = DialogUtils.showLoadingDialog(this, "Processing...", null);
        // Touching outside does not close the processing dialog; only the success or failure
        // callback dismisses it.
        dialog.setCanceledOnTouchOutside(false);

        ParentApprovalRequest request = approvalRequestData.request;
        NetworkAdaptor.APICallback<PendingApprovalResultResponse> approveCallback = new NetworkAdaptor.APICallback<PendingApprovalResultResponse>() {
            @Override
            public void success(PendingApprovalResultResponse response) {
                dialog.dismiss();

                // The server message is shown whether or not the call succeeded; row status and
                // the notification count change only when succeed is true.
                Toast.makeText(PendingParentApprovalActivity.this, response.message, Toast.LENGTH_SHORT).show();
                if (response.succeed) {
                    if (isApprove) {
                        approvalRequestData.status = PendingParentApprovalRowData.Status.APPROVED;
                    } else {
                        approvalRequestData.status = PendingParentApprovalRowData.Status.DECLINED;
                    }

                    // Update notification count
                    ClassNotificationCountManager.getInstance().approveOneParentForClassId(mClassObject.classId);
                }

                // Update statuses
                PendingParentApprovalsAdapter adapter = (PendingParentApprovalsAdapter)mListView.getAdapter();
                // The cast relies on didLoadRequests having set this adapter, which holds because
                // the tapped buttons exist only in its rows.
                adapter.notifyDataSetChanged();

                // Update Session
                MCClass sessionClass = Session.getInstance().getClassObject();
                // The pending count is copied from the response even when succeed is false.
                mClassObject.pendingParentsSignupCount = response.mcClass.pendingParentsSignupCount;
                // mClassObject may be an override from the intent rather than the session's
                // object, so the session copy is updated only when the class ids match.
                if (sessionClass.classId.equals(mClassObject.classId)) {
                    sessionClass.pendingParentsSignupCount = response.mcClass.pendingParentsSignupCount;
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                dialog.dismiss();
                DialogUtils.showApiError(PendingParentApprovalActivity.this, error);
            }
        };
        // The request is identified by class id plus the parent's and student's person ids.
        NetworkAdaptor.sendParentApprovalResult(mClassObject.classId, request.parent.personId, request.student.personId,isApprove ? 1 : 0, approveCallback);
    }

    public void didTapApprove(View sender) {
        // Expects the tapped view's tag to be the row's PendingParentApprovalRowData; approving is
        // sent at once without confirmation.
        PendingParentApprovalRowData approvalRequestData = (PendingParentApprovalRowData)sender.getTag();
        sendRequest(approvalRequestData, true);
    }

    /**
     * Declining first asks for confirmation, naming the student; only the red Decline button calls
     * sendRequest.
     */
    public void didTapDecline(View sender) {
        final PendingParentApprovalRowData approvalRequestData = (PendingParentApprovalRowData)sender.getTag();

        final BaseMaterialDialog confirmDialog = new BaseMaterialDialog(this);
        confirmDialog.setTitle(R.string.dialog_parent_approval_title);
        confirmDialog.setMessage(getString(R.string.dialog_parent_approval_body, approvalRequestData.request.student.getDisplayName()));
        confirmDialog.setPositiveButton(getString(R.string.decline), Color.RED, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                sendRequest(approvalRequestData, false);
            }
        });
        confirmDialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    @Override
    protected int getDefaultAnimationType() {
        return ANIMATION_TYPE_PUSH;
    }

    @Override
    public void onBackPressed() {
        // Cancels only the list fetch; an approval call already sent still runs its callback.
        super.onBackPressed();
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_parent_approval);

        mProgressView = findViewById(R.id.progress_view);
        mTextView = (TextView)findViewById(R.id.empty_message_label);
        mListView = (ListView)findViewById(R.id.manage_folders_list_view);
        mPtrFrameLayout = (PtrFrameLayout)findViewById(R.id.material_style_ptr_frame);

        // The override lets a caller show approvals for a class other than the session's current
        // one.
        if (getIntent().hasExtra(Constants.CLASS_KEY_OVERRIDE)) {
            mClassObject = (MCClass)getIntent().getSerializableExtra(Constants.CLASS_KEY_OVERRIDE);
        } else {
            mClassObject = Session.getInstance().getClassObject();
        }

        // A pull reloads without the full-screen spinner.
        PullToRefreshFragmentUtils.setup(this, mListView, mPtrFrameLayout, new Function<PtrFrameLayout, Void>() {
            @Override
            public Void apply(PtrFrameLayout f) {
                reload(false);
                return null;
            }
        });

        reload(true);
    }
}
