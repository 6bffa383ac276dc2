/*
 * An in-memory HTTP server that tests run on the app's configured patch port, answering each
 * request path from a shared map of bodies. publish fills that map with content-addressed files
 * and a manifest, and index.json is built per request from the current manifest's hash. serve logs
 * every request with its Range header so tests can check what was fetched. It resumes bodies from
 * a Range offset with 206. ignoreRange and stall let a test imitate a server without range support
 * or a dropped connection.
 */
package de.telvavan.client;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The patch server on the m2_patch_url port: index.json, bc/manifest.json and bc/files/<sha256>, with Range. */
final class PatchServer implements AutoCloseable {
    static final String MANIFEST = "/bc/manifest.json";

    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Each request as "path" or "path bytes=N-". */
    final List<String> requests = new CopyOnWriteArrayList<>();
    volatile String version;
    volatile long minAppVersionCode;
    volatile boolean ignoreRange;
    /** When set, the next files/ answer sends half its body, waits for this, then drops the connection. */
    volatile CountDownLatch stall;
    private final HttpServer http;

    PatchServer() throws IOException {
        // The port comes from the app's own m2_patch_url, so the code under test reaches this
        // server without extra configuration.
        int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.m2_patch_url)).getPort();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    static String sha(byte[] bytes) {
        return DataDownloader.hex(DataDownloader.sha256().digest(bytes));
    }

    /** Publishes a data version for the bc variant from triples of group, path and content. */
    void publish(String version, String... entries) throws Exception {
        JSONArray list = new JSONArray();
        // entries are read in threes (group, path, content); a length that is not a multiple of
        // three reads past the array, e.g. 4 entries fail at entries[4].
        for (int i = 0; i < entries.length; i += 3) {
            byte[] body = entries[i + 2].getBytes(UTF_8);
            // Bodies are keyed by their hash, so identical contents share one entry, and the
            // manifest's sha256 matches the URL the client requests.
            files.put("/bc/files/" + sha(body), body);
            list.put(new JSONObject().put("path", entries[i + 1]).put("size", body.length)
                    .put("sha256", sha(body)).put("group", entries[i]));
        }
        put(MANIFEST, new JSONObject().put("format", 1).put("kind", "m2-android-manifest")
                .put("version", version).put("files", list).toString());
        // version is set last; until a first publish, /index.json answers 404 unless a test put it
        // directly.
        this.version = version;
    }

    void put(String path, String body) {
        files.put(path, body.getBytes(UTF_8));
    }

    String get(String path) {
        return new String(files.get(path), UTF_8);
    }

    /** Files requests, as in {@link #requests}. */
    List<String> downloads() {
        return requests.stream().filter(r -> r.contains("/files/")).toList();
    }

    /** index.json names the current manifest with its sha256, unless a test put its own. */
    private byte[] index() throws Exception {
        // The hash is taken at request time, so a later put to MANIFEST changes what index.json
        // advertises.
        JSONObject bc = new JSONObject().put("manifest", "bc/manifest.json").put("sha256", sha(files.get(MANIFEST)));
        return new JSONObject().put("format", 1).put("kind", "m2-android-index").put("version", version)
                .put("min_app_version_code", minAppVersionCode).put("variants", new JSONObject().put("bc", bc))
                .toString().getBytes(UTF_8);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(range == null ? path : path + " " + range);
        byte[] body;
        try {
            body = path.equals("/index.json") && version != null && !files.containsKey(path) ? index() : files.get(path);
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Every non-digit is stripped, so "bytes=100-" gives 100; "bytes=0-" gives 0 and a plain
        // 200, and ignoreRange sends the whole body despite the header.
        int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        if (from > 0) exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        // For a 10-byte body from 4: Content-Range "bytes 4-9/10", status 206, length 6.
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            // stall is read once and cleared, so only one files response stalls per latch.
            CountDownLatch latch = path.contains("/files/") ? stall : null;
            if (latch != null) {
                stall = null;
                // Half of what remains is sent, e.g. 3 of 6 bytes, so the client has a partial
                // body to resume.
                out.write(body, from, (body.length - from) / 2);
                out.flush();
                latch.await();
                return; // closing short of the length drops the connection
            }
            out.write(body, from, body.length - from);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
