package app.ui;

/**
 * Provide a class comprised of two strings that represent a key value pair.
 */
public class KeyValue {

    public String key;
    public String value;

    /**
     * Field order here doesn't matter; both are assigned as given.
     */
    public KeyValue(String key, String value) {
        this.value = value;
        this.key = key;
    }
};
