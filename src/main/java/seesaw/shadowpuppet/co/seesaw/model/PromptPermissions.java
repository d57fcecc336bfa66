package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Every flag starts false, so a permission that is never assigned stays denied. canPin and
 * canUnpin are independent fields, not one toggle, so both can be false at once.
 */
public class PromptPermissions extends APIObject {

    /*
    * boolean value to indicate if the user can share this prompt to their organization's
    * prompt library
    * */
    @SerializedName("can_share_to_org_library")
    public boolean canShareToOrgLibrary;

    /*
    * boolean value to indicate if the user can submit this prompt to the community prompt library
    * */
    @SerializedName("can_submit_to_community_library")
    public boolean canSubmitToCommunityLibrary;

    /*
    * boolean value to indicate if the prompt can be pinned
    * */
    @SerializedName("can_pin")
    public boolean canPin;

    /*
    * boolean value to indicate if the prompt can be unpinned
    * */
    @SerializedName("can_unpin")
    public boolean canUnpin;

    /*
    * boolean value to indicate if the prompt can be edited
    * */
    @SerializedName("can_edit")
    public boolean canEdit;

    /*
    * boolean value to indicate if the prompt can be copied and edited
    * */
    @SerializedName("can_copy_edit")
    public boolean canCopyEdit;

    /*
    * boolean value to indicate if the prompt can be printed
    * */
    @SerializedName("can_print")
    public boolean canPrint;

    /*
    * boolean value to indicate if the prompt's share link can be obtained
    * */
    @SerializedName("can_get_share_link")
    public boolean canGetShareLink;

    @Override
    public String id() {
        return null;
    }
}
