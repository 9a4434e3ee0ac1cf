package GalsaLia;

/**
 * A connection that a host's connection pool manages and hands in.
 */
public interface ManagedConnection extends ProviderConnection {

    Pool getPool();

    void log(int level, LogCategory category, String message);

    String[] getStringArraySetting(ConnectionProperty property, String[] defaultValue);

    /**
     * The pool the connection belongs to.
     */
    interface Pool {
        /**
         * The key that names the pool this connection came from.
         */
        String getKey();
    }
}
