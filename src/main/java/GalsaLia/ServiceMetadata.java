package GalsaLia;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * What an OData service's $metadata describes: its entity sets, the entity types they hold
 * (properties with their Edm types, nullability and sizes, keys, navigation properties and the
 * referential constraints of their properties), and its function imports and actions with their parameters.
 */
public class ServiceMetadata {

    /**
     * Filled in the order read; lookups scan these lists in that order.
     */
    final List<EntitySet> entitySets = new ArrayList<>();
    final List<EntityType> entityTypes = new ArrayList<>();
    final List<Function> functions = new ArrayList<>();

    /**
     * The entity type of a qualified ("Namespace.Name") or simple name, or null.
     */
    EntityType findEntityType(String name) {
        for (EntityType type : this.entityTypes) {
            // For example, "Model.Customer" matches namespace Model, name Customer. The first
            // match wins, so a simple name shared by two namespaces finds the one listed first.
            if (type.name.equals(name) || (type.namespace + "." + type.name).equals(name)) {
                return type;
            }
        }
        return null;
    }

    static class EntitySet {
        final String name;
        /**
         * The type's name as written, resolved through findEntityType.
         */
        final String entityType;

        EntitySet(String name, String entityType) {
            this.name = name;
            this.entityType = entityType;
        }
    }

    static class EntityType {
        final String namespace;
        final String name;
        final List<Property> properties = new ArrayList<>();
        /**
         * Names of key properties.
         */
        final List<String> keys = new ArrayList<>();
        final List<Navigation> navigation = new ArrayList<>();
        final List<Reference> references = new ArrayList<>();

        EntityType(String namespace, String name) {
            this.namespace = namespace;
            this.name = name;
        }
    }

    /**
     * A property of an entity type, or a parameter of a function.
     */
    static class Property {
        final String name;
        final String type;
        final boolean nullable;
        /**
         * Each stays 0 unless set.
         */
        int maxLength;
        int precision;
        int scale;

        Property(String name, String type, boolean nullable) {
            this.name = name;
            this.type = type;
            this.nullable = nullable;
        }

        /**
         * The java.sql.Types code of the Edm type; other types (complex, enum, collections) are
         * read as text.
         */
        int sqlType() {
            // type must not be null, since a switch on a null String throws NullPointerException.
            switch (this.type) {
                case "Edm.Int16":
                    return Types.SMALLINT;
                case "Edm.Int32":
                    return Types.INTEGER;
                case "Edm.Int64":
                    return Types.BIGINT;
                case "Edm.Byte":
                case "Edm.SByte":
                    return Types.TINYINT;
                case "Edm.Decimal":
                    return Types.DECIMAL;
                case "Edm.Double":
                    return Types.DOUBLE;
                case "Edm.Single":
                    return Types.REAL;
                case "Edm.Boolean":
                    return Types.BOOLEAN;
                case "Edm.DateTime":
                case "Edm.DateTimeOffset":
                    return Types.TIMESTAMP;
                case "Edm.Date":
                    return Types.DATE;
                case "Edm.Time":
                case "Edm.TimeOfDay":
                    return Types.TIME;
                case "Edm.Binary":
                    return Types.VARBINARY;
                default:
                    // Covers Edm.String, Edm.Guid and any type name not listed above.
                    return Types.VARCHAR;
            }
        }
    }

    static class Navigation {
        final String name;
        final String targetType;
        final boolean collection;

        Navigation(String name, String targetType, boolean collection) {
            this.name = name;
            this.targetType = targetType;
            this.collection = collection;
        }
    }

    /**
     * A referential constraint: a property of the entity type that refers to a property of the
     * target entity type.
     */
    static class Reference {
        final String property;
        final String targetType;
        final String targetProperty;

        Reference(String property, String targetType, String targetProperty) {
            this.property = property;
            this.targetType = targetType;
            this.targetProperty = targetProperty;
        }
    }

    /**
     * A function import or action, with its parameters.
     */
    static class Function {
        final String name;
        /**
         * Parameters reuse Property, so sqlType applies to them too.
         */
        final List<Property> parameters = new ArrayList<>();

        Function(String name) {
            this.name = name;
        }
    }
}
