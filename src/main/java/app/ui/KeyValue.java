package app.ui;

/**
 * Provide a class comprised of two strings that represent a key value pair.
 */
public class KeyValue {

    public String key;
    public String value;

    public KeyValue(String key, String value) {
        this.value = value;
        this.key = key;
    }
}
