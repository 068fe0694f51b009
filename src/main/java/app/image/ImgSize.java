package app.image;

/**
 * The page image sizes, held as the ints 1 to 4 from the narrowest page (largest print) to the
 * widest. Each size but the regular one has a server folder of its own, named as in NAMES.
 */
public final class ImgSize {
    /**
     * Parallel to NAMES: the size at index i is called NAMES[i].
     */
    private static final int[] VALUES = {1, 2, 3, 4};
    private static final String[] NAMES = {"narrow", "regular", "wide", "superwide"};

    private ImgSize() {
    }

    public static int[] values() {
        // A copy, so callers cannot change the table.
        return VALUES.clone();
    }

    /** Position of a size in values(), or -1 for a value that is not a size. */
    public static int indexOf(int size) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i] == size) return i;
        }
        return -1;
    }

    public static String nameOf(int size) {
        // A value outside 1 to 4 gives index -1 and throws ArrayIndexOutOfBoundsException.
        return NAMES[indexOf(size)];
    }
}
