package seesaw.shadowpuppet.co.seesaw.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;

import java.util.Locale;
import java.util.regex.Matcher;

/**
 * String helpers of the legacy app.
 */
public class StringUtils {

    public static class Emoji {
        /**
         * The welcome screen's student button shows two of these, drawn at random.
         */
        public static final String[] ANIMAL_EMOJIS = {
                "\uD83D\uDC36", "\uD83D\uDC31", "\uD83D\uDC2D", "\uD83D\uDC39", "\uD83D\uDC30",
                "\uD83E\uDD8A", "\uD83D\uDC3B", "\uD83D\uDC3C", "\uD83D\uDC28", "\uD83D\uDC2F",
                "\uD83E\uDD81", "\uD83D\uDC2E", "\uD83D\uDC37", "\uD83D\uDC38", "\uD83D\uDC35",
                "\uD83D\uDC14", "\uD83D\uDC27", "\uD83D\uDC26", "\uD83D\uDC22", "\uD83D\uDC19"};
    }

    /**
     * True for null and for text of length 0.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * With trim, text of only whitespace counts as empty too.
     */
    public static boolean isEmpty(CharSequence text, boolean trim) {
        return isEmpty(text) || (trim && text.toString().trim().isEmpty());
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * Formats the count into the singular format for exactly 1 and into the plural one otherwise,
     * 0 included: (2, "%d item", "%d items") gives "2 items".
     */
    public static String getString(int count, String singularFormat, String pluralFormat) {
        return String.format(Locale.getDefault(), count == 1 ? singularFormat : pluralFormat, count);
    }

    /**
     * The last path segment, without the query or fragment:
     * "https://host/a/b.jpg?sig=1" gives "b.jpg".
     */
    public static String getFileNameFromUrl(String url) {
        String path = url.split("[?#]", 2)[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The first web address in the text, or null when it holds none.
     */
    public static String getURL(String text) {
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    public static Spannable getColoredSpannableString(String text, int color) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
