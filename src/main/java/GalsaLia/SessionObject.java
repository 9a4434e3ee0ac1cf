package GalsaLia;

/**
 * A value kept in a connection's Session that can be reset.
 */
public interface SessionObject {

    /**
     * Implementations may throw any exception, which callers must handle.
     */
    void reset() throws Exception;
}
