package GalsaLia;

/**
 * A value of an INSERT.
 */
public class InsertValueNode extends SqlNode {

    private final ParameterValue value;

    /**
     * value may be null.
     */
    public InsertValueNode(String sql, ParameterValue value) {
        super(sql, null);
        this.value = value;
    }

    /**
     * The value, or null when the node has none.
     */
    public ParameterValue getValue() {
        // Stored as passed to the constructor.
        return this.value;
    }
}
