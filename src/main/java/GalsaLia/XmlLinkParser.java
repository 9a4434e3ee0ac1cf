package GalsaLia;

import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;

/**
 * Turns an XML $links or $ref response into rows. Each path (such as /links/uri or /ref, by
 * local element names from the root) names the elements that become rows; a rule maps the
 * element at a path to a column by its text (/links/uri) or by an attribute (/ref@id). With
 * strict, a body without rows is an error.
 */
public class XmlLinkParser extends LinkParser {

    public XmlLinkParser(ODataSettings settings) {
        super(settings);
    }

    /**
     * The content type of the body.
     */
    public void setContent(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public void parse() throws ODataException {
        // A null body is parsed as empty text, which Xml.parse rejects as not XML.
        Element root = Xml.parse(this.body == null ? "" : this.body);
        int rows = 0;
        for (Object item : this.paths) {
            String path = item.toString();
            // The leading slash is dropped, so /links/uri gives the steps links and uri.
            String[] steps = path.replaceFirst("^/", "").split("/");
            // The first step must name the root itself; otherwise this path selects nothing.
            List<Element> level = root.getLocalName().equals(steps[0]) ? List.of(root) : List.of();
            for (int index = 1; index < steps.length; index++) {
                List<Element> next = new ArrayList<>();
                for (Element element : level) {
                    for (Element child : RequestOptions.children(element)) {
                        if (child.getLocalName().equals(steps[index])) {
                            next.add(child);
                        }
                    }
                }
                level = next;
            }
            for (Element element : level) {
                boolean written = false;
                for (Object key : this.rules.keySet()) {
                    String rule = key.toString();
                    // A rule equal to the path takes the element's trimmed text. A rule of the
                    // form path@name takes that attribute; a missing attribute reads as an empty
                    // string and is skipped.
                    String value = rule.equals(path) ? element.getTextContent().trim()
                        : rule.startsWith(path + "@") ? element.getAttribute(rule.substring(path.length() + 1)) : null;
                    if (!StringUtils.isNullOrEmpty(value)) {
                        this.settings.set(this.rules.get(key).toString(), value);
                        written = true;
                    }
                }
                // A row is flushed only when at least one rule wrote a non-empty value, so empty
                // elements add no row.
                if (written) {
                    this.settings.flush();
                    rows++;
                }
            }
        }
        // The count covers all paths together; with strict, zero is an error.
        this.finish(rows);
    }
}
