/*
 * Bit flags packed into one options int and tested independently, so several can be set at once.
 */
package GalsaLia;

/**
 * The mode flags of a query's options.
 */
final class QueryMode {

    /**
     * Each value is a distinct bit, so e.g. options 10 is both schema-only and single-row.
     */
    static final int SCHEMA_ONLY = 2;
    static final int KEY_INFO = 4;
    static final int SINGLE_ROW = 8;

    private QueryMode() {
    }

    static boolean isSchemaOnly(int options) {
        return (options & SCHEMA_ONLY) != 0;
    }

    static boolean isKeyInfo(int options) {
        return (options & KEY_INFO) != 0;
    }

    static boolean isSingleRow(int options) {
        return (options & SINGLE_ROW) != 0;
    }
}
