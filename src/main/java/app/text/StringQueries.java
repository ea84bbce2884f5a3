package app.text;

/** Small string checks used by FileHelper. */
public final class StringQueries {

    private StringQueries() {
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String s) {
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) return false;
        }
        return true;
    }

    /** The text after the last '.', or missing when name has no dot; "a.b.csv" gives "csv". */
    public static String substringAfterLastDot(String name, String missing) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? missing : name.substring(dot + 1);
    }
}
