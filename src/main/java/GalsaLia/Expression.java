package GalsaLia;

/**
 * A node of a parsed SQL expression tree, as a provider's SQL parser hands it in. A plain
 * Expression is a literal value; the subclasses are the other node kinds.
 */
public class Expression {

    /**
     * Null for nodes built through the protected constructor unless a subclass sets it.
     */
    private ParameterValue value;

    public Expression(ParameterValue value) {
        this.value = value;
    }

    protected Expression() {
    }

    /**
     * The node's literal value, or null when it has none.
     */
    public ParameterValue getValue() {
        return this.value;
    }

    protected void setValue(ParameterValue value) {
        this.value = value;
    }
}
