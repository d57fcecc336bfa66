/*
 * Gson-mapped album photo whose image_url doubles as the id it gives APIObject.
 */
package seesaw.shadowpuppet.co.seesaw.common.album.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * One photo of an album item.
 */
public class AlbumItem extends APIObject {

    @SerializedName("image_url")
    public String imageUrl;

    @Override
    protected String id() {
        return imageUrl;
    }
}
