/*
 * Draws the student rows of the sectioned list of students a journal can be merged with.
 * SectionDataAdapter handles the section titles and the row bookkeeping, and calls getObjectView
 * only for object rows.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

/**
 * The students a journal can be combined with, one row each with photo and name.
 */
public class MergeStudentOptionSectionDataAdapter extends SectionDataAdapter<Person> {

    public MergeStudentOptionSectionDataAdapter(Context context) {
        super(context);
    }

    @Override
    protected View getObjectView(Person student, View convertView, ViewGroup parent) {
        // A recycled row skips inflation only. The name is rewritten on every call, so a reused
        // row never keeps the previous student's name.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.person_row_layout, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.username)).setText(student.getDisplayName());
        ImageView photo = convertView.findViewById(R.id.profile_pic_image_view);
        ImageUtils.loadCircleImage(mContext, student.profilePhotoUrl, photo);
        return convertView;
    }
}
