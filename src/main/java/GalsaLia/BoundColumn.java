package GalsaLia;

/**
 * A named column value that statement parameters can be bound from.
 */
public class BoundColumn {

    private final String name;
    private final Object value;
    private final int sqlType;

    /**
     * The value is stored as given, with no check against sqlType.
     */
    public BoundColumn(String name, Object value, int sqlType) {
        this.name = name;
        this.value = value;
        this.sqlType = sqlType;
    }

    public String getName() {
        return this.name;
    }

    public Object getValue() {
        return this.value;
    }

    public int getSqlType() {
        return this.sqlType;
    }
}
