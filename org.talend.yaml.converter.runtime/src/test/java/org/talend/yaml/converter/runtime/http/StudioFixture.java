package org.talend.yaml.converter.runtime.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.talend.core.repository.model.ProxyRepositoryFactory;
import org.talend.studio.StudioLauncher;

/**
 * Starts the stand-in studio in the test JVM on a temporary workspace holding a few jobs of the
 * sample workspace (stubs/workspace), both ports free ones, and calls its HTTP API.
 */
public final class StudioFixture implements AutoCloseable {

    public static final String EMBEDDED_PORT = "talend.yaml.converter.runtime.embedded.port";

    private static final Path SAMPLES = Path.of("..", "stubs", "workspace");

    private final Map<String, String> previous = new HashMap<>();
    private final HttpClient http = HttpClient.newHttpClient();
    private final StudioLauncher studio;

    /** An HTTP answer. */
    public record Answer(int status, String body) {
    }

    private StudioFixture(Path workspace, String open, Map<String, String> settings) throws Exception {
        set(ProxyRepositoryFactory.WORKSPACE_PROPERTY, workspace.toString());
        set(StudioLauncher.OPEN_PROPERTY, open);
        set(StudioLauncher.HTTP_PORT_PROPERTY, "0");
        set("talend.yaml.converter.runtime.port", "0");
        settings.forEach(this::set);
        try {
            studio = StudioLauncher.start();
        } catch (Exception e) {
            restore();
            throw e;
        }
    }

    /**
     * @param jobs sample jobs to copy, as type folder and file base name: "PROCESS/orders_0.1"
     * @param open ids of the jobs to open, comma-separated, the last one active
     * @param settings further system properties, restored on close
     */
    public static StudioFixture start(Path workspace, String open, Map<String, String> settings, String... jobs)
            throws Exception {
        for (String job : jobs) {
            Files.createDirectories(workspace.resolve(job).getParent());
            for (String extension : new String[] { ".item", ".properties", ".spring" }) {
                Path sample = SAMPLES.resolve(job + extension);
                if (Files.exists(sample)) {
                    Files.copy(sample, workspace.resolve(job + extension));
                }
            }
        }
        return new StudioFixture(workspace, open, settings);
    }

    /**
     * @return a text resource beside this class, e.g. the YAML export of a sample job
     */
    public static String resource(String name) throws IOException {
        try (InputStream in = StudioFixture.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public StudioLauncher studio() {
        return studio;
    }

    /** Calls the embedded server. */
    public Answer call(String method, String path, String body) throws IOException, InterruptedException {
        return send(Integer.getInteger(EMBEDDED_PORT), method, path, body);
    }

    /** Calls the whiteboard's servlets. */
    public Answer whiteboard(String method, String path, String body) throws IOException, InterruptedException {
        return send(studio.getWhiteboardPort(), method, path, body);
    }

    public Answer get(String path) throws IOException, InterruptedException {
        return call("GET", path, null);
    }

    private Answer send(int port, String method, String path, String body) throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (body != null) {
            builder.header("Content-Type", "application/x-yaml");
        }
        HttpRequest request = builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        return new Answer(response.statusCode(), response.body());
    }

    private void set(String key, String value) {
        previous.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    private void restore() {
        previous.forEach((key, value) -> {
            if (value == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, value);
            }
        });
    }

    @Override
    public void close() {
        try {
            studio.stop();
        } finally {
            restore();
        }
    }
}
