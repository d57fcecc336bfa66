/*
 * Backs a multiple-choice ListView for tagging students and is built only through create. mRows
 * holds an optional everyone row first, then one row per student in the given order. The check
 * state lives in the ListView, not here. Each row's click handler works out the new state, then
 * either checks the row itself when no listener is set or hands the change to
 * TagStudentAdapterListener. It then forwards the tap to the list's item click listener. The index
 * helpers map people and the everyone row back to positions.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.TagStudentAdapterRowData;
import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * The rows of a multiple-choice ListView of students, led by an "everyone" row when there is more
 * than one. The checks live in the ListView: a tapped row tells the listener what it turns into
 * (the listener checks the rows), then the list's item click listener.
 */
public class TagStudentAdapter extends BaseAdapter {

    public interface TagStudentAdapterListener {
        void onTagStudentAdapterEveryoneDidChange(boolean checked);

        void onTagStudentAdapterStateDidChange(Person person, boolean checked);
    }

    private final Context mContext;
    private final String mEveryoneTitle;
    private final List<TagStudentAdapterRowData> mRows = new ArrayList<>();
    private TagStudentAdapterListener mListener;

    private TagStudentAdapter(Context context, String everyoneTitle) {
        mContext = context;
        mEveryoneTitle = everyoneTitle;
    }

    /**
     * everyoneTitle names the everyone row; null gives the usual "Everyone".
     */
    public static TagStudentAdapter create(Context context, List<Person> students, String everyoneTitle) {
        TagStudentAdapter adapter = new TagStudentAdapter(context, everyoneTitle != null ? everyoneTitle : context.getString(R.string.tag_student_everyone));
        // The everyone row is added only for two or more students. With one student, index 0 is
        // that student and findEveryoneIndex returns -1.
        if (students != null && students.size() > 1) {
            adapter.mRows.add(new TagStudentAdapterRowData(TagStudentAdapterRowData.Type.EVERYONE, null));
        }
        if (students != null) {
            for (Person student : students) {
                adapter.mRows.add(new TagStudentAdapterRowData(TagStudentAdapterRowData.Type.PERSON, student));
            }
        }
        return adapter;
    }

    public void setListener(TagStudentAdapterListener listener) {
        mListener = listener;
    }

    public int findEveryoneIndex() {
        for (int index = 0; index < mRows.size(); index++) {
            if (mRows.get(index).type == TagStudentAdapterRowData.Type.EVERYONE) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns every position showing this person, or an empty list if the person is absent. Only
     * student rows are searched, so the everyone row's null person is never dereferenced.
     */
    public List<Integer> findIndex(Person person) {
        List<Integer> indices = new ArrayList<>();
        for (int index : getStudentIndices()) {
            if (mRows.get(index).person.equals(person)) {
                indices.add(index);
            }
        }
        return indices;
    }

    public List<Integer> getStudentIndices() {
        List<Integer> indices = new ArrayList<>();
        for (int index = 0; index < mRows.size(); index++) {
            if (mRows.get(index).type == TagStudentAdapterRowData.Type.PERSON) {
                indices.add(index);
            }
        }
        return indices;
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public TagStudentAdapterRowData getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused, but the click listener is replaced on each call so it
        // captures this position and row.
        CheckedTextView row = convertView != null ? (CheckedTextView) convertView
                : (CheckedTextView) LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        TagStudentAdapterRowData rowData = mRows.get(position);
        row.setText(rowData.type == TagStudentAdapterRowData.Type.EVERYONE ? mEveryoneTitle : rowData.person.getDisplayName());
        // The row handles its own clicks, so the ListView does not toggle it. The new state is the
        // opposite of the current one: tapping a checked row yields false.
        row.setOnClickListener(view -> {
            ListView listView = (ListView) parent;
            boolean checked = !listView.isItemChecked(position);
            // With no listener the row toggles itself. With a listener, the row is not checked
            // here, and the listener decides which rows to check.
            if (mListener == null) {
                listView.setItemChecked(position, checked);
            } else if (rowData.type == TagStudentAdapterRowData.Type.EVERYONE) {
                mListener.onTagStudentAdapterEveryoneDidChange(checked);
            } else {
                mListener.onTagStudentAdapterStateDidChange(rowData.person, checked);
            }
            // The item click listener is called by hand because the row's own click handling keeps
            // the ListView from calling it. The position is passed as the id as well, matching
            // getItemId.
            AdapterView.OnItemClickListener itemClickListener = listView.getOnItemClickListener();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(listView, view, position, position);
            }
        });
        return row;
    }
}
