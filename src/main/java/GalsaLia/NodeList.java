package GalsaLia;

import java.util.ArrayList;

/**
 * A list of SQL nodes: parameters, selected fields or name parts.
 */
public class NodeList<T> extends ArrayList<T> {

    public NodeList() {
    }

    /**
     * The capacity only presizes the list; its size starts at zero.
     */
    public NodeList(int capacity) {
        super(capacity);
    }
}
