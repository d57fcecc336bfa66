/*
 * Fills each cell of the class-icon grid with an icon image loaded from its current URL. The
 * chosen icon gets a highlight background. Selection state, tap handling and the listener call all
 * come from BaseGridAdapter.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

/**
 * The class icons as a grid; the chosen one is highlighted, and tapping another chooses it and
 * tells the listener.
 */
public class ClassIconPickerAdapter extends BaseGridAdapter<PredefinedIcon> {

    public ClassIconPickerAdapter(Context context, BaseGridAdapter.OnItemSelectedListener<PredefinedIcon> listener, List<PredefinedIcon> icons, PredefinedIcon selectedIcon) {
        super(context, listener, icons, selectedIcon);
    }

    @Override
    protected View createItemView(ViewGroup parent) {
        // Inflates with the adapter's stored context rather than the parent's, and leaves
        // attaching to the RecyclerView.
        return LayoutInflater.from(mContext).inflate(R.layout.predefined_icon_layout, parent, false);
    }

    @Override
    protected void bindItemView(View view, PredefinedIcon icon, boolean isSelected) {
        ImageView imageView = view.findViewById(R.id.profile_pic_image_view);
        // The background is set on every bind, both on and off, so a recycled cell never keeps an
        // old highlight.
        imageView.setBackgroundColor(isSelected ? ContextCompat.getColor(mContext, R.color.view_highlight_color) : Color.TRANSPARENT);
        // The view's selected state follows the highlight, so both always agree.
        imageView.setSelected(isSelected);
        ImageUtils.loadImageFromUri(mContext, icon.getCurrentIconUrl(), imageView);
    }
}
