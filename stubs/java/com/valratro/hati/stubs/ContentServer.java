package com.valratro.hati.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in for every remote host: an HTTP proxy on 127.0.0.1 that answers a GET for http://HOST[:port]/PATH
 * with the file ROOT/HOST/PATH (404 when missing). Keys ("example.com/podcast/feed.xml") are host plus path.
 */
public final class ContentServer {
    private final File root;
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "content-server");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private final Map<String, Integer> rates = new ConcurrentHashMap<>();

    private ContentServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(threads);
        server.start();
    }

    public static ContentServer start(File root) throws IOException {
        return new ContentServer(root);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** How many requests (answered or not) asked for this host and path. */
    public int requestCount(String hostAndPath) {
        return counts.getOrDefault(hostAndPath, 0);
    }

    /** Sends this host and path's body at the given rate from now on. */
    public void throttle(String hostAndPath, int bytesPerSecond) {
        rates.put(hostAndPath, bytesPerSecond);
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        // A proxy request names its target in absolute form; a direct one names the host in its Host header.
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost()
                : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String key = host + uri.getPath();
        counts.merge(key, 1, Integer::sum);
        File file = new File(root, key);
        try (HttpExchange ex = exchange) {
            if (!file.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            ex.getResponseHeaders().set("Content-Type", type(file.getName()));
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            Integer rate = rates.get(key);
            int chunk = rate == null ? body.length : Math.max(1, rate / 10);
            for (int at = 0; at < body.length; at += chunk) {
                out.write(body, at, Math.min(chunk, body.length - at));
                out.flush();
                if (rate != null) {
                    Thread.sleep(1000L * chunk / rate);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away (a cancelled download) or the server stopped: nothing more to send.
        }
    }

    private static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "xml": return "text/xml";
            case "m3u": return "audio/x-mpegurl";
            case "pls": return "audio/x-scpls";
            case "mp3": return "audio/mpeg";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }
}
