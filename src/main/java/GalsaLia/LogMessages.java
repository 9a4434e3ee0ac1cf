/*
 * Formats log texts: a message without arguments comes back unchanged, and otherwise
 * Messages.format fills its placeholders.
 */
package GalsaLia;

/**
 * The provider's log texts, with {0}, {1}, ... arguments.
 */
final class LogMessages {

    private LogMessages() {
    }

    static String format(String message) {
        return message;
    }

    static String format(String message, Object[] args) {
        return Messages.format(message, args);
    }
}
