package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * The students of a class to pick from, one row each with name and photo.
 */
public class StudentPickerAdapter extends PeopleListAdapter {

    public StudentPickerAdapter(Context context, List<Person> students) {
        super(context, students);
    }
}
