package GalsaLia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;

/**
 * Reads the message of an OData error body (JSON or XML) along its code and message paths,
 * such as /error/message. The root may also be named odata.error; a message object gives its
 * value. Returns "" when the body is no error.
 */
final class ErrorParser {

    private ErrorParser() {
    }

    static String parse(String body, String format, String defaultCode, String defaultMessage, String codePath, String messagePath, Object options) {
        // A null or blank body gives "", as does a body without the path.
        String text = body == null ? "" : body.trim();
        if (text.isEmpty()) {
            return "";
        }
        // Only the message path is read: "/error/message" becomes ["error", "message"].
        String[] path = messagePath.replaceFirst("^/", "").split("/");
        // XML when the format says so, or with no format and a leading '<'; any other format
        // parses as JSON.
        boolean xml = "XML".equalsIgnoreCase(format) || (StringUtils.isNullOrEmpty(format) && text.startsWith("<"));
        return xml ? fromXml(text, messagePath) : fromJson(text, path);
    }

    private static String fromJson(String text, String[] path) {
        try {
            JsonNode node = new ObjectMapper().readTree(text);
            for (String step : path) {
                JsonNode next = node.get(step);
                if (next == null) {
                    // Each step also tries the "odata." prefix, e.g. "odata.error" for "error".
                    next = node.get("odata." + step);
                }
                if (next == null) {
                    return "";
                }
                node = next;
            }
            // {"error":{"message":{"lang":"en","value":"Bad"}}} gives "Bad".
            if (node.isObject() && node.has("value")) {
                node = node.get("value");
            }
            // An array or other object comes back as its JSON text.
            return node.isValueNode() ? node.asText() : node.toString();
        } catch (IOException e) {
            return "";
        }
    }

    private static String fromXml(String text, String messagePath) {
        try {
            DigestParser parser = new DigestParser();
            parser.load(text);
            // The path's first step must name the XML root.
            return StringUtils.orDefault(parser.textAt(messagePath), "");
        } catch (ODataException e) {
            return "";
        }
    }
}
