/*
 * Produces the Authorization value for an OAuth token. A token whose version is null or does not
 * start with 1 goes out as a bearer value. For OAuth 1.0, buildAuthHeader collects the protocol
 * parameters, sign adds the request's query parameters and computes an HMAC-SHA1 over the
 * normalized request, and the pairs are written as a quoted, comma-separated list. encode supplies
 * the escaping that both the signature base and the header use.
 */
package GalsaLia;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds OAuth Authorization headers: "Bearer token" for OAuth 2, or, when the connection's
 * OAuthVersion is 1.0, a header signed with HMAC-SHA1 as RFC 5849 describes.
 */
final class AuthHeaderBuilder {

    /**
     * Supplies the 16 random bytes of each nonce, written as 32 hex digits.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private AuthHeaderBuilder() {
    }

    /**
     * Fills in the OAuth defaults the connection leaves out: version 2.0, and HMAC-SHA1 as the
     * signature method of OAuth 1.0.
     */
    static void setupConnection(ConnectionInfo info) throws ODataException {
        if (StringUtils.isNullOrEmpty(info.getProperty("OAuthVersion"))) {
            info.setProperty("OAuthVersion", "2.0");
        }
        // Checked after the version default is written, so a blank version becomes 2.0 and gets no
        // signature method.
        if (info.getProperty("OAuthVersion").startsWith("1") && StringUtils.isNullOrEmpty(info.getProperty("OAuthSignatureMethod"))) {
            info.setProperty("OAuthSignatureMethod", "HMAC-SHA1");
        }
    }

    static String buildAuthHeader(OAuthToken token, String verb, String url) throws ODataException {
        if (token.version == null || !token.version.startsWith("1")) {
            return "Bearer " + token.token;
        }
        if (!"HMAC-SHA1".equalsIgnoreCase(token.signatureMethod)) {
            throw new InvalidRequestException("The OAuth 1.0 signature method " + token.signatureMethod + " is not supported; use HMAC-SHA1.");
        }
        List<String[]> oauth = new ArrayList<>();
        oauth.add(new String[]{"oauth_consumer_key", StringUtils.orDefault(token.clientId, "")});
        // A fresh nonce and a timestamp in whole seconds make each signed header differ, even for
        // the same request.
        oauth.add(new String[]{"oauth_nonce", HexFormat.of().formatHex(RANDOM.generateSeed(16))});
        oauth.add(new String[]{"oauth_signature_method", "HMAC-SHA1"});
        oauth.add(new String[]{"oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000)});
        // oauth_token is sent and signed only when there is an access token; a consumer-only
        // request is signed without it.
        if (!StringUtils.isNullOrEmpty(token.token)) {
            oauth.add(new String[]{"oauth_token", token.token});
        }
        oauth.add(new String[]{"oauth_version", "1.0"});
        String signature = sign(oauth, verb, url, token);
        StringBuilder header = new StringBuilder("OAuth ");
        for (String[] pair : oauth) {
            header.append(encode(pair[0])).append("=\"").append(encode(pair[1])).append("\", ");
        }
        // Pairs are written in the order they were added, not sorted; the Base64 signature is
        // percent-encoded too, since it can hold +, / and =.
        return header.append("oauth_signature=\"").append(encode(signature)).append('"').toString();
    }

    /**
     * The signature of the request: the base string (verb, URL without its query, and every
     * parameter, encoded and sorted) signed with the client and token secrets.
     */
    static String sign(List<String[]> oauth, String verb, String url, OAuthToken token) throws ODataException {
        URI uri = URI.create(url);
        List<String> parameters = new ArrayList<>();
        for (String[] pair : oauth) {
            parameters.add(encode(pair[0]) + "=" + encode(pair[1]));
        }
        // Query pairs are decoded then re-encoded, so a%20b and a+b both become a%20b; a name
        // without = gets an empty value.
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                parameters.add(encode(decode(parts[0])) + "=" + encode(parts.length > 1 ? decode(parts[1]) : ""));
            }
        }
        // Natural String order over the whole encoded name=value strings.
        parameters.sort(null);
        int port = uri.getPort();
        // The port stays only when it is not the scheme's default: https on 443 drops it, http on
        // 8080 keeps :8080. Scheme and host are lower-cased; the path keeps its raw escapes.
        boolean defaultPort = port == -1 || (port == 80 && "http".equalsIgnoreCase(uri.getScheme())) || (port == 443 && "https".equalsIgnoreCase(uri.getScheme()));
        String baseUrl = uri.getScheme().toLowerCase() + "://" + uri.getHost().toLowerCase() + (defaultPort ? "" : ":" + port) + uri.getRawPath();
        String base = verb.toUpperCase() + "&" + encode(baseUrl) + "&" + encode(String.join("&", parameters));
        // The key is the encoded client secret and token secret joined by &; a missing secret is
        // empty, and the & stays.
        String key = encode(StringUtils.orDefault(token.clientSecret, "")) + "&" + encode(StringUtils.orDefault(token.tokenSecret, ""));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new InvalidRequestException(e);
        }
    }

    /**
     * Percent-encoding as OAuth 1.0 defines it: everything but letters, digits and -._~.
     */
    static String encode(String value) {
        // The replacements turn form-style output into OAuth's: a space becomes %20 instead of +,
        // * is escaped, and ~ is left bare.
        return StringUtils.urlEncode(value).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
