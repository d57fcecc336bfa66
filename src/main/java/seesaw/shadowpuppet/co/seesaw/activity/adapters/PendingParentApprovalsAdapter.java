package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.PendingParentApprovalRowData;
import seesaw.shadowpuppet.co.seesaw.model.ParentApprovalRequest;

/**
 * One row per pending request: who asks for which child, and approve and decline buttons carrying
 * the row as their tag (the layout sends their taps to the screen's didTapApprove and
 * didTapDecline). An answered row shows the answer instead of the buttons.
 */
public class PendingParentApprovalsAdapter extends ArrayAdapter<PendingParentApprovalRowData> {
    private final LayoutInflater mInflater;

    public PendingParentApprovalsAdapter(Context context, List<PendingParentApprovalRowData> rows) {
        super(context, 0, rows);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.pending_parent_approval_row_layout, parent, false);
        }
        PendingParentApprovalRowData row = getItem(position);
        ParentApprovalRequest request = row.request;
        ((TextView) convertView.findViewById(R.id.username)).setText(getContext().getString(
                R.string.pending_parent_approval_row_text, request.parent.getDisplayName(), request.student.getDisplayName()));

        boolean isPending = row.status == PendingParentApprovalRowData.Status.PENDING;
        View buttons = convertView.findViewById(R.id.approval_buttons);
        buttons.setVisibility(isPending ? View.VISIBLE : View.GONE);
        buttons.findViewById(R.id.approve_button).setTag(row);
        buttons.findViewById(R.id.decline_button).setTag(row);

        TextView statusLabel = convertView.findViewById(R.id.status_label);
        statusLabel.setVisibility(isPending ? View.GONE : View.VISIBLE);
        statusLabel.setText(row.status == PendingParentApprovalRowData.Status.APPROVED ? R.string.approved : R.string.declined);
        return convertView;
    }
}
