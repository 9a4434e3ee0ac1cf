/*
 * Tests ODataClient against a StandIn service. One StandIn is started for the whole class and
 * shared by the tests that only read. Tests that write, page, authenticate or throttle start their
 * own StandIn in try-with-resources, so their changes and server options never reach the shared
 * one. Each test builds ODataSettings over a PersistentStore connection string holding the StandIn
 * URL, sets inputs, and makes one client call. It then reads the results back from
 * settings.getRows(). Version and format are set on the client before the call that uses them.
 */
package GalsaLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ODataClientTest {

    /**
     * Shared read-only service, created in start and closed in stop; tests that change data use a
     * private StandIn instead.
     */
    static StandIn service;

    /**
     * JUnit-managed temporary directory; it is static so the class-wide lifecycle can use it, and
     * it holds the metadata file copy.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        service = new StandIn();
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    /**
     * The connection string always begins with the StandIn's URL; extra is appended after a
     * semicolon, so "CustomHeaders=Prefer: return=minimal" gives "Url=<url>;CustomHeaders=Prefer:
     * return=minimal", and an empty extra leaves only a trailing semicolon.
     */
    static ODataSettings settings(StandIn standIn, String extra) throws ODataException {
        return new ODataSettings(new PersistentStore("Url=" + standIn.url + ";" + extra));
    }

    /**
     * Runs one "search" GET against the URL stored under "Url" on a fresh client, with version and
     * format set first; the rows come from the settings object the client wrote into.
     */
    static List<Map<String, String>> query(ODataSettings settings, String version, String format) throws ODataException {
        ODataClient client = new ODataClient(settings);
        client.setVersion(version);
        client.setFormat(format);
        client.request(settings.getString("Url"), "search", "GET");
        return settings.getRows();
    }

    @Test
    void queriesAnEntitySetAsJsonAndAsAtom() throws Exception {
        // The same query runs twice, as version 4.0 with Atom and as version 3.0 with JSON; the
        // format is put into the assertion messages so a failure shows which pass broke.
        for (String[] flavour : new String[][]{{"4.0", "atom"}, {"3.0", "json"}}) {
            ODataSettings settings = settings(service, "");
            settings.setInput("addHeadersToOutput", "true");
            settings.setInput("entityset", "Products");
            settings.setInput("select", "ID, Name, Price");
            // Filter category 2, sort by price descending, skip one and take one: this selects the
            // second most expensive product of that category, which the asserts expect to be Bread
            // at 3.1.
            settings.setInput("filter", "CategoryID eq 2");
            settings.setInput("orderby", "Price desc");
            settings.setInput("top", "1");
            settings.setInput("skip", "1");
            List<Map<String, String>> rows = query(settings, flavour[0], flavour[1]);
            assertEquals(1, rows.size(), flavour[1] + rows);
            assertEquals("Bread", rows.get(0).get("Name"));
            // compareTo rather than equals, so that the same amount written with another scale,
            // such as "3.10", still matches.
            assertEquals(0, new BigDecimal("3.1").compareTo(new BigDecimal(rows.get(0).get("Price"))));
            // Entry-level values carry the "entry:" prefix; the id is the service URL plus the key
            // segment.
            assertEquals(service.url + "Products(2)", rows.get(0).get("entry:entry_id"));
            // CategoryID is used in the filter but is not in select, so it must not come back as a
            // column.
            assertTrue(!rows.get(0).containsKey("CategoryID"), rows.toString());
            // With addHeadersToOutput on, response headers appear as "header:" columns, and the
            // content type must name the requested format.
            assertTrue(rows.get(0).get("header:content-type").contains(flavour[1]), rows.toString());
        }
    }

    @Test
    void countsOnlyOrInline() throws Exception {
        // countonly returns a single row whose count is 2 for category 2, and the server answers
        // in plain text even though JSON was requested.
        ODataSettings countOnly = settings(service, "");
        countOnly.setInput("entityset", "Products");
        countOnly.setInput("filter", "CategoryID eq 2");
        countOnly.setInput("count", "countonly");
        countOnly.setInput("addHeadersToOutput", "true");
        Map<String, String> count = query(countOnly, "4.0", "JSON").get(0);
        assertEquals("2", count.get("count"));
        assertEquals("text/plain", count.get("header:content-type"));

        // requireheader names a response header that must be present; when it is missing the call
        // fails, and the message names the header.
        ODataSettings unchecked = settings(service, "");
        unchecked.setInput("entityset", "Products");
        unchecked.setInput("count", "countonly");
        unchecked.setInput("requireheader", "X-Missing");
        ODataException missing = assertThrows(ODataException.class, () -> query(unchecked, "4.0", "JSON"));
        assertTrue(missing.getMessage().contains("X-Missing"), missing.getMessage());

        // inlinecount with top 1 still reports the size of the whole unfiltered set, 4, in
        // feed:count, for both protocol versions.
        for (String version : new String[]{"4.0", "3.0"}) {
            ODataSettings inline = settings(service, "");
            inline.setInput("entityset", "Products");
            inline.setInput("count", "inlinecount");
            inline.setInput("top", "1");
            List<Map<String, String>> rows = query(inline, version, "JSON");
            assertEquals(1, rows.size());
            assertEquals("4", rows.get(0).get("feed:count"), version);
        }
    }

    @Test
    void pagesThroughTheNextLink() throws Exception {
        // This StandIn serves pages of three entries; ordering by ID makes the split predictable,
        // and the fourth product only arrives through the next link.
        try (StandIn paged = new StandIn("--page", "3")) {
            ODataSettings first = settings(paged, "");
            first.setInput("entityset", "Products");
            first.setInput("orderby", "ID");
            assertEquals(3, query(first, "4.0", "JSON").size());
            ODataSettings next = settings(paged, "");
            // The next link is read from the last row of the first page, index 2, and is passed as
            // directurl to fresh settings.
            next.setInput("directurl", first.getRows().get(2).get("feed:nextlink"));
            assertEquals(List.of("Cheese"), query(next, "4.0", "JSON").stream().map(row -> row.get("Name")).toList());
        }
    }

    @Test
    void readsOneEntityById() throws Exception {
        ODataSettings settings = settings(service, "");
        ODataClient client = new ODataClient(settings);
        client.setFormat("JSON");
        // The "id" operation reads one entity by its full URL; its ETag surfaces as
        // entry:entry_etag.
        client.request(service.url + "Products(3)", "id", "GET");
        assertEquals("Juice", settings.getRows().get(0).get("Name"));
        assertEquals("W/\"1\"", settings.getRows().get(0).get("entry:entry_etag"));

        // A key that does not exist raises EntityNotFoundException rather than a generic
        // ODataException.
        assertThrows(EntityNotFoundException.class, () -> client.request(service.url + "Products(99)", "id", "GET"));
    }

    @Test
    void loadsMetadataFromTheWireAFileTheCacheAndTheContextUrl() throws Exception {
        ODataSettings settings = settings(service, "");
        ODataClient client = new ODataClient(settings);
        // An unforced load fetches and parses $metadata. The asserts check the key list, the count
        // of two entity sets, a navigation target and a function parameter name.
        client.loadMetadata(false);
        ServiceMetadata first = client.getMetadata();
        assertEquals(List.of("ID"), first.findEntityType("Demo.Product").keys);
        assertEquals(2, first.entitySets.size());
        assertEquals("Demo.Category", first.findEntityType("Demo.Product").navigation.get(0).targetType);
        assertEquals("price", first.functions.get(0).parameters.get(0).name);

        // A second unforced load must return the very same instance (reference comparison), while
        // a forced load builds a new one.
        client.loadMetadata(false);
        assertTrue(first == client.getMetadata(), "a second load reuses the cached metadata");
        client.loadMetadata(true);
        assertTrue(first != client.getMetadata(), "a forced load parses again");

        // Version 3.0 metadata: the type is found by its short name, and the one-to-many
        // navigation to products is marked as a collection.
        ODataClient v3 = new ODataClient(settings(service, ""));
        v3.setVersion("3.0");
        v3.loadMetadata(true);
        ServiceMetadata.Navigation products = v3.getMetadata().findEntityType("Category").navigation.get(0);
        assertEquals("Demo.Product", products.targetType);
        assertTrue(products.collection);

        Path file = dir.resolve("metadata.xml");
        // The service's own $metadata is copied into a file, so the file and the wire hold the
        // same document.
        Files.writeString(file, new String(new URL(service.url + "$metadata").openStream().readAllBytes()));
        ODataSettings fromFile = settings(service, "");
        fromFile.setInput("_metadatafile", file.toString());
        ODataClient local = new ODataClient(fromFile);
        // The request log count is taken before and after the load; equal counts prove that
        // _metadatafile was read instead of the wire.
        long before = service.count("GET /$metadata");
        local.loadMetadata(false);
        assertEquals(2, local.getMetadata().entitySets.size());
        assertEquals(before, service.count("GET /$metadata"));

        // The url input points at an entity set, so $metadata is first asked for under Products
        // and gets a 404; the load still ends with the full two entity sets, and the logged 404
        // proves that first attempt was made.
        ODataSettings moved = settings(service, "");
        moved.setInput("url", service.url + "Products");
        ODataClient fallback = new ODataClient(moved);
        fallback.loadMetadata(true);
        assertEquals(2, fallback.getMetadata().entitySets.size());
        assertTrue(service.count("GET /Products/$metadata 404") > 0);

        // With FeedURL on version 3.0, metadata is built from the feed itself: one entity set
        // named after the feed, key ID, and a first property typed Edm.Int32.
        ODataSettings feed = settings(service, "");
        feed.setInput("FeedURL", service.url + "Categories");
        ODataClient feedClient = new ODataClient(feed);
        feedClient.setVersion("3.0");
        feedClient.loadMetadata(false);
        ServiceMetadata.EntityType entry = feedClient.getMetadata().findEntityType(feedClient.getMetadata().entitySets.get(0).entityType);
        assertEquals("Categories", feedClient.getMetadata().entitySets.get(0).name);
        assertEquals(List.of("ID"), entry.keys);
        assertEquals("Edm.Int32", entry.properties.get(0).type);
    }

    @Test
    void readsTheServiceDocumentAndFeeds() throws Exception {
        ODataSettings settings = settings(service, "");
        // Without FeedURL, readFeed lists the service document's collections as rows with name and
        // url.
        new ODataClient(settings).readFeed();
        assertEquals("Products", settings.getRows().get(0).get("name"));
        assertEquals(service.url + "Categories", settings.getRows().get(1).get("url"));

        ODataSettings feed = settings(service, "");
        feed.setInput("FeedURL", service.url + "Categories");
        ODataClient feedClient = new ODataClient(feed);
        feedClient.setVersion("3.0");
        // With FeedURL, readFeed returns the entries of that feed instead.
        feedClient.readFeed();
        assertEquals(List.of("Beverages", "Food"), feed.getRows().stream().map(row -> row.get("Name")).toList());
    }

    /**
     * Takes flat triples of name, value and EDM type. addInput appends, so the three inputs grow
     * as parallel lists; a length that is not a multiple of three runs past the array end.
     */
    static void properties(ODataSettings settings, String... triples) {
        for (int i = 0; i < triples.length; i += 3) {
            settings.addInput("propertyname", triples[i]);
            settings.addInput("propertyvalue", triples[i + 1]);
            settings.addInput("propertytype", triples[i + 2]);
        }
    }

    /**
     * A fresh StandIn starts with four products, so the first insert gets key 5 and the second key
     * 6. The update, stale update and delete below depend on running in this order.
     */
    @Test
    void insertsUpdatesAndDeletes() throws Exception {
        try (StandIn writable = new StandIn()) {
            ODataSettings atom = settings(writable, "");
            atom.setInput("entityset", "Products");
            // The Atom body needs the entity type's namespace and name, given here as
            // schemanamespace and entityname.
            atom.setInput("schemanamespace", "Demo");
            atom.setInput("entityname", "Product");
            properties(atom, "Name", "Tea", "Edm.String", "Price", "1.75", "Edm.Decimal", "CategoryID", "1", "Edm.Int32");
            ODataClient atomClient = new ODataClient(atom);
            atomClient.setVersion("3.0");
            atomClient.setFormat("ATOM");
            atomClient.insert("POST");
            assertEquals("Tea", atom.getRows().get(0).get("Name"));
            assertEquals(writable.url + "Products(5)", atom.getRows().get(0).get("entry:entry_id"));

            // With return=minimal the service sends no entity body, so the row only carries the
            // new entity's URL under "id".
            ODataSettings json = settings(writable, "CustomHeaders=Prefer: return=minimal");
            json.setInput("entityset", "Products");
            properties(json, "Name", "Soup", "Edm.String", "Price", "2", "Edm.Decimal");
            ODataClient jsonClient = new ODataClient(json);
            jsonClient.setVersion("4.0");
            jsonClient.setFormat("JSON");
            jsonClient.insert("POST");
            assertEquals(writable.url + "Products(6)", json.getRows().get(0).get("id"));

            ODataSettings update = settings(writable, "");
            update.setInput("id", writable.url + "Products(5)");
            // W/"1" is the current ETag of Products(5), so this PATCH succeeds and reports success
            // as "true".
            update.setInput("etag", "W/\"1\"");
            properties(update, "Price", "1.95", "Edm.Decimal");
            ODataClient updater = new ODataClient(update);
            updater.setVersion("4.0");
            updater.setFormat("JSON");
            updater.update("PATCH");
            assertEquals("true", update.getRows().get(0).get("success"));

            // The PATCH above changed the entity's ETag, so W/"1" is now stale and the MERGE is
            // refused with code 412.
            ODataSettings stale = settings(writable, "");
            stale.setInput("id", writable.url + "Products(5)");
            stale.setInput("etag", "W/\"1\"");
            properties(stale, "Price", "9", "Edm.Decimal");
            ODataClient staleUpdater = new ODataClient(stale);
            staleUpdater.setFormat("JSON");
            assertEquals("412", assertThrows(ODataException.class, () -> staleUpdater.update("MERGE")).getCode());

            ODataSettings delete = settings(writable, "");
            delete.setInput("id", writable.url + "Products(5)");
            // After the delete, a read of the same URL must raise EntityNotFoundException.
            new ODataClient(delete).delete("DELETE");
            ODataClient reader = new ODataClient(settings(writable, ""));
            assertThrows(EntityNotFoundException.class, () -> reader.request(writable.url + "Products(5)", "id", "GET"));
        }
    }

    /**
     * Multipart batch with boundary batch_b1: a GET of an existing product, a GET of missing key
     * 99, and a changeset holding one POST. Lines end in CRLF as multipart framing needs, and the
     * batchid input "b1" matches the boundary suffix.
     */
    static final String BATCH = "--batch_b1\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n"
        + "GET Products(1) HTTP/1.1\r\nAccept: application/json\r\n\r\n\r\n"
        + "--batch_b1\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n"
        + "GET Products(99) HTTP/1.1\r\nAccept: application/json\r\n\r\n\r\n"
        + "--batch_b1\r\nContent-Type: multipart/mixed; boundary=changeset_c1\r\n\r\n"
        + "--changeset_c1\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n"
        + "POST Products HTTP/1.1\r\nContent-Type: application/json\r\nPrefer: return=minimal\r\n\r\n"
        + "{\"ID\":20,\"Name\":\"Batch\",\"Price\":1,\"CategoryID\":2}\r\n--changeset_c1--\r\n--batch_b1--\r\n";

    /**
     * Without continueonerror, the failing part raises InvalidRequestException naming it, but the
     * row from the part before it is kept. With continueonerror the batch runs through and yields
     * three rows: the product, an error row and the inserted entity with ID 20.
     */
    @Test
    void runsABatchWithAFailingPart() throws Exception {
        try (StandIn writable = new StandIn()) {
            ODataSettings stopping = settings(writable, "");
            stopping.setInput("postdata", BATCH);
            stopping.setInput("batchid", "b1");
            ODataClient first = new ODataClient(stopping);
            first.setVersion("4.0");
            InvalidRequestException failed = assertThrows(InvalidRequestException.class, first::executeBatch);
            assertTrue(failed.getMessage().contains("Products(99)"), failed.getMessage());
            assertEquals("Milk", stopping.getRows().get(0).get("Name"));

            ODataSettings continuing = settings(writable, "");
            continuing.setInput("postdata", BATCH);
            continuing.setInput("batchid", "b1");
            continuing.setInput("continueonerror", "true");
            ODataClient second = new ODataClient(continuing);
            second.setVersion("4.0");
            second.executeBatch();
            List<Map<String, String>> rows = continuing.getRows();
            assertEquals(3, rows.size(), rows.toString());
            assertEquals("Milk", rows.get(0).get("Name"));
            assertTrue(rows.get(1).get("error_message").contains("Products(99)"));
            assertEquals("20", rows.get(2).get("@id_"));
        }
    }

    @Test
    void invokesAFunction() throws Exception {
        ODataSettings settings = settings(service, "");
        // httpmethod chooses the verb for the function call; the parameter travels inside the URL
        // path.
        settings.setInput("httpmethod", "GET");
        ODataClient client = new ODataClient(settings);
        client.setFormat("JSON");
        client.invoke(service.url + "ProductsAbove(price=4)");
        // Only products priced above 4 come back, in the service's order.
        assertEquals(List.of("Juice", "Cheese"), settings.getRows().stream().map(row -> row.get("Name")).toList());
    }

    @Test
    void readsAddsAndDeletesLinks() throws Exception {
        try (StandIn writable = new StandIn()) {
            ODataSettings v4 = settings(writable, "");
            v4.setInput("destinationentityset", "Products");
            ODataClient client = new ODataClient(v4);
            client.setVersion("4.0");
            client.setFormat("JSON");
            // The source URL ends in a slash and the navigation name is passed separately;
            // destinationentityset names the target set.
            client.addLink(writable.url + "Categories(2)/", writable.url + "Products(1)", "Products");
            client.readLinks(writable.url + "Categories(2)", "Products");
            assertEquals(List.of(writable.url + "Products(1)", writable.url + "Products(2)", writable.url + "Products(4)"),
                v4.getRows().stream().map(row -> row.get("uri")).toList());
            client.deleteLink(writable.url + "Categories(2)", writable.url + "Products(1)");

            // An explicit XML Accept header makes version 3.0 read the links as XML.
            ODataSettings v3 = settings(writable, "CustomHeaders=Accept: application/xml");
            ODataClient xml = new ODataClient(v3);
            xml.setVersion("3.0");
            xml.readLinks(writable.url + "Categories(2)", "Products");
            assertEquals(List.of(writable.url + "Products(2)", writable.url + "Products(4)"), v3.getRows().stream().map(row -> row.get("uri")).toList());
            // The target is given as a relative segment here rather than a full URL.
            xml.deleteLink(writable.url + "Categories(2)", "Products(4)");
            ODataSettings after = settings(writable, "");
            new ODataClient(after).readLinks(writable.url + "Categories(2)", "Products");
            assertEquals(1, after.getRows().size());

            // After a version 3.0 JSON addLink, a read on the same client must still be answered
            // as JSON.
            ODataSettings json = settings(writable, "");
            json.setInput("addHeadersToOutput", "true");
            ODataClient linker = new ODataClient(json);
            linker.setVersion("3.0");
            linker.setFormat("JSON");
            linker.addLink(writable.url + "Categories(1)/", writable.url + "Products(2)", "Products");
            linker.request(writable.url + "Products(2)", "id", "GET");
            assertTrue(json.getRows().get(0).get("header:content-type").contains("json"), json.getRows().toString());
        }
    }

    @Test
    void authenticatesWithBasicAndBearer() throws Exception {
        // This StandIn demands Basic credentials; User and Password in the connection string
        // supply them, and a wrong password ends in code 401.
        try (StandIn basic = new StandIn("--user", "ann", "--password", "s3cret")) {
            ODataSettings settings = settings(basic, "User=ann;Password=s3cret");
            new ODataClient(settings).request(basic.url + "Products(1)", "id", "GET");
            assertEquals("Milk", settings.getRows().get(0).get("Name"));
            ODataClient wrong = new ODataClient(settings(basic, "User=ann;Password=nope"));
            assertEquals("401", assertThrows(ODataException.class, () -> wrong.request(basic.url + "Products(1)", "id", "GET")).getCode());
        }
        // This StandIn demands a bearer token, taken from OAuthAccessToken.
        try (StandIn bearer = new StandIn("--token", "t0ken")) {
            ODataSettings settings = settings(bearer, "OAuthAccessToken=t0ken");
            new ODataClient(settings).request(bearer.url + "Products(2)", "id", "GET");
            assertEquals("Bread", settings.getRows().get(0).get("Name"));
        }
    }

    @Test
    void signsOAuthOneRequestsAsRfc5849Shows() throws Exception {
        // Fixed secrets, parameters, method and URL make the HMAC-SHA1 signature deterministic, so
        // it can be compared with a fixed expected value.
        OAuthToken token = new OAuthToken();
        token.clientSecret = "kd24iq12o263ja94";
        token.tokenSecret = "pfsferu6ol9j7j98";
        List<String[]> oauth = List.of(new String[]{"oauth_consumer_key", "dpx95u4j0o4d8s18"}, new String[]{"oauth_token", "nnpp935s01sl7vtp"},
            new String[]{"oauth_signature_method", "HMAC-SHA1"}, new String[]{"oauth_timestamp", "1191242096"},
            new String[]{"oauth_nonce", "kllo9940pd9333jh"}, new String[]{"oauth_version", "1.0"});
        assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=", AuthHeaderBuilder.sign(oauth, "GET", "http://photos.example.net/photos?file=vacation.jpg&size=original", token));

        // setupConnection fills the remaining OAuth 1.0 settings from the client id; the built
        // header must start with the consumer key and name the signature method.
        ConnectionInfo info = new ConnectionInfo();
        info.setProperty("OAuthVersion", "1.0");
        info.setProperty("OAuthClientId", "key");
        AuthHeaderBuilder.setupConnection(info);
        String header = AuthHeaderBuilder.buildAuthHeader(OAuthToken.fromConnection(info), "GET", "http://h/x");
        assertTrue(header.startsWith("OAuth oauth_consumer_key=\"key\"") && header.contains("oauth_signature_method=\"HMAC-SHA1\""), header);
    }

    @Test
    void fetchesTheFormDigestOnceForSharePointWrites() throws Exception {
        try (StandIn sharePoint = new StandIn()) {
            // Both inserts share one PersistentStore, so the form digest fetched from contextinfo
            // on the first write is reused by the second, and only one contextinfo POST is logged.
            PersistentStore connection = new PersistentStore("Url=" + sharePoint.url + "_api/");
            for (String name : new String[]{"Tea", "Soup"}) {
                ODataSettings settings = new ODataSettings(connection);
                settings.setInput("usesponlineauth", "true");
                settings.setInput("entityset", "Products");
                properties(settings, "Name", name, "Edm.String");
                ODataClient client = new ODataClient(settings);
                client.setFormat("JSON");
                client.insert("POST");
                assertEquals(name, settings.getRows().get(0).get("Name"));
            }
            assertEquals(1, sharePoint.count("POST /_api/contextinfo 200"));
            assertEquals(2, sharePoint.count("POST /_api/Products 201"));
        }
    }

    @Test
    void reportsTheRetryAfterOfAThrottledRequest() throws Exception {
        // This StandIn allows one request, so the second request gets 429 and a Retry-After
        // header.
        try (StandIn throttled = new StandIn("--rate", "1")) {
            ODataSettings settings = settings(throttled, "");
            settings.setInput("retryHeaderTimeToWaitName", "Retry-After");
            // The header value is read in seconds and reported by getRetryAfter in milliseconds,
            // so one second comes back as 1000.
            settings.setInput("retryHeaderTimeUnit", "Second");
            new ODataClient(settings).request(throttled.url + "Products(1)", "id", "GET");
            ODataClient again = new ODataClient(settings);
            RetryableException busy = assertThrows(RetryableException.class, () -> again.request(throttled.url + "Products(1)", "id", "GET"));
            assertEquals("429", busy.getCode());
            assertEquals(1000, busy.getRetryAfter());
        }
    }

    @Test
    void answersMetadataLookupsFromTheService() throws Exception {
        PersistentStore store = new PersistentStore("Url=" + service.url);
        // Lookups go through a plain store that holds only the URL, so every answer comes from the
        // live service metadata.
        TableDescriptor products = RsbUtil.findTableMetadata(store, null, null, "Products", true, false);
        assertEquals(4, products.getColumns().length);
        ColumnDescriptor[] columns = RsbUtil.listColumns(store, "Products");
        assertEquals("ID", columns[0].getName());
        assertTrue(columns[0].isKey() && !columns[0].isNullable());
        // Column 2 is Price, mapped to DECIMAL; column 1 is Name, with a declared length of 100.
        assertEquals(Types.DECIMAL, columns[2].getSqlType());
        assertEquals(100, columns[1].getColumnSize());
        IndexInfo[] keys = RsbUtil.getPrimaryKeyIndexes(store, null, null, "Products");
        assertEquals(1, keys.length);
        assertEquals("ODATA_ODATA_PRODUCTS_PRIMARYKEY_INDEX", keys[0].getIndexName());
        assertEquals(1, RsbUtil.listProcedureParams(store, "ProductsAbove").length);
        assertThrows(ODataException.class, () -> RsbUtil.listColumns(store, "Missing"));
        // The script must carry Price as a decimal with precision 10, and must never print a
        // missing facet as the text null.
        String script = RsbUtil.buildScriptXml(products, columns, null, "odataSelect", "odataInsert", null, null, null, false);
        assertTrue(script.contains("name=\"Price\"") && script.contains("xs:type=\"decimal\"") && script.contains("precision=\"10\""), script);
        assertTrue(!script.contains("\"null\""), script);
        // The foreign key from CategoryID (column 3) to Categories.ID has the same generated name
        // in both protocol versions.
        for (String version : new String[]{"4.0", "3.0"}) {
            ColumnDescriptor category = RsbUtil.listColumns(new PersistentStore("Url=" + service.url + ";ODataVersion=" + version), "Products")[3];
            ForeignKeyInfo[] references = RsbUtil.getForeignKeys(category, new Hashtable());
            assertEquals(1, references.length, version);
            assertEquals("Categories", references[0].getPkTable());
            assertEquals("ID", references[0].getPkColumn());
            assertEquals("FK_Products_CategoryID_Categories_ID", references[0].getKeyName());
        }
    }
}
