/*
 * Shows each Person as a list row with their display name and profile photo. A ViewHolder kept in
 * the row's tag lets recycled rows skip the child-view lookups. getView inflates a row only when
 * no recycled one is offered, then binds it to the person at that position. The shared ImageLoader
 * loads photos asynchronously, caching them in memory and on disk.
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
import seesaw.shadowpuppet.co.seesaw.model.Person;

public class PeopleListAdapter extends ArrayAdapter<Person> {

    /**
     * Created once from the constructor's context and reused for every row that needs inflating.
     */
    private LayoutInflater mLayoutInflater;

    public PeopleListAdapter(Context context, List<Person> people) {
        // Resource id 0 is passed because getView inflates its own layout, so ArrayAdapter's
        // default row creation is never used.
        super(context, 0, people);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.person_row_layout, null);
            // The list_selector background is set only on newly inflated rows; recycled rows
            // already carry it.
            convertView.setBackground(convertView.getResources().getDrawable(R.drawable.list_selector));

            viewHolder = new ViewHolder();
            viewHolder.headlineView = (TextView) convertView.findViewById(R.id.username);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.profile_pic_image_view);

            // Storing the holder in the tag is what lets the else branch recover the child views
            // without calling findViewById again.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Person person = getItem(position);
        viewHolder.headlineView.setText(person.getDisplayName());

        // cache in memory and on disk
        DisplayImageOptions.Builder imageOptions = new DisplayImageOptions.Builder();
        imageOptions.cacheInMemory(true);
        imageOptions.cacheOnDisk(true);
        DisplayImageOptions options = imageOptions.build();
        // cancel any pending load for this recycled view
        ImageLoader.getInstance().cancelDisplayTask(viewHolder.imageView);
        // Clearing the bitmap first stops a recycled row from showing the previous person's photo
        // while the new one loads.
        viewHolder.imageView.setImageBitmap(null);
        ImageLoader.getInstance().displayImage(person.profilePhotoUrl, viewHolder.imageView, options);

        return convertView;
    }

    /**
     * Caches the two child views of one row so each bind can reach them directly.
     */
    static class ViewHolder {
        TextView headlineView;
        ImageView imageView;
    }
}
