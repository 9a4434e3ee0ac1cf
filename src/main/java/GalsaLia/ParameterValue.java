package GalsaLia;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A typed literal or parameter value: the value with its java.sql.Types code.
 */
public class ParameterValue {

    private final Object value;
    private final int sqlType;

    public ParameterValue(Object value, int sqlType, ParameterContext context) {
        this.value = value;
        this.sqlType = sqlType;
    }

    /**
     * NULL for a null value, else the kind of its SQL type.
     */
    public LiteralType getType() {
        return this.value == null ? LiteralType.NULL : RsbUtil.sqlTypeToKind(this.sqlType);
    }

    /**
     * The value as text, or defaultText for a null value. Dates are written as ISO 8601.
     */
    public String getText(String defaultText) {
        if (this.value == null) {
            return defaultText;
        }
        if (this.value instanceof Date) {
            // Written in the JVM's default time zone, to the second, with no fraction and no
            // offset. A new formatter is made on each call, so no SimpleDateFormat instance is
            // shared between threads.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format((Date) this.value);
        }
        if (this.value instanceof BigDecimal) {
            // toPlainString never uses exponent notation, so new BigDecimal("1E+3") is written
            // 1000.
            return ((BigDecimal) this.value).toPlainString();
        }
        return this.value.toString();
    }

    /**
     * The value as text with numbers written for the locale, without grouping.
     */
    public String getLocalizedText(String defaultText, Locale locale) {
        // A BigDecimal keeps its plain text through getText. Other numbers get up to ten fraction
        // digits, with trailing zeros dropped: 1234.5 with Locale.GERMANY gives 1234,5.
        if (this.value instanceof Number && !(this.value instanceof BigDecimal)) {
            DecimalFormat format = new DecimalFormat("0.##########", DecimalFormatSymbols.getInstance(locale));
            return format.format(this.value);
        }
        return this.getText(defaultText);
    }

    /**
     * The value as an SQL literal: NULL, a number or boolean as it is, anything else quoted.
     */
    public String toSql() {
        LiteralType type = this.getType();
        if (type == LiteralType.NULL) {
            return "NULL";
        }
        if (type == LiteralType.NUMBER || type == LiteralType.BOOLEAN) {
            return this.getText("");
        }
        // Quotes inside the text are doubled, so it's becomes 'it''s'.
        return "'" + this.getText("").replace("'", "''") + "'";
    }
}
