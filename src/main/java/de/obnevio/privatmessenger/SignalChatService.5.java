package de.obnevio.privatmessenger;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.message.CiphertextMessage;

public final class SignalChatService {
    private boolean deferOutboxFlush;
    private final Context appContext;
    private final RelayApiClient relay;
    private final String accountId;
    private final String accessToken;
    private final EncryptedRecordStore records;
    private volatile DurableSignalProtocolStore signalStore;

    private static JSONArray indexWithout(JSONArray index, String peerId) {
        return sortedIndex(indexEntries(index, peerId));
    }

    private static List<JSONObject> indexEntries(JSONArray index, String peerId) {
        List<JSONObject> entries = new ArrayList<>();
        for (int i = 0; i < index.length(); i++) {
            JSONObject entry = index.optJSONObject(i);
            // Null entries and the given peer's entries are dropped.
            if (entry != null && !peerId.equals(entry.optString("id")))
                entries.add(entry);
        }
        return entries;
    }

    private static JSONArray sortedIndex(List<JSONObject> entries) {
        // Entries are ordered by "at" first, with the id as a tie-break so equal timestamps still
        // get a stable order.
        Collections.sort(entries, (left, right) -> {
            int byTime = Long.compare(left.optLong("at"), right.optLong("at"));
            return byTime != 0 ? byTime : left.optString("id").compareTo(right.optString("id"));
        });
        JSONArray sorted = new JSONArray();
        for (JSONObject entry : entries)
            sorted.put(entry);
        return sorted;
    }

    public synchronized int messageCount(String peerId) {
        try {
            return messageDb().count(peerId);
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("Nachrichtenanzahl konnte nicht gelesen werden", e);
        }
    }

    public synchronized List<ChatMessage> messagesWindow(String peerId, int hiddenFromEnd, int limit) {
        try {
            MessageDatabase db = messageDb();
            int total = db.count(peerId);
            // The window starts hiddenFromEnd rows before the end, clamped at 0. For example,
            // total 120 and hiddenFromEnd 50 give start 70; hiddenFromEnd 500 gives start 0.
            int start = Math.max(0, total - Math.min(hiddenFromEnd, total));
            List<ChatMessage> messages = new ArrayList<>();
            for (String[] row : db.window(peerId, start, limit))
                messages.add(ChatMessage.fromJson(row[0], new JSONObject(row[1])));
            return messages;
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("Gespeicherte Nachrichten konnten nicht geladen werden", e);
        }
    }

    public List<ChatMessage> messages(String peerId) {
        List<ChatMessage> messages = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : allChatMessages().entrySet()) {
            try {
                JSONObject json = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
                if (peerId.equals(json.getString("peerId")))
                    messages.add(ChatMessage.fromJson(entry.getKey(), json));
            } catch (JSONException jsonException) {
                throw new IllegalStateException("Gespeicherte Nachricht ist beschädigt", jsonException);
            }
        }
        // The result is sorted by createdAt, so the iteration order of the stored map does not
        // matter.
        Collections.sort(messages, Comparator.comparingLong(message -> message.createdAt));
        return messages;
    }

    /**
     * Latest message per chat, one indexed DB query.
     */
    public Map<String, ChatMessage> latestMessagesByContact() {
        // The LinkedHashMap keeps the rows in the order the query returned them.
        Map<String, ChatMessage> latest = new LinkedHashMap<>();
        try {
            for (String[] row : messageDb().latestPerContact())
                latest.put(row[1], ChatMessage.fromJson(row[0], new JSONObject(row[2])));
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("Chatliste konnte nicht geladen werden", e);
        }
        return latest;
    }

    public synchronized int conversationRetentionDays(String accountId) {
        // A null accountId, or no per-contact record, falls back to the default.
        byte[] record = accountId == null ? null : records.get("chat-retention-days", accountId);
        return record == null ? defaultConversationRetentionDays() : decodeRetentionDays(record);
    }

    public synchronized int defaultConversationRetentionDays() {
        byte[] record = records.get("chat-retention-default-days", "default");
        // With no default record the default is 0, and 0 counts as no timer in
        // hasConversationRetentionPolicies.
        return record == null ? 0 : decodeRetentionDays(record);
    }

    public synchronized void setDefaultConversationRetentionDays(int retentionDays) {
        requireSupportedRetentionDays(retentionDays);
        records.put("chat-retention-default-days", "default",
                Integer.toString(retentionDays).getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void setConversationRetentionDays(String accountId, int retentionDays) {
        if (accountId == null || accountId.isEmpty())
            throw new IllegalArgumentException("Kontakt fehlt");
        requireSupportedRetentionDays(retentionDays);
        records.put("chat-retention-days", accountId,
                Integer.toString(retentionDays).getBytes(StandardCharsets.UTF_8));
    }

    public void updateConversationRetention(Contact contact, int retentionDays)
            throws Exception {
        synchronized (this) {
            if (contact == null)
                throw new IllegalArgumentException("Kontakt fehlt");
            requireSupportedRetentionDays(retentionDays);
            requireContactCanSend(contact);
            // The timer is stored locally before the control message goes out, both under the same
            // lock.
            setConversationRetentionDays(contact.accountId, retentionDays);
            // Tell the peer about the new timer via a control message.
            sendContent(contact,
                    new JSONObject().put("kind", "receipt").put("cnControl", "timer")
                            .put("days", retentionDays),
                    "receipt", "", null);
        }
    }

    /**
     * Exempts a still-stored message from automatic removal on both sides.
     * A private kind=receipt/cnControl=retain message carries the message's
     * receiptId; it is sent only after the local flag is saved.
     */
    public void keepMessage(String peerId, String clientMessageId) throws Exception {
        synchronized (this) {
        JSONObject message = readMessage(clientMessageId);
        if (message == null || !peerId.equals(message.optString("peerId")))
            throw new IllegalStateException("Nachricht wurde nicht mehr gefunden.");
        String targetReceiptId = message.optString("receiptId", "");
        // If the stored receiptId is missing or not a valid id, clientMessageId is used as the
        // target instead.
        if (!isMessageId(targetReceiptId))
            // no valid receipt id stored: fall back to the clientMessageId
            targetReceiptId = clientMessageId;
        // The kept flag is saved before the contact lookup, so it stays set even if the contact is
        // gone.
        markMessageKept(clientMessageId, message);
        Contact contact = getContact(peerId);
        if (contact == null)
            throw new IllegalStateException("Kontakt wurde nicht mehr gefunden.");
        sendContent(contact,
                new JSONObject().put("kind", "receipt").put("cnControl", "retain")
                        .put("targetReceiptId", targetReceiptId),
                "receipt", "", null);
        }
    }

    public synchronized long conversationRetentionDurationMs(String accountId) {
        return retentionDurationMs(conversationRetentionDays(accountId));
    }

    /** Whether any retention timer, expiring message or expiring queue item exists. */
    public boolean hasConversationRetentionPolicies() {
        synchronized (this) {
        if (defaultConversationRetentionDays() > 0)
            return true;
        // Per-contact values go through conversationRetentionDays, so unsupported stored values
        // that decode to 0 do not count.
        for (String peer : records.list("chat-retention-days").keySet())
            if (conversationRetentionDays(peer) > 0)
                return true;
        for (byte[] bytes : allChatMessages().values()) {
            try {
                JSONObject message = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // Kept messages never count, even if an expiresAt value is left on them.
                if (!message.optBoolean("retained")
                        && message.optLong("expiresAt", 0) > 0L)
                    return true;
            } catch (JSONException exception) {
                throw new IllegalStateException("Gespeicherte Nachricht ist beschädigt", exception);
            }
        }
        // Queued outbox items with an expiry also count.
        for (byte[] bytes : records.list("outbox").values()) {
            long expiry;
            try {
                expiry = new JSONObject(new String(bytes, StandardCharsets.UTF_8))
                        .optLong("queueExpiresAt", 0);
            } catch (JSONException exception) {
                throw new IllegalStateException("Gespeicherte Warteschlange ist beschädigt",
                        exception);
            }
            if (expiry > 0L)
                return true;
        }
        return false;
        }
    }

    /** Returns the number of expired message rows and expired queue items removed. */
    public synchronized int purgeExpiredConversationData() {
        // A single timestamp is used for every expiry comparison in this pass.
        long now = System.currentTimeMillis();
        // Expired pending contact removals: drop the removal mark and the record.
        for (Map.Entry<String, byte[]> entry
                : records.list("pending-contact-removals").entrySet()) {
            try {
                JSONObject state = new JSONObject(
                        new String(entry.getValue(), StandardCharsets.UTF_8));
                // An absent or zero expiresAt means no expiry. Expiry is inclusive, so expiresAt
                // == now counts as expired.
                if (state.optLong("expiresAt", 0) > 0L && state.optLong("expiresAt", 0) <= now) {
                    Contact contact = getContact(entry.getKey());
                    // The removal mark is cleared only when the record's commandId matches the
                    // contact's current command, so a different removal request stays in place.
                    if (contact != null && contact.pendingRemoval
                            && state.optString("commandId", "")
                                    .equals(contact.pendingRemovalCommandId))
                        saveContact(contact.withoutPendingRemoval());
                    // The expired record is deleted whether or not the contact's mark was cleared.
                    records.delete("pending-contact-removals", entry.getKey());
                }
            } catch (JSONException exception) {
                throw new IllegalStateException("Gespeicherter Kontakt-Löschauftrag ist beschädigt",
                        exception);
            }
        }
        int purged = 0;
        for (Map.Entry<String, byte[]> entry : allChatMessages().entrySet()) {
            try {
                JSONObject message = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
                long expiry = message.optLong("expiresAt", 0);
                // This counts only rows that deleteMessage actually removed. It returns false for
                // a missing row or a peer mismatch.
                if (!message.optBoolean("retained")
                        && expiry > 0L && expiry <= now
                        && deleteMessage(message.optString("peerId", ""), entry.getKey()))
                    purged++;
            } catch (JSONException exception) {
                throw new IllegalStateException("Gespeicherte Nachricht ist beschädigt", exception);
            }
        }
        // The outbox is listed again after the message loop. Items already removed by
        // deleteMessage are therefore not seen or counted a second time.
        for (Map.Entry<String, byte[]> entry : records.list("outbox").entrySet()) {
            try {
                JSONObject item = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
                long expiry = item.optLong("queueExpiresAt", 0);
                if (expiry <= 0L || expiry > now)
                    continue;
                // An expired queued contact revocation also drops the contact's pending-removal
                // mark, but only when its controlCommandId matches.
                if ("contact_revoke".equals(item.optString("cnControl", ""))) {
                    Contact contact = getContact(item.optString("peerId", ""));
                    if (contact != null && contact.pendingRemoval
                            && item.optString("controlCommandId", "")
                                    .equals(contact.pendingRemovalCommandId))
                        saveContact(contact.withoutPendingRemoval());
                }
                String attachmentId = item.optString("attachmentId", "");
                if (!attachmentId.isEmpty()) {
                    if ("image".equals(item.optString("kind")))
                        records.delete("chat-images", attachmentId);
                    else if ("audio".equals(item.optString("kind")))
                        records.delete("chat-audio", attachmentId);
                    else if ("file".equals(item.optString("kind")))
                        records.delete("chat-files", attachmentId);
                    // The pending upload record is removed for any kind that carries an
                    // attachment.
                    records.delete("pending-attachment-uploads", attachmentId);
                }
                records.delete("outbox", entry.getKey());
                // For message kinds, the chat row created for the queued send is removed along
                // with the queue item.
                if (isMessageKind(item.optString("kind")))
                    deleteChatMessage(item.optString("clientMessageId", ""));
                // purged counts expired message rows and expired queue items together.
                purged++;
            } catch (JSONException exception) {
                throw new IllegalStateException("Gespeicherte Warteschlange ist beschädigt", exception);
            }
        }
        return purged;
    }

    private static void requireSupportedRetentionDays(int retentionDays) {
        if (!isSupportedRetentionDays(retentionDays))
            throw new IllegalArgumentException("Ungültige Nachrichtendauer");
    }

    private static int decodeRetentionDays(byte[] record) {
        try {
            // Unparsable or unsupported values decode to 0 instead of throwing, so a bad record
            // reads as no timer.
            int days = Integer.parseInt(new String(record, StandardCharsets.UTF_8));
            if (isSupportedRetentionDays(days))
                return days;
        } catch (NumberFormatException ignored) {
        }
        return 0;
    }

    private static boolean isControlMessage(String kind) {
        return "receipt".equals(kind) || "timer".equals(kind) || "retain".equals(kind);
    }

    private static boolean isMessageKind(String kind) {
        return "text".equals(kind) || "image".equals(kind) || "audio".equals(kind)
                || "file".equals(kind) || "location".equals(kind)
                || "sticker".equals(kind) || "oncetext".equals(kind);
    }

    /**
     * One-time text: displayed once by the recipient, then the cleartext is
     * wiped locally. Best-effort by nature (the recipient could screenshot it).
     */
    public void queueOnceText(Contact contact, String text) throws Exception {
        synchronized (this) {
            // Whitespace-only text is rejected, and the limit is 20000 UTF-16 chars.
            if (text == null || text.trim().isEmpty() || text.length() > 20000)
                throw new IllegalArgumentException("Nachricht ist leer oder zu lang");
            // The flag is true only while this send runs. The finally block clears it even when
            // sendContent throws.
            deferOutboxFlush = true;
            try {
                // The content sent to the peer has kind "text" with viewOnce. The local row is
                // stored with kind "oncetext" and a JSON body, which consumeOnceText parses.
                JSONObject content = new JSONObject().put("kind", "text").put("text", text)
                        .put("viewOnce", true);
                String displayBody = new JSONObject().put("text", text).put("viewOnce", true).toString();
                sendContent(contact, content, "oncetext", displayBody, null);
            } finally {
                deferOutboxFlush = false;
            }
        }
    }

    /** Returns the once-text exactly the first time; afterwards only a tombstone. */
    public synchronized String consumeOnceText(String messageId) throws Exception {
        byte[] bytes = chatMessageBytes(messageId);
        if (bytes == null)
            throw new SecurityException("Einmal-Nachricht ist nicht mehr verfügbar");
        JSONObject message = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // Only received one-time texts can be consumed; outgoing ones and other kinds are refused.
        if (message.optBoolean("outgoing") || !"oncetext".equals(message.optString("kind")))
            throw new SecurityException("Keine empfangene Einmal-Nachricht");
        // A missing body reads as "{}", which yields an empty text.
        JSONObject display = new JSONObject(message.optString("body", "{}"));
        if (display.optBoolean("viewOnceConsumed"))
            throw new SecurityException("Einmal-Nachricht wurde bereits geöffnet");
        String text = display.optString("text", "");
        // The text is blanked and the consumed flag is saved before returning, so every later call
        // throws.
        display.put("text", "").put("viewOnceConsumed", true);
        message.put("body", display.toString());
        putChatMessage(messageId, message);
        return text;
    }

    /** Stickers ride the normal private-chat gate as kind=sticker. */
    public void sendSticker(Contact contact, String stickerId) throws Exception {
        synchronized (this) {
            requireContactCanSend(contact);
            // Sticker ids must be 1 to 16 chars long.
            if (stickerId == null || stickerId.isEmpty() || stickerId.length() > 16)
                throw new IllegalArgumentException("Ungültiger Sticker");
            sendContent(contact, new JSONObject().put("kind", "sticker").put("text", stickerId),
                    "sticker", stickerId, null);
        }
    }

    /** Chats that received content since the last call. */
    private final Set<String> lastReceivedFrom =
            Collections.synchronizedSet(new HashSet<>());
    /** peerId → (transient) expiry of the typing indicator, memory only. */
    private final Map<String, Long> typingUntil = new ConcurrentHashMap<>();
    private volatile boolean typingChanged;

    Set<String> takeReceivedSenders() {
        // Copy and clear happen under the set's own monitor, so a sender added in between is not
        // lost.
        synchronized (lastReceivedFrom) {
            Set<String> senders = new HashSet<>(lastReceivedFrom);
            lastReceivedFrom.clear();
            return senders;
        }
    }

    public boolean isTyping(String accountId) {
        Long until = accountId == null ? null : typingUntil.get(accountId);
        return until != null && until > SystemClock.elapsedRealtime();
    }

    public boolean takeTypingChanged() {
        boolean changed = typingChanged;
        typingChanged = false;
        return changed;
    }

    private void applyTyping(String peerId, boolean typing) {
        if (typing) {
            // The indicator lasts 8 s on the elapsed-realtime clock, which is unaffected by
            // wall-clock changes. A repeated typing=true extends it.
            typingUntil.put(peerId, SystemClock.elapsedRealtime() + 8000L);
            typingChanged = true;
        } else if (typingUntil.remove(peerId) != null) {
            typingChanged = true;
        }
    }

    /** Whether the content is a typing indicator control message. */
    private static boolean isTypingContent(JSONObject content) {
        return content != null && "receipt".equals(content.optString("kind"))
                && "typing".equals(content.optString("cnControl"));
    }

    /**
     * Ephemeral typing state: encrypted and sent straight to the relay, with
     * no outbox entry and no persisted row. Best-effort: relay failures and
     * missing sessions are ignored silently.
     */
    public void sendTypingIndicator(Contact contact, boolean typing) {
        if (contact == null)
            return;
        String messageId = UUID.randomUUID().toString();
        byte[] frame;
        synchronized (this) {
            Contact current = getContact(contact.accountId);
            // No typing state is sent to revoked contacts, contacts pending removal, or contacts
            // whose identity changed.
            if (current == null || current.trustRevoked || current.pendingRemoval
                    || hasContactIdentityChanged(current))
                return;
            // The lock order here is this service first, then localDataLock. Keep it the same
            // wherever both locks are taken.
            synchronized (DeviceCheckinService.localDataLock()) {
                if (DeviceCheckinService.isExpired(records))
                    return;
            }
            // Both addresses use device id 1.
            SignalProtocolAddress localAddress = new SignalProtocolAddress(accountId, 1);
            SignalProtocolAddress peerAddress = new SignalProtocolAddress(current.accountId, 1);
            // Without an existing session the indicator is skipped; sending a typing state never
            // creates a session.
            if (!signalStore.containsSession(peerAddress))
                return;
            // Own transaction; on failure the Signal store is reloaded from
            // the rolled-back records.
            records.beginTransaction();
            try {
                JSONObject payload = new JSONObject().put("kind", "receipt")
                        .put("cnControl", "typing").put("typing", typing);
                CiphertextMessage ciphertext = new SessionCipher(signalStore, peerAddress)
                        .encrypt(payload.toString().getBytes(StandardCharsets.UTF_8));
                byte[] serialized = ciphertext.serialize();
                // Frame layout is one byte of ciphertext type, a four-byte big-endian int 1
                // (ByteBuffer's default order), then the serialized ciphertext. For example, a
                // 100-byte ciphertext gives a 105-byte frame.
                ByteBuffer wire = ByteBuffer.allocate(5 + serialized.length);
                wire.put((byte) ciphertext.getType());
                wire.putInt(1);
                wire.put(serialized);
                frame = wire.array();
                records.setTransactionSuccessful();
            } catch (Exception ignored) {
                records.endTransaction();
                reloadSignalStore();
                return;
            } catch (Throwable error) {
                records.endTransaction();
                reloadSignalStore();
                throw error;
            }
            // This is the success path. The commit happens here because setTransactionSuccessful
            // was reached without an exception.
            records.endTransaction();
        }
        // The relay call runs after the lock is released, so a slow network does not block the
        // synchronized methods of this service.
        try {
            relay.sendEphemeralMessage(accessToken, contact.accountId, messageId, frame);
        } catch (Exception ignored) {
            // best-effort only
        }
    }

    private void saveUserMessage(
            String messageId,
            String peerId,
            String kind,
            String body,
            String attachmentId,
            String state,
            long createdAt,
            long expiresAt,
            int retentionDays)
            throws JSONException {
        // The metadata is applied in a second write after saveMessage. If the row cannot be read
        // back, it is skipped.
        saveMessage(messageId, peerId, false, kind, body, attachmentId, state);
        JSONObject message = readMessage(messageId);
        if (message == null)
            return;
        message.put("createdAt", createdAt);
        // expiresAt 0 means no expiry, and a negative retentionDays leaves the field unset.
        if (expiresAt > 0)
            message.put("expiresAt", expiresAt);
        if (retentionDays >= 0)
            message.put("retentionDays", retentionDays);
        putChatMessage(messageId, message);
    }

    /**
     * Marks a message as kept so that automatic expiry skips it.
     */
    private void markMessageKept(String messageId, JSONObject message) throws JSONException {
        // expiresAt is zeroed as well, so the expiry checks skip the row even without looking at
        // retained.
        message.put("retained", true).put("expiresAt", 0);
        putChatMessage(messageId, message);
    }

    /** Applies a peer's retain control to the local copy; unknown targets ignored. */
    private void applyRetain(String peerId, String targetReceiptId) {
        // Invalid targets are ignored. Every matching, not yet kept message from this peer is
        // marked.
        if (!isMessageId(targetReceiptId))
            return;
        for (Map.Entry<String, byte[]> entry : allChatMessages().entrySet()) {
            try {
                JSONObject message = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
                if (peerId.equals(message.optString("peerId"))
                        && targetReceiptId.equals(message.optString("receiptId", ""))
                        && !message.optBoolean("retained"))
                    markMessageKept(entry.getKey(), message);
            } catch (JSONException exception) {
                throw new IllegalStateException("Gespeicherte Nachricht ist beschädigt", exception);
            }
        }
    }

    /** Removes only this device's copy, including a still queued own send rooted in it. */
    public boolean deleteMessage(String peerId, String messageId) {
        synchronized (this) {
            JSONObject message = readMessage(messageId);
            if (message == null || !peerId.equals(message.optString("peerId")))
                return false;
            // receiptId is read before the record is deleted, because the outbox scan below needs
            // it.
            String receiptId = message.optString("receiptId", "");
            deleteMessageRecord(messageId, message);
            for (Map.Entry<String, byte[]> entry : records.list("outbox").entrySet()) {
                try {
                    JSONObject item = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
                    // This matches queued items tied to this message: the send itself, or a
                    // receipt keyed by the message id or by its receiptId. The empty check keeps
                    // items without receiptForMessageId, which read as "", from matching.
                    boolean relatedReceipt = messageId.equals(item.optString("clientMessageId"))
                            || messageId.equals(item.optString("receiptForMessageId"))
                            || (!receiptId.isEmpty() && receiptId.equals(item.optString("receiptForMessageId")));
                    if (!relatedReceipt)
                        continue;
                    records.delete("outbox", entry.getKey());
                    String attachmentId = item.optString("attachmentId", "");
                    if (!attachmentId.isEmpty()) {
                        // Only the pending upload record is dropped here; attachment blobs in the
                        // chat-* stores are not touched.
                        records.delete("pending-attachment-uploads", attachmentId);
                    }
                } catch (JSONException exception) {
                    throw new IllegalStateException("Gespeicherte Warteschlange ist beschädigt", exception);
                }
            }
            return true;
        }
    }

    /**
     * Deletes content stored locally for one peer. Cryptographic sessions and
     * the contact itself are left untouched.
     */
    public synchronized void clearConversation(String peerId) {
        // All deletions commit together. A corrupt record throws and rolls back the whole clear.
        records.beginTransaction();
        try {
            clearConversationData(peerId);
            records.setTransactionSuccessful();
        } finally {
            records.endTransaction();
        }
    }

    private void clearConversationData(String peerId) {
        for (Map.Entry<String, byte[]> entry : allChatMessages().entrySet()) {
            try {
                JSONObject message = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
                if (peerId.equals(message.optString("peerId")))
                    deleteMessageRecord(entry.getKey(), message);
            } catch (JSONException exception) {
                throw new IllegalStateException("Gespeicherte Nachricht ist beschädigt", exception);
            }
        }
        for (Map.Entry<String, byte[]> entry : records.list("outbox").entrySet()) {
            try {
                JSONObject item = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
                // Queued contact_revoke and contact_revoke_ack items survive clearing a chat, even
                // for this peer.
                boolean protectedControl = "contact_revoke".equals(item.optString("cnControl", ""))
                        || "contact_revoke_ack".equals(item.optString("cnControl", ""));
                if (!peerId.equals(item.optString("peerId")) || protectedControl)
                    continue;
                String attachmentId = item.optString("attachmentId", "");
                if (!attachmentId.isEmpty()) {
                    if ("image".equals(item.optString("kind")))
                        records.delete("chat-images", attachmentId);
                    else if ("audio".equals(item.optString("kind")))
                        records.delete("chat-audio", attachmentId);
                    else if ("file".equals(item.optString("kind")))
                        records.delete("chat-files", attachmentId);
                    records.delete("pending-attachment-uploads", attachmentId);
                }
                records.delete("outbox", entry.getKey());
            } catch (JSONException exception) {
                throw new IllegalStateException("Gespeicherte Warteschlange ist beschädigt", exception);
            }
        }
    }

    /**
     * Deletes all locally stored conversation history of this device.
     * Peer sessions and contacts stay intact.
     */
    public synchronized void clearAllLocalConversationHistory() {
        clearAllLocalConversationHistory(records, appContext);
    }

    /**
     * Variant that needs no service instance: it opens its own
     * {@link EncryptedRecordStore}.
     */
    public static void clearAllLocalConversationHistory(Context context) {
        clearAllLocalConversationHistory(
                new EncryptedRecordStore(context), context.getApplicationContext());
    }

    private static void clearAllLocalConversationHistory(EncryptedRecordStore store, Context context) {
        // The static variant locks only localDataLock, not a service instance.
        synchronized (DeviceCheckinService.localDataLock()) {
            try {
                // The message database is wiped outside the store transaction below, so it is not
                // restored if that transaction fails.
                MessageDatabase.open(context).deleteAll();
            } catch (IOException e) {
                throw new IllegalStateException(
                        "Nachrichtendatenbank konnte nicht geleert werden", e);
            }
            for (Map.Entry<String, byte[]> entry : store.list("contacts").entrySet()) {
                try {
                    Contact contact = Contact.fromJson(new JSONObject(
                            new String(entry.getValue(), StandardCharsets.UTF_8)));
                    // Contacts are kept; only a pending removal mark is dropped.
                    if (contact.pendingRemoval) {
                        store.put("contacts", entry.getKey(),
                                contact.withoutPendingRemoval().toJson().toString()
                                        .getBytes(StandardCharsets.UTF_8));
                    }
                } catch (JSONException exception) {
                    throw new IllegalStateException("Gespeicherter Kontakt ist beschädigt",
                            exception);
                }
            }
            // "contacts" and the session data are not in this list, so contacts and Signal
            // sessions survive the wipe.
            String[] stores = {
                "chat-messages", "chat-latest", "chat-latest-meta", "chat-index",
                "chat-retention-days", "chat-retention-default-days", "chat-images", "chat-audio",
                "chat-files",
                "outbox", "pending-attachment-uploads", "pending-inbox",
                "pending-inbox-meta", "profile-previews", "sent-profile-previews",
                "pending-contact-wipe-acks",
                "contact-wipe-confirmations", "pending-contact-removals",
                "pending-contact-wipe-finalizations"
            };
            store.beginTransaction();
            try {
                for (String namespace : stores) {
                    // Each namespace's keys are listed before any of them are deleted.
                    for (String key : store.list(namespace).keySet())
                        store.delete(namespace, key);
                }
                store.setTransactionSuccessful();
            } finally {
                store.endTransaction();
            }
        }
    }

}
