package GalsaLia;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A connection's settings as name=value properties, in the order set, by name without case.
 * A name ending in '#' appends a numbered property (name#1, name#2, ...); an indexed property
 * sets the numbered slot index + 1. Aliases map names to other names.
 */
public class ConnectionInfo {

    private final Map<String, String[]> properties = new LinkedHashMap<>();
    private final HashMap aliases = new HashMap();

    public void setProperty(String name, String value) {
        // A trailing '#' takes the next free slot: with Header#1 and Header#3 set, "Header#"
        // becomes "Header#4"; with none set, "Header#1".
        if (name.endsWith("#")) {
            name = name + (this.lastSlot(name) + 1);
        }
        // Keys are lower-cased, so names differing only in case replace each other. A replaced
        // name keeps its first position but takes the new spelling.
        this.properties.put(name.toLowerCase(), new String[]{name, value});
    }

    public void setIndexedProperty(String name, String value, int index) {
        // Index 0 sets name#1.
        this.setProperty(name + "#" + (index + 1), value);
    }

    private int lastSlot(String prefix) {
        int last = 0;
        for (String key : this.properties.keySet()) {
            // Keys without the prefix give "", which never matches digits.
            String rest = key.startsWith(prefix.toLowerCase()) ? key.substring(prefix.length()) : "";
            if (rest.matches("\\d+")) {
                // Digits beyond int range throw NumberFormatException.
                last = Math.max(last, Integer.parseInt(rest));
            }
        }
        return last;
    }

    /**
     * The property's value, or null when it is not set.
     */
    public String getProperty(String name) throws ODataException {
        String[] entry = this.properties.get(name.toLowerCase());
        return entry == null ? null : entry[1];
    }

    public String[] getPropertyNames() {
        return this.properties.values().stream().map(entry -> entry[0]).toArray(String[]::new);
    }

    public boolean hasAliases() {
        return !this.aliases.isEmpty();
    }

    public HashMap getAliases() {
        return this.aliases;
    }
}
