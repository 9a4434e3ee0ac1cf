package GalsaLia;

/**
 * A value of an UPDATE's SET list.
 */
public class UpdateValueNode extends SqlNode {

    private final ParameterValue value;

    public UpdateValueNode(String sql, ParameterValue value) {
        // The superclass gets the SQL text and null as its second argument.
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
