package GalsaLia;

import java.util.List;
import org.w3c.dom.Element;

/**
 * Reads the XML of a SharePoint contextinfo response: paths of element local names, and the
 * values of the selected element's children by position.
 */
public class DigestParser {

    private Element root;
    private Element selected;

    public void load(String xml) throws ODataException {
        this.root = Xml.parse(xml);
        // Each load resets the selection to the root.
        this.selected = this.root;
    }

    public boolean hasPath(String path) {
        return this.find(path) != null;
    }

    public void select(String path) throws ODataException {
        Element element = this.find(path);
        if (element == null) {
            // On failure the previous selection stays.
            throw new ODataException("InvalidResponse", "The response has no " + path + ".");
        }
        this.selected = element;
    }

    /**
     * The text of the selected element's child at the index, or null.
     */
    public String getValue(int index) {
        List<Element> children = RequestOptions.children(this.selected);
        // An index past the last child gives null; a negative one throws.
        return index < children.size() ? children.get(index).getTextContent().trim() : null;
    }

    /**
     * The text of the element at the path, or null.
     */
    String textAt(String path) {
        Element element = this.find(path);
        return element == null ? null : element.getTextContent().trim();
    }

    private Element find(String path) {
        // The leading slash is optional, and the first step must be the root's local name. "/a/b"
        // is a root named a, then its first child named b.
        String[] steps = path.replaceFirst("^/", "").split("/");
        if (this.root == null || !this.root.getLocalName().equals(steps[0])) {
            return null;
        }
        Element node = this.root;
        for (int index = 1; index < steps.length && node != null; index++) {
            Element next = null;
            for (Element child : RequestOptions.children(node)) {
                // Only the first same-named child is followed; later siblings are unreachable.
                if (next == null && child.getLocalName().equals(steps[index])) {
                    next = child;
                }
            }
            node = next;
        }
        return node;
    }
}
