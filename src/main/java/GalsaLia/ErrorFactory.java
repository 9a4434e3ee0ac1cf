package GalsaLia;

/**
 * Builds the errors the client raises.
 */
final class ErrorFactory {

    private ErrorFactory() {
    }

    static ODataException create(String code, String message, Object[] args) {
        // Code, message and args pass straight to Messages.createError.
        return Messages.createError(code, message, args);
    }
}
