package GalsaLia;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Every setting an HttpSession reads for one request: the target, credentials and Kerberos
 * settings, proxy and firewall, TLS certificates, logging, pooling, timeouts and the status codes
 * that map to typed errors. HttpConfig fills it from a connection; a getter that nothing fills
 * keeps the default given here.
 */
public class RequestConfig {

    /**
     * Pooling is on unless HttpConfig turns it off.
     */
    protected boolean pooled = true;
    protected Object platformConnection;
    protected String url;
    protected Logger logger;
    protected String logFile;
    /**
     * -1 means no level was set. getLogger passes it to Logger as it is.
     */
    protected int logLevel = -1;
    protected String user;
    protected String password;
    protected boolean ntlmV1;
    protected String authScheme;
    protected String kerberosSpn;
    protected String kerberosRealm;
    protected String kerberosKdc;
    protected String kerberosServiceRealm;
    protected String kerberosTgsKdc;
    protected String kerberosEncryptionTypes;
    protected boolean kerberosUseTcp;
    protected String kerberosCredentialsCacheFile;
    protected String kerberosKeytabFile;
    protected String kerberosToken;
    protected List<String> sensitiveParams = new ArrayList<>();
    protected List<String> sensitiveHeaders = new ArrayList<>();
    protected Boolean logRequestContent;
    protected Boolean logResponseContent;
    protected String contentType;
    protected String contentEncoding;
    protected List<String> options = new ArrayList<>();
    protected String proxyAutoDetect;
    protected String proxyServer;
    protected int proxyServerPort;
    protected String proxyUsername;
    protected String proxyPassword;
    protected String proxyAuthScheme;
    protected String proxyExceptions;
    protected String proxyAutoAuth;
    protected String proxyHost;
    protected int proxyPort;
    protected String proxyUser;
    protected String proxyAuthValue;
    protected String proxyType;
    /**
     * utf-8 unless configured otherwise.
     */
    protected String charset = "utf-8";
    protected String sslCertPath;
    protected String clientCertTypeName;
    protected String clientCertPassword;
    protected String clientCertSubject;
    protected String sslCertOptions;
    protected String endpoint;
    /**
     * Default read buffer of 65536 bytes.
     */
    protected int inBufferSize = 65536;
    protected String userAgent;
    protected String httpVersion;
    /**
     * Default timeout of 60 seconds.
     */
    protected int timeout = 60;
    protected String authorizationHeader;
    protected Hashtable<String, String> headers = new Hashtable<>();
    /**
     * Null when not set, as are the not-found codes.
     */
    protected int[] retryableCodes;
    protected int[] notFoundCodes;

    public boolean isPooled() {
        return this.pooled;
    }

    /**
     * The recorder that watches each exchange, or null.
     */
    public Object getPlatformConnection() {
        return this.platformConnection;
    }

    /**
     * The HTTP test file to replay instead of going on the wire, or null.
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * The logger, or one for the log file at the configured level when only a file is given.
     */
    public Logger getLogger() {
        // Built once, from the first non-empty logFile. A logger set directly is used as it is.
        if (this.logger == null && !StringUtils.isNullOrEmpty(this.logFile)) {
            this.logger = new Logger(this.logFile, this.logLevel);
        }
        return this.logger;
    }

    public String getUser() {
        return this.user;
    }

    public boolean isNtlmV1() {
        return this.ntlmV1;
    }

    public String getAuthScheme() {
        return this.authScheme;
    }

    /**
     * True when the options hold this "Name=value" text, compared without case.
     */
    public boolean hasOption(String option) {
        for (String item : this.options) {
            // Compares whole items, value included, so A=1 does not match A=2.
            if (item.equalsIgnoreCase(option)) {
                return true;
            }
        }
        return false;
    }

    public String getKerberosSpn() {
        return this.kerberosSpn;
    }

    public String getKerberosRealm() {
        return this.kerberosRealm;
    }

    public String getKerberosKdc() {
        return this.kerberosKdc;
    }

    public String getKerberosServiceRealm() {
        return this.kerberosServiceRealm;
    }

    public String getKerberosTgsKdc() {
        return this.kerberosTgsKdc;
    }

    public String getKerberosEncryptionTypes() {
        return this.kerberosEncryptionTypes;
    }

    public boolean isKerberosUseTcp() {
        return this.kerberosUseTcp;
    }

    public String getKerberosCredentialsCacheFile() {
        return this.kerberosCredentialsCacheFile;
    }

    public String getKerberosKeytabFile() {
        return this.kerberosKeytabFile;
    }

    public boolean isKerberosGssChecksum() {
        return false;
    }

    public String getKerberosToken() {
        return this.kerberosToken;
    }

    public String getPassword() {
        return this.password;
    }

    /**
     * The parameter and header names whose values are masked in request logs.
     */
    public ArrayList<String> getRequestSensitiveKeys() {
        // Returns a new list on each call, sensitive parameters first, then headers. Changing it
        // does not change the config.
        ArrayList<String> keys = new ArrayList<>(this.sensitiveParams);
        keys.addAll(this.sensitiveHeaders);
        return keys;
    }

    public ArrayList<String> getResponseSensitiveKeys() {
        // Responses mask the same keys as requests.
        return this.getRequestSensitiveKeys();
    }

    public ArrayList<String> getBodyLogStatuses() {
        // Returns a new empty list on each call.
        return new ArrayList<>();
    }

    public int getLogLevel() {
        return this.logLevel;
    }

    public String getLocale() {
        return null;
    }

    /**
     * TRUE hides request bodies from the log; null leaves them to the log level.
     */
    public Boolean getLogRequestContent() {
        return this.logRequestContent;
    }

    public Boolean getLogResponseContent() {
        return this.logResponseContent;
    }

    /**
     * How a POST sends its form parts: "URL" (the default), "multipartformdata" or
     * "querystring"; or the body's compression.
     */
    public String getContentEncoding() {
        return this.contentEncoding;
    }

    /**
     * A configured request header, by name without case.
     */
    public String getHeader(String name) {
        for (Map.Entry<String, String> entry : this.headers.entrySet()) {
            // Looks for the first key that is equal without case. Keys differing only in case come
            // back in Hashtable order, which is unspecified.
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * True for a content type that logs as text (none, text, JSON, XML, JavaScript or a URL form).
     */
    public boolean isTextType(String type) {
        if (StringUtils.isNullOrEmpty(type)) {
            return true;
        }
        String lower = type.toLowerCase();
        // Substring tests also cover types such as application/atom+xml and
        // application/problem+json.
        return lower.startsWith("text/") || lower.contains("json") || lower.contains("xml")
            || lower.contains("javascript") || lower.contains("x-www-form-urlencoded");
    }

    public String getContentTypeValue() {
        return this.contentType;
    }

    public void setContentTypeValue(String value) {
        this.contentType = value;
    }

    public String[] getOptions() {
        // Returns a copy, so changes to it do not reach the options.
        return this.options.toArray(new String[0]);
    }

    public String getProxyAutoDetect() {
        return this.proxyAutoDetect;
    }

    /**
     * The proxy server, with the proxy port appended when one is set and the server names none.
     */
    public String getProxyServer() {
        // The port is added only when the server is set, the port is positive and the server has
        // no colon. proxy with 8080 gives proxy:8080, while proxy:3128 is kept as it is.
        if (!StringUtils.isNullOrEmpty(this.proxyServer) && this.proxyServerPort > 0 && this.proxyServer.indexOf(':') < 0) {
            return this.proxyServer + ":" + this.proxyServerPort;
        }
        return this.proxyServer;
    }

    public String getProxyUsername() {
        return this.proxyUsername;
    }

    public String getProxyAuthScheme() {
        return this.proxyAuthScheme;
    }

    public String getProxyDomain() {
        return null;
    }

    public String getProxyPassword() {
        return this.proxyPassword;
    }

    public String getProxyAuthorization() {
        return null;
    }

    /**
     * The SSL type of the proxy server: auto, always, never or tunnel.
     */
    public String getProxyAutoAuth() {
        return this.proxyAutoAuth;
    }

    public String getProxyExceptions() {
        return this.proxyExceptions;
    }

    /**
     * The firewall host; the firewall settings follow below.
     */
    public String getProxyHost() {
        return this.proxyHost;
    }

    public int getProxyPort() {
        return this.proxyPort;
    }

    public String getProxyUser() {
        return this.proxyUser;
    }

    public String getProxyAuthValue() {
        return this.proxyAuthValue;
    }

    public String getProxyType() {
        return this.proxyType;
    }

    public String getCharset() {
        return this.charset;
    }

    public String getSslClientCertFile() {
        return null;
    }

    /**
     * The client certificate store: a file path, or the store's content for a BLOB type.
     */
    public String getSslCertPath() {
        return this.sslCertPath;
    }

    /**
     * -1: the type is taken from getClientCertTypeName.
     */
    public int getClientCertType() {
        return -1;
    }

    public String getClientCertTypeName() {
        return this.clientCertTypeName;
    }

    public String getClientCertPassword() {
        return this.clientCertPassword;
    }

    public String getClientCertSubject() {
        return this.clientCertSubject;
    }

    /**
     * The accepted server certificate: "*", a PEM file or text, or a SHA-1/SHA-256 thumbprint.
     */
    public String getSslCertOptions() {
        return this.sslCertOptions;
    }

    public TlsHandler getTlsHandler() {
        return TlsHandlers.DEFAULT;
    }

    /**
     * True: logged request bodies pass through redaction of the sensitive keys.
     */
    public boolean isLogRequestBody() {
        return true;
    }

    public boolean isLogResponseBody() {
        return true;
    }

    public String getPoolName() {
        return "default";
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    /**
     * The user, accepted server certificate, proxy, firewall and options, so that connections are
     * shared only between requests that authenticate, check the server and route alike: a reused
     * connection keeps the proxy, firewall and options it was first configured with.
     */
    public String getPoolKeyExtra() {
        // A null field joins as the text null. Options join in list order, so the same options in
        // another order give another key.
        return String.join("|", this.user, this.sslCertOptions, this.proxyAutoDetect, this.getProxyServer(), this.proxyUsername,
            this.proxyPassword, this.proxyAuthScheme, this.proxyExceptions, this.proxyAutoAuth, this.proxyHost, String.valueOf(this.proxyPort),
            this.proxyUser, this.proxyAuthValue, this.proxyType, String.join(",", this.options));
    }

    public int getInBufferSize() {
        return this.inBufferSize;
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public String getHttpVersion() {
        return this.httpVersion;
    }

    /**
     * Seconds a request may take, for reading and as its overall deadline.
     */
    public int getTimeout() {
        return this.timeout;
    }

    public String getUploadMethod() {
        return "POST";
    }

    public InputStream getBodyBytes() {
        return null;
    }

    public Object getPayload() {
        return null;
    }

    /**
     * Seconds to wait for a connection; 0 uses the timeout.
     */
    public int getConnectTimeout() {
        return 0;
    }

    public String getAccept() {
        return null;
    }

    public boolean isChunked() {
        return false;
    }

    public int getMaxRedirects() {
        // At most 10 redirects are followed.
        return 10;
    }

    public String getHttpAuthHeader() {
        return null;
    }

    public String getAuthorizationHeader() {
        return this.authorizationHeader;
    }

    public String getSoapAction() {
        return null;
    }

    public Hashtable getHeaders() {
        // Returns the live table, not a copy, so a caller's changes reach this config.
        return this.headers;
    }

    /**
     * Extra headers sent as a raw block, name to value.
     */
    public Hashtable getFormParts() {
        return new Hashtable();
    }

    public String getAcceptHeader() {
        return null;
    }

    public Object getRequestEntity() {
        return null;
    }

    public boolean isBodyAllowed() {
        return false;
    }

    public int getTimeoutSeconds() {
        // Reads the same field as getTimeout.
        return this.timeout;
    }

    public int[] getRetryableCodes() {
        return this.retryableCodes;
    }

    public int[] getNotFoundCodes() {
        return this.notFoundCodes;
    }

    /**
     * The format of error bodies; null takes it from the response content type.
     */
    public String getDetailFormat() {
        return null;
    }

    /**
     * The key of the message inside an error object.
     */
    public String getDetailKey() {
        return "message";
    }

    /**
     * The key of the error object in an error body.
     */
    public String getErrorKey() {
        return "error";
    }

    public boolean isDiscardOnRedirect() {
        return false;
    }
}
