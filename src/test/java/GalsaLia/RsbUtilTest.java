/*
 * Unit tests for the static helpers in RsbUtil: connection string parsing, copying options into
 * ConnectionInfo, HTTP configuration, condition-tree walking, parameter binding, script XML,
 * foreign keys, replication check columns, query strings, flags, digests and session values. Small
 * factories build expression nodes, and one test runs a local HttpServer so a built HttpConfig can
 * make real requests.
 */
package GalsaLia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.Hashtable;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.Test;

class RsbUtilTest {

    static ParameterValue value(Object value, int type) {
        return new ParameterValue(value, type, null);
    }

    static Expression literal(String text) {
        return new Expression(value(text, Types.VARCHAR));
    }

    static ComparisonExpression compare(String column, ComparisonOperator op, Expression right) {
        return new ComparisonExpression(new ColumnExpression(column), op, right);
    }

    @Test
    void parsesConnectionStrings() throws Exception {
        // Password is double-quoted, so its semicolons and equals signs do not split it and the
        // doubled quotes collapse to single ones; the single-quoted Other is kept whole.
        Hashtable plain = RsbUtil.parseSettings("Url=http://h/svc;User=ann;Password=\"p;w=\"\"x\"\"\";Other='Timeout=5;User=bob'");
        assertEquals("http://h/svc", plain.get("Url"));
        assertEquals("p;w=\"x\"", plain.get("Password"));
        assertEquals("Timeout=5;User=bob", plain.get("Other"));

        // With expansion on, the pairs inside Other's single quotes are lifted to the top level
        // and Other itself is dropped. The nested User wins over both top-level ones, including
        // the User that comes after it.
        Hashtable expanded = RsbUtil.parseSettingsExpanding("User=ann;Other='Timeout=5;User=bob';User=carl", true);
        assertEquals("5", expanded.get("Timeout"));
        assertEquals("bob", expanded.get("User"));
        assertNull(expanded.get("Other"));
    }

    @Test
    void copiesConnectionOptionsIntoConnectionInfo() throws Exception {
        // The Java escapes leave a literal backslash-r-backslash-n between headers. Cookies are
        // numbered by position, so the malformed middle cookie uses slot 2 but leaves it empty,
        // and a value is split at its first equals sign, giving "x=y".
        PersistentStore store = new PersistentStore("cookies='a=1; broken; b=x=y';customheaders='X-One: 1\\r\\nX-Two:2\\r\\n:bad\\r\\nX-Empty:';"
            + "FirewallType=none;ProxyServer=proxy;intconfigRetries=3");
        ConnectionInfo info = new ConnectionInfo();
        RsbUtil.applyConnectionOptions(info, store);
        assertEquals("a", info.getProperty("cookiename#1"));
        assertEquals("1", info.getProperty("cookievalue#1"));
        assertNull(info.getProperty("cookiename#2"));
        assertEquals("b", info.getProperty("cookiename#3"));
        assertEquals("x=y", info.getProperty("cookievalue#3"));
        assertEquals("X-One", info.getProperty("header:name#1"));
        assertEquals("1", info.getProperty("header:value#1"));
        assertEquals("X-Two", info.getProperty("header:name#2"));
        assertEquals("2", info.getProperty("header:value#2"));
        // The header with no name and the one with an empty value are both dropped, so no third
        // header is written.
        assertNull(info.getProperty("header:name#3"));
        assertNull(info.getProperty("firewall_type"));
        assertEquals("proxy", info.getProperty("proxy_server"));
        // FirewallType none writes no firewall_type, and the text after the intconfig prefix
        // becomes the name in "Retries=3".
        assertEquals("Retries=3", info.getProperty("internalconfig#1"));

        // intconfig with nothing after the prefix is rejected with the "Connection Exception"
        // code.
        ODataException empty = assertThrows(ODataException.class,
            () -> RsbUtil.applyConnectionOptions(new ConnectionInfo(), new PersistentStore("intconfig=1")));
        assertEquals("Connection Exception", empty.getCode());
    }

    @Test
    void buildsAnHttpConfigThatReachesTheServer() throws Exception {
        // Port 0 lets the OS pick a free port. The handler echoes the Authorization, X-Custom and
        // Cookie headers and the protocol, joined by bars. It answers 401 with a Basic challenge
        // while no Authorization is sent, and always answers 418 on /busy.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            int code = exchange.getRequestURI().getPath().equals("/busy") ? 418 : auth == null ? 401 : 200;
            if (code == 401) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"r\"");
            }
            byte[] body = (auth + "|" + exchange.getRequestHeaders().getFirst("X-Custom") + "|" + exchange.getRequestHeaders().getFirst("Cookie") + "|" + exchange.getProtocol())
                .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // RetryStatusCodes marks 418 as retryable, and HTTPVersion forces HTTP/1.0.
            HttpConfig config = RsbUtil.buildHttpConfig(new PersistentStore("Url=" + base + "/items;User=ann;Password=pw;"
                + "CustomHeaders=X-Custom: yes;Cookies=sid=42;RetryStatusCodes=418;HTTPVersion=1.0"));
            HttpSessionTest.Body body = new HttpSessionTest.Body();
            HttpSession session = new HttpSession(config);
            session.setListener(body);
            session.doGet();
            // The echoed body proves that the challenge was answered with Basic credentials and
            // that the custom header, the cookie and the protocol version all arrived.
            assertEquals("Basic YW5uOnB3|yes|sid=42|HTTP/1.0", body.text());

            // The same config is reused with a new URL, and the configured retry code makes 418
            // raise RetryableException.
            config.setUrl(base + "/busy");
            assertEquals("418", assertThrows(RetryableException.class, () -> new HttpSession(config).doGet()).getCode());
        } finally {
            server.stop(0);
        }
        // The scheme is checked while the config is built, with no request sent, so this runs
        // after the server is stopped.
        ODataException refused = assertThrows(ODataException.class, () -> RsbUtil.buildHttpConfig(new PersistentStore("Url=ftp://h/x")));
        assertEquals("HttpException", refused.getCode());
    }

    @Test
    void walksConditionTrees() throws Exception {
        Expression one = literal("1");
        Expression two = literal("2");
        // Tree: Name LIKE 'A%' OR (Id IN (1, 2) AND Name = 'Bob').
        ConditionExpression tree = new BinaryExpression(
            compare("Name", ComparisonOperator.LIKE, literal("A%")),
            LogicalOperator.Or,
            new BinaryExpression(compare("Id", ComparisonOperator.IN, new ListExpression(one, two)), LogicalOperator.And,
                compare("Name", ComparisonOperator.EQUAL, literal("Bob"))));

        // Column names match case-insensitively, the right-hand sides are returned, and an IN
        // gives its list elements; a null tree gives null and no match gives an empty array.
        assertArrayEquals(new Expression[]{one, two}, RsbUtil.collectMatchingExpressions(tree, "id"));
        assertEquals(2, RsbUtil.collectMatchingExpressions(tree, "Name").length);
        assertEquals(0, RsbUtil.collectMatchingExpressions(tree, "Other").length);
        assertNull(RsbUtil.collectMatchingExpressions(null, "Name"));

        // Passing true keeps only equality comparisons, giving Bob; false takes the first match in
        // tree order, giving A%. A tree holding only a LIKE gives null when equality is required.
        assertEquals("Bob", RsbUtil.findFirstExpression(tree, "Name", true).getValue().getText(""));
        assertEquals("A%", RsbUtil.findFirstExpression(tree, "Name", false).getValue().getText(""));
        assertNull(RsbUtil.findFirstExpression(compare("Name", ComparisonOperator.LIKE, literal("A%")), "Name", true));
        ConditionExpression equalsOnly = compare("Name", ComparisonOperator.EQUAL, literal("Bob"));
        assertEquals("Bob", RsbUtil.findFirstExpression(equalsOnly, "name", false).getValue().getText(""));

        ParameterExpression id = new ParameterExpression("@id", value(7, Types.INTEGER));
        Expression idFirst = new ComparisonExpression(new ColumnExpression("Id"), ComparisonOperator.EQUAL, id);
        Expression idSecond = new ComparisonExpression(id, ComparisonOperator.EQUAL, new ColumnExpression("Id"));
        // Equality inside an AND is found with the parameter on either side, and its value comes
        // back as text; under an OR there is no single value, so the result is null.
        assertEquals("7", RsbUtil.findEqualityValue(new BinaryExpression(equalsOnly, LogicalOperator.And, idFirst), "ID"));
        assertEquals("7", RsbUtil.findEqualityValue(idSecond, "id"));
        assertNull(RsbUtil.findEqualityValue(new BinaryExpression(equalsOnly, LogicalOperator.Or, idFirst), "Id"));
    }

    @Test
    void bindsParametersFromColumns() throws Exception {
        // @a already holds a value, which binding must leave as it is. @b has no value, and the
        // column named "@B" supplies it case-insensitively, as a NUMBER literal "5"; null entries
        // and the column "a" are skipped.
        ParameterExpression bound = new ParameterExpression("@a", value("kept", Types.VARCHAR));
        ParameterExpression unbound = new ParameterExpression("@b");
        NodeList<ParameterExpression> parameters = new NodeList<>();
        parameters.add(bound);
        parameters.add(unbound);
        SqlQuery query = new SqlQuery("SELECT * FROM T WHERE a = @a AND b = @b", new SqlNode("SELECT", parameters), null, false);
        BoundColumnList columns = new BoundColumnList();
        columns.add(null);
        columns.add(new BoundColumn("a", "other", Types.VARCHAR));
        columns.add(new BoundColumn("@B", 5, Types.INTEGER));
        RsbUtil.bindParameters(query, columns, null);
        assertEquals("kept", bound.getValue().getText(""));
        assertEquals(LiteralType.NUMBER, unbound.getValue().getType());
        assertEquals("5", unbound.getValue().getText(""));

        // A parameter that no column can supply makes binding throw, and the message names it.
        parameters.add(new ParameterExpression("@missing"));
        ODataException missing = assertThrows(ODataException.class, () -> RsbUtil.bindParameters(query, columns, null));
        assertTrue(missing.getMessage().contains("@missing"));
    }

    @Test
    void fillsMemberValues() {
        // The SQL type picks the kind: DATE gives DATETIME with the text unchanged, VARCHAR gives
        // STRING, and a null value gives NULL with a null value.
        MemberValue date = RsbUtil.fillParameterType(new ParameterExpression("@d", value("2024-01-02", Types.DATE)), new MemberValue());
        assertEquals(RsbUtil.ValueKind.DATETIME, date.getKind());
        assertEquals("2024-01-02", date.getValue());
        MemberValue text = RsbUtil.fillParameterType(new ParameterExpression("@s", value("x", Types.VARCHAR)), new MemberValue());
        assertEquals(RsbUtil.ValueKind.STRING, text.getKind());
        MemberValue none = RsbUtil.fillParameterType(new ParameterExpression("@n", value(null, Types.VARCHAR)), new MemberValue());
        assertEquals(RsbUtil.ValueKind.NULL, none.getKind());
        assertNull(none.getValue());

        // Parameters with no value are skipped, so only the two literals reach the list.
        MemberValue list = RsbUtil.fillListValue(new ListExpression(literal("a"), new ParameterExpression("@unbound"), literal("b")), new MemberValue());
        assertEquals(RsbUtil.ValueKind.LIST, list.getKind());
        assertEquals(List.of("a", "b"), list.getValues());
    }

    @Test
    void dropsKnownColumnsFromASelect() throws Exception {
        NodeList<FieldExpression> fields = new NodeList<>();
        fields.add(new ColumnExpression("Id"));
        fields.add(new ColumnExpression("Name"));
        SqlQuery query = new SqlQuery("SELECT Id, Name FROM T", null, new SqlQuery.Selection(false, fields), false);
        SelectStatement select = new SelectStatement(query, 10, 5, 3);
        select.setBindings("bindings");
        // NAME matches the selected Name case-insensitively, so it is dropped from the selection.
        ColumnMetadata known = new ColumnMetadata(new ColumnDescriptor[]{new ColumnDescriptor(null, null, "T", "NAME", Types.VARCHAR, false, true)});

        // A new statement is returned with one column left and the same max rows, offset and
        // bindings, while the original query keeps both columns.
        SelectStatement trimmed = RsbUtil.withoutColumns(select, known);
        assertEquals(1, trimmed.getQuery().getSelection().getColumns().size());
        assertEquals(2, query.getSelection().getColumns().size());
        assertEquals(10, trimmed.getMaxRows());
        assertEquals(5, trimmed.getOffset());
        assertEquals("bindings", trimmed.getBindings());

        // When no selected column matches, the same statement instance comes back unchanged.
        ColumnMetadata unrelated = new ColumnMetadata(new ColumnDescriptor[]{new ColumnDescriptor(null, null, "T", "Other", Types.VARCHAR, false, true)});
        assertSame(select, RsbUtil.withoutColumns(select, unrelated));
    }

    @Test
    void writesScriptXmlForTablesAndViews() throws Exception {
        ColumnDescriptor id = new ColumnDescriptor("Cat", "Sch", "Orders", "Id", Types.INTEGER, true, false);
        id.setSizes(10, 10, 0);
        ColumnDescriptor note = new ColumnDescriptor("Cat", "Sch", "Orders", "Note", Types.VARCHAR, false, true);
        note.setSizes(200, 0, 0);
        ConnectionInfo info = new ConnectionInfo();
        // The value mixes a backslash, quotes, a less-than sign and an ampersand in order to test
        // escaping.
        info.setProperty("Path", "C:\\data \"a<b&c\"");

        String table = RsbUtil.buildScriptXml(new TableDescriptor("Cat", "Sch", "Orders", "TABLE", "All orders"),
            new ColumnDescriptor[]{id, note}, info, "select", "insert", null, "delete", null, false);
        // Catalog, schema and description land on the info element, and the key column is written
        // as key and not readonly.
        assertTrue(table.contains("<api:info title=\"Orders\" other:catalog=\"Cat\" other:schema=\"Sch\" description=\"All orders\""), table);
        assertTrue(table.contains("<attr   name=\"Id\"") && table.contains("key=\"true\"") && table.contains("readonly=\"false\""), table);
        // The backslash is doubled, and the quotes, less-than sign and ampersand become entities.
        assertTrue(table.contains("<api:set attr=\"Path\" value=\"C:\\\\data &quot;a&lt;b&amp;c&quot;\" />"), table);
        // With a delete operation and a null upsert, the script offers POST and DELETE but no
        // MERGE.
        assertTrue(table.contains("method=\"POST\"") && table.contains("method=\"DELETE\"") && !table.contains("method=\"MERGE\""), table);

        String view = RsbUtil.buildScriptXml(new TableDescriptor(null, null, "Recent", "VIEW", ""), new ColumnDescriptor[]{id}, null,
            "select", "insert", "upsert", "delete", "deleted", false);
        // A view gets only GET, and its columns carry no readonly flag.
        assertTrue(view.contains("method=\"GET\"") && !view.contains("method=\"POST\"") && !view.contains("readonly="), view);
    }

    @Test
    void readsForeignKeysFromReferences() throws Exception {
        ColumnDescriptor column = new ColumnDescriptor("Cat", "Sch", "Orders", "CustomerId", Types.INTEGER, false, true);
        // The references are comma-separated entries of the form name=catalog.schema.table.column;
        // the second reference has no catalog, so its first part is the schema.
        column.setReferences("fk_cust=Cat.Sch.Customers.Id, fk_cust=Sch.Customers.Region");
        Hashtable counts = new Hashtable();
        // Entries that share a key name get rising key sequence numbers, 1 then 2, counted in the
        // counts table.
        ForeignKeyInfo[] keys = RsbUtil.getForeignKeys(column, counts);
        assertEquals(2, keys.length);
        assertEquals("fk_cust", keys[0].getKeyName());
        assertEquals(1, keys[0].getKeySeq());
        assertEquals("Cat.Sch.Customers.Id", keys[0].getReferenceName());
        assertEquals(2, keys[1].getKeySeq());
        assertEquals("Sch", keys[1].getPkSchema());
        assertEquals("Region", keys[1].getPkColumn());
        // A column without references gets the shared empty constant rather than a new array.
        assertSame(MetadataUtil.EMPTY_FOREIGN_KEYS, RsbUtil.getForeignKeys(new ColumnDescriptor(null, null, "T", "C", Types.INTEGER, false, true), counts));
    }

    @Test
    void picksReplicationCheckColumnsForATable() throws Exception {
        // Lookup order: the full catalog.schema.table entry, then schema.table, then the bare
        // table name matched case-insensitively, then an entry without an equals sign as the
        // fallback; the columns within an entry are separated by semicolons.
        String setting = "Cat.Sch.Orders=Full1;Full2,Sch.Orders=Schema1,Orders=Plain,Fallback";
        assertEquals(List.of("Full1", "Full2"), RsbUtil.parseCheckColumns(setting, "Cat", "Sch", "Orders", ','));
        assertEquals(List.of("Schema1"), RsbUtil.parseCheckColumns(setting, "Other", "Sch", "Orders", ','));
        assertEquals(List.of("Plain"), RsbUtil.parseCheckColumns(setting, "Other", "Other", "orders", ','));
        assertEquals(List.of("Fallback"), RsbUtil.parseCheckColumns(setting, "Cat", "Sch", "Customers", ','));

        PersistentStore store = new PersistentStore("ReplicateTimeCheckColumns='Orders=Modified,Created';ReplicationTimeCheckColumns=Stamp");
        // Values from ReplicateTimeCheckColumns come first, with Created as the fallback for
        // tables other than Orders, and the ReplicationTimeCheckColumns value is appended after
        // them.
        assertArrayEquals(new String[]{"Modified", "Stamp"}, RsbUtil.getReplicationCheckColumns(store, new TableName("Orders"), null));
        assertArrayEquals(new String[]{"Created", "Stamp"}, RsbUtil.getReplicationCheckColumns(store, new TableName("Items"), null));
    }

    @Test
    void buildsQueryStrings() {
        List<NameValuePair> params = List.of(new NameValuePair("q", "a b+c"), new NameValuePair("n", "1"));
        // The first flag turns encoding on, the second adds the leading question mark, and the
        // third writes a space as %20 instead of a plus; the plus sign itself is always encoded as
        // %2B when encoding is on.
        assertEquals("?q=a+b%2Bc&n=1", RsbUtil.buildQueryStringFull(params, true, true, false));
        assertEquals("q=a%20b%2Bc&n=1", RsbUtil.buildQueryStringFull(params, true, false, true));
        assertEquals("?q=a b+c&n=1", RsbUtil.buildQueryStringFull(params, false, true, false));
        // An empty list gives an empty string, with no question mark even when one is requested.
        assertEquals("", RsbUtil.buildQueryStringFull(List.of(), true, true, false));
    }

    @Test
    void parsesOptionFlagsAndTableTypes() throws Exception {
        // all sets every bit (-1) and delete is 16; the capitalised Delete is not matched, so it
        // returns the default, as an empty string does.
        assertEquals(-1, RsbUtil.parseOptionFlags("all", 0));
        assertEquals(16, RsbUtil.parseOptionFlags("delete", 0));
        assertEquals(9, RsbUtil.parseOptionFlags("Delete", 9));
        assertEquals(9, RsbUtil.parseOptionFlags("", 9));

        ODataSettings views = new ODataSettings(new PersistentStore("Url=http://h/"));
        views.addInput("TableType", "SYSTEM");
        views.addInput("TableType", "view");
        // With no TableType input, TABLE is accepted. The lower-case "view" still marks the
        // settings as a view type, and then they are not a table type.
        assertTrue(RsbUtil.hasTableType(new ODataSettings(new PersistentStore("Url=http://h/")), "TABLE"));
        assertTrue(RsbUtil.isViewType(views));
        assertTrue(!RsbUtil.isTableType(views));
    }

    @Test
    void digestsAndEncodesIntegers() throws Exception {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        // MD5 of "abc" is checked against its known hex digest, and an unknown algorithm name is
        // rejected with InvalidRequestException.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HexFormat.of().formatHex(RsbUtil.md5Digest(abc)));
        assertThrows(InvalidRequestException.class, () -> RsbUtil.digest("NOPE", abc));
        // Integers are written big-endian, with the high byte first.
        assertArrayEquals(new byte[]{0x01, 0x02, 0x03, 0x04}, RsbUtil.intToBytes(0x01020304));
    }

    @Test
    void keepsSessionValues() throws Exception {
        Session session = new PersistentStore("Url=http://h/").getSession();
        assertNull(RsbUtil.getSessionValue(session, "k"));
        RsbUtil.setSessionValue(session, "k", "v1");
        // After the first set, the object stored under the key is a holder; a later set updates
        // that holder in place, and getSessionValue reads the value out of it.
        Object holder = session.get("k");
        RsbUtil.setSessionValue(session, "k", "v2");
        assertSame(holder, session.get("k"));
        assertEquals("v2", RsbUtil.getSessionValue(session, "k"));
    }
}
