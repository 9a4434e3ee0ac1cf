package GalsaLia;

/**
 * Reads "Key=Value;Key2=Value2" strings entry by entry. A value in double or single quotes may
 * hold the separator and '='; a doubled quote inside stands for one. An entry without '=' is a
 * bare value when those are allowed, else a name with no value. The separator is ';' unless set.
 */
public class SettingsParser {

    private final String text;
    private int position = 0;
    private char separator = ';';
    private boolean allowBareValues = false;

    public SettingsParser(String text) {
        this.text = text == null ? "" : text;
    }

    public void setSeparator(char separator) {
        this.separator = separator;
    }

    public void setAllowBareValues(boolean allow) {
        this.allowBareValues = allow;
    }

    /**
     * The next entry, or null at the end.
     */
    public SettingPair next() throws ODataException {
        // Skips separators and blanks before an entry, so ";;a=1;" yields one entry and then null.
        while (this.position < this.text.length() && (this.text.charAt(this.position) == this.separator || Character.isWhitespace(this.text.charAt(this.position)))) {
            this.position++;
        }
        if (this.position >= this.text.length()) {
            return null;
        }
        // A name stops at '=' or the separator; the '=' itself is left for the check below.
        String name = this.part(true);
        if (this.position < this.text.length() && this.text.charAt(this.position) == '=') {
            this.position++;
            // Only the first '=' splits, since a value stops only at the separator: "a=b=c" gives
            // value "b=c".
            return new SettingPair(name, this.part(false), name);
        }
        // With no '=', the value is null; the name is null too when bare values are allowed.
        return new SettingPair(this.allowBareValues ? null : name, null, name);
    }

    /**
     * Reads a name (up to '=' or the separator) or a value (up to the separator), trimmed or
     * unquoted.
     */
    private String part(boolean isName) throws ODataException {
        while (this.position < this.text.length() && Character.isWhitespace(this.text.charAt(this.position))) {
            this.position++;
        }
        if (this.position < this.text.length() && (this.text.charAt(this.position) == '"' || this.text.charAt(this.position) == '\'')) {
            char quote = this.text.charAt(this.position++);
            StringBuilder builder = new StringBuilder();
            while (true) {
                if (this.position >= this.text.length()) {
                    // An opening quote without its closing quote is an error, not a value running
                    // to the end.
                    throw new ODataException("ConnectionString", "A quoted value is not closed: " + this.text);
                }
                char c = this.text.charAt(this.position++);
                if (c == quote) {
                    // A doubled quote adds one quote character and keeps reading; a single one
                    // ends the text.
                    if (this.position < this.text.length() && this.text.charAt(this.position) == quote) {
                        this.position++;
                    } else {
                        break;
                    }
                }
                builder.append(c);
            }
            // Text after the closing quote up to the separator (or '=' for a name) is dropped, so
            // 'a'b reads as a.
            while (this.position < this.text.length() && this.text.charAt(this.position) != this.separator && (!isName || this.text.charAt(this.position) != '=')) {
                this.position++;
            }
            return builder.toString();
        }
        int start = this.position;
        while (this.position < this.text.length() && this.text.charAt(this.position) != this.separator && (!isName || this.text.charAt(this.position) != '=')) {
            this.position++;
        }
        // Unquoted text is trimmed; "a=;" gives an empty value, not null.
        return this.text.substring(start, this.position).trim();
    }
}
