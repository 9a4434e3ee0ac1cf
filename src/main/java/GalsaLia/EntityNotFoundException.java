package GalsaLia;

/**
 * The addressed entity or resource does not exist (404, or a configured key-not-found status).
 */
public class EntityNotFoundException extends ODataException {

    public EntityNotFoundException(String message) {
        // The code is always "404", whatever status raised it.
        super("404", message);
    }
}
