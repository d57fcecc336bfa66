package seesaw.shadowpuppet.co.seesaw.model.API.base;

import d.c.d.y.c_2;

/**
 * These fields are readable only through the getters. Subclasses still supply id().
 */
public abstract class TranslatableApiObject extends APIObject {
    @c_2(value = "text_can_translate")
    private boolean textCanTranslate;

    @c_2(value = "text_lang")
    private String textLang;


    public boolean isTranslatable() {
        return textCanTranslate;
    }

    public String getLanguageCode() {
        return textLang;
    }
}
