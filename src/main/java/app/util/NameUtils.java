package app.util;

/**
 * Builds the local file names of list elements.
 */
public final class NameUtils {
    private NameUtils() {
    }

    public static String withExtension(String baseName, String extension) {
        // Plain concatenation: the extension must bring its own dot, as in ".txt".
        return baseName + extension;
    }

    /** A numbered name such as "element3". */
    public static String indexedName(String prefix, int index) {
        // No separator: prefix "element" and index 18 give "element18".
        return prefix + index;
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
