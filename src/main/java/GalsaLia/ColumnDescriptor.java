package GalsaLia;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A column of a table: where it belongs, its SQL type and sizes, key and nullability, its description and foreign-key references ("name=Table.Column, ..."), and
 * extra properties such as IsRequired or other:* attributes.
 */
public class ColumnDescriptor {

    private final String catalog;
    private final String schema;
    private final String table;
    private final String name;
    private final int sqlType;
    private final boolean key;
    private final boolean nullable;
    private int columnSize;
    private int precision;
    private int scale;
    private String description;
    private String references;
    private final Map<String, String> properties = new LinkedHashMap<>();

    /**
     * Sizes and references are not constructor arguments; the sizes stay 0 until setSizes is
     * called.
     */
    public ColumnDescriptor(String catalog, String schema, String table, String name, int sqlType, boolean key, boolean nullable) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.name = name;
        this.sqlType = sqlType;
        this.key = key;
        this.nullable = nullable;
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

    public String getName() {
        return this.name;
    }

    public int getSqlType() {
        return this.sqlType;
    }

    public boolean isKey() {
        return this.key;
    }

    public boolean isNullable() {
        return this.nullable;
    }

    /**
     * False: the service's columns are all writable as far as its metadata tells.
     */
    public boolean isReadOnly() {
        return false;
    }

    public int getColumnSize() {
        return this.columnSize;
    }

    public int getPrecision() {
        return this.precision;
    }

    public int getScale() {
        return this.scale;
    }

    /**
     * The three sizes are stored as given, with no check between them.
     */
    public void setSizes(int columnSize, int precision, int scale) {
        this.columnSize = columnSize;
        this.precision = precision;
        this.scale = scale;
    }

    public String getDescription() {
        return this.description;
    }

    public String getReferences() {
        return this.references;
    }

    /**
     * The "name=Table.Column, ..." text is stored without being parsed.
     */
    public void setReferences(String references) {
        this.references = references;
    }

    /**
     * An extra property, by name without case; null when not set.
     */
    public String getProperty(String name) {
        // A linear scan so that the name matches without case. If two keys differ only by case,
        // the one inserted first wins.
        for (Map.Entry<String, String> entry : this.properties.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * A new array of the names in insertion order; changing it does not change the properties.
     */
    public String[] getPropertyNames() {
        return this.properties.keySet().toArray(new String[0]);
    }
}
