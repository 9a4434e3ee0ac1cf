package GalsaLia;

import java.util.Hashtable;

/**
 * One property of an entity to write: its name, Edm (or custom) type and value, and for a
 * structured value its nested properties.
 */
public class ODataProperty {

    public String name;
    public String type;
    public String value;
    /**
     * Nested properties by name, for a structured value.
     */
    public Hashtable<String, ODataProperty> children;
    public boolean customType = false;
}
