package GalsaLia;

import java.util.ArrayList;

/**
 * The columns of a row that parameters can be bound from; an entry may be null.
 */
public class BoundColumnList extends ArrayList<BoundColumn> {
}
