/*
 * Turns a table of ODataProperty values into the body of an insert or update, either as an Atom
 * entry or as a JSON object; the JSON overload is the one that takes excludeType. Both share
 * typeName for the entity's qualified type and bindings for the link setting. Values arrive as
 * text and pass through BodyFormat.format for their Edm type, nested children recurse, and
 * "#Collection(" values are parsed as JSON arrays. Properties are written in Hashtable iteration
 * order. splitEntries is a separate helper that pulls the key parts out of an entity URL.
 */
package GalsaLia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Builds the body of an insert or update: an Atom entry, or a JSON object (OData 4 JSON, or
 * verbose JSON below version 4), from the entity's properties. The entity type is annotated
 * unless excluded; link ("Navigation=url") binds a navigation property to an existing entity.
 */
final class PayloadBuilder {

    /**
     * One shared factory creates every JSON node.
     */
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    private PayloadBuilder() {
    }

    /**
     * An Atom entry; id is the entity's URL when it is updated, title its title when not empty.
     */
    static String build(String id, String link, String title, String namespace, String entityName, Hashtable<String, ODataProperty> properties,
        double version, BodyFormat format, String mode) throws ODataException {
        // From version 4 on, the OASIS namespace URIs are used; below it, the RequestOptions
        // constants.
        String data = version >= 4 ? "http://docs.oasis-open.org/odata/ns/data" : RequestOptions.DATA;
        String metadata = version >= 4 ? "http://docs.oasis-open.org/odata/ns/metadata" : RequestOptions.METADATA;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><entry xmlns=\"").append(RequestOptions.ATOM)
            .append("\" xmlns:d=\"").append(data).append("\" xmlns:m=\"").append(metadata).append("\">");
        // The id is written only for an update, and only when one is given.
        if (mode.equals("update") && !StringUtils.isNullOrEmpty(id)) {
            xml.append("<id>").append(StringUtils.escapeXml(id)).append("</id>");
        }
        if (!StringUtils.isNullOrEmpty(title)) {
            xml.append("<title type=\"text\">").append(StringUtils.escapeXml(title)).append("</title>");
        }
        // Instant.toString gives the current time in ISO 8601 UTC; the author element carries an
        // empty name.
        xml.append("<updated>").append(Instant.now()).append("</updated><author><name/></author>");
        String type = typeName(namespace, entityName);
        if (type != null) {
            // The scheme is the version 4 metadata namespace, or the data namespace plus "/scheme"
            // below version 4.
            xml.append("<category term=\"").append(StringUtils.escapeXml(type)).append("\" scheme=\"").append(version >= 4 ? metadata : data + "/scheme").append("\"/>");
        }
        for (String[] binding : bindings(link)) {
            // Each binding becomes a link whose rel is the data namespace, then "/related/", then
            // the navigation name.
            xml.append("<link rel=\"").append(data).append("/related/").append(StringUtils.escapeXml(binding[0]))
                .append("\" type=\"application/atom+xml;type=entry\" href=\"").append(StringUtils.escapeXml(binding[1])).append("\"/>");
        }
        xml.append("<content type=\"application/xml\"><m:properties>");
        for (ODataProperty property : properties.values()) {
            appendXml(xml, property, format);
        }
        return xml.append("</m:properties></content></entry>").toString();
    }

    private static void appendXml(StringBuilder xml, ODataProperty property, BodyFormat format) throws ODataException {
        // The property name is written unescaped, so it must already be a valid XML name.
        xml.append("<d:").append(property.name);
        // Edm.String and empty types get no m:type. A leading "#" is removed, so "#NS.Address" is
        // written as "NS.Address".
        if (!StringUtils.isNullOrEmpty(property.type) && !property.type.equals("Edm.String")) {
            xml.append(" m:type=\"").append(StringUtils.escapeXml(property.type.startsWith("#") ? property.type.substring(1) : property.type)).append('"');
        }
        // A structured property writes its children recursively, and its own value is ignored.
        if (property.children != null) {
            xml.append('>');
            for (ODataProperty child : property.children.values()) {
                appendXml(xml, child, format);
            }
        } else if (property.value == null) {
            // A null value closes its own tag here, which is why the closing tag below must be
            // skipped.
            xml.append(" m:null=\"true\"/>");
            return;
        } else if (property.type != null && property.type.startsWith("#Collection(")) {
            xml.append('>');
            // Scalar items are written through asText, so "a" appears without JSON quotes; objects
            // and arrays are written as JSON text.
            for (JsonNode item : readArray(property.value)) {
                xml.append("<d:element>").append(StringUtils.escapeXml(item.isValueNode() ? item.asText() : item.toString())).append("</d:element>");
            }
        } else {
            // A custom type passes a null type, so the formatter applies no Edm conversion.
            xml.append('>').append(StringUtils.escapeXml(format.format(property.customType ? null : property.type, property.value)));
        }
        xml.append("</d:").append(property.name).append('>');
    }

    /**
     * A JSON object: OData 4 annotations from version 4 on, verbose JSON (__metadata) below.
     */
    static String build(String id, String link, String title, String namespace, String entityName, Hashtable<String, ODataProperty> properties,
        double version, BodyFormat format, boolean excludeType, String mode) throws ODataException {
        ObjectNode body = NODES.objectNode();
        String type = typeName(namespace, entityName);
        // excludeType suppresses every type annotation, including nested ones and custom-type
        // ones.
        if (type != null && !excludeType) {
            if (version >= 4) {
                body.put("@odata.type", "#" + type);
            } else {
                // Verbose JSON puts the type in a __metadata object.
                body.putObject("__metadata").put("type", type);
            }
        }
        for (ODataProperty property : properties.values()) {
            body.set(property.name, jsonValue(property, format, version, excludeType));
            if (property.customType && !excludeType && version >= 4) {
                body.put(property.name + "@odata.type", "#" + property.type);
            }
        }
        for (String[] binding : bindings(link)) {
            if (version >= 4) {
                body.put(binding[0] + "@odata.bind", binding[1]);
            } else {
                body.putObject(binding[0]).putObject("__metadata").put("uri", binding[1]);
            }
        }
        return body.toString();
    }

    private static JsonNode jsonValue(ODataProperty property, BodyFormat format, double version, boolean excludeType) throws ODataException {
        if (property.children != null) {
            ObjectNode object = NODES.objectNode();
            // Nested objects get a type annotation only from version 4 on, and only when they have
            // a type.
            if (!excludeType && !StringUtils.isNullOrEmpty(property.type) && version >= 4) {
                object.put("@odata.type", "#" + property.type);
            }
            for (ODataProperty child : property.children.values()) {
                object.set(child.name, jsonValue(child, format, version, excludeType));
            }
            return object;
        }
        if (property.value == null) {
            return NODES.nullNode();
        }
        // Custom types are handled as untyped, so their value ends up as a string.
        String type = property.customType ? null : property.type;
        if (type != null && type.startsWith("#Collection(")) {
            // The array is embedded as parsed, without formatting each item.
            return readArray(property.value);
        }
        String text = format.format(type, property.value);
        // Int64 and Decimal values stay strings when the format quotes large numbers.
        boolean large = "Edm.Int64".equals(type) || "Edm.Decimal".equals(type);
        // The "Edm.Int" prefix covers Int16, Int32 and Int64. For example, Edm.Int32 "42" becomes
        // the number 42, while Edm.Int64 "9007199254740993" becomes a string when large numbers
        // are quoted.
        if (type != null && (type.startsWith("Edm.Int") || type.equals("Edm.Byte") || type.equals("Edm.SByte") || type.equals("Edm.Double")
            || type.equals("Edm.Single") || type.equals("Edm.Decimal")) && !(large && format.quotesLargeNumbers())) {
            try {
                return NODES.numberNode(new BigDecimal(text));
            } catch (NumberFormatException e) {
                // Formatted text that BigDecimal cannot parse, such as "NaN", is kept as a string.
                return NODES.textNode(text);
            }
        }
        // Only an exact "true" or "false" becomes a JSON boolean; "1" stays a string.
        if ("Edm.Boolean".equals(type) && (text.equals("true") || text.equals("false"))) {
            return NODES.booleanNode(Boolean.parseBoolean(text));
        }
        return NODES.textNode(text);
    }

    private static ArrayNode readArray(String value) throws ODataException {
        try {
            JsonNode node = new ObjectMapper().readTree(value);
            if (node.isArray()) {
                return (ArrayNode) node;
            }
        } catch (IOException e) {
            // not JSON: reported below
        }
        // Text that is not JSON, or JSON that is not an array, gives an InvalidRequestException.
        throw new InvalidRequestException("The collection value " + value + " is no JSON array.");
    }

    private static String typeName(String namespace, String entityName) {
        if (StringUtils.isNullOrEmpty(entityName)) {
            return null;
        }
        // A type without a namespace is written by its bare name.
        return StringUtils.isNullOrEmpty(namespace) ? entityName : namespace + "." + entityName;
    }

    /**
     * The "Navigation=url" pairs of a link setting, separated by commas.
     */
    private static List<String[]> bindings(String link) {
        List<String[]> result = new ArrayList<>();
        if (!StringUtils.isNullOrEmpty(link)) {
            // Splits on every comma, so a URL that contains a comma is cut there. An item without
            // "=", or starting with "=", is skipped.
            for (String item : link.split(",")) {
                int equals = item.indexOf('=');
                if (equals > 0) {
                    result.add(new String[]{item.substring(0, equals).trim(), item.substring(equals + 1).trim()});
                }
            }
        }
        return result;
    }

    /**
     * The key of an entity URL, as in Products(1) or Lines(Order=1,Item='a'): a plain key as it
     * is, named parts as name=value, string quotes removed.
     */
    static String[] splitEntries(String url) {
        // The last parentheses are used, so "Orders(1)/Lines(Order=1,Item='a')" gives ["Order=1",
        // "Item=a"].
        int open = url.lastIndexOf('(');
        int close = url.lastIndexOf(')');
        // A URL without a key in parentheses gives an empty array.
        if (open < 0 || close < open) {
            return new String[0];
        }
        List<String> entries = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char c : url.substring(open + 1, close).toCharArray()) {
            // Quote characters are dropped and only toggle quoting, so "('a,b')" gives one entry,
            // "a,b".
            if (c == '\'') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                entries.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The last entry is always added, so "()" gives one empty entry.
        entries.add(current.toString().trim());
        return entries.toArray(new String[0]);
    }
}
