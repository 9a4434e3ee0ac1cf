/*
 * Collects static helpers that providers share. They parse "Key=Value;" setting strings, copy
 * connection properties into a ConnectionInfo (applyConnectionOptions) or an HttpConfig
 * (buildHttpConfigFull), and walk SQL condition trees for comparisons on a named column. They also
 * look up table, column and procedure metadata through a ProviderConnection and render table
 * metadata as script XML. The methods keep no static state; what they share lives in the objects
 * passed in, such as ConnectionInfo properties, the connection session (through SessionValue
 * wrappers) or the keyCounts table given to getForeignKeys. Metadata lookups wrap provider
 * failures in ODataException and treat an empty result as "not found". Script XML is built in two
 * passes: buildColumnAttributes records each attribute's widest rendered text in a shared width
 * table, then formatAttributeRow pads every row to those widths so the attributes line up.
 */
package GalsaLia;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Shared utilities for RSB-based providers.
 */
public class RsbUtil {

	// --- Simple conversions ---

	/** Returns true if the string represents a truthy value (1, true, yes, y). */
	public static boolean isTruthy(String s) {
		// Null and empty input return false before any trimming; a string of only spaces passes
		// this check and becomes "" after trim, which also ends up false.
		if (s == null || s.length() <= 0)
			return false;
		// Trimming and lower-casing let " YES " and "True" match the fixed words below.
		s = s.trim().toLowerCase();
		if (s.equals("1") || s.equals("y") || s.equals("yes") || s.equals("true"))
			return true;
		// Anything not in the true list ends up false, whether it is in this list or is an unknown
		// word such as "on" or "2".
		if (s.equals("0") || s.equals("n") || s.equals("no") || s.equals("false"))
			return false;
		return false;
	}

	// --- Settings parsing ---

	/** Parses "Key=Value;Key2=Value2" into a Hashtable. Note: "other" key is not unpacked. */
	public static Hashtable parseSettings(String settings) throws Exception {
		// Delegates with unpackOther false, so an "other" entry is kept as an ordinary key that
		// holds its raw nested string.
		return parseSettingsExpanding(settings, /* unpackOther= */ false);
	}

	/** Parses settings with optional unpacking of nested "other" connection strings. */
	public static Hashtable parseSettingsExpanding(String settings, boolean unpackOther) throws Exception {
		// Hashtable rejects null keys and values, which is why pairs with a null name are skipped
		// and null values are stored as "" below.
		Hashtable ht = new Hashtable();
		SettingsParser parser = new SettingsParser(settings);
		SettingPair pair = null;
		// SettingsParser hands out pairs in order until next() returns null; that order decides
		// which of two duplicate names is kept.
		while ((pair = parser.next()) != null) {
			// When unpacking, a non-empty "other" value (name matched ignoring case) is parsed as
			// a settings string of its own and its keys are merged; an empty "other" falls through
			// to the else branch and is stored as a plain key.
			if (unpackOther && StringUtils.equalsIgnoreCase("other", pair.name) && !StringUtils.isNullOrEmpty(pair.value)) {
				// The nested string goes through parseSettings, which does not unpack, so an
				// "other" inside it stays a plain key; unpacking goes only one level deep.
				Hashtable moreSettings = parseSettings(pair.value);
				for (Enumeration e = moreSettings.keys(); e.hasMoreElements(); ) {
					String k = (String)e.nextElement();
					// Nested keys overwrite any value already stored under the same name, unlike
					// top-level keys, which keep their first value.
					ht.put(k, moreSettings.get(k));
				}
			}
			else if (pair.name != null && !ht.containsKey(pair.name)) {
				ht.put(pair.name, (pair.value == null ? "" : pair.value));
			}
		}
		return ht;
	}

	// --- Connection configuration ---

	/**
	 * Apply standard connection settings (networking, SSL, Kerberos, OAuth, cookies, headers)
	 * to a ConnectionInfo.
	 */
	public static void applyConnectionOptions(ConnectionInfo ci, ProviderConnection conn) throws ODataException {
		// Keep-alive is on unless UseHTTPKeepAlive says otherwise below.
		ci.setProperty("usehttpkeepalive", "true");

		// Forwarded connection ID.
		ci.setProperty("connectionid", conn.getProperty("_userconnection"));

		// Connection pool key.
		if (conn instanceof ManagedConnection)
			ci.setProperty("connectionpoolkey", ((ManagedConnection)conn).getPool().getKey());

		// HTTP inbuffer size.
		if (conn.getSetting(ConnectionProperty.HttpInBufferSize) != null)
			ci.setProperty("HttpInBufferSize", "" + conn.getSetting(ConnectionProperty.HttpInBufferSize));

		// Platform SSL validator.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("UsePlatformSSLValidator")))
			ci.setProperty("UsePlatformSSLValidator", conn.getProperty("UsePlatformSSLValidator"));

		// Java trust store properties.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("JavaTrustStorePath")))
			ci.setProperty("JavaTrustStorePath", conn.getProperty("JavaTrustStorePath"));
		// The trust store path, type, provider and password are copied one by one; each is set
		// only when non-empty, so a missing one leaves ci's property untouched.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("JavaTrustStoreType")))
			ci.setProperty("JavaTrustStoreType", conn.getProperty("JavaTrustStoreType"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("JavaTrustStoreProvider")))
			ci.setProperty("JavaTrustStoreProvider", conn.getProperty("JavaTrustStoreProvider"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("JavaTrustStorePassword")))
			ci.setProperty("JavaTrustStorePassword", conn.getProperty("JavaTrustStorePassword"));

		// Page size.
		if (StringUtils.isNullOrEmpty(ci.getProperty("PageSize")) && !StringUtils.isNullOrEmpty(conn.getProperty("PageSize")))
			ci.setProperty("PageSize", conn.getProperty("PageSize"));

		// SSL cert, logging and charset.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("SSLCert")))
			ci.setProperty("SSLCert", conn.getProperty("SSLCert"));
		// SSLServerCert overrides SSLCert.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("SSLServerCert")))
			ci.setProperty("SSLCert", conn.getProperty("SSLServerCert"));
		// Most options from here on follow the same pattern: copied under the same or a renamed
		// key only when the connection value is non-empty, so unset options never clear anything
		// in ci.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("Logfile")))
			ci.setProperty("Logfile", conn.getProperty("Logfile"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("Verbosity")))
			ci.setProperty("Verbosity", conn.getProperty("Verbosity"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("charset")))
			ci.setProperty("charset", conn.getProperty("charset"));

		// Proxy/firewall configuration.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("FirewallServer")))
			ci.setProperty("firewall_server", conn.getProperty("FirewallServer"));
		// FirewallType is upper-cased before both the NONE check and the copy, so "none" or "None"
		// leave firewall_type unset, while "socks5" is stored as "SOCKS5".
		String firewallType = conn.getProperty("FirewallType");
		if (!StringUtils.isNullOrEmpty(firewallType) && !firewallType.toUpperCase().equals("NONE"))
			ci.setProperty("firewall_type", firewallType.toUpperCase());
		// Firewall user, password and port are copied even when no firewall server or type was
		// given.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("FirewallUser")))
			ci.setProperty("firewall_user", conn.getProperty("FirewallUser"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("FirewallPassword")))
			ci.setProperty("firewall_password", conn.getProperty("FirewallPassword"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("FirewallPort")))
			ci.setProperty("firewall_port", conn.getProperty("FirewallPort"));

		// Proxy auto-detect and auth scheme values are upper-cased before storing; the other proxy
		// values are copied as given.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("ProxyAutoDetect")))
			ci.setProperty("proxy_auto", conn.getProperty("ProxyAutoDetect").toUpperCase());
		if (!StringUtils.isNullOrEmpty(conn.getProperty("ProxyAuthScheme")))
			ci.setProperty("proxy_authscheme", conn.getProperty("ProxyAuthScheme").toUpperCase());
		if (!StringUtils.isNullOrEmpty(conn.getProperty("ProxySSLType")))
			ci.setProperty("proxy_ssltype", conn.getProperty("ProxySSLType"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("ProxyServer")))
			ci.setProperty("proxy_server", conn.getProperty("ProxyServer"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("ProxyUser")))
			ci.setProperty("proxy_user", conn.getProperty("ProxyUser"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("ProxyPassword")))
			ci.setProperty("proxy_password", conn.getProperty("ProxyPassword"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("ProxyPort")))
			ci.setProperty("proxy_port", conn.getProperty("ProxyPort"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("ProxyExceptions")))
			ci.setProperty("proxy_exceptions", conn.getProperty("ProxyExceptions"));

		// Timeout settings.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("Timeout")))
			ci.setProperty("timeout", conn.getProperty("Timeout"));

		// Test/generation file configuration.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("HTTPTestFile")))
			ci.setProperty("__httptestfile", conn.getProperty("HTTPTestFile"));
		// The two settings for generating a test file are passed on independently of HTTPTestFile;
		// any combination may be set.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("GenerateHTTPTestFile")))
			ci.setProperty("__genhttptestfile", conn.getProperty("GenerateHTTPTestFile"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("GenerateHTTPTestFileParams")))
			ci.setProperty("__genhttptestfileparams", conn.getProperty("GenerateHTTPTestFileParams"));
		// UseHTTPLight is stored under a different key, UsePlatformHTTP.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("UseHTTPLight")))
			ci.setProperty("UsePlatformHTTP", conn.getProperty("UseHTTPLight"));

		// Security and protocol settings.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("UseManagedSecurityAPI")))
			ci.setProperty("usemanagedsecurityapi", conn.getProperty("UseManagedSecurityAPI"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("UseInternalSecurityAPI")))
			ci.setProperty("useinternalsecurityapi", conn.getProperty("UseInternalSecurityAPI"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("UseNTLMv1")))
			ci.setProperty("usentlmv1", conn.getProperty("UseNTLMv1"));
		// Keep-alive was preset to "true" at the start, so a non-empty UseHTTPKeepAlive replaces
		// that default here and an empty one leaves keep-alive on.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("UseHTTPKeepAlive")))
			ci.setProperty("usehttpkeepalive", conn.getProperty("UseHTTPKeepAlive"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("RecordToFile")))
			ci.setProperty("recordtofile", conn.getProperty("RecordToFile"));

		// Kerberos authentication settings.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("kerberosspn")))
			ci.setProperty("kerberosspn", conn.getProperty("kerberosspn"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("kerberostoken")))
			ci.setProperty("kerberostoken", conn.getProperty("kerberostoken"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("kerberoskeytabfile")))
			ci.setProperty("kerberoskeytabfile", conn.getProperty("kerberoskeytabfile"));

		// Kerberos ticket cache falls back to KRB5CCNAME.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("KerberosTicketCache")))
			ci.setProperty("KerberosTicketCache", conn.getProperty("KerberosTicketCache"));
		else{
			// The environment is consulted only when KerberosTicketCache is not set, and its value
			// is used only if it names an existing file, so a KRB5CCNAME pointing nowhere is
			// ignored.
			String envKerberosTicketCache = getEnvVariable("KRB5CCNAME", null, conn.getLogger());
			if(!StringUtils.isNullOrEmpty(envKerberosTicketCache) && StringUtils.fileExists(envKerberosTicketCache)){
				ci.setProperty("KerberosTicketCache", envKerberosTicketCache);
			}
		}
		if (!StringUtils.isNullOrEmpty(conn.getProperty("KerberosKDC")))
			ci.setProperty("KerberosKDC", conn.getProperty("KerberosKDC"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("KerberosKDCPort")))
			ci.setProperty("KerberosKDCPort", conn.getProperty("KerberosKDCPort"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("KerberosRealm")))
			ci.setProperty("KerberosRealm", conn.getProperty("KerberosRealm"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("KerberosServiceKDC")))
			ci.setProperty("KerberosServiceKDC", conn.getProperty("KerberosServiceKDC"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("KerberosServiceKDCPort")))
			ci.setProperty("KerberosServiceKDCPort", conn.getProperty("KerberosServiceKDCPort"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("KerberosServiceRealm")))
			ci.setProperty("KerberosServiceRealm", conn.getProperty("KerberosServiceRealm"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("KerberosIntermediateRealms")))
			ci.setProperty("KerberosIntermediateRealms", conn.getProperty("KerberosIntermediateRealms"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("KerberosIntermediateKDCHosts")))
			ci.setProperty("KerberosIntermediateKDCHosts", conn.getProperty("KerberosIntermediateKDCHosts"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("KerberosIntermediateKDCPorts")))
			ci.setProperty("KerberosIntermediateKDCPorts", conn.getProperty("KerberosIntermediateKDCPorts"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("KerberosUseTCP")))
			ci.setProperty("KerberosUseTCP", conn.getProperty("KerberosUseTCP"));

		// OAuth settings.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("OAuthTokenLeaseTime")))
			ci.setProperty("OAuthTokenLeaseTime", conn.getProperty("OAuthTokenLeaseTime"));
		// webservertimeout is copied as given; no numeric check happens here.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("webservertimeout")))
			ci.setProperty("webservertimeout", conn.getProperty("webservertimeout"));

		// SSL client cert authentication.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("SSLClientCertType")))
			ci.setProperty("SSLClientCertType", conn.getProperty("SSLClientCertType"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("SSLClientCert")))
			ci.setProperty("SSLClientCert", conn.getProperty("SSLClientCert"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("SSLClientCertPassword")))
			ci.setProperty("SSLClientCertPassword", conn.getProperty("SSLClientCertPassword"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("SSLClientCertSubject")))
			ci.setProperty("SSLClientCertSubject", conn.getProperty("SSLClientCertSubject"));

		// Query and metadata settings.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("SupportEnhancedSQL")))
			ci.setProperty("SupportEnhancedSQL", conn.getProperty("SupportEnhancedSQL"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("ReturnCatalog")))
			ci.setProperty("ReturnCatalog", conn.getProperty("ReturnCatalog"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("ReturnSchema")))
			ci.setProperty("ReturnSchema", conn.getProperty("ReturnSchema"));

		// Cookie configuration.
		String cookie = conn.getProperty("cookies");
		// The cookie string is split into indexed cookiename/cookievalue entries by applyCookies
		// rather than copied as one property.
		if (!StringUtils.isNullOrEmpty(cookie)) {
			applyCookies(cookie, ci);
		}

		// User/password auth mode.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("oauthpasswordgrantmode"))) {
			// Only "Basic" (ignoring case) selects basic-auth token retrieval; any other non-empty
			// value, such as "Post" or "xyz", selects sending credentials in post data.
			if (StringUtils.equalsIgnoreCase(conn.getProperty("oauthpasswordgrantmode"), "Basic"))
				ci.setProperty("other_options", "useBasicAuthToGetToken");
			else
				ci.setProperty("other_options", "sendAuthViaPostData");
		}

		// Custom oauth success/failure pages for OEMs.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("OEMOAuthSuccess")))
			ci.setProperty("OEMOAuthSuccess", conn.getProperty("OEMOAuthSuccess"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("OEMOAuthFailure")))
			ci.setProperty("OEMOAuthFailure", conn.getProperty("OEMOAuthFailure"));

		if (!StringUtils.isNullOrEmpty(conn.getProperty("UserAgent")))
			ci.setProperty("UserAgent", conn.getProperty("UserAgent"));

		// Internal configs.
		for (String key : conn.getPropertyNames()) {
			// The prefix test is case-sensitive against lowercase "intconfig", so property names
			// must reach this loop in lower case to be picked up.
			if (key != null && key.startsWith("intconfig")) {
				// "IntConfig" and "intconfig" have the same length, so this strips the 9-character
				// prefix: "intconfigMaxRetries" yields "MaxRetries".
				String propName = key.substring("IntConfig".length());
				String propValue = conn.getProperty(key);
				// Each entry is appended under "internalconfig#" as "name=value"; a bare
				// "intconfig" key or an empty value aborts the call with an exception, after the
				// earlier settings have already been applied to ci.
				if (!StringUtils.isNullOrEmpty(propName) && !StringUtils.isNullOrEmpty(propValue))
					ci.setProperty("internalconfig#", propName + "=" + propValue);
				else
					throw new ODataException("Connection Exception", "Internal config name and value cannot be empty.");
			}
		}

		// Customized HTTP Error codes.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("RetryStatusCodes")))
			ci.setProperty("RetryStatusCodes", conn.getProperty("RetryStatusCodes"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("KeyNotFoundStatusCodes")))
			ci.setProperty("KeyNotFoundStatusCodes", conn.getProperty("KeyNotFoundStatusCodes"));
		if (!StringUtils.isNullOrEmpty(conn.getProperty("PlatformErrors")))
			ci.setProperty("PlatformErrors", conn.getProperty("PlatformErrors"));

		// Custom HTTP Headers.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("customheaders"))) {
			// The literal four characters backslash-r-backslash-n in the setting become real
			// newlines, so several headers can be written on one line; real CR characters are
			// stripped from each header below.
			String extraHttpHeaders = StringUtils.replace(conn.getProperty("customheaders"), "\\r\\n", "\n");
			String[] headers = StringUtils.splitOn(extraHttpHeaders, '\n');
			for (int i = 0; i < headers.length; i++) {
				headers[i] = headers[i].replace("\r", "");
				// A header needs a non-empty name (colon not first) and at least one character
				// after the colon; entries such as "X-A:" or ":v" are skipped silently.
				int iColon = headers[i].indexOf(':');
				if (iColon > 0 && headers[i].length() > iColon + 1) {
					// Name and value are added as a pair of repeated "#" entries, so their
					// relative order keeps each name paired with the value set right after it.
					ci.setProperty("header:name#", headers[i].substring(0, iColon));
					// One space after the colon is dropped: "X-A: 1" gives value "1", while "X-A:
					// 1" keeps one leading space.
					if (headers[i].charAt(iColon +1) == ' ')
						iColon++;
					ci.setProperty("header:value#", headers[i].substring(iColon +1));
				}
			}
		}

		// Custom URL parameters.
		if (!StringUtils.isNullOrEmpty(conn.getProperty("customurlparams")))
			ci.setProperty("customurlparams", conn.getProperty("customurlparams"));

		// Sensitive URL parameters.
		StringBuilder sensitiveParamList = new StringBuilder();
		// Default and custom sensitive names are joined into one comma list; the length check
		// keeps a leading comma out when the default list is empty, and the property is set even
		// when the result is "".
		for (String key : SensitiveParams.getDefaultNames()) {
			if (sensitiveParamList.length() > 0)
				sensitiveParamList.append(",");
			sensitiveParamList.append(key);
		}
		for (String key : SensitiveParams.getCustomNames()) {
			if (sensitiveParamList.length() > 0)
				sensitiveParamList.append(",");
			sensitiveParamList.append(key);
		}
		ci.setProperty("sensitiveurlparams", sensitiveParamList.toString());

		// Calling application.
		String appName = conn.getProperty("CDataApp");
		// Only the four application names listed, matched ignoring case, set the two marker
		// properties, and the name is stored with its original casing; any other value, including
		// null, leaves both unset.
		if(StringUtils.equalsIgnoreCase(appName, "CloudHub") ||
				StringUtils.equalsIgnoreCase(appName, "DataSync") ||
				StringUtils.equalsIgnoreCase(appName, "ArcESB") ||
				StringUtils.equalsIgnoreCase(appName, "APIServer")) {
			ci.setProperty("IsCDataApp", "true");
			ci.setProperty("CDataApp", appName);
		}
	}

	/** Returns true if an HTTP test file is configured. */
	public static boolean hasTestFileSettings(ProviderConnection store) {
		// True when either test-file property is non-empty; an empty string counts the same as an
		// unset property.
		return !StringUtils.isNullOrEmpty(store.getProperty("HTTPTestFile")) ||
				!StringUtils.isNullOrEmpty(store.getProperty("GenerateHTTPTestFile"));
	}

	/** Sets cookie properties in ConnectionInfo. */
	public static void applyCookies(String cookiesStr, ConnectionInfo ci) throws ODataException {
		// The position i in the split array becomes the cookie index, so a skipped entry leaves a
		// gap: "a=1;junk;b=2" fills indexes 0 and 2.
		String[] cookies = StringUtils.splitOn(cookiesStr, ';');
		for (int i = 0; i < cookies.length; i++) {
			String cookie = cookies[i].trim();
			// Entries without '=' are dropped. The name is everything before the first '=', so
			// "k=a=b" gives name "k" and value "a=b".
			if (cookie.indexOf('=') > -1) {
				String cookieName = cookie.substring(0, cookie.indexOf('='));
				String cookieVal = "";
				// A trailing '=' as in "k=" gives an empty value rather than an out-of-range
				// substring.
				if (cookie.indexOf('=') < cookie.length() -1)
					cookieVal = cookie.substring(cookie.indexOf('=') +1);
				addIndexedCookie(ci, cookieName, cookieVal, i);
			}
		}
	}

	/**
	 * Writes one cookie either at a fixed slot (index 0 or more, as applyCookies does) or, for a
	 * negative index, as appended "#" entries (as addCookie does).
	 */
	private static void addIndexedCookie(ConnectionInfo ci, String key, String val, int index) throws ODataException {
		if (index > -1) {
			ci.setIndexedProperty("cookiename", key, index);
			ci.setIndexedProperty("cookievalue", val, index);
		} else {
			ci.setProperty("cookiename#", key);
			ci.setProperty("cookievalue#", val);
		}
	}

	/** Sets cookie properties in ConnectionInfo. */
	public static void addCookie(ConnectionInfo ci, String key, String val) throws ODataException {
		// Index -1 selects the appended "cookiename#"/"cookievalue#" form in addIndexedCookie
		// instead of a numbered slot.
		addIndexedCookie(ci, key, val, -1);
	}

	/** Quotes a value if it contains '=' or ';', doubling any embedded quotes. */
	public static String quoteIfNeeded(String s) {
		// Only values containing '=' or ';', the two characters that delimit "Key=Value;" strings,
		// are quoted; null, empty and other values are returned unchanged.
		if (s != null && s.length() > 0 && (s.indexOf('=') > -1|| s.indexOf(';') > -1)) {
			StringBuilder buf = new StringBuilder();
			buf.append('\"');
			// Embedded quotes are doubled, so a;b"c becomes "a;b""c"; a lone quote has no special
			// meaning as a replaceAll pattern.
			buf.append(s.replaceAll("\"", "\"\""));
			buf.append('\"');
			return buf.toString();
		}
		return s;
	}

	// --- Expression helpers ---

	/** Collects all RHS expressions from comparisons on the given attribute name. */
	static Expression[] collectMatchingExpressions(ConditionExpression expr, String attr) throws Exception {
		// Returns null for a null tree but an empty array when nothing matches, so callers must
		// handle both.
		if (expr == null) return null;
		// q is used as a FIFO queue, so the tree is walked breadth first and results come out
		// level by level, left before right.
		Vector q = new Vector();
		q.add(expr);
		List exprs = new ArrayList();
		while (q.size() > 0) {
			// Nodes that are neither comparisons nor binary expressions are dropped, and their
			// children are never searched.
			Expression e = (Expression)q.remove(0);
			if (e instanceof ComparisonExpression) {
				ComparisonExpression comp = (ComparisonExpression)e;
				// Only comparisons with the column on the left count; "5 = col" is not matched.
				if (comp.getLeft() instanceof ColumnExpression && ((FieldExpression)comp.getLeft()).matches(attr)) {
					// For IN, each list item is added on its own, so "x IN (1,2,3)" adds three
					// expressions; any other operator adds its single right-hand side whatever the
					// operator is.
					if (comp.getOperator() == ComparisonOperator.IN) {
						ListExpression inExpr = (ListExpression)comp.getRight();
						Expression[] conds = inExpr.getItems();
						for (int i = 0; i < conds.length; i++)
							exprs.add(conds[i]);
					}
					else
						exprs.add(comp.getRight());
				}
			}
			else if (e instanceof BinaryExpression) {
				// Both children of every binary node are queued regardless of operator, so matches
				// under OR are collected as well as under AND.
				BinaryExpression binExpr = (BinaryExpression)e;
				q.add(binExpr.getLeft());
				q.add(binExpr.getRight());
			}
		}
		return (Expression[])exprs.toArray(new Expression[exprs.size()]);
	}

	/** Finds the first matching expression on the given attribute name. */
	public static Expression findFirstExpression(ConditionExpression expr, String attr, boolean exactMatch) throws Exception {
		// Uses the same breadth-first walk as collectMatchingExpressions, so a shallower
		// comparison is returned before a deeper one.
		if (expr == null) return null;
		Vector q = new Vector();
		q.add(expr);
		while (q.size() > 0) {
			Expression e = (Expression)q.remove(0);
			if (e instanceof ComparisonExpression) {
				ComparisonExpression comp = (ComparisonExpression)e;
				// With exactMatch false, any operator matches. With exactMatch true, only an
				// equality comparison is returned.
				if (comp.getLeft() instanceof ColumnExpression && ((FieldExpression)comp.getLeft()).matches(attr) &&
					(!exactMatch || exactMatch && comp.getOperator() == ComparisonOperator.EQUAL)
				) return comp.getRight();
			}
			else if (e instanceof BinaryExpression) {
				BinaryExpression binExpr = (BinaryExpression)e;
				q.add(binExpr.getLeft());
				q.add(binExpr.getRight());
			}
		}
		return null;
	}
	
	/** Finds a parameter by name in the given columns. */
	public static BoundColumn findParameter(BoundColumnList cols, ParameterExpression searchParam) {
		// Null cols is treated as an empty list, giving null.
		int colCount = (cols == null ? 0 : cols.size());
		for (int i = 0; i < colCount; i++) {
			BoundColumn col = cols.get(i);
			String name = searchParam.getName();
			// For a name longer than one character that starts with '@', comparison starts after
			// the '@' while the column name is compared from its start; a lone "@" is compared
			// whole.
			if (name.length() > 1 && '@' == name.charAt(0)) {
				if (StringUtils.regionEquals(name, 1, col.getName(), 0))
					return col;
			}
			else if (StringUtils.regionEquals(name, 0, col.getName(), 0))
				return col;
		}
		return null;
	}

	/** Binds parameter values to the given query based on the available columns. */
	public static void bindParameters(SqlQuery query, BoundColumnList cols, ParameterContext params) throws Exception {
		// With no parsed statement there are no parameters to bind, so the call returns quietly.
		if (query == null || query.getStatement() == null)
			return;
		NodeList sqlParams = query.getStatement().getParameters();
		if (sqlParams != null) {
			for (ParameterExpression sqlParam : (NodeList<ParameterExpression>)sqlParams) {
				// Only unbound parameters are filled; ones that already carry a value are left
				// alone.
				if (sqlParam.isUnbound()) {
					// findColumnByName ignores a leading '@' on both sides, so "@id" binds to a
					// column named "id" or "@id".
					BoundColumn col = RsbUtil.findColumnByName(cols, sqlParam.getName());
					// One unmatched parameter fails the whole call; parameters earlier in the list
					// have already been given values by then.
					if (col == null)
						throw new ODataException("CDataStatement", Messages.format("Unable to bind the parameter: {0}.", new Object[] {sqlParam.getName()}));
					// The column's value and SQL type become the parameter value, built with the
					// caller's parameter context.
					sqlParam.setValue(new ParameterValue(col.getValue(), col.getSqlType(), params));
				}
			}
		}
	}

	// --- Logging ---

	/** Logs a successful page result with record count and timing. */
	public static void logPageSuccess(PersistentStore store, String nextPage, long resultSize, long startTs) {
		// Elapsed time is now minus startTs in milliseconds, so startTs must come from
		// System.currentTimeMillis.
		StringBuilder sb = new StringBuilder();
		sb.append(LogMessages.format("Page successful: {0} results ({1} ms)", new Object[] {
			resultSize, (System.currentTimeMillis() -startTs)}));
		// NextPage is appended only for a non-null token, shortened by truncateForLog.
		if (nextPage != null)
			sb.append(" ").append(LogMessages.format("NextPage: [{0}]", new Object[] {
				StringUtils.truncateForLog(nextPage)}));
		store.log(2, LogCategory.PAGING, sb.toString());
	}

	/** Logs that a query is about to execute (level 2). */
	public static void logQueryExecuting(ManagedConnection conn, String query, int options) {
		// Nothing is formatted when no logger is attached.
		if (conn.getLogger() == null)
			return;
		StringBuilder sb = new StringBuilder();
		sb.append(LogMessages.format("Executing query: [{0}]", new Object[] {
			query
		}));
		// The mode checks are exclusive and in this order, so options that set both schema-only
		// and key-info log only "Schema Only".
		if (QueryMode.isSchemaOnly(options))
			sb.append(" ").append(LogMessages.format("Mode: [Schema Only]"));
		else if (QueryMode.isKeyInfo(options))
			sb.append(" ").append(LogMessages.format("Mode: [Key Info]"));
		else if (QueryMode.isSingleRow(options))
			sb.append(" ").append(LogMessages.format("Mode: [Single Row]"));
		conn.log(2, LogCategory.QUERY_START, sb.toString());
	}

	/** Logs query execution completion. */
	public static void logQueryExecuted(ManagedConnection conn, SqlQuery query, int options, long resultSize, long startTs) {
		if (conn.getLogger() == null)
			return;
		StringBuilder sb = new StringBuilder();
		sb.append(LogMessages.format("Executed query: [{0}]", new Object[] {
			RsbUtil.getQueryText(query)}));
		if (QueryMode.isSchemaOnly(options))
			sb.append(" ").append(LogMessages.format("Mode: [Schema Only]"));
		else if (QueryMode.isKeyInfo(options))
			sb.append(" ").append(LogMessages.format("Mode: [Key Info]"));
		else if (QueryMode.isSingleRow(options))
			sb.append(" ").append(LogMessages.format("Mode: [Single Row]"));
		
		// A count is logged only when the query has a selection and resultSize is zero or more; a
		// negative size or a statement without a selection logs only the elapsed time.
		if ((query.getSelection() != null ? true : false) && resultSize >= 0)
			sb.append(" ").append(LogMessages.format("Success: {0} results ({1} ms)", new Object[] {
				resultSize, (System.currentTimeMillis() -startTs)}));
		else
			sb.append(" ").append(LogMessages.format("Success: ({0} ms)", new Object[] {
				(System.currentTimeMillis() -startTs)}));
		conn.log(2, LogCategory.QUERY_END, sb.toString());
	}

	/** Gets the query text for logging, falling back to the statement if text is empty. */
	public static String getQueryText(SqlQuery queryStmt) {
		// Falls back to the parsed statement's toString when the raw text is null or empty; the
		// result can still be null or empty if there is no statement.
		String queryText = queryStmt.getText();
		if (StringUtils.isNullOrEmpty(queryText) && queryStmt.getStatement() != null)
			queryText = queryStmt.getStatement().toString();
		return queryText;
	}

	// --- Column lookup ---

	/** Finds a column by name from a list of columns. */
	public static BoundColumn findColumnByName(BoundColumnList cols, String colName) {
		// cols must not be null here, unlike in findParameter; null entries in the list are
		// skipped.
		for (int i = 0; i < cols.size(); i++) {
			BoundColumn col = cols.get(i);
			if (col != null) {
				// A leading '@' is ignored on both names, so "@id" and "id" match each other in
				// either direction.
				int lhsStart = (colName.startsWith("@") ? 1 : 0);
				String rhs = col.getName();
				int rhsStart = (rhs.startsWith("@") ? 1 : 0);
				if (StringUtils.regionEquals(colName, lhsStart, rhs, rhsStart))
					return col;
			}
		}
		return null;
	}

	/** Hashes a string by summing its char values. */
	public static String hashString(String input) {
		// Sums the UTF-16 char codes into a long, so reordered letters give the same value: "ab"
		// and "ba" both give "195".
		long hash = 0;
		for (int i = 0; i < input.length(); i++)
			hash += input.charAt(i);
		return "" + hash;
	}

	/** Builds a name for a function expression; long names are replaced by a hashed name. */
	public static String buildExpressionName(FunctionExpression func) {
		// Builds a name such as "LOWER_UPPER_x" by walking the function and its arguments in
		// order.
		StringBuffer result = new StringBuffer();
		appendExpressionName(func, result);
		String fullName = result.toString();

		// Names longer than 15 characters become "rsbexpr" plus the char sum, for example
		// "rsbexpr1500"; names of 15 characters or fewer are returned unchanged.
		if (fullName.length() > 15) {
			// Too long; use a hashed name.
			return "rsbexpr" + hashString(fullName);
		}
		return fullName;
	}

	/**
	 * Appends the function name, preceded by "_" when something is already in the buffer, then
	 * each argument in order; nested calls share the same buffer.
	 */
	private static void appendExpressionName(FunctionExpression func, StringBuffer result) {
		if (result.length() > 0)
			result.append("_");
		result.append(func.getName());
		for (Expression arg : func.getArguments()) {
			// Nested functions recurse into the same buffer, so LOWER(UPPER(x)) yields
			// "LOWER_UPPER_" followed by the encoded x.
			if (arg instanceof FunctionExpression)
				appendExpressionName((FunctionExpression)arg, result);
			else if (!(arg instanceof PlaceholderExpression)) {
				String argString = "";
				if (arg instanceof FieldExpression)
					argString = ((FieldExpression)arg).getName();
				else {
					// Literal arguments use their text; if reading it throws, argString stays ""
					// and an "_" with an empty part is still appended.
					try {	argString = arg.getValue().getText(""); }
					catch (Exception ignore) { }
				}
				// Argument text goes through StringUtils.encodeName so it can sit inside a single
				// identifier.
				argString = RsbUtil.encodeIdentifier(argString);
				result.append("_" + argString);
			}
		}
	}

	/** Encodes an identifier to be safe for single-word names. */
	private static String encodeIdentifier(String name) {
		return StringUtils.encodeName(name);
	}

	// --- Numeric helpers ---

	/** Returns true if the value is a numeric type. */
	public static boolean isNumber(Object value) {
		// Any boxed Number subclass counts, BigDecimal included; null gives false because
		// instanceof is false for null.
		return (value instanceof Number);
	}

	/** Parses a string to int, throwing ODataException on failure. */
	public static int parseIntOrThrow(String s) throws ODataException {
		try {
			// Integer.parseInt rejects null, blanks, decimals and values outside the int range;
			// each case is rethrown with the offending text in the message and the original as
			// cause.
			return Integer.parseInt(s);
		} catch (Exception e) {
			throw new ODataException("rsb:parseint", Messages.format("The value {0} is not a valid integer.", new Object[] {s}), e);
		}
	}

	/** Maps a SQL type code to a literal type. */
	public static LiteralType sqlTypeToKind(int type) {
		// Types not listed, such as NUMERIC, REAL, CHAR or CLOB, reach the final return and map to
		// STRING just like the explicit string group.
		switch (type) {
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.FLOAT:
		case Types.DOUBLE:
			return LiteralType.NUMBER;
		case Types.BOOLEAN:
			return LiteralType.BOOLEAN;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return LiteralType.DATETIME;
		case Types.VARBINARY:
		case Types.BINARY:
		case Types.VARCHAR:
		case Types.JAVA_OBJECT:
		case Types.BLOB:
			return LiteralType.STRING;
		}
		return LiteralType.STRING;
	}

	/** Returns a copy of the select statement with the given columns removed. */
	public static SelectStatement withoutColumns(SelectStatement sStmt, ColumnMetadata metadata) throws ODataException {
		// With null metadata nothing is removed and the original statement object is returned.
		if (metadata != null) {
			SqlQuery query = sStmt.getQuery();
			// SELECT * and selections without an explicit column list are returned unchanged.
			if (query.getSelection() != null && !query.getSelection().isSelectAll() && query.getSelection().getColumns() != null) {
				NodeList oldFields = query.getSelection().getColumns();
				NodeList newFields = new NodeList();
				for (FieldExpression f : (NodeList<FieldExpression>)oldFields) {
					boolean match = false;
					for (int i = 0; i < metadata.getCount(); i++) {
						ColumnDescriptor col = metadata.get(i);
						// Each selected field is compared by name, ignoring case, with every
						// metadata column; a match means the field is left out.
						if (StringUtils.equalsIgnoreCase(col.getName(), f.getName())) {
							match = true;
							break;
						}
					}
					if (!match)
						newFields.add(f);
				}
				// A new statement is built only when at least one field was removed; otherwise the
				// caller gets back the very object it passed in.
				if (oldFields.size() != newFields.size()) {
					// setColumns is applied to the clone rather than to query.
					SqlQuery newStmt = (SqlQuery)query.clone();
					newStmt.getSelection().setColumns(newFields);
					// Max rows, offset, flags and bindings are carried over so the new statement
					// differs only in its column list.
					SelectStatement newSelect = new SelectStatement(newStmt, sStmt.getMaxRows(), sStmt.getOffset(), sStmt.getFlags());
					newSelect.setBindings(sStmt.getBindings());
					return newSelect;
				}
			}
		}
		return sStmt;
	}

	/** Identity function for int. */
	public static int identity(int i) {
		return i;
	}

	/** Maps a Java class to a type name. */
	public static String sqlTypeName(Class clazz) {
		// A null class gives null, not "string".
		if (clazz == null)
			return null;
		// Byte and Short both map to "int", any InputStream subtype to "binary", and any class not
		// listed, such as Character or String, to "string".
		if (clazz.equals(Integer.TYPE) || clazz.equals(Integer.class))
			return "int";
		else if (clazz.equals(Byte.TYPE) || clazz.equals(Byte.class))
			return "int";
		else if (clazz.equals(Long.TYPE) || clazz.equals(Long.class))
			return "long";
		else if (clazz.equals(Float.TYPE) || clazz.equals(Float.class))
			return "float";
		else if (clazz.equals(Double.TYPE) || clazz.equals(Double.class))
			return "double";
		else if (clazz.equals(java.sql.Date.class))
			return "date";
		else if (clazz.equals(java.sql.Time.class))
			return "time";
		else if (clazz.equals(java.sql.Timestamp.class) || clazz.equals(LocalDateTime.class))
			return "datetime";
		else if (clazz.equals(Short.TYPE) || clazz.equals(Short.class))
			return "int";
		else if (clazz.equals(Boolean.TYPE) || clazz.equals(Boolean.class))
			return "boolean";
		else if (clazz.equals(BigDecimal.class))
			return "decimal";
		else if (clazz.equals(byte[].class))
			return "binary";
		else if (InputStream.class.isAssignableFrom(clazz))
			return "binary";
		else
			return "string";
	}

	// --- Metadata helpers ---

	/** Fetches columns for a table from the connection. */
	public static ColumnDescriptor[] listColumnsFromConnection(ServiceConfig request, String catalog, String schema, String table) throws ODataException {
		// The request's "connection" attribute is cast to PersistentStore; if it is missing, the
		// null store fails inside listColumnsInternal and surfaces as an ODataException.
		return listColumnsInternal((PersistentStore)request.getAttribute("connection"), catalog, schema, table);
	}

	/** Fetches columns for a table from the connection. */
	public static ColumnDescriptor[] listColumns(ProviderConnection conn, String tableName) throws ODataException {
		// Looks the table up with null catalog and schema.
		return listColumnsInternal(conn, null, null, tableName);
	}

	/** Fetches columns for a table from the connection. */
	public static ColumnDescriptor[] listColumnsInternal(ProviderConnection conn, String catalog, String schema, String tableName) throws ODataException {
		ColumnDescriptor[] cols = null;
		try {
			// Any provider failure is wrapped in ODataException with its message, keeping the
			// original as cause.
			cols = conn.getColumns(catalog, schema, tableName);
		} catch (Exception ex) {
			throw new ODataException("ListColumns", StringUtils.getErrorMessage(ex), ex);
		}
		
		// Null and empty results are both reported as a missing table, so a successful call always
		// returns at least one column.
		if (cols == null || cols.length == 0) {
			throw Messages.createError("ListColumns", "A table could not be found that matches {0}.",
				new Object[] {tableName});
		}
		return cols;
	}

	/** Fetches the parameters of a stored procedure. */
	public static ProcedureParameter[] listProcedureParams(PersistentStore store, String procName) throws ODataException {
		return listProcedureParamsInternal(store, null, null, procName);
	}
	
	/** Fetches the parameters of a stored procedure. */
	public static ProcedureParameter[] listProcedureParamsInternal(PersistentStore store, String catalog, String schema, String procName) throws ODataException {
		ProcedureParameter[] procCols = null;
		try {
			// Provider failures are wrapped the same way as for column lookups.
			procCols = store.getProcedureParameters(catalog, schema, procName);
		} catch (Exception ex) {
			throw new ODataException("ListSpParameters", StringUtils.getErrorMessage(ex), ex);
		}
		
		// A procedure with no parameters is reported the same as one that does not exist, since
		// both give a null or empty array.
		if (procCols == null || procCols.length == 0) {
			throw Messages.createError("ListSpParameters", "The procedure '{0}' does not exist.", new Object[] {procName});
		}
		return procCols;
	}

	/** Fetches metadata for a table. */
	public static ColumnMetadata listTables(ServiceConfig request, String tableName) throws ODataException {
		return getTableMetadataFromConnection(request, null, null, tableName);
	}
	
	/** Fetches metadata for a table. */
	public static ColumnMetadata getTableMetadataFromConnection(ServiceConfig request, String catalog, String schema, String tableName) throws ODataException {
		return getTableMetadataInternal((PersistentStore)request.getAttribute("connection"), catalog, schema, tableName);
	}

	/** Fetches metadata for a table. */
	public static ColumnMetadata getTableMetadata(ProviderConnection conn, String tableName) throws ODataException {
		return getTableMetadataInternal(conn, null, null, tableName);
	}
	
	/** Fetches metadata for a table. */
	public static ColumnMetadata getTableMetadataInternal(ProviderConnection conn, String catalog, String schema, String tableName) throws ODataException {
		// Fails through listColumnsInternal when the table has no columns, so the metadata built
		// here is never empty.
		return new ColumnMetadata(listColumnsInternal(conn, catalog, schema, tableName));
	}

	/** Fetches table metadata from the request's connection. */
	public static TableDescriptor findTableByName(ServiceConfig request, String tableName, boolean includeColumnMD) throws ODataException {
		ProviderConnection conn = (ProviderConnection)request.getAttribute("connection");

		// Passes null catalog and schema and leaves the primary key check enabled.
		return findTableMetadata(conn, null, null, tableName, includeColumnMD, false);
		
	}
	
	/** Fetches table metadata from the given connection. */
	public static TableDescriptor findTableByNameConn(ProviderConnection conn, String tableName, boolean includeColumnMD) throws ODataException {
		return findTableMetadata(conn, null, null, tableName, includeColumnMD, false);
		
	}
	
	/** Fetches metadata for exactly one table from the given connection. */
	public static TableDescriptor findTableMetadata(ProviderConnection conn, String catalog, String schema, String tableName, boolean includeColumnMD, boolean suppressPrimaryKeyCheck) throws ODataException {
		// tableColumns stays empty for PersistentStore, and for other connections when
		// includeColumnMD is false; in those cases only tables decides the outcome.
		TableList tables = new TableList();
		TableList tableColumns = new TableList();
		if (conn instanceof PersistentStore) {
			PersistentStore store = (PersistentStore)conn;
			// With column metadata the store's combined lookup is used; either way, unless
			// suppressed, the returned list is given the REQUIRE_PRIMARY_KEY option.
			if (includeColumnMD) {
				tables = store.findTablesWithColumns(catalog, schema, tableName, true);
				if (!suppressPrimaryKeyCheck)
					tables.setOption(TableList.REQUIRE_PRIMARY_KEY, "");
			}
			else {
				tables = store.findTables(catalog, schema, tableName);
				if (!suppressPrimaryKeyCheck)
					tables.setOption(TableList.REQUIRE_PRIMARY_KEY, "");
			}
		}
		else {
			try {
				// Other connections are queried once for tables and, when column metadata is
				// wanted, a second time for tables with columns; a failure in either call is
				// wrapped in ODataException.
				tables = new TableList(conn.getTables(catalog, schema, tableName));
				tableColumns = includeColumnMD ? new TableList(conn.getTablesWithColumns(catalog, schema, tableName)) : new TableList();
			} 
			catch (Exception ex) {
				throw new ODataException("ListTables", StringUtils.getErrorMessage(ex), ex);
			}
		}
		
		// Not found when tableName is missing from tables and, if column metadata was requested,
		// also from tableColumns.
		if (!tables.contains(tableName) && (!includeColumnMD || !tableColumns.contains(tableName))) {
			throw Messages.createError("ListTables", "A table could not be found that matches {0}.",
				new Object[] { tableName });
		}
		else if (tables.contains(tableName) && tableColumns.contains(tableName)) {
			// A table found in both lists is rejected as ambiguous; this can happen only for
			// non-store connections with includeColumnMD set, since otherwise tableColumns is
			// empty.
			throw Messages.createError("ListTables", "Only one table was requested, yet information for multiple tables was returned when searching for {0}",
				new Object[] { tableName });
		}
		
		// tables takes precedence; tableColumns is used only when the table appeared there alone.
		if (tables.contains(tableName)) {
			return tables.get(tableName);
		}
		return tableColumns.get(tableName);
	}

	/** Finds a column by name in the given metadata. */
	public static ColumnDescriptor findColumnIn(String colName, ColumnMetadata tables) throws ODataException {
		// Passes a null table name to findColumnByNameIn.
		return findColumnByNameIn(null, colName, tables);
	}
	
	public static ColumnDescriptor findColumnByNameIn(String tableName, String colName, ColumnMetadata tables) throws ODataException {
		ColumnDescriptor col = null;
		// Null or empty metadata returns null rather than raising an error.
		if (tables != null && !tables.isEmpty()) {
			try {
				// First a positional lookup by table and column name, then tables.find(colName) as
				// a fallback when that gives no column.
				int colIndex = tables.indexOf(tableName, null, colName, null);
				if (colIndex > -1)
					col = tables.get(colIndex);
				if (col == null)
					col = tables.find(colName);
			} catch (Exception ex) {
				// Any exception from either lookup becomes an unrecognized-column error; when no
				// table name was given, the message names the first table in the metadata.
				throw Messages.createError("SQLParser",
					"Unrecognized column [{0}] in query for table [{1}].",
					new Object[] { colName, StringUtils.defaultIfEmpty(tableName, tables.getTableName(0)) });
			}
		}
		return col;
	}

	/** Fills in a MemberValue with the kind and value of a parameter. */
	public static MemberValue fillParameterType(ParameterExpression param, MemberValue parameter) {
		// The kind is chosen from the literal type: STRING is set by the first check, then a
		// separate chain handles DATETIME, NUMBER and BOOLEAN; any other type leaves the kind as
		// it was.
		ParameterValue parameterData = param.getValue();

		if (parameterData.getType() == LiteralType.STRING)
			parameter.setKind(ValueKind.STRING);
		if (parameterData.getType() == LiteralType.DATETIME)
			parameter.setKind(ValueKind.DATETIME);
		else if (parameterData.getType() == LiteralType.NUMBER)
			parameter.setKind(ValueKind.NUMBER);
		else if (parameterData.getType() == LiteralType.BOOLEAN)
			parameter.setKind(ValueKind.BOOLEAN);

		// The value is the literal's text with a null default.
		parameter.setValue(parameterData.getText(null));

		// For nulls, don't provide a value.
		if (parameterData.getType() == LiteralType.NULL) {
			parameter.setKind(ValueKind.NULL);
			parameter.setValue(null);
		}
		return parameter;
	}

	/** Fills in a MemberValue with a list of values from a list expression. */
	public static MemberValue fillListValue(ListExpression param, MemberValue value) {
		// Items whose value cannot be read are skipped silently, so the list can be shorter than
		// the IN list.
		List paramValues = new ArrayList();
		Expression[] args = param.getItems();
		for (Expression arg : args) {
			try {
				String argValue = arg.getValue().getText("");
				paramValues.add(argValue);
			} catch (Exception ignore) { }
		}
		value.setValues(paramValues);
		// The kind is LIST even when no item could be read and the list is empty.
		value.setKind(ValueKind.LIST);
		return value;
	}
	
	/** Builds a URL query string from the given parameters. URL-encodes the params. */
	public static String buildQueryString(List<NameValuePair> params) {
		// Chain of defaults: this method turns encoding on, the next adds the "?" prefix, and the
		// last turns strict plus encoding off.
		return buildQueryStringEncoded(params, true);
	}
	
	/** Builds a URL query string from the given parameters. */
	public static String buildQueryStringEncoded(List<NameValuePair> params, boolean encode) {
		return RsbUtil.buildQueryStringPrefixed(params, encode, true);
	}
	
	/** Builds a URL query string from the given parameters. */
	public static String buildQueryStringPrefixed(List<NameValuePair> params, boolean encode, boolean prefixQuestionMark) {
		return buildQueryStringFull(params, encode, prefixQuestionMark, false);
	}
	
	/** Builds a URL query string from the given parameters. */
	public static String buildQueryStringFull(List<NameValuePair> params, boolean encode, boolean prefixQuestionMark, boolean urlEncodePlusesAsCode) {
		// Names are never encoded, only values; two pairs a and b with encoding and prefix give
		// "?a=" plus the encoded first value, then "&b=" plus the encoded second.
		StringBuilder qs = new StringBuilder("");
		int paramCount = params.size();
		// An empty list gives "" with no "?" even when the prefix is requested.
		if (paramCount > 0 && prefixQuestionMark)
			qs.append("?");
		for (int i = 0; i < paramCount; i++) {
			qs.append(params.get(i).name + "=");
			// urlEncodePlusesAsCode picks urlEncodeStrict over urlEncode; without encoding, values
			// are appended raw and a null value appears as the text "null".
			if (encode)
				qs.append(urlEncodePlusesAsCode ? StringUtils.urlEncodeStrict(params.get(i).value) : StringUtils.urlEncode(params.get(i).value));
			else
				qs.append(params.get(i).value);
			// '&' goes only between pairs, never after the last one.
			if (i != paramCount -1)
				qs.append("&");
		}
		return qs.toString();
	}

	/** Encodes optional metadata values for script XML parameter data. */
	private static String encodeOptional(boolean doEncode, String value) {
		// Null and empty pass through unchanged so the header code can still test them with
		// isNullOrEmpty.
		if (StringUtils.isNullOrEmpty(value))
			return value;

		// doEncode uses identifier-style encoding; otherwise the text is kept and passed through
		// StringUtils.escape.
		return (doEncode ? StringUtils.encodeName(value) : StringUtils.escape(value, false, true));
	}

	/** Builds script XML for the given table metadata. */
	public static String buildScriptXml(TableDescriptor metadata, ColumnDescriptor[] cols, ConnectionInfo connInfo,
			String selectMethodScript, String insertMethodScript, String upsertMethodScript, String deleteMethodScript, String getDeletedMethodScript,
			boolean doMetadataEncoding) {

		// Optionally encode catalog, schema and table names.
		String catalog = encodeOptional(doMetadataEncoding, metadata.getCatalog());
		String schema = encodeOptional(doMetadataEncoding, metadata.getSchema());
		String title = encodeOptional(doMetadataEncoding, metadata.getName());
		StringBuilder sbOtherAttr = new StringBuilder();
		// appendOtherAttributes clears the builder and adds each table property starting with
		// "other:" as a name="value" pair; a separator space and the version attribute always
		// follow.
		RsbUtil.appendOtherAttributes(metadata, sbOtherAttr);
		sbOtherAttr.append(sbOtherAttr.length() > 0 ? " " : "");	// Concatenate one space to avoid syntax issue
		sbOtherAttr.append(" other:version=\"").append("20").append("\"");

		StringBuilder script = new StringBuilder(cols.length * 200);		// Approximate final length to reduce reallocations

		// Header.
		script.append("<api:script xmlns:api=\"http://script.example/ns?v1\" xmlns:xs=\"http://www.vendor.example/ns/rsbscript/2\" xmlns:other=\"http://script.example/ns?v1\">\r\n");

		// <api:info>
		script.append("  <api:info title=\"" + title + "\" ");
		// Catalog and schema attributes appear only when non-empty; title is always written, even
		// when the table name is null.
		if (!StringUtils.isNullOrEmpty(catalog))
			script.append("other:catalog=\"" + catalog + "\" ");
		if (!StringUtils.isNullOrEmpty(schema))
			script.append("other:schema=\"" + schema + "\" ");
		// The table description passes through escapeXml twice before being written.
		script.append("description=\"" + StringUtils.escapeXml(StringUtils.escapeXml(metadata.getDescription())) + "\"" + sbOtherAttr.toString() + ">\r\n");

		// ht_len maps each attribute name to its widest rendered key="value" text across all
		// columns; buildColumnAttributes fills it and formatAttributeRow reads it, so every row
		// must be built before any is formatted.
		Hashtable<String, Integer> ht_len = new Hashtable<String, Integer>();
		List<Hashtable<String, String>> attrHt = new ArrayList<>();
		List<Hashtable<String, String>> inputHt = new ArrayList<>();

		for (ColumnDescriptor column : cols) {
			boolean isInputAttr = false;
			try {
				// A missing or unreadable IsPseudoColumn counts as a regular column; pseudo
				// columns are written as input rows after all attr rows.
				isInputAttr = StringUtils.toBoolean(column.getProperty("IsPseudoColumn"), false);
			} catch (Exception ignore) { }

			if (isInputAttr)
				inputHt.add(buildColumnAttributes(ht_len, column, metadata.getTableType(), doMetadataEncoding));
			else
				attrHt.add(buildColumnAttributes(ht_len, column, metadata.getTableType(), doMetadataEncoding));
		}

		// Every row uses this fixed attribute order; extra attributes such as other:* follow in
		// the order StringUtils.getKeys returns them.
		ArrayList<String> attrList = new ArrayList<>();
		attrList.add("name");
		attrList.add("xs:type");
		attrList.add("key");
		attrList.add("isrequired");
		attrList.add("columnsize");
		attrList.add("precision");
		attrList.add("scale");
		attrList.add("readonly");
		attrList.add("references");
		attrList.add("description");
		attrList.add("isnullable");
		for (String e : StringUtils.getKeys(ht_len)) {
			if (!attrList.contains(e))
				attrList.add(e);
		}

		// Columns.
		int tabspaces = 3;
		// Each row pads every attribute to its shared width plus tabspaces, including attributes
		// the column lacks, so values line up vertically.
		for (int i = 0; i < attrHt.size(); i++) {
			script.append(formatAttributeRow(tabspaces, ht_len, attrList, attrHt.get(i), false));
		}
		
		// Pseudo columns.
		if (inputHt.size() > 0) {
			// A blank line separates the regular rows from the pseudo-column rows, and is written
			// only when pseudo columns exist.
			script.append("\r\n");
			for (int i = 0; i < inputHt.size(); i++) {
				script.append(formatAttributeRow(tabspaces, ht_len, attrList, inputHt.get(i), true));
			}
		}
		
		// </api:info>
		script.append("  </api:info>\r\n\r\n"); 

		// Other settings.
		if (connInfo != null) {
			// Each ConnectionInfo property becomes one api:set line; a property whose read throws
			// is written with the value "NULL".
			for (String name : connInfo.getPropertyNames()) {
				String value = "NULL";
				try {
					value = connInfo.getProperty(name);
				} catch (ODataException ignore) { }
				// Connection values have their backslashes doubled, then are escaped like the names.
				value = StringUtils.escape(RsbUtil.escapeBackslashes(value), false, true);

				script.append("  <api:set attr=\"").append(StringUtils.escape(name, false, true)).append("\" value=\"").append(value).append("\" />\r\n");
			}
		}

		// Method blocks.
		script.append(RsbUtil.buildScriptMethod("GET", selectMethodScript));
		// Views get only the GET block; any other table type, including null, also gets POST,
		// MERGE, DELETE and GETDELETED, and buildScriptMethod drops any block whose script is null
		// or empty.
		if (!StringUtils.equalsIgnoreCase(metadata.getTableType(), "VIEW")) {
			script.append(RsbUtil.buildScriptMethod("POST", insertMethodScript));
			script.append(RsbUtil.buildScriptMethod("MERGE", upsertMethodScript));
			script.append(RsbUtil.buildScriptMethod("DELETE", deleteMethodScript));
			script.append(RsbUtil.buildScriptMethod("GETDELETED", getDeletedMethodScript));
		}

		// End script.
		script.append("</api:script>");
		return script.toString();
	}

	/**
	 * Renders one column's attributes as key="value" strings keyed by attribute name, updating
	 * ht_len with each width as a side effect.
	 */
	private static Hashtable<String, String> buildColumnAttributes(Hashtable<String, Integer> ht_len, ColumnDescriptor column, String tableType, boolean doMetadataEncoding) {
		Hashtable<String, String> res = new Hashtable<>();
		
		// name
		String val = (doMetadataEncoding ? StringUtils.encodeName(column.getName()) : StringUtils.escape(column.getName(), false, true));
		// name, xs:type and description pass alwaysPut, so they appear even when empty; the other
		// attributes are left out when empty.
		RsbUtil.putAttribute(ht_len, res, "name", val, true);

		// xs:type
		val = MetadataUtil.getTypeName(column.getSqlType());
		RsbUtil.putAttribute(ht_len, res, "xs:type", val, true);

		// key
		String isPrimaryKey = (column.isKey() ? "true" : "");
		// key is either "true" or empty, so non-key columns carry no key attribute at all.
		RsbUtil.putAttribute(ht_len, res, "key", isPrimaryKey, false);

		// isrequired
		val = StringUtils.defaultIfEmpty(column.getProperty("IsRequired"), "");
		RsbUtil.putAttribute(ht_len, res, "isrequired", val, false);

		// columnsize, precision, scale
		String[] colBounds = getColumnSizes(column);
		// getColumnSizes returns "" for bounds that do not apply to the type, and putAttribute
		// leaves those out.
		RsbUtil.putAttribute(ht_len, res, "columnsize", colBounds[0], false);
		RsbUtil.putAttribute(ht_len, res, "precision", colBounds[1], false);
		RsbUtil.putAttribute(ht_len, res, "scale", colBounds[2], false);

		// readonly
		val = RsbUtil.getReadonlyFlag(column, tableType);
		// readonly is empty for views and so left out; for any other table type it is always
		// "true" or "false".
		RsbUtil.putAttribute(ht_len, res, "readonly", val, false);

		// references
		val = StringUtils.defaultIfEmpty(column.getReferences(), "");
		RsbUtil.putAttribute(ht_len, res, "references", val, false);

		// description
		val = StringUtils.escapeXml(StringUtils.defaultIfEmpty(column.getDescription(), ""));
		RsbUtil.putAttribute(ht_len, res, "description", val, true);

		// isnullable
		boolean nullable = column.isNullable();
		// isnullable is written only as "true"; non-nullable columns leave it out.
		RsbUtil.putAttribute(ht_len, res, "isnullable", (nullable ? "true" : ""), false);
		
		// other:* attributes
		for (String col : column.getPropertyNames()) {
			// Property names are lower-cased, so "Other:Foo" and "other:foo" land on the same key
			// and one overwrites the other.
			String attrName = col.toLowerCase();
			if (attrName.startsWith("other:")) {
				val = column.getProperty(col);
				// Column other:* values are escaped twice with escapeXml, like the table
				// description.
				RsbUtil.putAttribute(ht_len, res, attrName, StringUtils.escapeXml(StringUtils.escapeXml(val)), true);
			}
		}
		return res;
	}

	private static void putAttribute(Hashtable<String, Integer> ht_len, Hashtable<String, String> ht, String key, String val, boolean alwaysPut) {
		// Empty values are skipped unless alwaysPut is set; val must not be null because its
		// length is read.
		if (val.length() > 0 || alwaysPut) {
			// Backslashes are doubled before wrapping, so C:\x becomes key="C:\\x"; the stored
			// width counts the key, '=' and both quotes.
			val = RsbUtil.escapeBackslashes(val);
			val =key + "=\"" + val + "\"";
			updateMaxWidth(ht_len, key, val);
			ht.put(key, val);
		}
	}

	private static void updateMaxWidth(Hashtable<String, Integer> ht_len, String key, String val) {
		int curr = 0;
		if (ht_len.containsKey(key))
			curr = ht_len.get(key);
		ht_len.put(key, Math.max(val.length(), curr));		
	}
	
	private static String formatAttributeRow(int tabspaces, Hashtable<String, Integer> ht_len,
			ArrayList<String> attrList, Hashtable<String, String> attrVals, boolean isPseudoCol) {
		// Both prefixes are 12 characters wide, so attr rows and input rows start their attributes
		// in the same column.
		StringBuilder sb = new StringBuilder(isPseudoCol ? "    <input  " : "    <attr   ");
		for (String attr : attrList) {
			if (attrVals.containsKey(attr)) {
				String val = attrVals.get(attr);
				// Padding is the attribute's width plus tabspaces minus this value's length: width
				// 14, tabspaces 3 and a 10-character value give 7 spaces.
				sb.append(val).append(RsbUtil.spaces(ht_len.get(attr) + tabspaces - val.length()));
			}
			else if (ht_len.containsKey(attr) && ht_len.get(attr) > 0) {
				// An attribute this column lacks is filled with blanks of its full width so later
				// attributes stay aligned; attributes with no width entry add nothing.
				sb.append(RsbUtil.spaces(ht_len.get(attr) + tabspaces));
			}
		}
		sb.append("/>\r\n");
		return sb.toString();
	}

	/** Returns an array of columnsize, precision, and scale. */
	private static String[] getColumnSizes(ColumnDescriptor column) {
		int type = column.getSqlType();
		String[] result = new String[] {"", "", ""};
		
		// Integer and floating types report size and precision; character, binary, boolean and
		// date types only size; NUMERIC, DECIMAL and unlisted types all three; TIME and TIMESTAMP
		// size and scale; a zero is written as "0", not left out.
		switch (type) {
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.DOUBLE:
				result[0] = column.getColumnSize() + "";
				result[1] = column.getPrecision() + "";
				break;
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.VARCHAR:
			case Types.BOOLEAN:
			case Types.DATE:
			case Types.BLOB:
				result[0] = column.getColumnSize() + "";
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				result[0] = column.getColumnSize() + "";
				result[1] = column.getPrecision() + "";
				result[2] = column.getScale() + "";
				break;
			case Types.TIME:
			case Types.TIMESTAMP:
				result[0] = column.getColumnSize() + "";
				result[2] = column.getScale() + "";
				break;
			default:
				result[0] = column.getColumnSize() + "";
				result[1] = column.getPrecision() + "";
				result[2] = column.getScale() + "";
		}
		return result;
	}

	/**
	 * Views always get "" so the attribute is left out; a null tableType counts as not a view.
	 */
	private static String getReadonlyFlag(ColumnDescriptor column, String tableType) {
		String readonly = "";
		if (!StringUtils.equalsIgnoreCase(tableType, "VIEW"))
			readonly = (column.isReadOnly() ? "true" : "false");
		return readonly;
	}

	private static String spaces(int width) {
		// new char[width] starts filled with '\0', which is then replaced by spaces; width is not
		// negative here because each stored width is the maximum of the values it pads.
		return new String(new char[width]).replace('\0', ' ');
	}

	/** Appends other attributes from the given table metadata. */
	private static void appendOtherAttributes(TableDescriptor metadata, StringBuilder sbOtherAttr) {
		// Clears the builder first so it holds only this table's other:* attributes.
		sbOtherAttr.setLength(0);
		for (String val : StringUtils.listOf(metadata.getPropertyNames())) {
			// The prefix test ignores case and the written name is lower-cased; the value is
			// escaped once, whereas column other:* values are escaped twice.
			if (val.toLowerCase().startsWith("other:")) {
				
				String sValue = metadata.getProperty(val);
				
				sbOtherAttr.append(" " + val.toLowerCase() + "=\"" + StringUtils.escapeXml(sValue) + "\"");
			}
		}
	}

	/** Builds script XML for the given method name and script command. */
	private static String buildScriptMethod(String type, String cmd) {
		String res = "";
		// Returns "" when type or cmd is missing, so that method block is simply left out of the
		// script.
		if (!StringUtils.isNullOrEmpty(type) && !StringUtils.isNullOrEmpty(cmd)) {
			// The method name fills the first slot and the command the op attribute; both are
			// inserted without escaping.
			res = String.format("\r\n  <api:script method=\"%1$s\">\r\n    <api:call op=\"%2$s\">\r\n      <api:push/>\r\n    </api:call>\r\n  </api:script>\r\n", type, cmd);
		}
		return res;
	}

	// --- Where clause helpers ---

	/** Finds an equality value in an expression tree. */
	public static String findEqualityValue(Expression restrictor, String column) {
		String restrictorValue = null;

		// A null restrictor gives null.
		if (restrictor == null)
			return restrictorValue;

		if (restrictor instanceof BinaryExpression) {
			BinaryExpression binRestrictor = (BinaryExpression)restrictor;
			// Only AND nodes are searched; an OR or other binary operator returns null even when
			// both sides mention the column.
			if (binRestrictor.getOperator() == LogicalOperator.And) {
				// The left side is tried first; the right side only when the left gives null.
				restrictorValue = RsbUtil.findEqualityValue(binRestrictor.getLeft(), column);
				if (restrictorValue == null)
					restrictorValue = RsbUtil.findEqualityValue(binRestrictor.getRight(), column);
			}
		}
		else if (restrictor instanceof ComparisonExpression) {
			ComparisonExpression compRestrictor = (ComparisonExpression)restrictor;
			// Matches "col = param" and "param = col" with the column name compared ignoring case,
			// but only when the other side is a parameter; "col = 5" gives null.
			if (compRestrictor.getOperator() == ComparisonOperator.EQUAL && compRestrictor.getLeft() instanceof ColumnExpression && StringUtils.equalsIgnoreCase(((ColumnExpression)compRestrictor.getLeft()).getName(), column) &&
				compRestrictor.getRight() instanceof ParameterExpression) {
				restrictorValue = compRestrictor.getRight().getValue().getText(null);
			}
			else if (compRestrictor.getOperator() == ComparisonOperator.EQUAL && compRestrictor.getRight() instanceof ColumnExpression && StringUtils.equalsIgnoreCase(((ColumnExpression)compRestrictor.getRight()).getName(), column) &&
				compRestrictor.getLeft() instanceof ParameterExpression) {
				restrictorValue = compRestrictor.getLeft().getValue().getText(null);
			}
		}
		return restrictorValue;
	}

	/** Finds the value given for the named column in a list of fields. */
	public static String findEqualityValueIn(NodeList<FieldExpression> restrictors, String column) {
		String restrictorValue = null;
		for (FieldExpression compRestrictor : restrictors) {
			// The first column field with this name (ignoring case) and a value expression wins;
			// its text is rendered with Locale.US rather than the default locale.
			if (compRestrictor instanceof ColumnExpression && StringUtils.equalsIgnoreCase(column, compRestrictor.getName()) && compRestrictor.getValueExpression() != null) {
				restrictorValue = compRestrictor.getValueExpression().getValue().getLocalizedText("", Locale.US);
				break;
			}
		}
		return restrictorValue;
	}

	/** Returns true if the node carries a value. */
	public static boolean hasValue(SqlNode expr) {
		// Null input gives false, since instanceof is false for null.
		if (expr instanceof InsertValueNode && ((InsertValueNode)expr).getValue() != null) {
			return true;
		}
		else if (expr instanceof UpdateValueNode && ((UpdateValueNode)expr).getValue() != null) {
			return true;
		}
		else if (expr instanceof LiteralNode && ((LiteralNode)expr).getValue() != null) {
			return true;
		}
		else if (expr instanceof ParameterNode && ((ParameterNode)expr).getValue() != null) {
			return true;
		}
		return false;
	}

	// --- Query helpers ---

	public static boolean requiresCacheRefresh(SelectStatement selectStatement, PersistentStore conn) {
		boolean isSingleResult = isSingleResultQuery(conn, selectStatement);
		boolean hasOrderBy = selectStatement.getQuery().hasOrderBy();
		// True when the query has ORDER BY, or when it has none, is not a single-result query and
		// has no parsed statement.
		if (!hasOrderBy)
			hasOrderBy = (!isSingleResult && selectStatement.getQuery().getStatement() == null);
		return hasOrderBy;
	}

	/** Returns true if the query is limited to a single result. */
	public static boolean isSingleResultQuery(PersistentStore conn, SelectStatement selectStmt) {
		// A single result needs max rows of exactly 1 and either single-row mode on the connection
		// or a SingleRowNode statement; max rows of 1 alone is not enough.
		return (selectStmt.getMaxRows() == 1
			&& (conn.isSingleRowMode() || selectStmt.getQuery().getStatement() instanceof SingleRowNode));
	}

	// --- Timestamp helpers ---

	/** Fetches the user-specified replication check columns from the ReplicateTimeCheckColumns connection setting. */
	public static String[] getReplicationCheckColumns(ProviderConnection store, TableName lookup, Logger logger) {
		// Merges two sources: the ReplicateTimeCheckColumns property, and the
		// ReplicationTimeCheckColumns setting joined with commas, taken from the store or from the
		// defaults for other connections; the fallback array holding "" joins to "".
		return RsbUtil.getReplicationCheckColumnsFrom(store, lookup, logger,
			StringUtils.defaultIfEmpty(store.getProperty("ReplicateTimeCheckColumns"), ""),
			StringUtils.join(",", (store instanceof PersistentStore ?
				((PersistentStore)store).getStringArraySetting(ConnectionProperty.ReplicationTimeCheckColumns, new String[] { "" }) :
				DefaultSettings.INSTANCE.getStringArraySetting(ConnectionProperty.ReplicationTimeCheckColumns, new String[] { "" }))));
	}

	public static String[] getReplicationCheckColumnsFrom(ProviderConnection conn, TableName lookup, Logger logger, String replicateTimeCheckColumns, String sendToScriptTimeCheckColumns) {
		String catalog = lookup.getCatalog();
		// A lookup without catalog or schema falls back to the connection's current ones.
		if (catalog == null)
			catalog = conn.getCatalog();
		String schema = lookup.getSchema();
		if (schema == null)
			schema = conn.getSchema();
		String table = lookup.getTable();

		List<String> allCols = new ArrayList<String>();
		try {
			// Replication columns come first, then script columns; duplicates are kept.
			List<String> repCols = RsbUtil.parseCheckColumns(replicateTimeCheckColumns, catalog, schema, table, ',');
			List<String> scriptCols = RsbUtil.parseCheckColumns(sendToScriptTimeCheckColumns, catalog, schema, table, ',');

			allCols.addAll(repCols);
			allCols.addAll(scriptCols);

		} catch (Exception e) {
			// Both strings are parsed before either list is added, so a parse failure in either
			// gives an empty result, logged as a warning only when a logger exists.
			if (logger != null)
				logger.log(2, LogCategory.REPLICATION, LogMessages.format("Warning: {0}", new Object[] { StringUtils.getErrorMessage(e) }));
		}
		return allCols.toArray(new String[allCols.size()]);
	}

	/**
	 * Parses a comma-separated setting of bare column names and Table=columns pairs, then returns
	 * the columns for the given table, falling back to the bare names.
	 */
	public static List<String> parseCheckColumns(String colValStr, String catalog, String schema, String table, char splitChar) throws Exception {

		SettingsParser parser = new SettingsParser(colValStr);
		parser.setAllowBareValues(true);	// AllowBareValues.
		parser.setSeparator(splitChar);
		SettingPair pair = parser.next();
		List<String> bareVals = new ArrayList<String>();
		Hashtable<String, String> parsedtbltimestampcols = new Hashtable<String, String>();

		TableIdBuilder ctidGen = TableIdBuilder.getInstance();
		// Collect bare values and per-table values.
		while (pair != null) {
			// A pair with no value is a bare column name that applies to any table without its own
			// entry; rawName keeps the text as written.
			if (pair.value == null)
				bareVals.add(pair.rawName);
			else {
				// A pair with a value names a table, possibly qualified; its key is built from the
				// parsed catalog, schema and table and then normalized, and a later entry for the
				// same table replaces an earlier one.
				TableName tblinfo = TableNameParser.parseTableName(new SqlTokenizer(pair.rawName));
				parsedtbltimestampcols.put(StringUtils.normalizeKey(ctidGen.buildId(
					new TableName(tblinfo.getCatalog(), tblinfo.getSchema(), tblinfo.getTable()))),
					pair.value);
			}
			pair = parser.next();
		}

		// Lookup goes from most to least specific: catalog, schema and table, then schema and
		// table, then table alone; the first key present wins.
		String key = StringUtils.normalizeKey(ctidGen.buildId(
			new TableName(catalog, schema, table)));
		boolean foundMatch = parsedtbltimestampcols.containsKey(key);

		if (!foundMatch) {
			// Try schema and table.
			key = StringUtils.normalizeKey(ctidGen.buildId(
				new TableName(null, schema, table)));
			foundMatch = parsedtbltimestampcols.containsKey(key);
		}

		if (!foundMatch) {
			// Try table name only.
			key = StringUtils.normalizeKey(ctidGen.buildId(
				new TableName(table)));
			foundMatch = parsedtbltimestampcols.containsKey(key);
		}

		if (foundMatch) {
			List<String> colList = new ArrayList<String>();
			String colVal = parsedtbltimestampcols.get(key);
			// A value containing ';' lists several columns, so "A;B" gives [A, B]; otherwise the
			// whole value is the single column.
			if (colVal.contains(";")) {
				String[] timestampsplit = StringUtils.tokenize(colVal, true, ";");
				if (timestampsplit != null) {
					for (int i=0; i < timestampsplit.length; i++)
						colList.add(timestampsplit[i]);
				}
			}
			else {
				colList.add(colVal);
			}
			return colList;
		}
		else {
			// Without a table-specific entry the bare names apply, which is an empty list when
			// none were given.
			return bareVals;
		}
	}

	/** Registers lower case aliases for the given fields where their name is already registered. */
	public static void addLowerCaseAliases(ConnectionInfo ci, NodeList<FieldExpression> tblAlias) throws ODataException {
		// Does nothing when ci has no aliases or the field list is null.
		if (!ci.hasAliases() || tblAlias == null)
			return;
		HashMap htAlias = ci.getAliases();

		for (FieldExpression reference : tblAlias) {
			// A lower-case alias is added only when it is not yet registered and the field's
			// lower-cased name is, and it points at the same target; existing entries are never
			// overwritten.
			String lcAlias = reference.getAlias().toLowerCase();
			if (!htAlias.containsKey(lcAlias) && htAlias.containsKey(reference.getName().toLowerCase()) )
				htAlias.put(lcAlias, htAlias.get(reference.getName().toLowerCase()));
		}
	}

	/** Returns the SQL text of the node's value. */
	public static String getValueText(SqlNode expr) {
		String valueText = "";
		// Node kinds are checked in order and the value is rendered as SQL; other node kinds, null
		// values and null input give "".
		if (expr instanceof LiteralNode && ((LiteralNode)expr).getValue() != null) {
			valueText = ((LiteralNode)expr).getValue().toSql();
		}
		else if (expr instanceof UpdateValueNode && ((UpdateValueNode)expr).getValue() != null) {
			valueText = ((UpdateValueNode)expr).getValue().toSql();
		}
		else if (expr instanceof InsertValueNode && ((InsertValueNode)expr).getValue() != null) {
			valueText = ((InsertValueNode)expr).getValue().toSql();
		}
		else if (expr instanceof ParameterNode && ((ParameterNode)expr).getValue() != null) {
			valueText = ((ParameterNode)expr).getValue().toSql();
		}
		return valueText;
	}

	/** Parses option flags from a string. */
	public static int parseOptionFlags(String opts, int defaultOptions) {
		// One option name is matched exactly and case-sensitively: "all" gives -1 with every bit
		// set, each known name one bit from 1 to 8192, and null, empty or unknown text, including
		// a list such as "insert,update", gives defaultOptions.
		if (StringUtils.isNullOrEmpty(opts))
			return defaultOptions;
		else if ("all".equals(opts))
			return -1;
		else if ("ddl".equals(opts))
			return 1;
		else if ("insert".equals(opts))
			return 2;
		else if ("update".equals(opts))
			return 4;
		else if ("upsert".equals(opts))
			return 8;
		else if ("delete".equals(opts))
			return 16;
		else if ("execute".equals(opts))
			return 32;
		else if ("replicate".equals(opts))
			return 64;
		else if ("cache".equals(opts))
			return 128;
		else if ("sysconnectionprops".equals(opts))
			return 256;
		else if ("selectinto".equals(opts))
			return 512;
		else if ("loggingtofile".equals(opts))
			return 1024;
		else if ("createschema".equals(opts))
			return 2048;
		else if ("localviewddl".equals(opts))
			return 4096;
		else if ("diskio".equals(opts))
			return 8192;
		return defaultOptions;
	}

	// --- Table type helpers ---

	/** Returns true if the TableType values include TABLE or none are given. */
	public static boolean isTableType(ServiceConfig request) throws ODataException {
		return hasTableType(request, "TABLE");
	}

	/** Returns true if the TableType values include VIEW or none are given. */
	public static boolean isViewType(ServiceConfig request) throws ODataException {
		return hasTableType(request, "VIEW");
	}

	/**
	 * Without any TableType values every type is accepted; otherwise true only when one of them
	 * equals type, ignoring case.
	 */
	public static boolean hasTableType(ServiceConfig request, String type) throws ODataException {
		boolean res = false;
		int tableTypes = request.getCount("TableType");
		if (tableTypes > 0) {
			for (int i = 0; i < tableTypes; i++) {
				if (StringUtils.equalsIgnoreCase(type, request.getValue("TableType", i))) {
					res = true;
					break;
				}
			}
		}
		else
			res = true;
		return res;
	}

	// --- Index helpers ---

	public static IndexInfo[] getPrimaryKeyIndexes(PersistentStore conn, String catalog, String schema, String table) throws Exception {
		// Requests only primary key columns, without index or foreign key details.
		ColumnOptions pkOpts = new ColumnOptions();
		pkOpts.primaryKeysOnly = true;
		pkOpts.includeIndexes = false;
		pkOpts.includeForeignKeys = false;
		ColumnDescriptor[] indexes = conn.getColumnsWithOptions(catalog, schema, table, pkOpts);
		
		IndexInfoList indexInfo = new IndexInfoList();
		Hashtable primaryKeysFound = new Hashtable();
		for (int i = 0; i < indexes.length; i++) {
			ColumnDescriptor col = indexes[i];
			if (col.isKey()) {
				// Every key column of one table gets the same name from getKeyName, for example
				// "DB_DBO_ORDERS_PRIMARYKEY_INDEX".
				String pk = RsbUtil.getKeyName(col);

				// The value counts from 0 for the first column of a key and rises by one per
				// further column, so a two-column key gives 0 then 1.
				int nPkCols = (primaryKeysFound.containsKey(pk) ? ((Integer)primaryKeysFound.get(pk)).intValue() +1 : 0);
				primaryKeysFound.put(pk, nPkCols);
				indexInfo.add(new IndexInfo(col.getCatalog(), col.getSchema(), col.getTable(), pk,
					col.getName(), true, true, DatabaseMetaData.tableIndexOther, "A", nPkCols, null
				));
			}
		}
		return indexInfo.toArray();
	}

	// --- HTTP config ---

	public static HttpConfig buildHttpConfig(PersistentStore store) throws ODataException {
		return buildHttpConfigFull(store, true);
	}

	public static HttpConfig buildHttpConfigFull(PersistentStore store, boolean includeCustomHeaders) throws ODataException {

		HttpConfig config = new HttpConfig();
		// Keep-alive defaults to true when UseHTTPKeepAlive is unset.
		config.setUseKeepAlive(StringUtils.toBoolean(store.getProperty("UseHTTPKeepAlive"), true));

		// Connection string settings.
		String url = store.getProperty("url");
		if (!StringUtils.isNullOrEmpty(url)) {
			// The scheme check ignores case; an empty url leaves the config's URL unset rather
			// than failing.
			if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
				throw HttpMessages.createError("HttpException", "The url must begin with http:// or https://", new Object[0]);
			}
			config.setUrl(url);
		}
		config.setClientContext(store.getClientContext());
		config.setClientState(store.getClientState());
		config.setAuthProvider(HttpAuthFactory.create(store));
		// Timeout falls back to the config's current timeout through toInt's default argument.
		config.setTimeout(StringUtils.toInt(store.getProperty("Timeout"), config.getTimeout()));
		config.setProxyServer(store.getProperty("ProxyServer"));
		config.setProxyAutoDetect(store.getProperty("ProxyAutoDetect"));
		// Proxy and firewall ports default to 0 when unset.
		config.setProxyPort(StringUtils.toInt(store.getProperty("ProxyPort"), 0));
		config.setProxyUser(store.getProperty("ProxyUser"));
		config.setProxyPassword(store.getProperty("ProxyPassword"));
		// ProxySSLType defaults to "auto" when empty.
		config.setProxySslType(StringUtils.defaultIfEmpty(store.getProperty("ProxySSLType"), "auto"));
		config.setProxyAuthScheme(store.getProperty("ProxyAuthScheme"));
		config.setProxyExceptions(store.getProperty("ProxyExceptions"));
		config.setFirewallServer(store.getProperty("FirewallServer"));
		config.setFirewallPort(StringUtils.toInt(store.getProperty("FirewallPort"), 0));
		config.setFirewallUser(store.getProperty("FirewallUser"));
		config.setFirewallPassword(store.getProperty("FirewallPassword"));
		config.setFirewallType(StringUtils.defaultIfEmpty(store.getProperty("FirewallType"), ""));
		// SSLServerCert takes precedence over SSLCert, matching applyConnectionOptions.
		String sslServerCert = store.getProperty("SSLServerCert");
		if (StringUtils.isNullOrEmpty(sslServerCert))
			sslServerCert = store.getProperty("SSLCert");
		config.setSslServerCert(sslServerCert);
		config.setSslClientCert(store.getProperty("SSLClientCert"));
		config.setSslClientCertPassword(store.getProperty("SSLClientCertPassword"));
		// The client certificate subject defaults to "*" when empty.
		config.setSslClientCertSubject(StringUtils.isNullOrEmpty(store.getProperty("SSLClientCertSubject")) ? "*" : store.getProperty("SSLClientCertSubject"));
		config.setSslClientCertType(store.getProperty("SSLClientCertType"));
		config.setHttpVersion(store.getProperty("httpversion"));
		// The buffer size setting is cast to Integer, so it must be stored as one.
		if (store.getSetting(ConnectionProperty.HttpInBufferSize) != null)
			config.setInBufferSize(((Integer)store.getSetting(ConnectionProperty.HttpInBufferSize)).intValue());
		config.setLocalHost(store.getProperty("localhost"));
		config.setUserAgent(store.getProperty("UserAgent"));
		if (!StringUtils.isNullOrEmpty(store.getProperty("RetryStatusCodes"))) {
			// Codes are split on commas and each one is converted with toInteger in the same
			// order.
			String[] codes = StringUtils.split(store.getProperty("RetryStatusCodes"), ",");
			int[] retryCodes = new int[codes.length];
			for (int i = 0; i < codes.length; i++)
				retryCodes[i] = StringUtils.toInteger(codes[i]);
			config.setRetryStatusCodes(retryCodes);
		}
		if (!StringUtils.isNullOrEmpty(store.getProperty("KeyNotFoundStatusCodes"))) {
			String[] codes = StringUtils.split(store.getProperty("KeyNotFoundStatusCodes"), ",");
			int[] keyNotFoundCodes = new int[codes.length];
			for (int i = 0; i < codes.length; i++)
				keyNotFoundCodes[i] = StringUtils.toInteger(codes[i]);
			config.setKeyNotFoundStatusCodes(keyNotFoundCodes);
		}
		if (!StringUtils.isNullOrEmpty(store.getProperty("PlatformErrors"))) {
			config.setPlatformErrors(StringUtils.split(store.getProperty("PlatformErrors"), ","));
		}
		// HTTP headers
		if (!StringUtils.isNullOrEmpty(store.getProperty("customheaders")) && includeCustomHeaders) {
			String extraHttpHeaders = StringUtils.replace(store.getProperty("customheaders"), "\\r\\n", "\n");
			String[] headers = StringUtils.splitOn(extraHttpHeaders, '\n');
			for (int i = 0; i < headers.length; i++) {
				headers[i] = headers[i].replace("\r", "");
				int iColon = headers[i].indexOf(':');
				if (iColon > 0 && headers[i].length() > iColon + 1) {
					String name = headers[i].substring(0, iColon);
					if (headers[i].charAt(iColon +1) == ' ')
						iColon++;
					config.addHeader(name, headers[i].substring(iColon +1));
				}
			}
		}
		// Charset, retry and encoding options.
		if (!StringUtils.isNullOrEmpty(store.getProperty("charset")))
			config.setCharset(store.getProperty("charset"));
		if (!StringUtils.isNullOrEmpty(store.getProperty("retryoncommonerror")))
			config.setRetryOnCommonError(StringUtils.toBoolean(store.getProperty("retryoncommonerror"), true));
		if (!StringUtils.isNullOrEmpty(store.getProperty("platformerrors")))
			config.setPlatformErrors(StringUtils.splitList(store.getProperty("platformerrors"), true));
		if (!StringUtils.isNullOrEmpty(store.getProperty("encodingsensitiveattributes")))
			config.setEncodingSensitiveAttributes(StringUtils.toBoolean(store.getProperty("encodingsensitiveattributes"), false));
		if (!StringUtils.isNullOrEmpty(store.getProperty("encodingsensitivepostdata")))
			config.setEncodingSensitivePostData(StringUtils.toBoolean(store.getProperty("encodingsensitivepostdata"), false));
		// HTTP test file settings.
		config.setHttpTestFile(store.getProperty("HTTPTestFile"));
		// HttpTestFileIsByteData defaults to the value the config already holds.
		config.setHttpTestFileIsByteData(StringUtils.toBoolean(store.getProperty("HttpTestFileIsByteData"), config.isHttpTestFileByteData()));
		String testFile = store.getProperty("GenerateHTTPTestFile");
		String testFileParams = store.getProperty("GenerateHTTPTestFileParams");
		// A generator is created only when GenerateHTTPTestFile is non-empty; its params may be
		// null.
		if (!StringUtils.isNullOrEmpty(testFile))
			config.setTestFileGenerator(HttpTestFileGenerator.create(testFile, testFileParams));
		// user/password
		config.setUser(store.getProperty("user"));
		config.setPassword(store.getProperty("password"));
		config.setUseNtlmV1(store.getBooleanProperty("UseNTLMv1", false));
		// Kerberos
		config.setAuthScheme(store.getProperty("authscheme"));
		config.setKerberosSpn(store.getProperty("kerberosspn"));
		config.setKerberosRealm(store.getProperty("KerberosRealm"));
		config.setKerberosKdc(store.getProperty("KerberosKDC"));
		config.setKerberosServiceRealm(store.getProperty("KerberosServiceRealm"));
		config.setKerberosServiceKdc(store.getProperty("KerberosServiceKDC"));
		config.setKerberosToken(store.getProperty("kerberostoken"));
		// Kerberos ticket cache falls back to KRB5CCNAME.
		if (!StringUtils.isNullOrEmpty(store.getProperty("KerberosTicketCache")))
			config.setKerberosTicketCache(store.getProperty("KerberosTicketCache"));
		else{
			// Same KRB5CCNAME fallback as in applyConnectionOptions: used only when the ticket
			// cache is unset and the file exists.
			String envKerberosTicketCache = getEnvVariable("KRB5CCNAME", null, store.getLogger());
			if(!StringUtils.isNullOrEmpty(envKerberosTicketCache) && StringUtils.fileExists(envKerberosTicketCache)){
				config.setKerberosTicketCache(envKerberosTicketCache);
			}
		}
		config.setKerberosKeytabFile(store.getProperty("kerberoskeytabfile"));
		// When KerberosEncryptionTypes is empty, a built-in list of four encryption types is used.
		config.setKerberosEncryptionTypes(StringUtils.defaultIfEmpty(store.getProperty("KerberosEncryptionTypes"), "aes256-cts-hmac-sha1-96,aes128-cts-hmac-sha1-96,rc4-hmac,des-cbc-md5"));
		config.setKerberosUseTcp(StringUtils.parseFlag(store.getProperty("KerberosUseTCP"), true));
		// Cookie configuration (from connection string)
		if (!StringUtils.isNullOrEmpty(store.getProperty("cookies"))) {
			// Cookies are split as in applyCookies, but added to the config in order without
			// indexes.
			String[] cookies = StringUtils.splitOn(store.getProperty("cookies"), ';');
			for (int i = 0; i < cookies.length; i++) {
				String cookie = cookies[i].trim();
				if (cookie.indexOf('=') > -1) {
					String cookieName = cookie.substring(0, cookie.indexOf('='));
					String cookieVal = "";
					if (cookie.indexOf('=') < cookie.length() -1)
						cookieVal = cookie.substring(cookie.indexOf('=') +1);
					config.addCookie(cookieName, cookieVal);
				}
			}
		}

		// Logging settings.
		if (!StringUtils.isNullOrEmpty(store.getProperty("Verbosity"))) {
			// Logger, log file, hide flags and sensitive names are set only when Verbosity is
			// non-empty.
			config.setLogger(store.getLogger());
			config.setLogFile(store.getProperty("Logfile"));
			config.setVerbosity(store.getProperty("Verbosity"));
			config.setHideRequest(StringUtils.toBoolean(store.getProperty("hidingrequest"), false));
			config.setHideResponse(StringUtils.toBoolean(store.getProperty("hidingresponse"), false));
			// Sensitive URL params hidden in log files.
			StringBuilder sensitiveParamList = new StringBuilder();
			for (String key : SensitiveParams.getDefaultNames()) {
				if (sensitiveParamList.length() > 0)
					sensitiveParamList.append(",");
				sensitiveParamList.append(key);
			}
			for (String key : SensitiveParams.getCustomNames()) {
				if (sensitiveParamList.length() > 0)
					sensitiveParamList.append(",");
				sensitiveParamList.append(key);
			}
			if (!StringUtils.isNullOrEmpty(sensitiveParamList.toString())) {
				config.setSensitiveParams(sensitiveParamList.toString());
				// With basic auth the Authorization header is also marked sensitive; getAuthScheme
				// reads back the authscheme set earlier in this method.
				if (config.getAuthScheme() != null && StringUtils.equalsIgnoreCase(config.getAuthScheme(), "basic")) {
					config.getSensitiveHeaders().add("Authorization");
				}
			}
		}

		// other settings
		String recordToFile = store.getProperty("recordtofile");
		// The RecordToFile value is wrapped in double quotes in the other setting.
		if (!StringUtils.isNullOrEmpty(recordToFile))
			config.addOtherSetting("RecordToFile=\"" + recordToFile + "\"");

		// The internal security API takes precedence; the managed one is considered only when the
		// internal one is off.
		if (StringUtils.toBoolean(store.getProperty("UseInternalSecurityAPI"), false)) {
			config.addOtherSetting("UseInternalSecurityAPI=true");
		}
		else if (StringUtils.toBoolean(store.getProperty("UseManagedSecurityAPI"), false)) {
			config.addOtherSetting("UseManagedSecurityAPI=true");
		}
		if (StringUtils.toBoolean(store.getProperty("UsePlatformHTTP"), false)) {
			config.addOtherSetting("UsePlatformHTTPClient=true");
		}
		if (!StringUtils.isNullOrEmpty(store.getProperty("SSLEnabledProtocols"))) {
			config.addOtherSetting("SSLEnabledProtocols=" + store.getProperty("SSLEnabledProtocols"));
		}
		if (StringUtils.toBoolean(store.getProperty("PreAuthenticate"), false)) {
			config.addOtherSetting("PreAuthenticate=true");
		}
		if (!StringUtils.isNullOrEmpty(store.getProperty("PostDataAfterNegotiate"))) {
			// PostDataAfterNegotiate is added, as true or false, only when the property is set.
			config.addOtherSetting("PostDataAfterNegotiate=" + StringUtils.toBoolean(store.getProperty("PostDataAfterNegotiate"), true));
		}
		// AlwaysFireStartTransfer is added on every call, true unless the property says otherwise.
		config.addOtherSetting("AlwaysFireStartTransfer=" + StringUtils.toBoolean(store.getProperty("AlwaysFireStartTransfer"), true));
						
		// Internal configs.
		for (String key : store.getPropertyNames()) {
			// Same intconfig rules as in applyConnectionOptions; the exception is thrown after
			// earlier other settings were already added.
			if (key != null && key.startsWith("intconfig")) {
				String configName = key.substring("IntConfig".length());
				String configValue = store.getProperty(key);
				if (!StringUtils.isNullOrEmpty(configName) && !StringUtils.isNullOrEmpty(configValue))
					config.addOtherSetting(configName + "=" + configValue);
				else
					throw new ODataException("Connection Exception", "Internal config name and value cannot be empty.");
			}
		}
		return config;
	}

	public static boolean hasFullMetadataColumn(ManagedConnection conn, String colName) {
		// Returns false when the setting is absent or empty; otherwise membership is decided by
		// StringUtils.indexOf.
		String[] fullMDColumns = conn.getStringArraySetting(ConnectionProperty.QueryFullMetadata, (String[])null);
		if (fullMDColumns != null && fullMDColumns.length > 0) {
			return StringUtils.indexOf(fullMDColumns, colName) > -1;
		}
		return false;
	}
	
	// --- Keys helpers ---
	
	public static String getKeyName(ColumnDescriptor col) {
		// Key columns use "PRIMARYKEY" in place of the column name, so all key columns of a table
		// share one index name.
		return RsbUtil.buildIndexName(col.getCatalog(), col.getSchema(), col.getTable(), (col.isKey() ? "PRIMARYKEY" : col.getName()));
	}
	
	/**
	 * Catalog and schema are left out when empty, while table and column are always written;
	 * buildIndexName(null, "dbo", "Orders", "Id") gives "DBO_ORDERS_ID_INDEX".
	 */
	public static String buildIndexName(String catalog, String schema, String table, String column){
		StringBuilder sb = new StringBuilder();

		if(!StringUtils.isNullOrEmpty(catalog))
			sb.append(catalog).append("_");

		if(!StringUtils.isNullOrEmpty(schema))
			sb.append(schema).append("_");

		sb.append(table).append("_");
		sb.append(column).append("_");
		sb.append("INDEX");
		
		String indexName = sb.toString().toUpperCase();
		// Dots are replaced with underscores after upper-casing, so table "a.b" becomes "A_B" in
		// the name.
		if(StringUtils.contains(indexName, ".", false))
			indexName = StringUtils.replace(indexName, ".", "_");

		return  indexName;
	}
	
	// --- Crypto helpers ---

	/** Computes an MD5 digest. */
	public static byte[] md5Digest(byte[] data) throws InvalidRequestException {
		return RsbUtil.digest("MD5", data);
	}

    /** Computes a digest using the given hash algorithm. */
    public static byte[] digest(String algorithm, byte[] data) throws InvalidRequestException {

        try {
            Hasher hasher = new Hasher();
            // Hyphenated names are rewritten to the names Hasher takes, so "SHA-256" becomes
            // "SHA256"; other values, "MD5" included, pass through unchanged.
            if (StringUtils.equalsIgnoreCase(algorithm, "SHA-1"))
				algorithm = "SHA1";
            else if (StringUtils.equalsIgnoreCase(algorithm, "SHA-256"))
				algorithm = "SHA256";
            else if (StringUtils.equalsIgnoreCase(algorithm, "SHA-384"))
				algorithm = "SHA384";
            else if (StringUtils.equalsIgnoreCase(algorithm, "SHA-512"))
				algorithm = "SHA512";
            else if (StringUtils.equalsIgnoreCase(algorithm, "SHA3-224"))
				algorithm = "SHA3_224";
            else if (StringUtils.equalsIgnoreCase(algorithm, "SHA3-256"))
				algorithm = "SHA3_256";
            else if (StringUtils.equalsIgnoreCase(algorithm, "SHA3-384"))
				algorithm = "SHA3_384";
            else if (StringUtils.equalsIgnoreCase(algorithm, "SHA3-512"))
				algorithm = "SHA3_512";
            // Output encoding is off, so getDigest returns raw digest bytes.
            hasher.setEncodeOutput(false);
            hasher.setAlgorithm(algorithm);
            hasher.update(data);
            hasher.finish();
            return hasher.getDigest();
        } catch (Exception ex) {
            // Any failure, including an unknown algorithm name, is wrapped in
            // InvalidRequestException.
            throw new InvalidRequestException(ex);
        }
    }

	// --- Primitive conversions ---

	public static byte[] intToBytes(int i) {
		ByteEncoder encoder = new ByteEncoder();
		encoder.writeInt(i);
		encoder.flushBits(3);
		encoder.close();
		return encoder.toByteArray();
	}

	// --- Foreign key helpers ---

	/** Parses the column's references into foreign key descriptions, counting key parts per key name. */
	public static ForeignKeyInfo[] getForeignKeys(ColumnDescriptor column, Hashtable keyCounts) throws Exception {
		String references = column.getReferences();
		// No references gives the shared empty array.
		if (StringUtils.isNullOrEmpty(references))
			return MetadataUtil.EMPTY_FOREIGN_KEYS;
		ForeignKeyInfoList keys = new ForeignKeyInfoList();
		SqlTokenizer tokenizer = new SqlTokenizer(references);
		while (true) {
			String keyName = null;
			NodeList parts = new NodeList(4);
			Token token = tokenizer.nextToken();
			// One token of lookahead: an "=" right after the first token marks that token as the
			// key name.
			Token next = tokenizer.peekToken();
			// An optional "name=" prefix names the key.
			if (next.type == TokenType.Operator && next.text.equals("=")) {
				keyName = token.text;
				tokenizer.skipToken();
				token = tokenizer.nextToken();
			}
			// Collect the dotted name parts.
			do {
				// Collects name parts separated by periods; the loop ends at the first token after
				// a part that is not a period, leaving it in token.
				parts.add(token.text);
				token = tokenizer.peekToken();
				if (!token.equals(Token.PERIOD)) {
					break;
				}
				tokenizer.skipToken();
				token = tokenizer.nextToken();
			} while (token != null && !token.isEnd());
			String refCatalog = null;
			String refSchema = null;
			String refTable = null;
			String refColumn = null;
			// Parts are taken from the right: the last is the column, then table, schema and
			// catalog; "Orders.Id" sets only table and column, and parts beyond four are ignored.
			int size = parts.size();
			if (size > 0) {
				refColumn = (String)parts.get(size - 1);
			}
			if (size > 1) {
				refTable = (String)parts.get(size - 2);
			}
			if (size > 2) {
				refSchema = (String)parts.get(size - 3);
			}
			if (size > 3) {
				refCatalog = (String)parts.get(size - 4);
			}
			String referenceName = MetadataUtil.buildReferenceName(refCatalog, refSchema, refTable, refColumn);
			if (StringUtils.isNullOrEmpty(keyName)) {
				// Keys without an explicit name get a generated one built from the column and the
				// referenced names.
				keyName = MetadataUtil.buildForeignKeyName(column, refCatalog, refSchema, refTable, refColumn);
			}
			// keyCounts carries counts across calls, so columns of one key get sequence 1, 2, 3 as
			// they are parsed; the caller decides the scope by reusing or replacing the table.
			short keySeq = 1;
			if (keyCounts.containsKey(keyName)) {
				keySeq += ((Short)keyCounts.get(keyName)).shortValue();
			}
			keyCounts.put(keyName, keySeq);
			keys.add(new ForeignKeyInfo(keySeq, refCatalog, refSchema, refTable, refColumn, column.getCatalog(), column.getSchema(), column.getTable(), column.getName(), referenceName, keyName, 7, null));
			// Parsing goes on only while the next token is a comma; anything else, end of input
			// included, returns the keys parsed so far.
			if (token == null || !token.text.equals(",")) {
				return keys.toArray();
			}
			tokenizer.skipToken();
		}
	}

	// --- Connection helpers ---

	/** Returns the file utility from the given request's connection session. */
	public static FileUtil getFileUtil(ServiceConfig request) throws ODataException {
		return getFileUtilFrom((PersistentStore)request.getAttribute("connection"));
	}

	/** Returns the file utility from the given store's session. */
	public static FileUtil getFileUtilFrom(PersistentStore store) {
		// The session must already hold a FileUtil under "fileutil"; otherwise this returns null.
		return (FileUtil)store.getSession().get("fileutil");
	}

	/** Returns the session of the given request's connection. */
	public static Session getSession(ServiceConfig request) throws ODataException {
		return ((PersistentStore)request.getAttribute("connection")).getSession();
	}

	/** Returns the value of a session variable. */
	public static Object getSessionValue(Session session, String id) throws ODataException {
		// Values are kept inside SessionValue wrappers so the session can reset them; a missing id
		// gives null.
		SessionValue temp = (SessionValue)session.get(id);
		if (temp != null)
			return temp.value;
		return null;
	}

	/** Stores the given object as a session variable. */
	public static void setSessionValue(Session session, String id, Object value) throws ODataException {
		// An existing wrapper is reused, so the same SessionValue object stays registered under
		// the id; value may be null.
		SessionValue temp = (SessionValue)session.get(id);
		if (temp == null)
			temp = new SessionValue();
		temp.value = value;
		session.put(id, temp);
	}

	/** Returns the Logger from the given request object. */
	public static Logger getLogger(ServiceConfig request) throws ODataException {
		
		ProviderConnection connection = (ProviderConnection)request.getAttribute("connection");
		// A request without a connection gives a null logger.
		if (connection == null)
			return null;
		return connection.getLogger();
	}
	
	// --- Object management helpers ---

	public static String getEnvVariable(String envVarName, String defaultValue, Logger logger){
		String result;
		try{
			// System.getenv returns null for an unset variable; defaultValue is used only when the
			// call throws, not when the variable is unset.
			result = System.getenv(envVarName);
		} catch(Exception ex){
			result = defaultValue;
			if(logger != null)
				logger.log(2, LogCategory.ENVIRONMENT, LogMessages.format("Warning: {0}", new Object[] {StringUtils.getErrorMessage(ex) }));
		}

		return result;

	}
	
	///////////////////////////////////////////////////////////////////////////
	//
	// Private helper functions.
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Holds a value stored in the session. Cleared when the session resets it.
	 */
	static class SessionValue implements SessionObject {
		/**
		 * Cleared to null by reset; readers see null after that.
		 */
		public Object value;

		/**
		 * The private constructor means only this class creates wrappers, through setSessionValue.
		 */
		private SessionValue() {}

		@Override
		public void reset() throws Exception {
			value = null;
		}
	}

	/** Escapes backslashes in a string value for script XML output. */
	private static String escapeBackslashes(String value) {
		if (StringUtils.isNullOrEmpty(value))
			return value;
	
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Each backslash is doubled, so "a\b" becomes "a\\b"; null and empty input are
			// returned as is.
			if (c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
	
		return sb.toString();
	}

	/** Indicates the type of value that the value field holds. */
	public static enum ValueKind {
		/**
		 * fillParameterType sets STRING, DATETIME, NUMBER, BOOLEAN and NULL; fillListValue sets
		 * LIST.
		 */
		STRING, DATETIME, NUMBER, BOOLEAN, FORMULA, COLUMN, PSEUDOCOLUMN, LIST, NULL, UNKNOWN
	}
}
