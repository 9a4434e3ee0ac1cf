package GalsaLia;

/**
 * A parsed SQL query: its text, statement node, selected columns and whether it orders its rows.
 */
public class SqlQuery implements Cloneable {

    private final String text;
    private final SqlNode statement;
    private Selection selection;
    private final boolean orderBy;

    public SqlQuery(String text, SqlNode statement, Selection selection, boolean orderBy) {
        this.text = text;
        this.statement = statement;
        this.selection = selection;
        this.orderBy = orderBy;
    }

    public String getText() {
        return this.text;
    }

    public SqlNode getStatement() {
        return this.statement;
    }

    /**
     * The SELECT list, or null when the query selects nothing.
     */
    public Selection getSelection() {
        return this.selection;
    }

    public boolean hasOrderBy() {
        return this.orderBy;
    }

    /**
     * A copy whose selection can be changed without touching this query.
     */
    @Override
    public Object clone() {
        try {
            // The field copy is shallow: the statement stays shared, and only the selection is
            // rebuilt below.
            SqlQuery copy = (SqlQuery) super.clone();
            if (this.selection != null) {
                NodeList<FieldExpression> columns = null;
                if (this.selection.columns != null) {
                    columns = new NodeList<>();
                    // A new list of the same FieldExpression objects: adding or removing columns
                    // on the copy leaves this query's list as it is, but the expressions stay
                    // shared.
                    columns.addAll(this.selection.columns);
                }
                // A null selection stays null in the copy; a null column list stays null.
                copy.selection = new Selection(this.selection.selectAll, columns);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since this class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The selected columns (FieldExpressions), or SELECT *.
     */
    public static class Selection {

        private final boolean selectAll;
        private NodeList<FieldExpression> columns;

        public Selection(boolean selectAll, NodeList<FieldExpression> columns) {
            this.selectAll = selectAll;
            this.columns = columns;
        }

        public boolean isSelectAll() {
            return this.selectAll;
        }

        public NodeList getColumns() {
            return this.columns;
        }

        /**
         * On a cloned query this replaces only the copy's list.
         */
        public void setColumns(NodeList columns) {
            this.columns = columns;
        }
    }
}
