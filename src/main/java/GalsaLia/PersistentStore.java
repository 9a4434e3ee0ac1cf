/*
 * Turns a parsed connection string into a case-insensitive property map and serves it through
 * typed getters, while a lock-guarded map and one Session carry state between operations. Metadata
 * lookups go through tables and getServiceMetadata. The service metadata is fetched lazily, once,
 * under the object's lock. Each lookup first checks that the catalog and schema are null or equal
 * to the fixed names, then filters entity sets or functions by a LIKE-style name pattern. Column
 * lookups reuse the table walk with columns built, then filter keys afterwards.
 */
package GalsaLia;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The provider's connection, made from a connection string ("Url=...;User=...;..."). It answers
 * the connection's properties and typed settings, keeps persisted _persist_* values and a
 * Session between operations, logs to its Logfile at its Verbosity, and answers the metadata
 * lookups from the OData service it points at: entity sets are tables, their properties
 * columns, their keys primary keys, their referential constraints foreign keys, and function
 * imports and actions procedures.
 */
public class PersistentStore implements ProviderConnection {

    /**
     * Every descriptor built here carries these fixed names, and inScope compares requested values
     * against them without case.
     */
    private static final String CATALOG = "OData";
    private static final String SCHEMA = "OData";

    /**
     * Lookup ignores case, so "url" and "Url" reach the same entry; a later key that differs only
     * in case overwrites the earlier value.
     */
    private final Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Keeps each key as the parser gave it, in enumeration order; unlike the map it is not merged
     * by case, so two case variants of one key both appear here.
     */
    private final List<String> names = new ArrayList<>();
    /**
     * Values set while the connection is in use, separate from the connection string; getString
     * and setString both lock on this map.
     */
    private final Map<String, String> persisted = new HashMap<>();
    private final Session session = new Session();
    private Logger logger;
    /**
     * Filled on first use by getServiceMetadata and kept for the connection's life.
     */
    private ServiceMetadata metadata;

    public PersistentStore(String connectionString) throws ODataException {
        Hashtable parsed;
        try {
            parsed = RsbUtil.parseSettings(connectionString);
        } catch (ODataException e) {
            // An ODataException from the parser passes through unchanged; any other failure is
            // wrapped under the ConnectionString name, with its message and cause.
            throw e;
        } catch (Exception e) {
            throw new ODataException("ConnectionString", StringUtils.messageOf(e), e);
        }
        for (Enumeration keys = parsed.keys(); keys.hasMoreElements(); ) {
            String name = (String) keys.nextElement();
            this.properties.put(name, (String) parsed.get(name));
            this.names.add(name);
        }
    }

    @Override
    public String getProperty(String name) {
        return this.properties.get(name);
    }

    @Override
    public String[] getPropertyNames() {
        return this.names.toArray(new String[0]);
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) throws ODataException {
        return StringUtils.toBoolean(this.getProperty(name), defaultValue);
    }

    public int getInt(String name, int defaultValue) throws ODataException {
        return StringUtils.toInt(this.getProperty(name), defaultValue);
    }

    /**
     * A value the provider persisted for this connection (such as _persist_digestheader).
     */
    public String getString(String name) {
        synchronized (this.persisted) {
            return this.persisted.get(name);
        }
    }

    public void setString(String name, String value) {
        synchronized (this.persisted) {
            this.persisted.put(name, value);
        }
    }

    /**
     * The same Session object for the connection's whole life; no lock is taken here.
     */
    public Session getSession() {
        return this.session;
    }

    /**
     * The log of the Logfile property at the Verbosity level (1 when not set); null without a
     * Logfile.
     */
    @Override
    public synchronized Logger getLogger() {
        // Synchronized so that two threads cannot each build a Logger for the same file; while
        // Logfile stays empty the check simply repeats on each call.
        if (this.logger == null && !StringUtils.isNullOrEmpty(this.getProperty("Logfile"))) {
            this.logger = new Logger(this.getProperty("Logfile"), StringUtils.parseIntOr(this.getProperty("Verbosity"), 1));
        }
        return this.logger;
    }

    public void log(int level, LogCategory category, String message) {
        Logger log = this.getLogger();
        // Without a Logfile the message is dropped.
        if (log != null) {
            log.log(level, category, message);
        }
    }

    /**
     * The typed setting from the property of its name (a number, or a comma-separated list),
     * else its default.
     */
    @Override
    public Object getSetting(ConnectionProperty property) throws ODataException {
        String text = this.getProperty(property.name());
        if (StringUtils.isNullOrEmpty(text)) {
            // An empty text counts as unset, so the defaults apply just as for a missing property.
            return DefaultSettings.INSTANCE.getSetting(property);
        }
        // Integer-typed properties go through toInteger; every other type comes back as a String
        // array, e.g. " a , b,c " is trimmed and split on commas with surrounding spaces into
        // {"a", "b", "c"}.
        return property.type == Integer.class ? (Object) StringUtils.toInteger(text) : text.trim().split("\\s*,\\s*");
    }

    public String[] getStringArraySetting(ConnectionProperty property, String[] defaultValue) {
        String text = this.getProperty(property.name());
        // Same split as getSetting, but the fallback passes the caller's default on to
        // DefaultSettings.
        return StringUtils.isNullOrEmpty(text) ? DefaultSettings.INSTANCE.getStringArraySetting(property, defaultValue) : text.trim().split("\\s*,\\s*");
    }

    /**
     * False: statements choose single-row results themselves (a SingleRowNode).
     */
    public boolean isSingleRowMode() {
        return false;
    }

    /**
     * The host's client context; null, as this library runs without a host.
     */
    public Object getClientContext() {
        return null;
    }

    public Object getClientState() {
        return null;
    }

    @Override
    public String getCatalog() {
        return CATALOG;
    }

    @Override
    public String getSchema() {
        return SCHEMA;
    }

    /**
     * The metadata of the service at the connection's Url (in its ODataVersion, when set),
     * loaded through ODataClient once per connection.
     */
    synchronized ServiceMetadata getServiceMetadata() throws ODataException {
        // The method holds the connection's lock, so concurrent first calls wait instead of each
        // fetching metadata; if loading throws, the field stays null and the next call tries
        // again.
        if (this.metadata == null) {
            ODataSettings settings = new ODataSettings(this);
            ODataClient client = new ODataClient(settings);
            client.setVersion(this.getProperty("ODataVersion"));
            client.loadMetadata(false);
            this.metadata = client.getMetadata();
        }
        return this.metadata;
    }

    @Override
    public TableDescriptor[] getTables(String catalog, String schema, String table) throws ODataException {
        return this.tables(catalog, schema, table, false);
    }

    @Override
    public TableDescriptor[] getTablesWithColumns(String catalog, String schema, String table) throws ODataException {
        return this.tables(catalog, schema, table, true);
    }

    public TableList findTables(String catalog, String schema, String table) throws ODataException {
        return new TableList(this.tables(catalog, schema, table, false));
    }

    public TableList findTablesWithColumns(String catalog, String schema, String table, boolean withColumns) throws ODataException {
        return new TableList(this.tables(catalog, schema, table, withColumns));
    }

    @Override
    public ColumnDescriptor[] getColumns(String catalog, String schema, String table) throws ODataException {
        return this.getColumnsWithOptions(catalog, schema, table, new ColumnOptions());
    }

    public ColumnDescriptor[] getColumnsWithOptions(String catalog, String schema, String table, ColumnOptions options) throws ODataException {
        List<ColumnDescriptor> columns = new ArrayList<>();
        // Reuses the full table walk with columns built, so columns come from the same path as
        // getTablesWithColumns.
        for (TableDescriptor descriptor : this.tables(catalog, schema, table, true)) {
            for (ColumnDescriptor column : descriptor.getColumns()) {
                // With primaryKeysOnly false every column is kept; with it true, only columns
                // whose name is in the entity type's key list.
                if (!options.primaryKeysOnly || column.isKey()) {
                    columns.add(column);
                }
            }
        }
        return columns.toArray(new ColumnDescriptor[0]);
    }

    /**
     * The parameters of the function imports and actions matching the name.
     */
    public ProcedureParameter[] getProcedureParameters(String catalog, String schema, String procedure) throws ODataException {
        List<ProcedureParameter> parameters = new ArrayList<>();
        // An out-of-scope catalog or schema gives an empty array without loading metadata.
        if (this.inScope(catalog, schema)) {
            for (ServiceMetadata.Function function : this.getServiceMetadata().functions) {
                // Each matching function adds all of its parameters in declaration order; the
                // parameters of several matches are concatenated.
                if (matches(procedure, function.name)) {
                    for (ServiceMetadata.Property parameter : function.parameters) {
                        // The required flag is the inverse of nullable.
                        parameters.add(new ProcedureParameter(function.name, parameter.name, parameter.sqlType(), !parameter.nullable));
                    }
                }
            }
        }
        return parameters.toArray(new ProcedureParameter[0]);
    }

    private boolean inScope(String catalog, String schema) {
        // Null means any; e.g. ("odata", null) is in scope, while ("Other", null) is not.
        return (catalog == null || catalog.equalsIgnoreCase(CATALOG)) && (schema == null || schema.equalsIgnoreCase(SCHEMA));
    }

    /**
     * The entity sets matching the table name (null for all; % and _ as in LIKE).
     */
    private TableDescriptor[] tables(String catalog, String schema, String table, boolean withColumns) throws ODataException {
        List<TableDescriptor> tables = new ArrayList<>();
        // Checked before getServiceMetadata, so an out-of-scope request never triggers the
        // metadata fetch.
        if (!this.inScope(catalog, schema)) {
            return new TableDescriptor[0];
        }
        ServiceMetadata service = this.getServiceMetadata();
        for (ServiceMetadata.EntitySet set : service.entitySets) {
            if (!matches(table, set.name)) {
                continue;
            }
            // Every entity set is reported as type TABLE with an empty remark.
            TableDescriptor descriptor = new TableDescriptor(CATALOG, SCHEMA, set.name, "TABLE", "");
            if (withColumns) {
                // An entity set whose type cannot be found still yields a table, with an empty
                // column array.
                ServiceMetadata.EntityType type = service.findEntityType(set.entityType);
                List<ColumnDescriptor> columns = new ArrayList<>();
                for (ServiceMetadata.Property property : type == null ? List.<ServiceMetadata.Property>of() : type.properties) {
                    // A column is a key when its property name is in the entity type's key list.
                    ColumnDescriptor column = new ColumnDescriptor(CATALOG, SCHEMA, set.name, property.name, property.sqlType(),
                        type.keys.contains(property.name), property.nullable);
                    column.setSizes(property.maxLength, property.precision, property.scale);
                    // References are searched across every constraint and entity set of the
                    // service, once per column.
                    column.setReferences(references(service, type, property.name));
                    columns.add(column);
                }
                descriptor.setColumns(columns.toArray(new ColumnDescriptor[0]));
            }
            tables.add(descriptor);
        }
        return tables.toArray(new TableDescriptor[0]);
    }

    /**
     * The "Table.Column" references of the property, from the referential constraints of its
     * entity type, comma-separated; null when it has none.
     */
    private static String references(ServiceMetadata service, ServiceMetadata.EntityType type, String property) {
        List<String> found = new ArrayList<>();
        // A constraint counts only when its source property is this one and its target type
        // resolves; it is then reported once for every entity set of that type, e.g. sets Orders
        // and ArchivedOrders of the target type, with target property ID, give "Orders.ID,
        // ArchivedOrders.ID".
        for (ServiceMetadata.Reference reference : type.references) {
            ServiceMetadata.EntityType target = service.findEntityType(reference.targetType);
            for (ServiceMetadata.EntitySet set : service.entitySets) {
                // Types are compared by identity of the objects findEntityType returns.
                if (reference.property.equals(property) && target != null && service.findEntityType(set.entityType) == target) {
                    found.add(set.name + "." + reference.targetProperty);
                }
            }
        }
        // Null rather than an empty string when nothing matches.
        return found.isEmpty() ? null : String.join(", ", found);
    }

    private static boolean matches(String pattern, String name) {
        // A null pattern matches every name.
        if (pattern == null) {
            return true;
        }
        // Without wildcards the comparison is plain equality ignoring case.
        if (pattern.indexOf('%') < 0 && pattern.indexOf('_') < 0) {
            return pattern.equalsIgnoreCase(name);
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            // Other characters are quoted so regex metacharacters in names match literally; e.g.
            // "Ord_r%" matches "Order", "Orders" and "ORDERLINES", but not "Ordr", which lacks the
            // character for _.
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        // matches() requires the whole name to fit, as LIKE does; the pattern is compiled again on
        // each call.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(name).matches();
    }
}
