package GalsaLia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The input and output of one OData operation. Inputs are read by name without case (an input
 * may hold several values, read by index; an input not given is the connection's property of
 * that name); objects are "connection" (the PersistentStore),
 * "logger" and "odatabodyformat". Output goes into the current row (set, getOutput().put);
 * flush appends the row to the rows and starts a new one. getRows is the operation's result.
 */
public class ODataSettings implements ServiceConfig {

    /**
     * Keys ignore case, so "URL" and "url" are the same input.
     */
    private final Map<String, List<String>> inputs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Object> objects = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<Map<String, String>> rows = new ArrayList<>();
    private Output output = new Output();
    private HttpConfig agent;

    public ODataSettings(PersistentStore connection) {
        this.objects.put("connection", connection);
    }

    /**
     * Sets an input, replacing any values it had.
     */
    public void setInput(String name, String value) {
        List<String> values = new ArrayList<>();
        values.add(value);
        // Replaces the whole list, so values added earlier with addInput are dropped.
        this.inputs.put(name, values);
    }

    /**
     * Adds a value to an indexed input, such as propertyname, propertyvalue and propertytype.
     */
    public void addInput(String name, String value) {
        // Values keep the order added, so index i of propertyname pairs with index i of
        // propertyvalue.
        this.inputs.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
    }

    public void setObject(String name, Object value) {
        this.objects.put(name, value);
    }

    /**
     * The input's (first) value; for a name the operation was not given, the connection's
     * property of that name, or null.
     */
    public String getString(String name) {
        List<String> values = this.inputs.get(name);
        // Only a name never given falls back to the connection; an input set to null returns null.
        if (values == null) {
            return this.connection().getProperty(name);
        }
        return values.isEmpty() ? null : values.get(0);
    }

    public int count(String name) {
        List<String> values = this.inputs.get(name);
        return values == null ? 0 : values.size();
    }

    public String getIndexed(String name, int index) {
        // A name never given throws NullPointerException, and an index past the values throws
        // IndexOutOfBoundsException.
        return this.inputs.get(name).get(index);
    }

    @Override
    public int getCount(String name) {
        return this.count(name);
    }

    @Override
    public String getValue(String name, int index) {
        return this.getIndexed(name, index);
    }

    /**
     * An object; "logger" is the connection's logger unless one was set.
     */
    public Object getObject(String name) {
        Object value = this.objects.get(name);
        // Only when no logger object is set.
        if (value == null && name.equalsIgnoreCase("logger")) {
            return this.connection().getLogger();
        }
        return value;
    }

    @Override
    public Object getAttribute(String name) {
        return this.getObject(name);
    }

    private PersistentStore connection() {
        return (PersistentStore) this.objects.get("connection");
    }

    /**
     * The connection's HTTP configuration, which every request of the operation starts from.
     */
    public synchronized HttpConfig getUserAgent() throws ODataException {
        // Built once per settings object and shared by all its requests; synchronized so that
        // concurrent first calls build only one.
        if (this.agent == null) {
            this.agent = RsbUtil.buildHttpConfig(this.connection());
        }
        return this.agent;
    }

    /**
     * Loads the service document at the operation's service URL with the agent, and keeps its
     * @odata.context in the connection's session.
     */
    public void setDocument(ServiceDocument document, HttpConfig agent) throws ODataException {
        String url = StringUtils.orDefault(this.getString("_odataserviceurl"), this.getString("url"));
        HttpRequest request = new HttpRequest(agent, (Logger) this.getObject("logger"));
        request.setUrl(url);
        request.addHeader("Accept", "application/json");
        document.load(new HttpClient().readBody(new HttpSession(request), "GET", null));
        // Stored only when non-empty; otherwise any earlier context in the session stays.
        if (!StringUtils.isNullOrEmpty(document.getContext())) {
            RsbUtil.setSessionValue(this.connection().getSession(), "@odata.context", document.getContext());
        }
    }

    /**
     * The connection's settings, with its OAuth properties, for building OAuth headers.
     */
    public ConnectionInfo getConnectionInfo() throws ODataException {
        ConnectionInfo info = new ConnectionInfo();
        RsbUtil.applyConnectionOptions(info, this.connection());
        for (String name : this.connection().getPropertyNames()) {
            // The prefix is compared in lower case, so OAuthClientId and oauthclientid are both
            // copied.
            if (name.toLowerCase().startsWith("oauth")) {
                info.setProperty(name, this.connection().getProperty(name));
            }
        }
        return info;
    }

    public Output getOutput() {
        return this.output;
    }

    public void set(String name, String value) {
        this.output.put(name, value);
    }

    /**
     * Ends the current row.
     */
    public void flush() {
        // The row's map is handed over as is; a new Output follows so later puts do not change it.
        this.rows.add(this.output.values);
        this.output = new Output();
    }

    /**
     * The rows the operation produced, each column by name in the order set.
     */
    public List<Map<String, String>> getRows() {
        // The live list, which later flush calls extend.
        return this.rows;
    }

    /**
     * The row being written.
     */
    public static class Output {

        private final Map<String, String> values = new LinkedHashMap<>();

        public void setSuccess(boolean success) {
            // Stored as the text "true" or "false".
            this.values.put("success", String.valueOf(success));
        }

        public void put(String name, String value) {
            this.values.put(name, value);
        }
    }
}
