/*
 * An HttpServer bound to loopback sends every request through answer, which returns the status
 * that the handler logs before closing the exchange. Paths are made canonical against the
 * canonical content folder and get 404 unless they fall strictly inside it, so a request for the
 * folder itself also gets 404. The token file is re-read on every verify call, so edits to it
 * apply without a restart. Any method other than POST or HEAD is answered like GET.
 */
package jp.calbelix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the app's content server (the server itself is not rebuilt). Serves a content
 * folder on loopback: GET/HEAD answer the file at the path with ETag and X-Etag made from its
 * content, POST stores the body at its path, GET /auth/verify checks X-Mc-Auth-Token against
 * the tokens listed in auth_tokens.txt.
 */
public class ContentServer {
    public static final int DEFAULT_PORT = 8765;
    private static final String AUTH_VERIFY_PATH = "/auth/verify";
    private static final String AUTH_TOKEN_HEADER = "X-Mc-Auth-Token";
    private static final String AUTH_TOKENS_FILE = "auth_tokens.txt";

    private final HttpServer mServer;
    private final File mContentDir;

    /** args: [port] [contentDir] */
    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = new File((args.length > 1) ? args[1] : "stubs/content");
        start(port, dir);
        System.out.println("ContentServer: http://localhost:" + port + "/ serving " + dir.getAbsolutePath());
    }

    public static ContentServer start(int port, File contentDir) throws IOException {
        ContentServer server = new ContentServer(port, contentDir);
        server.mServer.start();
        return server;
    }

    private ContentServer(int port, File contentDir) throws IOException {
        mContentDir = contentDir.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    int code = answer(exchange);
                    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void stop() {
        mServer.stop(0);
    }

    private int answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();

        if (path.equals(AUTH_VERIFY_PATH)) {
            int code = isKnownToken(exchange.getRequestHeaders().getFirst(AUTH_TOKEN_HEADER)) ? 200 : 401;
            return send(exchange, code, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
        }

        File file = new File(mContentDir, path).getCanonicalFile();
        // パスがコンテンツフォルダの外を指す場合は扱わない
        if (!file.getPath().startsWith(mContentDir.getPath() + File.separator)) {
            return send(exchange, 404, "text/plain", new byte[0]);
        }

        if (method.equals("POST")) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), exchange.getRequestBody().readAllBytes());
            return send(exchange, 200, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
        }
        if (!file.isFile()) {
            return send(exchange, 404, "text/plain", new byte[0]);
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String etag = "\"" + sha1Hex(body) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("X-Etag", etag);
        return send(exchange, 200, contentType(file.getName()), body);
    }

    /** HEAD sends the headers only */
    private static int send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, (body.length == 0) ? -1 : body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }
        return code;
    }

    private boolean isKnownToken(String token) throws IOException {
        File tokens = new File(mContentDir, AUTH_TOKENS_FILE);
        if (token == null || !tokens.isFile()) {
            return false;
        }
        for (String line : Files.readAllLines(tokens.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && line.trim().equals(token)) {
                return true;
            }
        }
        return false;
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    private static String sha1Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
