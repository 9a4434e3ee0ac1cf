package GalsaLia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Reads the error text out of the body of a 4xx or 5xx response, fed chunk by chunk. A JSON or
 * XML body gives the message under the error key and its detail key (as ErrorParser reads
 * OData errors); any other body its text.
 */
class FaultDecoder {

    private final String format;
    private final Charset charset;
    private final String messagePath;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private int status;
    private String faultText = "";

    FaultDecoder(String format, RequestConfig config) throws ODataException {
        // Lower-cased so the json/xml tests ignore case. Its charset= part picks the decoding
        // charset, else UTF-8.
        this.format = format == null ? "" : format.toLowerCase();
        // Without keys the path is "/error/message"; ErrorKey "fault" with DetailKey "text" gives
        // "/fault/text".
        this.messagePath = "/" + StringUtils.orDefault(config.getErrorKey(), "error") + "/" + StringUtils.orDefault(config.getDetailKey(), "message");
        try {
            this.charset = Charset.forName(HttpClient.charsetOf(this.format));
        } catch (RuntimeException e) {
            throw new ODataException("CoreException", "The error body's charset cannot be read: " + this.format, e);
        }
    }

    /**
     * The error a status gives by itself: 429 and 503 ask the caller to come back later.
     */
    RetryableException decodeStatus(int status) {
        this.status = status;
        // Other statuses give null here; their error comes from the body.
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
        // The whole body so far is decoded each time, so a character split across chunks reads
        // once complete.
        String text = new String(this.body.toByteArray(), this.charset);
        // Neither json nor xml: the text is kept as fault text, and no error is returned.
        if (!this.format.contains("json") && !this.format.contains("xml")) {
            this.faultText = text.trim();
            return null;
        }
        // Null until the body parses and holds the path.
        String message = ErrorParser.parse(text, this.format.contains("json") ? "JSON" : "XML", "", "", null, this.messagePath, null);
        if (StringUtils.isNullOrEmpty(message)) {
            return null;
        }
        this.faultText = message;
        // Status 400 with message "Bad key" gives "400: Bad key". The status is 0 unless
        // decodeStatus ran first.
        return new RetryableException(String.valueOf(this.status), this.status + ": " + message);
    }

    String getFaultText() {
        return this.faultText;
    }
}
