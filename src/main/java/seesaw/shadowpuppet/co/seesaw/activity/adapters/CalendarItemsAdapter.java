/*
 * Fills one list row per Item with a rounded preview image and a names line, reusing row views
 * through a ViewHolder kept as the view's tag. getView inflates a row only when no recycled view
 * is passed in. Before binding the new item, it cancels the holder's pending image load, so an
 * image still loading for an earlier position never lands in the reused row.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

public class CalendarItemsAdapter extends ArrayAdapter<Item> {

    private final LayoutInflater mInflater;
    /**
     * Built once per adapter and shared by every row's image request.
     */
    private final DisplayImageOptions mProfilePicOptions;


    public CalendarItemsAdapter(Context context, List<Item> items) {
        // Resource id 0 is never used, because getView is overridden and inflates its own layout.
        super(context, 0, items);

        mInflater = LayoutInflater.from(context);

        // config for the profile pics
        mProfilePicOptions = ImageUtils.loadRoundedBitmapForProfileOptions();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.calendar_item_layout, null);

            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.pic_image_view);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.text_view);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs on fresh rows too; there it finds no pending load and just clears an already empty
        // image view.
        holder.prepareForReuse();

        // fetch item in this position
        Item item = getItem(position);
        String urlString = item.getMainImageUrlWithSize(Item.ItemImageSize.CalendarPreview);
        ImageLoader.getInstance().displayImage(urlString,
                holder.imageView,
                mProfilePicOptions);

        holder.nameTextView.setText(item.getNamesDescription());
        return convertView;
    }

    static class ViewHolder {
        ImageView imageView;
        TextView nameTextView;
        /**
         * Cancelling before clearing keeps a late-finishing load from refilling the view after it
         * has been blanked.
         */
        public void prepareForReuse() {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageDrawable(null);
        }
    }
}
