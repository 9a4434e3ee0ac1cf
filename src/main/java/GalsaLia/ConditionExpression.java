package GalsaLia;

/**
 * A condition of a WHERE clause: a comparison, or conditions joined by AND or OR.
 */
public abstract class ConditionExpression extends Expression {

    private final Expression left;
    private final Expression right;

    /**
     * Subclasses add the operator; both sides are stored as given.
     */
    protected ConditionExpression(Expression left, Expression right) {
        this.left = left;
        this.right = right;
    }

    public Expression getLeft() {
        return this.left;
    }

    public Expression getRight() {
        return this.right;
    }
}
