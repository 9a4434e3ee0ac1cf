package GalsaLia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Listens to an OData request's session: it gathers the response body and, once a successful
 * response is complete, checks that the required response header is there and hands the body
 * to the collector. When an HttpClient reads the body instead, it checks the response through
 * checkRead. What fails is kept in error.
 */
public class ResponseValidator implements HttpListener {

    public ODataException error;

    private final HeaderCollector collector;
    private final HttpSession session;
    private final String requiredHeader;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private String charset = StandardCharsets.UTF_8.name();

    public ResponseValidator(HeaderCollector collector, HttpSession session, String requiredHeader) {
        this.collector = collector;
        this.session = session;
        this.requiredHeader = requiredHeader;
        // Registers itself with the session on construction.
        session.setListener(this);
    }

    public void setCharset(String charset) {
        this.charset = StringUtils.orDefault(charset, this.charset);
    }

    @Override
    public void onBytes(int direction, long total, int count, byte[] data) {
        // Only bytes of direction 1 go into the body; others are ignored.
        if (direction == 1) {
            this.body.writeBytes(data);
        }
    }

    @Override
    public void onPhaseComplete(int direction) {
        // Nothing reaches the collector unless the check passes.
        if (direction != 1 || !this.check()) {
            return;
        }
        try {
            this.collector.receive(this.body.toByteArray(), this.charset);
        } catch (ODataException e) {
            this.error = e;
        }
    }

    /**
     * For a body that an HttpClient read instead: checks the response and writes its headers
     * into the current row, which the reader of the body fills.
     */
    void checkRead() {
        if (this.check()) {
            this.collector.addHeaders();
        }
    }

    /**
     * Whether the response is successful and has the required header; a missing header is
     * the error.
     */
    private boolean check() {
        int status = this.session.getStatusCode();
        // A non-2xx status only skips the response; it sets no error here.
        if (status < 200 || status >= 300) {
            return false;
        }
        // Compared in lower case, so this matches only if the session keys its response headers in
        // lower case. A null or empty required header skips the check.
        if (!StringUtils.isNullOrEmpty(this.requiredHeader) && !this.session.getResponseHeaders().containsKey(this.requiredHeader.toLowerCase())) {
            this.error = new ODataException("InvalidResponse", "The response lacks the required header " + this.requiredHeader + ".");
            return false;
        }
        return true;
    }
}
