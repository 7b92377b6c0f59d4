package de.obnevio.privatmessenger;

import android.content.Context;
import android.util.Base64;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.SignalProtocolAddress;

/**
 * Coordinates contacts, unknown-sender requests, verification and outgoing messages. Identities
 * come from the relay, state lives in the encrypted record store, and sessions live in the Signal
 * store.
 */
public final class SignalChatService {
    private static final String CONTACTS = "contacts";
    /**
     * One entry per unknown, unblocked sender. messageCount is the number of pending-inbox records
     * from that sender, and profile is null when no preview is cached.
     */
    public static final class UnknownRequest {
        public final String senderAccountId; public final int messageCount; public final ProfilePreview profile;
        UnknownRequest(String sender, int count, ProfilePreview profile) { senderAccountId = sender; messageCount = count; this.profile = profile; }
    }
    /**
     * Pairs an account ID with its public identity key so both sides can be sorted into the same
     * order for the verification code.
     */
    static final class IdentityPart {
        final String accountId;
        final byte[] key;
        IdentityPart(String accountId, byte[] key) { this.accountId = accountId; this.key = key; }
    }
    private static final String LOG_TAG = "CipherNote";
    private static final String OUTBOX = "outbox";
    private static final String PENDING_INBOX = "pending-inbox";
    private static final String PENDING_INBOX_META = "pending-inbox-meta";
    private static final String PROFILE_PREVIEWS = "profile-previews";
    private static final String SENT_PROFILE_PREVIEWS = "sent-profile-previews";
    private static final String BLOCKED_SENDERS = "blocked-senders";
    private static final String PENDING_ATTACHMENT_UPLOADS = "pending-attachment-uploads";
    private static final String FILE_DATA = "chat-files";
    private static final long OUTBOX_PURGE_INTERVAL_MS = 60L * 1000;
    private long lastOutboxPurgeAt;
    private static final long RECEIPT_SWEEP_INTERVAL_MS = 5L * 60 * 1000;
    private static final String RECEIVE_FAILURE_PREFIX = "receive-failure:";
    private static final int MAX_AUDIO_BYTES = 8 * 1024 * 1024;
    private static final int MAX_AUDIO_DURATION_MS = 240_000;
    private static final String AUDIO_DATA = "chat-audio";
    private static final String IMAGE_DATA = "chat-images";
    private static final String MESSAGE_DB_MARKER = "messages-db-version";
    private static final int MAX_FILE_BYTES = 40 * 1024 * 1024;
    private static final String CHAT_INDEX = "chat-index";
    private static final String CHAT_META = "chat-meta";
    private static final String CHAT_MESSAGES = "chat-messages";
    private static final String CHAT_LATEST = "chat-latest";
    private static final String CHAT_LATEST_META = "chat-latest-meta";
    private static final String CHAT_RETENTION = "chat-retention-days";
    private static final String CHAT_RETENTION_DEFAULT = "chat-retention-default-days";
    private static final String CONTACT_KEY_CHANGES = "contact-key-changes";
    private static final String CONTACT_WIPE_CONFIRMATIONS = "contact-wipe-confirmations";
    private static final String PENDING_CONTACT_WIPE_ACKS = "pending-contact-wipe-acks";
    private static final String PENDING_CONTACT_WIPE_FINALIZATIONS = "pending-contact-wipe-finalizations";
    /**
     * The 365L keeps this in long arithmetic. 365 days is 31,536,000,000 ms, which would overflow
     * an int.
     */
    private static final long CONTACT_WIPE_TTL_MS = 365L * 24 * 60 * 60 * 1000;
    private static final int MAX_PENDING_VERIFICATION_MESSAGES = 200;
    private static final String PENDING_CONTACT_REMOVALS = "pending-contact-removals";
    private static final int DEVICE_ID = 1;
    private static final long IDENTITY_CHECK_INTERVAL_MS = 3 * 60 * 1000;
    private static final int MAX_IMAGE_BYTES = 9 * 1024 * 1024;
    private static final int MAX_MESSAGE_EDITS = 10;
    private static final long MESSAGE_ACTION_WINDOW_MS = 24L * 60 * 60 * 1000;
    static final String ONCE_TEXT = "oncetext";
    static final long TYPING_SHOW_MS = 8000L;
    private final Context appContext;
    private final RelayApiClient relay;
    private final String accountId;
    private final String cipherNoteId;
    private final String accessToken;
    private final EncryptedRecordStore records;
    /**
     * Volatile because reloadSignalStore replaces the instance, and callers must see the new
     * store.
     */
    private volatile DurableSignalProtocolStore signalStore;
    private final UserProfileService userProfileService;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Long> identityCheckedAt = new ConcurrentHashMap<>();
    private final List<String> deferredAcks = new ArrayList<>();
    private boolean deferOutboxFlush, deferReceiveNetwork;
    private volatile boolean bufferedProcessedLate;
    private long lastBufferedRunAt;
    private int lastBufferedCount = -1;
    private long lastOutgoingSentAt;
    private long lastReceiptSweepAt;
    private volatile boolean lastContentWasTyping;
    private volatile boolean typingChanged;
    private final Map<String, Long> typingUntil = new ConcurrentHashMap<>();
    /** Kontakte, von denen zuletzt Nachrichten empfangen wurden. */
    private final Set<String> lastReceivedFrom =
            Collections.synchronizedSet(new HashSet<String>());

    public SignalChatService(Context context, AccountSetupService.Profile profile, EncryptedRecordStore records,
                             DurableSignalProtocolStore signalStore, UserProfileService userProfileService) {
        appContext = context.getApplicationContext(); relay = new RelayApiClient(appContext);
        accountId = profile.accountId; cipherNoteId = profile.cipherNoteId; accessToken = profile.accessToken();
        this.records = records; this.signalStore = signalStore; this.userProfileService = userProfileService;
    }

    synchronized JSONObject createPrekeyUpload(int oneTimeCount) throws IOException, JSONException {
        return new SignalKeyProvisioner(records, signalStore).createPublicPrekeyUpload(oneTimeCount);
    }

    /**
     * Builds a fresh store from the same records and swaps it in; the old instance is no longer
     * used by this service.
     */
    private void reloadSignalStore() {
        signalStore = new DurableSignalProtocolStore(records);
    }

    /** Adds the public identity for a CipherNote ID. */
    public Contact addContact(String rawCipherNoteId) throws IOException, JSONException, InvalidKeyException {
        // A null ID becomes empty, fails the format checks below and throws
        // IllegalArgumentException before any relay call.
        String raw = rawCipherNoteId == null ? "" :
                // Normalize Unicode dashes to hyphens and remove invisible or explicit whitespace.
                rawCipherNoteId.replace('\u2010','-').replace('\u2011','-').replace('\u2012','-')
                        .replace('\u2013','-').replace('\u2014','-').replace('\u2212','-')
                        .replaceAll("[\\s\\u200B\\uFEFF]", "").trim();
        // Readable IDs use an alphabet without I, O, 0 and 1, either "CN-" plus four groups of
        // four or nine bare characters. "cn-ab2c-…" is accepted as "CN-AB2C-…".
        String id = raw.toUpperCase(Locale.ROOT);
        boolean readableId = id.matches("CN-[A-HJ-NP-Z2-9]{4}(?:-[A-HJ-NP-Z2-9]{4}){3}") || id.matches("[A-HJ-NP-Z2-9]{9}");
        // Anything else is treated as an account name and lowercased, so "Alice_1" is looked up as
        // "alice_1".
        if (!readableId) id = raw.toLowerCase(Locale.ROOT);
        // Otherwise accept lowercase account names.
        if (!readableId && !id.matches("[a-z0-9_]{3,32}")) {
            throw new IllegalArgumentException("Ungültige CipherNote-ID. Bitte prüfe die ID und versuche es erneut.");
        }
        JSONObject lookup = relay.lookupUser(id);
        String peer = lookup.getString("accountId");
        if (peer.equals(accountId)) throw new IllegalArgumentException("Das ist dein eigenes Konto");
        byte[] identity = Base64.decode(lookup.getString("identityPublicKey"), Base64.DEFAULT);
        IdentityKey key = new IdentityKey(identity); // Reject malformed keys before touching local state.
        Contact existing = getContact(peer);
        // A stored key that differs from the relay's drops all sessions, flags the change and
        // clears verification. It returns before the reactivation path, so removal and revocation
        // flags stay as they were.
        if (existing != null && !MessageDigest.isEqual(existing.identityKey, identity)) {
            signalStore.deleteAllSessions(peer);
            // Keep a durable local warning about the changed key.
            markContactIdentityChanged(peer);
            // Reset verification while keeping alias, profile and removal state.
            Contact changed = new Contact(peer, lookup.getString("cipherNoteId"), identity, false,
                    existing.alias, existing.profileAlias, existing.profileIcon, existing.profilePhoto,
                    existing.trustRevoked, existing.pendingRemoval, existing.pendingRemovalCommandId);
            saveContact(changed);
            return changed;
        }
        // Re-adding a revoked or removed contact clears pending removals, sessions and queued requests.
        boolean wasInactive = existing != null && (existing.pendingRemoval || existing.trustRevoked);
        if (wasInactive) {
            records.delete(PENDING_CONTACT_REMOVALS, peer);
            removeQueuedControlCommands(peer, "contact_revoke");
        }
        // Sessions are dropped for new or reactivated contacts. An active contact with an
        // unchanged key keeps its sessions and verification.
        if (existing == null || wasInactive) signalStore.deleteAllSessions(peer);
        if (wasInactive) removePendingInboxFrom(peer);
        Contact contact = existing == null
                ? new Contact(peer, lookup.getString("cipherNoteId"), identity, false)
                : new Contact(peer, lookup.getString("cipherNoteId"), identity, existing.verified,
                        existing.alias, existing.profileAlias, existing.profileIcon, existing.profilePhoto,
                        existing.trustRevoked && !wasInactive, false, "");
        saveContact(contact);
        if (key.serialize().length != identity.length) {
            throw new InvalidKeyException("Ungültiger Identitätsschlüssel");
        }
        return contact;
    }

    /** Adds a sender from a pending contact request as a contact. */
    public Contact acceptUnknownSender(String senderAccountId) throws Exception {
        // Only checks for 36 hex-or-hyphen characters; reportUnknownSender applies the stricter
        // UUID pattern.
        if (senderAccountId == null || !senderAccountId.matches("[0-9a-fA-F-]{36}")) {
            throw new IllegalArgumentException("Ungültiger Absender");
        }
        if (isBlocked(senderAccountId)) throw new SecurityException("Dieser Absender wurde blockiert");
        JSONObject lookup = relay.lookupAccount(senderAccountId);
        // The comparison ignores case, but the contact is stored under the relay's accountId
        // spelling.
        if (!senderAccountId.equalsIgnoreCase(lookup.getString("accountId"))) {
            throw new SecurityException("Die Absenderidentität stimmt nicht überein");
        }
        byte[] identity = Base64.decode(lookup.getString("identityPublicKey"), Base64.DEFAULT);
        IdentityKey key = new IdentityKey(identity);
        // Use the cached profile preview only if it belongs to the same CipherNote ID.
        ProfilePreview preview = loadProfilePreview(senderAccountId);
        // A cached preview for a different CipherNote ID is ignored; the contact then gets an
        // empty profile alias, the 🙂 icon and no photo.
        if (preview != null && !preview.cipherNoteId.equalsIgnoreCase(lookup.getString("cipherNoteId"))) preview = null;
        Contact contact = new Contact(lookup.getString("accountId"), lookup.getString("cipherNoteId"), identity,
                false, "", preview == null ? "" : preview.alias, preview == null ? "🙂" : preview.icon,
                preview == null ? null : preview.photo);
        saveContact(contact);
        // The preview is consumed here; the accepted contact starts unverified.
        records.delete(PROFILE_PREVIEWS, senderAccountId);
        if (key.serialize().length != identity.length) {
            throw new InvalidKeyException("Ungültiger Identitätsschlüssel");
        }
        return contact;
    }

    public void renameContact(Contact contact, String alias) {
        if (contact == null) throw new IllegalArgumentException("Kontakt fehlt");
        String cleaned = alias == null ? "" : alias.trim();
        // The limit is 48 UTF-16 chars after trimming. An empty alias clears it, and names then
        // fall back to the profile alias, then the CipherNote ID.
        if (cleaned.length() > 48) throw new IllegalArgumentException("Der Alias darf höchstens 48 Zeichen haben");
        saveContact(new Contact(contact.accountId, contact.cipherNoteId, contact.identityKey, contact.verified,
                cleaned, contact.profileAlias, contact.profileIcon, contact.profilePhoto, contact.trustRevoked,
                contact.pendingRemoval, contact.pendingRemovalCommandId));
    }

    /**
     * Counts pending messages per sender, skipping existing contacts and blocked senders. One
     * corrupt record fails the whole listing instead of being skipped.
     */
    public List<UnknownRequest> unknownRequests() {
        Map<String,Integer> counts = new LinkedHashMap<>();
        for (byte[] raw : records.list(PENDING_INBOX).values()) {
            try {
                String sender = new JSONObject(new String(raw, StandardCharsets.UTF_8)).getString("senderId");
                if (getContact(sender) == null && !isBlocked(sender)) {
                    counts.put(sender, counts.getOrDefault(sender, 0) + 1);
                }
            } catch (JSONException e) {
                throw new IllegalStateException("Gespeicherte Anfrage ist beschädigt", e);
            }
        }
        List<UnknownRequest> requests = new ArrayList<>();
        for (Map.Entry<String,Integer> e : counts.entrySet()) {
            requests.add(new UnknownRequest(e.getKey(), e.getValue(), loadProfilePreview(e.getKey())));
        }
        // Output is ordered by sender account ID, not by arrival.
        requests.sort(Comparator.comparing(r -> r.senderAccountId));
        return requests;
    }

    public synchronized void blockUnknownSender(String senderAccountId) {
        if (senderAccountId == null || !senderAccountId.matches("[0-9a-fA-F-]{36}")) {
            throw new IllegalArgumentException("Ungültiger Absender");
        }
        // Only the presence of this record matters; isBlocked checks for non-null.
        records.put(BLOCKED_SENDERS, senderAccountId, new byte[]{1});
        records.delete(PROFILE_PREVIEWS, senderAccountId);
        // A corrupt record throws mid-loop. The block and any deletions already done stay in
        // place.
        for (Map.Entry<String,byte[]> item : records.list(PENDING_INBOX).entrySet()) {
            try {
                if (senderAccountId.equals(new JSONObject(new String(item.getValue(), StandardCharsets.UTF_8))
                        .getString("senderId"))) records.delete(PENDING_INBOX, item.getKey());
            } catch (JSONException e) {
                throw new IllegalStateException("Gespeicherte Anfrage ist beschädigt", e);
            }
        }
    }

    /** Reports an unknown sender to the relay with one of the allowed categories. */
    public void reportUnknownSender(String senderAccountId, String category)
            throws IOException, JSONException {
        // Case-insensitive UUID with version digit 1–8 and variant 8, 9, a or b.
        if (senderAccountId == null || !senderAccountId.matches(
                "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")) {
            throw new IllegalArgumentException("Ungültiger Absender");
        }
        if (!"spam".equals(category) && !"harassment".equals(category)
                && !"fraud".equals(category) && !"other".equals(category)) {
            throw new IllegalArgumentException("Ungültiger Meldegrund");
        }
        relay.reportAccount(accessToken, senderAccountId, category);
    }

    private boolean isBlocked(String senderAccountId) {
        return records.get(BLOCKED_SENDERS, senderAccountId) != null;
    }

    public List<String> blockedSenderIds() { return new ArrayList<>(records.list(BLOCKED_SENDERS).keySet()); }

    public List<String> blockedSenderLabels(List<String> senderIds) {
        List<String> labels = new ArrayList<>();
        for (String sender : senderIds) {
            // The fallback is "Absender " plus the first 8 characters of the ID. Any lookup
            // failure keeps it, and each sender costs one relay call.
            String label = "Absender " + sender.substring(0, Math.min(8, sender.length()));
            try { label = relay.lookupAccount(sender).getString("cipherNoteId"); } catch (Exception ignored) {}
            labels.add(label);
        }
        return labels;
    }

    public void unblockSender(String senderAccountId) { records.delete(BLOCKED_SENDERS, senderAccountId); }

    public void unregisterPush() throws IOException, JSONException {
        relay.unregisterPushToken(accessToken);
    }

    /** Löscht das Server-Konto; eine abgelaufene Anmeldung (401) gilt als erledigt. */
    void deleteServerAccount() throws IOException, JSONException {
        try { relay.deleteAccount(accessToken); }
        catch (RelayApiClient.RelayException e) {
            if (e.statusCode != 401) throw e;
        }
    }

    /** Kontaktname plus kurze Zusammenfassung der letzten eingehenden Nachricht. */
    String[] describeLatestIncoming(String contactId) {
        Contact contact = getContact(contactId);
        if (contact == null) return null;
        // Name precedence: local alias, then profile alias, then CipherNote ID.
        String name = !contact.alias.isEmpty() ? contact.alias
                : !contact.profileAlias.isEmpty() ? contact.profileAlias : contact.cipherNoteId;
        List<ChatMessage> latest = messagesWindow(contactId, messageCount(contactId), 20);
        // Walks the window from its end backwards and summarizes the first incoming message found;
        // if there is none, the generic text is used.
        for (int i = latest.size() - 1; i >= 0; i--) {
            ChatMessage m = latest.get(i);
            if (m.outgoing) continue;
            // Text and sticker bodies over 120 chars are cut. A 200-char body becomes its first
            // 120 chars plus "…".
            String summary = "text".equals(m.kind) || "sticker".equals(m.kind)
                    ? (m.body.length() > 120 ? m.body.substring(0, 120) + "…" : m.body)
                    : "image".equals(m.kind) ? "Foto"
                    : "audio".equals(m.kind) ? "Sprachnachricht"
                    : "file".equals(m.kind) ? "Datei"
                    : "location".equals(m.kind) ? "Standort"
                    : "oncetext".equals(m.kind) ? "Einmal-Nachricht" : "Neue Nachricht";
            return new String[]{name, summary};
        }
        return new String[]{name, "Neue Nachricht"};
    }

    public List<Contact> contacts() {
        List<Contact> result = new ArrayList<>();
        for (byte[] stored : records.list(CONTACTS).values()) {
            try {
                Contact contact = Contact.fromJson(new JSONObject(new String(stored, StandardCharsets.UTF_8)));
                // Contacts pending removal are hidden; revoked contacts are still listed.
                if (!contact.pendingRemoval) result.add(contact);
            } catch (JSONException e) {
                throw new IllegalStateException("Gespeicherter Kontakt ist beschädigt", e);
            }
        }
        result.sort(Comparator.comparing(contact -> contact.cipherNoteId));
        return result;
    }

    public String verificationCode(Contact contact) throws GeneralSecurityException {
        byte[] own = signalStore.localIdentityKeyPair().getPublicKey().serialize();
        List<IdentityPart> parts = new ArrayList<>();
        parts.add(new IdentityPart(accountId, own));
        parts.add(new IdentityPart(contact.accountId, contact.identityKey));
        // Sorting by account ID makes both sides hash the same sequence regardless of which one is
        // local, so their codes match.
        parts.sort(Comparator.comparing(part -> part.accountId));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (IdentityPart part : parts) {
            byte[] id = part.accountId.getBytes(StandardCharsets.UTF_8);
            // Each field is prefixed with its 4-byte big-endian length, so different ID/key splits
            // cannot produce the same byte stream.
            digest.update(ByteBuffer.allocate(4).putInt(id.length).array());
            digest.update(id);
            digest.update(ByteBuffer.allocate(4).putInt(part.key.length).array());
            digest.update(part.key);
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        // SHA-256 gives 32 bytes, i.e. 64 hex chars, shown as 16 groups of four. The lookahead
        // keeps a space off the end, so the result is 79 chars.
        return hex.toString().replaceAll("(.{4})(?!$)", "$1 ");
    }

    public boolean hasContactIdentityChanged(Contact contact) {
        return contact != null && records.get(CONTACT_KEY_CHANGES, contact.accountId) != null;
    }

    private void markContactIdentityChanged(String peerId) {
        identityCheckedAt.remove(peerId);
        // Stores the detection time as decimal milliseconds; hasContactIdentityChanged only checks
        // that the record exists.
        records.put(CONTACT_KEY_CHANGES, peerId, Long.toString(System.currentTimeMillis())
                .getBytes(StandardCharsets.UTF_8));
    }

    public void confirmContact(Contact contact) throws InvalidKeyException {
        // Revoked or pending-removal contacts cannot be confirmed, so the flags cleared below are
        // already false here.
        if (contact.trustRevoked || contact.pendingRemoval) {
            throw new SecurityException("Dieser Kontakt wurde als nicht vertrauenswürdig markiert");
        }
        // Pins the contact's current key in the Signal store before the warning is cleared and the
        // contact is marked verified.
        signalStore.saveIdentity(new SignalProtocolAddress(contact.accountId, DEVICE_ID),
                new IdentityKey(contact.identityKey));
        records.delete(CONTACT_KEY_CHANGES, contact.accountId);
        saveContact(new Contact(contact.accountId, contact.cipherNoteId, contact.identityKey, true,
                contact.alias, contact.profileAlias, contact.profileIcon, contact.profilePhoto,
                false, false, ""));
    }

    public synchronized void sendText(Contact contact, String text) throws Exception {
        sendText(contact, text, null);
    }

    /** Sends an encrypted text message, optionally as a reply. */
    public void sendText(Contact contact, String text,
                              @androidx.annotation.Nullable ChatMessage quotedMessage) throws Exception {
        synchronized (this) {
        // Length counts UTF-16 units. Whitespace-only text is rejected.
        if (text == null || text.trim().isEmpty() || text.length() > 20_000) throw new IllegalArgumentException("Nachricht ist leer oder zu lang");
        JSONObject content = new JSONObject().put("kind", "text").put("text", text);
        addReplyReference(content, contact, quotedMessage);
        sendContent(contact, content, "text", text, null);
        }
    }

    /**
     * Like sendText, but does not flush the outbox right away.
     */
    public synchronized void queueText(Contact contact, String text,
            @androidx.annotation.Nullable ChatMessage quotedMessage) throws Exception {
        // The flag is reset in finally even when sending throws. Holding the monitor keeps other
        // synchronized senders from running while it is set.
        deferOutboxFlush = true;
        try { sendText(contact, text, quotedMessage); }
        finally { deferOutboxFlush = false; }
    }

    /** Explicitly attempts the already persisted encrypted outbox. */
    public synchronized void flushOutboxNow() {
        // Only retryable failures schedule a retry; other failures are dropped here.
        try { flushOutbox(); }
        catch (Exception e) { if (isRetryableOutboxFailure(e)) CipherNotePush.scheduleOutboxRetry(appContext); }
    }

    private void addReplyReference(JSONObject content, Contact contact,
                                   @androidx.annotation.Nullable ChatMessage quotedMessage) throws JSONException {
        if (quotedMessage == null) return;
        // A reply must quote a message from the same chat; a null contact is rejected the same
        // way.
        if (contact == null || !contact.accountId.equals(quotedMessage.peerId)) {
            throw new SecurityException("Antwort gehört zu einem anderen Chat");
        }
        // Prefers the receipt ID and falls back to the local record ID when the receipt ID is not
        // a valid message ID.
        String reference = isMessageId(quotedMessage.receiptId)
                ? quotedMessage.receiptId : quotedMessage.recordId;
        if (!isMessageId(reference) || !isMessageKind(quotedMessage.kind)) {
            throw new IllegalArgumentException("Ursprüngliche Nachricht kann nicht referenziert werden");
        }
        content.put("replyTo", new JSONObject()
                .put("receiptId", reference)
                .put("kind", quotedMessage.kind));
    }

    /** Sets or clears this account's reaction on one existing message. */
    public void setReaction(Contact contact, ChatMessage message, String emoji) throws Exception {
        synchronized (this) {
        if (contact == null || message == null || !contact.accountId.equals(message.peerId)) {
            throw new SecurityException("Reaktion gehört zu einem anderen Chat");
        }
        String target = isMessageId(message.receiptId) ? message.receiptId : message.recordId;
        if (!isMessageId(target)) throw new IllegalArgumentException("Nachricht kann nicht referenziert werden");
        // A null emoji means clearing this account's reaction.
        String selected = emoji == null ? "" : emoji;
        if (!selected.isEmpty() && !isEmojiReaction(selected)) {
            throw new IllegalArgumentException("Diese Reaktion wird nicht unterstützt");
        }
        JSONObject row = findMessageByReceiptId(contact.accountId, target);
        if (row == null) throw new IllegalStateException("Nachricht wurde nicht mehr gefunden");
        // _recordId is attached by the lookup and stripped before the row is written back.
        String recordId = row.optString("_recordId", message.recordId);
        row.remove("_recordId");
        JSONObject reactions = row.optJSONObject("reactions");
        if (reactions == null) reactions = new JSONObject();
        // Choosing the emoji already stored under _self toggles it off.
        if (selected.equals(reactions.optString("_self", ""))) selected = "";
        if (selected.isEmpty()) reactions.remove("_self"); else reactions.put("_self", selected);
        row.put("reactions", reactions);
        putChatMessage(recordId, row);
        // An empty emoji tells the peer the reaction was removed.
        sendContent(contact, new JSONObject().put("kind", "receipt").put("cnControl", "reaction")
                .put("targetReceiptId", target).put("emoji", selected), "receipt", "", null);
        }
    }

}
