package GalsaLia;

/**
 * Takes part in the decision whether a TLS server certificate is accepted.
 */
public interface TlsHandler {

    /**
     * True when this handler decides by itself; otherwise the SSLServerCert setting is applied
     * first.
     */
    boolean isSupported();

    /**
     * Looks at the server certificate (DER) of the handle's handshake and may set accept[0].
     */
    void process(Logger logger, byte[] certificate, ConnectionHandle handle, boolean[] accept);
}
