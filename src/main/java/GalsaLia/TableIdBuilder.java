package GalsaLia;

/**
 * Builds the id of a table: its name parts that are set, each in brackets, joined by dots.
 */
final class TableIdBuilder {

    private static final TableIdBuilder INSTANCE = new TableIdBuilder();

    static TableIdBuilder getInstance() {
        return INSTANCE;
    }

    String buildId(TableName name) {
        StringBuilder id = new StringBuilder();
        for (String part : new String[]{name.getCatalog(), name.getSchema(), name.getTable()}) {
            if (!StringUtils.isNullOrEmpty(part)) {
                // Null or empty parts are skipped and each closing bracket is doubled, so schema
                // a]b with table t gives [a]]b].[t].
                id.append(id.length() > 0 ? "." : "").append('[').append(part.replace("]", "]]")).append(']');
            }
        }
        return id.toString();
    }
}
