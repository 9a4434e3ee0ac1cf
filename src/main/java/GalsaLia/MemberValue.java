package GalsaLia;

import java.util.List;

/**
 * A value handed to a script member: its kind and its text, or its list of texts.
 */
public class MemberValue {

    /**
     * UNKNOWN until setKind is called.
     */
    private RsbUtil.ValueKind kind = RsbUtil.ValueKind.UNKNOWN;
    private String value;
    private List values;

    public void setKind(RsbUtil.ValueKind kind) {
        this.kind = kind;
    }

    public RsbUtil.ValueKind getKind() {
        return this.kind;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public void setValues(List values) {
        // Stored as given, not copied. Either value or values carries the text, depending on the
        // kind.
        this.values = values;
    }

    public List getValues() {
        return this.values;
    }
}
