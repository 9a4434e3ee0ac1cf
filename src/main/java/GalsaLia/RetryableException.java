package GalsaLia;

/**
 * A failure the caller may retry: a configured retryable status, a throttled request or a
 * response that could not be read.
 */
public class RetryableException extends ODataException {

    /**
     * Both stay 0 unless set. No range is enforced, so negative values are kept as given.
     */
    private int retryAfter = 0;
    private int retryCount = 0;

    public RetryableException(String code, String message) {
        super(code, message);
    }

    /**
     * Time to wait before the retry, in milliseconds.
     */
    public void setRetryAfter(int milliseconds) {
        this.retryAfter = milliseconds;
    }

    public int getRetryAfter() {
        return this.retryAfter;
    }

    public void setRetryCount(int count) {
        this.retryCount = count;
    }
}
