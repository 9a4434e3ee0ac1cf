/*
 * Parses an XML string into a DOM and returns its root element, with namespace awareness enabled.
 */
package GalsaLia;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

/**
 * Parses XML text into its root element, namespace-aware.
 */
final class Xml {

    private Xml() {
    }

    static Element parse(String text) throws ODataException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness the DOM leaves getLocalName null, and callers match
            // elements by local name.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            throw new ODataException("InvalidResponse", "The response is no XML: " + StringUtils.messageOf(e), e);
        }
    }
}
