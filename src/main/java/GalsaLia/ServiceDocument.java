package GalsaLia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;

/**
 * An OData service document, read for its context URL (@odata.context, or odata.metadata in
 * OData 3 JSON), which names the service's $metadata.
 */
public class ServiceDocument {

    private String context;

    void load(String body) throws ODataException {
        // A body that is not JSON becomes an ODataException carrying the parse message.
        try {
            JsonNode root = new ObjectMapper().readTree(body);
            // "@odata.context" is preferred. If neither field is present, the context is null
            // without an error.
            JsonNode value = root.has("@odata.context") ? root.get("@odata.context") : root.get("odata.metadata");
            this.context = value == null ? null : value.asText();
        } catch (IOException e) {
            throw new ODataException("ServiceDocument", "The service document cannot be read: " + StringUtils.messageOf(e), e);
        }
    }

    String getContext() {
        return this.context;
    }
}
