package GalsaLia;

/**
 * The link from a ConnectionHandle back to its HttpSession: it holds the session's deadline and
 * forwards each engine event to the session.
 */
class TimeoutHandler {

    private final HttpSession session;
    private long deadline = 0L;

    TimeoutHandler(HttpSession session) {
        this.session = session;
    }

    /**
     * The absolute deadline in milliseconds since the epoch; 0 sets none.
     */
    void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    boolean isExpired() {
        // Strictly after the deadline; at the exact millisecond it has not yet expired.
        return this.deadline > 0L && System.currentTimeMillis() > this.deadline;
    }

    /**
     * Milliseconds left before the deadline, or 0 when there is none.
     */
    long remaining() {
        // Clamped to at least 1 so that a passed deadline never yields 0, which would read as no
        // deadline. For example, deadline 1000 at time 1500 gives 1.
        return this.deadline > 0L ? Math.max(1L, this.deadline - System.currentTimeMillis()) : 0L;
    }

    /**
     * This and the following methods pass each event on to the session unchanged.
     */
    void onPhase(int direction) {
        this.session.onPhase(direction);
    }

    void onPhaseComplete(int direction) {
        this.session.onPhaseComplete(direction);
    }

    void onResponseCode(String version, int code, String text) {
        this.session.onResponseCode(version, code, text);
    }

    void onResponseHeader(String name, String value) {
        this.session.onResponseHeader(name, value);
    }

    void onCookie(String name, String value, String expires, String domain, String path, boolean secure) {
        this.session.onCookie(name, value, expires, domain, path, secure);
    }

    void onBytes(int direction, long total, int count, byte[] data) {
        this.session.onBytes(direction, total, count, data);
    }

    void onRedirectCheck(String location, boolean[] flags) {
        this.session.onRedirectCheck(location, flags);
    }

    void onContent(byte[] data, String subject, String issuer, String status, boolean[] accept) {
        this.session.onContent(data, subject, issuer, status, accept);
    }

    void logKerberos(int level, String message, String source) {
        this.session.logKerberos(level, message, source);
    }
}
