/*
 * Holds a possibly qualified table name as three immutable strings; catalog and schema are null
 * when the name has fewer parts.
 */
package GalsaLia;

/**
 * A table's catalog, schema and name; catalog and schema may be null.
 */
public class TableName {

    private final String catalog;
    private final String schema;
    private final String table;

    public TableName(String catalog, String schema, String table) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
    }

    /**
     * Shorthand for an unqualified name, which leaves catalog and schema null.
     */
    public TableName(String table) {
        this(null, null, table);
    }

    public String getCatalog() {
        return this.catalog;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getTable() {
        return this.table;
    }
}
