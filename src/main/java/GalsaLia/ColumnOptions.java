package GalsaLia;

/**
 * Which columns a column lookup returns.
 */
public class ColumnOptions {

    /**
     * By default all columns are returned, with their index and foreign-key information.
     */
    public boolean primaryKeysOnly = false;
    public boolean includeIndexes = true;
    public boolean includeForeignKeys = true;
}
