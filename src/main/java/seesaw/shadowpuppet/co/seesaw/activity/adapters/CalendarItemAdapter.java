/*
 * Gives the calendar's day grid one list-adapter type with two implementations: one for journal
 * posts and one for activities. Callers can hold either one through this interface and refresh it
 * with notifyDataSetChanged.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

/**
 * The grid of one calendar day: journal posts, or activities.
 */
public interface CalendarItemAdapter extends ListAdapter {

    /**
     * Both nested adapters already get this method from their Android superclasses; declaring it
     * here lets code holding only the interface call it.
     */
    void notifyDataSetChanged();

    /**
     * A day's journal posts, as CalendarItemsAdapter shows them.
     */
    class CalendarFeedItemsItemAdapter extends CalendarItemsAdapter implements CalendarItemAdapter {
        /**
         * Adds nothing to CalendarItemsAdapter except the interface type.
         */
        public CalendarFeedItemsItemAdapter(Context context, List<Item> items) {
            super(context, items);
        }
    }

    /**
     * A day's activities: the example's picture and the activity's name.
     */
    class CalendarPromptsItemAdapter extends ArrayAdapter<Prompt> implements CalendarItemAdapter {
        public CalendarPromptsItemAdapter(Context context, List<Prompt> prompts) {
            // The layout resource is 0 because getView inflates calendar_item_layout itself and
            // never uses ArrayAdapter's default view.
            super(context, 0, prompts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.calendar_item_layout, parent, false);
            }
            Prompt prompt = getItem(position);
            ImageView imageView = convertView.findViewById(R.id.pic_image_view);
            Item previewItem = prompt.getPreviewItem();
            // A recycled cell may still show another activity's picture, so the image is cleared
            // first. An activity with no preview item then shows no picture at all.
            imageView.setImageDrawable(null);
            if (previewItem != null) {
                ImageUtils.loadImageFromUri(getContext(), previewItem.getMainImageUrlWithSize(Item.ItemImageSize.CalendarPreview), imageView);
            }
            ((TextView) convertView.findViewById(R.id.text_view)).setText(prompt.name);
            return convertView;
        }
    }
}
