/*
 * Turns an EDMX metadata document into a ServiceMetadata and caches it in the connection's
 * session, under a key built from the metadata file path or the service URL. The raw body comes in
 * through the receive override or is read whole by setMetadataFile. getMetadata then prefers, in
 * this order, the result this instance already holds, the session's cached copy unless forceLoad
 * is set, and finally a fresh parse of the body. parse walks the Schema elements twice: first it
 * collects OData 2/3 Associations by qualified name, then it builds entity types, entity sets and
 * imports, so navigation properties can resolve association ends. Association referential
 * constraints are applied last, once every entity type exists.
 */
package GalsaLia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;

/**
 * Reads a service's $metadata (EDMX of OData versions 1 to 4, by local element names) into
 * ServiceMetadata. The parsed metadata is kept in the connection's session per service URL (or
 * metadata file) and reused unless the load is forced.
 */
public class MetadataReader extends HeaderCollector {

    private String version;
    private String format;
    /**
     * When true, getMetadata skips the session copy and parses the body again, and the new result
     * still replaces the cached entry.
     */
    private boolean forceLoad = false;
    /**
     * When set, this path replaces the service URL in the cache key, and it makes finish parse at
     * once.
     */
    private String file;
    /**
     * Raw metadata bytes, always decoded as UTF-8 by getMetadata whatever charset receive was
     * given.
     */
    private byte[] body;
    /**
     * Per-instance result; once set, getMetadata returns it without looking at the session or
     * forceLoad until reset clears it.
     */
    private ServiceMetadata metadata;

    public MetadataReader(ODataSettings settings) {
        super(settings);
    }

    /**
     * The OData version the client asks for ("-1.0" for auto); the EDMX itself tells which
     * version it is.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setForceLoad(boolean forceLoad) {
        this.forceLoad = forceLoad;
    }

    /**
     * Reads the metadata from a local EDMX file instead of the service.
     */
    public void setMetadataFile(String file) throws ODataException {
        this.file = file;
        try {
            // Reads the whole file into memory and replaces any body received before.
            this.body = Files.readAllBytes(Path.of(file));
        } catch (IOException e) {
            // The IOException is wrapped with the code "Metadata", so callers only handle the
            // provider's own exception type.
            throw new ODataException("Metadata", "The metadata file cannot be read: " + StringUtils.messageOf(e), e);
        }
    }

    @Override
    void receive(byte[] body, String charset) {
        // The charset is ignored here, and a second call replaces the body rather than appending
        // to it.
        this.body = body;
    }

    private String cacheKey() {
        // The source is the file path when one is set, else the _odataserviceurl setting with the
        // url setting as its default. For example, the file "meta.xml" gives the key
        // "odata:metadata:meta.xml", so each source gets its own cache entry.
        String source = this.file != null ? this.file : StringUtils.orDefault(this.settings.getString("_odataserviceurl"), this.settings.getString("url"));
        return "odata:metadata:" + source;
    }

    private Session session() {
        // The "connection" setting must hold a PersistentStore; any other object makes this cast
        // throw ClassCastException.
        return ((PersistentStore) this.settings.getObject("connection")).getSession();
    }

    /**
     * The cached metadata unless forced, else the parsed body, which is cached.
     */
    public ServiceMetadata getMetadata() throws ODataException {
        // This check comes before forceLoad, so forcing only has an effect on the first call after
        // construction or after reset.
        if (this.metadata != null) {
            return this.metadata;
        }
        // The session is read even when forceLoad is set; the cached value is then simply not
        // used.
        Object cached = RsbUtil.getSessionValue(this.session(), this.cacheKey());
        if (!this.forceLoad && cached != null) {
            this.metadata = (ServiceMetadata) cached;
        } else if (this.body != null) {
            this.metadata = parse(new String(this.body, StandardCharsets.UTF_8));
            // The fresh result overwrites the session entry, so a forced load also refreshes it
            // for later readers of the same source.
            RsbUtil.setSessionValue(this.session(), this.cacheKey(), this.metadata);
        }
        return this.metadata;
    }

    /**
     * Drops the received body.
     */
    public void clear() {
        // Only the body is dropped; parsed metadata stays, and getMetadata keeps returning it.
        this.body = null;
    }

    /**
     * Ends the load: metadata read from a file is parsed and cached now.
     */
    public void finish() throws ODataException {
        // Only metadata from a file is parsed here; metadata from the service waits for the first
        // getMetadata call.
        if (this.file != null) {
            this.getMetadata();
        }
        // After this, getMetadata can no longer parse; if nothing was parsed, it can only return
        // the session copy or null.
        this.body = null;
    }

    /**
     * Drops what an earlier attempt received or parsed.
     */
    public void reset() {
        this.body = null;
        // The session cache entry is left as it is; only a forced load replaces it.
        this.metadata = null;
    }

    static ServiceMetadata parse(String text) throws ODataException {
        Element root = Xml.parse(text);
        ServiceMetadata result = new ServiceMetadata();
        // Keys are Namespace.Name, the same form that NavigationProperty Relationship attributes
        // use; a duplicate qualified name keeps the later association.
        Map<String, Element> associations = new HashMap<>();
        // Matching is by local name in any namespace and in document order, so Schema elements are
        // found whatever EDMX namespace URI the document uses.
        List<Element> schemas = descendants(root, "Schema");
        for (Element schema : schemas) {
            for (Element association : RequestOptions.children(schema)) {
                if (association.getLocalName().equals("Association")) {
                    associations.put(schema.getAttribute("Namespace") + "." + association.getAttribute("Name"), association);
                }
            }
        }
        // Filled in the same pass that handles containers, so an import only finds a Function or
        // Action that appears before its EntityContainer in document order; otherwise it falls
        // back to its own Parameter children.
        Map<String, Element> operations = new HashMap<>();
        for (Element schema : schemas) {
            String namespace = schema.getAttribute("Namespace");
            for (Element element : RequestOptions.children(schema)) {
                switch (element.getLocalName()) {
                    case "EntityType":
                        // The association map lets OData 2/3 navigation properties resolve their
                        // target type while the entity type is built.
                        result.entityTypes.add(entityType(namespace, element, associations));
                        break;
                    case "Function":
                    case "Action":
                        operations.put(namespace + "." + element.getAttribute("Name"), element);
                        break;
                    case "EntityContainer":
                        for (Element item : RequestOptions.children(element)) {
                            if (item.getLocalName().equals("EntitySet")) {
                                // The EntityType attribute is kept exactly as written, normally a
                                // namespace-qualified name.
                                result.entitySets.add(new ServiceMetadata.EntitySet(item.getAttribute("Name"), item.getAttribute("EntityType")));
                            } else if (item.getLocalName().equals("FunctionImport") || item.getLocalName().equals("ActionImport")) {
                                result.functions.add(function(item, operations));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // This runs after both passes because each constraint must look up its dependent entity
        // type among all parsed types.
        for (Element association : associations.values()) {
            references(result, association);
        }
        return result;
    }

    /**
     * The referential constraint of an OData 2 or 3 association, added to the dependent end's
     * entity type.
     */
    private static void references(ServiceMetadata result, Element association) {
        // Maps each Role to its Type. Only End elements seen before the ReferentialConstraint are
        // in the map, so ends listed after it resolve to null.
        Map<String, String> ends = new HashMap<>();
        for (Element child : RequestOptions.children(association)) {
            if (child.getLocalName().equals("End")) {
                ends.put(child.getAttribute("Role"), child.getAttribute("Type"));
            } else if (child.getLocalName().equals("ReferentialConstraint")) {
                Element principal = null;
                Element dependent = null;
                for (Element side : RequestOptions.children(child)) {
                    if (side.getLocalName().equals("Principal")) {
                        principal = side;
                    } else if (side.getLocalName().equals("Dependent")) {
                        dependent = side;
                    }
                }
                // The dependent end's type gets the references. A missing Principal or Dependent,
                // or an unknown type, skips the constraint silently.
                ServiceMetadata.EntityType type = principal == null || dependent == null ? null : result.findEntityType(ends.get(dependent.getAttribute("Role")));
                if (type != null) {
                    List<Element> targets = RequestOptions.children(principal);
                    List<Element> properties = RequestOptions.children(dependent);
                    // PropertyRefs are paired by position, and extra refs on the longer side are
                    // dropped. For example, principal Id, Region with dependent OrderId,
                    // OrderRegion gives OrderId to Id and OrderRegion to Region.
                    for (int index = 0; index < properties.size() && index < targets.size(); index++) {
                        // Each Reference holds the dependent property, the principal end's type
                        // and the principal property.
                        type.references.add(new ServiceMetadata.Reference(properties.get(index).getAttribute("Name"),
                            ends.get(principal.getAttribute("Role")), targets.get(index).getAttribute("Name")));
                    }
                }
            }
        }
    }

    private static ServiceMetadata.EntityType entityType(String namespace, Element element, Map<String, Element> associations) {
        // The Name is kept unqualified, and the namespace is stored beside it.
        ServiceMetadata.EntityType type = new ServiceMetadata.EntityType(namespace, element.getAttribute("Name"));
        for (Element child : RequestOptions.children(element)) {
            switch (child.getLocalName()) {
                case "Key":
                    for (Element ref : RequestOptions.children(child)) {
                        // Key property names are taken from the PropertyRef children, in document
                        // order.
                        type.keys.add(ref.getAttribute("Name"));
                    }
                    break;
                case "Property":
                    type.properties.add(property(child));
                    break;
                case "NavigationProperty":
                    ServiceMetadata.Navigation navigation = navigation(child, associations);
                    type.navigation.add(navigation);
                    // OData 4 nests constraints inside the NavigationProperty: Property is on this
                    // type and ReferencedProperty is on the navigation target.
                    for (Element constraint : RequestOptions.children(child)) {
                        if (constraint.getLocalName().equals("ReferentialConstraint")) {
                            // If the navigation target could not be resolved, the reference
                            // carries a null target type.
                            type.references.add(new ServiceMetadata.Reference(constraint.getAttribute("Property"), navigation.targetType,
                                constraint.getAttribute("ReferencedProperty")));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return type;
    }

    static ServiceMetadata.Property property(Element element) {
        // A DOM getAttribute returns an empty string when the attribute is absent, so a property
        // counts as nullable unless Nullable is exactly "false".
        ServiceMetadata.Property property = new ServiceMetadata.Property(element.getAttribute("Name"), element.getAttribute("Type"),
            !"false".equals(element.getAttribute("Nullable")));
        // 0 is the fallback passed to parseIntOr for these facets.
        property.maxLength = StringUtils.parseIntOr(element.getAttribute("MaxLength"), 0);
        property.precision = StringUtils.parseIntOr(element.getAttribute("Precision"), 0);
        property.scale = StringUtils.parseIntOr(element.getAttribute("Scale"), 0);
        return property;
    }

    /**
     * OData 4 names the target type; earlier versions name an association and its ends.
     */
    private static ServiceMetadata.Navigation navigation(Element element, Map<String, Element> associations) {
        String name = element.getAttribute("Name");
        // Only OData 4 navigation properties carry Type; earlier versions go through Relationship
        // and ToRole.
        if (element.hasAttribute("Type")) {
            String type = element.getAttribute("Type");
            boolean collection = type.startsWith("Collection(");
            // 11 is the length of "Collection(", so "Collection(NS.Order)" gives the target
            // "NS.Order" with collection true.
            return new ServiceMetadata.Navigation(name, collection ? type.substring(11, type.length() - 1) : type, collection);
        }
        // Relationship is a qualified association name, matched against the keys built in parse.
        Element association = associations.get(element.getAttribute("Relationship"));
        if (association != null) {
            for (Element end : RequestOptions.children(association)) {
                if (end.getLocalName().equals("End") && end.getAttribute("Role").equals(element.getAttribute("ToRole"))) {
                    // Multiplicity "*" marks a collection; "1" or "0..1" gives a single entity.
                    return new ServiceMetadata.Navigation(name, end.getAttribute("Type"), end.getAttribute("Multiplicity").equals("*"));
                }
            }
        }
        // An unresolved navigation keeps its name, with a null target and no collection flag.
        return new ServiceMetadata.Navigation(name, null, false);
    }

    /**
     * A function or action import, with the parameters of its operation (OData 4) or of itself
     * (earlier versions).
     */
    private static ServiceMetadata.Function function(Element item, Map<String, Element> operations) {
        // The import names its operation in an Action or Function attribute. When that name is not
        // in the map, the import element itself is used, which suits OData 2/3 FunctionImports
        // that nest their own Parameters.
        Element operation = operations.getOrDefault(item.getAttribute(item.hasAttribute("Action") ? "Action" : "Function"), item);
        ServiceMetadata.Function function = new ServiceMetadata.Function(item.getAttribute("Name"));
        for (Element child : RequestOptions.children(operation)) {
            if (child.getLocalName().equals("Parameter")) {
                // Parameters are read like properties, so they get the same Nullable and facet
                // handling.
                function.parameters.add(property(child));
            }
        }
        return function;
    }

    private static List<Element> descendants(Element root, String localName) {
        List<Element> found = new ArrayList<>();
        // The wildcard namespace matches the local name under every namespace, across the whole
        // subtree, in document order.
        org.w3c.dom.NodeList nodes = root.getElementsByTagNameNS("*", localName);
        for (int index = 0; index < nodes.getLength(); index++) {
            found.add((Element) nodes.item(index));
        }
        return found;
    }
}
