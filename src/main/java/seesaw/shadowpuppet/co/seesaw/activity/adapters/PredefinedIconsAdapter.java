/*
 * Shows a list of PredefinedIcon images, one ImageView per row, loaded from each icon's current
 * URL by the shared ImageLoader. Image options are built once in the constructor and shared by
 * every row. Each bind first resets the row's holder, then starts the new load, so recycled rows
 * never keep a stale image or an in-flight request.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;

public class PredefinedIconsAdapter extends ArrayAdapter<PredefinedIcon> {

    private final LayoutInflater mInflater;
    /**
     * Built once and reused by every getView call, with memory and disk caching both on.
     */
    private final DisplayImageOptions mProfilePicOptions;

    public PredefinedIconsAdapter(Context context, List<PredefinedIcon> objects) {
        super(context, 0, objects);

        mInflater = LayoutInflater.from(context);

        // cache in memory and on disk
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        mProfilePicOptions = builder.build();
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

        // Runs for new and recycled rows alike, so every bind starts from an empty image with no
        // pending load.
        holder.prepareForReuse();

        PredefinedIcon predefinedIcon = getItem(position);

        // A null item leaves the row blank, because prepareForReuse has already cleared the image.
        if (predefinedIcon != null) {
            ImageLoader.getInstance().displayImage(predefinedIcon.getCurrentIconUrl(), holder.imageView, mProfilePicOptions);
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView imageView;

        /**
         * Cancels any load still targeting this ImageView before clearing it, so a late result for
         * the old position cannot land on the reused row.
         */
        public void prepareForReuse() {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageDrawable(null);
        }

    }
}
