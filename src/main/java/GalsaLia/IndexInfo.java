/*
 * Holds one index column's metadata, unchanged after construction. The constructor takes all
 * eleven values in the order the fields are declared, and only the index name can be read back.
 */
package GalsaLia;

/**
 * One column of an index, as JDBC's getIndexInfo reports it.
 */
public class IndexInfo {

    private final String catalog;
    private final String schema;
    private final String table;
    private final String indexName;
    private final String columnName;
    private final boolean unique;
    private final boolean primaryKey;
    /**
     * Index type code, as in the TYPE column of DatabaseMetaData.getIndexInfo.
     */
    private final short type;
    /**
     * "A" for ascending, "D" for descending, or null when no sort order applies, as JDBC reports
     * it.
     */
    private final String ascOrDesc;
    /**
     * Position of the column within the index, counting from 1.
     */
    private final int ordinal;
    private final String filterCondition;

    public IndexInfo(String catalog, String schema, String table, String indexName, String columnName, boolean unique, boolean primaryKey,
        short type, String ascOrDesc, int ordinal, String filterCondition) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.indexName = indexName;
        this.columnName = columnName;
        this.unique = unique;
        this.primaryKey = primaryKey;
        this.type = type;
        this.ascOrDesc = ascOrDesc;
        this.ordinal = ordinal;
        this.filterCondition = filterCondition;
    }

    public String getIndexName() {
        return this.indexName;
    }
}
