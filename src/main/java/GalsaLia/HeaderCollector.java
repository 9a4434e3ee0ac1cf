package GalsaLia;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Receives the body of an OData response once it is complete; when enabled, it also writes the
 * response headers into each output row as header:name columns.
 */
public abstract class HeaderCollector {

    protected final ODataSettings settings;
    protected String url;
    private boolean enabled = false;
    private HttpSession session;

    protected HeaderCollector(ODataSettings settings) {
        this.settings = settings;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The session whose response headers are collected.
     */
    public void collect(HttpSession session) {
        this.session = session;
    }

    /**
     * EntityReader prefixes relative hrefs with this url.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Takes the complete response body.
     */
    abstract void receive(byte[] body, String charset) throws ODataException;

    /**
     * Writes the collected response headers into the current row.
     */
    protected void addHeaders() {
        // Both setEnabled(true) and collect are needed, or rows get no header columns.
        if (this.enabled && this.session != null) {
            Hashtable headers = this.session.getResponseHeaders();
            for (Enumeration names = headers.keys(); names.hasMoreElements(); ) {
                String name = (String) names.nextElement();
                // E.g. "header:Content-Type". Columns follow Hashtable order, which is
                // unspecified.
                this.settings.set("header:" + name, String.valueOf(headers.get(name)));
            }
        }
    }
}
