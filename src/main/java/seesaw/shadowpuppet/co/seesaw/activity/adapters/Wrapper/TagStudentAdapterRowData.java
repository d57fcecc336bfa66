package seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper;

import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * A row of the tag-students list: the "everyone" row, or one student.
 */
public class TagStudentAdapterRowData {

    public enum Type {
        EVERYONE,
        PERSON
    }

    public final Type type;
    public final Person person;

    public TagStudentAdapterRowData(Type type, Person person) {
        this.type = type;
        this.person = person;
    }
}
