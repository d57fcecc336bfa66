/*
 * Wraps each student Person in a row object that carries its own selected flag and shows the
 * person's display name. It then hands the list of those rows, with a dialog callback, to the
 * generic checkable list adapter.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.adapter;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * A checkbox list of students (for picking who an activity is assigned to).
 */
public class TagStudentCheckableAdapter extends CheckableListAdapter<CheckableListAdapter.CheckableRowViewHolder,
        CheckableListAdapter.DialogCallback<TagStudentCheckableAdapter.StudentCheckableRowObject>, TagStudentCheckableAdapter.StudentCheckableRowObject> {

    public static class StudentCheckableRowObject extends CheckableRowObject {
        private final Person mPerson;

        /**
         * selected is the row's starting check state and goes to the base row object; the Person
         * is kept for getPerson.
         */
        public StudentCheckableRowObject(Person person, boolean selected) {
            super(selected);
            mPerson = person;
        }

        public Person getPerson() {
            return mPerson;
        }

        @Override
        public String getDisplayString() {
            // The row's text is read from mPerson on each call rather than stored when the row is
            // built.
            return mPerson.getDisplayName();
        }
    }

    public TagStudentCheckableAdapter(DialogCallback<StudentCheckableRowObject> callback, List<StudentCheckableRowObject> students) {
        super(callback, students);
    }
}
