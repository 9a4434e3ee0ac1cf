package GalsaLia;

/**
 * A value kept in a connection's Session; the session resets it when it is reset.
 */
public interface SessionObject {

    void reset() throws Exception;
}
