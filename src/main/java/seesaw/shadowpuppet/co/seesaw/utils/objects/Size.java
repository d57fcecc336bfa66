package seesaw.shadowpuppet.co.seesaw.utils.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A width and height: a view's or a video's in pixels, or a page's as the server sends it.
 */
public class Size implements Serializable {
    @SerializedName("width")
    public float width;

    @SerializedName("height")
    public float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public Size(Size size) {
        this(size.width, size.height);
    }

    /**
     * Rounded to the nearest whole pixel.
     */
    public int getWidthAsInt() {
        return Math.round(width);
    }

    public int getHeightAsInt() {
        return Math.round(height);
    }

    /** A size is known when both sides are positive. */
    public boolean isValid() {
        return width > 0 && height > 0;
    }
}

