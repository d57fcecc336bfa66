package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import d.f.a.b.c_2;
import d.f.a.b.d_2;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;

public class PredefinedIconsAdapter extends ArrayAdapter<PredefinedIcon> {

    private final LayoutInflater mInflater;
    /**
     * Built once and shared by every row instead of being rebuilt on each getView call.
     */
    private final c_2 mProfilePicOptions;

    public PredefinedIconsAdapter(Context context, List<PredefinedIcon> objects) {
        super(context, 0, objects);

        mInflater = LayoutInflater.from(context);

        // cache in memory and on disk
        c_2.b_2 builder = new c_2.b_2();
        builder.a(true);
        builder.b(true);
        mProfilePicOptions = builder.a();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.predefined_icon_layout, null);

            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.profile_pic_image_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs for both fresh and recycled holders, always before any new request is made.
        holder.prepareForReuse();

        PredefinedIcon predefinedIcon = getItem(position);

        // A null item gets no image request, but the row is still returned.
        if (predefinedIcon != null) {
            d_2.b().a(predefinedIcon.getCurrentIconUrl(), holder.imageView, mProfilePicOptions);
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView imageView;

        public void prepareForReuse() {
            d_2.b().a(imageView);
        }

    }
}
