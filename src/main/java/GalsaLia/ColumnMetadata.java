package GalsaLia;

/**
 * The columns of one or more tables, in order.
 */
public class ColumnMetadata {

    private final ColumnDescriptor[] columns;

    public ColumnMetadata(ColumnDescriptor[] columns) {
        // Null becomes an empty array, so getCount and isEmpty always work. A given array is kept,
        // not copied.
        this.columns = columns == null ? new ColumnDescriptor[0] : columns;
    }

    public int getCount() {
        return this.columns.length;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException outside 0 to getCount() - 1.
     */
    public ColumnDescriptor get(int index) {
        return this.columns[index];
    }

    public boolean isEmpty() {
        return this.columns.length == 0;
    }

    /**
     * The index of the column; a table, schema or catalog that is null matches any. -1 when
     * absent.
     */
    public int indexOf(String table, String schema, String column, String catalog) {
        // The first match wins. Names compare without case, and a null column matches nothing.
        for (int index = 0; index < this.columns.length; index++) {
            ColumnDescriptor c = this.columns[index];
            if (c.getName().equalsIgnoreCase(column) && (table == null || table.equalsIgnoreCase(c.getTable()))
                && (schema == null || schema.equalsIgnoreCase(c.getSchema())) && (catalog == null || catalog.equalsIgnoreCase(c.getCatalog()))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The first column of the name, or null.
     */
    public ColumnDescriptor find(String column) {
        int index = this.indexOf(null, null, column, null);
        return index < 0 ? null : this.columns[index];
    }

    public String getTableName(int index) {
        return this.columns[index].getTable();
    }
}
