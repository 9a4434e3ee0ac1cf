/*
 * Runs HttpSession end to end against servers on the loopback address. One JDK HttpServer is
 * started once for the class, with one context per behaviour, and some tests add their own HTTPS
 * server, proxy, tunnel relay or SOCKS relay. Each test builds an HttpConfig through the helpers
 * and sends through send, which attaches a Body listener and returns the received text. The tests
 * then assert on body, status, headers, cookies, thrown exceptions or log files. The shared state
 * is the server, the base URL, the temp directory and lastNtlmType3, which the ntlm context writes
 * and one test reads.
 */
package GalsaLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpSessionTest {

    /**
     * Static, so one temporary directory serves every test; each test uses its own file name
     * inside it.
     */
    @TempDir
    static Path dir;
    static HttpServer server;
    static String base;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, so base can only be built from the bound
        // address once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", HttpSessionTest::echo);
        // Sends two values of one header and two cookies of the same name, which
        // reportsStatusHeadersAndCookies expects merged as "a,b" and as a list of both cookie
        // values.
        server.createContext("/status", exchange -> {
            exchange.getResponseHeaders().add("X-Multi", "a");
            exchange.getResponseHeaders().add("X-Multi", "b");
            exchange.getResponseHeaders().add("Set-Cookie", "k=1; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "k=2");
            reply(exchange, 200, "text/plain", "ok");
        });
        // Answers with the status given after the '=' of the query, so "c=404" gives 404; only 400
        // carries a JSON error body.
        server.createContext("/code", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            int code = Integer.parseInt(query.substring(query.indexOf('=') + 1));
            if (code == 400) {
                reply(exchange, 400, "application/json", "{\"error\":{\"code\":\"E1\",\"message\":\"Bad filter value\"}}");
            } else {
                reply(exchange, code, "text/plain", "");
            }
        });
        // Accepts only the Basic header for the expected user and password; any other request gets
        // 401 with a Basic challenge.
        server.createContext("/basic", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String expected = "Basic " + Base64.getEncoder().encodeToString("ann:s3cret".getBytes(StandardCharsets.UTF_8));
            if (expected.equals(auth)) {
                reply(exchange, 200, "text/plain", "welcome");
            } else {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
                reply(exchange, 401, "text/plain", "");
            }
        });
        server.createContext("/digest", HttpSessionTest::digest);
        server.createContext("/ntlm", HttpSessionTest::ntlm);
        // 200000 bytes is large enough to arrive in several chunks, as the secondary listener test
        // checks.
        server.createContext("/large", exchange -> reply(exchange, 200, "text/plain", "x".repeat(200000)));
        // Sends headers at once, then one byte every 200 ms for 20 bytes, about 4 s in all, so
        // only a deadline that covers the body transfer can stop it within 3 s.
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // A length of 0 makes the server use chunked encoding, since the total is not known up
            // front.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 20; i++) {
                    out.write('x');
                    out.flush();
                    Thread.sleep(200);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // Holds back the whole response for 2 s, which tests a deadline that expires before any
        // header arrives.
        server.createContext("/late", exchange -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // stopped
            }
            reply(exchange, 200, "text/plain", "late");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        // HttpServer takes -1 as "no body" and 0 as chunked, so an empty body must be sent with
        // -1.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange completes the response for the client.
        exchange.close();
    }

    /** Answers "METHOD|query|content type|body". */
    static void echo(HttpExchange exchange) throws IOException {
        // The whole request body is read before replying; an absent Content-Type or query prints
        // as "null", so a plain GET echoes as "GET|null|null|".
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        reply(exchange, 200, "text/plain", exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery() + "|"
            + exchange.getRequestHeaders().getFirst("Content-Type") + "|" + body);
    }

    /**
     * Checks a Digest answer with qop auth: HA1 is the MD5 of user, realm and password, and HA2
     * the MD5 of method and uri. The expected response is the MD5 of HA1, the fixed nonce, nc,
     * cnonce, qop and HA2, all joined by colons.
     */
    static void digest(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Digest ")) {
            Map<String, String> p = new HashMap<>();
            // The header after "Digest " is split on commas and then at the first '=', with quotes
            // removed, so uri="/digest" is stored as /digest.
            for (String part : auth.substring(7).split(",\\s*")) {
                String[] kv = part.split("=", 2);
                p.put(kv[0].trim(), kv[1].replace("\"", ""));
            }
            String ha1 = md5("ann:test:s3cret");
            String ha2 = md5(exchange.getRequestMethod() + ":" + p.get("uri"));
            String expected = md5(ha1 + ":n0nce:" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
            if (expected.equals(p.get("response"))) {
                reply(exchange, 200, "text/plain", "digest ok");
                return;
            }
        }
        // Any other request, including one with a wrong response, gets the challenge again with a
        // 401.
        exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"test\", qop=\"auth\", nonce=\"n0nce\", opaque=\"op\"");
        reply(exchange, 401, "text/plain", "");
    }

    /**
     * Written by the ntlm context on its final message and read by
     * answersBasicDigestAndNtlmChallenges; being static, it keeps the last value across tests.
     */
    static String lastNtlmType3;

    /**
     * Plays a three-step NTLM exchange. A request without a header gets a bare NTLM challenge, a
     * message whose byte 8 is 1 gets a fixed 48-byte reply with 401, and any other message is
     * accepted with 200.
     */
    static void ntlm(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] message = auth != null && auth.startsWith("NTLM ") ? Base64.getDecoder().decode(auth.substring(5)) : null;
        if (message == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
            reply(exchange, 401, "text/plain", "");
        } else if (message[8] == 1) {
            // A fixed byte layout starting with the "NTLMSSP\0" signature; none of it is derived
            // from the request.
            byte[] type2 = new byte[48];
            System.arraycopy("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII), 0, type2, 0, 8);
            type2[8] = 2;
            type2[16] = 48;
            type2[20] = 0x01;
            type2[21] = 0x02;
            for (int i = 0; i < 8; i++) {
                type2[24 + i] = (byte) (i + 1);
            }
            type2[44] = 48;
            exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(type2));
            reply(exchange, 401, "text/plain", "");
        } else {
            // The message is decoded as UTF-16LE so that user and domain names in that form become
            // searchable text. Its byte 8 is appended after '|', so a third message ends with
            // "|3".
            lastNtlmType3 = new String(message, StandardCharsets.UTF_16LE) + "|" + message[8];
            reply(exchange, 200, "text/plain", "ntlm ok");
        }
    }

    /**
     * Lowercase hex of the MD5 of the UTF-8 text, the form the Digest check compares against.
     */
    static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Every Java platform must provide MD5, so this only turns the checked exception into
            // an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each call gives a fresh HttpConfig, so tests never share settings; the path may carry a
     * query, as in "/echo?a=1".
     */
    static HttpConfig config(String path) {
        HttpConfig config = new HttpConfig();
        config.setUrl(base + path);
        return config;
    }

    /** Collects the response body as the program's readers do, through the listener. */
    static final class Body implements HttpListener {
        /**
         * Collects only direction 1; bytes of any other direction are ignored, so the text holds
         * just the response body.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        @Override
        public void onBytes(int direction, long total, int count, byte[] data) {
            if (direction == 1) {
                bytes.writeBytes(data);
            }
        }

        String text() {
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * The listener is set before send so that it sees every response byte; the text is empty when
     * no body comes back, as for HEAD.
     */
    static String send(HttpSession session, String method) throws ODataException {
        Body body = new Body();
        session.setListener(body);
        session.send(method);
        return body.text();
    }

    static String send(RequestConfig config, String method) throws ODataException {
        // A new session per call, so nothing carries over between these sends.
        return send(new HttpSession(config), method);
    }

    /** A configuration whose POST form encoding is the given one. */
    static HttpConfig encoded(String encoding) {
        // The encoding name is passed as given, for example "multipartformdata" or "querystring".
        HttpConfig config = config("/echo");
        config.setContentEncoding(encoding);
        return config;
    }

    @Test
    void sendsEveryVerbWithItsBody() throws Exception {
        // A GET without a body reports Content-Type null and an empty body.
        assertEquals("GET|a=1|null|", send(config("/echo?a=1"), "get"));

        HttpSession head = new HttpSession(config("/echo"));
        assertEquals("", send(head, "head"));
        assertEquals(200, head.getStatusCode());

        HttpSession form = new HttpSession(config("/echo"));
        // Form encoding turns the space into '+' and '&' into %26, giving name=a+b%26c.
        form.addParam("name", "a b&c");
        assertEquals("POST|null|application/x-www-form-urlencoded|name=a+b%26c", send(form, "post"));

        HttpSession multipart = new HttpSession(encoded("multipartformdata"));
        multipart.addParam("field", "value");
        multipart.addBinaryParam("bin", new byte[]{1, 2});
        String sent = send(multipart, "post");
        assertTrue(sent.startsWith("POST|null|multipart/form-data; boundary="), sent);
        assertTrue(sent.contains("Content-Disposition: form-data; name=\"field\"\r\n\r\nvalue"), sent);
        // The binary parameter bytes 1 and 2 go out base64-encoded as AQI=.
        assertTrue(sent.contains("Content-Transfer-Encoding: base64\r\n\r\nAQI="), sent);

        HttpSession query = new HttpSession(encoded("querystring"));
        query.addParam("q", "x y");
        // With query-string encoding a "post" goes out as GET with the parameters in the query.
        // The second send gives the same text, showing the parameters are not appended twice.
        assertEquals("GET|q=x+y|null|", send(query, "post"));
        assertEquals("GET|q=x+y|null|", send(query, "post"));

        HttpSession put = new HttpSession(config("/echo"));
        put.setBody("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        // A set body goes out unchanged, and no Content-Type is added for it.
        assertEquals("PUT|null|null|{\"a\":1}", send(put, "put"));

        HttpSession patch = new HttpSession(config("/echo"));
        patch.setBody("p".getBytes(StandardCharsets.UTF_8));
        assertEquals("PATCH|null|null|p", send(patch, "patch"));

        assertEquals("DELETE|null|null|", send(config("/echo"), "delete"));
        HttpSession deleteWithBody = new HttpSession(config("/echo"));
        deleteWithBody.setBody("ids=1".getBytes(StandardCharsets.UTF_8));
        // DELETE also carries a body when one is set.
        assertEquals("DELETE|null|null|ids=1", send(deleteWithBody, "delete"));

        HttpSession upload = new HttpSession(config("/echo"));
        upload.addParam("file", "content");
        String uploaded = send(upload, "upload");
        assertTrue(uploaded.startsWith("POST|null|multipart/form-data"), uploaded);
        // The upload verb posts multipart form data, and the body is expected to end in "####--".
        assertTrue(uploaded.endsWith("####--"), uploaded);

        Path file = dir.resolve("body.txt");
        Files.writeString(file, "from a file");
        HttpSession fromFile = new HttpSession(config("/echo"));
        // loadFile takes a file URL, and the loaded content becomes the PUT body.
        fromFile.loadFile("file://" + file);
        assertEquals("PUT|null|null|from a file", send(fromFile, "put"));
    }

    @Test
    void reportsStatusHeadersAndCookies() throws Exception {
        HttpSession session = new HttpSession(config("/status"));
        // doGet sends without the Body listener, since this test reads only status, headers and
        // cookies.
        session.doGet();
        assertEquals("HTTP/1.1 200 OK", session.getStatusLine());
        // Header names are looked up in lower case, and repeated values are joined with commas.
        assertEquals("a,b", session.getResponseHeaders().get("x-multi"));
        assertEquals("text/plain", session.getContentTypeHeader());
        // Both Set-Cookie values of k are kept in order, without the "k=" and with the attribute
        // name lowercased, in a Vector.
        assertEquals(List.of("1; path=/", "2"), session.getCookies().get("k"));
        assertTrue(session.getCookies().get("k") instanceof Vector);
    }

    static HttpConfig login(String path, String user, String password, String scheme) {
        HttpConfig config = config(path);
        config.setUser(user);
        config.setPassword(password);
        config.setAuthScheme(scheme);
        return config;
    }

    @Test
    void answersBasicDigestAndNtlmChallenges() throws Exception {
        HttpConfig basic = login("/basic", "ann", "s3cret", "basic");
        assertEquals("welcome", send(basic, "get"));

        HttpConfig wrong = login("/basic", "ann", "nope", "basic");
        ODataException refused = assertThrows(ODataException.class, () -> send(wrong, "get"));
        // A refused login surfaces as an ODataException whose code is the status, 401.
        assertEquals("401", refused.getCode());

        HttpConfig digest = login("/digest", "ann", "s3cret", "digest");
        assertEquals("digest ok", send(digest, "get"));

        HttpConfig ntlm = login("/ntlm", "CORP\\ann", "s3cret", "ntlm");
        assertEquals("ntlm ok", send(ntlm, "get"));
        assertTrue(lastNtlmType3.endsWith("|3"), lastNtlmType3);
        assertTrue(lastNtlmType3.contains("ann") && lastNtlmType3.contains("CORP"), lastNtlmType3);
    }

    @Test
    void checksTheServerCertificate() throws Exception {
        Path store = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12", "-keystore", store.toString(),
            "-storepass", "changeit", "-keypass", "changeit", "-dname", "CN=localhost", "-validity", "2", "-ext", "SAN=ip:127.0.0.1")
            .inheritIO().start();
        // Exit code 0 means the store was written; otherwise the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source mean the defaults; the server needs only
        // its key.
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> reply(exchange, 200, "text/plain", "secure"));
        https.start();
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
        // Lowercase hex of the SHA-256 of the DER certificate; the loop passes it uppercased, so
        // the match must ignore case.
        String thumbprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("server").getEncoded()));
        try {
            HttpConfig untrusted = new HttpConfig();
            untrusted.setUrl(url);
            ODataException refused = assertThrows(ODataException.class, () -> send(untrusted, "get"));
            // With no SSLServerCert setting the self-signed certificate fails the default trust
            // check, and the error says "not accepted".
            assertTrue(refused.getMessage().contains("not accepted"), refused.getMessage());

            // Both "*" and the exact thumbprint must let the request through.
            for (String accepted : new String[]{"*", thumbprint.toUpperCase()}) {
                HttpConfig config = new HttpConfig();
                config.setUrl(url);
                config.setSslServerCert(accepted);
                assertEquals("secure", send(config, "get"));
            }
        } finally {
            // The HTTPS server is stopped even when an assertion fails.
            https.stop(0);
        }
    }

    @Test
    void goesThroughAnAuthenticatingProxyUnlessTheHostIsExempt() throws Exception {
        // A plain HttpServer that answers itself instead of forwarding. It replies with "proxied "
        // and the request URI it received, which holds the full target URL when a client speaks to
        // a proxy.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            String expected = "Basic " + Base64.getEncoder().encodeToString("pu:pp".getBytes(StandardCharsets.UTF_8));
            if (expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                reply(exchange, 200, "text/plain", "proxied " + exchange.getRequestURI());
            } else {
                // Without the expected Proxy-Authorization it answers 407 with a Basic challenge,
                // which the client must answer.
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                reply(exchange, 407, "text/plain", "");
            }
        });
        proxy.start();
        try {
            // A direct call first shows that the target works without a proxy.
            assertEquals("GET|direct=1|null|", send(config("/echo?direct=1"), "get"));
            HttpConfig config = config("/echo?a=1");
            config.setProxyServer("127.0.0.1");
            config.setProxyPort(proxy.getAddress().getPort());
            config.setProxyUser("pu");
            config.setProxyPassword("pp");
            config.setProxyAuthScheme("BASIC");
            // The absolute URL in the reply shows the request went to the proxy and was authorized
            // with pu:pp.
            assertEquals("proxied " + base + "/echo?a=1", send(config, "get"));

            HttpConfig exempt = config("/echo?direct=1");
            exempt.setProxyServer("127.0.0.1");
            exempt.setProxyPort(proxy.getAddress().getPort());
            // Naming the target host in the proxy exceptions sends the request directly, so the
            // echo answers rather than the proxy.
            exempt.setProxyExceptions("127.0.0.1");
            assertEquals("GET|direct=1|null|", send(exempt, "get"));
        } finally {
            proxy.stop(0);
        }
    }

    interface Handshake {
        /** Reads the client's greeting, answers it and returns the connection to the target. */
        Socket open(DataInputStream in, OutputStream out) throws IOException;
    }

    /** A relay on a free port: after the handshake, bytes flow both ways between client and target. */
    static ServerSocket relay(Handshake handshake) throws IOException {
        // Listens with a backlog of 50 on a free loopback port, which callers read through
        // getLocalPort.
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(() -> {
            // The loop ends once the test closes the listener: accept then throws, the catch
            // swallows it, and isClosed stops the loop.
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    Socket target = handshake.open(new DataInputStream(client.getInputStream()), client.getOutputStream());
                    // A null target means the handshake refused the client; only that client is
                    // closed, and the relay keeps accepting.
                    if (target == null) {
                        client.close();
                        continue;
                    }
                    // Two copying threads, one per direction, carry bytes until a side closes.
                    pipe(client.getInputStream(), target.getOutputStream());
                    pipe(target.getInputStream(), client.getOutputStream());
                } catch (IOException e) {
                    // the listener closed
                }
            }
        });
        // Daemon threads do not keep the JVM alive after the tests end.
        accepting.setDaemon(true);
        accepting.start();
        return listener;
    }

    static void pipe(InputStream in, OutputStream out) {
        Thread copying = new Thread(() -> {
            try {
                // transferTo copies until end of stream and does not close out.
                in.transferTo(out);
            } catch (IOException e) {
                // one side closed
            }
        });
        copying.setDaemon(true);
        copying.start();
    }

    @Test
    void tunnelsEveryTargetWhenTheProxySslTypeIsTunnel() throws Exception {
        // A CopyOnWriteArrayList, because the relay thread writes while the test thread reads.
        List<String> seen = new CopyOnWriteArrayList<>();
        try (ServerSocket proxy = relay((in, out) -> {
            // The first line is expected as "CONNECT host:port HTTP/1.1"; host and port are taken
            // from its second word.
            String line = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII)).readLine();
            seen.add(line);
            String[] target = line.split(" ")[1].split(":");
            // Success is answered before the target socket opens, and the relay then pipes the
            // bytes.
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return new Socket(target[0], Integer.parseInt(target[1]));
        })) {
            HttpConfig config = config("/echo?via=tunnel");
            config.setProxyServer("127.0.0.1");
            config.setProxyPort(proxy.getLocalPort());
            config.setProxySslType("tunnel");
            assertEquals("GET|via=tunnel|null|", send(config, "get"));
            // Exactly one CONNECT, sent for a plain http target, shows that tunnel mode tunnels
            // even a non-TLS server.
            assertEquals(List.of("CONNECT 127.0.0.1:" + server.getAddress().getPort() + " HTTP/1.1"), seen);
        }
    }

    @Test
    void logsInToASocksFiveFirewall() throws Exception {
        try (ServerSocket firewall = relay((in, out) -> {
            // SOCKS5 greeting: a version byte, then a count and that many method bytes; the reply
            // picks method 2, username and password.
            in.readUnsignedByte();
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[]{5, 2});
            // Login subnegotiation: a version byte, then the length-prefixed user and password.
            in.readUnsignedByte();
            String login = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8) + ":"
                + new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
            // Status 0 accepts fw:fwpass and 1 refuses; after a refusal, returning null makes the
            // relay close the client.
            out.write(new byte[]{1, (byte) (login.equals("fw:fwpass") ? 0 : 1)});
            if (!login.equals("fw:fwpass")) {
                return null;
            }
            // Connect request: version, command and reserved bytes are skipped, then the address
            // type, then a length-prefixed host name and a two-byte port.
            in.readFully(new byte[3]);
            in.readUnsignedByte();
            String host = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.US_ASCII);
            int port = in.readUnsignedShort();
            // A success reply with an all-zero IPv4 bound address; after it the client speaks HTTP
            // through the relay.
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            return new Socket(host, port);
        })) {
            // One run uses the right password and one a wrong one, whose error must name the
            // refused user.
            for (String password : new String[]{"fwpass", "wrong"}) {
                HttpConfig config = config("/echo?via=socks");
                config.setFirewallType("SOCKS5");
                config.setFirewallServer("127.0.0.1");
                config.setFirewallPort(firewall.getLocalPort());
                config.setFirewallUser("fw");
                config.setFirewallPassword(password);
                if (password.equals("fwpass")) {
                    assertEquals("GET|via=socks|null|", send(config, "get"));
                } else {
                    ODataException refused = assertThrows(ODataException.class, () -> send(config, "get"));
                    assertTrue(refused.getMessage().contains("refused the user fw"), refused.getMessage());
                }
            }
        }
    }

    @Test
    void negotiatesWithTheRealmAndKdcOfKrb5Conf() throws Exception {
        Path conf = dir.resolve("krb5.conf");
        // Sets EXAMPLE.TEST as the default realm with two KDCs, the first on port 1 where nothing
        // listens. The other realm listed before it checks that the default realm's block is the
        // one used.
        Files.writeString(conf, "[libdefaults]\n  default_realm = EXAMPLE.TEST\n[realms]\n  OTHER.TEST = {\n    kdc = 127.0.0.2\n  }\n"
            + "  EXAMPLE.TEST = {\n    kdc = 127.0.0.1:1 # none listens\n    kdc = 127.0.0.1:2\n  }\n");
        Path log = dir.resolve("kerberos.log");
        String previous = System.getProperty("java.security.krb5.conf");
        // The JDK reads this property for its Kerberos configuration; the old value is kept so the
        // finally block can restore it.
        System.setProperty("java.security.krb5.conf", conf.toString());
        try {
            HttpConfig config = login("/ntlm", "ann", "pw", "negotiate");
            config.setKerberosSpn("HTTP/127.0.0.1");
            config.setLogFile(log.toString());
            // The checks below read Kerberos lines from the log written at this verbosity.
            config.setVerbosity("2");
            ODataException failed = assertThrows(ODataException.class, () -> send(config, "get"));
            assertTrue(failed.getMessage().contains("Kerberos login failed"), failed.getMessage());
            String text = Files.readString(log);
            assertTrue(text.contains("KDC for Realm EXAMPLE.TEST: 127.0.0.1:1"), text);
            assertTrue(text.contains("KerberosUser: ann@EXAMPLE.TEST"), text);
        } finally {
            if (previous == null) {
                System.clearProperty("java.security.krb5.conf");
            } else {
                System.setProperty("java.security.krb5.conf", previous);
            }
            // These two are cleared as well, so no realm or KDC value carries over to later tests
            // in the same JVM.
            System.clearProperty("java.security.krb5.realm");
            System.clearProperty("java.security.krb5.kdc");
        }
    }

    @Test
    void logsAtLevelThreeWithSensitiveValuesRedactedAndReuseMarked() throws Exception {
        Path log = dir.resolve("session.log");
        // Two sessions write to the same log file, and the log must mark a new connection and a
        // reused one.
        for (int i = 0; i < 2; i++) {
            HttpConfig config = config("/echo?token=TopSecret&page=" + i);
            config.setLogFile(log.toString());
            config.setVerbosity("3");
            config.setSensitiveParams("token");
            // The response still carries the real token; only the log hides it.
            assertTrue(send(config, "get").contains("token=TopSecret"));
        }
        String text = Files.readString(log);
        assertFalse(text.contains("TopSecret"), text);
        // In the second request's line only the token value is replaced, while page stays.
        assertTrue(text.contains("token=[REDACTED]&page=1"), text);
        assertTrue(text.contains("[New]") && text.contains("[Reused]"), text);
    }

    @Test
    void mapsStatusCodesAndErrorBodiesToTypedErrors() throws Exception {
        HttpConfig notFound = config("/code?c=404");
        // Only the codes listed here become EntityNotFoundException; the same 404 without this
        // setting stays a plain ODataException coded "404".
        notFound.setKeyNotFoundStatusCodes(new int[]{404});
        assertThrows(EntityNotFoundException.class, () -> send(notFound, "get"));

        ODataException plain = assertThrows(ODataException.class, () -> send(config("/code?c=404"), "get"));
        assertFalse(plain instanceof EntityNotFoundException);
        assertEquals("404", plain.getCode());

        HttpConfig failing = config("/code?c=400");
        HttpSession session = new HttpSession(failing);
        ODataException error = assertThrows(ODataException.class, () -> send(session, "get"));
        // The message joins the status and the message from the JSON error body.
        assertEquals("400: Bad filter value", error.getMessage());
        // The session reads the changed URL on its next send, so the same session succeeds after a
        // failed one.
        failing.setUrl(base + "/status");
        assertEquals("ok", send(session, "get"));
    }

    @Test
    void handsEachChunkOfABodyToASecondaryListener() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        HttpSession session = new HttpSession(config("/large"));
        session.setSecondaryListener(new SecondaryListener() {
            @Override
            public void onData(int direction, byte[] data, int offset, int length) {
                if (direction == 1) {
                    // Chunks arrive as slices of data, so only offset to offset plus length is
                    // copied.
                    received.write(data, offset, length);
                }
            }
        });
        session.doGet();
        // The chunks joined must equal the full body, so none may be lost or repeated.
        assertEquals("x".repeat(200000), received.toString(StandardCharsets.UTF_8));
    }

    @Test
    void timesOutALateAnswerAndATransferPastItsDeadline() {
        for (String path : new String[]{"/late", "/slow"}) {
            HttpConfig config = config(path);
            // A timeout of 1 against /late (2 s of silence) and /slow (about 4 s of trickle); both
            // must fail within 3 s.
            config.setTimeout(1);
            long start = System.currentTimeMillis();
            ODataException failure = assertThrows(ODataException.class, () -> send(config, "get"));
            assertTrue(failure.getMessage().contains("Timeout"), failure.getMessage());
            assertTrue(System.currentTimeMillis() - start < 3000);
        }
    }

    @Test
    void replaysARecordingAfterTheServerHasGone() throws Exception {
        // A server that lives only for the recording, answering 201 with a JSON body and one
        // cookie.
        HttpServer recorded = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorded.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "session=abc");
            reply(exchange, 201, "application/json", "{\"id\":7}");
        });
        recorded.start();
        String url = "http://127.0.0.1:" + recorded.getAddress().getPort() + "/items";
        Path file = dir.resolve("exchanges.txt");
        HttpConfig recording = new HttpConfig();
        recording.setUrl(url);
        // The generator writes each exchange to the file with ByteData=true, matching the
        // byte-data flag set for the replay.
        recording.setTestFileGenerator(HttpTestFileGenerator.create(file.toString(), "ByteData=true"));
        assertEquals("{\"id\":7}", send(recording, "get"));
        // The server is stopped before the replay, so the replayed answer can only come from the
        // file.
        recorded.stop(0);

        HttpConfig replay = new HttpConfig();
        replay.setUrl(url);
        replay.setHttpTestFile(file.toString());
        replay.setHttpTestFileIsByteData(true);
        HttpSession session = new HttpSession(replay);
        assertEquals("{\"id\":7}", send(session, "get"));
        assertEquals(201, session.getStatusCode());
        assertEquals("application/json", session.getContentTypeHeader());
        // A single cookie comes back as its plain value, whereas two of one name came back as a
        // Vector in reportsStatusHeadersAndCookies.
        assertEquals("abc", session.getCookies().get("session"));
    }
}
