/*
 * Fills {n} placeholders by plain text replacement and wraps the result in an ODataException with
 * its code.
 */
package GalsaLia;

/**
 * The provider's error texts, with {0}, {1}, ... arguments.
 */
final class Messages {

    private Messages() {
    }

    static String format(String message, Object[] args) {
        String text = message;
        for (int index = 0; args != null && index < args.length; index++) {
            // Every occurrence is replaced, a null argument prints as "null", and placeholders
            // without a matching argument stay.
            text = text.replace("{" + index + "}", String.valueOf(args[index]));
        }
        return text;
    }

    static ODataException createError(String code, String message, Object[] args) {
        return new ODataException(code, format(message, args));
    }
}
