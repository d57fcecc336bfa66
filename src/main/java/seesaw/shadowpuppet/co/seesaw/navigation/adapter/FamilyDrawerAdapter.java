/*
 * Shows the given titles as plain list rows and maps each tapped position to an action by its
 * index, so the titles must keep the order of the ROW_ constants. Each tap first closes the drawer
 * when the host is a DrawerBaseActivity. It then starts either the child-linking barcode scanner,
 * for a result, or Account Settings.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.AccountSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.CreateParentAccountBarcodeScannerActivity;
import seesaw.shadowpuppet.co.seesaw.navigation.view.activity.DrawerBaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.CreateParentAccountWrapper;

/**
 * The family drawer's rows, in FamilyDrawerActivity's order: Add Child, then Account Settings.
 */
public class FamilyDrawerAdapter extends RecyclerView.Adapter<FamilyDrawerAdapter.ViewHolder> {

    /**
     * These are positions, not ids: a title list in another order would start the wrong screen.
     */
    private static final int ROW_ADD_CHILD = 0;
    private static final int ROW_ACCOUNT_SETTINGS = 1;

    private final List<String> mData;

    public FamilyDrawerAdapter(List<String> data) {
        mData = data;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;

        ViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(android.R.id.text1);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mTitle.setText(mData.get(position));
        // The row's context must be an Activity. The position is read at tap time so that a
        // rebound holder acts on its current row.
        holder.itemView.setOnClickListener(v -> didTapRow((Activity) v.getContext(), holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    private void didTapRow(Activity activity, int position) {
        if (activity instanceof DrawerBaseActivity) {
            ((DrawerBaseActivity) activity).closeDrawer();
        }
        switch (position) {
            case ROW_ADD_CHILD: {
                // Signed in already: the scanner links the child with the session's token. The
                // family home refreshes its dashboard when the result brings ADDED_CHILD.
                CreateParentAccountWrapper wrapper = new CreateParentAccountWrapper();
                wrapper.mIsInAddChildMode = true;
                Intent intent = new Intent(activity, CreateParentAccountBarcodeScannerActivity.class);
                // The scanner must read the wrapper back under this exact extra key.
                intent.putExtra("CreateParentAccountWrapperKey", wrapper);
                // Started for a result, so the host activity's onActivityResult receives the
                // outcome with this request code.
                activity.startActivityForResult(intent, 104);
                break;
            }
            case ROW_ACCOUNT_SETTINGS:
                activity.startActivity(new Intent(activity, AccountSettingsActivity.class));
                break;
            // A position past the two known rows only closes the drawer.
            default:
                break;
        }
    }
}
