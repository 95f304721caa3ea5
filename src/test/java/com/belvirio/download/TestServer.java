/*
 * Runs a JDK HttpServer on a loopback port chosen by the system and serves in-memory files
 * registered with add, with one handler for every path. handle looks up the path and honours the
 * start of a Range header unless ignoreRange is set. It writes the body in 8 KB chunks, sleeping
 * chunkDelayMs after each one. The files, ranges and flag fields are read by the server's pool
 * threads while tests change them.
 */
package com.belvirio.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

/** Serves byte arrays on 127.0.0.1 with Range (206) support; unknown paths get 404. */
public class TestServer {
    /**
     * Keyed by URL path, including its leading slash.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Every Range header received, in arrival order, so tests can see where a resumed download
     * restarted.
     */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /** Milliseconds slept after each 8 KB sent. */
    public volatile int chunkDelayMs = 0;
    /** Answers 200 with the whole file even when a Range is asked for. */
    public volatile boolean ignoreRange = false;
    private final HttpServer mServer;

    public TestServer() throws IOException {
        // Port 0 makes the system pick a free port, which url reads back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        // A cached pool lets several slow responses run at once.
        mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        mServer.start();
    }

    public String add(String name, int size) {
        byte[] data = new byte[size];
        // The generator is seeded with the size, so files of the same size always have the same
        // bytes, across runs too.
        new Random(size).nextBytes(data);
        files.put("/" + name, data);
        return url(name);
    }

    public String url(String name) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + name;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] data = files.get(exchange.getRequestURI().getPath());
        if (data == null) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = ignoreRange ? null : exchange.getRequestHeaders().getFirst("Range");
        int start = 0;
        if (range != null) {
            ranges.add(range);
            // Only the first number of "bytes=N-..." is used; any end value is ignored and the
            // body runs to the last byte. For example, "bytes=1000-" on a 3000-byte file gives
            // 206, Content-Range "bytes 1000-2999/3000" and 2000 bytes.
            start = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
        }
        // The content length is always the number of bytes from start to the end of the file.
        exchange.sendResponseHeaders(range != null ? 206 : 200, data.length - start);
        try (OutputStream os = exchange.getResponseBody()) {
            for (int i = start; i < data.length; i += 8192) {
                // The last chunk is shorter when fewer than 8192 bytes remain.
                os.write(data, i, Math.min(8192, data.length - i));
                if (chunkDelayMs > 0) {
                    Thread.sleep(chunkDelayMs);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
        exchange.close();
    }
}
