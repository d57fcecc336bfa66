package seesaw.shadowpuppet.co.seesaw.model.API;

import d.c.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * Holds the student Person and the MCClass returned for it. Either may be null.
 */
public class AddChildQRCodeResponse extends APIObject {
	@c_2("student")
	public Person student;

	@c_2("class")
	public MCClass classObject;

	@Override
	protected String id() {
		return null;
	}
}
