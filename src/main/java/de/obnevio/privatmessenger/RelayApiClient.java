/*
 * Wraps the relay server's HTTPS API for accounts, prekeys, user lookup, messages, attachments,
 * push tokens and call credentials, and opens an event stream that signals when messages should be
 * synced. Every public call goes through request, requestBinary or openMessageEvents. Each of
 * these walks BASE_URLS starting at the shared preferredBaseUrlIndex and records the index that
 * succeeded, so later calls start there. Single attempts run in requestAt or requestBinaryAt,
 * which use the TLS socket factory built in the constructor, refuse redirects, cap body sizes
 * through readLimited and turn non-2xx statuses into RelayException. After each failure,
 * shouldTryAnotherEndpoint decides whether to move on or rethrow.
 */
package de.obnevio.privatmessenger;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds only its TLS socket factory; the base URL preference is static, so every
 * instance shares it.
 */
public final class RelayApiClient {
    private static final String USER_AGENT = "CipherNote-Android/0.5.3";
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    /**
     * Caps JSON responses and, in requestAt, also the encoded JSON request body.
     */
    private static final int MAX_RESPONSE_BYTES = 512 * 1024;
    /**
     * Upper bound for an encrypted attachment packet: uploads above it are rejected before any
     * network use, and downloads that would exceed it fail in readLimited.
     */
    private static final int MAX_ATTACHMENT_PACKET_BYTES = 41943068;
    /**
     * Walked in order from preferredBaseUrlIndex, wrapping with modulo; with the single entry
     * shown, every loop makes exactly one attempt.
     */
    private static final String[] BASE_URLS = new String[]{"https://api.messenger-relay.example"};
    /**
     * Volatile so an index stored after one call's success is seen by the next call on any thread;
     * concurrent calls may overwrite it, which only changes where the next walk starts.
     */
    private static volatile int preferredBaseUrlIndex;

    /**
     * Carries the HTTP status of a non-2xx response, so callers and shouldTryAnotherEndpoint can
     * tell server rejections apart from transport failures, which stay plain IOExceptions.
     */
    public static final class RelayException extends IOException {
        public final int statusCode;

        private RelayException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    /**
     * Owns the connection handed over by openMessageEvents; the caller must close it to release
     * that connection.
     */
    public static final class MessageEventStream implements AutoCloseable {
        private final HttpsURLConnection connection;
        private final BufferedReader reader;
        /**
         * Volatile so a close() from another thread is seen by awaitSync at its next loop check.
         */
        private volatile boolean closed;

        private MessageEventStream(HttpsURLConnection connection, BufferedReader reader) {
            this.connection = connection;
            this.reader = reader;
        }

        /**
         * Parses server-sent events: consecutive data: lines are joined with newlines, and a blank
         * line ends the event. Returns true once an event's data is exactly "sync", and false at
         * end of stream or after close. Any other event is discarded. Example: "data: sync"
         * followed by "" returns true, while "data: sy", "data: nc", "" builds "sy\nnc" and is
         * dropped. Lines such as event: or id: are ignored.
         */
        public boolean awaitSync() throws IOException {
            StringBuilder data = new StringBuilder();
            while (!closed) {
                final String line = reader.readLine();
                if (line == null) return false;
                if (line.isEmpty()) {
                    if ("sync".contentEquals(data)) return true;
                    data.setLength(0);
                } else if (line.startsWith("data:")) {
                    if (data.length() > 0) {
                        data.append('\n');
                    }
                    // At most one space after the colon is removed, so "data:sync" and "data:
                    // sync" both yield sync.
                    String value = line.substring(5);
                    if (value.startsWith(" ")) {
                        value = value.substring(1);
                    }
                    data.append(value);
                    // Truncating to 33, one past the limit, keeps memory bounded for oversized
                    // events and guarantees they never equal "sync"; each later data line
                    // truncates again.
                    if (data.length() > 32) data.setLength(33);
                }
            }
            // Reached only when close() set the flag between two reads.
            return false;
        }

        @Override
        public void close() {
            // A second close after the first returns without disconnecting again.
            if (closed) return;
            closed = true;
            connection.disconnect();
        }
    }

    /**
     * Result of createAccount; all three strings are taken from the server response as returned.
     */
    public static final class Account {
        public final String cipherNoteId;
        public final String accountId;
        public final String accessToken;

        private Account(String cipherNoteId, String accountId, String accessToken) {
            this.cipherNoteId = cipherNoteId;
            this.accountId = accountId;
            this.accessToken = accessToken;
        }
    }

    private final SSLSocketFactory sslSocketFactory;

    /**
     * Any exception from building the socket factory is rethrown unchecked, so construction either
     * yields a client with a factory or fails.
     */
    public RelayApiClient(Context context) {
        try {
            sslSocketFactory = ApiTlsCompat.create(context.getApplicationContext());
        } catch (Exception failure) {
            throw new IllegalStateException("API TLS configuration is unavailable", failure);
        }
    }

    /**
     * Unauthenticated call: the public key is sent as Base64 without line breaks and the recovery
     * token as accessToken. getString throws JSONException if any of the three response fields is
     * missing.
     */
    public Account createAccount(byte[] identityKey, String recoveryToken) throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("identityPublicKey", Base64.encodeToString(identityKey, Base64.NO_WRAP));
        request.put("accessToken", recoveryToken);
        JSONObject response = request("POST", "/v1/accounts", null, request);
        return new Account(
                response.getString("cipherNoteId"),
                response.getString("accountId"),
                response.getString("accessToken")
        );
    }

    /**
     * A POST outside the retryable paths, so a transport failure is thrown at once instead of
     * moving to another base URL.
     */
    public void publishPrekeys(String token, JSONObject body) throws IOException, JSONException {
        request("POST", "/v1/prekeys", token, body);
    }

    /**
     * Only counts from 0 to 100 inclusive are returned; getInt throws JSONException when the field
     * is absent.
     */
    public int availableOneTimePrekeys(String token) throws IOException, JSONException {
        int available = request("GET", "/v1/prekeys", token, null).getInt("availableOneTimePrekeys");
        if (available < 0 || available > 100) {
            throw new IOException("Relay returned an invalid one-time prekey count");
        }
        return available;
    }

    /**
     * Sent without a token; pathSegment encodes '/' as well, so the id cannot add path segments.
     */
    public JSONObject lookupUser(String cipherNoteId) throws IOException, JSONException {
        return request("GET", "/v1/users/" + pathSegment(cipherNoteId), null, null);
    }

    public JSONObject lookupAccount(String accountId) throws IOException, JSONException {
        return request("GET", "/v1/users/by-account/" + pathSegment(accountId), null, null);
    }

    public JSONObject fetchPrekeyBundle(String token, String recipientId) throws IOException, JSONException {
        return request("GET", "/v1/users/" + pathSegment(recipientId) + "/prekey-bundle", token, null);
    }

    /**
     * Zero expiry means the expiresInMs field is left out.
     */
    public void sendMessage(String token, String recipientAccountId, String clientMessageId, byte[] packet)
            throws IOException, JSONException {
        sendMessage(token, recipientAccountId, clientMessageId, packet, 0L);
    }

    /**
     * Only a positive expiry is sent; zero or negative omits it. POSTs to /v1/messages count as
     * retryable in request, so transport failures move on to the next base URL.
     */
    public void sendMessage(String token, String recipientAccountId, String clientMessageId,
                            byte[] packet, long expiresInMilliseconds) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("recipientId", recipientAccountId);
        body.put("clientMessageId", clientMessageId);
        body.put("ciphertext", Base64.encodeToString(packet, Base64.NO_WRAP));
        if (expiresInMilliseconds > 0) body.put("expiresInMs", expiresInMilliseconds);
        request("POST", "/v1/messages", token, body);
    }

    /**
     * Same endpoint as sendMessage, with the ephemeral flag set and no expiry field.
     */
    public void sendEphemeralMessage(String token, String recipientAccountId, String clientMessageId, byte[] packet)
            throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("recipientId", recipientAccountId);
        body.put("clientMessageId", clientMessageId);
        body.put("ciphertext", Base64.encodeToString(packet, Base64.NO_WRAP));
        body.put("ephemeral", true);
        request("POST", "/v1/messages", token, body);
    }

    /**
     * The cursor is percent-encoded as a whole into the query string.
     */
    public JSONObject listMessages(String token, String cursorPath) throws IOException, JSONException {
        return request("GET", "/v1/messages?cursor=" + pathSegment(cursorPath), token, null);
    }

    /**
     * org.json's put with a null value removes the key, so a null retainedMessageId sends an empty
     * object.
     */
    public void deleteConversationData(String token, String peerAccountId, String retainedMessageId)
            throws IOException, JSONException {
        request("DELETE", "/v1/conversations/" + pathSegment(peerAccountId), token,
                new JSONObject().put("preserveMessageId", retainedMessageId));
    }

    public void finalizeConversationWipe(String token, String peerAccountId, String commandId) throws IOException, JSONException {
        // The peer's id goes into the path, while the command id is sent in the body.
        request("POST", "/v1/conversations/" + pathSegment(peerAccountId) + "/wipe-complete", token,
                new JSONObject().put("commandId", commandId));
    }

    /**
     * Runs the same base URL walk as request but keeps the connection open and hands it to
     * MessageEventStream. The call always counts as retryable. Success needs status 200 and a
     * text/event-stream content type.
     */
    public MessageEventStream openMessageEvents(String token) throws IOException {
        int start = preferredBaseUrlIndex;
        IOException lastAttemptFailure = null;
        for (int attemptIndex = 0; attemptIndex < BASE_URLS.length; attemptIndex++) {
            int index = (start + attemptIndex) % BASE_URLS.length;
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(BASE_URLS[index] + "/v1/events").openConnection();
                connection.setSSLSocketFactory(sslSocketFactory);
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                // Longer read timeout for the long-lived event stream.
                connection.setReadTimeout(45_000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "text/event-stream");
                // Asks for an uncompressed body so events can be read line by line as they arrive.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                int status = connection.getResponseCode();
                if (status != HttpsURLConnection.HTTP_OK) {
                    lastAttemptFailure = new RelayException(status, "Echtzeitverbindung wurde abgelehnt");
                    // A status from 521 to 526, or 502, 503 or 504, moves straight on when
                    // attempts remain. Anything else is thrown and then handled by the catch
                    // below.
                    if (isRetryableEndpointFailure(lastAttemptFailure, true)
                            && attemptIndex != BASE_URLS.length - 1) {
                        connection.disconnect();
                        continue;
                    }
                    throw lastAttemptFailure;
                }
                String contentType = connection.getContentType();
                // A 200 with a missing or different content type becomes a plain IOException,
                // which the catch treats like a transport failure: next base URL unless this was
                // the last attempt.
                if (contentType == null
                        || !contentType.toLowerCase(Locale.ROOT).startsWith("text/event-stream")) {
                    throw new IOException("Relay lieferte keinen Ereignisstrom");
                }
                preferredBaseUrlIndex = index;
                // The connection is deliberately not disconnected; the returned stream now owns it
                // and closes it.
                return new MessageEventStream(connection, new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)));
            } catch (IOException failure) {
                lastAttemptFailure = failure;
                if (connection != null) connection.disconnect();
                if (failure instanceof RelayException
                        && !isRetryableEndpointFailure(failure, true)) throw failure;
                if (attemptIndex == BASE_URLS.length - 1) throw failure;
            }
        }
        // Reachable only if BASE_URLS were empty, since the last attempt always returns or throws.
        throw lastAttemptFailure != null ? lastAttemptFailure : new IOException("Kein Relay-Server erreichbar");
    }

    /**
     * DELETE counts as retryable in request, so this can move on after transport failures.
     */
    public void acknowledgeMessage(String token, String messageId) throws IOException, JSONException {
        request("DELETE", "/v1/messages/" + pathSegment(messageId), token, null);
    }

    public void reportAccount(String token, String reportedAccountId, String reason) throws IOException, JSONException {
        request("POST", "/v1/reports", token, new JSONObject()
                .put("reportedAccountId", reportedAccountId)
                .put("reason", reason));
    }

    public void registerPushToken(String token, String fcmToken) throws IOException, JSONException {
        request("PUT", "/v1/push-token", token, new JSONObject().put("fcmToken", fcmToken));
    }

    public void unregisterPushToken(String token) throws IOException, JSONException {
        request("DELETE", "/v1/push-token", token, null);
    }

    public void deleteAccount(String token) throws IOException, JSONException {
        request("DELETE", "/v1/account", token, null);
    }

    public void reportAccountCompromised(String accountToken) throws IOException, JSONException {
        request("POST", "/v1/account/compromised", accountToken, new JSONObject());
    }

    /**
     * A response without the suspended field reads as suspended. Request failures surface as
     * exceptions rather than false.
     */
    public boolean isAccountSuspended(String accountToken) throws IOException, JSONException {
        return request("GET", "/v1/account/status", accountToken, null).optBoolean("suspended", true);
    }

    /** Time-limited TURN credentials for one call: urls, username and credential. */
    public JSONObject fetchTurnCredentials(String token) throws IOException, JSONException {
        return request("GET", "/v1/turn-credentials", token, null);
    }

    public String uploadAttachment(String token, String recipientId, byte[] encryptedPacket)
            throws IOException, JSONException {
        // Defaults: not view-once and no expiry.
        return uploadAttachment(token, recipientId, encryptedPacket, false);
    }

    public String uploadAttachment(String token, String recipientId, byte[] encryptedPacket, boolean viewOnce)
            throws IOException, JSONException {
        return uploadAttachment(token, recipientId, encryptedPacket, viewOnce, 0L);
    }

    public String uploadAttachment(String token, String recipientId, byte[] encryptedPacket,
                                   boolean viewOnce, long expiresInMilliseconds)
            throws IOException, JSONException {
        // A fresh random id per call: retries inside requestBinary reuse the same path and id, but
        // separate calls to this overload never share one.
        return uploadAttachment(token, recipientId, java.util.UUID.randomUUID().toString(),
                encryptedPacket, viewOnce, expiresInMilliseconds);
    }

    public String uploadAttachment(String token, String recipientId, String clientAttachmentId,
                                   byte[] encryptedPacket, boolean viewOnce, long expiresInMilliseconds)
            throws IOException, JSONException {
        // Rejects null, empty and oversized packets before any connection is opened.
        if (encryptedPacket == null || encryptedPacket.length < 1
                || encryptedPacket.length > MAX_ATTACHMENT_PACKET_BYTES) {
            throw new IOException("Dateianhang ist größer als 40 MB");
        }
        // Expiry must be 0 for none, or exactly 1, 7 or 30 days in milliseconds: 86,400,000,
        // 604,800,000 or 2,592,000,000. Twelve hours (43,200,000) is rejected.
        if (expiresInMilliseconds != 0
                && expiresInMilliseconds != 24L * 60L * 60L * 1000L
                && expiresInMilliseconds != 7L * 24L * 60L * 60L * 1000L
                && expiresInMilliseconds != 30L * 24L * 60L * 60L * 1000L) {
            throw new IOException("Ungültige Nachrichtenaufbewahrung");
        }
        // The clientAttachmentId query parameter is what makes requestBinary treat this POST as
        // retryable.
        String path = "/v1/attachments?recipientId=" + pathSegment(recipientId)
                + "&clientAttachmentId=" + pathSegment(clientAttachmentId)
                + (viewOnce ? "&viewOnce=1" : "")
                + (expiresInMilliseconds > 0 ? "&expiresInMs=" + expiresInMilliseconds : "");
        // The upload response is read with a 64 KiB cap, and only its attachmentId field is used.
        byte[] response = requestBinary("POST", path, token, encryptedPacket,
                64 * 1024);
        return new JSONObject(new String(response, StandardCharsets.UTF_8))
                .getString("attachmentId");
    }

    public byte[] downloadAttachment(String token, String attachmentId) throws IOException, JSONException {
        // Downloads share the upload size bound as their read cap.
        return requestBinary("GET", "/v1/attachments/" + pathSegment(attachmentId), token, null,
                MAX_ATTACHMENT_PACKET_BYTES);
    }

    public void consumeViewOnceAttachment(String token, String attachmentId, String consumeToken)
            throws IOException, JSONException {
        request("POST", "/v1/attachments/" + pathSegment(attachmentId) + "/consume", token,
                new JSONObject().put("consumeToken", consumeToken));
    }

    /**
     * Sends one JSON request through the base URL walk and returns the parsed response.
     */
    private JSONObject request(String method, String path, String token, JSONObject body)
            throws IOException, JSONException {
        /*
         * GET, PUT and DELETE requests, message sends and compromise reports may be retried on another
         * base URL; other writes only move on for endpoint-level failures.
         */
        boolean retryableOperation = "GET".equals(method)
                || "PUT".equals(method)
                || "DELETE".equals(method)
                || "/v1/messages".equals(path)
                || "/v1/account/compromised".equals(path);
        int start = preferredBaseUrlIndex;
        IOException terminalFailure = null;
        for (int offset = 0; offset < BASE_URLS.length; offset++) {
            int index = (start + offset) % BASE_URLS.length;
            try {
                JSONObject response = requestAt(BASE_URLS[index] + path, method, token, body);
                preferredBaseUrlIndex = index;
                return response;
            } catch (IOException failure) {
                terminalFailure = failure;
                // Examples: a POST to /v1/prekeys that times out is thrown at once, the same POST
                // failing with 523 moves on, and a GET failing with 503 moves on.
                if (!shouldTryAnotherEndpoint(terminalFailure, retryableOperation)
                        || offset == BASE_URLS.length - 1) {
                    throw terminalFailure;
                }
            }
        }
        // Reachable only if BASE_URLS were empty.
        throw terminalFailure != null ? terminalFailure : new IOException("Kein Relay-Server erreichbar");
    }

    /**
     * One attempt against a single full URL: it sends the optional bearer token and JSON body,
     * then parses the response.
     */
    private JSONObject requestAt(String urlString, String method, String token, JSONObject body)
            throws IOException, JSONException {
        URL url = new URL(urlString);
        // Checked before the cast below, which would fail for a plain http connection.
        if (!"https".equalsIgnoreCase(url.getProtocol())) throw new IOException("HTTPS is required");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(sslSocketFactory);
        connection.setRequestMethod(method);
        // With redirects off, a 3xx response surfaces as a RelayException instead of being
        // followed.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-store");
        connection.setRequestProperty("User-Agent", USER_AGENT);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The request body is capped at the same 512 KiB as responses, checked before anything
            // is sent.
            if (bytes.length > MAX_RESPONSE_BYTES) throw new IOException("Request is too large");
            // Sends a Content-Length header and streams the bytes without buffering the whole body
            // again.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
        }
        boolean drained = false;
        try {
            int status = connection.getResponseCode();
            // A 204 has no body, so an empty object is returned instead of parsing an empty
            // string.
            if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                drained = true;
                return new JSONObject();
            }
            // Error bodies come from getErrorStream, which may be null; readLimited then returns
            // an empty array.
            byte[] responseBytes = readLimited(status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream(), MAX_RESPONSE_BYTES);
            drained = true;
            String text = new String(responseBytes, StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                // The server's error field becomes the message when present. A body that is not
                // JSON keeps the default text.
                String message = "Relay request failed";
                try {
                    JSONObject error = new JSONObject(text);
                    if (error.has("error")) message = error.getString("error");
                } catch (JSONException ignored) {
                }
                throw new RelayException(status, message);
            }
            return new JSONObject(text);
        } finally {
            // Disconnect only when the response could not be read completely.
            if (!drained) {
                connection.disconnect();
            }
        }
    }

    /**
     * Binary counterpart of request, with the same base URL walk but its own retry rule.
     */
    private byte[] requestBinary(String method, String path, String token, byte[] body, int maximumBytes)
            throws IOException, JSONException {
        /*
         * Binary GET requests and attachment uploads carrying a client attachment ID may be retried
         * on another base URL.
         */
        boolean retryableOperation = "GET".equals(method)
                || "POST".equals(method) && path.startsWith("/v1/attachments?")
                && path.contains("clientAttachmentId=");
        // uploadAttachment always puts clientAttachmentId in the path, so its uploads count as
        // retryable here.
        int start = preferredBaseUrlIndex;
        IOException terminalFailure = null;
        for (int offset = 0; offset < BASE_URLS.length; offset++) {
            int index = (start + offset) % BASE_URLS.length;
            try {
                byte[] response = requestBinaryAt(BASE_URLS[index] + path, method, token, body, maximumBytes);
                preferredBaseUrlIndex = index;
                return response;
            } catch (IOException failure) {
                terminalFailure = failure;
                if (!shouldTryAnotherEndpoint(terminalFailure, retryableOperation)
                        || offset == BASE_URLS.length - 1) {
                    throw terminalFailure;
                }
            }
        }
        throw terminalFailure != null ? terminalFailure : new IOException("Kein Relay-Server erreichbar");
    }

    /**
     * One binary attempt: no Accept header, a 120 s read timeout for large packets, and the raw
     * response bytes are returned.
     */
    private byte[] requestBinaryAt(String urlString, String method, String token, byte[] body, int maximumBytes)
            throws IOException, JSONException {
        URL url = new URL(urlString);
        if (!"https".equalsIgnoreCase(url.getProtocol())) throw new IOException("HTTPS is required");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(sslSocketFactory);
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(120_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-store");
        connection.setRequestProperty("User-Agent", USER_AGENT);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
        }
        boolean drained = false;
        try {
            int status = connection.getResponseCode();
            // maximumBytes also caps error bodies, so a 64 KiB upload limit applies to error
            // responses too.
            byte[] responseBytes = readLimited(status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream(), maximumBytes);
            drained = true;
            if (status < 200 || status >= 300) {
                String message = "Relay request failed";
                // optString keeps the default message when the error field is absent.
                try { message = new JSONObject(new String(responseBytes, StandardCharsets.UTF_8)).optString("error", message); }
                catch (JSONException ignored) {}
                throw new RelayException(status, message);
            }
            return responseBytes;
        } finally {
            if (!drained) connection.disconnect();
        }
    }

    /**
     * Network, timeout and size failures move on only for retryable operations. Statuses 502, 503
     * and 504 also move on only for retryable operations, statuses 521 to 526 always. Every other
     * status, including 4xx and 500, is final.
     */
    private static boolean shouldTryAnotherEndpoint(IOException failure, boolean retryableOperation) {
        // A plain IOException is a transport failure, such as a connect error, a timeout, an
        // oversized response or a wrong content type.
        if (!(failure instanceof RelayException)) return retryableOperation;
        int status = ((RelayException) failure).statusCode;
        // These statuses move on even for non-retryable writes.
        if (status >= 521 && status <= 526) return true;
        return retryableOperation
                && (status == HttpURLConnection.HTTP_BAD_GATEWAY
                || status == HttpURLConnection.HTTP_UNAVAILABLE
                || status == HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
    }

    /**
     * Thin alias used by openMessageEvents, which always passes true.
     */
    private static boolean isRetryableEndpointFailure(IOException failure, boolean retryableOperation) {
        return shouldTryAnotherEndpoint(failure, retryableOperation);
    }

    /**
     * URLEncoder uses form encoding, where a space becomes '+'. A literal '+' in the input is
     * already %2B, so only spaces turn into %20. Example: "a b+c" becomes "a+b%2Bc" and then
     * "a%20b%2Bc".
     */
    private static String pathSegment(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    /**
     * Reads the whole stream and closes it, failing once the total passes maximum; a null stream
     * yields an empty array.
     */
    private static byte[] readLimited(InputStream stream, int maximum) throws IOException {
        if (stream == null) return new byte[0];
        try (InputStream source = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            for (int read; (read = source.read(buffer)) != -1; ) {
                total += read;
                // The check runs before writing, so at most maximum bytes are kept. With maximum
                // 65,536, eight full 8,192-byte reads pass, and one more byte throws.
                if (total > maximum) {
                    throw new IOException("Relay response is too large");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
}
