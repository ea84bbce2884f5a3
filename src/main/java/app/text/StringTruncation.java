package app.text;

public final class StringTruncation {

    private StringTruncation() {
    }

    /** The first n characters of s, or all of s when it is shorter. */
    public static String take(int n, String s) {
        return s.length() <= n ? s : s.substring(0, n);
    }
}
