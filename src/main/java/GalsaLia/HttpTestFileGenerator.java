package GalsaLia;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Records HTTP exchanges into an HTTP test file (GenerateHTTPTestFile), which OfflineTransport
 * replays when the file is set as HTTPTestFile. Each exchange is written as:
 *
 * <pre>
 * REQUEST method url
 * request header lines
 * BODY length
 * body
 * RESPONSE status line
 * response header lines
 * BODY length
 * body
 * END
 * </pre>
 *
 * where each body is its bytes, or their Base64 text when the parameters say ByteData=true, and
 * length counts what follows on the next line.
 */
public class HttpTestFileGenerator {

    private final String path;
    private final boolean byteData;

    private HttpTestFileGenerator(String path, boolean byteData) {
        this.path = path;
        this.byteData = byteData;
    }

    /**
     * A recorder into the file; params may hold "ByteData=true".
     */
    static HttpTestFileGenerator create(String path, String params) {
        // Case and spaces are ignored, so "ByteData = TRUE" counts. The match is a substring test.
        boolean byteData = params != null && params.toLowerCase().replace(" ", "").contains("bytedata=true");
        return new HttpTestFileGenerator(path, byteData);
    }

    /**
     * Appends one exchange; sentHeaders starts with the request line.
     */
    synchronized void write(String url, String sentHeaders, byte[] requestBody, String responseLine, String responseHeaders,
        byte[] responseBody) throws IOException {
        // Splits at the first CRLF. "GET /x HTTP/1.1\r\nHost: h" gives method "GET", and "Host: h"
        // becomes the header lines.
        String[] sent = sentHeaders.split("\r\n", 2);
        String method = sent[0].split(" ")[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        text(out, "REQUEST " + method + " " + url + "\n" + (sent.length > 1 ? sent[1].replace("\r\n", "\n") : ""));
        this.body(out, requestBody);
        text(out, "RESPONSE " + responseLine + "\n" + responseHeaders.replace("\r\n", "\n"));
        this.body(out, responseBody);
        text(out, "END\n");
        // The whole exchange is built in memory first and appended in one write. The synchronized
        // method keeps calls on this generator from interleaving.
        try (OutputStream file = new FileOutputStream(this.path, true)) {
            out.writeTo(file);
        }
    }

    private void body(ByteArrayOutputStream out, byte[] body) {
        // Base64 makes the body longer: 3 bytes become 4 characters.
        byte[] data = this.byteData ? Base64.getEncoder().encode(body) : body;
        // The length counts the bytes actually written, after any Base64. The newline after the
        // body is not counted.
        text(out, "BODY " + data.length + "\n");
        out.writeBytes(data);
        text(out, "\n");
    }

    private static void text(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }
}
