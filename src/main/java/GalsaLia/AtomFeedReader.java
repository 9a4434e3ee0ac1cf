/*
 * Turns a fetched Atom feed into a ServiceMetadata with one entity set. receive keeps the raw
 * body, and read, called after it, walks the feed's top-level children: the title names the set,
 * and the properties of every entry are merged into one entity type in the namespace Feed.
 * getMetadata stays null until read has run on a body.
 */
package GalsaLia;

import java.nio.charset.StandardCharsets;
import java.util.List;
import org.w3c.dom.Element;

/**
 * Builds service metadata from an Atom feed (FeedURL) where a service has no $metadata: the
 * feed is one entity set, named by its title, whose entity type has the properties of its
 * entries with their m:type (Edm.String when none), keyed by ID or Id where there is one.
 */
public class AtomFeedReader extends HeaderCollector {

    /**
     * Set by receive; read does nothing while it is null.
     */
    private byte[] body;
    private ServiceMetadata metadata;

    public AtomFeedReader(ODataSettings settings) {
        super(settings);
    }

    @Override
    void receive(byte[] body, String charset) {
        this.body = body;
    }

    public void read() throws ODataException {
        if (this.body == null) {
            return;
        }
        // The body is decoded as UTF-8 whatever charset receive was given.
        Element feed = Xml.parse(new String(this.body, StandardCharsets.UTF_8));
        String name = null;
        ServiceMetadata.EntityType type = null;
        for (Element child : RequestOptions.children(feed)) {
            if (child.getLocalName().equals("title")) {
                name = child.getTextContent().trim();
            } else if (child.getLocalName().equals("entry")) {
                // The type is created at the first entry and is named after the title read so far,
                // or Entry when no title has come before it.
                if (type == null) {
                    type = new ServiceMetadata.EntityType("Feed", StringUtils.orDefault(name, "Entry"));
                }
                Element properties = RequestOptions.properties(child);
                for (Element property : properties == null ? List.<Element>of() : RequestOptions.children(properties)) {
                    String propertyName = property.getLocalName();
                    // A property name already on the type is skipped, so the first entry that
                    // carries a property fixes its Edm type; ID or Id becomes a key the first time
                    // it appears.
                    if (type.properties.stream().noneMatch(known -> known.name.equals(propertyName))) {
                        String edmType = property.getAttributeNS(RequestOptions.METADATA, "type");
                        type.properties.add(new ServiceMetadata.Property(propertyName, edmType.isEmpty() ? "Edm.String" : edmType, true));
                        if (propertyName.equals("ID") || propertyName.equals("Id")) {
                            type.keys.add(propertyName);
                        }
                    }
                }
            }
        }
        // With no title, the set takes the last path segment of the collector's URL (a URL ending
        // in /Orders gives Orders); with no URL, Entries.
        if (StringUtils.isNullOrEmpty(name)) {
            String source = StringUtils.orDefault(this.url, "Entries");
            name = source.substring(source.lastIndexOf('/') + 1);
        }
        this.metadata = new ServiceMetadata();
        // A feed with no entries still gets an entity type, with no properties and named after the
        // set.
        if (type == null) {
            type = new ServiceMetadata.EntityType("Feed", name);
        }
        this.metadata.entityTypes.add(type);
        this.metadata.entitySets.add(new ServiceMetadata.EntitySet(name, "Feed." + type.name));
    }

    public ServiceMetadata getMetadata() {
        return this.metadata;
    }
}
