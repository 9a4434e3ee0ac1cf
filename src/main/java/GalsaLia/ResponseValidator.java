package GalsaLia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Listens to an OData request's session: it gathers the response body and, once a successful
 * response is complete, checks that the required response header is there and hands the body
 * to the collector. What fails is kept in error.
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
        session.setListener(this);
    }

    public void setCharset(String charset) {
        this.charset = StringUtils.orDefault(charset, this.charset);
    }

    @Override
    public void onBytes(int direction, long total, int count, byte[] data) {
        if (direction == 1) {
            this.body.writeBytes(data);
        }
    }

    @Override
    public void onPhaseComplete(int direction) {
        int status = this.session.getStatusCode();
        if (direction != 1 || status < 200 || status >= 300) {
            return;
        }
        if (!StringUtils.isNullOrEmpty(this.requiredHeader) && !this.session.getResponseHeaders().containsKey(this.requiredHeader.toLowerCase())) {
            this.error = new ODataException("InvalidResponse", "The response lacks the required header " + this.requiredHeader + ".");
            return;
        }
        try {
            this.collector.receive(this.body.toByteArray(), this.charset);
        } catch (ODataException e) {
            this.error = e;
        }
    }
}
