/*
 * Turns a service-root or feed response into output rows. receive decodes and stores the body, and
 * read must run after it. In feed mode, read hands the text to RequestOptions. Otherwise it picks
 * a reader by the body's form: XML from a leading '<', JSON otherwise. emit writes a name and an
 * absolute url for each entity set, adds any collected headers and flushes the row.
 */
package GalsaLia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.nio.charset.Charset;
import org.w3c.dom.Element;

/**
 * Reads what the service root (or a FeedURL) returns into rows: the service document's entity
 * sets (name and url, which is relative to the reader's url) or, in feed mode, the feed's
 * entries.
 */
public class EntityReader extends HeaderCollector {

    private boolean single = false;
    private boolean feedMode = false;
    private String body;

    public EntityReader(ODataSettings settings) {
        super(settings);
    }

    /**
     * True: a JSON body without a value collection is one entity (Atom tells by itself).
     */
    public void setSingle(boolean single) {
        this.single = single;
    }

    public void setFeedMode(boolean feedMode) {
        this.feedMode = feedMode;
    }

    @Override
    void receive(byte[] body, String charset) {
        // Charset.forName throws here on an unknown charset name, before any row is read.
        this.body = new String(body, Charset.forName(charset));
    }

    public void read() throws ODataException {
        if (this.body == null) {
            // If receive never ran, read emits no rows and raises nothing.
            return;
        }
        String text = this.body.trim();
        if (this.feedMode) {
            RequestOptions rows = new RequestOptions(this.settings);
            // A singleton needs single set and no quoted "value" anywhere in the text. For
            // example, {"ID":1} with single true is one entity, but a body with "value" even as a
            // property value is read as a collection.
            rows.singleton = this.single && !text.contains("\"value\"");
            rows.setPayload(text);
            rows.process();
            return;
        }
        if (text.startsWith("<")) {
            // The root's children are workspaces, and their collection children are the entity
            // sets. A blank title falls back to the href as the name.
            Element root = Xml.parse(text);
            for (Element workspace : RequestOptions.children(root)) {
                for (Element collection : RequestOptions.children(workspace)) {
                    if (collection.getLocalName().equals("collection")) {
                        String title = collection.getTextContent().trim();
                        this.emit(title.isEmpty() ? collection.getAttribute("href") : title, collection.getAttribute("href"));
                    }
                }
            }
            return;
        }
        try {
            JsonNode root = new ObjectMapper().readTree(text);
            // A "d" root lists EntitySets as bare names, so each name doubles as its relative url.
            // Otherwise each value item carries its own name and url.
            if (root.has("d")) {
                for (JsonNode name : root.get("d").get("EntitySets")) {
                    this.emit(name.asText(), name.asText());
                }
            } else {
                for (JsonNode set : root.get("value")) {
                    this.emit(set.get("name").asText(), set.get("url").asText());
                }
            }
        } catch (IOException | RuntimeException e) {
            // A missing EntitySets or value array makes the loop throw NullPointerException, which
            // is caught as a RuntimeException and reported here.
            throw new ODataException("InvalidResponse", "The service document cannot be read: " + StringUtils.messageOf(e), e);
        }
    }

    private void emit(String name, String href) {
        this.settings.set("name", name);
        this.settings.set("url", href.startsWith("http") ? href : this.url + href);
        this.addHeaders();
        // flush closes the row, so the name, url and header columns set just before belong to one
        // row.
        this.settings.flush();
    }
}
