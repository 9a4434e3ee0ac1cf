package GalsaLia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.http.impl.EnglishReasonPhraseCatalog;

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
    // Matching uses the lower-cased name; an unrecognised system is returned in its original case.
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

  /**
   * True for null or "".
   */
  static boolean isNullOrEmpty(String value) {
    return value == null || value.isEmpty();
  }

  /**
   * Case-insensitive equality; null equals only null.
   */
  static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  static boolean startsWith(String text, String prefix, boolean ignoreCase) {
    // A prefix longer than the text makes regionMatches return false rather than throw.
    return text != null && prefix != null && text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
  }

  /**
   * The message of an exception, or its class name when it has none.
   */
  static String messageOf(Exception e) {
    if (e == null) {
      return "";
    }
    return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
  }

  static String stackTrace(Exception e) {
    StringWriter writer = new StringWriter();
    e.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  /**
   * The value, or the default when the value is null or "".
   */
  static String orDefault(String value, String defaultValue) {
    return isNullOrEmpty(value) ? defaultValue : value;
  }

  /**
   * Null, blank, non-numeric and out-of-range text all give the default, since trim on null and
   * parseInt both throw RuntimeExceptions.
   */
  static int parseIntOr(String value, int defaultValue) {
    try {
      return Integer.parseInt(value.trim());
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  /**
   * Splits on every occurrence of the separator; empty pieces are kept. Null gives no pieces.
   */
  static String[] split(String text, String separator) {
    if (text == null) {
      return new String[0];
    }
    List<String> parts = new ArrayList<>();
    int start = 0;
    int index;
    // The separator is matched literally, not as a regex: "a,,b" on "," gives "a", "" and "b".
    while ((index = text.indexOf(separator, start)) >= 0) {
      parts.add(text.substring(start, index));
      start = index + separator.length();
    }
    // The piece after the last separator is always added, so "a," gives "a" and "", and "" gives
    // one empty piece.
    parts.add(text.substring(start));
    return parts.toArray(new String[0]);
  }

  static String base64Encode(byte[] data) throws InvalidRequestException {
    if (data == null) {
      throw new InvalidRequestException("No data to encode.");
    }
    return Base64.getEncoder().encodeToString(data);
  }

  /**
   * Base64 bytes of the data; with lineBreaks the text is wrapped at 76 characters.
   */
  static byte[] encodeBase64(byte[] data, boolean lineBreaks) {
    // MIME lines end with CRLF, with no break after the last line.
    return lineBreaks ? Base64.getMimeEncoder().encode(data) : Base64.getEncoder().encode(data);
  }

  static String decode(byte[] data, String charset) throws ODataException {
    try {
      // The charset is looked up by name; an unknown name becomes InvalidRequestException.
      return new String(data, orDefault(charset, "utf-8"));
    } catch (UnsupportedEncodingException e) {
      throw new InvalidRequestException(e);
    }
  }

  /**
   * UTF-8 text of a byte range, for logs.
   */
  static String toText(byte[] data, int offset, int length) {
    return new String(data, offset, length, StandardCharsets.UTF_8);
  }

  static byte[] toByteArray(String text) throws ODataException {
    if (text == null) {
      throw new InvalidRequestException("No text to encode.");
    }
    return text.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * The text in the charset (UTF-8 when none is given); null stays null.
   */
  static byte[] toBytes(String text, String charset) throws ODataException {
    if (text == null) {
      return null;
    }
    try {
      return text.getBytes(orDefault(charset, "utf-8"));
    } catch (UnsupportedEncodingException e) {
      throw new InvalidRequestException(e);
    }
  }

  static byte[] readFully(InputStream stream) throws ODataException {
    // The stream is closed here, on success or failure, so callers must not reuse it.
    try (InputStream in = stream) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toByteArray();
    } catch (IOException e) {
      throw new InvalidRequestException(e);
    }
  }

  /**
   * Writes the value into length bytes at offset, least significant byte first.
   */
  static void writeLong(long value, byte[] target, int offset, int length) {
    for (int index = 0; index < length; index++) {
      // Value 0x0102 with length 3 writes 02 01 00; bytes above length are dropped.
      target[offset + index] = (byte) (value >>> (8 * index));
    }
  }

  /**
   * Header text with one header a line, CRLF line ends and no trailing blank lines.
   */
  static String normalizeHeaders(String headers) {
    if (headers == null) {
      return "";
    }
    // CRLF is replaced first so it counts as one line end, not two; a lone CR also ends a line.
    String[] lines = headers.replace("\r\n", "\n").replace('\r', '\n').split("\n");
    StringBuilder builder = new StringBuilder();
    for (String line : lines) {
      // Blank lines are dropped anywhere, not only at the end, and every kept line is trimmed.
      if (!line.trim().isEmpty()) {
        if (builder.length() > 0) {
          builder.append("\r\n");
        }
        builder.append(line.trim());
      }
    }
    return builder.toString();
  }

  /**
   * Masks the values of the sensitive keys in text. In a URL or header text (isBody false) these
   * are query or form parameters (key=value) and header lines (Key: value); in a body they are
   * form parameters and JSON or XML values. The context (a URL or content type) names where the
   * text comes from and does not change the rules.
   */
  static String redact(ArrayList keys, String text, String context, boolean isBody) {
    if (keys == null || isNullOrEmpty(text)) {
      return text;
    }
    String result = text;
    for (Object item : keys) {
      // Null and blank keys are skipped; Pattern.quote makes regex characters in a key match
      // literally.
      String key = item == null ? "" : item.toString().trim();
      if (key.isEmpty()) {
        continue;
      }
      String quoted = Pattern.quote(key);
      // The lookbehind stops key "key" from matching inside "apikey=" or "x-key="; the value ends
      // at '&', whitespace or a double quote.
      result = replaceGroup(result, "(?i)(?<![\\w-])(" + quoted + "=)([^&\\s\"]*)");
      if (isBody) {
        // The quotes go with the value, so "pw": "x" becomes "pw": [REDACTED]; a bare value ends
        // at ',', '}' or whitespace.
        result = replaceGroup(result, "(?i)(\"" + quoted + "\"\\s*:\\s*)(\"[^\"]*\"|[^,}\\s]+)");
        // Element text is masked up to the next '<'.
        result = replaceGroup(result, "(?i)(<" + quoted + ">)([^<]*)");
      } else {
        // Multiline mode anchors each header line; the value stops at the line end, so the line
        // break stays.
        result = replaceGroup(result, "(?im)(^" + quoted + ":[ \\t]*)(.*?)(?=\\r?$)");
      }
    }
    return result;
  }

  private static String replaceGroup(String text, String regex) {
    Matcher matcher = Pattern.compile(regex).matcher(text);
    StringBuilder builder = new StringBuilder();
    while (matcher.find()) {
      // quoteReplacement keeps '$' and '\' in the kept prefix from being read as group references;
      // only the value group is replaced.
      matcher.appendReplacement(builder, Matcher.quoteReplacement(matcher.group(1) + "[REDACTED]"));
    }
    matcher.appendTail(builder);
    return builder.toString();
  }

  /**
   * Replaces every character of the value that is not in keep with the mask text.
   */
  static String mask(String value, String keep, String with) {
    if (value == null) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    for (char c : value.toCharArray()) {
      // mask("12-34", "-", "*") gives "**-**"; a null keep masks every character.
      builder.append(keep != null && keep.indexOf(c) >= 0 ? String.valueOf(c) : with);
    }
    return builder.toString();
  }

  /**
   * The reason phrase of an HTTP status, such as "Not Found"; "" when the code has none.
   */
  static String statusName(int code) {
    // Codes outside 100 to 599 skip the lookup; an unlisted code inside the range gets null from
    // the catalog, which becomes "".
    String reason = code >= 100 && code < 600 ? EnglishReasonPhraseCatalog.INSTANCE.getReason(code, Locale.ENGLISH) : null;
    return reason == null ? "" : reason;
  }

  /** The client certificate store types, in the order of their codes. */
  private static final String[] CERT_TYPES = {"USER", "MACHINE", "PFXFILE", "PFXBLOB", "JKSFILE", "JKSBLOB",
      "PEMKEY_FILE", "PEMKEY_BLOB", "PUBLIC_KEY_FILE", "PUBLIC_KEY_BLOB", "SSHPUBLIC_KEY_FILE", "SSHPUBLIC_KEY_BLOB",
      "P7BFILE", "PPKFILE", "XMLFILE", "XMLBLOB"};

  /**
   * The code of a client certificate store type name; USER (0) when none is given, -1 when the
   * name is unknown.
   */
  static int toCertType(String name) {
    if (isNullOrEmpty(name)) {
      return 0;
    }
    // The code is the index in CERT_TYPES (PFXFILE is 2), so reordering that array changes every
    // code.
    for (int index = 0; index < CERT_TYPES.length; index++) {
      if (CERT_TYPES[index].equalsIgnoreCase(name.trim())) {
        return index;
      }
    }
    return -1;
  }

  static boolean fileExists(String path) {
    return !isNullOrEmpty(path) && new File(path).isFile();
  }

  /**
   * True when the provider runs its own test mode, which the "GalsaLia.testmode" system property
   * turns on.
   */
  static boolean isTestMode() {
    return Boolean.getBoolean("GalsaLia.testmode");
  }

  /**
   * Form and query-string encoding (spaces as '+'), UTF-8; null gives "".
   */
  static String urlEncode(String value) {
    return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  /**
   * URL encoding with spaces as %20 instead of '+'.
   */
  static String urlEncodeStrict(String value) {
    // Encoding turns a literal '+' into %2B first, so this replace touches only spaces: "a b+c"
    // gives "a%20b%2Bc".
    return urlEncode(value).replace("+", "%20");
  }

  /**
   * True when text holds part; ignoreCase compares without case.
   */
  static boolean contains(String text, String part, boolean ignoreCase) {
    if (text == null || part == null) {
      return false;
    }
    // Both sides are lower-cased with Locale.ROOT, so the result does not depend on the default
    // locale.
    return ignoreCase ? text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT)) : text.contains(part);
  }

  /**
   * True when a from offsetA and b from offsetB are the same text, compared without case.
   */
  static boolean regionEquals(String a, int offsetA, String b, int offsetB) {
    // The remaining lengths must match, so this is whole-suffix equality, not a prefix test:
    // ("xAbc", 1, "abc", 0) is true.
    return a != null && b != null && a.length() - offsetA == b.length() - offsetB
        && a.regionMatches(true, offsetA, b, offsetB, a.length() - offsetA);
  }

  static String getErrorMessage(Exception e) {
    return messageOf(e);
  }

  static String defaultIfEmpty(String value, String defaultValue) {
    return orDefault(value, defaultValue);
  }

  /**
   * true/yes/y/1 and false/no/n/0, without case; the default when empty; an error otherwise.
   */
  static boolean toBoolean(String value, boolean defaultValue) throws ODataException {
    if (isNullOrEmpty(value) || value.isBlank()) {
      return defaultValue;
    }
    // Trimmed and lower-cased first, so " Yes " is true.
    switch (value.trim().toLowerCase(Locale.ROOT)) {
      case "true":
      case "yes":
      case "y":
      case "1":
        return true;
      case "false":
      case "no":
      case "n":
      case "0":
        return false;
      default:
        throw new ODataException("InvalidValue", "The value '" + value + "' is not a valid boolean.");
    }
  }

  static boolean parseFlag(String value, boolean defaultValue) throws ODataException {
    return toBoolean(value, defaultValue);
  }

  /**
   * The number, or the default when empty; an error when it is no number.
   */
  static int toInt(String value, int defaultValue) throws ODataException {
    // Blank text gives the default; toInteger trims, so " 42 " is 42.
    return isNullOrEmpty(value) || value.isBlank() ? defaultValue : toInteger(value);
  }

  static int toInteger(String value) throws ODataException {
    try {
      return Integer.parseInt(value.trim());
    } catch (RuntimeException e) {
      throw new ODataException("InvalidValue", "The value '" + value + "' is not a valid integer.", e);
    }
  }

  /**
   * Replaces every occurrence of find; null text stays null.
   */
  static String replace(String text, String find, String with) {
    return text == null ? null : text.replace(find, with);
  }

  static String[] splitOn(String text, char separator) {
    return split(text, String.valueOf(separator));
  }

  /**
   * The pieces between the separators, trimmed when asked, without empty ones; null for null.
   */
  static String[] tokenize(String text, boolean trim, String separator) {
    if (text == null) {
      return null;
    }
    List<String> pieces = new ArrayList<>();
    // Empty pieces are removed after trimming, so with trim on, " , a" yields only "a".
    for (String piece : split(text, separator)) {
      String value = trim ? piece.trim() : piece;
      if (!value.isEmpty()) {
        pieces.add(value);
      }
    }
    return pieces.toArray(new String[0]);
  }

  /**
   * A comma-separated list, trimmed when asked, without empty entries.
   */
  static String[] splitList(String text, boolean trim) {
    return tokenize(text, trim, ",");
  }

  static String join(String separator, String[] values) {
    return values == null ? "" : String.join(separator, values);
  }

  /**
   * The position of the value (compared without case), or -1.
   */
  static int indexOf(String[] values, String value) {
    for (int index = 0; values != null && index < values.length; index++) {
      if (equalsIgnoreCase(values[index], value)) {
        return index;
      }
    }
    return -1;
  }

  /**
   * The keys in sorted order.
   */
  static List<String> getKeys(Hashtable<String, Integer> table) {
    List<String> keys = new ArrayList<>(table.keySet());
    // Natural String order is case-sensitive: "Zeta" sorts before "alpha".
    Collections.sort(keys);
    return keys;
  }

  static List<String> listOf(Enumeration values) {
    List<String> list = new ArrayList<>();
    while (values.hasMoreElements()) {
      list.add(String.valueOf(values.nextElement()));
    }
    return list;
  }

  /**
   * A name made safe as one XML name: each character that may not stand there is written as
   * _xHHHH_ (its UTF-16 code), as is an underscore that would read as such a code.
   */
  static String encodeName(String name) {
    if (isNullOrEmpty(name)) {
      return name;
    }
    StringBuilder builder = new StringBuilder();
    for (int index = 0; index < name.length(); index++) {
      char c = name.charAt(index);
      // The first character may only be a letter or '_'; later ones may also be digits, '-' or
      // '.'.
      boolean valid = index == 0 ? Character.isLetter(c) || c == '_' : Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
      // An underscore already shaped like a code is encoded too: "_x0041_" becomes
      // "_x005F_x0041_", so it cannot be read as a code.
      if (c == '_' && name.startsWith("_x", index) && name.length() > index + 6 && name.charAt(index + 6) == '_') {
        valid = false;
      }
      // %04X gives four upper-case hex digits of the char: a space becomes _x0020_, and a
      // character outside the BMP is written as its two surrogates.
      builder.append(valid ? String.valueOf(c) : String.format("_x%04X_", (int) c));
    }
    return builder.toString();
  }

  /**
   * Escapes &amp;, &lt; and &gt;, and apostrophes and quotes when asked.
   */
  static String escape(String text, boolean apostrophes, boolean quotes) {
    if (text == null) {
      return null;
    }
    // '&' is replaced first so the entities added next are not escaped a second time.
    String result = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    if (quotes) {
      result = result.replace("\"", "&quot;");
    }
    return apostrophes ? result.replace("'", "&apos;") : result;
  }

  static String escapeXml(String text) {
    return escape(text, true, true);
  }

  /**
   * The key in lower case, for lookups that ignore case.
   */
  static String normalizeKey(String key) {
    return key == null ? null : key.toLowerCase(Locale.ROOT);
  }

  /**
   * At most 200 characters of the text, marked with "..." when cut.
   */
  static String truncateForLog(String text) {
    return text == null || text.length() <= 200 ? text : text.substring(0, 200) + "...";
  }

  static boolean isEmpty(String value) {
    return isNullOrEmpty(value);
  }

  static boolean containsText(String text, String part, boolean ignoreCase) {
    return contains(text, part, ignoreCase);
  }

  /**
   * The message of an exception, the text of any other value, "" for null.
   */
  static String textOf(Object value) {
    if (value == null) {
      return "";
    }
    return value instanceof Exception ? messageOf((Exception) value) : value.toString();
  }

  /**
   * The boolean, or the default when empty or not a boolean.
   */
  static boolean parseBoolean(String value, boolean defaultValue) {
    try {
      return toBoolean(value, defaultValue);
    } catch (ODataException e) {
      return defaultValue;
    }
  }

  static int parseInt(String value, int defaultValue) {
    return parseIntOr(value, defaultValue);
  }

  static long parseLong(String value, long defaultValue) {
    try {
      return Long.parseLong(value.trim());
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  static double parseDouble(String value, double defaultValue, Locale locale) {
    try {
      // The locale sets the separators, so "1,5" is 1.5 in a comma-decimal locale; parsing stops
      // at the first unusable character, so "1.5x" gives 1.5.
      return NumberFormat.getInstance(locale).parse(value.trim()).doubleValue();
    } catch (ParseException | RuntimeException e) {
      return defaultValue;
    }
  }

  static String replaceText(String text, String find, String with) {
    return replace(text, find, with);
  }

  /**
   * The pieces between the separators, trimmed when asked.
   */
  static String[] splitToArray(String text, boolean trim, char separator) {
    // Empty pieces are kept here; null text gives an empty array.
    String[] pieces = splitOn(text, separator);
    for (int index = 0; trim && index < pieces.length; index++) {
      pieces[index] = pieces[index].trim();
    }
    return pieces;
  }

  /**
   * The pieces between the separators, trimmed when asked, without empty ones when asked.
   */
  static String[] splitToArray(String text, boolean trim, String separator, boolean skipEmpty) {
    // Without skipEmpty only the first character of separator is used.
    return skipEmpty ? tokenize(text, trim, separator) : splitToArray(text, trim, separator.charAt(0));
  }

  /**
   * Percent-encoding of a URL query value or path segment (spaces as %20).
   */
  static String encodeUrl(String value) {
    return urlEncodeStrict(value);
  }

  static String bytesToString(byte[] data, int offset, int length) {
    return toText(data, offset, length);
  }

  /**
   * Copies the HTTP settings of the agent that OAuth requests need into the connection info:
   * its user agent, timeout, proxy and accepted server certificate. With overwrite false, set
   * values stay.
   */
  static void applyConnectionSetting(HttpConfig agent, ConnectionInfo info, boolean overwrite) throws ODataException {
    // The timeout is always some number as text, so it is copied whenever overwrite is true or the
    // property is unset.
    String[][] settings = {{"UserAgent", agent.getUserAgent()}, {"timeout", String.valueOf(agent.getTimeout())},
        {"proxy_server", agent.getProxyServer()}, {"SSLCert", agent.getSslCertOptions()}};
    for (String[] setting : settings) {
      // Empty agent values never overwrite; with overwrite false only unset or empty properties
      // are filled.
      if (!isNullOrEmpty(setting[1]) && (overwrite || isNullOrEmpty(info.getProperty(setting[0])))) {
        info.setProperty(setting[0], setting[1]);
      }
    }
  }
}
