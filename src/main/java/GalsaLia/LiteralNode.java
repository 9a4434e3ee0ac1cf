package GalsaLia;

/**
 * A literal value.
 */
public class LiteralNode extends SqlNode {

    private final ParameterValue value;

    public LiteralNode(String sql, ParameterValue value) {
        // value may be null.
        super(sql, null);
        this.value = value;
    }

    /**
     * The value, or null when the node has none.
     */
    public ParameterValue getValue() {
        return this.value;
    }
}
