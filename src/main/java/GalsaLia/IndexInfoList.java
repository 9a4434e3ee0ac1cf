package GalsaLia;

import java.util.ArrayList;
import java.util.List;

/**
 * Index columns as a lookup collects them.
 */
public class IndexInfoList {

    private final List<IndexInfo> items = new ArrayList<>();

    public void add(IndexInfo info) {
        this.items.add(info);
    }

    public IndexInfo[] toArray() {
        // A new array in the order the items were added.
        return this.items.toArray(new IndexInfo[0]);
    }
}
