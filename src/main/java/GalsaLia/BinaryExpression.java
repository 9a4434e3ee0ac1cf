/*
 * Keeps its two operands through ConditionExpression and adds the AND or OR operator that joins
 * them.
 */
package GalsaLia;

/**
 * Two conditions joined by AND or OR.
 */
public class BinaryExpression extends ConditionExpression {

    private final LogicalOperator operator;

    public BinaryExpression(Expression left, LogicalOperator operator, Expression right) {
        super(left, right);
        this.operator = operator;
    }

    public LogicalOperator getOperator() {
        return this.operator;
    }
}
