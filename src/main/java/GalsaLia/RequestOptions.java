/*
 * Parses a response text into rows and hands each row on through the settings it shares with
 * HeaderCollector. receive decodes the body and calls process, which picks the Atom path
 * (fromAtom, atomRow, properties, xmlValue, children) or the JSON path (fromJson, jsonRow,
 * valueText). Each row is built as an insertion-ordered map of strings. The public flags,
 * collectionFormat and pushOnNavigation are read during process, so they must be set before it
 * runs. For each row, process copies every pair into the settings, then calls addHeaders, then
 * flushes.
 */
package GalsaLia;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns an OData response into output rows: a collection gives a row per entity, an entity or
 * singleton one row. It reads OData 4 JSON, verbose JSON (OData 2 and 3) and Atom feeds and
 * entries. Each row holds the entity's properties (structured values as JSON text; collections
 * as JSON, or comma-separated with collectionformat "csv"), entry:entry_id and
 * entry:entry_etag, and, when the response has them, feed:count and feed:nextlink. With
 * pushOnNavigation naming an expanded navigation property, its entities become the rows.
 */
public class RequestOptions extends HeaderCollector {

    static final String ATOM = "http://www.w3.org/2005/Atom";
    static final String DATA = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    /**
     * Namespace of the m: attributes read below: etag on an Atom entry and null on a property.
     */
    static final String METADATA = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";

    /**
     * With idRequest or singleton true, fromJson does not unwrap a top-level "value" array, so the
     * whole root becomes one entity row.
     */
    public boolean idRequest = false;
    public boolean singleton = false;
    /**
     * Compared exactly with "csv"; any other value keeps arrays as JSON text.
     */
    public String collectionFormat = "json";
    /**
     * Name of a property looked up on each JSON entity; only the JSON path reads it, and null
     * keeps the entities themselves as rows.
     */
    public String pushOnNavigation;

    private String format = "";
    private String payload;

    public RequestOptions(ODataSettings settings) {
        super(settings);
    }

    /**
     * "XML", "JSON", or "" to tell from the payload.
     */
    public void setFormat(String format) {
        // Upper-casing lets "xml" match the check in process.
        this.format = format == null ? "" : format.toUpperCase();
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    void receive(byte[] body, String charset) throws ODataException {
        // An unknown charset name makes Charset.forName throw an unchecked exception, not an
        // ODataException.
        this.payload = new String(body, Charset.forName(charset));
        this.process();
    }

    /**
     * Emits the rows of the payload.
     */
    public void process() throws ODataException {
        // A null or whitespace-only payload gives no rows and no flush.
        String text = this.payload == null ? "" : this.payload.trim();
        if (text.isEmpty()) {
            return;
        }
        // With format "", a text starting with "<feed" goes to fromAtom and one starting with "{"
        // goes to fromJson; any format other than XML means JSON.
        boolean xml = this.format.equals("XML") || (this.format.isEmpty() && text.startsWith("<"));
        List<Map<String, String>> rows = xml ? this.fromAtom(text) : this.fromJson(text);
        for (Map<String, String> row : rows) {
            // The row's pairs go in before addHeaders, so the headers join the same row that flush
            // emits.
            row.forEach(this.settings::set);
            this.addHeaders();
            this.settings.flush();
        }
    }

    private List<Map<String, String>> fromJson(String text) throws ODataException {
        JsonNode root;
        try {
            // Decimals are read as BigDecimal, so a value such as 1.10 keeps its digits as written
            // instead of being rounded to a double.
            root = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).readTree(text);
        } catch (IOException e) {
            throw new ODataException("InvalidResponse", "The response is no JSON: " + StringUtils.messageOf(e), e);
        }
        String count = null;
        String next = null;
        JsonNode entities = root;
        // Verbose JSON: d holds either a results array with __count and __next, or the entity
        // itself; {"d":{"ID":1}} gives one row.
        if (root.has("d")) {
            JsonNode d = root.get("d");
            count = text(d.get("__count"));
            next = text(d.get("__next"));
            entities = d.has("results") && d.get("results").isArray() ? d.get("results") : d;
        } else if (!this.singleton && !this.idRequest && root.has("value") && root.get("value").isArray()) {
            count = text(root.has("@odata.count") ? root.get("@odata.count") : root.get("odata.count"));
            next = text(root.has("@odata.nextLink") ? root.get("@odata.nextLink") : root.get("odata.nextLink"));
            entities = root.get("value");
        }
        List<Map<String, String>> rows = new ArrayList<>();
        // A lone entity is wrapped in a one-element list so both cases share the loop.
        for (JsonNode entity : entities.isArray() ? entities : List.of(entities)) {
            // Verbose JSON wraps an expanded collection in results. An array then gives one row
            // per item, an object gives one row, and an absent property leaves the entity as the
            // row.
            JsonNode pushed = this.pushOnNavigation == null ? null : entity.get(this.pushOnNavigation);
            if (pushed != null && pushed.has("results")) {
                pushed = pushed.get("results");
            }
            for (JsonNode item : pushed == null ? List.of(entity) : pushed.isArray() ? pushed : List.of(pushed)) {
                Map<String, String> row = this.jsonRow(item);
                // Count and next link are copied onto every row, pushed rows included.
                putIfSet(row, "feed:count", count);
                putIfSet(row, "feed:nextlink", next);
                rows.add(row);
            }
        }
        return rows;
    }

    private Map<String, String> jsonRow(JsonNode entity) {
        Map<String, String> row = new LinkedHashMap<>();
        // A primitive item, such as a string in a value array, becomes a single "value" column.
        if (!entity.isObject()) {
            row.put("value", entity.asText());
            return row;
        }
        JsonNode metadata = entity.get("__metadata");
        if (metadata != null) {
            putIfSet(row, "entry:entry_id", text(metadata.has("id") ? metadata.get("id") : metadata.get("uri")));
            putIfSet(row, "entry:entry_etag", text(metadata.get("etag")));
        }
        // These come after __metadata, so an OData 3 or 4 annotation overwrites the verbose id or
        // etag; putIfSet keeps the earlier value when the annotation is absent.
        putIfSet(row, "entry:entry_id", text(entity.has("@odata.id") ? entity.get("@odata.id") : entity.get("odata.id")));
        putIfSet(row, "entry:entry_etag", text(entity.has("@odata.etag") ? entity.get("@odata.etag") : entity.get("odata.etag")));
        for (Iterator<Map.Entry<String, JsonNode>> fields = entity.fields(); fields.hasNext(); ) {
            Map.Entry<String, JsonNode> field = fields.next();
            String name = field.getKey();
            JsonNode value = field.getValue();
            if (name.startsWith("@") || name.startsWith("odata.") || name.contains("@odata.") || name.equals("__metadata")
                || (value.isObject() && value.has("__deferred"))) {
                continue;
            }
            row.put(name, this.valueText(value));
        }
        return row;
    }

    private String valueText(JsonNode value) {
        // JSON null puts the key with a null value, unlike the putIfSet columns.
        if (value.isNull()) {
            return null;
        }
        if (value.isValueNode()) {
            return value.asText();
        }
        // With csv, [1,"a",{"x":2}] becomes 1,a,{"x":2} and an empty array becomes ""; otherwise
        // the compact JSON ["a","b"] is kept.
        if (value.isArray() && "csv".equals(this.collectionFormat)) {
            List<String> items = new ArrayList<>();
            value.forEach(item -> items.add(item.isValueNode() ? item.asText() : item.toString()));
            return String.join(",", items);
        }
        return value.toString();
    }

    private List<Map<String, String>> fromAtom(String text) throws ODataException {
        Element root = Xml.parse(text);
        List<Map<String, String>> rows = new ArrayList<>();
        // A lone entry document gives one row without feed:count or feed:nextlink.
        if (root.getLocalName().equals("entry")) {
            rows.add(atomRow(root));
            return rows;
        }
        String count = null;
        String next = null;
        // A first pass over the feed's direct children finds the count and next link before any
        // row is built; only local names are compared, and a later count replaces an earlier one.
        for (Element child : children(root)) {
            if (child.getLocalName().equals("count")) {
                count = child.getTextContent().trim();
            } else if (child.getLocalName().equals("link") && "next".equals(child.getAttribute("rel"))) {
                next = child.getAttribute("href");
            }
        }
        for (Element entry : children(root)) {
            if (entry.getLocalName().equals("entry")) {
                Map<String, String> row = atomRow(entry);
                putIfSet(row, "feed:count", count);
                putIfSet(row, "feed:nextlink", next);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The row of an Atom entry: its id and etag, then its m:properties.
     */
    static Map<String, String> atomRow(Element entry) {
        Map<String, String> row = new LinkedHashMap<>();
        // Each direct id child is read, so the last one wins.
        for (Element child : children(entry)) {
            if (child.getLocalName().equals("id")) {
                row.put("entry:entry_id", child.getTextContent().trim());
            }
        }
        putIfSet(row, "entry:entry_etag", entry.hasAttributeNS(METADATA, "etag") ? entry.getAttributeNS(METADATA, "etag") : null);
        Element properties = properties(entry);
        if (properties != null) {
            for (Element property : children(properties)) {
                // The property's local name becomes the column without its prefix; m:null="true"
                // gives a null value.
                row.put(property.getLocalName(), "true".equals(property.getAttributeNS(METADATA, "null")) ? null : xmlValue(property));
            }
        }
        return row;
    }

    /**
     * The m:properties of an entry, in its content or, for media entries, beside it.
     */
    static Element properties(Element entry) {
        // Returns the first match in document order, either a direct properties child or one
        // inside content.
        for (Element child : children(entry)) {
            if (child.getLocalName().equals("properties")) {
                return child;
            }
            if (child.getLocalName().equals("content")) {
                for (Element inner : children(child)) {
                    if (inner.getLocalName().equals("properties")) {
                        return inner;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A property's text, or for a structured value its parts as a JSON object or array.
     */
    static String xmlValue(Element property) {
        // A leaf property gives its text content untrimmed.
        List<Element> parts = children(property);
        if (parts.isEmpty()) {
            return property.getTextContent();
        }
        ObjectMapper json = new ObjectMapper();
        // If every part is named element, the result is an array: two element parts holding a and
        // b give ["a","b"]. Otherwise it is an object keyed by local name, where a repeated name
        // keeps its last text and nested parts flatten to their joined text.
        boolean list = parts.stream().allMatch(part -> part.getLocalName().equals("element"));
        if (list) {
            ArrayNode array = json.createArrayNode();
            parts.forEach(part -> array.add(part.getTextContent()));
            return array.toString();
        }
        ObjectNode object = json.createObjectNode();
        parts.forEach(part -> object.put(part.getLocalName(), part.getTextContent()));
        return object.toString();
    }

    static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        // Only element nodes count; text, whitespace and comment nodes between them are skipped.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    private static String text(JsonNode node) {
        // An absent key and a JSON null both give null, so putIfSet leaves the column out; a
        // numeric __count such as 2 becomes "2".
        return node == null || node.isNull() ? null : node.asText();
    }

    private static void putIfSet(Map<String, String> row, String name, String value) {
        if (value != null) {
            row.put(name, value);
        }
    }
}
