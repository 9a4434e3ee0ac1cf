package GalsaLia;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The process-wide pool of HTTP connections, kept by key: the endpoint's origin, the pool name
 * and the client certificate. A released pooled connection waits for the next request with the
 * same key; one that is not pooled, or is discarded, is closed.
 */
class ConnectionPool {

    /**
     * One pool per class loader, shared by every connection.
     */
    private static final ConnectionPool INSTANCE = new ConnectionPool();

    private final Map<String, Deque<PooledConnection>> idle = new HashMap<>();

    static ConnectionPool getInstance() {
        return INSTANCE;
    }

    /**
     * The pool key; the endpoint counts by scheme, host and port only.
     */
    static String buildKey(String endpoint, String poolName, String certPath, String certSubject, String extra) {
        String origin = endpoint;
        try {
            URI uri = URI.create(endpoint);
            if (uri.getScheme() != null && uri.getHost() != null) {
                origin = uri.getScheme().toLowerCase() + "://" + uri.getHost().toLowerCase() + ":" + uri.getPort();
            }
        } catch (RuntimeException e) {
            // an endpoint that is no URI keys the pool as it is; the request itself reports it
        }
        // Null parts join as "null".
        return origin + "|" + poolName + "|" + certPath + "|" + certSubject + "|" + extra;
    }

    /**
     * An idle connection for the key when pooled and one is waiting; else a new one.
     */
    synchronized PooledConnection acquire(String key, boolean pooled) {
        if (pooled) {
            Deque<PooledConnection> waiting = this.idle.get(key);
            if (waiting != null && !waiting.isEmpty()) {
                // The most recently released connection is reused first.
                return waiting.pop();
            }
        }
        // A new connection joins the idle set only when released.
        return new PooledConnection(key, pooled);
    }

    synchronized void release(PooledConnection connection) {
        connection.markConfigured();
        if (connection.isPooled()) {
            this.idle.computeIfAbsent(connection.getKey(), k -> new ArrayDeque<>()).push(connection);
        } else {
            connection.close();
        }
    }

    /**
     * Not synchronized: it touches no pool state, and the connection never re-enters the pool.
     */
    void discard(PooledConnection connection) {
        connection.close();
    }
}
