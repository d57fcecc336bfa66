/*
 * RecyclerView adapter for a checklist of CheckableRowObject rows: each row shows the object's
 * display string and a checkbox icon, and tapping a row toggles its selection, redraws the
 * checkbox and reports the object to a callback. Selection state lives on the row objects
 * themselves, so getCheckedItems and hasCheckedItems read it back from mFullList. The three type
 * parameters let subclasses plug in their own view holder, callback and row types.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;

public class CheckableListAdapter<VH extends CheckableListAdapter.CheckableRowViewHolder, CB extends CheckableListAdapter.DialogCallback, RO extends CheckableRowObject> extends RecyclerView.Adapter<VH> {

    /**
     * Receives each toggled row; must be non-null, as handleDidSelectItem calls it
     * unconditionally.
     */
    protected CB mCallback;
    /**
     * Backing list held by reference; getItems returns this same instance.
     */
    protected List<RO> mFullList;

    public CheckableListAdapter(CB callback, List<RO> fullList) {
        mCallback = callback;
        mFullList = fullList;
    }

    public interface DialogCallback<RO extends CheckableRowObject> {
        void didSelectItem(RO item);
    }

    /**
     * Scans the whole list in order and collects rows whose isSelected is true; an empty list
     * yields an empty result.
     */
    protected List<RO> getCheckedItems() {
        List<RO> checkedItems = new ArrayList<>();

        for (RO object : mFullList) {
            if (object.isSelected()) {
                checkedItems.add(object);
            }
        }

        return checkedItems;
    }

    public class CheckableRowViewHolder extends RecyclerView.ViewHolder {
        protected TextView mHeaderText;
        protected ImageButton mCheckbox;

        protected CheckableRowViewHolder(View itemView) {
            super(itemView);
            mHeaderText = (TextView) itemView.findViewById(R.id.row_header_text);
            mCheckbox = (ImageButton) itemView.findViewById(R.id.row_checkbox);
        }

        protected Context getContext() {
            return itemView.getContext();
        }

        protected void setHeaderTextTypefaceStyle(int style) {
            mHeaderText.setTypeface(mHeaderText.getTypeface(), style);
        }

        /**
         * The checked state paints the bordered background green and adds a white-tinted
         * checkmark; the unchecked state clears the image and restores the white-filled border.
         */
        protected void setCheckboxChecked(boolean isChecked) {
            Resources resources = itemView.getResources();
            if (isChecked) {
                GradientDrawable checkboxBackground = (GradientDrawable) resources.getDrawable(R.drawable.grey_border_button_background).getCurrent();
                checkboxBackground.setColor(resources.getColor(R.color.green_button_color));
                mCheckbox.setBackground(checkboxBackground);

                Drawable checkMark = resources.getDrawable(R.drawable.ic_checkmark);
                DrawableCompat.setTint(checkMark, resources.getColor(R.color.text_white));
                mCheckbox.setImageDrawable(checkMark);
            } else {
                mCheckbox.setImageDrawable(null);
                mCheckbox.setBackground(resources.getDrawable(R.drawable.grey_border_white_fill_background));
            }
        }
    }

    /**
     * Flips selection first so both the checkbox and the callback see the new state; the view is
     * updated directly without a rebind.
     */
    protected void handleDidSelectItem(CheckableRowViewHolder holder, RO object) {
        object.setSelected(!object.isSelected());
        holder.setCheckboxChecked(object.isSelected());
        mCallback.didSelectItem(object);
    }

    public List<RO> getItems() {
        return mFullList;
    }

    /**
     * Only swaps the reference; the RecyclerView shows the new rows only after a notify call on
     * this adapter.
     */
    public void setAdapterList(List<RO> list) {
        mFullList = list;
    }

    public boolean hasCheckedItems() {
        return getCheckedItems().size() > 0;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.checkbox_row, parent, false);

        return (VH) new CheckableRowViewHolder(v);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        RO rowObject = mFullList.get(position);
        holder.setCheckboxChecked(rowObject.isSelected());

        // findViewById returns null when the inflated layout lacks row_header_text, hence the
        // guard.
        if (holder.mHeaderText != null) {
            holder.mHeaderText.setText(rowObject.getDisplayString());
        }
        // The listener captures this holder and row object and is replaced on each bind, so a
        // recycled view acts on its current row.
        holder.itemView.setOnClickListener(view -> handleDidSelectItem(holder, rowObject));
    }

    @Override
    public int getItemCount() {
        return mFullList.size();
    }
}
