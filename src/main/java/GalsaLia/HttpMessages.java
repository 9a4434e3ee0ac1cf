package GalsaLia;

/**
 * The errors of HTTP settings.
 */
final class HttpMessages {

    private HttpMessages() {
    }

    /**
     * Same as Messages.createError: the {n} arguments are filled in and the code is kept.
     */
    static ODataException createError(String code, String message, Object[] args) {
        return Messages.createError(code, message, args);
    }
}
