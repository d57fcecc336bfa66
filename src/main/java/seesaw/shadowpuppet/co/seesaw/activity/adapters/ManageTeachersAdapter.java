package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

/**
 * One row per teacher of the class: photo, name, email and a remove button that carries the
 * teacher as its tag (the layout sends its taps to the screen's didTapDeleteTeacher).
 */
public class ManageTeachersAdapter extends ArrayAdapter<Person> {
    private final LayoutInflater mInflater;

    public ManageTeachersAdapter(Context context, List<Person> teachers) {
        super(context, 0, teachers);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.manage_teacher_row_layout, parent, false);
        }
        Person teacher = getItem(position);
        ((TextView) convertView.findViewById(R.id.username)).setText(teacher.getDisplayName());
        ((TextView) convertView.findViewById(R.id.email)).setText(teacher.email);
        convertView.findViewById(R.id.remove_button).setTag(teacher);
        ImageView photo = convertView.findViewById(R.id.profile_pic_image_view);
        ImageUtils.loadCircleImage(getContext(), teacher.profilePhotoUrl, photo);
        return convertView;
    }
}
