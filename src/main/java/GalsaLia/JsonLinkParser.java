package GalsaLia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Turns a JSON $links or $ref response into rows. The document's root is named "json"; each
 * path (such as /json/value) names the objects, or arrays of objects, that become rows, and
 * each rule maps a field under a path (/json/value/url, or /json/value/[@odata.id] for a
 * name with special characters) to a column. With strict, a body without rows is an error.
 */
public class JsonLinkParser extends LinkParser {

    public JsonLinkParser(ODataSettings settings) {
        super(settings);
    }

    /**
     * The content type of the body.
     */
    public void load(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public void parse() throws ODataException {
        JsonNode root;
        try {
            // A null body is read as empty text instead of failing here.
            root = new ObjectMapper().readTree(this.body == null ? "" : this.body);
        } catch (IOException e) {
            throw new ODataException("InvalidResponse", "The " + this.contentType + " links response is no JSON: " + StringUtils.messageOf(e), e);
        }
        int rows = 0;
        for (Object path : this.paths) {
            JsonNode node = root;
            // Strips "/json" and one slash. "/json/value" gives the step "value". "/json" gives
            // one empty step, which stays at the root.
            String[] steps = path.toString().replaceFirst("^/json/?", "").split("/");
            for (String step : steps) {
                // Once a step is missing the node stays null, and the path adds no rows.
                node = step.isEmpty() || node == null ? node : node.get(step);
            }
            if (node == null) {
                continue;
            }
            // A single object counts as a one-row array.
            for (JsonNode item : node.isArray() ? node : List.of(node)) {
                boolean written = false;
                for (Object rule : this.rules.entrySet()) {
                    Map.Entry entry = (Map.Entry) rule;
                    String key = entry.getKey().toString();
                    // Only rules directly under the path apply. With path "/json/value",
                    // "/json/value/url" matches and "/json/value/a/b" does not.
                    if (key.startsWith(path + "/") && key.indexOf('/', path.toString().length() + 1) < 0) {
                        // Brackets are stripped, so "[@odata.id]" reads the field "@odata.id".
                        String field = key.substring(path.toString().length() + 1).replaceAll("^\\[(.*)\\]$", "$1");
                        JsonNode value = item.get(field);
                        // Only scalars are written. Objects and arrays under a field are skipped.
                        if (value != null && value.isValueNode()) {
                            this.settings.set(entry.getValue().toString(), value.asText());
                            written = true;
                        }
                    }
                }
                // An item that set no column is neither flushed nor counted as a row.
                if (written) {
                    this.settings.flush();
                    rows++;
                }
            }
        }
        // rows counts across all paths, so strict fails only when every path gave nothing.
        this.finish(rows);
    }
}
