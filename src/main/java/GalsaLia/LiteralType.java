package GalsaLia;

/**
 * The kind of a literal or parameter value.
 */
public enum LiteralType {
    /**
     * NULL stands for an SQL NULL literal.
     */
    NUMBER, BOOLEAN, DATETIME, STRING, NULL
}
