package GalsaLia;

/**
 * The operator of a ComparisonExpression.
 */
public enum ComparisonOperator {
    /**
     * Only these three comparisons exist.
     */
    EQUAL, LIKE, IN
}
