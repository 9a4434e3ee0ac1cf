/*
 * A function-call node that keeps its name and argument nodes as passed.
 */
package GalsaLia;

/**
 * A function call with its arguments.
 */
public class FunctionExpression extends Expression {

    private final String name;
    private final Expression[] arguments;

    /**
     * A call with no arguments stores an empty array.
     */
    public FunctionExpression(String name, Expression... arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    public String getName() {
        return this.name;
    }

    public Expression[] getArguments() {
        return this.arguments;
    }
}
