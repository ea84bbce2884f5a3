package listutil;

import java.util.Arrays;
import java.util.List;

public final class ListBuilder {

    private ListBuilder() {
    }

    /** A fixed-size list backed by the given array. */
    public static <T> List<T> listOf(T[] items) {
        return Arrays.asList(items);
    }
}
