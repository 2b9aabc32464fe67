package app.media;

/**
 * A key/value pair, used as a request parameter.
 */
public interface KeyValue {

    /**
     * The key names the field; callers here pass JSON text as the value.
     */
    public String getKey();
    public String getValue();
}
