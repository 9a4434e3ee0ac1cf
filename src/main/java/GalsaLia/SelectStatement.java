/*
 * Bundles a query with the maximum row count, the starting offset and a flags value, all fixed
 * when it is built. The parameter bindings are held as an untyped object and can be set later.
 */
package GalsaLia;

/**
 * A SELECT to run: the query with its row limit, offset, flags and parameter bindings.
 */
public class SelectStatement {

    private final SqlQuery query;
    private final int maxRows;
    private final int offset;
    private final int flags;
    /**
     * The only field that is not final; it is null until setBindings is called.
     */
    private Object bindings;

    public SelectStatement(SqlQuery query, int maxRows, int offset, int flags) {
        this.query = query;
        this.maxRows = maxRows;
        this.offset = offset;
        this.flags = flags;
    }

    public SqlQuery getQuery() {
        return this.query;
    }

    public int getMaxRows() {
        return this.maxRows;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getFlags() {
        return this.flags;
    }

    public Object getBindings() {
        return this.bindings;
    }

    public void setBindings(Object bindings) {
        this.bindings = bindings;
    }
}
