package GalsaLia;

/**
 * The kind of an SQL token.
 */
public enum TokenType {
    /**
     * End marks the end of input; Token.isEnd tests for it.
     */
    Identifier, String, Number, Operator, End
}
