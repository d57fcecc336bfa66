package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.SectionDataResponse;

/**
 * The rows of SectionedDataFragment: each section's title (when it has one), then its objects.
 * Titles are not tappable and have no item; subclasses draw the objects.
 */
public abstract class SectionDataAdapter<T> extends BaseAdapter {
    private static final int VIEW_TYPE_TITLE = 0;
    private static final int VIEW_TYPE_OBJECT = 1;

    protected final Context mContext;
    protected final LayoutInflater mInflater;
    /** One entry per row: the title for a title row, else null. */
    private final List<String> mTitles = new ArrayList<>();
    /** One entry per row: the object for an object row, else null. */
    private final List<T> mObjects = new ArrayList<>();

    public SectionDataAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    protected abstract View getObjectView(T object, View convertView, ViewGroup parent);

    public void addSections(List<SectionDataResponse.Section<T>> sections) {
        if (sections != null) {
            for (SectionDataResponse.Section<T> section : sections) {
                if (section.title != null && !section.title.isEmpty()) {
                    mTitles.add(section.title);
                    mObjects.add(null);
                }
                if (section.objects != null) {
                    for (T object : section.objects) {
                        mTitles.add(null);
                        mObjects.add(object);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mTitles.clear();
        mObjects.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return mTitles.get(position) != null ? VIEW_TYPE_TITLE : VIEW_TYPE_OBJECT;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        return mTitles.get(position) == null;
    }

    /**
     * True when no section holds an object, whatever titles there are.
     */
    @Override
    public boolean isEmpty() {
        return !mTitles.contains(null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == VIEW_TYPE_TITLE) {
            TextView titleView = convertView != null ? (TextView) convertView
                    : (TextView) mInflater.inflate(R.layout.section_title_row_layout, parent, false);
            titleView.setText(mTitles.get(position));
            return titleView;
        }
        return getObjectView(getItem(position), convertView, parent);
    }
}
