package GalsaLia;

import java.util.Locale;

/**
 * String, byte and encoding helpers shared by the provider classes.
 */
final class StringUtils {

  private StringUtils() {
  }

  /**
   * Returns the operating-system family: "Windows", "Mac" or "Unix"; any other system by its own
   * name.
   */
  static String osName() {
    String name = System.getProperty("os.name", "");
    String lower = name.toLowerCase(Locale.ROOT);
    if (lower.startsWith("windows")) {
      return "Windows";
    }
    if (lower.startsWith("mac") || lower.startsWith("darwin")) {
      return "Mac";
    }
    if (lower.contains("nux") || lower.contains("nix") || lower.contains("bsd") || lower.contains("sunos")
        || lower.contains("aix") || lower.contains("hp-ux")) {
      return "Unix";
    }
    return name;
  }

  /**
   * True when text holds part; false when either is null.
   */
  static boolean contains(String text, String part) {
    return text != null && part != null && text.contains(part);
  }
}
