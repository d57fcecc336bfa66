/*
 * Gson target for a comments translation request, mapping each comment id to its Translation; id()
 * returns null because the reply has no id of its own.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;

/**
 * An item's comments translated, by comment id.
 */
public class CommentsTranslationResponse extends APIObject {

    @SerializedName("translations")
    public HashMap<String, Translation> commentTranslationMap;

    @Override
    protected String id() {
        return null;
    }
}
