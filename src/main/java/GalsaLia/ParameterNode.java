package GalsaLia;

/**
 * A parameter value.
 */
public class ParameterNode extends SqlNode {

    /**
     * May be null; getValue then answers null.
     */
    private final ParameterValue value;

    public ParameterNode(String sql, ParameterValue value) {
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
