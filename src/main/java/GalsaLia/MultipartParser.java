/*
 * Takes a Content-Type header line and a multipart body, set in any order, and splits the body
 * into parts when parse is called. The index accessors then read each part's header block and body
 * text. Parts are separated at the boundary found in the header line, and each part is split into
 * headers and body at its first blank CRLF line.
 */
package GalsaLia;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a multipart/mixed body ($batch responses) into its parts, each with its headers and
 * body. The boundary comes from the Content-Type header line; MaxParts=N limits the parts read
 * (-1 for all; 100 unless set).
 */
public class MultipartParser {

    private String contentType = "";
    private String body = "";
    /**
     * The default is 100. A negative value reads every part, and 0 reads none.
     */
    private int maxParts = 100;
    private final List<String[]> parts = new ArrayList<>();

    public void setContentType(String headerLine) {
        this.contentType = headerLine == null ? "" : headerLine;
    }

    public void setBody(String body) {
        this.body = body == null ? "" : body;
    }

    public void addOption(String option) throws ODataException {
        String[] pair = option.split("=", 2);
        if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("MaxParts")) {
            this.maxParts = StringUtils.toInteger(pair[1]);
        } else {
            throw new InvalidRequestException("Unknown multipart option: " + option);
        }
    }

    public void parse() throws ODataException {
        // Accepts a quoted or bare boundary, which ends at a quote, a semicolon or a line break.
        Matcher boundary = Pattern.compile("(?i)boundary=\"?([^\";\\r\\n]+)").matcher(this.contentType);
        if (!boundary.find()) {
            throw new InvalidRequestException("The multipart content type names no boundary: " + this.contentType);
        }
        // parse can be called again and replaces earlier parts, but a missing boundary throws
        // before this step, so the old parts then stay.
        this.parts.clear();
        // Each split removes the delimiter together with the line break before it. Piece 0 is the
        // preamble and is skipped, and a piece starting with "--" follows the closing delimiter.
        String[] pieces = this.body.split("(?:\\r?\\n)?--" + Pattern.quote(boundary.group(1)));
        for (int index = 1; index < pieces.length && (this.maxParts < 0 || this.parts.size() < this.maxParts); index++) {
            String piece = pieces[index];
            if (piece.startsWith("--")) {
                break;
            }
            piece = piece.replaceFirst("^\\r?\\n", "");
            // Only a CRLF blank line separates headers from body; a part written with bare LF
            // becomes all headers with an empty body.
            int end = piece.indexOf("\r\n\r\n");
            // The offset end + 4 skips both CRLF pairs.
            this.parts.add(end < 0 ? new String[]{piece, ""} : new String[]{piece.substring(0, end), piece.substring(end + 4)});
        }
    }

    public int partCount() {
        return this.parts.size();
    }

    public String getPartHeader(int index) {
        return this.parts.get(index)[0];
    }

    public String getPartBody(int index) {
        return this.parts.get(index)[1];
    }

    /**
     * The part's Content-Type header line, as setContentType takes it.
     */
    public String getPartContentType(int index) {
        for (String line : this.getPartHeader(index).split("\\r?\\n")) {
            // The header name is matched case-insensitively, and the whole line comes back, for
            // example "Content-Type: application/http".
            if (line.toLowerCase().startsWith("content-type:")) {
                return line;
            }
        }
        return "";
    }
}
