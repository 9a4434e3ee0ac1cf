package GalsaLia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * The SSLServerCert setting: "*" accepts any server certificate; otherwise it names the accepted
 * certificate as a PEM file, PEM text, or a SHA-1 or SHA-256 thumbprint in hex.
 */
final class SslCerts {

    private SslCerts() {
    }

    /**
     * Logs which kind of setting is in force for the handle's requests; ContentFilter applies it
     * when the server's certificate arrives.
     */
    static void apply(ConnectionHandle handle, String options, Logger logger) {
        if (logger != null) {
            logger.log(3, LogCategory.REQUEST, "Accepted server certificate: {0}", describe(options));
        }
    }

    private static String describe(String options) {
        // The checks run in the same order as in accepts, so the log names the kind of value that
        // accepts will use.
        if ("*".equals(options.trim())) {
            return "any";
        }
        return options.contains("-----BEGIN") ? "PEM text" : Files.isRegularFile(Path.of(options.trim())) ? "file " + options.trim() : "thumbprint " + options.trim();
    }

    /**
     * True when the setting accepts the DER-encoded certificate.
     */
    static boolean accepts(String options, byte[] certificate) throws ODataException {
        // No setting or no certificate never accepts.
        if (StringUtils.isNullOrEmpty(options) || certificate == null) {
            return false;
        }
        String value = options.trim();
        if (value.equals("*")) {
            return true;
        }
        try {
            // A path is read only when the value is not already PEM text; if the file holds no
            // PEM, its contents are compared as a thumbprint.
            if (!value.contains("-----BEGIN") && Files.isRegularFile(Path.of(value))) {
                value = Files.readString(Path.of(value));
            }
            if (value.contains("-----BEGIN")) {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                // Every certificate in the PEM text is tried; a match means the DER bytes are
                // equal.
                for (Certificate accepted : factory.generateCertificates(new ByteArrayInputStream(value.getBytes()))) {
                    if (Arrays.equals(accepted.getEncoded(), certificate)) {
                        return true;
                    }
                }
                return false;
            }
            // Colons and spaces are removed and case ignored, so "AB:CD ..." matches the
            // lower-case hex digest.
            String thumbprint = value.replace(":", "").replace(" ", "").toLowerCase();
            // 64 hex digits (32 bytes) mean SHA-256; any other length is compared as SHA-1, whose
            // 40 digits a thumbprint of another length can never equal.
            String algorithm = thumbprint.length() == 64 ? "SHA-256" : "SHA-1";
            return thumbprint.equals(HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(certificate)));
        } catch (IOException | CertificateException | NoSuchAlgorithmException | RuntimeException e) {
            // Bad paths, unreadable files and unparsable PEM all become one ODataException naming
            // the setting.
            throw new ODataException("SSLServerCert", "The SSLServerCert value cannot be used: " + StringUtils.messageOf(e), e);
        }
    }
}
