package GalsaLia;

import java.util.TimeZone;

/**
 * How a statement's parameter values are written as text: the time zone of their dates.
 */
public class ParameterContext {

    final TimeZone timeZone;

    public ParameterContext(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
