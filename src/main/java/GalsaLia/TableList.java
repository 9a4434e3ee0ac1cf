package GalsaLia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables found by a lookup, by name without case. Option 1001 asks that a table taken from the
 * list has a primary key, where its columns are known.
 */
public class TableList {

    static final int REQUIRE_PRIMARY_KEY = 1001;

    private final List<TableDescriptor> tables = new ArrayList<>();
    private final Map<Integer, String> options = new HashMap<>();

    public TableList() {
    }

    public TableList(TableDescriptor[] tables) {
        if (tables != null) {
            // List.of rejects null elements, so an array that holds a null throws
            // NullPointerException here; a null array gives an empty list.
            this.tables.addAll(List.of(tables));
        }
    }

    public void setOption(int option, String value) {
        this.options.put(option, value);
    }

    public boolean contains(String name) {
        return this.find(name) != null;
    }

    /**
     * The table of the name, or null.
     */
    public TableDescriptor get(String name) throws ODataException {
        TableDescriptor table = this.find(name);
        // The key check runs only when option 1001 was set, with any value, and the columns are
        // known; a table without columns is returned unchecked.
        if (table != null && this.options.containsKey(REQUIRE_PRIMARY_KEY) && table.getColumns() != null) {
            for (ColumnDescriptor column : table.getColumns()) {
                if (column.isKey()) {
                    return table;
                }
            }
            // Reached when no column is a key, which includes an empty column array.
            throw new ODataException("ListTables", "The table " + name + " has no primary key.");
        }
        return table;
    }

    private TableDescriptor find(String name) {
        for (TableDescriptor table : this.tables) {
            // The first match wins when two names differ only by case; a null name matches
            // nothing.
            if (table.getName().equalsIgnoreCase(name)) {
                return table;
            }
        }
        return null;
    }

}
