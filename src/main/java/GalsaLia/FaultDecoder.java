package GalsaLia;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the error text out of the body of a 4xx or 5xx response, fed chunk by chunk. A JSON
 * body gives the message under the error key (an object named "error" or ending in ".error")
 * and its detail key; an XML body the element of the detail key inside the error element; any
 * other body its text.
 */
class FaultDecoder {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String format;
    private final Charset charset;
    private final String errorKey;
    private final String detailKey;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private int status;
    private String faultText = "";

    FaultDecoder(String format, RequestConfig config) throws ODataException {
        this.format = format == null ? "" : format.toLowerCase();
        this.errorKey = StringUtils.orDefault(config.getErrorKey(), "error");
        this.detailKey = StringUtils.orDefault(config.getDetailKey(), "message");
        int index = this.format.indexOf("charset=");
        try {
            this.charset = index < 0 ? StandardCharsets.UTF_8 : Charset.forName(this.format.substring(index + 8).split("[;\\s]")[0].replace("\"", ""));
        } catch (RuntimeException e) {
            throw new ODataException("CoreException", "The error body's charset cannot be read: " + this.format, e);
        }
    }

    /**
     * The error a status gives by itself: 429 and 503 ask the caller to come back later.
     */
    RetryableException decodeStatus(int status) {
        this.status = status;
        if (status == 429 || status == 503) {
            return new RetryableException(String.valueOf(status), status + " " + StringUtils.statusName(status));
        }
        return null;
    }

    /**
     * Takes the next chunk of the body; returns the error, "status: message", once the body
     * holds one.
     */
    RetryableException decodeChunk(byte[] data, int offset, int length) {
        this.body.write(data, offset, length);
        String text = new String(this.body.toByteArray(), this.charset);
        String message = null;
        if (this.format.contains("json")) {
            message = this.fromJson(text);
        } else if (this.format.contains("xml")) {
            message = this.fromXml(text);
        } else {
            this.faultText = text.trim();
        }
        if (message == null) {
            return null;
        }
        this.faultText = message;
        return new RetryableException(String.valueOf(this.status), this.status + ": " + message);
    }

    String getFaultText() {
        return this.faultText;
    }

    private String fromJson(String text) {
        try {
            JsonNode error = this.findError(JSON.readTree(text));
            if (error == null) {
                return null;
            }
            JsonNode detail = error.get(this.detailKey);
            if (detail != null && detail.isObject() && detail.has("value")) {
                detail = detail.get("value");
            }
            return detail == null ? error.toString() : detail.isValueNode() ? detail.asText() : detail.toString();
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    private JsonNode findError(JsonNode node) {
        if (node == null || !node.isObject()) {
            return null;
        }
        for (Iterator<Map.Entry<String, JsonNode>> fields = node.fields(); fields.hasNext(); ) {
            Map.Entry<String, JsonNode> field = fields.next();
            if (field.getKey().equals(this.errorKey) || field.getKey().endsWith("." + this.errorKey)) {
                return field.getValue();
            }
        }
        return null;
    }

    private String fromXml(String text) {
        try {
            Element root = Xml.parse(text);
            Element error = this.errorKey.equals(root.getLocalName()) ? root : child(root, this.errorKey);
            Element detail = error == null ? null : child(error, this.detailKey);
            return detail == null ? (error == null ? null : error.getTextContent().trim()) : detail.getTextContent().trim();
        } catch (ODataException e) {
            return null;
        }
    }

    private static Element child(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        Node node = nodes.getLength() > 0 ? nodes.item(0) : null;
        return (Element) node;
    }
}
