package GalsaLia;

/**
 * A named field of a statement, with its alias and, in an UPDATE's SET list or an INSERT, the
 * expression assigned to it.
 */
public class FieldExpression extends Expression {

    private final String name;
    private final String alias;
    private final Expression valueExpression;

    /**
     * The name must not be null for matches.
     */
    public FieldExpression(String name, String alias, Expression valueExpression) {
        this.name = name;
        this.alias = alias;
        this.valueExpression = valueExpression;
    }

    /**
     * True when the field is the named attribute, compared without case.
     */
    public boolean matches(String attribute) {
        // A null attribute gives false.
        return this.name.equalsIgnoreCase(attribute);
    }

    public String getName() {
        return this.name;
    }

    /**
     * The alias, or the name when the field has none.
     */
    public String getAlias() {
        return StringUtils.orDefault(this.alias, this.name);
    }

    public Expression getValueExpression() {
        return this.valueExpression;
    }
}
