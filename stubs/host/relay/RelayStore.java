/*
 * Stand-in for the app's relay server (api.messenger-relay.example), in memory, for tests and
 * local runs. This file holds the stored state and the logic of every endpoint; RelayServer.java
 * does HTTPS, routing and the event stream. All methods synchronize on this store.
 * Protocol as the client uses it: /work/shared/survey/relay.md.
 */
package relay;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RelayStore {
    static final int MAX_JSON_BYTES = 512 * 1024;
    static final int MAX_ATTACHMENT_BYTES = 40 * 1024 * 1024 + 28;
    private static final long DAY_MS = 86_400_000L;
    private static final long DEFAULT_TTL_MS = 7 * DAY_MS;
    private static final long MAX_MESSAGE_TTL_MS = 365 * DAY_MS;
    private static final long MAX_ATTACHMENT_TTL_MS = 30 * DAY_MS;
    private static final long EPHEMERAL_TTL_MS = 60_000L;
    private static final long DEDUP_KEEP_MS = 30 * DAY_MS;
    private static final long TOMBSTONE_KEEP_MS = 30 * DAY_MS;
    /** A listing page stops before this many bytes, below the client's 512 KiB response cap. */
    private static final int PAGE_BUDGET = 500 * 1024;
    private static final int MAX_ONE_TIME_PREKEYS = 100;
    private static final long TURN_CREDENTIAL_TTL_MS = DAY_MS;

    private static final Pattern UUID_TEXT = Pattern.compile("(?i)[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    /** The client's own check before reporting: UUID version 1-8, variant 8/9/a/b. */
    private static final Pattern ACCOUNT_ID =
            Pattern.compile("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
    private static final Pattern ACCESS_TOKEN = Pattern.compile("[A-Za-z0-9_-]{32,128}");
    private static final Pattern CODE_ID =
            Pattern.compile("[A-HJ-NP-Z2-9]{9}|CN-[A-HJ-NP-Z2-9]{4}(?:-[A-HJ-NP-Z2-9]{4}){3}");
    private static final Pattern NAME_ID = Pattern.compile("[a-z0-9_]{3,32}");
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final Set<String> REPORT_REASONS = Set.of("spam", "harassment", "fraud", "other");

    /** A rejected request: becomes {"error": message} with this status. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    /** A reply: JSON object, raw bytes, or nothing (204). */
    record Reply(int status, JSONObject json, byte[] bytes) {
        static Reply json(int status, JSONObject json) {
            return new Reply(status, json, null);
        }

        static Reply noContent() {
            return new Reply(204, null, null);
        }
    }

    /** One open GET /v1/events stream; the server thread waits on it. */
    static final class EventStream {
        final String accountId;
        private int pending = 1; // one sync right after connecting
        private boolean closed;

        EventStream(String accountId) {
            this.accountId = accountId;
        }

        synchronized void signal() {
            pending++;
            notifyAll();
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }

        /** Returns 1 for a sync event, 0 when the wait ran out (keep-alive), -1 once closed. */
        synchronized int await(long timeoutMs) throws InterruptedException {
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (!closed && pending == 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return 0;
                wait(left);
            }
            if (closed) return -1;
            pending = 0;
            return 1;
        }
    }

    private static final class Account {
        String id, cipherNoteId, tokenHash, pushToken;
        String identityKey; // canonical Base64 of the 33-byte key, never changes
        boolean compromised;
        boolean syncAfterAck; // the last listing did not fit on one page
        int registrationId;
        JSONObject signedPreKey, kyberPreKey; // null until the first upload
        final TreeMap<Integer, String> oneTimePreKeys = new TreeMap<>();
        final Set<Integer> handedOut = new HashSet<>();
    }

    private static final class Attachment {
        String uploaderId, recipientId, consumeToken;
        boolean viewOnce;
        long expiresAt, keepUntil = Long.MAX_VALUE;
        byte[] data; // null once consumed or expired (tombstone of a view-once item)
    }

    private record Message(String id, long seq, String senderId, String ciphertext, long createdAt, long expiresAt,
                           boolean ephemeral) {}

    /** Dedup record of (sender, clientMessageId); outlives the acknowledgement. */
    private record Sent(String messageId, String recipientId, long keepUntil) {}

    private record Report(String reporterId, String reportedId, String reason, long at) {}

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accountsById = new HashMap<>();
    private final Map<String, Account> accountsByToken = new HashMap<>();
    private final Map<String, Account> accountsByCipherNoteId = new HashMap<>();
    private final Map<String, LinkedHashMap<String, Message>> inboxes = new HashMap<>();
    private final Map<String, Sent> sent = new HashMap<>();
    private final Map<String, Attachment> attachments = new HashMap<>();
    private final List<Report> reports = new ArrayList<>();
    private final Map<String, List<EventStream>> streams = new HashMap<>();
    private long nextSeq = 1;
    /** Shared with the TURN server, which checks each credential against its username. */
    private final byte[] turnSecret = new byte[32];

    {
        random.nextBytes(turnSecret);
    }

    // ---- accounts and auth ----

    synchronized Reply createAccount(JSONObject body) throws JSONException {
        String token = body.optString("accessToken", "");
        if (!ACCESS_TOKEN.matcher(token).matches()) throw new Fail(400, "Ungültiger Zugangsschlüssel");
        String identity = publicKey(body.optString("identityPublicKey", ""), 33, "Identitätsschlüssel");
        Account existing = accountsByToken.get(hash(token));
        if (existing != null) {
            // A retry after a lost response: same token and key give the same account.
            if (!existing.identityKey.equals(identity)) throw new Fail(409, "Zugangsschlüssel ist bereits vergeben");
            return Reply.json(200, accountJson(existing).put("accessToken", token));
        }
        String cipherNoteId;
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 9; i++) code.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
            cipherNoteId = code.toString();
        } while (accountsByCipherNoteId.containsKey(cipherNoteId));
        Account account = new Account();
        account.id = UUID.randomUUID().toString();
        account.cipherNoteId = cipherNoteId;
        account.tokenHash = hash(token);
        account.identityKey = identity;
        accountsById.put(account.id, account);
        accountsByToken.put(account.tokenHash, account);
        accountsByCipherNoteId.put(cipherNoteId, account);
        return Reply.json(201, accountJson(account).put("accessToken", token));
    }

    synchronized void authenticate(String token) {
        auth(token);
    }

    synchronized Reply deleteAccount(String token) {
        Account account = auth(token);
        accountsById.remove(account.id);
        accountsByToken.remove(account.tokenHash);
        accountsByCipherNoteId.remove(account.cipherNoteId);
        inboxes.remove(account.id);
        inboxes.values().forEach(inbox -> inbox.values().removeIf(m -> m.senderId.equals(account.id)));
        sent.keySet().removeIf(key -> key.startsWith(account.id + ' '));
        attachments.values().removeIf(a -> a.uploaderId.equals(account.id) || a.recipientId.equals(account.id));
        List<EventStream> open = streams.remove(account.id);
        if (open != null) open.forEach(EventStream::close);
        return Reply.noContent();
    }

    synchronized Reply markCompromised(String token) throws JSONException {
        Account account = auth(token);
        account.compromised = true;
        return Reply.json(200, new JSONObject().put("suspended", true));
    }

    synchronized Reply status(String token) throws JSONException {
        return Reply.json(200, new JSONObject().put("suspended", auth(token).compromised));
    }

    synchronized Reply putPushToken(String token, JSONObject body) {
        Account account = auth(token);
        String fcmToken = body.optString("fcmToken", "");
        if (fcmToken.length() < 20 || fcmToken.length() > 4096 || fcmToken.isBlank()) {
            throw new Fail(400, "Ungültiges Push-Token");
        }
        account.pushToken = fcmToken;
        return Reply.noContent();
    }

    synchronized Reply deletePushToken(String token) {
        auth(token).pushToken = null;
        return Reply.noContent();
    }

    synchronized String pushToken(String accountId) {
        Account account = accountsById.get(String.valueOf(accountId).toLowerCase(Locale.ROOT));
        return account == null ? null : account.pushToken;
    }

    synchronized boolean isCompromised(String accountId) {
        Account account = accountsById.get(String.valueOf(accountId).toLowerCase(Locale.ROOT));
        return account != null && account.compromised;
    }

    synchronized void liftBlock(String accountId) {
        Account account = accountsById.get(String.valueOf(accountId).toLowerCase(Locale.ROOT));
        if (account != null) account.compromised = false;
    }

    // ---- users and prekeys ----

    synchronized Reply lookupUser(String cipherNoteId) throws JSONException {
        return Reply.json(200, accountJson(byCipherNoteId(cipherNoteId)));
    }

    synchronized Reply lookupAccount(String accountId) throws JSONException {
        Account account = accountsById.get(uuid(accountId, "Ungültige Kontonummer"));
        if (account == null) throw new Fail(404, "Konto nicht gefunden");
        return Reply.json(200, accountJson(account));
    }

    synchronized Reply prekeyCount(String token) throws JSONException {
        return Reply.json(200, new JSONObject().put("availableOneTimePrekeys", auth(token).oneTimePreKeys.size()));
    }

    synchronized Reply uploadPrekeys(String token, JSONObject body) throws JSONException {
        Account account = auth(token);
        if (body.optInt("deviceId", -1) != 1) throw new Fail(400, "Nur Gerät 1 wird unterstützt");
        long registrationId = body.optLong("registrationId", 0);
        if (registrationId < 1 || registrationId > 16380) throw new Fail(400, "Ungültige Registrierungsnummer");
        JSONObject signed = signedPreKey(body.optJSONObject("signedPreKey"), 33, "Signierter Prekey");
        JSONObject kyber = signedPreKey(body.optJSONObject("kyberPreKey"), 1569, "Kyber-Prekey");
        JSONArray list = body.optJSONArray("oneTimePreKeys");
        if (list == null) throw new Fail(400, "Einmal-Prekeys fehlen");
        if (list.length() > MAX_ONE_TIME_PREKEYS) throw new Fail(400, "Höchstens 100 Einmal-Prekeys erlaubt");
        TreeMap<Integer, String> oneTime = new TreeMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject key = list.optJSONObject(i);
            if (key == null) throw new Fail(400, "Ungültiger Einmal-Prekey");
            int keyId = keyId(key, "Einmal-Prekey");
            String publicKey = publicKey(key.optString("publicKey", ""), 33, "Einmal-Prekey");
            // Keys already handed out in a bundle are never offered again.
            if (!account.handedOut.contains(keyId)) oneTime.put(keyId, publicKey);
        }
        // The upload is the account's new current set (the client sends its top 100 keys).
        account.registrationId = (int) registrationId;
        account.signedPreKey = signed;
        account.kyberPreKey = kyber;
        account.oneTimePreKeys.clear();
        account.oneTimePreKeys.putAll(oneTime);
        return Reply.json(200, new JSONObject().put("availableOneTimePrekeys", oneTime.size()));
    }

    synchronized Reply prekeyBundle(String token, String cipherNoteId) throws JSONException {
        requireActive(auth(token));
        Account target = byCipherNoteId(cipherNoteId);
        if (target.signedPreKey == null) throw new Fail(404, "Für dieses Konto sind keine Prekeys hinterlegt");
        JSONObject bundle = new JSONObject()
                .put("identityPublicKey", target.identityKey)
                .put("deviceId", 1)
                .put("registrationId", target.registrationId)
                .put("signedPreKey", target.signedPreKey) // never mutated, replaced on upload
                .put("kyberPreKey", target.kyberPreKey);
        Map.Entry<Integer, String> oneTime = target.oneTimePreKeys.pollFirstEntry();
        if (oneTime != null) {
            target.handedOut.add(oneTime.getKey());
            bundle.put("oneTimePreKey", new JSONObject().put("keyId", oneTime.getKey())
                    .put("publicKey", oneTime.getValue()));
        }
        return Reply.json(200, bundle);
    }

    // ---- messages ----

    synchronized Reply sendMessage(String token, JSONObject body) throws JSONException {
        Account sender = requireActive(auth(token));
        String recipient = uuid(body.optString("recipientId", ""), "Ungültiger Empfänger");
        String dedupKey = sender.id + ' ' + uuid(body.optString("clientMessageId", ""), "Ungültige Nachrichten-ID");
        byte[] ciphertext = base64(body.optString("ciphertext", ""), "Nachricht");
        if (ciphertext.length == 0) throw new Fail(400, "Nachricht ist leer");
        boolean ephemeral = body.optBoolean("ephemeral", false);
        long ttl = ttl(body.has("expiresInMs") ? String.valueOf(body.opt("expiresInMs")) : null, MAX_MESSAGE_TTL_MS);
        if (ephemeral) ttl = Math.min(ttl, EPHEMERAL_TTL_MS);
        long now = purge();
        Sent earlier = sent.get(dedupKey);
        if (earlier != null) {
            // A retry of an accepted send: success, nothing stored twice (even after the ack).
            if (!earlier.recipientId.equals(recipient)) throw new Fail(409, "Nachrichten-ID wurde bereits verwendet");
            return Reply.json(200, new JSONObject().put("messageId", earlier.messageId).put("duplicate", true));
        }
        if (!accountsById.containsKey(recipient)) throw new Fail(404, "Empfänger nicht gefunden");
        Message message = new Message(UUID.randomUUID().toString(), nextSeq++, sender.id,
                Base64.getEncoder().encodeToString(ciphertext), now, now + ttl, ephemeral);
        inboxes.computeIfAbsent(recipient, k -> new LinkedHashMap<>()).put(message.id, message);
        sent.put(dedupKey, new Sent(message.id, recipient, Math.max(message.expiresAt, now + DEDUP_KEEP_MS)));
        notifySync(recipient);
        return Reply.json(201, new JSONObject().put("messageId", message.id).put("duplicate", false));
    }

    synchronized Reply listMessages(String token, String cursor) throws JSONException {
        Account account = auth(token);
        long after = cursor == null || cursor.isEmpty() ? 0 : number(cursor);
        if (after < 0) throw new Fail(400, "Ungültiger Cursor");
        purge();
        JSONArray page = new JSONArray();
        long last = after;
        int size = 64;
        boolean more = false;
        LinkedHashMap<String, Message> inbox = inboxes.getOrDefault(account.id, new LinkedHashMap<>());
        List<String> readEphemeral = new ArrayList<>();
        for (Message m : inbox.values()) {
            if (m.seq <= after) continue;
            JSONObject item = new JSONObject().put("messageId", m.id).put("senderId", m.senderId)
                    .put("ciphertext", m.ciphertext).put("createdAt", m.createdAt);
            int length = item.toString().length() + 1;
            if (page.length() > 0 && size + length > PAGE_BUDGET) {
                more = true;
                break;
            }
            page.put(item);
            size += length;
            last = m.seq;
            if (m.ephemeral) readEphemeral.add(m.id);
        }
        // Ephemeral items (typing) are delivered once and not kept.
        readEphemeral.forEach(inbox::remove);
        // The client always lists from "0"; once it acknowledges, a sync event fetches the rest.
        if (more) account.syncAfterAck = true;
        return Reply.json(200, new JSONObject().put("messages", page).put("cursor", String.valueOf(last))
                .put("more", more));
    }

    synchronized Reply acknowledge(String token, String messageId) {
        Account account = auth(token);
        String id = uuid(messageId, "Ungültige Nachrichten-ID");
        LinkedHashMap<String, Message> inbox = inboxes.get(account.id);
        // Idempotent: an id already gone (acked, wiped, expired) is fine.
        if (inbox != null) inbox.remove(id);
        if (account.syncAfterAck) {
            account.syncAfterAck = false;
            notifySync(account.id);
        }
        return Reply.noContent();
    }

    synchronized EventStream openEvents(String token) {
        EventStream stream = new EventStream(auth(token).id);
        streams.computeIfAbsent(stream.accountId, k -> new ArrayList<>()).add(stream);
        return stream;
    }

    synchronized void closeEvents(EventStream stream) {
        stream.close();
        List<EventStream> open = streams.get(stream.accountId);
        if (open != null && open.remove(stream) && open.isEmpty()) streams.remove(stream.accountId);
    }

    synchronized void closeAllEvents() {
        streams.values().forEach(list -> list.forEach(EventStream::close));
        streams.clear();
    }

    // ---- conversation wipe ----

    synchronized Reply wipeConversation(String token, String peerId, JSONObject body) throws JSONException {
        Account account = auth(token);
        String peer = uuid(peerId, "Ungültige Kontonummer");
        String preserve = body.optString("preserveMessageId", "");
        if (!preserve.isEmpty()) preserve = uuid(preserve, "Ungültige Nachrichten-ID");
        purge();
        return Reply.json(200, removeConversation(account.id, peer, preserve));
    }

    synchronized Reply completeWipe(String token, String peerId, JSONObject body) throws JSONException {
        Account account = auth(token);
        String peer = uuid(peerId, "Ungültige Kontonummer");
        uuid(body.optString("commandId", ""), "Ungültige Befehls-ID"); // end-to-end encrypted, nothing to check
        purge();
        return Reply.json(200, removeConversation(account.id, peer, ""));
    }

    /** Removes pending messages both ways and attachments between a and b, except one message id. */
    private JSONObject removeConversation(String a, String b, String keepMessageId) throws JSONException {
        int messages = 0;
        for (String[] pair : new String[][]{{a, b}, {b, a}}) {
            LinkedHashMap<String, Message> inbox = inboxes.get(pair[0]);
            if (inbox == null) continue;
            int before = inbox.size();
            inbox.values().removeIf(m -> m.senderId.equals(pair[1]) && !m.id.equals(keepMessageId));
            messages += before - inbox.size();
        }
        int before = attachments.size();
        attachments.values().removeIf(x -> x.uploaderId.equals(a) && x.recipientId.equals(b)
                || x.uploaderId.equals(b) && x.recipientId.equals(a));
        return new JSONObject().put("removedMessages", messages)
                .put("removedAttachments", before - attachments.size());
    }

    // ---- attachments ----

    synchronized Reply uploadAttachment(String token, Map<String, String> query, byte[] data) throws JSONException {
        Account uploader = requireActive(auth(token));
        String recipient = uuid(query.getOrDefault("recipientId", ""), "Ungültiger Empfänger");
        String clientAttachmentId = query.getOrDefault("clientAttachmentId", ""); // echoed as sent
        String id = uuid(clientAttachmentId, "Ungültige Anhangs-ID");
        String viewOnce = query.getOrDefault("viewOnce", "0");
        if (!viewOnce.equals("0") && !viewOnce.equals("1")) throw new Fail(400, "Ungültiger Wert für viewOnce");
        long ttl = ttl(query.get("expiresInMs"), MAX_ATTACHMENT_TTL_MS);
        if (data.length == 0) throw new Fail(400, "Anhang ist leer");
        long now = purge();
        Attachment existing = attachments.get(id);
        if (existing != null) {
            // A retry by the same uploader keeps the stored copy.
            if (!existing.uploaderId.equals(uploader.id)) throw new Fail(409, "Anhangs-ID ist bereits vergeben");
            return Reply.json(200, new JSONObject().put("attachmentId", clientAttachmentId));
        }
        if (!accountsById.containsKey(recipient)) throw new Fail(404, "Empfänger nicht gefunden");
        Attachment attachment = new Attachment();
        attachment.uploaderId = uploader.id;
        attachment.recipientId = recipient;
        attachment.viewOnce = viewOnce.equals("1");
        attachment.expiresAt = now + ttl;
        attachment.data = data;
        attachments.put(id, attachment);
        return Reply.json(201, new JSONObject().put("attachmentId", clientAttachmentId));
    }

    synchronized Reply downloadAttachment(String token, String attachmentId) {
        Account account = auth(token);
        Attachment attachment = attachment(attachmentId);
        if (!account.id.equals(attachment.recipientId) && !account.id.equals(attachment.uploaderId)) {
            throw new Fail(403, "Kein Zugriff auf diesen Anhang");
        }
        if (attachment.data == null) throw new Fail(410, "Anhang ist nicht mehr verfügbar");
        return new Reply(200, null, attachment.data);
    }

    synchronized Reply consumeAttachment(String token, String attachmentId, JSONObject body) throws JSONException {
        Account account = auth(token);
        String consumeToken = uuid(body.optString("consumeToken", ""), "Ungültiges Öffnungs-Token");
        Attachment attachment = attachment(attachmentId);
        if (!account.id.equals(attachment.recipientId)) throw new Fail(403, "Nur der Empfänger darf das öffnen");
        if (!attachment.viewOnce) throw new Fail(409, "Anhang ist kein Einmalmedium");
        if (attachment.consumeToken == null) {
            // First consume: the blob goes; a tombstone remembers the token for retries.
            attachment.consumeToken = consumeToken;
            attachment.data = null;
            attachment.keepUntil = System.currentTimeMillis() + TOMBSTONE_KEEP_MS;
        } else if (!attachment.consumeToken.equals(consumeToken)) {
            throw new Fail(409, "Einmalmedium wurde bereits geöffnet");
        }
        return Reply.json(200, new JSONObject().put("consumed", true));
    }

    // ---- TURN ----

    /**
     * Credentials as the TURN REST API makes them: the username is the expiry in Unix seconds and
     * the account id, the credential Base64(HMAC-SHA1(secret, username)); the TURN server on the
     * relay's host recomputes it and refuses it once expired.
     */
    synchronized Reply turnCredentials(String token, String host) throws JSONException {
        Account account = requireActive(auth(token));
        String username = (System.currentTimeMillis() + TURN_CREDENTIAL_TTL_MS) / 1000 + ":" + account.id;
        String credential;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(turnSecret, "HmacSHA1"));
            credential = Base64.getEncoder().encodeToString(mac.doFinal(username.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        String name = host.replaceFirst(":\\d+$", "");
        return Reply.json(200, new JSONObject()
                .put("urls", new JSONArray().put("turn:" + name + ":3478?transport=udp")
                        .put("turn:" + name + ":3478?transport=tcp").put("turns:" + name + ":5349?transport=tcp"))
                .put("username", username).put("credential", credential));
    }

    // ---- reports ----

    synchronized Reply report(String token, JSONObject body) throws JSONException {
        Account reporter = auth(token);
        String reported = body.optString("reportedAccountId", "");
        if (!ACCOUNT_ID.matcher(reported).matches()) throw new Fail(400, "Ungültiges gemeldetes Konto");
        String reason = body.optString("reason", "");
        if (!REPORT_REASONS.contains(reason)) throw new Fail(400, "Ungültiger Meldegrund");
        reported = reported.toLowerCase(Locale.ROOT);
        if (reported.equals(reporter.id)) throw new Fail(400, "Du kannst dich nicht selbst melden");
        if (!accountsById.containsKey(reported)) throw new Fail(404, "Gemeldetes Konto nicht gefunden");
        reports.add(new Report(reporter.id, reported, reason, System.currentTimeMillis()));
        return Reply.json(201, new JSONObject().put("reports", reports.size()));
    }

    // ---- helpers ----

    private Account auth(String token) {
        if (token == null || token.isEmpty()) throw new Fail(401, "Anmeldung fehlt");
        Account account = accountsByToken.get(hash(token));
        if (account == null) throw new Fail(401, "Anmeldung ungültig");
        return account;
    }

    private static Account requireActive(Account account) {
        if (account.compromised) throw new Fail(403, "Konto gesperrt");
        return account;
    }

    private Account byCipherNoteId(String cipherNoteId) {
        String code = cipherNoteId.toUpperCase(Locale.ROOT);
        if (!CODE_ID.matcher(code).matches() && !NAME_ID.matcher(cipherNoteId).matches()) {
            throw new Fail(400, "Ungültige CipherNote-ID");
        }
        Account account = accountsByCipherNoteId.get(code);
        if (account == null) throw new Fail(404, "CipherNote-ID nicht gefunden");
        return account;
    }

    private Attachment attachment(String attachmentId) {
        String id = uuid(attachmentId, "Ungültige Anhangs-ID");
        purge();
        Attachment attachment = attachments.get(id);
        if (attachment == null) throw new Fail(404, "Anhang nicht gefunden");
        return attachment;
    }

    /** A UUID in any case, returned lowercase; otherwise 400 with the given message. */
    private static String uuid(String text, String error) {
        if (!UUID_TEXT.matcher(text).matches()) throw new Fail(400, error);
        return text.toLowerCase(Locale.ROOT);
    }

    private static JSONObject accountJson(Account account) throws JSONException {
        return new JSONObject().put("accountId", account.id).put("cipherNoteId", account.cipherNoteId)
                .put("identityPublicKey", account.identityKey);
    }

    /** Checks {keyId, publicKey, signature} and returns it with canonical Base64. */
    private static JSONObject signedPreKey(JSONObject key, int publicKeyLength, String label) throws JSONException {
        if (key == null) throw new Fail(400, label + " fehlt");
        int keyId = keyId(key, label);
        String publicKey = publicKey(key.optString("publicKey", ""), publicKeyLength, label);
        byte[] signature = base64(key.optString("signature", ""), label);
        if (signature.length != 64) throw new Fail(400, label + ": ungültige Signatur");
        return new JSONObject().put("keyId", keyId).put("publicKey", publicKey)
                .put("signature", Base64.getEncoder().encodeToString(signature));
    }

    private static int keyId(JSONObject key, String label) {
        long keyId = key.optLong("keyId", 0);
        if (keyId < 1 || keyId > Integer.MAX_VALUE) throw new Fail(400, label + ": ungültige Schlüsselnummer");
        return (int) keyId;
    }

    /** A public key of the given length (33: EC key with type byte 0x05), as canonical Base64. */
    private static String publicKey(String text, int length, String label) {
        byte[] key = base64(text, label);
        if (key.length != length || (length == 33 && key[0] != 0x05)) {
            throw new Fail(400, label + ": ungültiger öffentlicher Schlüssel");
        }
        return Base64.getEncoder().encodeToString(key);
    }

    /** Standard Base64 (the client's NO_WRAP output); URL-safe or wrapped text is rejected. */
    private static byte[] base64(String text, String label) {
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new Fail(400, label + ": ungültige Base64-Daten");
        }
    }

    /** expiresInMs: absent means the default of 7 days; otherwise 1 ms up to max. */
    private static long ttl(String value, long max) {
        if (value == null) return Math.min(DEFAULT_TTL_MS, max);
        long ttl = number(value);
        if (ttl < 1 || ttl > max) throw new Fail(400, "Ungültige Aufbewahrungsdauer");
        return ttl;
    }

    /** A decimal long, or -1 when the text is not one. */
    private static long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void notifySync(String accountId) {
        List<EventStream> open = streams.get(accountId);
        if (open != null) open.forEach(EventStream::signal);
    }

    /** Drops expired messages, dedup records and attachments; returns the current time. */
    private long purge() {
        long now = System.currentTimeMillis();
        inboxes.values().forEach(inbox -> inbox.values().removeIf(m -> m.expiresAt <= now));
        inboxes.values().removeIf(Map::isEmpty);
        sent.values().removeIf(s -> s.keepUntil <= now);
        for (Attachment a : attachments.values()) {
            if (a.data != null && a.expiresAt <= now) {
                // An unopened view-once item leaves a tombstone so the recipient can still consume it.
                a.data = null;
                a.keepUntil = a.viewOnce && a.consumeToken == null ? now + TOMBSTONE_KEEP_MS : now;
            }
        }
        attachments.values().removeIf(a -> a.data == null && a.keepUntil <= now);
        return now;
    }

    private static String hash(String token) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject error(String message) {
        return new JSONObject(Map.of("error", message));
    }
}
