package GalsaLia;

import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * The credentials a connection authenticates its HTTP requests with.
 */
final class HttpAuthFactory {

    private HttpAuthFactory() {
    }

    /**
     * The User and Password as HTTP credentials (NT credentials for NTLM, "DOMAIN\\user"), or
     * null when no user is set.
     */
    static Object create(PersistentStore store) {
        String user = store.getProperty("User");
        if (StringUtils.isNullOrEmpty(user)) {
            return null;
        }
        // The password may be null.
        String password = store.getProperty("Password");
        // AuthScheme is compared without case; any other scheme gets plain user/password
        // credentials.
        if (StringUtils.equalsIgnoreCase(store.getProperty("AuthScheme"), "NTLM")) {
            int slash = user.indexOf('\\');
            return new NTCredentials(user.substring(slash + 1), password, null, slash > 0 ? user.substring(0, slash) : null);
        }
        return new UsernamePasswordCredentials(user, password);
    }
}
