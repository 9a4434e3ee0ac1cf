package GalsaLia;

/**
 * The body format of OData 2 and 3 (Atom, and verbose JSON where Int64 and Decimal are strings).
 */
public class AtomBodyFormat extends BodyFormat {

    /**
     * Verbose JSON of OData 2 and 3 writes Int64 and Decimal as strings.
     */
    @Override
    boolean quotesLargeNumbers() {
        return true;
    }
}
