package GalsaLia;

/**
 * An alternative listener of an HttpSession. It receives the same events as HttpListener, except
 * that body data arrives through onData, a chunk at a time.
 */
public interface SecondaryListener extends HttpListener {

    /**
     * The chunk is data[offset, offset + length). By default the chunk is ignored.
     */
    default void onData(int direction, byte[] data, int offset, int length) {
    }
}
