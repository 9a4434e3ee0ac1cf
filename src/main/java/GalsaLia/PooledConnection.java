package GalsaLia;

import java.io.IOException;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * One entry of the ConnectionPool: an HttpClient with its own connection manager, which keeps
 * its connections alive between requests, and the ConnectionHandle that configures and drives
 * it. The client is built on the first request, from the settings the handle holds then.
 */
class PooledConnection {

    private final String key;
    private final boolean pooled;
    private final ConnectionHandle handle = new ConnectionHandle(this);
    private CloseableHttpClient client;
    private int uses = 0;
    private boolean configured = false;

    PooledConnection(String key, boolean pooled) {
        this.key = key;
        this.pooled = pooled;
    }

    String getKey() {
        return this.key;
    }

    boolean isPooled() {
        return this.pooled;
    }

    /**
     * Hands the handle to a new request whose events go to this timeout handler.
     */
    ConnectionHandle acquire(TimeoutHandler events) {
        // Counts every acquire, so isReused turns true on the second one.
        this.uses++;
        this.handle.begin(events);
        return this.handle;
    }

    /**
     * False until the connection has been configured once; then its security, proxy and
     * option settings are in force and are not applied again.
     */
    boolean isFresh() {
        return this.configured;
    }

    /**
     * True from the second request on this connection.
     */
    boolean isReused() {
        return this.uses > 1;
    }

    /**
     * A kept-alive connection can reuse the NTLM authentication it has completed.
     */
    boolean supportsPreAuth() {
        // Pre-authentication is offered only for pooled connections.
        return this.pooled;
    }

    synchronized CloseableHttpClient client() throws Exception {
        // Built once, under the lock, from the handle's settings at the time of the first request.
        // Later changes to those settings do not reach it.
        if (this.client == null) {
            this.client = this.handle.buildClient();
        }
        return this.client;
    }

    /**
     * Called when a request is done with the connection: from now on it counts as configured.
     */
    void markConfigured() {
        this.configured = true;
    }

    synchronized void close() {
        if (this.client != null) {
            try {
                this.client.close();
            } catch (IOException e) {
                // a connection that cannot be closed cleanly is dropped all the same
            }
            this.client = null;
        }
    }
}
