package GalsaLia;

/**
 * A parameter of a stored procedure (an OData function or action): its name, SQL type and
 * whether it is required.
 */
public class ProcedureParameter {

    private final String procedure;
    private final String name;
    private final int sqlType;
    /**
     * PersistentStore sets this to true for a parameter that is not nullable in the metadata.
     */
    private final boolean required;

    public ProcedureParameter(String procedure, String name, int sqlType, boolean required) {
        this.procedure = procedure;
        this.name = name;
        this.sqlType = sqlType;
        this.required = required;
    }
}
