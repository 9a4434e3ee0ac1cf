package GalsaLia;

/**
 * An argument left open in a function call, such as the * of COUNT(*).
 */
public class PlaceholderExpression extends Expression {
}
