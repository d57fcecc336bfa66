package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.MCClass;

/**
 * The dashboard of a device signed in to a class by its code.
 */
public class ClassDashboardInfoResponse extends DashboardInfoResponse {

    @SerializedName("class")
    public MCClass classObj;
}
