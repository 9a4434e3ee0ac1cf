package GalsaLia;

/**
 * The context of one operation: its attributes (such as "connection") and its indexed inputs.
 */
public interface ServiceConfig {

    Object getAttribute(String name) throws ODataException;

    /**
     * How many values the indexed input has.
     */
    int getCount(String name) throws ODataException;

    /**
     * How many values an input has is given by getCount.
     */
    String getValue(String name, int index) throws ODataException;
}
