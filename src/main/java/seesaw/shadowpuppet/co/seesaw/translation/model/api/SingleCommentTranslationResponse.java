/*
 * Gson response model whose translated_data object maps to a Translation; id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.translation.model.api;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class SingleCommentTranslationResponse extends APIObject {
    @Override
    protected String id() {
        return null;
    }

    @SerializedName("translated_data")
    public Translation singleTranslation;

}
