/*
 * Gson-mapped list of the predefined icons a class can choose, read from the "icons" key; the
 * wrapper has no id.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;

/**
 * The icons a class may pick from.
 */
public class PredefinedIconsResponse extends APIObject {

    /**
     * Null when the key is absent.
     */
    @SerializedName("icons")
    public ArrayList<PredefinedIcon> icons;

    @Override
    protected String id() {
        return null;
    }
}
