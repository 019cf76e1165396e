/*
 * Stand-in, for the tests and the start only, for the app's two outside servers: the site's server
 * (www.congregation.example) and the place search server (api.geonames.org). It is neither real
 * server. One local HTTP server on 127.0.0.1 plays both, reached as the JVM's HTTP proxy.
 */
package com.lorlazo.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the stand-in servers and points the JVM's HTTP proxy settings at them, so OkHttp and
 * HttpURLConnection send every plain-http request here in proxy form. Requests are told apart by
 * the host of the absolute request URI, or by the Host header.
 */
public class StubServers {
    public static final String SITE_HOST = "www.congregation.example";
    public static final String PLACES_HOST = "api.geonames.org";

    private static StubServers running;

    private final HttpServer server;
    private final ExecutorService executor;
    private final SiteServer site;
    private final PlaceSearchServer places;
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    private final String[] savedProps;

    private static final String[] PROXY_PROPS = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    private StubServers() throws IOException {
        site = new SiteServer(readData("site.json").getAsJsonObject());
        places = new PlaceSearchServer(readData("places.json").getAsJsonArray());

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One root context: the request URI arrives in absolute form, so the path is
        // dispatched here rather than by context.
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-servers");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        // The dispatcher thread takes the daemon flag of the thread that starts it, so a JVM
        // that forgets stop() can still end.
        Thread starter = new Thread(server::start, "stub-servers-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        savedProps = new String[PROXY_PROPS.length];
        for (int i = 0; i < PROXY_PROPS.length; i++) {
            savedProps[i] = System.getProperty(PROXY_PROPS[i]);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(getPort()));
        // An empty list, not a cleared one: cleared, the JVM falls back to its default list
        // of local names that skip the proxy.
        System.setProperty("http.nonProxyHosts", "");
    }

    /**
     * Starts the servers unless they already run, and (re)applies the proxy properties.
     */
    public static synchronized StubServers start() {
        if (running == null) {
            try {
                running = new StubServers();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    /**
     * Stops the server and puts the proxy properties back as they were before start.
     */
    public void stop() {
        synchronized (StubServers.class) {
            server.stop(0);
            executor.shutdownNow();
            for (int i = 0; i < PROXY_PROPS.length; i++) {
                if (savedProps[i] == null) {
                    System.clearProperty(PROXY_PROPS[i]);
                } else {
                    System.setProperty(PROXY_PROPS[i], savedProps[i]);
                }
            }
            if (running == this) {
                running = null;
            }
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** One line per request, in the order they were answered. */
    public List<String> getRequestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /** The push token kept by the latest accepted action push, or null. */
    public String getPushToken() {
        return site.getPushToken();
    }

    /** Each accepted push_read: keys uuid, url (null when not sent) and _token. */
    public List<Map<String, String>> getPushReads() {
        return site.getPushReads();
    }

    /** Each accepted beacon_hit: the beacon params sent, state, _token and site_beacon. */
    public List<Map<String, String>> getBeaconHits() {
        return site.getBeaconHits();
    }

    /** Whether the session of this _token has been signed in with fb_token. */
    public boolean isLoggedIn(String token) {
        return site.isLoggedIn(token);
    }

    /** What a stand-in answers: status, content type, body, and a note for the log line. */
    static class Reply {
        final int status;
        final String contentType;
        final String body;
        final String note;
        /** Further response headers, such as Set-Cookie. */
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, String body, String note) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.note = note;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String host = hostOf(ex);
        URI uri = ex.getRequestURI();
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(uri.getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            // Body fields override query fields of the same name, as on a PHP site.
            if (type != null && type.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }

            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            if (SITE_HOST.equals(host)) {
                reply = site.handle(path, params, ex.getRequestHeaders().getFirst("Cookie"));
            } else if (PLACES_HOST.equals(host)) {
                reply = places.handle(path, params);
            } else {
                reply = new Reply(502, "text/plain; charset=utf-8", "No stand-in server for host " + host + "\n", "unknown host");
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain; charset=utf-8", "Stand-in server failure: " + e + "\n", e.toString());
        }

        String line = "[stub " + host + "] " + ex.getRequestMethod() + " " + uri.getPath() + " " + reply.note + " -> " + reply.status;
        requestLog.add(line);
        System.out.println(line);

        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, head || out.length == 0 ? -1 : out.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    /** The host of an absolute request URI, else of the Host header, without port, lower case. */
    private static String hostOf(HttpExchange ex) {
        String host = ex.getRequestURI().getHost();
        if (host == null) {
            host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) {
                return "";
            }
            int colon = host.lastIndexOf(':');
            if (colon > 0 && !host.endsWith("]")) {
                host = host.substring(0, colon);
            }
        }
        return host.toLowerCase(Locale.US);
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    /**
     * Reads a data file of stubs/server/data, found from the working directory or from where
     * these classes were loaded, whichever first has it. The files may start with a comment.
     */
    static JsonElement readData(String name) throws IOException {
        File file = findData(name);
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private static File findData(String name) throws IOException {
        List<File> starts = new ArrayList<>();
        starts.add(new File(System.getProperty("user.dir")).getAbsoluteFile());
        try {
            starts.add(new File(StubServers.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception e) {
            // No code source: the working directory is the only start.
        }
        for (File dir : starts) {
            for (File d = dir; d != null; d = d.getParentFile()) {
                File f = new File(d, "stubs/server/data/" + name);
                if (f.isFile()) {
                    return f;
                }
            }
        }
        throw new IOException("stubs/server/data/" + name + " not found from " + starts);
    }
}
