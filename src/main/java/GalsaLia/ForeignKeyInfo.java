/*
 * Holds one part of a foreign key as a fixed value. The constructor stores all thirteen values
 * once, and the getters return them unchanged.
 */
package GalsaLia;

/**
 * One column pair of a foreign key, as JDBC's getImportedKeys reports it: the referenced
 * (primary-key) column, the referencing column, the key's name and the part's sequence number.
 */
public class ForeignKeyInfo {

    /**
     * Numbers this pair within its key, like JDBC's KEY_SEQ, which starts at 1. A key over two
     * columns is held as two objects with 1 and 2.
     */
    private final short keySeq;
    private final String pkCatalog;
    private final String pkSchema;
    private final String pkTable;
    private final String pkColumn;
    private final String fkCatalog;
    private final String fkSchema;
    private final String fkTable;
    private final String fkColumn;
    private final String referenceName;
    private final String keyName;
    private final int deferrability;
    private final Object extra;

    /**
     * Arguments come in this order: sequence, then the referenced column's catalog, schema, table
     * and column, then the referencing column's. The two names, deferrability and extra follow.
     * Each value is stored as given, with no null check.
     */
    public ForeignKeyInfo(short keySeq, String pkCatalog, String pkSchema, String pkTable, String pkColumn, String fkCatalog, String fkSchema,
        String fkTable, String fkColumn, String referenceName, String keyName, int deferrability, Object extra) {
        this.keySeq = keySeq;
        this.pkCatalog = pkCatalog;
        this.pkSchema = pkSchema;
        this.pkTable = pkTable;
        this.pkColumn = pkColumn;
        this.fkCatalog = fkCatalog;
        this.fkSchema = fkSchema;
        this.fkTable = fkTable;
        this.fkColumn = fkColumn;
        this.referenceName = referenceName;
        this.keyName = keyName;
        this.deferrability = deferrability;
        this.extra = extra;
    }

    public short getKeySeq() {
        return this.keySeq;
    }

    public String getPkSchema() {
        return this.pkSchema;
    }

    public String getPkTable() {
        return this.pkTable;
    }

    public String getPkColumn() {
        return this.pkColumn;
    }

    public String getReferenceName() {
        return this.referenceName;
    }

    public String getKeyName() {
        return this.keyName;
    }
}
