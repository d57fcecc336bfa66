package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

/**
 * The class icons as a grid; the chosen one is highlighted, and tapping another chooses it and
 * tells the listener.
 */
public class ClassIconPickerAdapter extends RecyclerView.Adapter<ClassIconPickerAdapter.IconViewHolder> {
    private final Context mContext;
    private final BaseGridAdapter.OnItemSelectedListener<PredefinedIcon> mListener;
    private final List<PredefinedIcon> mIcons;
    private PredefinedIcon mSelectedIcon;

    public ClassIconPickerAdapter(Context context, BaseGridAdapter.OnItemSelectedListener<PredefinedIcon> listener, List<PredefinedIcon> icons, PredefinedIcon selectedIcon) {
        mContext = context;
        mListener = listener;
        mIcons = icons;
        mSelectedIcon = selectedIcon;
    }

    static class IconViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        IconViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.profile_pic_image_view);
        }
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IconViewHolder(LayoutInflater.from(mContext).inflate(R.layout.predefined_icon_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(IconViewHolder holder, int position) {
        PredefinedIcon icon = mIcons.get(position);
        boolean isSelected = mSelectedIcon != null && icon.iconId != null && icon.iconId.equals(mSelectedIcon.iconId);
        holder.imageView.setBackgroundColor(isSelected ? ContextCompat.getColor(mContext, R.color.view_highlight_color) : Color.TRANSPARENT);
        holder.imageView.setSelected(isSelected);
        ImageUtils.loadImageFromUri(mContext, icon.getCurrentIconUrl(), holder.imageView);
        holder.itemView.setOnClickListener(v -> {
            mSelectedIcon = icon;
            notifyDataSetChanged();
            mListener.onItemSelected(icon);
        });
    }

    @Override
    public int getItemCount() {
        return mIcons.size();
    }
}
