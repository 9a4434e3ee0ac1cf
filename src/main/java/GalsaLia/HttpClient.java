package GalsaLia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Sends an HttpSession and returns the response body that the session's events delivered.
 */
public class HttpClient implements HttpListener {

    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    @Override
    public void onBytes(int direction, long total, int count, byte[] data) {
        // Only direction 1 is kept; other directions' bytes are ignored.
        if (direction == 1) {
            this.body.writeBytes(data);
        }
    }

    /**
     * POSTs and returns the body as text in the response's charset.
     */
    public String readText(HttpSession session) throws ODataException {
        return this.readBody(session, "POST", null);
    }

    /**
     * Sends with the verb and returns the body; a ResponseValidator that listened to the session
     * before then checks the response.
     */
    public byte[] readBytes(HttpSession session, String verb) throws ODataException {
        // Reset so successive reads through one client do not run together. The shared buffer
        // allows one read at a time.
        this.body.reset();
        HttpListener validator = session.getListener();
        // The session keeps this client as its listener afterwards.
        session.setListener(this);
        session.send(verb);
        // The check runs only after the whole exchange, so its error follows the read.
        if (validator instanceof ResponseValidator) {
            ((ResponseValidator) validator).checkRead();
        }
        return this.body.toByteArray();
    }

    /**
     * Sends with the verb and returns the body in the charset; without one, in the response's
     * charset, else UTF-8.
     */
    public String readBody(HttpSession session, String verb, String charset) throws ODataException {
        byte[] bytes = this.readBytes(session, verb);
        // An explicit charset wins over the Content-Type one.
        String name = StringUtils.isNullOrEmpty(charset) ? charsetOf(session.getContentTypeHeader()) : charset;
        try {
            return new String(bytes, Charset.forName(name));
        } catch (RuntimeException e) {
            // An unknown or malformed name fails as an invalid request, without the cause.
            throw new InvalidRequestException("Unknown charset " + name + ".");
        }
    }

    static String charsetOf(String contentType) {
        int index = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
        // 'application/json; charset="utf-8"; x=1' gives utf-8 (8 is the length of "charset=").
        // Only the search is case-insensitive, and the name keeps its case.
        return index < 0 ? StandardCharsets.UTF_8.name() : contentType.substring(index + 8).split("[;\\s]")[0].replace("\"", "");
    }
}
