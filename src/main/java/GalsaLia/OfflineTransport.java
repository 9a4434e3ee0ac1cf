/*
 * Serves requests from a recorded file instead of the network. The file is read and parsed on the
 * first send and kept until reset or close. send replays the matching exchange through the
 * TimeoutHandler callbacks in the order a live transfer would raise them: request headers, request
 * bytes in phase 0, status, response headers and cookies, then response bytes in phase 1. Each
 * record is a request line, header lines, a "BODY n" line followed by n bytes, a "RESPONSE" line,
 * headers, a body and one closing line.
 */
package GalsaLia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Replays exchanges from the HTTP test file (HTTPTestFile) that HttpTestFileGenerator wrote,
 * instead of going on the wire: the first recorded exchange with the request's method and URL
 * (else its URL) is raised into the session as if it came from the server. Recorded headers
 * carry the HttpOfflineTestRequestHeaders: or HttpOfflineTestResponseHeaders: prefix.
 */
class OfflineTransport {

    private final RequestConfig config;
    private final boolean byteData;
    private List<Exchange> exchanges;

    OfflineTransport(RequestConfig config) {
        this.config = config;
        // When set, the bodies stored in the file are Base64 text that is decoded as it is read;
        // only an HttpConfig can turn this on.
        this.byteData = config instanceof HttpConfig && ((HttpConfig) config).isHttpTestFileByteData();
    }

    /**
     * Forgets the loaded file; the next send reads it again.
     */
    void reset() {
        this.exchanges = null;
    }

    void close() {
        this.exchanges = null;
    }

    void send(TimeoutHandler events, String method, Object body) throws ODataException {
        // The lookup uses the configured endpoint, not the test file path.
        Exchange exchange = this.find(method, this.config.getEndpoint());
        // A String body is encoded with the configured charset, and a byte array is passed as it
        // is; the body is only echoed as progress.
        byte[] sent = body instanceof byte[] ? (byte[]) body : StringUtils.toBytes((String) body, this.config.getCharset());
        for (String[] header : exchange.requestHeaders) {
            // Recorded request headers are raised as response headers with a prefix, so listeners
            // can tell them apart from real response headers.
            events.onResponseHeader("HttpOfflineTestRequestHeaders:" + header[0], header[1]);
        }
        events.onPhase(0);
        if (sent != null && sent.length > 0) {
            // An empty body raises no byte event, but the phase still begins and completes.
            events.onBytes(0, sent.length, sent.length, sent);
        }
        events.onPhaseComplete(0);
        String[] status = exchange.responseLine.split(" ", 3);
        // "HTTP/1.1 200 OK" gives version "1.1", code 200 and text "OK". A line without reason
        // text gives "", and a non-numeric code throws NumberFormatException.
        events.onResponseCode(status[0].substring(status[0].indexOf('/') + 1), Integer.parseInt(status[1]), status.length > 2 ? status[2] : "");
        for (String[] header : exchange.responseHeaders) {
            events.onResponseHeader("HttpOfflineTestResponseHeaders:" + header[0], header[1]);
            if (header[0].equalsIgnoreCase("Set-Cookie")) {
                // Set-Cookie headers are also raised as cookie events, as a live response would
                // raise them.
                ConnectionHandle.raiseCookie(events, header[1]);
            }
        }
        events.onPhase(1);
        if (exchange.responseBody.length > 0) {
            events.onBytes(1, exchange.responseBody.length, exchange.responseBody.length, exchange.responseBody);
        }
        events.onPhaseComplete(1);
    }

    private Exchange find(String method, String url) throws ODataException {
        if (this.exchanges == null) {
            this.exchanges = this.load();
        }
        for (Exchange exchange : this.exchanges) {
            // An exact match needs the same method, ignoring case, and the same URL. If there is
            // none, the first exchange with that URL is used whatever its method, so a PATCH can
            // replay a recorded GET.
            if (exchange.method.equalsIgnoreCase(method) && exchange.url.equals(url)) {
                return exchange;
            }
        }
        for (Exchange exchange : this.exchanges) {
            if (exchange.url.equals(url)) {
                return exchange;
            }
        }
        throw new ODataException("CoreException", "The HTTP test file " + this.config.getUrl() + " holds no exchange for " + method.toUpperCase() + " " + url + ".");
    }

    private List<Exchange> load() throws ODataException {
        byte[] data;
        try {
            // The configured URL is the path of the test file itself.
            data = Files.readAllBytes(Path.of(this.config.getUrl()));
        } catch (IOException e) {
            throw new ODataException("CoreException", "The HTTP test file cannot be read: " + StringUtils.messageOf(e), e);
        }
        List<Exchange> result = new ArrayList<>();
        Reader reader = new Reader(data);
        try {
            while (reader.more()) {
                Exchange exchange = new Exchange();
                // Only the second and third fields are used; the third keeps any spaces that
                // follow it.
                String[] request = reader.line().split(" ", 3);
                exchange.method = request[1];
                exchange.url = request[2];
                reader.headers(exchange.requestHeaders);
                // The request body is read only to move past it and is then dropped.
                reader.body(this.byteData);
                // The next line must start with "RESPONSE ", and the rest is kept as the status
                // line.
                exchange.responseLine = reader.line().substring("RESPONSE ".length());
                reader.headers(exchange.responseHeaders);
                exchange.responseBody = reader.body(this.byteData);
                // Consumes the line that closes each exchange.
                reader.line();
                result.add(exchange);
            }
        } catch (RuntimeException e) {
            throw new ODataException("CoreException", "The HTTP test file " + this.config.getUrl() + " is not in the recorded format.", e);
        }
        return result;
    }

    private static final class Exchange {
        String method;
        String url;
        String responseLine;
        final List<String[]> requestHeaders = new ArrayList<>();
        final List<String[]> responseHeaders = new ArrayList<>();
        byte[] responseBody;
    }

    /**
     * Reads the file's lines and length-prefixed bodies.
     */
    private static final class Reader {
        private final byte[] data;
        private int position = 0;

        Reader(byte[] data) {
            this.data = data;
        }

        boolean more() {
            // Any bytes left after the last closing line start another exchange.
            return this.position < this.data.length;
        }

        String line() {
            int end = this.position;
            // Scans for LF only, so a CR before it stays in the returned text; a last line without
            // LF runs past the array and throws.
            while (this.data[end] != '\n') {
                end++;
            }
            String text = new String(this.data, this.position, end - this.position, StandardCharsets.UTF_8);
            this.position = end + 1;
            return text;
        }

        void headers(List<String[]> target) {
            String line;
            // Reads header lines until the BODY line; a line without a colon makes substring
            // throw.
            while (!(line = this.line()).startsWith("BODY ")) {
                int colon = line.indexOf(':');
                target.add(new String[]{line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
            }
            // Steps back over the BODY line so body can read its length.
            this.position -= line.length() + 1;
        }

        byte[] body(boolean base64) {
            // The length counts the bytes stored in the file, which is the Base64 text length when
            // byteData is on.
            int length = Integer.parseInt(this.line().substring("BODY ".length()).trim());
            byte[] body = new byte[length];
            System.arraycopy(this.data, this.position, body, 0, length);
            // The extra 1 skips the newline that follows each body.
            this.position += length + 1;
            return base64 ? Base64.getDecoder().decode(body) : body;
        }
    }
}
