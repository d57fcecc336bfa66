package seesaw.shadowpuppet.co.seesaw.model.API;

import d.c.d.y.c_2;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.ArchivedClassesSection;

public class ArchivedClassesResponse extends APIObject {
	/**
	 * Archived classes grouped into sections. The list is null until assigned.
	 */
	@c_2("archived_classes")
	public List<ArchivedClassesSection> classesSection;

	@Override
	protected String id() {
		return null;
	}
}
