package GalsaLia;

/**
 * A list of values, such as the right side of IN.
 */
public class ListExpression extends Expression {

    private final Expression[] items;

    public ListExpression(Expression... items) {
        // Stored as passed. A call with no arguments gives an empty array.
        this.items = items;
    }

    public Expression[] getItems() {
        return this.items;
    }
}
