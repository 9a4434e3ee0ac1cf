/*
 * One shared instance from current() reports the wall-clock time in milliseconds, or in whole
 * seconds truncated by integer division.
 */
package GalsaLia;

/**
 * The clock the client reads times from.
 */
public class ServiceContext {

    private static final ServiceContext CURRENT = new ServiceContext();

    static ServiceContext current() {
        return CURRENT;
    }

    long nowMillis() {
        return System.currentTimeMillis();
    }

    long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }
}
