package GalsaLia;

/**
 * What an OData request returned: the session it ran in, and its body as bytes or text when
 * it was read that way.
 */
public class HttpResult {

    /**
     * bytes or text is null when the body was not read that way.
     */
    public byte[] bytes;
    public String text;
    public HttpSession session;
}
