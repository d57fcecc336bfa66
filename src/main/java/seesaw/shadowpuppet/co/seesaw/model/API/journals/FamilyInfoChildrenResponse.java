/*
 * Response carrying the family's child ids alongside an APIObjectList of Child records; id()
 * returns null, so id-based equality never applies to it.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.journals;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

public class FamilyInfoChildrenResponse extends APIObject {

    @SerializedName("children_ids")
    public List<String> childrenIds;

    @SerializedName("children")
    public APIObjectList<Child> children;

    @Override
    protected String id() {
        return null;
    }
}
