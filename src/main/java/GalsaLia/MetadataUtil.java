package GalsaLia;

import java.sql.Types;

/**
 * Names used in metadata: script types of SQL types, reference and foreign-key names.
 */
final class MetadataUtil {

    /**
     * One shared empty array for results with no foreign keys.
     */
    static final ForeignKeyInfo[] EMPTY_FOREIGN_KEYS = new ForeignKeyInfo[0];

    private MetadataUtil() {
    }

    /**
     * The script (xs:) type name of a java.sql.Types code.
     */
    static String getTypeName(int sqlType) {
        // TINYINT and SMALLINT widen to int; every code not listed, character types included, maps
        // to string.
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return "int";
            case Types.BIGINT:
                return "long";
            case Types.FLOAT:
            case Types.REAL:
                return "float";
            case Types.DOUBLE:
                return "double";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "decimal";
            case Types.BOOLEAN:
            case Types.BIT:
                return "boolean";
            case Types.DATE:
                return "date";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "datetime";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "binary";
            default:
                return "string";
        }
    }

    /**
     * The referenced column as catalog.schema.table.column, leaving out the parts not set.
     */
    static String buildReferenceName(String catalog, String schema, String table, String column) {
        StringBuilder name = new StringBuilder();
        for (String part : new String[]{catalog, schema, table, column}) {
            if (!StringUtils.isNullOrEmpty(part)) {
                // A separator goes only between parts that are present: (null, "dbo", "Orders",
                // "ID") gives "dbo.Orders.ID".
                name.append(name.length() > 0 ? "." : "").append(part);
            }
        }
        return name.toString();
    }

    /**
     * The name of an unnamed foreign key: FK_ followed by the referencing table and column and
     * the referenced table and column.
     */
    static String buildForeignKeyName(ColumnDescriptor column, String catalog, String schema, String table, String refColumn) {
        // Catalog and schema are left out of the name: Items.OrderID referencing Orders.ID gives
        // "FK_Items_OrderID_Orders_ID".
        return "FK_" + column.getTable() + "_" + column.getName() + "_" + table + "_" + refColumn;
    }
}
