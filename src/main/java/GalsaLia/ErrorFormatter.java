package GalsaLia;

/**
 * The text of a failed HTTP exchange.
 */
final class ErrorFormatter {

    private ErrorFormatter() {
    }

    /**
     * The error body's text when there is one, else the failure's message.
     */
    static String format(Exception failure, String faultText, String statusText, int statusCode) {
        // A non-empty error body's text wins over the failure's message.
        if (!StringUtils.isNullOrEmpty(faultText)) {
            return faultText;
        }
        return StringUtils.messageOf(failure);
    }

    /**
     * Attaches the response's status, and the keys the error body was read with, to the failure.
     */
    static void annotate(Exception failure, String formatted, int statusCode, String statusText, String detailKey, String errorKey) {
        // Nothing is attached for status 0 or below. Otherwise it reads e.g. "404 Not Found
        // (error/message): text".
        if (statusCode > 0) {
            failure.addSuppressed(new ODataException(String.valueOf(statusCode),
                statusCode + " " + statusText + " (" + errorKey + "/" + detailKey + "): " + formatted));
        }
    }
}
