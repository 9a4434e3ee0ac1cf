package GalsaLia;

import java.util.HashMap;
import java.util.Map;

/**
 * The variables a connection keeps between operations, such as cached metadata or the
 * service's @odata.context.
 */
public class Session {

    /**
     * Guarded by this object's lock; every read and write goes through the synchronized methods.
     */
    private final Map<String, Object> values = new HashMap<>();

    public synchronized Object get(String name) {
        return this.values.get(name);
    }

    public synchronized void put(String name, Object value) {
        this.values.put(name, value);
    }
}
