package GalsaLia;

/**
 * An error that carries a code and a message as a pair, raised when a request is refused for
 * authorization and no token refresh can help.
 */
public class NamedStringPair extends ODataException {

    /**
     * Both arguments go unchanged to ODataException, so getCode returns code.
     */
    public NamedStringPair(String code, String message) {
        super(code, message);
    }
}
