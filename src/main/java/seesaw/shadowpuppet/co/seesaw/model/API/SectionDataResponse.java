package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A page of a list shown in titled sections. lastKey is the next page's token, null on the last.
 */
public class SectionDataResponse<T> extends APIObject {

    public static class Section<T> implements Serializable {
        @SerializedName("title")
        public String title;

        @SerializedName("objects")
        public List<T> objects;
    }

    @SerializedName("sections")
    public List<Section<T>> sections;

    @SerializedName("last_key")
    public String lastKey;

    @Override
    protected String id() {
        return null;
    }
}
