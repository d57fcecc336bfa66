package seesaw.shadowpuppet.co.seesaw.model.API.journals;

import d.c.d.y.c_2;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * Adds a sort key and attended class ids to Person.
 */
public class Child  extends Person {
    @c_2(value = "sort_date")
    public double sortDate;

    @c_2(value="attends_ids")
    public List<String> attendingClassIds;
}
