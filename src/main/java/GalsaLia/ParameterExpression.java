package GalsaLia;

/**
 * A statement parameter such as @id; unbound until a value is set.
 */
public class ParameterExpression extends Expression {

    private final String name;

    public ParameterExpression(String name) {
        this.name = name;
    }

    public ParameterExpression(String name, ParameterValue value) {
        super(value);
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public boolean isUnbound() {
        // Setting a null value makes the parameter unbound again.
        return this.getValue() == null;
    }

    @Override
    public void setValue(ParameterValue value) {
        super.setValue(value);
    }
}
