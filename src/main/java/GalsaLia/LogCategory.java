package GalsaLia;

import java.util.Locale;

/**
 * The category a log line belongs to, with the locale its arguments are formatted in and an
 * optional request-id prefix. The shared instances are never changed: withLocale and withPrefix
 * return derived copies.
 */
public class LogCategory {

    /**
     * The shared categories have no locale and no prefix. Derived copies never change them.
     */
    public static final LogCategory KERBEROS = new LogCategory("Kerberos", null, null);
    public static final LogCategory REQUEST = new LogCategory("Request", null, null);
    public static final LogCategory RESPONSE = new LogCategory("Response", null, null);
    public static final LogCategory PAGING = new LogCategory("Paging", null, null);
    public static final LogCategory QUERY_START = new LogCategory("QueryStart", null, null);
    public static final LogCategory QUERY_END = new LogCategory("QueryEnd", null, null);
    public static final LogCategory REPLICATION = new LogCategory("Replication", null, null);
    public static final LogCategory ENVIRONMENT = new LogCategory("Environment", null, null);

    private final String name;
    private final String locale;
    private final String prefix;

    private LogCategory(String name, String locale, String prefix) {
        this.name = name;
        this.locale = locale;
        this.prefix = prefix;
    }

    /**
     * A copy whose arguments are formatted for the locale ("de-DE", "en_US"); null keeps the
     * default locale.
     */
    public LogCategory withLocale(String locale) {
        return new LogCategory(this.name, locale, this.prefix);
    }

    /**
     * A copy that marks its lines with a request id.
     */
    public LogCategory withPrefix(String prefix) {
        return new LogCategory(this.name, this.locale, prefix);
    }

    Locale getLocale() {
        // '_' becomes '-' because forLanguageTag reads hyphens: "en_US" becomes "en-US". A null or
        // empty locale uses the JVM default.
        return StringUtils.isNullOrEmpty(this.locale) ? Locale.getDefault() : Locale.forLanguageTag(this.locale.replace('_', '-'));
    }

    /**
     * Writes the line header: the category, then the request id when there is one.
     */
    public void appendTo(StringBuilder builder) {
        // Gives "[Request] ", or "[Request] [Request 42] " with prefix "42".
        builder.append('[').append(this.name).append("] ");
        if (!StringUtils.isNullOrEmpty(this.prefix)) {
            builder.append("[Request ").append(this.prefix).append("] ");
        }
    }
}
