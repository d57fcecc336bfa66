package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A point, in pixels or as fractions of a container, as the drawing labels store it.
 */
public class PointAPIObject extends APIObject {

    @SerializedName("x")
    public float x;

    @SerializedName("y")
    public float y;

    public PointAPIObject(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public PointAPIObject deepCopy() {
        return new PointAPIObject(x, y);
    }

    @Override
    protected String id() {
        return null;
    }
}
