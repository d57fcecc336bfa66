package seesaw.shadowpuppet.co.seesaw.utils;

/**
 * String helpers of the legacy app.
 */
public class StringUtils {

    /**
     * True for null and for text of length 0.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
