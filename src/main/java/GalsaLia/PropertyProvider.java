package GalsaLia;

/**
 * A connection-property catalogue: one flat table, 19 strings per property.
 */
interface PropertyProvider {

  /**
   * Returns the flat property table; its length is a multiple of 19.
   */
  String[] getProperties();
}
