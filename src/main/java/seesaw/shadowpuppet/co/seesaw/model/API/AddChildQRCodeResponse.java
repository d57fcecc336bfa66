/*
 * Carries a student Person and an MCClass that Gson reads from the "student" and "class" keys;
 * id() gives no identifier and returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;

public class AddChildQRCodeResponse extends APIObject {
	@SerializedName("student")
	public Person student;

	@SerializedName("class")
	public MCClass classObject;

	@Override
	protected String id() {
		return null;
	}
}
