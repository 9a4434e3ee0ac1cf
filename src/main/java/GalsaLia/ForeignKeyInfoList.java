/*
 * Collects foreign-key parts in the order added, duplicates and nulls included.
 */
package GalsaLia;

import java.util.ArrayList;
import java.util.List;

/**
 * Foreign-key parts as a lookup collects them.
 */
public class ForeignKeyInfoList {

    private final List<ForeignKeyInfo> items = new ArrayList<>();

    public void add(ForeignKeyInfo info) {
        this.items.add(info);
    }

    /**
     * Returns a new array, so changing it leaves the list untouched.
     */
    public ForeignKeyInfo[] toArray() {
        return this.items.toArray(new ForeignKeyInfo[0]);
    }
}
