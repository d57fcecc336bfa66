package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * What the current user may do with an item. Every flag starts false, so a permission the server
 * does not send stays denied.
 */
public class ItemPermissions extends APIObject {

    @SerializedName("can_like")
    public boolean canLike;

    @SerializedName("can_comment")
    public boolean canComment;

    @SerializedName("can_share")
    public boolean canShare;

    @SerializedName("can_delete")
    public boolean canDelete;

    @SerializedName("can_edit_item")
    public boolean canEditItem;

    @SerializedName("can_edit_people")
    public boolean canEditPeople;

    @SerializedName("can_edit_folder")
    public boolean canEditFolder;

    @SerializedName("can_edit_date")
    public boolean canEditDate;

    @SerializedName("can_duplicate")
    public boolean canDuplicate;

    @SerializedName("can_pin")
    public boolean canPin;

    @SerializedName("can_unpin")
    public boolean canUnpin;

    @Override
    protected String id() {
        return null;
    }
}
