/*
 * Carries one HTTP exchange at a time for its pooled connection. Connection-level state (proxy and
 * firewall, client certificate, timeouts, config settings) lasts across requests, while begin
 * clears the per-request state before the session sets the URL, headers and body. send works out
 * the body and runs the request on the owner's HttpClient with a fresh context for each hop. It
 * reports headers and cookies, follows Location redirects itself once the session approves them,
 * and streams the body in buffers. buildClient wires the TLS trust check, SOCKS connecting and
 * proxy routing into that client, and EventExecutor reports each message written and read.
 */
package GalsaLia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import org.apache.http.Header;
import org.apache.http.HttpClientConnection;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.routing.RouteInfo;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.util.EntityUtils;

/**
 * The provider's HTTP engine for one pooled connection, on Apache HttpClient. HttpSession sets
 * it up through setters and "Name=value" config strings, then calls doGet, doHead, doPut, doPost
 * or doDelete. Every event of the exchange goes back to the session through the TimeoutHandler
 * that the pooled connection handed in: the request headers and body as they are written, each
 * response line (401 answers of an authentication handshake too), the final response's headers
 * and cookies, the body in chunks, redirects and the TLS server-certificate check. A response
 * of 400 or more fails the call once its body has been read.
 */
public class ConnectionHandle {

    /**
     * Indexed by client-certificate store type: 2 and 3 are PKCS12, and 4 and 5 are JKS;
     * setClientCert rejects 0 and 1 before any lookup.
     */
    private static final String[] CERT_STORE_TYPES = {null, null, "PKCS12", "PKCS12", "JKS", "JKS"};

    /**
     * Source of the HttpClient that send runs every hop on.
     */
    private final PooledConnection owner;
    /**
     * Replaced by begin; all events of the current request go here, and its remaining and
     * isExpired bound the request's time.
     */
    private TimeoutHandler events;
    /**
     * Case-insensitive, so a value stored as useragent is found under UserAgent.
     */
    private final Map<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * begin resets this to 0 (basic), so each request that needs another scheme sets it again.
     */
    private int authScheme = 0;
    private String user;
    private String password;
    private String httpAuthHeader;
    private String authorizationHeader;
    /**
     * Kept across begin; set when an NTLM exchange returns a user token.
     */
    private String cachedCredentials = "";
    /**
     * The HttpClient user token of the last exchange; it is handed to the next context so a
     * connection bound to a completed login can be reused.
     */
    private Object userToken;
    private String proxyServer;
    private String proxyServerUser;
    private String proxyPassword;
    private String proxyDomain;
    private int proxyAuthScheme = 0;
    private int proxyAuthMode = 0;
    private boolean proxyAutoDetect;
    private String firewallHost;
    private int firewallPort;
    private String firewallUser;
    private String firewallPassword;
    private int firewallType = 0;
    private KeyStore clientStore;
    private char[] clientStorePassword;
    private int securityMode;
    /**
     * Whether the JDK's default trust check passed for the last server certificate.
     */
    private boolean serverTrusted;
    /**
     * True when the session accepted a certificate that the default check failed; buildClient's
     * hostname check then passes any name.
     */
    private boolean acceptedBySetting;
    private long connectTimeout;
    /**
     * Seconds. With 0 there is no socket timeout unless the session's deadline supplies one.
     */
    private int timeout = 60;
    /**
     * How many redirects send follows per request.
     */
    private int maxRedirects = 1;
    private String url;
    private String host;
    private String scheme;
    private String method = "";
    private String contentType;
    private String accept;
    private String soapAction;
    private String headerBlock = "";
    private final List<String[]> headers = new ArrayList<>();
    private byte[] requestBody;
    private InputStream bodyStream;
    /**
     * payload takes precedence over requestEntity, and either is used only when no byte body or
     * stream was given.
     */
    private Object payload;
    private Object requestEntity;
    private String requestUrl;
    private String sentHeaders = "";
    private String responseLine = "";
    private String rawResponseHeaders = "";
    private long bytesTransferred;
    /**
     * The request in flight, so close can abort it from outside send; cleared when each hop ends.
     */
    private HttpUriRequest current;

    ConnectionHandle(PooledConnection owner) {
        this.owner = owner;
    }

    /**
     * Starts a new request on this connection: the events go to the session of this timeout
     * handler, and the request, credential and response state of the last one is cleared.
     * Connection settings (proxy, certificates, options) stay.
     */
    void begin(TimeoutHandler events) {
        // Events are swapped first, so every later call reports to the new session.
        this.events = events;
        // Scheme and credentials are per request, while cachedCredentials, userToken and all
        // connection settings are left as they are.
        this.authScheme = 0;
        this.user = null;
        this.password = null;
        this.headers.clear();
        this.headerBlock = "";
        this.requestBody = null;
        this.bodyStream = null;
        this.payload = null;
        this.requestEntity = null;
        this.contentType = null;
        this.accept = null;
        this.soapAction = null;
        this.httpAuthHeader = null;
        this.authorizationHeader = null;
        this.method = "";
        this.sentHeaders = "";
        this.responseLine = "";
        this.rawResponseHeaders = "";
        this.bytesTransferred = 0L;
    }

    /**
     * Closes the response that is being read, if any.
     */
    public void close() {
        // Aborting makes the pending execute or body read in send fail; current is cleared, so a
        // second close does nothing.
        HttpUriRequest request = this.current;
        if (request != null) {
            request.abort();
            this.current = null;
        }
    }

    /**
     * With "Name=value" sets a setting and returns ""; with a name alone returns its value.
     * KerberosLog, SentHeaders and BytesTransferred report on the last exchange.
     */
    public String config(String setting) {
        // Only an = after the first character makes an assignment; a bare name, or text starting
        // with =, is a lookup.
        int equals = setting.indexOf('=');
        if (equals > 0) {
            String value = setting.substring(equals + 1).trim();
            // One pair of surrounding quotes is removed, so Name="a b" stores a b; a lone " is
            // kept.
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            this.settings.put(setting.substring(0, equals).trim(), value);
            return "";
        }
        // The report names are checked before the stored settings, so a value stored under one of
        // them is never returned.
        if (setting.equalsIgnoreCase("SentHeaders")) {
            return this.sentHeaders;
        }
        if (setting.equalsIgnoreCase("BytesTransferred")) {
            return String.valueOf(this.bytesTransferred);
        }
        if (setting.equalsIgnoreCase("KerberosLog")) {
            // Gaps are filled with defaults: KDC port 88, and an SPN of HTTP@ followed by the
            // current host.
            return "Realm=" + this.setting("KerberosRealm", "") + ", KDC=" + this.setting("KerberosKDC", "") + ":"
                + this.setting("KerberosKDCPort", "88") + ", SPN=" + this.setting("KerberosSPN", "HTTP@" + this.host);
        }
        // An unknown name gives "".
        return this.setting(setting, "");
    }

    private String setting(String name, String defaultValue) {
        String value = this.settings.get(name);
        return value == null ? defaultValue : value;
    }

    /**
     * 0 basic, 1 digest, 3 none, 4 NTLM, 5 negotiate (Kerberos).
     */
    public void setAuthScheme(int scheme) {
        this.authScheme = scheme;
    }

    public int getAuthScheme() {
        return this.authScheme;
    }

    /**
     * The user whose NTLM handshake this connection has completed, or "".
     */
    public String getCachedCredentials() {
        return this.cachedCredentials;
    }

    public void setHttpAuthHeader(String value) {
        this.httpAuthHeader = value;
    }

    public void setKerberosUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserName() {
        return this.user;
    }

    public String getPassword() {
        return this.password;
    }

    /**
     * An HTTP proxy, "host[:port]" (port 80 by default), with the user it authenticates as.
     */
    public void setProxy(String server, String user) {
        this.proxyServer = server;
        this.proxyServerUser = user;
    }

    /**
     * 0 basic, 1 digest, 2 proprietary (a ProxyAuthorization value), 3 none, 4 NTLM, 5 negotiate.
     */
    public void setProxyAuthScheme(int scheme) {
        this.proxyAuthScheme = scheme;
    }

    public void setProxyDomain(String domain) {
        this.proxyDomain = domain;
    }

    public void setProxyPassword(String password) {
        this.proxyPassword = password;
    }

    /**
     * The SSL type of the proxy server: 0 auto and 2 never take the default route (a tunnel for
     * https targets), 1 always speaks TLS to the proxy, 3 tunnel sends CONNECT for every target.
     */
    public void setProxyAuthMode(int mode) {
        this.proxyAuthMode = mode;
    }

    public void setProxyAutoDetect(boolean autoDetect) {
        this.proxyAutoDetect = autoDetect;
    }

    /**
     * Clears the firewall settings.
     */
    public void resetProxy() {
        this.firewallHost = null;
        this.firewallPort = 0;
        this.firewallUser = null;
        this.firewallPassword = null;
        this.firewallType = 0;
    }

    public void setProxyHost(String host) {
        this.firewallHost = host;
    }

    public void setProxyPort(int port) {
        this.firewallPort = port;
    }

    public void setProxyUser(String user) {
        this.firewallUser = user;
    }

    public void setProxyAuthValue(String value) {
        this.firewallPassword = value;
    }

    /**
     * The firewall: 0 none, 1 tunnel (HTTP CONNECT), 2 SOCKS4, 3 SOCKS5.
     */
    public void setProxyType(int type) {
        this.firewallType = type;
    }

    /**
     * A PFX (PKCS#12) client certificate file with no password.
     */
    public void setClientCertFile(String path) throws ODataException {
        this.setClientCert(2, path, "", "*");
    }

    /**
     * The client certificate: a PFX or JKS store as a file (types 2, 4) or as Base64 content
     * (types 3, 5); the key whose certificate subject holds subject is used, any key for "*".
     */
    public void setClientCert(int type, String path, String password, String subject) throws ODataException {
        // Only types 2 to 5 name a store; 0, 1 and anything past the table fail here.
        if (type < 2 || type >= CERT_STORE_TYPES.length) {
            throw new InvalidRequestException("Client certificate store type " + type + " is not supported; use PFXFILE, PFXBLOB, JKSFILE or JKSBLOB.");
        }
        try {
            // Even types read path as a file; odd types decode it as MIME Base64, which allows
            // line breaks.
            byte[] content = type % 2 == 0 ? Files.readAllBytes(Path.of(path)) : Base64.getMimeDecoder().decode(path);
            // A null password opens the store with an empty one, and the same chars later unlock
            // its keys in buildClient.
            char[] secret = password == null ? new char[0] : password.toCharArray();
            KeyStore store = KeyStore.getInstance(CERT_STORE_TYPES[type]);
            store.load(new ByteArrayInputStream(content), secret);
            // Entries that are not private keys, have no certificate, or whose subject DN lacks
            // the text are deleted, so the key manager can only pick a matching key.
            if (!"*".equals(subject)) {
                for (String alias : Collections.list(store.aliases())) {
                    X509Certificate cert = (X509Certificate) store.getCertificate(alias);
                    if (!store.isKeyEntry(alias) || cert == null || !cert.getSubjectX500Principal().getName().contains(subject)) {
                        store.deleteEntry(alias);
                    }
                }
                // A store left empty by the filter fails here rather than during the handshake.
                if (store.size() == 0) {
                    throw new InvalidRequestException("No client certificate matches the subject " + subject + ".");
                }
            }
            // Stored only on success; buildClient reads it when it builds the client.
            this.clientStore = store;
            this.clientStorePassword = secret;
        } catch (IOException | GeneralSecurityException e) {
            throw new InvalidRequestException(e);
        }
    }

    /**
     * Seconds to wait for a connection; 0 uses the timeout.
     */
    public void setConnectTimeout(long seconds) {
        this.connectTimeout = seconds;
    }

    public void setMaxRedirects(int count) {
        this.maxRedirects = count;
    }

    /**
     * Seconds to wait for data; 0 waits without end.
     */
    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    public void setSecurityMode(int mode) {
        this.securityMode = mode;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setAccept(String accept) {
        this.accept = accept;
    }

    public void setBody(InputStream body) {
        this.bodyStream = body;
    }

    public void setAuthorizationHeader(String value) {
        this.authorizationHeader = value;
    }

    public void setSoapAction(String action) {
        this.soapAction = action;
    }

    public void setContentType(String type) {
        this.contentType = type;
    }

    public void addHeader(String name, String value) {
        this.headers.add(new String[]{name, value});
    }

    /**
     * Extra headers as "Name: value" lines.
     */
    public void setHeaderBlock(String block) {
        this.headerBlock = block == null ? "" : block;
    }

    public void setAcceptHeader(String accept) {
        this.accept = accept;
    }

    public void setRequestEntity(Object entity) {
        this.requestEntity = entity;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return this.method;
    }

    public void setRequestBody(byte[] body) {
        this.requestBody = body;
    }

    /**
     * The request as logged: its URL.
     */
    public String getRequestDump() {
        return this.url;
    }

    /**
     * The URL of the last request sent, after redirects.
     */
    public String getRequestUrl() {
        // Before any request has been sent, this is the configured URL.
        return this.requestUrl == null ? this.url : this.requestUrl;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getRawResponseHeaders() {
        return this.rawResponseHeaders;
    }

    public String getResponseLine() {
        return this.responseLine;
    }

    /**
     * 1: a redirect is followed once the session has seen it.
     */
    public int getRedirectMode() {
        return 1;
    }

    boolean isServerTrusted() {
        return this.serverTrusted;
    }

    public void doGet(String target) throws Exception {
        this.send("GET", target);
    }

    public void doHead(String target) throws Exception {
        this.send("HEAD", target);
    }

    public void doPut(String target) throws Exception {
        this.send("PUT", target);
    }

    /**
     * Sends the body with the verb set on the handle, POST when none was set.
     */
    public void doPost(String target) throws Exception {
        // Any verb set on the handle is sent with the body, upper-cased, so patch goes out as
        // PATCH.
        this.send(StringUtils.isNullOrEmpty(this.method) ? "POST" : this.method.toUpperCase(), target);
    }

    public void doDelete(String target) throws Exception {
        this.send("DELETE", target);
    }

    /**
     * Runs one logical request, possibly over several redirect hops, and returns once the final
     * body has been read.
     */
    private void send(String verb, String target) throws Exception {
        // getMethod reports the verb first sent; switching to GET on a redirect changes only the
        // local verb.
        this.method = verb;
        URI uri = URI.create(target);
        // A relative target has no scheme and fails here, as do schemes other than http and https,
        // before any body is read.
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            throw new InvalidRequestException("Unsupported URL scheme: " + target);
        }
        // Body sources in order: the byte array, then the stream (read to the end, so it is used
        // up), then payload or entity as bytes or UTF-8 text.
        byte[] body = this.requestBody;
        if (body == null && this.bodyStream != null) {
            body = StringUtils.readFully(this.bodyStream);
        }
        Object extra = this.payload != null ? this.payload : this.requestEntity;
        if (body == null && extra != null) {
            body = extra instanceof byte[] ? (byte[]) extra : StringUtils.toBytes(extra.toString(), "utf-8");
        }
        CloseableHttpClient client = this.owner.client();
        String location = target;
        // One pass per hop; the loop ends by return or throw, and a redirect the session declines
        // is read like a final response.
        for (int redirects = 0; ; redirects++) {
            // Request and context are rebuilt on each hop, so headers, timeouts and credentials
            // apply to the new location.
            HttpUriRequest request = this.buildRequest(verb, location, body);
            HttpClientContext context = this.buildContext(request);
            this.current = request;
            this.requestUrl = location;
            try (CloseableHttpResponse response = this.execute(client, request, context)) {
                // Kept for the next context; under NTLM, a user token means the handshake
                // finished, and the user is recorded.
                this.userToken = context.getUserToken();
                if (this.authScheme == 4 && this.userToken != null) {
                    this.cachedCredentials = StringUtils.orDefault(this.user, "");
                }
                int code = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                // Every header of the response, redirect or final, goes to the session, and each
                // Set-Cookie is also parsed into a cookie event.
                for (Header header : response.getAllHeaders()) {
                    this.events.onResponseHeader(header.getName(), header.getValue());
                    if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                        raiseCookie(this.events, header.getValue());
                    }
                }
                Header next = response.getFirstHeader("Location");
                // Follows a 3xx other than 304 when it has a Location and the hop count allows;
                // once maxRedirects is used up, the 3xx is returned as is, with no error.
                if (code >= 300 && code < 400 && code != 304 && next != null && redirects < this.maxRedirects) {
                    // A relative Location is resolved against the current hop, not the first URL.
                    String resolved = URIUtils.resolve(URI.create(location), next.getValue()).toString();
                    boolean[] flags = {false};
                    // The session decides by setting flags[0]; if it stays false, the redirect
                    // response itself is read and returned.
                    this.events.onRedirectCheck(resolved, flags);
                    if (flags[0]) {
                        // The redirect's body is drained, so its pooled connection can be reused.
                        EntityUtils.consume(entity);
                        location = resolved;
                        // A 303 always, and a 301 or 302 after POST, become a GET with no body;
                        // 307 and 308 keep their verb and body.
                        if (code == 303 || ((code == 301 || code == 302) && verb.equals("POST"))) {
                            verb = "GET";
                            body = null;
                        }
                        continue;
                    }
                }
                this.events.onPhase(1);
                this.readBody(request, entity);
                this.events.onPhaseComplete(1);
                // The body is reported before the status fails the call, so the session still sees
                // error bodies; the exception's code is the status as text.
                if (code >= 400) {
                    throw new ODataException(String.valueOf(code), "HTTP protocol error. " + code + " " + response.getStatusLine().getReasonPhrase());
                }
                return;
            } catch (SocketTimeoutException e) {
                // Rethrown with the configured timeout in the message; the original message is
                // kept inside it.
                throw new SocketTimeoutException("Timeout: no answer within " + this.timeout + " seconds (" + e.getMessage() + ")");
            } finally {
                // Runs for every hop, including after continue.
                this.current = null;
            }
        }
    }

    /**
     * Streams the body to the session; a null entity, as for HEAD or 204, reports no bytes.
     */
    private void readBody(HttpUriRequest request, HttpEntity entity) throws Exception {
        if (entity == null) {
            return;
        }
        try (InputStream in = entity.getContent()) {
            // Buffer size comes from InBufferSize, 65536 when it is unset or unparsable, and is
            // never below 1024 bytes.
            byte[] buffer = new byte[Math.max(1024, StringUtils.parseIntOr(this.setting("InBufferSize", ""), 65536))];
            long total = 0L;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The deadline is checked between reads, so a single stalled read is bounded by
                // the socket timeout instead.
                if (this.events.isExpired()) {
                    request.abort();
                    throw new AbortedRequestException("Timeout: the request was aborted when its time limit of " + this.timeout + " seconds passed.");
                }
                if (count > 0) {
                    total += count;
                    this.bytesTransferred += count;
                    // total counts this body only, while bytesTransferred adds up both directions
                    // for the request; each chunk is a copy, so the buffer can be reused.
                    this.events.onBytes(1, total, count, Arrays.copyOf(buffer, count));
                }
            }
        }
    }

    /**
     * Raises a Set-Cookie header as its name, value, expiry, domain, path and secure flag.
     */
    static void raiseCookie(TimeoutHandler events, String header) {
        // The first ;-part must be name=value; if its = is missing or comes first, the header is
        // ignored.
        String[] parts = header.split(";");
        int equals = parts[0].indexOf('=');
        if (equals <= 0) {
            return;
        }
        Map<String, String> attributes = new HashMap<>();
        boolean secure = false;
        for (int index = 1; index < parts.length; index++) {
            String part = parts[index].trim();
            int split = part.indexOf('=');
            if (split > 0) {
                // Attribute names are lower-cased, so Expires and expires match; a repeated
                // attribute keeps its last value.
                attributes.put(part.substring(0, split).trim().toLowerCase(), part.substring(split + 1).trim());
            } else if (part.equalsIgnoreCase("secure")) {
                secure = true;
            }
        }
        events.onCookie(parts[0].substring(0, equals).trim(), parts[0].substring(equals + 1).trim(),
            attributes.get("expires"), attributes.get("domain"), attributes.get("path"), secure);
    }

    private HttpUriRequest buildRequest(String verb, String target, byte[] body) {
        RequestBuilder builder = RequestBuilder.create(verb).setUri(target);
        // HTTP/1.0 only when HTTPVersion is exactly 1.0; any other value gives 1.1.
        builder.setVersion(this.setting("HTTPVersion", "1.1").equals("1.0") ? HttpVersion.HTTP_1_0 : HttpVersion.HTTP_1_1);
        // GET and HEAD never carry a body, even when one was set.
        if (body != null && !verb.equals("GET") && !verb.equals("HEAD")) {
            ByteArrayEntity entity = new ByteArrayEntity(body);
            entity.setChunked(Boolean.parseBoolean(this.setting("UseChunkedEncoding", "false")));
            builder.setEntity(entity);
        }
        String type = this.contentType;
        // A non-empty POST body with no content type is sent as a form.
        if (StringUtils.isNullOrEmpty(type) && verb.equals("POST") && body != null && body.length > 0) {
            type = "application/x-www-form-urlencoded";
        }
        if (!StringUtils.isNullOrEmpty(type)) {
            builder.setHeader("Content-Type", type);
        }
        if (!StringUtils.isNullOrEmpty(this.accept)) {
            builder.setHeader("Accept", this.accept);
        }
        if (!StringUtils.isNullOrEmpty(this.soapAction)) {
            builder.setHeader("SOAPAction", this.soapAction);
        }
        // Set headers replace earlier ones of the same name; the added headers and header-block
        // lines that follow are appended and can repeat a name. Authorization and
        // Proxy-Authorization are set after them and replace any given that way.
        builder.setHeader("User-Agent", this.setting("UserAgent", "GalsaLia"));
        for (String[] header : this.headers) {
            builder.addHeader(header[0], header[1]);
        }
        // Splits on CRLF or LF; a line with no colon, or one starting with a colon, is skipped.
        for (String line : this.headerBlock.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                builder.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        // The explicit Authorization value takes precedence over the HTTP auth header.
        String authorization = StringUtils.orDefault(this.authorizationHeader, this.httpAuthHeader);
        if (!StringUtils.isNullOrEmpty(authorization)) {
            builder.setHeader("Authorization", authorization);
        }
        if (!StringUtils.isNullOrEmpty(this.setting("ProxyAuthorization", ""))) {
            builder.setHeader("Proxy-Authorization", this.setting("ProxyAuthorization", ""));
        }
        return builder.build();
    }

    /**
     * The per-request settings: timeouts within the session's deadline, the auth schemes and
     * credentials for the server and the proxy.
     */
    private HttpClientContext buildContext(HttpUriRequest request) {
        HttpClientContext context = HttpClientContext.create();
        // Socket timeout in ms: the handle's timeout, lowered to what is left of the session's
        // deadline. For example, 60 s with 12,000 ms left gives 12,000, and 0 with any time left
        // gives that time.
        int socketTimeout = this.timeout * 1000;
        long remaining = this.events.remaining();
        if (remaining > 0 && (socketTimeout == 0 || remaining < socketTimeout)) {
            socketTimeout = (int) remaining;
        }
        // Connect and pool-wait timeouts follow the socket timeout unless a connect timeout is
        // set; 0 means no limit for HttpClient.
        int connect = this.connectTimeout > 0 ? (int) (this.connectTimeout * 1000) : socketTimeout;
        List<String> targetSchemes = schemeNames(this.authScheme);
        List<String> proxySchemes = schemeNames(this.proxyAuthScheme);
        // HttpClient's own redirects are off, because send follows them itself so the session can
        // approve each one.
        context.setRequestConfig(org.apache.http.client.config.RequestConfig.custom()
            .setSocketTimeout(socketTimeout).setConnectTimeout(connect).setConnectionRequestTimeout(connect)
            .setTargetPreferredAuthSchemes(targetSchemes).setProxyPreferredAuthSchemes(proxySchemes)
            .setRedirectsEnabled(false).build());
        RegistryBuilder<AuthSchemeProvider> schemes = RegistryBuilder.<AuthSchemeProvider>create()
            .register(AuthSchemes.BASIC, new BasicSchemeFactory())
            .register(AuthSchemes.DIGEST, new DigestSchemeFactory())
            .register(AuthSchemes.NTLM, new NTLMSchemeFactory());
        // SPNEGO and Kerberos are registered only when either side uses negotiate; their factories
        // are told to strip the port from the service name.
        if (this.authScheme == 5 || this.proxyAuthScheme == 5) {
            schemes.register(AuthSchemes.SPNEGO, new SPNegoSchemeFactory(true))
                .register(AuthSchemes.KERBEROS, new KerberosSchemeFactory(true));
        }
        context.setAuthSchemeRegistry(schemes.build());
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        HttpHost proxy = this.proxyHost();
        // Negotiate gets placeholder credentials, because the Subject from kerberosLogin supplies
        // the ticket; scheme 3, or no user, leaves the target without credentials.
        if (this.authScheme == 5) {
            credentials.setCredentials(AuthScope.ANY, new JaasCredentials());
        } else if (!StringUtils.isNullOrEmpty(this.user) && this.authScheme != 3) {
            credentials.setCredentials(AuthScope.ANY, credentialsFor(this.authScheme, this.user, this.password, null));
        }
        // With a tunnel firewall, the proxy user and secret come from the firewall fields,
        // otherwise from the proxy-server fields; they are scoped to the proxy host alone.
        String proxyUser = this.firewallType == 1 ? this.firewallUser : this.proxyServerUser;
        String proxySecret = this.firewallType == 1 ? this.firewallPassword : this.proxyPassword;
        if (proxy != null && !StringUtils.isNullOrEmpty(proxyUser)) {
            credentials.setCredentials(new AuthScope(proxy), credentialsFor(this.proxyAuthScheme, proxyUser, proxySecret, this.proxyDomain));
        }
        context.setCredentialsProvider(credentials);
        BasicAuthCache cache = new BasicAuthCache();
        // PreAuthenticate puts basic into the auth cache, so the first request carries credentials
        // without waiting for a 401.
        if (this.authScheme == 0 && Boolean.parseBoolean(this.setting("PreAuthenticate", "false"))) {
            cache.put(URIUtils.extractHost(request.getURI()), new BasicScheme());
        }
        context.setAuthCache(cache);
        // Passing back the last user token lets the pool return a connection bound to that state.
        context.setUserToken(this.userToken);
        return context;
    }

    /**
     * The preferred-scheme list for HttpClient: only listed schemes answer a challenge, so 3
     * answers none.
     */
    private static List<String> schemeNames(int scheme) {
        switch (scheme) {
            case 1:
                return List.of(AuthSchemes.DIGEST);
            case 3:
                return List.of();
            case 4:
                return List.of(AuthSchemes.NTLM);
            case 5:
                return List.of(AuthSchemes.SPNEGO, AuthSchemes.KERBEROS);
            default:
                // 0, 2 and any unknown value ask for basic.
                return List.of(AuthSchemes.BASIC);
        }
    }

    /**
     * NTLM takes the domain from "DOMAIN\\user" (or the given domain); the others take the user
     * and password as they are.
     */
    private static Credentials credentialsFor(int scheme, String user, String password, String domain) {
        if (scheme == 4) {
            int slash = user.indexOf('\\');
            String name = slash >= 0 ? user.substring(slash + 1) : user;
            String userDomain = slash >= 0 ? user.substring(0, slash) : domain;
            return new NTCredentials(name, password, null, userDomain);
        }
        return new UsernamePasswordCredentials(user, password);
    }

    /**
     * Kerberos credentials come from the Subject the exchange runs as (see kerberosLogin).
     */
    private static final class JaasCredentials implements Credentials {
        @Override
        public Principal getUserPrincipal() {
            return null;
        }

        @Override
        public String getPassword() {
            return null;
        }
    }

    /**
     * Runs the exchange; for negotiate, as the Kerberos user logged in first.
     */
    private CloseableHttpResponse execute(CloseableHttpClient client, HttpUriRequest request, HttpClientContext context) throws Exception {
        if (this.authScheme != 5) {
            return client.execute(request, context);
        }
        // A fresh login for every hop sent with negotiate.
        Subject subject = this.kerberosLogin();
        try {
            // The client runs inside doAs, so the Kerberos scheme finds the Subject's tickets; the
            // wrapped cause is rethrown as it is.
            return Subject.doAs(subject, (PrivilegedExceptionAction<CloseableHttpResponse>) () -> client.execute(request, context));
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    /**
     * Logs in to Kerberos at the configured realm and KDC: from the ticket cache or keytab when
     * set, else with the user and password.
     */
    private Subject kerberosLogin() throws ODataException {
        String realm = this.setting("KerberosRealm", "");
        String kdc = this.setting("KerberosKDC", "");
        if (!realm.isEmpty() && !kdc.isEmpty()) {
            // Realm and KDC are written to JVM-wide system properties, and only when both are set,
            // so they affect every Kerberos use in the process.
            System.setProperty("java.security.krb5.realm", realm);
            System.setProperty("java.security.krb5.kdc", kdc + ":" + this.setting("KerberosKDCPort", "88"));
        }
        // GSS then takes credentials only from the Subject that doAs supplies.
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "true");
        Map<String, String> options = new HashMap<>();
        putIfSet(options, "ticketCache", this.setting("KerberosCredentialsCacheFile", ""));
        putIfSet(options, "keyTab", this.setting("KerberosKeytabFile", ""));
        putIfSet(options, "principal", StringUtils.orDefault(this.user, ""));
        // With no password, the ticket cache is used and prompting is off; a configured cache file
        // turns the cache on even when a password is set.
        options.put("useTicketCache", String.valueOf(StringUtils.isNullOrEmpty(this.password) || options.containsKey("ticketCache")));
        options.put("useKeyTab", String.valueOf(options.containsKey("keyTab")));
        options.put("doNotPrompt", String.valueOf(StringUtils.isNullOrEmpty(this.password)));
        AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
        this.events.logKerberos(1, "Kerberos login: " + this.config("KerberosLog"), "Kerberos");
        try {
            // The handler answers the login module's prompts with the user and password. The
            // inline Configuration returns the same entry for any name, so no JAAS file is read.
            LoginContext login = new LoginContext("GalsaLia", null, callbacks -> {
                for (Callback callback : callbacks) {
                    if (callback instanceof NameCallback) {
                        ((NameCallback) callback).setName(this.user);
                    } else if (callback instanceof PasswordCallback) {
                        ((PasswordCallback) callback).setPassword(this.password.toCharArray());
                    }
                }
            }, new Configuration() {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                    return new AppConfigurationEntry[]{entry};
                }
            });
            login.login();
            return login.getSubject();
        } catch (LoginException e) {
            Throwable cause = e;
            // Walks down to the first cause that has a message, so the log and the exception show
            // the login module's reason.
            while (cause.getMessage() == null && cause.getCause() != null) {
                cause = cause.getCause();
            }
            String reason = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
            this.events.logKerberos(1, "Kerberos login failed: " + reason, "Kerberos");
            throw new ODataException("Kerberos", "Kerberos login failed: " + reason, e);
        }
    }

    private static void putIfSet(Map<String, String> options, String name, String value) {
        if (!StringUtils.isNullOrEmpty(value)) {
            options.put(name, value);
        }
    }

    /**
     * The HTTP proxy in use: the tunnel firewall, or the proxy server (over TLS when its SSL type
     * is always).
     */
    private HttpHost proxyHost() {
        if (this.firewallType == 1 && !StringUtils.isNullOrEmpty(this.firewallHost)) {
            // A tunnel firewall takes precedence over the proxy server; port 80 when none is set.
            return new HttpHost(this.firewallHost, this.firewallPort > 0 ? this.firewallPort : 80);
        }
        if (!StringUtils.isNullOrEmpty(this.proxyServer)) {
            // Split at the last colon; a port that does not parse gives 80.
            int colon = this.proxyServer.lastIndexOf(':');
            String scheme = this.proxyAuthMode == 1 ? "https" : "http";
            return colon > 0 ? new HttpHost(this.proxyServer.substring(0, colon), StringUtils.parseIntOr(this.proxyServer.substring(colon + 1), 80), scheme)
                : new HttpHost(this.proxyServer, 80, scheme);
        }
        return null;
    }

    /**
     * Builds the HttpClient of the owning connection from the connection settings: the TLS
     * context with the client certificate and the server-certificate check, the SOCKS firewall,
     * and the routes through the proxy or tunnel.
     */
    CloseableHttpClient buildClient() throws Exception {
        KeyManagerFactory keys = null;
        if (this.clientStore != null) {
            keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(this.clientStore, this.clientStorePassword);
        }
        SSLContext tls = SSLContext.getInstance("TLS");
        // The session-backed trust manager replaces the JDK's, so every server certificate reaches
        // the session; with no client store, no key manager is given.
        tls.init(keys == null ? null : keys.getKeyManagers(), new TrustManager[]{new ServerCheck()}, null);
        String protocols = this.setting("SSLEnabledProtocols", "");
        DefaultHostnameVerifier hostnames = new DefaultHostnameVerifier();
        boolean socks = (this.firewallType == 2 || this.firewallType == 3) && !StringUtils.isNullOrEmpty(this.firewallHost);
        // Protocols come from SSLEnabledProtocols as a comma list, the JDK defaults when it is
        // empty. The hostname check is passed once the session has accepted a certificate the JDK
        // rejected.
        SSLConnectionSocketFactory secure = new SSLConnectionSocketFactory(tls, protocols.isEmpty() ? null : protocols.split("\\s*,\\s*"), null,
            (name, session) -> this.acceptedBySetting || hostnames.verify(name, session)) {
            @Override
            public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
                // Over SOCKS, socksConnect makes the TCP link and TLS is layered on it, using the
                // target host name for the handshake.
                if (!socks) {
                    return super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
                }
                Socket tunnel = ConnectionHandle.this.socksConnect(connectTimeout, host, remoteAddress);
                return this.createLayeredSocket(tunnel, host.getHostName(), remoteAddress.getPort(), context);
            }
        };
        // Plain http goes through the SOCKS firewall too when one is configured.
        ConnectionSocketFactory plain = !socks ? PlainConnectionSocketFactory.getSocketFactory() : new PlainConnectionSocketFactory() {
            @Override
            public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
                return ConnectionHandle.this.socksConnect(connectTimeout, host, remoteAddress);
            }
        };
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", plain).register("https", secure).build();
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(registry);
        // Redirects and cookies are left to send and the session.
        return HttpClients.custom().setConnectionManager(manager).setRequestExecutor(new EventExecutor())
            .setRoutePlanner(this.routePlanner()).disableRedirectHandling().disableCookieManagement().build();
    }

    /**
     * Connects to the target through the SOCKS firewall: SOCKS4 with the firewall user as its
     * user id, or SOCKS5 with the firewall user and password (RFC 1928 and RFC 1929).
     */
    private Socket socksConnect(int connectTimeout, HttpHost host, InetSocketAddress target) throws IOException {
        Socket socket = new Socket();
        try {
            // The connect timeout also bounds each read of the SOCKS handshake.
            socket.setSoTimeout(connectTimeout);
            // Port 1080 when no firewall port is set.
            socket.connect(new InetSocketAddress(this.firewallHost, this.firewallPort > 0 ? this.firewallPort : 1080), connectTimeout);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] user = StringUtils.orDefault(this.firewallUser, "").getBytes(StandardCharsets.UTF_8);
            if (this.firewallType == 2) {
                // SOCKS4 CONNECT: version 4, command 1, the port, the target's resolved address,
                // the user id and a closing zero byte.
                out.write(new byte[]{4, 1});
                out.writeShort(target.getPort());
                out.write(target.getAddress().getAddress());
                out.write(user);
                out.write(0);
                byte[] reply = new byte[8];
                in.readFully(reply);
                // 90 is the SOCKS4 grant; any other code closes the socket in the catch.
                if (reply[1] != 90) {
                    throw new IOException("The SOCKS4 firewall refused the connection: code " + reply[1] + ".");
                }
                return socket;
            }
            // Offers no-auth alone, or no-auth and user/password when a firewall user is set.
            out.write(user.length > 0 ? new byte[]{5, 2, 0, 2} : new byte[]{5, 1, 0});
            byte[] answer = new byte[2];
            in.readFully(answer);
            if (answer[1] == 2) {
                byte[] password = StringUtils.orDefault(this.firewallPassword, "").getBytes(StandardCharsets.UTF_8);
                // User/password subnegotiation, version 1; user and password lengths are single
                // bytes.
                out.write(new byte[]{1, (byte) user.length});
                out.write(user);
                out.write(password.length);
                out.write(password);
                in.readFully(answer);
                if (answer[1] != 0) {
                    throw new IOException("The SOCKS5 firewall refused the user " + this.firewallUser + ".");
                }
            } else if (answer[1] != 0) {
                throw new IOException("The SOCKS5 firewall accepts none of the offered authentication methods.");
            }
            // The host name is sent (address type 3), not the address, so the firewall resolves
            // it.
            byte[] name = host.getHostName().getBytes(StandardCharsets.UTF_8);
            out.write(new byte[]{5, 1, 0, 3, (byte) name.length});
            out.write(name);
            out.writeShort(target.getPort());
            byte[] reply = new byte[4];
            in.readFully(reply);
            if (reply[1] != 0) {
                throw new IOException("The SOCKS5 firewall refused the connection: code " + reply[1] + ".");
            }
            // Skips the bound address in the reply: 4 bytes for IPv4, 16 for IPv6, or a length
            // byte's worth for a name, then 2 port bytes.
            in.readFully(new byte[(reply[3] == 1 ? 4 : reply[3] == 4 ? 16 : in.readUnsignedByte()) + 2]);
            return socket;
        } catch (IOException e) {
            // Any failure closes the socket before rethrowing.
            socket.close();
            throw e;
        }
    }

    private HttpRoutePlanner routePlanner() {
        HttpHost proxy = this.proxyHost();
        SystemDefaultRoutePlanner system = new SystemDefaultRoutePlanner(ProxySelector.getDefault());
        // ProxyExceptionsList holds host names split on ; or , and matched lower-case as whole
        // names.
        List<String> exceptions = Arrays.asList(this.setting("ProxyExceptionsList", "").toLowerCase().split("\\s*[;,]\\s*"));
        return (target, request, context) -> {
            boolean secure = "https".equalsIgnoreCase(target.getSchemeName());
            // A missing port becomes 443 or 80, so routes to the same host compare equal.
            HttpHost resolved = new HttpHost(target.getHostName(), target.getPort() > 0 ? target.getPort() : secure ? 443 : 80, target.getSchemeName());
            // Order of choice: the tunnel firewall, then the system proxy selector when
            // auto-detect is on, then the configured proxy unless the host is excepted, else a
            // direct route.
            if (this.firewallType == 1 && proxy != null) {
                return new HttpRoute(resolved, null, proxy, secure, RouteInfo.TunnelType.TUNNELLED,
                    secure ? RouteInfo.LayerType.LAYERED : RouteInfo.LayerType.PLAIN);
            }
            if (this.proxyAutoDetect) {
                return system.determineRoute(target, request, context);
            }
            if (proxy != null && !exceptions.contains(target.getHostName().toLowerCase())) {
                // Mode 3 tunnels even plain http; in the other modes HttpClient tunnels only for
                // https.
                return this.proxyAuthMode != 3 ? new HttpRoute(resolved, null, proxy, secure) : new HttpRoute(resolved, null, proxy, secure,
                    RouteInfo.TunnelType.TUNNELLED, secure ? RouteInfo.LayerType.LAYERED : RouteInfo.LayerType.PLAIN);
            }
            return new HttpRoute(resolved, null, secure);
        };
    }

    /**
     * The server-certificate check of the TLS handshake: the JDK's default verdict is worked
     * out, then the session decides through onContent; a certificate it does not accept ends the
     * handshake.
     */
    private final class ServerCheck implements X509TrustManager {

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The JDK's message becomes the status the session sees; OK when the check passed.
            String status = "OK";
            boolean trusted;
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the JDK's default trusted certificates.
                factory.init((KeyStore) null);
                ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
                trusted = true;
            } catch (CertificateException e) {
                trusted = false;
                status = e.getMessage();
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            ConnectionHandle.this.serverTrusted = trusted;
            boolean[] accept = {false};
            // The session gets the leaf certificate's encoding, subject, issuer and status, and
            // accepts it by setting accept[0].
            ConnectionHandle.this.events.onContent(chain[0].getEncoded(), chain[0].getSubjectX500Principal().getName(),
                chain[0].getIssuerX500Principal().getName(), status, accept);
            if (!accept[0]) {
                throw new CertificateException("The server certificate was not accepted: " + status);
            }
            // Set only after acceptance; true lets the hostname check pass for a certificate the
            // JDK rejected.
            ConnectionHandle.this.acceptedBySetting = !trusted;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Client certificates are not checked here.");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Raises the request and response events for every message on the wire, the answers of an
     * authentication handshake included.
     */
    private final class EventExecutor extends HttpRequestExecutor {

        @Override
        protected HttpResponse doSendRequest(HttpRequest request, HttpClientConnection connection, HttpContext context)
            throws IOException, HttpException {
            // The request line and headers as written, after HttpClient has added its own, become
            // SentHeaders before the write.
            StringBuilder text = new StringBuilder(request.getRequestLine().toString()).append("\r\n");
            for (Header header : request.getAllHeaders()) {
                text.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
            }
            ConnectionHandle.this.sentHeaders = text.toString();
            ConnectionHandle.this.events.onPhase(0);
            // Runs for every message written, including each retry of an authentication handshake.
            HttpResponse response = super.doSendRequest(request, connection, context);
            if (request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null) {
                // The entity is read again to report it, which works because send's
                // ByteArrayEntity is repeatable.
                byte[] body = EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity());
                ConnectionHandle.this.bytesTransferred += body.length;
                ConnectionHandle.this.events.onBytes(0, body.length, body.length, body);
            }
            ConnectionHandle.this.events.onPhaseComplete(0);
            return response;
        }

        @Override
        protected HttpResponse doReceiveResponse(HttpRequest request, HttpClientConnection connection, HttpContext context)
            throws HttpException, IOException {
            // Every response, a 401 challenge too, replaces the response line and raw headers, so
            // they hold the last message received.
            HttpResponse response = super.doReceiveResponse(request, connection, context);
            StringBuilder text = new StringBuilder();
            for (Header header : response.getAllHeaders()) {
                text.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
            }
            ConnectionHandle.this.responseLine = response.getStatusLine().toString();
            ConnectionHandle.this.rawResponseHeaders = text.toString();
            String version = response.getStatusLine().getProtocolVersion().getMajor() + "." + response.getStatusLine().getProtocolVersion().getMinor();
            ConnectionHandle.this.events.onResponseCode(version, response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
            return response;
        }
    }
}
