package GalsaLia;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * How values are written into insert and update bodies: the date and time formats (written as
 * .NET-style patterns such as yyyy-MM-dd'T'HH:mm:ss.fffzzz), the time zone dates are converted
 * to, and whether a value that does not fit its Edm type is an error (strict) or written as
 * given.
 */
public abstract class BodyFormat {

    private String contentType;
    private boolean strict = false;
    private String dateFormat;
    private String dateTimeFormat;
    private String timeFormat;
    private String dateTimeOffsetFormat;
    private String timeZone;

    /**
     * Starts with the ISO formats, so a subclass has usable formats without calling
     * configureFormats.
     */
    protected BodyFormat() {
        this.setDefaults(true);
    }

    /**
     * With true, the ISO 8601 formats of OData and no time zone conversion.
     */
    public void setDefaults(boolean defaults) {
        if (defaults) {
            // A null time zone means values keep their own offset.
            this.configureFormats("yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss", "HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssXXX", null);
        }
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /**
     * The content type the format writes; empty when the date formats are to be applied.
     */
    public String getContentType() {
        return this.contentType;
    }

    /**
     * The patterns are in .NET style and are translated in pattern(). A null timeZone means no
     * conversion.
     */
    public void configureFormats(String date, String dateTime, String time, String dateTimeOffset, String timeZone) {
        this.dateFormat = date;
        this.dateTimeFormat = dateTime;
        this.timeFormat = time;
        this.dateTimeOffsetFormat = dateTimeOffset;
        this.timeZone = timeZone;
    }

    /**
     * True when Edm.Int64 and Edm.Decimal values are written as JSON strings, as OData 2 and 3
     * do.
     */
    abstract boolean quotesLargeNumbers();

    /**
     * The value's text for its Edm type: dates re-written in the configured formats (and time
     * zone), numbers and booleans checked when strict.
     */
    String format(String edmType, String value) throws ODataException {
        // Null comes back as null, and an unknown Edm type returns the value unchanged.
        if (value == null || edmType == null) {
            return value;
        }
        try {
            switch (edmType) {
                case "Edm.Date":
                    // Only the first ten characters are read, so a date-time value keeps just its
                    // date part.
                    return LocalDate.parse(value.substring(0, Math.min(10, value.length()))).format(pattern(this.dateFormat));
                case "Edm.DateTime":
                    return this.local(value).format(pattern(this.dateTimeFormat));
                case "Edm.DateTimeOffset":
                    OffsetDateTime offset = this.offset(value);
                    return offset.format(pattern(this.dateTimeOffsetFormat));
                case "Edm.Time":
                case "Edm.TimeOfDay":
                    return LocalTime.parse(value).format(pattern(this.timeFormat));
                case "Edm.Int16":
                case "Edm.Int32":
                case "Edm.Int64":
                case "Edm.Byte":
                case "Edm.SByte":
                    // Every integer width is parsed as a long, which trims spaces and drops
                    // leading zeros: " 007" becomes 7.
                    return String.valueOf(Long.parseLong(value.trim()));
                case "Edm.Decimal":
                case "Edm.Double":
                case "Edm.Single":
                    // toPlainString avoids the exponent form and keeps the scale: 1E+3 becomes
                    // 1000, and 1.750 stays 1.750.
                    return new BigDecimal(value.trim()).toPlainString();
                case "Edm.Boolean":
                    return String.valueOf(StringUtils.toBoolean(value, false));
                default:
                    return value;
            }
        } catch (DateTimeParseException | NumberFormatException | ODataException e) {
            if (this.strict) {
                throw new InvalidRequestException("The value '" + value + "' is not a valid " + edmType + ".");
            }
            return value;
        }
    }

    /**
     * An offset date-time is tried first, then a plain date (ten characters, read as midnight),
     * then a date-time with a space or a T.
     */
    private LocalDateTime local(String value) {
        try {
            OffsetDateTime offset = OffsetDateTime.parse(value);
            return this.timeZone == null ? offset.toLocalDateTime() : offset.atZoneSameInstant(ZoneId.of(this.timeZone)).toLocalDateTime();
        } catch (DateTimeParseException e) {
            return value.length() == 10 ? LocalDate.parse(value).atStartOfDay() : LocalDateTime.parse(value.replace(' ', 'T'));
        }
    }

    private OffsetDateTime offset(String value) {
        OffsetDateTime parsed;
        try {
            parsed = OffsetDateTime.parse(value);
        } catch (DateTimeParseException e) {
            // A value without an offset is taken as UTC before any zone conversion.
            parsed = this.local(value).atOffset(ZoneOffset.UTC);
        }
        return this.timeZone == null ? parsed : parsed.atZoneSameInstant(ZoneId.of(this.timeZone)).toOffsetDateTime();
    }

    /**
     * A .NET-style pattern as a Java one: fractions (f) become S, zzz the offset.
     */
    private static DateTimeFormatter pattern(String netPattern) {
        // Order matters: fff is replaced before ff, so fff becomes SSS rather than SSf. zzz
        // becomes XXX, which writes an offset such as +02:00.
        return DateTimeFormatter.ofPattern(netPattern.replace("fff", "SSS").replace("ff", "SS").replace("zzz", "XXX"));
    }
}
