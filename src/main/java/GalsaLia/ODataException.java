package GalsaLia;

/**
 * A provider failure with an error code, such as an HTTP status ("404") or a category
 * ("CoreException"). The root of the provider's error hierarchy.
 */
public class ODataException extends Exception {

    /**
     * Fixed at construction and may be null if passed so.
     */
    private final String code;

    public ODataException(String code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * The cause is kept for exception chaining.
     */
    public ODataException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
