package GalsaLia;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table or view: where it belongs, its description, its type ("TABLE" or "VIEW"), its
 * columns when they were asked for, and extra properties such as other:* attributes.
 */
public class TableDescriptor {

    private final String catalog;
    private final String schema;
    private final String name;
    private final String tableType;
    private final String description;
    /**
     * Kept mutable so columns can be attached after the descriptor is built; TableList.get checks
     * for a primary key only when this is non-null.
     */
    private ColumnDescriptor[] columns;
    /**
     * LinkedHashMap keeps properties in the order they were added, so getPropertyNames lists them
     * in that order.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();

    /**
     * Every value is stored as given; none is checked for null.
     */
    public TableDescriptor(String catalog, String schema, String name, String tableType, String description) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.tableType = tableType;
        this.description = description;
    }

    public String getCatalog() {
        return this.catalog;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getName() {
        return this.name;
    }

    public String getTableType() {
        return this.tableType;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * The columns, or null when the lookup did not include them.
     */
    public ColumnDescriptor[] getColumns() {
        return this.columns;
    }

    public void setColumns(ColumnDescriptor[] columns) {
        this.columns = columns;
    }

    public Enumeration getPropertyNames() {
        return Collections.enumeration(this.properties.keySet());
    }

    public String getProperty(String name) {
        return this.properties.get(name);
    }
}
