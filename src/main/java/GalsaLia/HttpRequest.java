package GalsaLia;

/**
 * One OData request: it starts as a copy of the connection's HTTP configuration (the agent),
 * then takes its own URL, content type, headers and authorization.
 */
public class HttpRequest extends HttpConfig {

    public HttpRequest(HttpConfig agent, Logger logger) {
        // The copy lets this request change headers and options without altering the agent.
        super(agent);
        // Replaces the logger copied from the agent.
        this.logger = logger;
    }

    public void setContentType(String type) {
        this.contentType = type;
    }

    public void setAuthorization(String value) {
        this.authorizationHeader = value;
    }
}
