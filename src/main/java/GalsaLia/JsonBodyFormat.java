package GalsaLia;

/**
 * The body format of OData 4 (JSON, where every number is a JSON number).
 */
public class JsonBodyFormat extends BodyFormat {

    @Override
    boolean quotesLargeNumbers() {
        return false;
    }
}
