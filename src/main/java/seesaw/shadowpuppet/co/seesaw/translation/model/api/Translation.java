package seesaw.shadowpuppet.co.seesaw.translation.model.api;

import d.c.d.y.c_2;

/**
 * Holds only the translated text.
 */
public class Translation {
    @c_2("text")
    public String text;
}
