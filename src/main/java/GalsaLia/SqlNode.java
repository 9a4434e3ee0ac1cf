package GalsaLia;

/**
 * A parsed statement or value node, with the parameters it holds; its text is its SQL.
 */
public class SqlNode {

    private final String sql;
    private final NodeList parameters;

    public SqlNode(String sql, NodeList parameters) {
        this.sql = sql;
        // A null list becomes an empty one, so getParameters never returns null.
        this.parameters = parameters == null ? new NodeList() : parameters;
    }

    public NodeList getParameters() {
        return this.parameters;
    }

    @Override
    public String toString() {
        return this.sql;
    }
}
