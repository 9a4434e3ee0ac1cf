package GalsaLia;

/**
 * The OAuth credentials of a request: the OAuth version and client (consumer) key and secret
 * from the connection, and the access token and token secret from the operation.
 */
public class OAuthToken {

    String version;
    String clientId;
    String clientSecret;
    String signatureMethod;
    String token;
    String tokenSecret;

    /**
     * A property the connection does not set is left as getProperty returns it.
     */
    static OAuthToken fromConnection(ConnectionInfo info) throws ODataException {
        OAuthToken result = new OAuthToken();
        result.version = info.getProperty("OAuthVersion");
        result.clientId = info.getProperty("OAuthClientId");
        result.clientSecret = info.getProperty("OAuthClientSecret");
        result.signatureMethod = info.getProperty("OAuthSignatureMethod");
        result.token = info.getProperty("OAuthAccessToken");
        result.tokenSecret = info.getProperty("OAuthAccessTokenSecret");
        return result;
    }

    /**
     * Takes the token of the operation (token, else oauthaccesstoken) and its secret.
     */
    void loadFrom(ODataSettings settings) {
        // Priority is token, then oauthaccesstoken, then the connection's access token; getString
        // itself falls back to the connection property of the same name.
        this.token = StringUtils.orDefault(settings.getString("token"), StringUtils.orDefault(settings.getString("oauthaccesstoken"), this.token));
        // The connection's secret is kept when the operation gives none.
        this.tokenSecret = StringUtils.orDefault(settings.getString("oauthaccesstokensecret"), this.tokenSecret);
    }
}
