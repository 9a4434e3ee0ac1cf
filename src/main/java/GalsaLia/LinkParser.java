package GalsaLia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * What the JSON and XML link parsers share: the paths whose nodes become rows, the rules that
 * map values to columns, the body, and whether a body without rows is an error (strict).
 */
abstract class LinkParser {

    protected final ODataSettings settings;
    /**
     * Off by default, so a body without rows is accepted.
     */
    protected boolean strict = false;
    /**
     * Rule keys are full paths such as /json/value/url; each value is the column it fills.
     */
    protected Hashtable rules = new Hashtable();
    protected List paths = new ArrayList();
    protected String contentType;
    protected String body;

    protected LinkParser(ODataSettings settings) {
        this.settings = settings;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setRules(Hashtable rules) {
        // Stored as given, not copied.
        this.rules = rules;
    }

    public void setPaths(ArrayList paths) {
        // Stored as given, not copied.
        this.paths = paths;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public abstract void parse() throws ODataException;

    /**
     * Ends the parse: with strict, no rows is an error.
     */
    protected void finish(int rows) throws ODataException {
        // rows is the total over all paths, so one row anywhere is enough.
        if (this.strict && rows == 0) {
            throw new ODataException("InvalidResponse", "The " + this.contentType + " links response holds no links.");
        }
    }
}
