/*
 * Turns SQL text into tokens read on demand from one cursor position. Callers use peekToken to
 * look ahead without consuming, and nextToken or skipToken to consume. The single peeked token is
 * cached, so repeated peeks return the same token until it is consumed. Once the text is used up,
 * every further read yields an End token.
 */
package GalsaLia;

/**
 * Splits SQL text into tokens: identifiers (plain, [bracketed] or "double-quoted"), 'strings'
 * (a doubled quote stands for one), numbers, operators (including . and ,), then End.
 */
public class SqlTokenizer {

    /**
     * Two-character operators come first so that, for example, "<=" matches whole instead of "<"
     * followed by "=".
     */
    private static final String[] OPERATORS = {"<>", "!=", "<=", ">=", "||", "=", "<", ">", "+", "-", "*", "/", "%", "(", ")", ".", ",", ";"};

    private final String text;
    private int position = 0;
    /**
     * The token read ahead by peekToken and not yet consumed; null when none is waiting.
     */
    private Token peeked;

    public SqlTokenizer(String text) {
        this.text = text == null ? "" : text;
    }

    public Token nextToken() throws ODataException {
        Token token = this.peekToken();
        this.peeked = null;
        return token;
    }

    public Token peekToken() throws ODataException {
        if (this.peeked == null) {
            this.peeked = this.read();
        }
        return this.peeked;
    }

    public void skipToken() throws ODataException {
        this.nextToken();
    }

    private Token read() throws ODataException {
        while (this.position < this.text.length() && Character.isWhitespace(this.text.charAt(this.position))) {
            this.position++;
        }
        // The position stays at the end, so each later call returns End again.
        if (this.position >= this.text.length()) {
            return new Token(TokenType.End, "");
        }
        char c = this.text.charAt(this.position);
        if (c == '[') {
            return new Token(TokenType.Identifier, this.quoted(']'));
        }
        if (c == '"') {
            return new Token(TokenType.Identifier, this.quoted('"'));
        }
        if (c == '\'') {
            return new Token(TokenType.String, this.quoted('\''));
        }
        int start = this.position;
        if (Character.isDigit(c)) {
            // Digits and dots are taken in any order, so "1.2.3" becomes one Number token; ".5" is
            // read as the "." operator, then the number 5.
            while (this.position < this.text.length() && (Character.isDigit(this.text.charAt(this.position)) || this.text.charAt(this.position) == '.')) {
                this.position++;
            }
            return new Token(TokenType.Number, this.text.substring(start, this.position));
        }
        if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
            // '$' may follow but not begin an identifier.
            while (this.position < this.text.length() && (Character.isLetterOrDigit(this.text.charAt(this.position)) || "_@#$".indexOf(this.text.charAt(this.position)) >= 0)) {
                this.position++;
            }
            return new Token(TokenType.Identifier, this.text.substring(start, this.position));
        }
        for (String operator : OPERATORS) {
            if (this.text.startsWith(operator, this.position)) {
                this.position += operator.length();
                return new Token(TokenType.Operator, operator);
            }
        }
        // A character that starts no token, such as a lone '!' or '?', stops tokenizing with an
        // error.
        throw new ODataException("SQLParser", "Unexpected character '" + c + "' at position " + this.position + " in: " + this.text);
    }

    /**
     * Reads a quoted run up to its closing character; a doubled closing character stands for one.
     */
    private String quoted(char close) throws ODataException {
        StringBuilder builder = new StringBuilder();
        // The cursor is on the opening character, so reading starts one past it.
        int index = this.position + 1;
        while (index < this.text.length()) {
            char c = this.text.charAt(index);
            if (c == close) {
                // A doubled closing character is kept once, e.g. 'it''s' yields it's and [a]]b]
                // yields a]b.
                if (index + 1 < this.text.length() && this.text.charAt(index + 1) == close) {
                    builder.append(close);
                    index += 2;
                    continue;
                }
                this.position = index + 1;
                return builder.toString();
            }
            builder.append(c);
            index++;
        }
        throw new ODataException("SQLParser", "Missing " + close + " in: " + this.text);
    }
}
