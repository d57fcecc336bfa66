/*
 * Base for API objects that carry a server-set translatable flag and a language code; Gson fills
 * both private fields and the two getters expose them read-only.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.base;

import com.google.gson.annotations.SerializedName;

public abstract class TranslatableApiObject extends APIObject {
    @SerializedName(value = "text_can_translate")
    private boolean textCanTranslate;

    @SerializedName(value = "text_lang")
    private String textLang;


    public boolean isTranslatable() {
        return textCanTranslate;
    }

    public String getLanguageCode() {
        return textLang;
    }
}
