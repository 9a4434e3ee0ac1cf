/*
 * A named column, optionally with an alias and a value expression, held by FieldExpression.
 */
package GalsaLia;

/**
 * A column reference.
 */
public class ColumnExpression extends FieldExpression {

    public ColumnExpression(String name) {
        super(name, null, null);
    }

    public ColumnExpression(String name, String alias, Expression valueExpression) {
        super(name, alias, valueExpression);
    }
}
