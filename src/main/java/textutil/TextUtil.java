package textutil;

import app.text.StringQueries;

/** Text helpers for the settings screens. */
public final class TextUtil {

    private TextUtil() {
    }

    /** s without leading and trailing whitespace (as Character.isWhitespace decides). */
    public static String trim(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && Character.isWhitespace(s.charAt(start))) start++;
        while (end > start && Character.isWhitespace(s.charAt(end - 1))) end--;
        return s.substring(start, end);
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String s) {
        return StringQueries.isBlank(s);
    }
}
