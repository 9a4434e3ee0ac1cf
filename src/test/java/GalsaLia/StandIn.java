package GalsaLia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/ODataService.java as a process on a free port for a test, and keeps the request
 * lines it prints.
 */
final class StandIn implements AutoCloseable {

    final String url;
    final List<String> requests = new ArrayList<>();
    private final Process process;

    StandIn(String... options) throws IOException, InterruptedException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/ODataService.java", String.valueOf(port)));
        command.addAll(List.of(options));
        this.process = new ProcessBuilder(command).redirectErrorStream(true).start();
        this.url = "http://127.0.0.1:" + port + "/";
        CountDownLatch started = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(this.process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    if (line.startsWith("OData stand-in listening")) {
                        started.countDown();
                    } else {
                        synchronized (this.requests) {
                            this.requests.add(line);
                        }
                    }
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        if (!started.await(60, TimeUnit.SECONDS)) {
            this.process.destroyForcibly();
            throw new IOException("The OData stand-in did not start: " + this.requests);
        }
    }

    /** The requests seen so far whose line starts with the text. */
    long count(String prefix) {
        synchronized (this.requests) {
            return this.requests.stream().filter(line -> line.startsWith(prefix)).count();
        }
    }

    @Override
    public void close() {
        this.process.destroyForcibly();
    }
}
