/*
 * Keeps a single selected item in a grid of cells whose views subclasses build and fill through
 * createItemView and bindItemView. On every bind, each cell learns whether its item equals the
 * selected one. A tap stores the tapped item as the selection, rebinds every cell so the highlight
 * moves, and then passes the item to the listener.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A grid of items of which one is selected: a tap selects the item and tells the listener.
 * Subclasses make and bind each cell.
 */
public abstract class BaseGridAdapter<T> extends RecyclerView.Adapter<BaseGridAdapter.GridViewHolder> {

    public interface OnItemSelectedListener<T> {
        void onItemSelected(T item);
    }

    public static class GridViewHolder extends RecyclerView.ViewHolder {
        public GridViewHolder(View itemView) {
            super(itemView);
        }
    }

    protected final Context mContext;
    protected final List<T> mItems;
    /**
     * The highlighted item, compared with equals. A null selection highlights nothing.
     */
    protected T mSelectedItem;
    private final OnItemSelectedListener<T> mListener;

    protected BaseGridAdapter(Context context, OnItemSelectedListener<T> listener, List<T> items, T selectedItem) {
        mContext = context;
        mListener = listener;
        mItems = items;
        mSelectedItem = selectedItem;
    }

    protected abstract View createItemView(ViewGroup parent);

    protected abstract void bindItemView(View view, T item, boolean isSelected);

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GridViewHolder(createItemView(parent));
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        final T item = mItems.get(position);
        bindItemView(holder.itemView, item, item.equals(mSelectedItem));
        // The item is captured when the cell is bound, so a tap reports the item this cell showed
        // at that time.
        holder.itemView.setOnClickListener(v -> {
            mSelectedItem = item;
            // Rebinding every cell moves the highlight: the old cell loses it and the new one
            // gains it, before the listener hears of the choice.
            notifyDataSetChanged();
            mListener.onItemSelected(item);
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
