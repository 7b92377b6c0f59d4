/*
 * Stand-in for the app's relay server (api.messenger-relay.example), in memory, for tests and
 * local runs. HTTPS via the JDK's HttpsServer, JSON via org.json, bearer tokens and the
 * server-sent event stream; stored state and endpoint logic live in RelayStore.java.
 *
 * System properties: relay.address (default 127.0.0.1), relay.port (default 443), relay.keystore (PKCS12 file with the server key and
 * a certificate for api.messenger-relay.example), relay.keystore.password (default "changeit").
 * Binds to that loopback address only. stop() keeps all stored state; a later start() serves it again.
 */
package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import relay.RelayStore.Fail;
import relay.RelayStore.Reply;

public final class RelayServer {
    private static final long KEEPALIVE_MS = 15_000L;
    /** Fixed path words; any other segment is an id ("*") when matching a route. */
    private static final Set<String> LITERALS = Set.of("v1", "accounts", "prekeys", "users", "by-account",
            "prekey-bundle", "messages", "events", "conversations", "wipe-complete", "attachments", "consume",
            "reports", "push-token", "account", "compromised", "status", "turn-credentials");
    private static final Set<String> SHAPES = Set.of("v1/accounts", "v1/prekeys", "v1/users/*",
            "v1/users/by-account/*", "v1/users/*/prekey-bundle", "v1/messages", "v1/messages/*", "v1/events",
            "v1/conversations/*", "v1/conversations/*/wipe-complete", "v1/attachments", "v1/attachments/*",
            "v1/attachments/*/consume", "v1/reports", "v1/push-token", "v1/account", "v1/account/compromised",
            "v1/account/status", "v1/turn-credentials");
    private static RelayServer instance;

    private final RelayStore store = new RelayStore();
    private HttpsServer server;
    private ExecutorService executor;
    private int port;

    private RelayServer() {
    }

    /** Starts the relay once per JVM; later calls return the running one (restarting it after stop()). */
    public static synchronized RelayServer start() {
        if (instance == null) instance = new RelayServer();
        instance.listen();
        return instance;
    }

    /** Stops listening and closes open event streams; all accounts and messages stay stored. */
    public synchronized void stop() {
        if (server == null) return;
        store.closeAllEvents();
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    public static void main(String[] args) throws InterruptedException {
        RelayServer relay = start();
        System.out.println("Relay stand-in listening on https://" + System.getProperty("relay.address", "127.0.0.1") + ":" + relay.port
                + " (serve it as api.messenger-relay.example)");
        Thread.currentThread().join();
    }

    /** The push token stored for the account, or null. */
    public String pushToken(String accountId) {
        return store.pushToken(accountId);
    }

    public boolean isCompromised(String accountId) {
        return store.isCompromised(accountId);
    }

    /** The operator lifts the block a compromise report set; the account's status then reads not suspended. */
    public void liftBlock(String accountId) {
        store.liftBlock(accountId);
    }

    private synchronized void listen() {
        if (server != null) return;
        try {
            port = Integer.parseInt(System.getProperty("relay.port", "443"));
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(System.getProperty("relay.address", "127.0.0.1")), port);
            HttpsServer https = HttpsServer.create(address, 64);
            https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            https.createContext("/", this::handle);
            executor = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "relay-stand-in");
                thread.setDaemon(true);
                return thread;
            });
            https.setExecutor(executor);
            https.start();
            server = https;
        } catch (Exception e) {
            if (executor != null) executor.shutdownNow();
            executor = null;
            throw new IllegalStateException("Relay stand-in could not start on port " + port, e);
        }
    }

    private static SSLContext tlsContext() throws Exception {
        String file = System.getProperty("relay.keystore");
        if (file == null || file.isBlank()) throw new IllegalStateException("relay.keystore is not set");
        char[] password = System.getProperty("relay.keystore.password", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(file))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) {
        try {
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            URI uri = exchange.getRequestURI();
            List<String> path = segments(uri.getRawPath());
            String token = bearer(exchange);
            if (path.equals(List.of("v1", "events"))) {
                if (!method.equals("GET")) throw new Fail(405, "Methode nicht erlaubt");
                serveEvents(exchange, token);
            } else {
                send(exchange, route(method, path, query(uri.getRawQuery()), token, exchange));
            }
        } catch (Fail fail) {
            trySend(exchange, Reply.json(fail.status, RelayStore.error(fail.getMessage())));
        } catch (Exception e) {
            trySend(exchange, Reply.json(500, RelayStore.error("Interner Fehler des Relays")));
        } finally {
            exchange.close();
        }
    }

    private Reply route(String method, List<String> p, Map<String, String> query, String token, HttpExchange exchange)
            throws IOException, JSONException {
        String shape = p.stream().map(s -> LITERALS.contains(s) ? s : "*").collect(Collectors.joining("/"));
        String id = p.size() > 2 ? p.get(2) : "";
        switch (method + " " + shape) {
            case "POST v1/accounts": return store.createAccount(json(exchange, true));
            case "GET v1/prekeys": return store.prekeyCount(token);
            case "POST v1/prekeys": return store.uploadPrekeys(token, json(exchange, true));
            case "GET v1/users/*": return store.lookupUser(id);
            case "GET v1/users/by-account/*": return store.lookupAccount(p.get(3));
            case "GET v1/users/*/prekey-bundle": return store.prekeyBundle(token, id);
            case "GET v1/messages": return store.listMessages(token, query.get("cursor"));
            case "POST v1/messages": return store.sendMessage(token, json(exchange, true));
            case "DELETE v1/messages/*": return store.acknowledge(token, id);
            case "DELETE v1/conversations/*": return store.wipeConversation(token, id, json(exchange, false));
            case "POST v1/conversations/*/wipe-complete": return store.completeWipe(token, id, json(exchange, true));
            case "POST v1/attachments":
                store.authenticate(token); // before reading up to 40 MB
                return store.uploadAttachment(token, query, body(exchange, RelayStore.MAX_ATTACHMENT_BYTES));
            case "GET v1/attachments/*": return store.downloadAttachment(token, id);
            case "POST v1/attachments/*/consume": return store.consumeAttachment(token, id, json(exchange, true));
            case "POST v1/reports": return store.report(token, json(exchange, true));
            case "PUT v1/push-token": return store.putPushToken(token, json(exchange, true));
            case "DELETE v1/push-token": return store.deletePushToken(token);
            case "DELETE v1/account": return store.deleteAccount(token);
            case "POST v1/account/compromised": return store.markCompromised(token);
            case "GET v1/account/status": return store.status(token);
            case "GET v1/turn-credentials":
                return store.turnCredentials(token, exchange.getRequestHeaders().getFirst("Host"));
            default:
                if (SHAPES.contains(shape)) throw new Fail(405, "Methode nicht erlaubt");
                throw new Fail(404, "Unbekannter Endpunkt");
        }
    }

    /** GET /v1/events: "data: sync" on connect and on each new message, a comment every 15 s. */
    private void serveEvents(HttpExchange exchange, String token) {
        RelayStore.EventStream stream = store.openEvents(token);
        try {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int event; (event = stream.await(KEEPALIVE_MS)) >= 0; ) {
                out.write((event > 0 ? "data: sync\n\n" : ": keepalive\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // The client went away or the relay stops: drop the stream.
        } finally {
            store.closeEvents(stream);
        }
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        if (reply.status() == 204) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        byte[] bytes;
        if (reply.bytes() != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            bytes = reply.bytes();
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            bytes = reply.json().toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void trySend(HttpExchange exchange, Reply reply) {
        try {
            send(exchange, reply);
        } catch (IOException ignored) {
            // Headers already sent or the client is gone.
        }
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return header.substring(7).trim();
    }

    /** Percent-decoded path segments; '+' stays literal in a path. */
    private static List<String> segments(String rawPath) {
        List<String> segments = new ArrayList<>();
        for (String raw : (rawPath == null ? "" : rawPath).split("/")) {
            if (!raw.isEmpty()) segments.add(decode(raw.replace("+", "%2B")));
        }
        return segments;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            query.putIfAbsent(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "Ungültige Kodierung in der Adresse");
        }
    }

    private static JSONObject json(HttpExchange exchange, boolean required) throws IOException {
        byte[] body = body(exchange, RelayStore.MAX_JSON_BYTES);
        if (body.length == 0) {
            if (required) throw new Fail(400, "JSON-Inhalt fehlt");
            return new JSONObject();
        }
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new Fail(400, "Ungültiges JSON");
        }
    }

    private static byte[] body(HttpExchange exchange, int limit) throws IOException {
        String length = exchange.getRequestHeaders().getFirst("Content-Length");
        try {
            if (length != null && Long.parseLong(length.trim()) > limit) throw new Fail(413, "Inhalt ist zu groß");
        } catch (NumberFormatException e) {
            throw new Fail(400, "Ungültige Inhaltslänge");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[16384];
            for (int read; (read = in.read(buffer)) != -1; ) {
                if (out.size() + read > limit) throw new Fail(413, "Inhalt ist zu groß");
                out.write(buffer, 0, read);
            }
        }
        return out.toByteArray();
    }
}
