/*
 * Holds the settings of one HTTP connection as plain assignments into inherited RequestConfig
 * fields, plus a few fields of its own, so setters can be called in any order on one mutable
 * object. The protected copy constructor clones a configuration for one request. It copies every
 * instance field declared by this class and its superclasses, then gives the copy its own header
 * table and its own option and sensitive-name lists. Setters do no checking, and a later call to
 * the same setter replaces the earlier value.
 */
package GalsaLia;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The HTTP settings of a connection, filled by RsbUtil.buildHttpConfigFull from its properties.
 * Each setter writes the RequestConfig field that HttpSession reads: the url becomes the
 * endpoint, the HTTP test file the replay url, the firewall settings the proxy host, port, user,
 * credential and type, the proxy SSL type the proxy auto-auth, the verbosity the log level, other
 * settings the options.
 */
public class HttpConfig extends RequestConfig {

    /**
     * Fields declared here are kept only by this class; the copy constructor's loop carries them
     * into a copy along with the inherited ones, sharing the same object references.
     */
    private Object clientContext;
    private Object clientState;
    private Object authProvider;
    private String localHost;
    private String[] platformErrors;
    private boolean retryOnCommonError;
    private boolean encodingSensitiveAttributes;
    private boolean encodingSensitivePostData;
    private boolean httpTestFileByteData;

    public HttpConfig() {
    }

    /**
     * A copy of another configuration whose headers, options and sensitive names can change
     * without touching the original.
     */
    protected HttpConfig(HttpConfig other) {
        // The walk starts at HttpConfig rather than at the runtime class and stops before Object,
        // so fields a subclass declares itself are not copied.
        for (Class<?> type = HttpConfig.class; type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Static fields are skipped so that copying never rewrites state shared by the
                // class.
                if (!Modifier.isStatic(field.getModifiers())) {
                    try {
                        // Only the reference is copied, so arrays such as retryableCodes,
                        // notFoundCodes and platformErrors, and objects such as the logger, stay
                        // shared with the original.
                        field.set(this, field.get(other));
                    } catch (IllegalAccessException e) {
                        // A field that reflection refuses turns into an unchecked
                        // IllegalStateException, so construction fails instead of returning a
                        // half-copied object.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        // The loop left the headers and the three lists shared with the original, and fresh copies
        // here let a request add headers or options without changing the connection's
        // configuration. All four must be non-null in the original, since the Hashtable and
        // ArrayList copy constructors throw NullPointerException on null.
        this.headers = new Hashtable<>(other.headers);
        this.options = new ArrayList<>(other.options);
        this.sensitiveParams = new ArrayList<>(other.sensitiveParams);
        this.sensitiveHeaders = new ArrayList<>(other.sensitiveHeaders);
    }

    public void setUseKeepAlive(boolean keepAlive) {
        this.pooled = keepAlive;
    }

    public void setUrl(String url) {
        this.endpoint = url;
    }

    public void setClientContext(Object context) {
        this.clientContext = context;
    }

    public void setClientState(Object state) {
        this.clientState = state;
    }

    public void setAuthProvider(Object provider) {
        this.authProvider = provider;
    }

    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    public void setProxyServer(String server) {
        this.proxyServer = server;
    }

    public void setProxyAutoDetect(String autoDetect) {
        this.proxyAutoDetect = autoDetect;
    }

    public void setProxyPort(int port) {
        this.proxyServerPort = port;
    }

    public void setProxyUser(String user) {
        this.proxyUsername = user;
    }

    public void setProxyPassword(String password) {
        this.proxyPassword = password;
    }

    public void setProxySslType(String type) {
        this.proxyAutoAuth = type;
    }

    public void setProxyAuthScheme(String scheme) {
        this.proxyAuthScheme = scheme;
    }

    public void setProxyExceptions(String exceptions) {
        this.proxyExceptions = exceptions;
    }

    public void setFirewallServer(String server) {
        this.proxyHost = server;
    }

    public void setFirewallPort(int port) {
        this.proxyPort = port;
    }

    public void setFirewallUser(String user) {
        this.proxyUser = user;
    }

    public void setFirewallPassword(String password) {
        this.proxyAuthValue = password;
    }

    public void setFirewallType(String type) {
        this.proxyType = type;
    }

    /**
     * The server certificate setting goes into sslCertOptions, while setSslClientCert fills
     * sslCertPath.
     */
    public void setSslServerCert(String cert) {
        this.sslCertOptions = cert;
    }

    public void setSslClientCert(String cert) {
        this.sslCertPath = cert;
    }

    public void setSslClientCertPassword(String password) {
        this.clientCertPassword = password;
    }

    public void setSslClientCertSubject(String subject) {
        this.clientCertSubject = subject;
    }

    public void setSslClientCertType(String type) {
        this.clientCertTypeName = type;
    }

    public void setHttpVersion(String version) {
        this.httpVersion = version;
    }

    public void setInBufferSize(int size) {
        this.inBufferSize = size;
    }

    public void setLocalHost(String host) {
        this.localHost = host;
    }

    public void setUserAgent(String agent) {
        this.userAgent = agent;
    }

    /**
     * The array is stored, not copied, so later changes by the caller show through; the same holds
     * for setKeyNotFoundStatusCodes and setPlatformErrors.
     */
    public void setRetryStatusCodes(int[] codes) {
        this.retryableCodes = codes;
    }

    public void setKeyNotFoundStatusCodes(int[] codes) {
        this.notFoundCodes = codes;
    }

    public void setPlatformErrors(String[] errors) {
        this.platformErrors = errors;
    }

    public void addHeader(String name, String value) {
        // Hashtable rejects a null name or value with NullPointerException, and a repeated name
        // replaces the earlier value. Names match case-sensitively, so "cookie" and "Cookie" are
        // separate entries.
        this.headers.put(name, value);
    }

    /**
     * How a POST sends its form parts: "URL", "multipartformdata" or "querystring".
     */
    public void setContentEncoding(String encoding) {
        this.contentEncoding = encoding;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setRetryOnCommonError(boolean retry) {
        this.retryOnCommonError = retry;
    }

    public void setEncodingSensitiveAttributes(boolean sensitive) {
        this.encodingSensitiveAttributes = sensitive;
    }

    public void setEncodingSensitivePostData(boolean sensitive) {
        this.encodingSensitivePostData = sensitive;
    }

    public void setHttpTestFile(String file) {
        this.url = file;
    }

    public boolean isHttpTestFileByteData() {
        return this.httpTestFileByteData;
    }

    public void setHttpTestFileIsByteData(boolean byteData) {
        this.httpTestFileByteData = byteData;
    }

    public void setTestFileGenerator(HttpTestFileGenerator generator) {
        this.platformConnection = generator;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUseNtlmV1(boolean ntlmV1) {
        this.ntlmV1 = ntlmV1;
    }

    public void setAuthScheme(String scheme) {
        this.authScheme = scheme;
    }

    public void setKerberosSpn(String spn) {
        this.kerberosSpn = spn;
    }

    public void setKerberosRealm(String realm) {
        this.kerberosRealm = realm;
    }

    public void setKerberosKdc(String kdc) {
        this.kerberosKdc = kdc;
    }

    public void setKerberosServiceRealm(String realm) {
        this.kerberosServiceRealm = realm;
    }

    public void setKerberosServiceKdc(String kdc) {
        this.kerberosTgsKdc = kdc;
    }

    public void setKerberosToken(String token) {
        this.kerberosToken = token;
    }

    public void setKerberosTicketCache(String file) {
        this.kerberosCredentialsCacheFile = file;
    }

    public void setKerberosKeytabFile(String file) {
        this.kerberosKeytabFile = file;
    }

    public void setKerberosEncryptionTypes(String types) {
        this.kerberosEncryptionTypes = types;
    }

    public void setKerberosUseTcp(boolean useTcp) {
        this.kerberosUseTcp = useTcp;
    }

    /**
     * Adds a cookie to the Cookie request header.
     */
    public void addCookie(String name, String value) {
        String cookies = this.headers.get("Cookie");
        // Appends instead of replacing: after addCookie("a", "1") and addCookie("b", "2") the
        // header is "a=1; b=2", and adding "a" again keeps both pairs named a. Names and values
        // are joined as given, without encoding.
        this.headers.put("Cookie", (StringUtils.isNullOrEmpty(cookies) ? "" : cookies + "; ") + name + "=" + value);
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setLogFile(String file) {
        this.logFile = file;
    }

    public void setVerbosity(String verbosity) {
        // The text is read through StringUtils.parseIntOr with 1 as the fallback, so "3" gives
        // level 3 on the Logger's 1-to-4 scale.
        this.logLevel = StringUtils.parseIntOr(verbosity, 1);
    }

    public void setHideRequest(boolean hide) {
        // The flag is stored as given, so true means hide and logRequestContent holds true;
        // setHideResponse does the same for responses.
        this.logRequestContent = hide;
    }

    public void setHideResponse(boolean hide) {
        this.logResponseContent = hide;
    }

    /**
     * The comma-separated names of URL and body parameters masked in logs.
     */
    public void setSensitiveParams(String names) {
        // Each call replaces the whole list instead of adding to it; the ArrayList wrapper makes
        // the list growable, which Arrays.asList alone is not.
        this.sensitiveParams = new ArrayList<>(Arrays.asList(StringUtils.split(names, ",")));
    }

    /**
     * The header names masked in logs; callers add to it.
     */
    public List<String> getSensitiveHeaders() {
        // The live list is returned, so additions change this configuration directly; a copy made
        // by the copy constructor has its own list.
        return this.sensitiveHeaders;
    }

    public void addOtherSetting(String setting) {
        // Settings are appended in call order and duplicates are kept.
        this.options.add(setting);
    }
}
