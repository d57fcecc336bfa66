/*
 * Pairs one school or district with a selected flag, which goes to the CheckableRowObject
 * constructor, and gives the list the school's name as its row text.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import seesaw.shadowpuppet.co.seesaw.model.API.OrgOrDistrictAPIObject;

/**
 * A school or district in a checkbox list.
 */
public class OrgOrDistrictCheckableObject extends CheckableRowObject {

    private final OrgOrDistrictAPIObject mOrgOrDistrict;

    public OrgOrDistrictCheckableObject(OrgOrDistrictAPIObject orgOrDistrict, boolean selected) {
        super(selected);
        mOrgOrDistrict = orgOrDistrict;
    }

    public OrgOrDistrictAPIObject getOrgOrDistrict() {
        return mOrgOrDistrict;
    }

    @Override
    public String getDisplayString() {
        // The name is read on every call, so the wrapped object must be set by the time the row is
        // drawn.
        return mOrgOrDistrict.name;
    }
}
