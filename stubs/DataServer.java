package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the app's data server, which can't be had here: a small HTTP server on 127.0.0.1
 * serving the files of one folder as the app's loaders fetch them. 200 with the body, an ETag and
 * Last-Modified; 304 for a matching If-None-Match, or for an unchanged If-Modified-Since when no
 * ETag is sent; 404 for a missing file. Each answer is recorded as "status /path". hold() keeps
 * every answer back until release(), as a slow network would.
 */
public final class DataServer implements AutoCloseable {

    private final Path mRoot;
    private final HttpServer mServer;
    private final List<String> mAnswers = new ArrayList<>();
    private volatile CountDownLatch mHeld = new CountDownLatch(0);

    public DataServer(Path root) throws IOException {
        mRoot = root.toAbsolutePath().normalize();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    /** The base address of the served folder, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public synchronized List<String> answers() {
        return new ArrayList<>(mAnswers);
    }

    public void hold() {
        mHeld = new CountDownLatch(1);
    }

    public void release() {
        mHeld.countDown();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            mHeld.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String path = exchange.getRequestURI().getPath();
        Path file = mRoot.resolve(path.substring(1)).normalize();
        int status;
        byte[] body = new byte[0];
        if (!file.startsWith(mRoot) || !Files.isRegularFile(file)) {
            status = 404;
        } else {
            byte[] content = Files.readAllBytes(file);
            String etag = "\"" + Integer.toHexString(Arrays.hashCode(content)) + "\"";
            Instant modified = Files.getLastModifiedTime(file).toInstant().with(java.time.temporal.ChronoField.NANO_OF_SECOND, 0);
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Last-Modified",
                    DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atZone(ZoneOffset.UTC)));
            String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            boolean unchanged = ifNoneMatch != null ? ifNoneMatch.equals(etag)
                    : ifModifiedSince != null && !modified.isAfter(
                            ZonedDateTime.parse(ifModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
            status = unchanged ? 304 : 200;
            if (!unchanged) {
                body = content;
            }
        }
        synchronized (this) {
            mAnswers.add(status + " " + path);
        }
        exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        release();
        mServer.stop(0);
    }
}
