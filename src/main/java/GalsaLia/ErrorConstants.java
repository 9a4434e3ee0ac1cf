package GalsaLia;

/**
 * Where an OData error body holds its code and message.
 */
final class ErrorConstants {

    /**
     * Readers strip the leading slash.
     */
    static final String CODE_PATH = "/error/code";
    static final String MESSAGE_PATH = "/error/message";

    private ErrorConstants() {
    }
}
