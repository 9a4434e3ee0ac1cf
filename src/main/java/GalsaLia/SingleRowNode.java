package GalsaLia;

/**
 * A statement that yields at most one row.
 */
public class SingleRowNode extends SqlNode {

    /**
     * Adds no state; the type alone marks a single-row statement.
     */
    public SingleRowNode(String sql, NodeList parameters) {
        super(sql, parameters);
    }
}
