package GalsaLia;

/**
 * A request that cannot be built or sent as configured, or a failure wrapped while sending it.
 */
public class InvalidRequestException extends ODataException {

    public InvalidRequestException(String message) {
        // Both constructors use the code "InvalidRequest". The second one also keeps the cause.
        super("InvalidRequest", message);
    }

    public InvalidRequestException(Exception cause) {
        super("InvalidRequest", StringUtils.messageOf(cause), cause);
    }
}
