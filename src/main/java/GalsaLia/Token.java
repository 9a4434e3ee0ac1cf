/*
 * Pairs a token kind with its text as an immutable value; PERIOD is a shared constant that parsers
 * compare against with equals.
 */
package GalsaLia;

import java.util.Objects;

/**
 * One SQL token: its kind and text (identifiers and strings without their quotes).
 */
public class Token {

    public static final Token PERIOD = new Token(TokenType.Operator, ".");

    public final TokenType type;
    public final String text;

    public Token(TokenType type, String text) {
        this.type = type;
        this.text = text;
    }

    public boolean isEnd() {
        return this.type == TokenType.End;
    }

    @Override
    public boolean equals(Object other) {
        // Equality needs the same kind and the same text, so any freshly read Operator "." equals
        // PERIOD; hashCode uses the same two fields.
        return other instanceof Token && ((Token) other).type == this.type && ((Token) other).text.equals(this.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.type, this.text);
    }
}
