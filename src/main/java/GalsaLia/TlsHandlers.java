package GalsaLia;

/**
 * The TLS handlers the provider ships.
 */
final class TlsHandlers {

    /**
     * The JDK's default trust check: a certificate chain that the default trust store accepts is
     * accepted. It leaves the SSLServerCert setting to be applied first.
     */
    static final TlsHandler DEFAULT = new TlsHandler() {
        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public void process(Logger logger, byte[] certificate, ConnectionHandle handle, boolean[] accept) {
            // This can only raise acceptance: it never writes false, and an earlier accept stays.
            if (!accept[0] && handle.isServerTrusted()) {
                accept[0] = true;
            }
        }
    };

    private TlsHandlers() {
    }
}
