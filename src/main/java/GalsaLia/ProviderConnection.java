package GalsaLia;

/**
 * A provider's connection: its connection-string properties, typed settings, logger, and the
 * tables, columns and defaults of the data source it reaches.
 */
public interface ProviderConnection {

    /**
     * A property's text, by name without case; null when not set.
     */
    String getProperty(String name);

    /**
     * A typed setting, or null when neither the connection nor the defaults set it.
     */
    Object getSetting(ConnectionProperty property) throws ODataException;

    /**
     * May be null when no log is configured; PersistentStore returns null without a Logfile.
     */
    Logger getLogger();

    /**
     * Each name is given with the spelling used in the connection string.
     */
    String[] getPropertyNames();

    ColumnDescriptor[] getColumns(String catalog, String schema, String table) throws ODataException;

    TableDescriptor[] getTables(String catalog, String schema, String table) throws ODataException;

    TableDescriptor[] getTablesWithColumns(String catalog, String schema, String table) throws ODataException;

    String getCatalog();

    String getSchema();
}
