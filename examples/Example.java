/*
 * Runs three requests against one OData service, all sharing one PersistentStore connection: a
 * metadata load, a filtered GET of an entity set, and an insert. Each step builds its own
 * ODataSettings and ODataClient and reads its result rows back from that settings object, so the
 * inputs of one step are not set on another.
 */
import GalsaLia.ODataClient;
import GalsaLia.ODataSettings;
import GalsaLia.PersistentStore;
import java.util.Map;

/**
 * The README example: loads the metadata of the OData service at the URL given (the stand-in,
 * say), queries Products with a filter, inserts one Product and prints the rows.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The first argument, when given, is the service root; the query below is also sent to
        // this same URL.
        String url = args.length > 0 ? args[0] : "http://127.0.0.1:8080/";
        PersistentStore connection = new PersistentStore("Url=" + url);

        ODataSettings metadataSettings = new ODataSettings(connection);
        ODataClient metadataClient = new ODataClient(metadataSettings);
        metadataClient.loadMetadata(false);
        System.out.println("Metadata loaded: " + (metadataClient.getMetadata() != null));

        ODataSettings query = new ODataSettings(connection);
        query.setInput("entityset", "Products");
        query.setInput("filter", "CategoryID eq 1");
        ODataClient queryClient = new ODataClient(query);
        queryClient.setFormat("JSON");
        queryClient.request(url, "search", "GET");
        for (Map<String, String> row : query.getRows()) {
            System.out.println("Query: " + row);
        }

        ODataSettings insert = new ODataSettings(connection);
        insert.setInput("entityset", "Products");
        // Each property is given as a name, a value and an Edm type, added in that order: first
        // Name, then Price.
        insert.addInput("propertyname", "Name");
        insert.addInput("propertyvalue", "Tea");
        insert.addInput("propertytype", "Edm.String");
        insert.addInput("propertyname", "Price");
        insert.addInput("propertyvalue", "1.75");
        insert.addInput("propertytype", "Edm.Decimal");
        ODataClient insertClient = new ODataClient(insert);
        insertClient.setFormat("JSON");
        insertClient.insert("POST");
        for (Map<String, String> row : insert.getRows()) {
            System.out.println("Inserted: " + row);
        }
    }
}
