/*
 * Checks every PropertyProvider table. Each provider returns a flat String array made of whole
 * 19-field rows, with field 0 as the property name, repeated in field 15, and unique within the
 * table. It also checks that two defaults in ODataProperties change with the operating system
 * family.
 */
package GalsaLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.junit.jupiter.api.Test;

class PropertyProviderTest {

  /**
   * Every provider under test; a new table must be added here to be checked.
   */
  private static final List<PropertyProvider> TABLES = List.of(
      new ConnectionProperties(), new ConnectionPropertyDescriptors(), new ODataConnectionProperties(),
      new ODataConnectionProperties2(), new ODataConnectionProperties3(), new ODataConnectionProperties4(),
      new ODataConnectionProperties5(), new ODataConnectionProperties6(), new ODataConnectionProperties7(),
      new ODataConnectionProperties8(), new ODataConnectionSettings(), new ODataProperties());

  @Test
  void everyTableHoldsWholeRowsWithUniqueNames() {
    for (PropertyProvider table : TABLES) {
      String[] rows = table.getProperties();
      String name = table.getClass().getSimpleName();
      assertTrue(rows.length > 0, name);
      // A length that is not a multiple of 19 means a row has a missing or extra field.
      assertEquals(0, rows.length % 19, name + " length " + rows.length);
      Set<String> seen = new HashSet<>();
      for (int i = 0; i < rows.length; i += 19) {
        // Field 15 must repeat the name in field 0, so a row shifted by one field fails here.
        assertEquals(rows[i], rows[i + 15], name + " row " + i / 19);
        assertTrue(seen.add(rows[i]), name + " repeats " + rows[i]);
      }
    }
  }

  @Test
  void odataPropertiesDefaultsFollowTheOsFamily() {
    // Locale.ROOT keeps the lower-casing independent of the default locale, so the prefix checks
    // work under any locale.
    String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
    boolean windows = os.startsWith("windows");
    boolean mac = os.startsWith("mac");
    String[] rows = new ODataProperties().getProperties();
    assertEquals(windows ? "registry://%DSN%" : "%APPDATA%/Acme/OData Data Provider/OAuthSettings.txt",
        defaultOf(rows, "OAuthSettingsLocation"));
    assertEquals(windows || mac ? "True" : "False", defaultOf(rows, "ProxyAutoDetect"));
  }

  /**
   * Returns field 3 of the first row named property, which holds its default; a missing property
   * fails with an AssertionError that names it.
   */
  private static String defaultOf(String[] rows, String property) {
    for (int i = 0; i < rows.length; i += 19) {
      if (rows[i].equals(property)) {
        return rows[i + 3];
      }
    }
    throw new AssertionError(property + " missing");
  }
}
