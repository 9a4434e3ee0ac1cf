package GalsaLia;

import java.util.Locale;
import java.util.TimeZone;

/**
 * How a statement's parameter values are read: the locale and time zone of their text.
 */
public class ParameterContext {

    final Locale locale;
    final TimeZone timeZone;

    public ParameterContext(Locale locale, TimeZone timeZone) {
        this.locale = locale;
        this.timeZone = timeZone;
    }
}
