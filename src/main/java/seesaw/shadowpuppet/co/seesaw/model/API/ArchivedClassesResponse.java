/*
 * Holds the ArchivedClassesSection list that Gson reads from "archived_classes", so archived
 * classes arrive grouped in sections; the list is null if the key is missing.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.ArchivedClassesSection;

public class ArchivedClassesResponse extends APIObject {
	@SerializedName("archived_classes")
	public List<ArchivedClassesSection> classesSection;

	@Override
	protected String id() {
		return null;
	}
}
