package GalsaLia;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * A message digest over java.security.MessageDigest. Algorithms are named MD5, SHA1, SHA256,
 * SHA384, SHA512 and SHA3_224 to SHA3_512; with encoded output the digest is its hex text.
 */
class Hasher {

    private MessageDigest digest;
    private boolean encodeOutput = true;
    private byte[] result;

    void setEncodeOutput(boolean encode) {
        this.encodeOutput = encode;
    }

    void setAlgorithm(String algorithm) throws NoSuchAlgorithmException {
        // "sha256" becomes "SHA-256", "SHA3_512" "SHA3-512", "SHA1" "SHA-1". MD5 and names with
        // '-' pass unchanged.
        String name = algorithm.toUpperCase();
        if (name.startsWith("SHA3_")) {
            name = "SHA3-" + name.substring(5);
        } else if (name.startsWith("SHA") && !name.contains("-")) {
            name = name.equals("SHA1") ? "SHA-1" : "SHA-" + name.substring(3);
        }
        // An unknown name throws and keeps the previous digest.
        this.digest = MessageDigest.getInstance(name);
    }

    void update(byte[] data) {
        this.digest.update(data);
    }

    void finish() {
        // digest() also resets the state, so the next update starts a new hash.
        byte[] raw = this.digest.digest();
        // Lower-case ASCII hex, twice the raw length: 32 bytes give 64.
        this.result = this.encodeOutput ? HexFormat.of().formatHex(raw).getBytes(StandardCharsets.US_ASCII) : raw;
    }

    byte[] getDigest() {
        return this.result;
    }
}
