/*
 * Reads a dot-separated table name from the token stream into a TableName. It consumes the
 * identifiers and the periods between them, and leaves the token after the name unread.
 */
package GalsaLia;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a qualified table name, table, schema.table or catalog.schema.table.
 */
final class TableNameParser {

    private TableNameParser() {
    }

    static TableName parseTableName(SqlTokenizer tokens) throws ODataException {
        List<String> parts = new ArrayList<>();
        while (true) {
            Token token = tokens.nextToken();
            if (token.type != TokenType.Identifier) {
                throw new ODataException("SQLParser", "A table name was expected, found '" + token.text + "'.");
            }
            parts.add(token.text);
            // Only a period continues the name; it is consumed and another identifier must follow,
            // so "a." fails with "A table name was expected".
            if (!tokens.peekToken().equals(Token.PERIOD)) {
                break;
            }
            tokens.skipToken();
        }
        if (parts.size() > 3) {
            throw new ODataException("SQLParser", "A table name has at most three parts: " + String.join(".", parts));
        }
        int size = parts.size();
        // Parts fill from the right: "s.t" gives schema s, table t and a null catalog, while
        // "c.s.t" fills all three.
        return new TableName(size > 2 ? parts.get(size - 3) : null, size > 1 ? parts.get(size - 2) : null, parts.get(size - 1));
    }
}
