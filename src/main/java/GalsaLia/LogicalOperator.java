package GalsaLia;

/**
 * The operator of a BinaryExpression.
 */
public enum LogicalOperator {
    /**
     * The operator that joins the two sides of a BinaryExpression.
     */
    And, Or
}
