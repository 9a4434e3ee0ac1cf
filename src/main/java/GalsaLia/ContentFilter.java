package GalsaLia;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * The check of a TLS server certificate against the SSLServerCert setting.
 */
final class ContentFilter {

    private ContentFilter() {
    }

    /**
     * Decides whether the certificate is accepted: true when the setting accepts it, else the
     * earlier decision.
     */
    static boolean apply(String locale, String options, Logger logger, byte[] certificate, boolean accepted) throws ODataException {
        // The setting can only add acceptance. Once accepted, SslCerts is not consulted.
        boolean result = accepted || SslCerts.accepts(options, certificate);
        inspect(locale, logger, options, certificate, result);
        return result;
    }

    /**
     * Logs the certificate's thumbprint and the decision, without changing it.
     */
    static void inspect(String locale, Logger logger, String options, byte[] certificate, boolean accepted) {
        // Without a logger, a certificate or level 3 for REQUEST, the digest is never computed.
        if (logger == null || certificate == null || !logger.isLoggable(3, LogCategory.REQUEST)) {
            return;
        }
        try {
            // Lower-case hex, 64 characters for SHA-256.
            String thumbprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate));
            logger.log(3, LogCategory.REQUEST.withLocale(locale), "Server certificate SHA-256 {0}: {1}", thumbprint, accepted ? "accepted" : "not accepted");
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-256 only the reason is logged; the decision stands.
            logger.log(3, LogCategory.REQUEST.withLocale(locale), "Server certificate: {0}", StringUtils.messageOf(e));
        }
    }
}
