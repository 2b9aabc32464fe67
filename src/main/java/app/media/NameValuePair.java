/*
 * An immutable pair of strings, read through the KeyValue getters.
 */
package app.media;

public class NameValuePair implements KeyValue {

    private final String key;
    private final String value;

    public NameValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
