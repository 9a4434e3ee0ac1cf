package GalsaLia;

/**
 * A comparison such as col = value, col LIKE pattern or col IN (a, b).
 */
public class ComparisonExpression extends ConditionExpression {

    private final ComparisonOperator operator;

    /**
     * For IN the right side holds the list; for LIKE it holds the pattern.
     */
    public ComparisonExpression(Expression left, ComparisonOperator operator, Expression right) {
        super(left, right);
        this.operator = operator;
    }

    public ComparisonOperator getOperator() {
        return this.operator;
    }
}
