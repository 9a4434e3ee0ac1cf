package GalsaLia;

/**
 * A transfer that was cut off, because its deadline passed or it was aborted.
 */
public class AbortedRequestException extends Exception {

    /**
     * Thrown by ConnectionHandle.readBody when the session's deadline passes while the body is
     * being read.
     */
    public AbortedRequestException(String message) {
        super(message);
    }
}
