package GalsaLia;

/**
 * The URL parameter names whose values logs hide: the built-in ones, and those the
 * GalsaLia.sensitiveParams system property lists (comma-separated).
 */
final class SensitiveParams {

    private SensitiveParams() {
    }

    static String[] getDefaultNames() {
        // A new array on each call, so a caller may change it without affecting others.
        return new String[]{"access_token", "refresh_token", "id_token", "client_secret", "password", "api_key", "apikey"};
    }

    static String[] getCustomNames() {
        String names = System.getProperty("GalsaLia.sensitiveParams", "");
        // Blank gives no names. "a , b" gives ["a","b"], a trailing comma adds nothing, and a
        // leading comma adds an empty name.
        return names.isBlank() ? new String[0] : names.trim().split("\\s*,\\s*");
    }
}
