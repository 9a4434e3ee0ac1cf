package GalsaLia;

/**
 * Receives the events of an HttpSession's exchange. Every method does nothing by default, so a
 * listener implements the events it needs.
 */
public interface HttpListener {

    /**
     * Every method is empty by default, so an event that no listener overrides is dropped.
     */
    default void notifyStatus(int code, String text) {
    }

    default void notifyCustomEvent(String name, int code, String text) {
    }

    default void notifyError(int code, String text) {
    }

    default void notifyErrorStatus(int code, String text) {
    }

    default void onResponseHeader(String name, String value) {
    }

    /**
     * A redirect to location is about to be followed; flags[0] tells whether it is accepted.
     */
    default void onRedirectCheck(String location, boolean[] flags) {
    }

    default void onCookie(String name, String value, String expires, String domain, String path, boolean secure) {
    }

    default void onResponseCode(String version, int code, String text) {
    }

    /**
     * A phase starts: 0 the request, 1 the response.
     */
    default void onPhase(int direction) {
    }

    /**
     * The direction uses the same values as onPhase.
     */
    default void onPhaseComplete(int direction) {
    }

    /**
     * A chunk of the request (0) or response (1) body; total counts the bytes so far.
     */
    default void onBytes(int direction, long total, int count, byte[] data) {
    }

    default void onMessage(String message) {
    }

    /**
     * The server certificate (DER), its subject, issuer and check status; accept[0] decides.
     */
    default void onContent(byte[] data, String subject, String issuer, String status, boolean[] accept) {
    }
}
