/*
 * Keeps one shared table of fallback values for typed settings; in it, only HttpInBufferSize has a
 * value, 65536.
 */
package GalsaLia;

import java.util.Map;

/**
 * The values typed settings take when a connection does not set them.
 */
public class DefaultSettings {

    public static final DefaultSettings INSTANCE = new DefaultSettings();

    private final Map<ConnectionProperty, Object> defaults = Map.of(ConnectionProperty.HttpInBufferSize, 65536);

    public Object getSetting(ConnectionProperty property) {
        return this.defaults.get(property);
    }

    public String[] getStringArraySetting(ConnectionProperty property, String[] defaultValue) {
        Object value = this.defaults.get(property);
        // No string-array setting has an entry, so for ReplicationTimeCheckColumns or
        // QueryFullMetadata this always returns defaultValue, and getSetting returns null.
        return value instanceof String[] ? (String[]) value : defaultValue;
    }
}
