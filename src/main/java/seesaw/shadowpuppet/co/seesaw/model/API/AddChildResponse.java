/*
 * Gson-mapped holder for a student, a parent, a class and an approval flag.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * student and parent are separate Person objects. needApproval stays false unless assigned.
 */
public class AddChildResponse extends APIObject {
	@SerializedName("student")
	public Person student;

	/**
	 * Filled from the JSON key "person", not "parent".
	 */
	@SerializedName("person")
	public Person parent;

	/**
	 * The key is "class", a Java keyword, hence the different field name.
	 */
	@SerializedName("class")
	public MCClass classObject;

	@SerializedName("need_approval")
	public boolean needApproval;

	@Override
	protected String id() {
		return null;
	}
}
