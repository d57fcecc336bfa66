package seesaw.shadowpuppet.co.seesaw.model.API;

import d.c.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * student and parent are separate Person objects. needApproval stays false unless assigned.
 */
public class AddChildResponse extends APIObject {
	@c_2("student")
	public Person student;

	@c_2("person")
	public Person parent;

	@c_2("class")
	public MCClass classObject;

	@c_2("need_approval")
	public boolean needApproval;

	@Override
	protected String id() {
		return null;
	}
}
