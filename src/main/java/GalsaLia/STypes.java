package GalsaLia;

/**
 * Conversions of setting values.
 */
final class STypes {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private STypes() {
    }

    /**
     * True for true, yes, y and 1, without case; false for anything else.
     */
    static boolean parseBoolean(String value) {
        return RsbUtil.isTruthy(value);
    }
}
