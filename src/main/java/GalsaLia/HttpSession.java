/*
 * Runs HTTP requests described by a RequestConfig and turns the outcome into status fields, header
 * and cookie tables, log output and exceptions. The constructor picks one of two paths: a
 * PlatformConnection wrapper when the config supplies one, or an OfflineTransport when only a URL
 * is set. Without an offline transport, doGet or send reach execute, which clears per-request
 * state and calls performRequest. performRequest configures a pooled connection handle through
 * connect and the configure methods, builds the body for the chosen method and issues it. The
 * package-private callbacks (onResponseCode, onResponseHeader, onCookie, onPhase, onBytes,
 * onPhaseComplete and the notify methods) fill in status, headers and cookies, feed redacted body
 * logs and the fault decoder, and set the pending errors. performRequest throws those errors
 * afterwards, and execute's finally block clears the listeners and returns the connection to the
 * shared pool.
 */
package GalsaLia;

import java.io.FileInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class HttpSession {

    /**
     * Multipart delimiter, kept as a byte table. buildRequestBody and buildUploadBody put it at
     * the start of a multipart body, and buildMultipartText decodes it with the session charset
     * after each part. The two-byte terminator {45, 45} is appended after the last copy. The
     * content-type string passed to setContentTypeHeader names the boundary, so the two must stay
     * identical.
     */
    private static final byte[] multipartBoundary = new byte[] {45, 45, 35, 35, 35, 35, 67, 68, 97, 116, 97, 46, 73, 72, 116, 116, 112, 83, 101, 114, 118, 105, 99, 101, 46, 66, 111, 117, 110, 100, 97, 114, 121, 46, 67, 68, 97, 116, 97, 46, 73, 72, 116, 116, 112, 83, 101, 114, 118, 105, 99, 101, 35, 35, 35, 35};
    /**
     * Shared by every session in the process and read and written only inside nextRequestId under
     * counterLock; it gives each session a short numeric log prefix.
     */
    private static int requestCounter = 0;
    private static Object counterLock = new Object();
    /**
     * Static, so configureClientSecurity's two handle calls are serialized across all sessions,
     * not just within one.
     */
    private static Object headerLock = new Object();

    /**
     * Non-null only when the config carried a platform connection. onData forwards each chunk to
     * it, and finishStream tells it when a direction completes.
     */
    private PlatformConnection connection;
    /**
     * Non-null only when there is no platform connection and the config URL is non-empty. Its
     * presence selects the first branch of performRequest and changes how redactText and
     * onResponseHeader behave.
     */
    private OfflineTransport offlineTransport;
    private String url;
    /**
     * Set by connect and cleared by releaseConnection. Its isFresh and isReused answers decide
     * which configuration steps run and how the request header log is labelled.
     */
    private PooledConnection pooledConnection = null;
    /**
     * A null handle is the signal ensureConnected uses to connect again. execute releases it after
     * every request, so each request re-acquires and reconfigures one.
     */
    private ConnectionHandle connectionHandle = null;
    /**
     * Created with a back reference to this session and passed to both the pool and the offline
     * transport. performRequest sets its deadline, and its isExpired result makes a failed request
     * discard the connection.
     */
    private TimeoutHandler timeout = null;
    /**
     * setListener and setSecondaryListener each null the other field, so at most one of these two
     * is set through those setters. execute clears both after each request.
     */
    private HttpListener listener = null;
    private SecondaryListener secondaryListener = null;
    private TlsHandler tlsHandler = TlsHandlers.DEFAULT;
    private String charset = "utf-8";
    private String filePath = null;
    /**
     * Body bytes that win over filePath when building a request. A POST, PATCH, PUT or DELETE with
     * an empty body falls back to body text built from formParts.
     */
    private byte[] bodyBytes = null;
    private boolean logRequestBody = false;
    private boolean logResponseBody = false;
    private byte[] uploadData = new byte[0];
    /**
     * Name and value pairs added by addParam and addBinaryParam. They are rendered as url-encoded
     * form data, as multipart parts, or as a query string, depending on method and content
     * encoding.
     */
    private List<FormPart> formParts = new ArrayList<>();
    /**
     * Lists copied from the config in configureLogging; redactText uses the request list for
     * direction 0 and the response list for direction 1.
     */
    private ArrayList<String> requestSensitiveKeys = null;
    private ArrayList<String> responseSensitiveKeys = null;
    /**
     * Status names for which response bodies are logged even when logResponseContent is true;
     * onData matches them against StringUtils.statusName(statusCode).
     */
    private ArrayList<String> bodyLogStatuses = null;
    private Logger logger = null;
    /**
     * Tri-state flags. A null or false value lets onData log the request body; true suppresses it.
     * For responses, true suppresses it unless the status is listed in bodyLogStatuses.
     */
    private Boolean logRequestContent = null;
    private Boolean logResponseContent = null;
    /**
     * Mirror whether the matching BodyLog is in hex mode (mode != 0). When set, body chunks skip
     * text redaction and finishStream does not rewrite the buffer as redacted text.
     */
    private boolean requestRedacted;
    private boolean responseRedacted;
    /**
     * Numeric id from nextRequestId, attached to request and response log categories so lines from
     * one session can be grouped.
     */
    private String logPrefix = null;
    private String locale = null;
    /**
     * Created only when the configured log level is 3 or more; the request and response body
     * logging paths assume they exist once level-3 logging is active.
     */
    private BodyLog requestLog = null;
    private BodyLog responseLog = null;
    private boolean pooled = false;
    private RequestConfig request = null;
    private String statusText = "";
    private String httpVersion = "1.1";
    /**
     * Zero means no response line was seen. execute resets it, onResponseCode and notifyStatus set
     * it, and checkError treats 0 with empty status text as an invalid response.
     */
    private int statusCode = 0;
    /**
     * Cookie name to a String, or to a Vector once a name repeats (see addCookie). A new table is
     * made for each request on the connection-handle path.
     */
    private Hashtable cookies = new Hashtable();
    /**
     * Lower-cased header name to value; repeated headers are joined with commas by
     * onResponseHeader. Set-Cookie is never stored here.
     */
    private Hashtable responseHeaders = new Hashtable();
    /**
     * Turned off by onResponseCode while an authentication handshake is still answering 401. While
     * false, callbacks stop forwarding to the listeners but still update this session's own state.
     */
    private boolean logEnabled = true;
    /**
     * Filled by onContent from its issuer and subject arguments, in that order.
     */
    private String contentType = "";
    private String contentCharset = "";
    /**
     * Static and built lazily the first time any session configures logging with a level above -1,
     * then shared by all sessions.
     */
    private static byte[] redactedMessage = null;
    /**
     * When non-empty after an offline send, the message thrown by performRequest; throwFailure
     * prefers it over its formatted message. finishStream overwrites it with the fault decoder's
     * text once a fault was parsed.
     */
    private String errorText;
    private FaultDecoder faultDecoder;
    /**
     * Set by checkError for statuses of 400 and above. While true and no error is pending, onData
     * hands each response chunk to faultDecoder.
     */
    private boolean faultParsed = false;
    /**
     * Errors recorded during the response callbacks and thrown by performRequest once the request
     * returns: the retryable or decoded error first, then the not-found error.
     */
    private RetryableException pendingError = null;
    private EntityNotFoundException pendingStatusError = null;
    /**
     * requestSent becomes true when request headers are logged (logHeaders with direction 0);
     * errorChecked stops checkError running twice for one final response.
     */
    private boolean requestSent;
    private boolean errorChecked;
    /**
     * Reset for each request. An aborted or timed-out request sets it, as does a redirect when the
     * config asks, and releaseConnection then discards the connection instead of returning it to
     * the pool.
     */
    private boolean discardConnection;
    /**
     * Appended only from the offline transport's prefixed pseudo headers. They stand in for the
     * handle's raw header dumps when those are empty in the logs.
     */
    private StringBuilder receivedHeaders = new StringBuilder();
    private StringBuilder sentHeaders = new StringBuilder();
    /**
     * Counts consecutive 401 responses for onResponseCode's suppression rules. notifyStatus and
     * notifyError reset it to zero.
     */
    private int authAttempts = 0;

    public HttpSession(RequestConfig config) throws ODataException {
        // Takes the pooled flag from the config; the other constructor lets a caller choose it
        // explicitly.
        this(config, config.isPooled());
    }

    /**
     * Creates no connection yet. It only picks the transport and takes a log id, and the pooled
     * handle is acquired on the first request.
     */
    public HttpSession(RequestConfig config, boolean pooled) {
        this.timeout = new TimeoutHandler(this);
        this.request = config;
        this.pooled = pooled;
        this.logPrefix = nextRequestId();
        // A platform connection wins. The offline transport is used only when there is none and
        // the config URL is non-empty. With neither, both fields stay null and requests go through
        // the pooled handle alone.
        if (config.getPlatformConnection() != null) {
            this.connection = new PlatformConnection(config.getPlatformConnection());
        } else if (!StringUtils.isNullOrEmpty(config.getUrl())) {
            this.offlineTransport = new OfflineTransport(config);
        }

        this.logger = config.getLogger();
    }

    /**
     * Closes the handle, the offline transport and the platform connection, skipping any that are
     * null. It does not hand the pooled connection back to the pool; releaseConnection does that.
     */
    public void close() {
        if (this.connectionHandle != null) {
            this.connectionHandle.close();
        }

        if (this.offlineTransport != null) {
            this.offlineTransport.close();
        }

        if (this.connection != null) {
            this.connection.close();
        }

    }

    public void doGet() throws ODataException {
        this.execute("get");
    }

    /**
     * Accepted method names, compared case-insensitively: get, head, put, delete, patch, post and
     * upload. On the handle path, names other than get, head, put and delete are issued through
     * doPost.
     */
    public void send(String method) throws ODataException {
        this.execute(method);
    }

    public void addParam(String name, String value) {
        this.formParts.add(new FormPart(name, value));
    }

    /**
     * The byte value is base64 encoded later, both in url-encoded form data and in multipart
     * parts.
     */
    public void addBinaryParam(String name, byte[] value) {
        this.formParts.add(new FormPart(name, value));
    }

    /**
     * Clears the handle reference before releasing, then returns or discards the pooled connection
     * according to the previous request's discard flag.
     */
    public void reset() {
        this.listener = null;
        this.secondaryListener = null;
        this.connectionHandle = null;
        this.releaseConnection();
    }

    public Hashtable getCookies() {
        return this.cookies;
    }

    public Hashtable getResponseHeaders() {
        return this.responseHeaders;
    }

    public String getContentType() {
        return this.contentType;
    }

    public String getContentCharset() {
        return this.contentCharset;
    }

    /**
     * Returns null when no content-type header arrived. If several arrived, the value is the
     * comma-joined combination built by onResponseHeader.
     */
    public String getContentTypeHeader() {
        Object value = this.responseHeaders.get("content-type");
        return value instanceof String ? (String)value : null;
    }

    /**
     * Rebuilt from the recorded parts. For example, version "1.1", code 404 and text "Not Found"
     * give "HTTP/1.1 404 Not Found". Before any response it reads "HTTP/1.1 0 ".
     */
    public String getStatusLine() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("HTTP/");
        buffer.append(this.httpVersion);
        buffer.append(" ");
        buffer.append(this.statusCode);
        buffer.append(" ");
        buffer.append(this.statusText);
        return buffer.toString();
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getRequestBody() {
        // With no file path text and at least one form part, it returns url-encoded form data such
        // as "a=1&b=2"; otherwise it returns filePath as is, which may be null.
        return (this.filePath == null || this.filePath.equals("")) && this.formParts.size() > 0 ? buildFormData(this.formParts) : this.filePath;
    }

    public void loadFile(String path) throws ODataException {
        this.filePath = path;
        if (!StringUtils.isNullOrEmpty(path) && path.startsWith("file://")) {
            try {
                FileInputStream stream = new FileInputStream(path.substring("file://".length()));
                byte[] content = StringUtils.readFully(stream);
                this.setBody(content);
            } catch (Exception e) {
                // Any read failure, including a missing file, is rethrown as
                // InvalidRequestException wrapping the cause.
                throw new InvalidRequestException(e);
            } finally {
                this.filePath = "";
            }
        }

    }

    public void setBody(byte[] body) throws ODataException {
        this.bodyBytes = body;
    }

    public void setListener(HttpListener listener) {
        this.listener = listener;
        this.secondaryListener = null;
    }

    HttpListener getListener() {
        return this.listener;
    }

    public void setSecondaryListener(SecondaryListener listener) {
        this.listener = null;
        this.secondaryListener = listener;
    }

    /**
     * Maps the configured scheme name to the handle's numeric code: basic 0, digest 1, none 3,
     * ntlm 4, negotiate or kerberos 5; an unknown name sets nothing. The SPN, token, cache file,
     * keytab, user and password steps at the end run whatever the scheme.
     */
    private void configureAuth(RequestConfig config) throws ODataException {
        boolean hasSpn = false;
        String user = config.getUser();
        // NTLMv2 stays on unless the config asks for NTLMv1, and the handle is told either way.
        boolean useNtlmV2 = !config.isNtlmV1();
        this.connectionHandle.config("UseNTLMv2=" + useNtlmV2);
        if (!StringUtils.isNullOrEmpty(config.getAuthScheme())) {
            if (StringUtils.equalsIgnoreCase(config.getAuthScheme(), "basic")) {
                this.connectionHandle.setAuthScheme(0);
            } else if (StringUtils.equalsIgnoreCase(config.getAuthScheme(), "digest")) {
                this.connectionHandle.setAuthScheme(1);
            } else if (StringUtils.equalsIgnoreCase(config.getAuthScheme(), "none")) {
                this.connectionHandle.setAuthScheme(3);
            } else if (StringUtils.equalsIgnoreCase(config.getAuthScheme(), "ntlm")) {
                // With pre-authentication supported and requested, and credentials already cached
                // on the handle, the auth header is emptied and PreAuthenticate switched off
                // before NTLM is selected.
                if (this.pooledConnection.supportsPreAuth() && config.hasOption("PreAuthenticate=true") && !StringUtils.isNullOrEmpty(this.connectionHandle.getCachedCredentials())) {
                    this.connectionHandle.setHttpAuthHeader("");
                    this.connectionHandle.config("PreAuthenticate=false");
                }

                this.connectionHandle.setAuthScheme(4);
            } else if (StringUtils.equalsIgnoreCase(config.getAuthScheme(), "negotiate") || StringUtils.equalsIgnoreCase(config.getAuthScheme(), "kerberos")) {
                this.connectionHandle.setAuthScheme(5);
                if (!StringUtils.isNullOrEmpty(config.getKerberosSpn())) {
                    hasSpn = true;
                }

                ArrayList kdcList = new ArrayList();
                String realm = null;
                KerberosConfig kerberosConfig = new KerberosConfig();
                // The config realm wins. Otherwise the local Kerberos configuration is parsed, and
                // a parse failure is logged at level 1, leaving the realm null so no KerberosRealm
                // is sent.
                if (!StringUtils.isNullOrEmpty(config.getKerberosRealm())) {
                    realm = config.getKerberosRealm();
                } else {
                    try {
                        realm = kerberosConfig.getRealm();
                    } catch (Exception e) {
                        if (this.logger != null) {
                            this.logger.log(1, LogCategory.KERBEROS.withLocale(this.locale), "Parse krb5conf Realm failed. Exception: {0}", StringUtils.messageOf(e));
                        }
                    }
                }

                if (!StringUtils.isNullOrEmpty(realm)) {
                    this.connectionHandle.config("KerberosRealm=" + realm);
                    if (hasSpn && !StringUtils.isNullOrEmpty(user) && user.indexOf(64) < 0) {
                        user = user + "@" + realm;
                    }
                }

                String kdc = null;
                // The config KDC wins. Otherwise the first KDC that the Kerberos configuration
                // lists for the realm is used, and a parse failure is logged and leaves none.
                if (!StringUtils.isNullOrEmpty(config.getKerberosKdc())) {
                    kdc = config.getKerberosKdc();
                } else {
                    kdcList = new ArrayList();

                    try {
                        kdcList = kerberosConfig.getKdcs(realm);
                    } catch (Exception e) {
                        if (this.logger != null) {
                            this.logger.log(1, LogCategory.KERBEROS.withLocale(this.locale), "Parse krb5conf KDC failed. Exception: {0}", StringUtils.messageOf(e));
                        }
                    }

                    if (kdcList.size() > 0) {
                        kdc = (String)kdcList.get(0);
                    }
                }

                if (!StringUtils.isNullOrEmpty(kdc)) {
                    if (this.logger != null) {
                        this.logger.log(2, LogCategory.KERBEROS.withLocale(this.locale), "KDC for Realm {0}: {1}", new Object[]{realm, kdc});
                    }

                    // The KDC string is split on ':'. "kdc.example.com:750" gives host
                    // kdc.example.com and port 750. A bare host, a non-numeric port, or more than
                    // one colon falls back to port 88, and in the last case the host is the part
                    // before the first colon.
                    int kdcPort = 88;
                    String[] kdcParts = StringUtils.split(kdc, ":");
                    String kdcHost;
                    if (kdcParts.length == 2) {
                        kdcHost = kdcParts[0].trim();
                        kdcPort = StringUtils.parseIntOr(kdcParts[1].trim(), 88);
                    } else {
                        kdcHost = kdcParts[0].trim();
                    }

                    this.connectionHandle.config("KerberosKDC=" + kdcHost);
                    this.connectionHandle.config("KerberosKDCPort=" + kdcPort);
                }

                if (!StringUtils.isNullOrEmpty(config.getKerberosServiceRealm())) {
                    this.connectionHandle.config("KerberosServiceRealm=" + config.getKerberosServiceRealm());
                }

                // The TGS KDC is parsed the same way as the KDC above, with port 88 as the
                // default, and logged against the service realm.
                if (!StringUtils.isNullOrEmpty(config.getKerberosTgsKdc())) {
                    if (this.logger != null) {
                        this.logger.log(2, LogCategory.KERBEROS.withLocale(this.locale), "KDC for Realm {0}: {1}", new Object[]{config.getKerberosServiceRealm(), config.getKerberosTgsKdc()});
                    }

                    String[] tgsParts = StringUtils.split(config.getKerberosTgsKdc(), ":");
                    int tgsPort = 88;
                    String tgsHost;
                    if (tgsParts.length == 2) {
                        tgsHost = tgsParts[0].trim();
                        tgsPort = StringUtils.parseIntOr(tgsParts[1].trim(), 88);
                    } else {
                        tgsHost = tgsParts[0].trim();
                    }

                    this.connectionHandle.config("KerberosTGSKDCHost=" + tgsHost);
                    this.connectionHandle.config("KerberosTGSKDCPort=" + tgsPort);
                }

                if (!StringUtils.isNullOrEmpty(config.getKerberosEncryptionTypes())) {
                    this.connectionHandle.config("KerberosEncryptionTypes=" + config.getKerberosEncryptionTypes());
                }

                if (config.isKerberosUseTcp()) {
                    this.connectionHandle.config("KerberosUseTCP=True");
                }

                // Builds one summary line only when an SPN is set and Kerberos logging is at level
                // 2. The credential source is picked in this order: KRB5CCNAME when it names the
                // configured cache file and that file exists; then the configured cache file if it
                // exists; then the keytab if set; otherwise "Password".
                if (hasSpn && this.logger != null && this.logger.isLoggable(2, LogCategory.KERBEROS)) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("[Kerberos Log] ");
                    builder.append("KerberosUser: ").append(user).append(", ").append("Kerberos AuthType: ");
                    boolean usesEnvCache = false;
                    String envCache = null;

                    try {
                        // Reading the environment can throw, for example under a security manager;
                        // the message is put into the summary instead of stopping configuration.
                        envCache = System.getenv("KRB5CCNAME");
                    } catch (Exception e) {
                        builder.append(StringUtils.messageOf(e));
                    }

                    if (!StringUtils.isNullOrEmpty(envCache) && StringUtils.equalsIgnoreCase(envCache, config.getKerberosCredentialsCacheFile())) {
                        if (StringUtils.fileExists(envCache)) {
                            builder.append("Credentials Cache File [").append(envCache).append("], ");
                            usesEnvCache = true;
                        } else {
                            this.logger.log(2, LogCategory.KERBEROS.withLocale(this.locale), "The credentials cache file specified by the KRB5CCNAME environment variable does not exist.");
                        }
                    }

                    if (!usesEnvCache) {
                        boolean usesTicketCache = false;
                        if (!StringUtils.isNullOrEmpty(config.getKerberosCredentialsCacheFile())) {
                            if (StringUtils.fileExists(config.getKerberosCredentialsCacheFile())) {
                                builder.append("Credentials Cache File [").append(config.getKerberosCredentialsCacheFile()).append("], ");
                                usesTicketCache = true;
                            } else {
                                this.logger.log(2, LogCategory.KERBEROS.withLocale(this.locale), "The credentials cache file specified by the KerberosTicketCache property does not exist.");
                            }
                        }

                        if (!usesTicketCache && !StringUtils.isNullOrEmpty(config.getKerberosKeytabFile())) {
                            builder.append("Keytab File [").append(config.getKerberosKeytabFile()).append("], ");
                        } else {
                            builder.append("Password").append(" ");
                        }
                    }

                    // The logged SPN uses the service realm when one is set and the client realm
                    // otherwise. With no realm found it prints the SPN followed by "@null".
                    if (!StringUtils.isNullOrEmpty(config.getKerberosServiceRealm())) {
                        builder.append("KerberosServiceSPN: ").append(config.getKerberosSpn() + "@" + config.getKerberosServiceRealm()).append(", ");
                    } else {
                        builder.append("KerberosServiceSPN: ").append(config.getKerberosSpn() + "@" + realm).append(", ");
                    }

                    if (!StringUtils.isNullOrEmpty(config.getKerberosEncryptionTypes())) {
                        builder.append("Kerberos encryption types: " + config.getKerberosEncryptionTypes());
                    }

                    this.logger.log(2, LogCategory.KERBEROS.withLocale(this.locale), builder.toString());
                }

                if (config.isKerberosGssChecksum()) {
                    StringBuilder checksum = new StringBuilder();
                    // 24-byte checksum with values written at offsets 0 and 20
                    byte[] checksumBytes = new byte[24];
                    StringUtils.writeLong(16L, checksumBytes, 0, 4);
                    StringUtils.writeLong(62L, checksumBytes, 20, 4);
                    // The checksum bytes are base64 encoded and turned back into text so they can
                    // travel in a config string; internal Kerberos and token auto-refresh are
                    // switched on with it.
                    checksum.append(StringUtils.decode(StringUtils.encodeBase64(checksumBytes, false), "utf-8"));
                    this.connectionHandle.config("KerberosGSSChecksum=" + checksum.toString());
                    this.connectionHandle.config("KerberosAutoRefreshToken=true");
                    this.connectionHandle.config("useInternalKerberos=true");
                }

                // Pre-authentication and a retry cap of three apply to both negotiate and
                // kerberos, whatever the branches above found.
                this.connectionHandle.config("PreAuthenticate=true");
                this.connectionHandle.config("KerberosMaxAuthRetryCount=3");
            }
        }

        if (!StringUtils.isNullOrEmpty(config.getKerberosSpn())) {
            String spn = config.getKerberosSpn();
            String spnName;
            if (spn.indexOf(64) > 0) {
                spnName = spn.substring(0, spn.indexOf(64));
            } else {
                spnName = spn;
            }

            this.connectionHandle.config("KerberosSPN=\"" + spnName + "\"");
        }

        if (!StringUtils.isNullOrEmpty(config.getKerberosToken())) {
            this.connectionHandle.config("KerberosToken=\"" + config.getKerberosToken() + "\"");
        }

        if (!StringUtils.isNullOrEmpty(config.getKerberosCredentialsCacheFile())) {
            this.connectionHandle.config("KerberosCredentialsCacheFile=\"" + config.getKerberosCredentialsCacheFile() + "\"");
        }

        if (!StringUtils.isNullOrEmpty(config.getKerberosKeytabFile())) {
            this.connectionHandle.config("KerberosKeytabFile=\"" + config.getKerberosKeytabFile() + "\"");
        }

        if (!StringUtils.isNullOrEmpty(user)) {
            this.connectionHandle.setKerberosUser(user);
        }

        if (!StringUtils.isNullOrEmpty(config.getPassword())) {
            this.connectionHandle.setPassword(config.getPassword());
        }

    }

    /**
     * The redaction lists are copied at every level. Everything else needs a level above -1, and
     * the BodyLog buffers need level 3 or more. The request body log switches to hex (mode 1) when
     * the content encoding or Content-encoding header is gzip, compress or deflate, or when either
     * content type is not text.
     */
    private void configureLogging(RequestConfig config) throws ODataException {
        this.requestSensitiveKeys = config.getRequestSensitiveKeys();
        this.responseSensitiveKeys = config.getResponseSensitiveKeys();
        this.bodyLogStatuses = config.getBodyLogStatuses();
        if (config.getLogLevel() > -1) {
            this.locale = config.getLocale();
            // The config level is translated with toTraceLevel, so for example config level 3
            // becomes handle level 2.
            this.connectionHandle.config("LogLevel=" + toTraceLevel(config.getLogLevel()));
            if (redactedMessage == null) {
                redactedMessage = StringUtils.toByteArray("Request may contain sensitive data and has been redacted.");
            }

            this.logRequestContent = config.getLogRequestContent();
            this.logResponseContent = config.getLogResponseContent();
            if (config.getLogLevel() >= 3) {
                this.requestLog = new BodyLog();
                this.requestLog.category = LogCategory.REQUEST.withLocale(this.locale).withPrefix(this.logPrefix);
                this.responseLog = new BodyLog();
                this.responseLog.category = LogCategory.RESPONSE.withLocale(this.locale).withPrefix(this.logPrefix);
                if (isCompressed(config.getContentEncoding())) {
                    this.requestLog.mode = 1;
                } else if (isCompressed(config.getHeader("Content-encoding"))) {
                    this.requestLog.mode = 1;
                } else if (!config.isTextType(config.getContentTypeValue())) {
                    this.requestLog.mode = 1;
                } else if (!config.isTextType(config.getHeader("Content-Type"))) {
                    this.requestLog.mode = 1;
                }

                // The response log is new and in text mode here, so responseRedacted starts false;
                // logHeaders can switch it once the response content type is known.
                this.requestRedacted = this.requestLog.mode != 0;
                this.responseRedacted = this.responseLog.mode != 0;
            }
        }

    }

    /**
     * Passes each config option straight to the handle, except the three client and security
     * switches that configureClientSecurity handles. Matching is case-insensitive on the whole
     * string, so "UsePlatformHTTPClient=false" is passed through like any other option.
     */
    private void applyCustomHeaders(RequestConfig config) throws ODataException {
        boolean usePlatformClient = false;
        if (config.getOptions() != null) {
            for (String option : config.getOptions()) {
                if (StringUtils.equalsIgnoreCase(option, "UsePlatformHTTPClient=true")) {
                    usePlatformClient = true;
                } else if (!StringUtils.equalsIgnoreCase(option, "UseInternalSecurityAPI=true") && !StringUtils.equalsIgnoreCase(option, "UseManagedSecurityAPI=true")) {
                    this.connectionHandle.config(option);
                }
            }
        }

        if (usePlatformClient) {
            // A platform-client request also gets KeepAlive=True, applied after all options have
            // been passed, so it overrides any earlier KeepAlive option.
            this.connectionHandle.config("KeepAlive=True");
        }

    }

    /**
     * Returns the connection to the singleton pool, or discards it when the last request set
     * discardConnection. It then clears both references so ensureConnected will acquire again.
     */
    private void releaseConnection() {
        if (this.pooledConnection != null) {
            ConnectionPool pool = ConnectionPool.getInstance();
            if (this.discardConnection) {
                pool.discard(this.pooledConnection);
            } else {
                pool.release(this.pooledConnection);
            }

            this.connectionHandle = null;
            this.pooledConnection = null;
        }

    }

    /**
     * Auto-detection counts as on only for "true" in any case. The explicit proxy server, scheme,
     * domain, password, authorization, mode and exception list are applied only when a server is
     * set and auto-detection is off.
     */
    private void configureProxyAuth(RequestConfig config) throws ODataException {
        String autoDetect = config.getProxyAutoDetect();
        String autoDetectValue;
        if (StringUtils.isNullOrEmpty(autoDetect)) {
            autoDetectValue = "false";
        } else {
            autoDetectValue = autoDetect.toLowerCase();
        }

        if (!StringUtils.isNullOrEmpty(config.getProxyServer()) && !autoDetectValue.equals("true")) {
            this.connectionHandle.setProxy(config.getProxyServer(), config.getProxyUsername());
            if (!StringUtils.isNullOrEmpty(config.getProxyAuthScheme())) {
                // Proxy scheme codes: basic 0, digest 1, proprietary 2, none 3, ntlm 4, negotiate
                // 5. An unknown name leaves the handle's current scheme.
                if (StringUtils.equalsIgnoreCase(config.getProxyAuthScheme(), "basic")) {
                    this.connectionHandle.setProxyAuthScheme(0);
                } else if (StringUtils.equalsIgnoreCase(config.getProxyAuthScheme(), "digest")) {
                    this.connectionHandle.setProxyAuthScheme(1);
                } else if (StringUtils.equalsIgnoreCase(config.getProxyAuthScheme(), "proprietary")) {
                    this.connectionHandle.setProxyAuthScheme(2);
                } else if (StringUtils.equalsIgnoreCase(config.getProxyAuthScheme(), "none")) {
                    this.connectionHandle.setProxyAuthScheme(3);
                } else if (StringUtils.equalsIgnoreCase(config.getProxyAuthScheme(), "ntlm")) {
                    this.connectionHandle.setProxyAuthScheme(4);
                } else if (StringUtils.equalsIgnoreCase(config.getProxyAuthScheme(), "negotiate")) {
                    this.connectionHandle.setProxyAuthScheme(5);
                }
            }

            if (!StringUtils.isNullOrEmpty(config.getProxyDomain())) {
                this.connectionHandle.setProxyDomain(config.getProxyDomain());
            }

            if (!StringUtils.isNullOrEmpty(config.getProxyPassword())) {
                this.connectionHandle.setProxyPassword(config.getProxyPassword());
            }

            if (!StringUtils.isNullOrEmpty(config.getProxyAuthorization())) {
                this.connectionHandle.config("ProxyAuthorization=" + config.getProxyAuthorization());
            }

            // Proxy auth modes: auto 0, always 1, never 2, tunnel 3. A null or unknown value sets
            // no mode.
            if (StringUtils.equalsIgnoreCase(config.getProxyAutoAuth(), "auto")) {
                this.connectionHandle.setProxyAuthMode(0);
            } else if (StringUtils.equalsIgnoreCase(config.getProxyAutoAuth(), "always")) {
                this.connectionHandle.setProxyAuthMode(1);
            } else if (StringUtils.equalsIgnoreCase(config.getProxyAutoAuth(), "never")) {
                this.connectionHandle.setProxyAuthMode(2);
            } else if (StringUtils.equalsIgnoreCase(config.getProxyAutoAuth(), "tunnel")) {
                this.connectionHandle.setProxyAuthMode(3);
            }

            if (!StringUtils.isNullOrEmpty(config.getProxyExceptions())) {
                this.connectionHandle.config("ProxyExceptionsList=" + config.getProxyExceptions());
            }
        }

        // With auto-detection on, proxy read errors are not raised and the handle finds the proxy
        // itself, whatever proxy server was configured.
        if (autoDetectValue.equals("true")) {
            this.connectionHandle.config("RaiseProxyReadErrors=false");
            this.connectionHandle.setProxyAutoDetect(true);
        }

    }

    /**
     * Applies only when a proxy host is set. Earlier proxy settings are reset first so none carry
     * over on a reused handle. Types: none 0, tunnel 1, socks4 2, socks5 3; user credentials are
     * set only with a proxy user.
     */
    private void configureProxy(RequestConfig config) throws ODataException {
        if (!StringUtils.isNullOrEmpty(config.getProxyHost())) {
            this.connectionHandle.resetProxy();
            this.connectionHandle.setProxyHost(config.getProxyHost());
            this.connectionHandle.setProxyPort(config.getProxyPort());
            if (!StringUtils.isNullOrEmpty(config.getProxyUser())) {
                this.connectionHandle.setProxyUser(config.getProxyUser());
                this.connectionHandle.setProxyAuthValue(config.getProxyAuthValue());
            }

            if (StringUtils.equalsIgnoreCase(config.getProxyType(), "none")) {
                this.connectionHandle.setProxyType(0);
            } else if (StringUtils.equalsIgnoreCase(config.getProxyType(), "tunnel")) {
                this.connectionHandle.setProxyType(1);
            } else if (StringUtils.equalsIgnoreCase(config.getProxyType(), "socks4")) {
                this.connectionHandle.setProxyType(2);
            } else if (StringUtils.equalsIgnoreCase(config.getProxyType(), "socks5")) {
                this.connectionHandle.setProxyType(3);
            }
        }

    }

    private void applyCharset(RequestConfig config) throws ODataException {
        if (this.offlineTransport != null) {
            this.offlineTransport.reset();
        }

        // The charset later decides how filePath text, form data and multipart text become bytes.
        this.charset = config.getCharset();
    }

    /**
     * Sets the client certificate file or store, applies any certificate options, then copies the
     * TLS handler and the two body-logging flags into this session for later callbacks.
     */
    private void configureSslCert(RequestConfig config) throws ODataException {
        if (config.getSslClientCertFile() != null) {
            this.connectionHandle.setClientCertFile(config.getSslClientCertFile());
        }

        if (!StringUtils.isNullOrEmpty(config.getSslCertPath())) {
            // A type code of -1 means none was given, so the type name is converted instead. If
            // that still gives -1, the request fails before anything is sent. An empty password
            // becomes "" and an empty subject becomes "*".
            int certType = config.getClientCertType() == -1 ? StringUtils.toCertType(config.getClientCertTypeName()) : config.getClientCertType();
            String certPath = config.getSslCertPath();
            String certPassword = StringUtils.isNullOrEmpty(config.getClientCertPassword()) ? "" : config.getClientCertPassword();
            String certSubject = StringUtils.isNullOrEmpty(config.getClientCertSubject()) ? "*" : config.getClientCertSubject();
            if (certType == -1) {
                throw new InvalidRequestException("The SSLClientCertType value '" + config.getClientCertTypeName() + "' is invalid.");
            }

            this.connectionHandle.setClientCert(certType, certPath, certPassword, certSubject);
        }

        if (!StringUtils.isNullOrEmpty(config.getSslCertOptions())) {
            SslCerts.apply(this.connectionHandle, config.getSslCertOptions(), this.logger);
        }

        this.tlsHandler = config.getTlsHandler();
        this.logRequestBody = config.isLogRequestBody();
        this.logResponseBody = config.isLogResponseBody();
    }

    /**
     * The pool key combines endpoint, pool name, certificate path, certificate subject and an
     * extra config value, so connections differ per client certificate. A pooled session with a
     * secondary listener appends "-en", for example "key" becomes "key-en", keeping such handles
     * apart.
     */
    private PooledConnection acquireConnection(RequestConfig config) throws Exception {
        String poolName = config.getPoolName();
        String certPath = config.getSslCertPath();
        String certSubject = config.getClientCertSubject();
        String poolKey = ConnectionPool.buildKey(config.getEndpoint(), poolName, certPath, certSubject, config.getPoolKeyExtra());
        // A pooled session must name its pool; a non-pooled one may leave it empty and still
        // passes the key with pooled set to false.
        if (this.pooled && StringUtils.isNullOrEmpty(poolName)) {
            throw new ODataException("500", "Unable to retrieve a connection from the pool. The connection pool key is not set.");
        } else {
            if (this.pooled && this.secondaryListener != null) {
                poolKey = poolKey + "-en";
            }

            return ConnectionPool.getInstance().acquire(poolKey, this.pooled);
        }
    }

    /**
     * Baseline settings applied to every handle, fresh or reused. The 60 timeout is replaced by
     * connect's setTimeout(config.getTimeout()), and the single redirect by performRequest's
     * setMaxRedirects on the handle path.
     */
    private void configureDefaults(RequestConfig config) throws ODataException {
        this.connectionHandle.setConnectTimeout(0L);
        this.connectionHandle.config("FireTransferForProxyAuthErrors=true");
        this.connectionHandle.config("SynchronizeEvents=false");
        this.connectionHandle.config("InBufferSize=" + config.getInBufferSize());
        this.connectionHandle.config("SSLIncludeCertChain=True");
        if (StringUtils.isNullOrEmpty(config.getUserAgent())) {
            this.connectionHandle.config("UserAgent=Sample Provider Engine - www.provider.example - gzip");
        } else {
            this.connectionHandle.config("UserAgent=" + config.getUserAgent());
        }

        this.connectionHandle.config("HTTPVersion=" + StringUtils.orDefault(config.getHttpVersion(), "1.1"));
        this.connectionHandle.setMaxRedirects(1);
        this.connectionHandle.setTimeout(60);
        this.connectionHandle.config("AllowNTLMFallback=True");
        // Memory-reducing mode is on exactly when a secondary listener is attached.
        this.connectionHandle.config("ReduceMemoryAllocation=" + (this.secondaryListener != null));
    }

    /**
     * The internal security API stays selected unless the options ask for the internal or managed
     * API explicitly. The security mode follows: 1 when no such option is given, 0 otherwise.
     * HTTP2HeadersWithoutIndexing options are matched by prefix and passed as they are.
     */
    private void configureClientSecurity(RequestConfig config) {
        boolean useInternalSecurity = true;

        for (String option : config.getOptions()) {
            if (StringUtils.equalsIgnoreCase(option, "UsePlatformHTTPClient=true")) {
                this.connectionHandle.config("UsePlatformHTTPClient=true");
            } else if (StringUtils.equalsIgnoreCase(option, "UseInternalSecurityAPI=true")) {
                this.connectionHandle.config("UseInternalSecurityAPI=true");
                useInternalSecurity = false;
            } else if (StringUtils.equalsIgnoreCase(option, "UseManagedSecurityAPI=true")) {
                this.connectionHandle.config("UseManagedSecurityAPI=true");
                useInternalSecurity = false;
            } else if (StringUtils.startsWith(option, "HTTP2HeadersWithoutIndexing=", true)) {
                this.connectionHandle.config(option);
            }
        }

        synchronized(headerLock) {
            if (useInternalSecurity) {
                this.connectionHandle.config("UseInternalSecurityAPI=false");
            }

            this.connectionHandle.setSecurityMode(useInternalSecurity ? 1 : 0);
        }

    }

    /**
     * Order matters: defaults first, then certificate, authentication, logging and charset, then
     * the config timeout overriding the default 60. Security, proxy and custom options run only
     * when isFresh() returns false. Any exception, including the invalid certificate type, is
     * rethrown as InvalidRequestException carrying only its message.
     */
    private void connect(RequestConfig config) throws ODataException {
        try {
            this.pooledConnection = this.acquireConnection(config);
            this.connectionHandle = this.pooledConnection.acquire(this.timeout);
            if (!this.pooledConnection.isFresh()) {
                this.configureClientSecurity(config);
            }

            this.configureDefaults(config);
            this.configureSslCert(config);
            this.configureAuth(config);
            this.configureLogging(config);
            this.applyCharset(config);
            this.connectionHandle.setTimeout(config.getTimeout());
            if (!this.pooledConnection.isFresh()) {
                this.configureProxyAuth(config);
                this.configureProxy(config);
                this.applyCustomHeaders(config);
            }

        } catch (Exception e) {
            throw new InvalidRequestException(StringUtils.messageOf(e));
        }
    }

    /**
     * Connects only when no handle is held. The charset and content-logging flags are read from
     * the config before connecting and written back afterwards when set, so they hold after
     * configuration.
     */
    private void ensureConnected() throws ODataException {
        if (this.connectionHandle == null) {
            String configuredCharset = this.request.getCharset();
            Boolean requestContentFlag = this.request.getLogRequestContent();
            Boolean responseContentFlag = this.request.getLogResponseContent();
            this.connect(this.request);
            if (!StringUtils.isNullOrEmpty(configuredCharset)) {
                this.charset = configuredCharset;
            }

            if (requestContentFlag != null) {
                this.logRequestContent = requestContentFlag;
            }

            if (responseContentFlag != null) {
                this.logResponseContent = responseContentFlag;
            }
        }

    }

    /**
     * Each call times the request and clears the previous status, fault state and pending errors.
     * Its finally block clears both listeners and releases the connection even on failure, so a
     * listener must be attached again before every call.
     */
    private void execute(String method) throws ODataException {
        try {
            long startTime = System.currentTimeMillis();
            this.discardConnection = false;
            // Each request starts without the status and the errors of the one before.
            this.pendingError = null;
            this.pendingStatusError = null;
            this.faultDecoder = null;
            this.faultParsed = false;
            this.errorText = null;
            this.statusCode = 0;
            this.statusText = "";
            this.performRequest(method);
            long endTime = System.currentTimeMillis();
            if (this.logger != null) {
                this.logger.log(2, LogCategory.RESPONSE.withLocale(this.locale).withPrefix(this.logPrefix), "Request completed in {0} ms.", endTime - startTime);
            }
        } finally {
            this.listener = null;
            this.secondaryListener = null;
            this.releaseConnection();
        }

    }

    private void performRequest(String method) throws ODataException {
        // The offline path connects on every call instead of going through ensureConnected. An
        // "upload" call is swapped for the config's upload method with a multipart body. The body
        // comes from the config's body stream, then bodyBytes, then getRequestBody.
        if (this.offlineTransport != null) {
            try {
                this.connect(this.request);
                this.connectionHandle.setUrl(this.request.getEndpoint());
                if (method.equalsIgnoreCase("upload")) {
                    method = this.request.getUploadMethod();
                    this.setBody(this.buildUploadBody());
                }

                this.requestSent = false;
                this.errorChecked = false;

                Object body;
                if (this.request.getBodyBytes() != null) {
                    body = StringUtils.readFully(this.request.getBodyBytes());
                } else {
                    body = this.getRequestBody();
                    if (this.bodyBytes != null) {
                        body = this.bodyBytes;
                    }
                }

                if (!StringUtils.isNullOrEmpty(this.request.getContentTypeValue())) {
                    this.url = this.request.getContentTypeValue();
                }

                this.offlineTransport.send(this.timeout, method, body);
                if (this.pendingError != null) {
                    throw this.pendingError;
                }

                if (this.pendingStatusError != null) {
                    throw this.pendingStatusError;
                }

                // A completed send with no error text still fails for a non-2xx status other than
                // 101: 404 gives "HTTP protocol error. 404", while 0, 101 and 204 pass.
                if (StringUtils.isNullOrEmpty(this.errorText) && this.statusCode > 0 && this.statusCode / 100 != 2 && this.statusCode != 101) {
                    this.errorText = "HTTP protocol error. " + this.statusCode;
                }

                if (!StringUtils.isNullOrEmpty(this.errorText)) {
                    this.throwFailure(new ODataException("CoreException", this.errorText));
                }
            } finally {
                // Runs on success and failure, closing the response direction for logging, the
                // platform connection and fault text.
                this.finishStream(1);
            }
        } else {
            // The handle path starts with new header and cookie tables, so values from the
            // previous request on this session are gone.
            this.cookies = new Hashtable();
            this.responseHeaders = new Hashtable();
            this.requestSent = false;
            this.errorChecked = false;
            this.ensureConnected();
            // Host and scheme go to the handle separately from the URL; a malformed endpoint stops
            // the request with a CoreException before anything is sent.
            this.parseUri(this.request.getEndpoint());
            this.connectionHandle.setUrl(this.request.getEndpoint());
            this.connectionHandle.setPayload(this.request.getPayload());
            this.connectionHandle.setConnectTimeout(this.request.getConnectTimeout());
            if (!StringUtils.isNullOrEmpty(this.request.getAccept())) {
                this.connectionHandle.setAccept(this.request.getAccept());
            }

            if (this.request.getBodyBytes() != null) {
                this.connectionHandle.setBody(this.request.getBodyBytes());
            }

            if (this.request.isChunked()) {
                this.connectionHandle.config("UseChunkedEncoding=true");
            }

            this.connectionHandle.setMaxRedirects(this.request.getMaxRedirects());
            if (!StringUtils.isNullOrEmpty(this.request.getHttpAuthHeader())) {
                this.connectionHandle.setHttpAuthHeader(this.request.getHttpAuthHeader());
            }

            if (!StringUtils.isNullOrEmpty(this.request.getAuthorizationHeader())) {
                this.connectionHandle.setAuthorizationHeader(this.request.getAuthorizationHeader());
            }

            if (!StringUtils.isNullOrEmpty(this.request.getSoapAction())) {
                this.connectionHandle.setSoapAction(this.request.getSoapAction());
            }

            if (!StringUtils.isNullOrEmpty(this.request.getContentTypeValue())) {
                this.connectionHandle.setContentType(this.request.getContentTypeValue());
            }

            if (this.request.getHeaders() != null) {
                Enumeration headerNames = this.request.getHeaders().keys();

                while(headerNames.hasMoreElements()) {
                    String headerName = (String)headerNames.nextElement();
                    this.connectionHandle.addHeader(headerName, (String)this.request.getHeaders().get(headerName));
                }
            }

            if (this.request.getFormParts() != null && this.request.getFormParts().size() > 0) {
                // The config's form-part map becomes "Name: value" lines. The last CRLF is cut, so
                // "A: 1\r\nB: 2\r\n" is sent as "A: 1\r\nB: 2". Without entries the block is set
                // to "" so nothing is left from a reused handle.
                String headerText = this.buildHeaderText();
                headerText = headerText.substring(0, headerText.length() - 2);
                this.connectionHandle.setHeaderBlock(headerText);
            } else {
                this.connectionHandle.setHeaderBlock("");
            }

            byte[] body = this.bodyBytes;
            // Without explicit bytes, the filePath text encoded in the session charset is the body
            // candidate.
            if (body == null) {
                body = StringUtils.toBytes(this.filePath, this.charset);
            }

            String encoding;
            if (!StringUtils.equalsIgnoreCase(method, "patch") && !StringUtils.equalsIgnoreCase(method, "put") && !StringUtils.equalsIgnoreCase(method, "delete")) {
                // A GET whose config allows a body and has one keeps GET on the handle. The local
                // name becomes POST, so the request is sent through doPost carrying the body.
                if (StringUtils.equalsIgnoreCase(method, "get")) {
                    if (!StringUtils.isNullOrEmpty(this.request.getAcceptHeader())) {
                        this.connectionHandle.setAcceptHeader(this.request.getAcceptHeader());
                    }

                    if (this.request.getRequestEntity() != null) {
                        this.connectionHandle.setRequestEntity(this.request.getRequestEntity());
                    }

                    this.connectionHandle.setMethod("GET");
                    if (this.request.isBodyAllowed() && body != null) {
                        this.connectionHandle.setRequestBody(body);
                        method = "POST";
                    }
                } else if (method.equalsIgnoreCase("post")) {
                    // Encoding defaults to "URL". "querystring" moves the form parts into the URL
                    // and sends a GET, and any other value that is not multipart gives a
                    // url-encoded body.
                    encoding = StringUtils.orDefault(this.request.getContentEncoding(), "URL");
                    // With querystring encoding, the form parts are moved into the URL and the
                    // request becomes a GET. The stored endpoint stays as it was.
                    if (encoding.equalsIgnoreCase("querystring")) {
                        String queryUrl = this.request.getEndpoint() + "?" + buildFormData(this.formParts);
                        this.connectionHandle.setUrl(queryUrl);
                        this.connectionHandle.setMethod("GET");
                    } else {
                        // An explicit non-empty body wins; only an empty or missing one is
                        // replaced by one built from formParts.
                        if (body == null || body.length == 0) {
                            body = this.buildRequestBody(encoding);
                        }

                        this.connectionHandle.setMethod("POST");
                        this.connectionHandle.setRequestBody(body);
                    }
                } else if (method.equalsIgnoreCase("upload")) {
                    body = this.buildUploadBody();
                    this.connectionHandle.setMethod(this.request.getUploadMethod());
                    this.connectionHandle.setRequestBody(body);
                }
            } else {
                // PATCH, PUT and DELETE send the upper-cased method with the explicit body, or
                // with one built from formParts when it is empty.
                this.connectionHandle.setMethod(method.toUpperCase());
                encoding = StringUtils.orDefault(this.request.getContentEncoding(), "URL");
                if (body == null || body.length == 0) {
                    body = this.buildRequestBody(encoding);
                }

                this.connectionHandle.setRequestBody(body);
            }

            if (this.request.getTimeoutSeconds() > 0) {
                // The deadline is absolute: a 30 second setting gives now plus 30000 ms, which the
                // timeout handler checks.
                long deadline = System.currentTimeMillis() + this.request.getTimeoutSeconds() * 1000L;
                this.timeout.setDeadline(deadline);
            }

            Exception failure = null;

            try {
                // Chosen by the local method name, which the GET-with-body case above may have
                // changed to POST. PATCH, POST, upload and unknown names fall through to doPost.
                if (method.equalsIgnoreCase("get")) {
                    this.connectionHandle.doGet(this.connectionHandle.getRequestDump());
                } else if (method.equalsIgnoreCase("head")) {
                    this.connectionHandle.doHead(this.connectionHandle.getRequestDump());
                } else if (method.equalsIgnoreCase("put")) {
                    this.connectionHandle.doPut(this.connectionHandle.getRequestDump());
                } else if (method.equalsIgnoreCase("delete")) {
                    // A DELETE with a body goes through doPost with the method forced to DELETE;
                    // without one, doDelete is used.
                    if (body != null && body.length != 0) {
                        this.connectionHandle.setMethod("DELETE");
                        this.connectionHandle.doPost(this.connectionHandle.getRequestDump());
                    } else {
                        this.connectionHandle.doDelete(this.connectionHandle.getRequestDump());
                    }
                } else {
                    this.connectionHandle.doPost(this.connectionHandle.getRequestDump());
                }
            } catch (Exception e) {
                failure = e;
                // An aborted or timed-out connection is marked for discard so the pool does not
                // hand it out again.
                if (e instanceof AbortedRequestException || this.timeout.isExpired()) {
                    this.discardConnection = true;
                }

                // If the request headers were never logged, the redacted request dump is logged
                // here with the error message so the failed attempt still shows.
                if (!this.requestSent && this.logger != null) {
                    String redactedDump = this.redactRequest(this.connectionHandle.getRequestDump());
                    this.logger.log(2, LogCategory.REQUEST.withLocale(this.locale).withPrefix(this.logPrefix), "{0} {1}. Error: {2}", new Object[]{this.connectionHandle.getMethod().toUpperCase(), redactedDump, StringUtils.messageOf(e)});
                }
            } finally {
                // checkError runs once per request: here, unless the response-header phase already
                // ran it, and with the exception so an empty status can name the cause.
                if (!this.errorChecked) {
                    this.checkError(failure);
                }

                if (failure != null) {
                    // After a transport failure no normal completion arrives, so the listener is
                    // told the response phase ended and the response stream is closed here.
                    if (this.listener != null) {
                        this.listener.onPhaseComplete(1);
                    } else if (this.secondaryListener != null) {
                        this.secondaryListener.onPhaseComplete(1);
                    }

                    this.finishStream(1);
                }

                // Throw order: a retryable or decoded error first, then a not-found error, and
                // only then the raw transport failure formatted by throwFailure.
                if (this.pendingError != null) {
                    throw this.pendingError;
                }

                if (this.pendingStatusError != null) {
                    throw this.pendingStatusError;
                }

                if (failure != null) {
                    this.throwFailure(failure);
                }

            }

        }
    }

    private void parseUri(String endpoint) throws ODataException {
        try {
            URI uri = new URI(endpoint);
            this.connectionHandle.setHost(uri.getHost());
            this.connectionHandle.setScheme(uri.getScheme());
        } catch (URISyntaxException e) {
            throw new ODataException("CoreException", StringUtils.messageOf(e));
        }
    }

    private String redactRequest(String text) {
        return this.redactText(0, text, false);
    }

    /**
     * Direction 0 redacts with the request keys and uses the request URL as context (the url field
     * in offline mode). Direction 1 uses the response keys and the response content type. Any
     * other direction redacts with no keys and an empty context.
     */
    private String redactText(int direction, String text, boolean isBody) {
        ArrayList keys = new ArrayList();
        String context = "";
        if (direction == 0) {
            keys.addAll(this.requestSensitiveKeys);
            if (this.offlineTransport != null) {
                context = this.url;
            } else {
                context = this.connectionHandle.getRequestUrl();
            }
        } else if (direction == 1) {
            keys.addAll(this.responseSensitiveKeys);
            context = this.getContentTypeHeader();
        }

        return StringUtils.redact(keys, text, context, isBody);
    }

    /**
     * Each part becomes: CRLF, a Content-Disposition line naming the part, a base64
     * transfer-encoding line for byte values, a blank line, the value (base64 for bytes), CRLF,
     * then the boundary. The caller has already placed the opening boundary before the first part.
     */
    private String buildMultipartText(List<FormPart> parts) throws ODataException {
        StringBuffer buffer = new StringBuffer();
        Iterator<FormPart> iterator = parts.iterator();

        while(iterator.hasNext()) {
            FormPart part = iterator.next();
            StringBuilder partHeader = new StringBuilder();
            partHeader.append("Content-Disposition: form-data; name=\"").append(part.name).append("\"\r\n");
            if (part.value instanceof byte[]) {
                partHeader.append("Content-Transfer-Encoding: base64\r\n");
            }

            partHeader.append("\r\n");
            buffer.append("\r\n");
            buffer.append(partHeader.toString());
            buffer.append(part.value instanceof byte[] ? StringUtils.base64Encode((byte[])part.value) : part.value);
            buffer.append("\r\n");
            buffer.append(StringUtils.decode(multipartBoundary, this.charset));
        }

        return buffer.toString();
    }

    /**
     * Multipart assembly: boundary bytes, then the part text encoded in the session charset, then
     * the two terminator bytes; it also sets the multipart content type on the handle and the
     * config. Any other encoding gives url-encoded form data such as "a=1&b=2".
     */
    private byte[] buildRequestBody(String encoding) throws ODataException {
        byte[] body = null;
        if (StringUtils.equalsIgnoreCase(encoding, "multipartformdata")) {
            body = resizeBytes(new byte[0], multipartBoundary.length);
            copyBytes(multipartBoundary, body, 0);
            if (this.formParts != null && this.formParts.size() > 0) {
                byte[] partBytes = StringUtils.toBytes(this.buildMultipartText(this.formParts), this.charset);
                int offset = body.length;
                body = resizeBytes(body, body.length + partBytes.length);
                copyBytes(partBytes, body, offset);
            }

            int end = body.length;
            body = resizeBytes(body, end + 2);
            copyBytes(new byte[]{45, 45}, body, end);
            this.setContentTypeHeader("multipart/form-data; boundary=\"####CData.IHttpService.Boundary.CData.IHttpService####\"");
        } else {
            body = StringUtils.toBytes(buildFormData(this.formParts), this.charset);
        }

        return body;
    }

    private byte[] buildUploadBody() throws ODataException {
        // The content type is set before the body is built, so the handle and config carry the
        // multipart type even if building fails later.
        this.setContentTypeHeader("multipart/form-data; boundary=\"####CData.IHttpService.Boundary.CData.IHttpService####\"");
        byte[] body = resizeBytes(new byte[0], multipartBoundary.length);
        copyBytes(multipartBoundary, body, 0);
        int offset;
        if (this.formParts != null && this.formParts.size() > 0) {
            byte[] partBytes = StringUtils.toBytes(this.buildMultipartText(this.formParts), this.charset);
            offset = body.length;
            body = resizeBytes(body, body.length + partBytes.length);
            copyBytes(partBytes, body, offset);
        }

        int dataOffset;
        // Raw upload bytes go after the last part's boundary and before the terminator, without a
        // part header of their own.
        if (this.uploadData != null && this.uploadData.length > 0) {
            dataOffset = body.length;
            body = resizeBytes(body, body.length + this.uploadData.length);
            copyBytes(this.uploadData, body, dataOffset);
        }

        offset = body.length;
        byte[] result = resizeBytes(body, offset + 2);
        copyBytes(new byte[]{45, 45}, result, offset);
        return result;
    }

    /**
     * Written to both the handle and the config so later reads of the config's content type, such
     * as in logging, see the multipart value.
     */
    private void setContentTypeHeader(String value) {
        this.connectionHandle.setContentType(value);
        this.request.setContentTypeValue(value);
    }

    /**
     * One "name: value" line ending in CRLF per entry of the config's form-part map, in the map's
     * enumeration order. An empty value is written as a pair of double quotes, so {X: ""} gives
     * "X: \"\"\r\n".
     */
    private String buildHeaderText() {
        StringBuffer buffer = new StringBuffer();
        Enumeration names = this.request.getFormParts().keys();

        while(names.hasMoreElements()) {
            String name = (String)names.nextElement();
            String value = (String)this.request.getFormParts().get(name);
            buffer.append(name);
            buffer.append(": ");
            if (StringUtils.isNullOrEmpty(value)) {
                buffer.append("\"\"");
            } else {
                buffer.append(value);
            }

            buffer.append("\r\n");
        }

        return buffer.toString();
    }

    private void appendToBuffer(BodyLog log, byte[] data, boolean buffered) {
        // Text-mode logs are forced to buffer, so only hex-mode logs can write an unbuffered chunk
        // straight out.
        if (log.mode == 0) {
            buffered = true;
        }

        this.writeToBuffer(log, data, 0, data.length, buffered);
    }

    /**
     * Bytes that fit in a buffered log are copied after the current index. Otherwise the buffer is
     * flushed, replaced with an empty one of the same size, and the chunk is handled alone. For
     * example, with an 8192-byte buffer holding 8000 bytes, a 500-byte chunk flushes the 8000 and
     * then starts the new buffer with those 500.
     */
    private void writeToBuffer(BodyLog log, byte[] data, int offset, int length, boolean buffered) {
        if (log.buffer.length - log.index >= length && buffered) {
            System.arraycopy(data, offset, log.buffer, log.index, length);
            log.index += length;
        } else {
            // flush what is buffered before handling data that does not fit
            if (log.index > 0) {
                log.logTo(this.request.getLogLevel(), this.logger);
            }

            log.index = 0;
            log.buffer = new byte[log.buffer.length];
            // Unbuffered chunks are logged as text at once. A buffered chunk smaller than the
            // buffer starts the new buffer, and a larger one is logged directly in the log's mode.
            if (!buffered) {
                log.logRawTo(this.request.getLogLevel(), this.logger, data, offset, length);
            } else if (length < log.buffer.length) {
                System.arraycopy(data, offset, log.buffer, 0, length);
                log.index += length;
            } else {
                log.logBytesTo(this.request.getLogLevel(), this.logger, data, offset, length);
            }
        }

    }

    /**
     * Direction 0 logs the redacted request line at level 2 and, at level 3, connection reuse,
     * auth scheme, user, masked password and redacted sent headers. Direction 1 resets the
     * response log, switches it to hex for a non-text content type, and at level 3 logs the
     * response line and redacted headers.
     */
    private void logHeaders(int direction) {
        if (this.logger != null) {
            if (direction == 0) {
                if (this.requestLog != null) {
                    this.requestLog.index = 0;
                }

                String redactedDump = this.redactRequest(this.connectionHandle.getRequestDump());
                this.logger.log(2, LogCategory.REQUEST.withLocale(this.locale).withPrefix(this.logPrefix), "{0} {1}", new Object[]{this.connectionHandle.getMethod().toUpperCase(), redactedDump});
            } else if (this.responseLog != null) {
                this.responseLog.index = 0;
                if (!this.request.isTextType(this.getContentTypeHeader())) {
                    this.responseLog.mode = 1;
                    this.responseRedacted = true;
                }
            }

            if (direction == 0) {
                if (this.logger.isLoggable(3, LogCategory.REQUEST)) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("[");
                    if (this.pooledConnection.isReused()) {
                        buffer.append("Reused");
                    } else {
                        buffer.append("New");
                    }

                    buffer.append("]\r\n[HTTP Headers]\r\n");
                    buffer.append("HTTP Auth Scheme: ").append(this.connectionHandle.getAuthScheme());
                    buffer.append("\r\nUser: ").append(this.connectionHandle.getUserName());
                    buffer.append("\r\nPassword: ").append(StringUtils.mask(this.connectionHandle.getPassword(), ".", "*")).append("\r\n");
                    // Scheme 4 is NTLM in configureAuth's mapping. With neither user nor password,
                    // the log says cached credentials are used, and a 401 status adds that none
                    // were found.
                    if (this.connectionHandle.getAuthScheme() == 4 && StringUtils.isNullOrEmpty(this.connectionHandle.getUserName()) && StringUtils.isNullOrEmpty(this.connectionHandle.getPassword())) {
                        buffer.append("NTLM: User and password were not specified, using credentials from the credential cache.\r\n");
                        if (this.statusCode == 401) {
                            buffer.append("NTLM: The server requested authentication but credentials were not specified and none were found in credential cache.\r\n");
                        }
                    }

                    // Scheme 5 is negotiate or Kerberos, and the handle's own Kerberos log is
                    // added.
                    if (this.connectionHandle.getAuthScheme() == 5) {
                        buffer.append("\r\nKerberos: ").append(this.connectionHandle.config("KerberosLog")).append("\r\n");
                    }

                    // The handle's sent-header dump is preferred; the offline pseudo headers fill
                    // in when it is empty.
                    String headers = this.connectionHandle.config("SentHeaders");
                    if (StringUtils.isNullOrEmpty(headers)) {
                        headers = this.sentHeaders.toString();
                    }

                    buffer.append(this.redactRequest(StringUtils.normalizeHeaders(headers)));
                    buffer.append("\r\n");
                    this.logger.log(3, LogCategory.REQUEST.withLocale(this.locale).withPrefix(this.logPrefix), buffer.toString());
                }
            } else if (this.logger.isLoggable(3, LogCategory.RESPONSE)) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("\r\n[HTTP Headers]");
                String headers = this.connectionHandle.getRawResponseHeaders();
                if (StringUtils.isNullOrEmpty(headers)) {
                    headers = this.receivedHeaders.toString();
                }

                buffer.append("\r\n").append(this.connectionHandle.getResponseLine()).append("\r\n").append(this.redactText(1, StringUtils.normalizeHeaders(headers), false));
                this.logger.log(3, LogCategory.RESPONSE.withLocale(this.locale).withPrefix(this.logPrefix), buffer.toString());
            }
        }

        // Reaching the response headers is enough to check errors for the request, and reaching
        // the request headers marks it as sent for the failure logging in performRequest.
        if (direction == 1 && !this.errorChecked) {
            this.checkError((Exception)null);
        } else if (direction == 0) {
            this.requestSent = true;
        }

    }

    /**
     * Records errors instead of throwing them. Status 0 with empty text becomes a retryable 500
     * whose message adds the cause: "connect timed out" gives "Invalid HTTP response! connect
     * timed out.", and a cause containing "No such host is known" records nothing. Configured
     * retryable codes override that error, configured not-found codes record
     * EntityNotFoundException, and statuses of 400 and above set up the fault decoder.
     */
    private void checkError(Exception failure) {
        // redirects are checked again on the final response
        if (this.statusCode != 301 && this.statusCode != 302) {
            // A 301 or 302 leaves the flag clear, so the response after the redirect is checked
            // again.
            this.errorChecked = true;
        }

        if (this.statusCode == 0 && StringUtils.isNullOrEmpty(this.statusText)) {
            String cause = null;
            if (failure != null) {
                cause = failure.getMessage();
            }

            if (cause == null || !cause.contains("No such host is known")) {
                StringBuilder builder = new StringBuilder();
                builder.append("Invalid HTTP response!");
                if (cause != null) {
                    builder.append(" ").append(cause).append(".");
                }

                String message = builder.toString();
                if (failure != null && this.logger != null) {
                    this.logger.log(2, LogCategory.RESPONSE.withLocale(this.locale).withPrefix(this.logPrefix), "Error: " + message + " Stack: {0}", StringUtils.stackTrace(failure));
                }

                this.pendingError = new RetryableException("500", message);
                this.pendingError.setRetryCount(0);
            }
        }

        // Each match replaces the pending error with one carrying the status code, such as "Code:
        // 503, Status: Service Unavailable.", even over the invalid-response error set above.
        if (this.request.getRetryableCodes() != null && this.request.getRetryableCodes().length > 0) {
            for(int index = 0; index < this.request.getRetryableCodes().length; ++index) {
                if (this.statusCode == this.request.getRetryableCodes()[index]) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("Code: ").append(this.statusCode).append(", Status: ").append(this.statusText).append(".");
                    String message = builder.toString();
                    if (failure != null && this.logger != null) {
                        this.logger.log(2, LogCategory.RESPONSE.withLocale(this.locale).withPrefix(this.logPrefix), "Error: " + message + " Stack: {0}", StringUtils.stackTrace(failure));
                    }

                    this.pendingError = new RetryableException(this.statusCode + "", message);
                }
            }
        }

        if (this.request.getNotFoundCodes() != null && this.request.getNotFoundCodes().length > 0) {
            for(int index = 0; index < this.request.getNotFoundCodes().length; ++index) {
                if (this.statusCode == this.request.getNotFoundCodes()[index]) {
                    this.pendingStatusError = new EntityNotFoundException(this.statusCode + ": " + this.statusText);
                }
            }
        }

        if (this.statusCode >= 400) {
            try {
                String format;
                // The config's detail format wins; otherwise the response content type tells the
                // decoder how to read the error body.
                if (!StringUtils.isNullOrEmpty(this.request.getDetailFormat())) {
                    format = this.request.getDetailFormat();
                } else {
                    format = this.getContentTypeHeader();
                }

                this.faultDecoder = new FaultDecoder(format, this.request);
                this.faultParsed = true;
                // A status-based error from the decoder is kept only when no retryable error is
                // already pending; later body chunks reach the decoder through onData.
                if (this.pendingError == null) {
                    this.pendingError = this.faultDecoder.decodeStatus(this.statusCode);
                }
            } catch (ODataException e) {
                if (this.logger != null) {
                    // A decoder setup failure is written unbuffered into the response log instead
                    // of stopping the request.
                    this.appendToBuffer(this.responseLog, this.exceptionBytes(e), false);
                }
            }
        }

    }

    /**
     * Closes one direction (0 request, 1 response). It tells the platform connection with the
     * response content type, flushes that direction's body log at level 3, and for responses logs
     * the transfer summary at level 2. Once a fault was parsed, errorText becomes the decoder's
     * text.
     */
    private void finishStream(int direction) {
        if (this.connection != null) {
            this.connection.onDone(this.connectionHandle, this.request, this.charset, direction, (String)this.responseHeaders.get("content-type"));
        }

        if (this.logger != null) {
            String text;
            if (direction == 0) {
                if (this.logger.isLoggable(3, (LogCategory)null) && this.requestLog.index > 0) {
                    // When body logging applies and the log is text mode, the buffered bytes are
                    // replaced by their redacted form before being flushed.
                    if (this.logRequestBody && !this.requestRedacted) {
                        text = StringUtils.toText(this.requestLog.buffer, 0, this.requestLog.index);
                        this.logBodyPart(direction, text);
                    }

                    this.requestLog.logTo(this.request.getLogLevel(), this.logger);
                }
            } else if (direction == 1) {
                if (this.logger.isLoggable(3, LogCategory.RESPONSE)) {
                    // An empty response log means no body bytes were buffered; the response
                    // headers are logged here so they still appear.
                    if (this.responseLog.index == 0) {
                        text = this.connectionHandle.getRawResponseHeaders();
                        if (StringUtils.isNullOrEmpty(text)) {
                            text = this.receivedHeaders.toString();
                        }

                        StringBuilder builder = new StringBuilder();
                        builder.append("\r\n[HTTP Headers]");
                        builder.append("\r\n").append(this.connectionHandle.getResponseLine()).append("\r\n").append(this.redactText(1, StringUtils.normalizeHeaders(text), false));
                        this.logger.log(3, LogCategory.RESPONSE.withLocale(this.locale).withPrefix(this.logPrefix), builder.toString());
                    }

                    if (this.responseLog.index > 0) {
                        if (this.logResponseBody && !this.responseRedacted) {
                            text = StringUtils.toText(this.responseLog.buffer, 0, this.responseLog.index);
                            this.logBodyPart(direction, text);
                        }

                        this.responseLog.logTo(3, this.logger);
                    }
                }

                this.logger.log(2, LogCategory.RESPONSE.withLocale(this.locale).withPrefix(this.logPrefix), "{0}, {1} Bytes Transferred", this.connectionHandle.getResponseLine(), this.connectionHandle.config("BytesTransferred"));
            }
        }

        if (this.faultParsed) {
            this.errorText = this.faultDecoder.getFaultText();
        }

    }

    /**
     * Rebuilds one direction's buffer from the redacted text, starting from a fresh array.
     * Redacted text longer than the buffer is logged directly by writeToBuffer. A conversion
     * failure leaves only the exception message.
     */
    private void logBodyPart(int direction, String text) {
        String redacted = this.redactText(direction, text, true);
        if (direction == 0) {
            this.requestLog.index = 0;
            this.requestLog.buffer = new byte[this.requestLog.buffer.length];

            try {
                byte[] redactedBytes = StringUtils.toByteArray(redacted);
                this.appendToBuffer(this.requestLog, redactedBytes, true);
            } catch (ODataException e) {
                this.appendToBuffer(this.requestLog, this.exceptionBytes(e), false);
            }
        } else {
            this.responseLog.index = 0;
            this.responseLog.buffer = new byte[this.responseLog.buffer.length];

            try {
                byte[] redactedBytes = StringUtils.toByteArray(redacted);
                this.appendToBuffer(this.responseLog, redactedBytes, true);
            } catch (ODataException e) {
                this.appendToBuffer(this.responseLog, this.exceptionBytes(e), false);
            }
        }

    }

    /**
     * Zero-length chunks are ignored. Others go to the platform connection, then to the body logs
     * when level-3 logging is on, and finally, for responses, to the fault decoder.
     */
    private void onData(int direction, byte[] data, int offset, int length) {
        if (length != 0) {
            if (this.connection != null) {
                this.connection.onData(direction, data, offset, length);
            }

            if (this.logger != null && this.logger.isLoggable(3, (LogCategory)null)) {
                // Request bodies are logged unless logRequestContent is true. With body logging on
                // and a text-mode log, the chunk is redacted first and the redacted bytes replace
                // the chunk.
                if (direction == 0 && (this.logRequestContent == null || !this.logRequestContent)) {
                    if (this.logRequestBody && !this.requestRedacted) {
                        try {
                            String text = StringUtils.toText(data, offset, length);
                            String redacted = this.redactText(direction, text, true);
                            data = StringUtils.toByteArray(redacted);
                        } catch (ODataException e) {
                            this.appendToBuffer(this.requestLog, this.exceptionBytes(e), false);
                        }

                        length = data.length;
                    }

                    this.writeToBuffer(this.requestLog, data, offset, length, true);
                } else if (direction == 1 && (this.logResponseContent == null || !this.logResponseContent || this.bodyLogStatuses.contains(StringUtils.statusName(this.statusCode)))) {
                    if (this.logResponseBody && !this.responseRedacted) {
                        try {
                            String text = StringUtils.toText(data, offset, length);
                            String redacted = this.redactText(direction, text, true);
                            data = StringUtils.toByteArray(redacted);
                        } catch (ODataException e) {
                            this.appendToBuffer(this.responseLog, this.exceptionBytes(e), false);
                        }

                        length = data.length;
                    }

                    this.writeToBuffer(this.responseLog, data, offset, length, true);
                }
            }

            // Chunks reach the fault decoder only after checkError set it up for a status of 400
            // or above, and only until one chunk yields an error.
            if (direction == 1 && this.faultParsed && this.pendingError == null) {
                this.pendingError = this.faultDecoder.decodeChunk(data, offset, length);
            }

        }
    }

    /**
     * The request log index is reset so the body sent to the redirect target overwrites what was
     * buffered for the first request.
     */
    private void onRedirect(String location, boolean[] flags) {
        if (this.logger != null && this.logger.isLoggable(2, LogCategory.REQUEST)) {
            this.logger.log(2, LogCategory.REQUEST.withLocale(this.locale).withPrefix(this.logPrefix), "Redirecting to {0}", location);
        }

        if (this.requestLog != null) {
            this.requestLog.index = 0;
        }

    }

    /**
     * Gives an empty array unless REQUEST logging is at level 2; otherwise the prefixed log
     * category followed by "Exception: " and the message, and again empty if encoding fails.
     */
    private byte[] exceptionBytes(ODataException exception) {
        byte[] bytes = new byte[0];
        if (this.logger != null && this.logger.isLoggable(2, LogCategory.REQUEST)) {
            StringBuilder builder = new StringBuilder();
            LogCategory.REQUEST.withLocale(this.locale).withPrefix(this.logPrefix).appendTo(builder);
            builder.append("Exception: ").append(StringUtils.messageOf(exception));

            try {
                bytes = StringUtils.toByteArray(builder.toString());
            } catch (ODataException e) {
                bytes = new byte[0];
            }
        }

        return bytes;
    }

    /**
     * Formats the failure with any decoded fault text and the status, annotates it with the
     * config's detail and error keys, and logs it. The message is errorText when set, else the
     * formatted text, else "Error". Status 100 to 600 throws ODataException coded with the status,
     * so 500 gives code "500"; 0 throws InvalidRequestException.
     */
    private void throwFailure(Exception failure) throws ODataException {
        String formatted = ErrorFormatter.format(failure, this.faultDecoder == null ? null : this.faultDecoder.getFaultText(), this.statusText, this.statusCode);
        ErrorFormatter.annotate(failure, formatted, this.statusCode, this.statusText, this.request.getDetailKey(), this.request.getErrorKey());
        String message = StringUtils.orDefault(this.errorText, formatted);
        if (this.logger != null) {
            this.logger.log(2, LogCategory.RESPONSE.withLocale(this.locale).withPrefix(this.logPrefix), "Error: {0} Stack: {1}", message, StringUtils.stackTrace(failure));
        }

        if (this.statusCode >= 100 && this.statusCode <= 600) {
            throw new ODataException("" + this.statusCode, StringUtils.orDefault(message, "Error"));
        } else {
            throw new InvalidRequestException(StringUtils.orDefault(message, "Error"));
        }
    }

    /**
     * Builds "value; expires=...; domain=...; path=...; secure", skipping empty attributes. The
     * first cookie with a name is stored as a String, and a second moves both into a Vector; later
     * ones are appended in arrival order.
     */
    private void addCookie(String name, String value, String expires, String domain, String path, boolean secure) {
        String cookie = value;
        if (!StringUtils.isNullOrEmpty(expires)) {
            cookie = value + "; expires=" + expires;
        }

        if (!StringUtils.isNullOrEmpty(domain)) {
            cookie = cookie + "; domain=" + domain;
        }

        if (!StringUtils.isNullOrEmpty(path)) {
            cookie = cookie + "; path=" + path;
        }

        if (secure) {
            cookie = cookie + "; secure";
        }

        if (this.cookies.containsKey(name)) {
            if (this.cookies.get(name) instanceof Vector) {
                ((Vector)this.cookies.get(name)).add(cookie);
            } else {
                Vector values = new Vector();
                values.add(this.cookies.get(name));
                values.add(cookie);
                this.cookies.remove(name);
                this.cookies.put(name, values);
            }
        } else {
            this.cookies.put(name, cookie);
        }

    }

    /**
     * Joins parts as name=value with '&', putting the separator before every part after the first.
     * Names are not encoded. Byte values are base64 and text values are url-encoded. Parts a=1 and
     * b=2 give "a=1&b=2".
     */
    private static String buildFormData(List<FormPart> parts) {
        StringBuffer buffer = new StringBuffer();
        Iterator<FormPart> iterator = parts.iterator();

        while(iterator.hasNext()) {
            FormPart part = iterator.next();
            if (buffer.length() > 0) {
                buffer.append("&");
            }

            buffer.append(part.name);
            buffer.append("=");

            try {
                buffer.append(part.value instanceof byte[] ? StringUtils.base64Encode((byte[])part.value) : StringUtils.urlEncode((String)part.value));
            } catch (InvalidRequestException e) {
                // a value that cannot be encoded is left empty
            }
        }

        return buffer.toString();
    }

    /**
     * Copies the overlapping prefix into a new array of the given size, zero-padding or
     * truncating: [1,2,3] at size 5 gives [1,2,3,0,0], at size 2 gives [1,2].
     */
    private static byte[] resizeBytes(byte[] source, int size) {
        byte[] result = new byte[size];
        int count = size < source.length ? size : source.length;

        for(int index = 0; index < count; ++index) {
            result[index] = source[index];
        }

        return result;
    }

    /**
     * Copies as much of the source as fits after the offset. An offset at or beyond the target's
     * end copies nothing, because the count comes out zero or negative.
     */
    private static void copyBytes(byte[] source, byte[] target, int offset) {
        int available = target.length - offset;
        int count = available < source.length ? available : source.length;

        for(int index = 0; index < count; ++index) {
            target[offset + index] = source[index];
        }

    }

    /**
     * Config log level to handle trace level: 1 or less gives 0, 2 gives 1, 3 gives 2, 4 or more
     * gives 3.
     */
    private static int toTraceLevel(int level) {
        if (level <= 1) {
            return 0;
        } else if (level == 2) {
            return 1;
        } else {
            return level == 3 ? 2 : 3;
        }
    }

    /**
     * Handle Kerberos level to logger level, used by logKerberos: 0 or less gives 1, 1 gives 2, 2
     * gives 3, 3 or more gives 4.
     */
    private static int toLogLevel(int level) {
        if (level <= 0) {
            return 1;
        } else if (level == 1) {
            return 2;
        } else {
            return level == 2 ? 3 : 4;
        }
    }

    /**
     * Returns the counter's value before incrementing it. At 32767 it returns "32767" and restarts
     * the counter at 1, so "0" appears only once per process.
     */
    private static String nextRequestId() {
        synchronized(counterLock) {
            int current = requestCounter;
            if (requestCounter >= 32767) {
                requestCounter = 0;
            }

            ++requestCounter;
            return current + "";
        }
    }

    /**
     * Only these three encoding names, compared case-insensitively, put the request log into hex
     * mode.
     */
    private static boolean isCompressed(String encoding) {
        return StringUtils.equalsIgnoreCase(encoding, "gzip") || StringUtils.equalsIgnoreCase(encoding, "compress") || StringUtils.equalsIgnoreCase(encoding, "deflate");
    }

    /**
     * Listeners hear the status only while not suppressed, but the code and text are recorded
     * every time, and the 401 handshake count starts over.
     */
    void notifyStatus(int code, String text) {
        if (this.logEnabled) {
            if (this.listener != null) {
                this.listener.notifyStatus(code, text);
            }

            if (this.secondaryListener != null) {
                this.secondaryListener.notifyStatus(code, text);
            }
        }

        this.statusCode = code;
        this.statusText = text;
        this.authAttempts = 0;
    }

    void notifyCustomEvent(String name, int code, String text) {
        if (this.logEnabled) {
            if (this.listener != null) {
                this.listener.notifyCustomEvent(name, code, text);
            }

            if (this.secondaryListener != null) {
                this.secondaryListener.notifyCustomEvent(name, code, text);
            }
        }

    }

    void notifyError(int code, String text) {
        if (this.logEnabled) {
            if (this.listener != null) {
                this.listener.notifyError(code, text);
            }

            if (this.secondaryListener != null) {
                this.secondaryListener.notifyError(code, text);
            }
        }

        this.authAttempts = 0;
    }

    /**
     * Outside test mode the error status overwrites the recorded code and text; in test mode only
     * the listeners hear it.
     */
    void notifyErrorStatus(int code, String text) {
        if (this.logEnabled) {
            if (this.listener != null) {
                this.listener.notifyErrorStatus(code, text);
            }

            if (this.secondaryListener != null) {
                this.secondaryListener.notifyErrorStatus(code, text);
            }
        }

        if (!StringUtils.isTestMode()) {
            this.statusCode = code;
            this.statusText = text;
        }

    }

    /**
     * In offline mode, header names with the response-header prefix are stripped and kept in
     * receivedHeaders. Names with the request-header prefix are stripped, kept in sentHeaders and
     * kept out of responseHeaders. Other headers are stored lower-cased, so "Vary: A" then "Vary:
     * B" gives "a" and "b" joined as "A,B" under "vary".
     */
    void onResponseHeader(String name, String value) {
        boolean isResponseHeader = true;
        if (this.offlineTransport != null) {
            if (name.startsWith("HttpOfflineTestResponseHeaders:")) {
                name = name.substring("HttpOfflineTestResponseHeaders:".length());
                this.receivedHeaders.append(name).append(": ").append(value).append("\r\n");
            } else if (name.startsWith("HttpOfflineTestRequestHeaders:")) {
                isResponseHeader = false;
                name = name.substring("HttpOfflineTestRequestHeaders:".length());
                this.sentHeaders.append(name).append(": ").append(value).append("\r\n");
            }
        }

        if (this.logEnabled) {
            if (this.listener != null) {
                this.listener.onResponseHeader(name, value);
            }

            if (this.secondaryListener != null) {
                this.secondaryListener.onResponseHeader(name, value);
            }
        }

        if (!StringUtils.equalsIgnoreCase(name, "Set-Cookie") && isResponseHeader) {
            if (this.responseHeaders.containsKey(name.toLowerCase())) {
                value = this.responseHeaders.get(name.toLowerCase()) + "," + value;
            }

            this.responseHeaders.put(name.toLowerCase(), value);
        }

    }

    void onRedirectCheck(String location, boolean[] flags) {
        if (this.logEnabled) {
            if (this.listener != null) {
                this.listener.onRedirectCheck(location, flags);
            }

            if (this.secondaryListener != null) {
                this.secondaryListener.onRedirectCheck(location, flags);
            }
        }

        // Redirect mode 1 sets the first flag and drops the headers and cookies collected so far,
        // so only the final response's values remain.
        if (this.connectionHandle.getRedirectMode() == 1) {
            flags[0] = true;
            this.responseHeaders.clear();
            this.cookies.clear();
        }

        this.onRedirect(location, flags);
        // The config can ask for the connection to be discarded after any redirect instead of
        // being returned to the pool.
        if (this.request.isDiscardOnRedirect()) {
            this.discardConnection = true;
        }

    }

    void onCookie(String name, String value, String expires, String domain, String path, boolean secure) {
        if (this.logEnabled) {
            if (this.listener != null) {
                this.listener.onCookie(name, value, expires, domain, path, secure);
            }

            if (this.secondaryListener != null) {
                this.secondaryListener.onCookie(name, value, expires, domain, path, secure);
            }
        }

        // Stored whether or not listeners are suppressed, so cookies from a handshake response are
        // still kept.
        this.addCookie(name, value, expires, domain, path, secure);
    }

    void onResponseCode(String version, int code, String text) {
        // events are suppressed while a digest, NTLM or Negotiate handshake is still answering 401
        if (code == 401) {
            ++this.authAttempts;
            if (this.connectionHandle.getAuthScheme() == 1) {
                if (this.authAttempts > 1) {
                    this.logEnabled = true;
                } else {
                    this.logEnabled = false;
                }
            } else if (this.connectionHandle.getAuthScheme() != 4 && this.connectionHandle.getAuthScheme() != 5) {
                this.logEnabled = true;
            } else if (this.authAttempts > 2) {
                this.logEnabled = true;
            } else {
                this.logEnabled = false;
            }
        } else {
            this.logEnabled = true;
        }

        if (this.logEnabled) {
            if (this.listener != null) {
                this.listener.onResponseCode(version, code, text);
            }

            if (this.secondaryListener != null) {
                this.secondaryListener.onResponseCode(version, code, text);
            }
        }

        // Version, code and text are recorded even for suppressed 401 responses.
        this.httpVersion = version;
        this.statusCode = code;
        this.statusText = text;
    }

    void onPhase(int direction) {
        if (this.logEnabled) {
            if (this.listener != null) {
                this.listener.onPhase(direction);
            }

            if (this.secondaryListener != null) {
                this.secondaryListener.onPhase(direction);
            }
        }

        // Header logging follows the listener call, and for the response direction it also
        // triggers the first error check.
        this.logHeaders(direction);
    }

    void onPhaseComplete(int direction) {
        if (this.logEnabled) {
            if (this.listener != null) {
                this.listener.onPhaseComplete(direction);
            }

            if (this.secondaryListener != null) {
                this.secondaryListener.onPhaseComplete(direction);
            }
        }

        // The listener hears of completion before logs are flushed and fault text is taken.
        this.finishStream(direction);
    }

    /**
     * The secondary listener gets each chunk with the chunk's own length.
     */
    void onBytes(int direction, long total, int count, byte[] data) {
        int length = data.length;
        if (this.logEnabled && data.length > 0) {
            if (this.listener != null) {
                this.listener.onBytes(direction, total, count, data);
            }

            if (this.secondaryListener != null) {
                this.secondaryListener.onData(direction, data, 0, length);
            }
        }

        // Logging, the platform connection and fault decoding see every chunk, including those
        // received while listener forwarding is suppressed.
        this.onData(direction, data, 0, length);
    }

    void onMessage(String message) {
        if (this.logEnabled) {
            if (this.listener != null) {
                this.listener.onMessage(message);
            }

            if (this.secondaryListener != null) {
                this.secondaryListener.onMessage(message);
            }
        }

    }

    /**
     * The accept array is a one-element in and out flag. If the TLS handler is not supported and
     * nothing has accepted yet, ContentFilter.apply may accept, and its failures are swallowed;
     * otherwise ContentFilter only inspects. The handler can then change the flag before the
     * listeners see it.
     */
    void onContent(byte[] data, String subject, String issuer, String status, boolean[] accept) {
        if (!this.tlsHandler.isSupported() && !accept[0]) {
            try {
                accept[0] = ContentFilter.apply(this.request.getLocale(), this.request.getSslCertOptions(), this.logger, data, accept[0]);
            } catch (Throwable e) {
                // a failing check leaves the current decision unchanged
            }
        } else {
            ContentFilter.inspect(this.request.getLocale(), this.logger, this.request.getSslCertOptions(), data, accept[0]);
        }

        this.tlsHandler.process(this.logger, data, this.connectionHandle, accept);
        if (this.logEnabled) {
            if (this.listener != null) {
                this.listener.onContent(data, subject, issuer, status, accept);
            }

            if (this.secondaryListener != null) {
                this.secondaryListener.onContent(data, subject, issuer, status, accept);
            }
        }

        // The issuer goes into contentType and the subject into contentCharset, as recorded here.
        this.contentType = issuer;
        this.contentCharset = subject;
    }

    /**
     * Only messages whose source is "Kerberos", in any case, are logged, with the level mapped by
     * toLogLevel.
     */
    void logKerberos(int level, String message, String source) {
        if (this.logger != null && source != null && source.equalsIgnoreCase("Kerberos")) {
            this.logger.log(toLogLevel(level), LogCategory.KERBEROS.withLocale(this.locale), message);
        }

    }

    /**
     * Per-direction body buffer for logging: index counts filled bytes in an 8192-byte buffer,
     * mode 0 logs text and mode 1 logs hex, and category tags the log lines.
     */
    class BodyLog {
        public int index = 0;
        public byte[] buffer = new byte[8192];
        public int mode = 0;
        public LogCategory category;

        public BodyLog() {
        }

        /**
         * Writes the filled part of the buffer, bytes 0 to index, as hex or text according to
         * mode, if the target accepts that level for this category.
         */
        public void logTo(int level, Logger target) {
            if (target != null) {
                if (target.isLoggable(level, this.category)) {
                    StringBuilder builder = new StringBuilder();
                    if (this.mode == 1) {
                        builder.append(this.toHex(this.buffer, 0, this.index));
                    } else {
                        builder.append(StringUtils.toText(this.buffer, 0, this.index));
                    }

                    target.log(level, this.category, builder.toString());
                }
            }
        }

        public void logBytesTo(int level, Logger target, byte[] data, int offset, int length) {
            if (target != null) {
                if (target.isLoggable(level, this.category)) {
                    StringBuilder builder = new StringBuilder();
                    if (this.mode == 1) {
                        builder.append(this.toHex(data, offset, length));
                    } else {
                        builder.append(StringUtils.toText(data, offset, length));
                    }

                    target.log(level, this.category, builder.toString());
                }
            }
        }

        /**
         * Writes the given bytes as text whatever the mode; writeToBuffer uses it for unbuffered
         * chunks.
         */
        public void logRawTo(int level, Logger target, byte[] data, int offset, int length) {
            if (target != null) {
                if (target.isLoggable(level, this.category)) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(StringUtils.toText(data, offset, length));
                    target.log(level, this.category, builder.toString());
                }
            }
        }

        /**
         * Emits each byte from start up to, not including, end as two upper-case hex digits and a
         * space, 16 per row, after a leading CRLF. The bytes 0x0A and 0xFF give "\r\n0A FF ".
         */
        private String toHex(byte[] data, int start, int end) {
            StringBuilder builder = new StringBuilder("\r\n");
            int column = 0;

            for(int index = start; index < end; ++index) {
                if (column >= 16) {
                    builder.append("\r\n");
                    column = 0;
                }

                builder.append(String.format("%02X", data[index])).append(" ");
                ++column;
            }

            return builder.toString();
        }
    }

    /**
     * value holds either a String or a byte[]; the form and multipart builders check for byte[] to
     * choose base64.
     */
    class FormPart {
        public String name;
        public Object value;

        public FormPart(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }
}
