package GalsaLia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Watches the exchanges of an HttpSession for the recorder a connection configured
 * (GenerateHTTPTestFile): it gathers the request and response bodies and, once a response is
 * done, has the recorder write the whole exchange.
 */
class PlatformConnection {

    private final HttpTestFileGenerator recorder;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private final ByteArrayOutputStream response = new ByteArrayOutputStream();
    /**
     * The last request body, held until its response is done.
     */
    private byte[] written = new byte[0];
    private boolean pending = false;

    PlatformConnection(Object recorder) {
        this.recorder = (HttpTestFileGenerator) recorder;
    }

    void onData(int direction, byte[] data, int offset, int length) {
        (direction == 0 ? this.request : this.response).write(data, offset, length);
    }

    /**
     * Direction 0: a request was written (an authentication handshake writes several; the last
     * one counts). Direction 1: its response is done, and the exchange is recorded once.
     */
    void onDone(ConnectionHandle handle, RequestConfig config, String charset, int direction, String contentType) {
        if (direction == 0) {
            // Each request replaces the one before, so only the last leg of a handshake is
            // recorded.
            this.written = this.request.toByteArray();
            this.request.reset();
            // Response bytes from an earlier handshake leg are discarded here.
            this.response.reset();
            this.pending = true;
            return;
        }
        // A response with no request seen before it is not recorded. Clearing pending records each
        // exchange only once.
        if (!this.pending) {
            return;
        }
        this.pending = false;
        try {
            this.recorder.write(handle.getRequestUrl(), handle.config("SentHeaders"), this.written,
                handle.getResponseLine(), handle.getRawResponseHeaders(), this.response.toByteArray());
        } catch (IOException e) {
            // A failed write is logged at level 1 and never thrown, so the request itself goes on.
            Logger logger = config.getLogger();
            if (logger != null) {
                logger.log(1, LogCategory.RESPONSE, "The HTTP test file cannot be written: {0}", StringUtils.messageOf(e));
            }
        }
        this.response.reset();
    }

    void close() {
        this.request.reset();
        this.response.reset();
    }
}
