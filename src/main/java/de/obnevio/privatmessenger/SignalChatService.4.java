package de.obnevio.privatmessenger;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;

public final class SignalChatService {
    private final Context appContext;
    private final RelayApiClient relay;
    private final String accountId;
    private final String accessToken;
    private final EncryptedRecordStore records;
    /**
     * The field is volatile, so a replaced store is seen by all threads that build session
     * ciphers.
     */
    private volatile DurableSignalProtocolStore signalStore;

    /**
     * This is a checked exception for content that fails validation, which keeps it apart from
     * storage and crypto errors.
     */
    private static final class InvalidPayloadException extends Exception {
        InvalidPayloadException(String message) { super(message); }
    }

    public synchronized boolean confirmContactWipeConfirmation(String commandId) {
        // An invalid or unknown command ID, a missing peer or an unreadable record all give false
        // without changing anything.
        if (!isMessageId(commandId)) return false;
        byte[] bytes = records.get("contact-wipe-confirmations", commandId);
        if (bytes == null) return false;
        try {
            String peerId = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).optString("peerId", "");
            if (peerId.isEmpty()) return false;
            // The finalization is written before the flush runs and is keyed by peer, so it
            // replaces an earlier one for the same peer.
            records.put("pending-contact-wipe-finalizations", peerId,
                    new JSONObject().put("commandId", commandId).toString().getBytes(StandardCharsets.UTF_8));
            flushPendingContactWipeFinalizations();
            // Confirmed once the finalization has removed the stored confirmation.
            return records.get("contact-wipe-confirmations", commandId) == null;
        } catch (JSONException error) {
            return false;
        }
    }

    private JSONObject decryptContent(String sender, byte[] envelope) throws Exception {
        // The envelope is one type byte, a 4-byte device number and the Signal ciphertext, so 6 is
        // the smallest length that leaves at least one ciphertext byte.
        if (envelope.length < 6) throw new InvalidPayloadException("Ungültiger Nachrichtenumschlag");
        ByteBuffer input = ByteBuffer.wrap(envelope);
        // The mask turns the signed byte into 0..255 before it is compared with the Signal message
        // type constants.
        int type = input.get() & 0xff;
        // ByteBuffer reads big-endian by default, so bytes 00 00 00 01 give device 1. Any other
        // device number is rejected, and the local address below is also fixed to device 1.
        int device = input.getInt();
        if (device != 1) throw new InvalidPayloadException("Nicht unterstützte Gerätekennung");
        // Offset 5 skips exactly the type byte and the 4 device bytes read above.
        byte[] ciphertext = Arrays.copyOfRange(envelope, 5, envelope.length);
        SignalProtocolAddress senderAddress = new SignalProtocolAddress(sender, device);
        SessionCipher cipher = new SessionCipher(signalStore, senderAddress);
        byte[] plaintext;
        if (type == CiphertextMessage.PREKEY_TYPE) {
            plaintext = cipher.decrypt(new PreKeySignalMessage(ciphertext));
        } else if (type == CiphertextMessage.WHISPER_TYPE) {
            plaintext = cipher.decrypt(new SignalMessage(ciphertext));
        } else {
            throw new InvalidPayloadException("Unbekannter Signal-Nachrichtentyp");
        }
        return new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
    }

    private void storeContent(String messageId, String sender, JSONObject content) throws Exception {
        String kind = content.getString("kind");
        if ("receipt".equals(kind)) {
            String control = content.optString("cnControl", "");
            if ("contact_revoke".equals(control)) {
                String commandId = content.optString("controlCommandId", "");
                Contact existing = getContact(sender);
                // A revoke command from a sender with no contact record is rejected rather than
                // ignored.
                if (!isMessageId(commandId) || existing == null) {
                    throw new InvalidPayloadException("Ungültiger Kontakt-Löschauftrag");
                }
                // The wipe is not repeated for an already revoked contact, so
                // data received after the original wipe is kept.
                if (!existing.trustRevoked) {
                    clearConversationData(sender);
                    records.delete("chat-retention-days", sender);
                    records.delete("profile-previews", sender);
                    records.delete("sent-profile-previews", sender);
                    removePendingInboxFrom(sender);
                    saveContact(existing.withTrustRevoked(true));
                }
                // The acknowledgement is recorded even when the wipe was skipped, so every valid
                // command gets an ack. It is keyed by sender, so a later command replaces an
                // earlier pending one.
                records.put("pending-contact-wipe-acks", sender,
                        new JSONObject().put("commandId", commandId).put("relayMessageId", messageId)
                                .toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("contact_revoke_ack".equals(control)) {
                String commandId = content.optString("revocationCommandId", "");
                Contact contact = getContact(sender);
                // Acknowledgements that do not match the pending removal's command ID are ignored
                // silently rather than rejected.
                if (!isMessageId(commandId)
                        || contact == null || !contact.pendingRemoval
                        || !commandId.equals(contact.pendingRemovalCommandId)) {
                    return;
                }
                records.delete("pending-contact-removals", sender);
                records.delete("contacts", sender);
                records.delete("chat-retention-days", sender);
                records.delete("profile-previews", sender);
                records.delete("sent-profile-previews", sender);
                // With the sessions gone, later envelopes from this peer can no longer be
                // decrypted with the old session.
                signalStore.deleteAllSessions(sender);
                // Record the confirmed wipe so it can be confirmed later.
                records.put("contact-wipe-confirmations", commandId,
                        new JSONObject().put("peerId", sender).put("commandId", commandId)
                                .toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("reaction".equals(control)) {
                String reactionTarget = content.optString("targetReceiptId", "");
                String emoji = content.optString("emoji", "");
                // An empty emoji is accepted; anything else must be a known
                // reaction emoji.
                if (!isMessageId(reactionTarget)
                        || (!emoji.isEmpty() && !isEmojiReaction(emoji))) {
                    throw new InvalidPayloadException("Ungültige Reaktion");
                }
                applyReaction(sender, reactionTarget, emoji);
                return;
            }
            if ("edit".equals(control)) {
                String receiptId = content.optString("targetReceiptId", "");
                String newText = content.optString("text", "");
                // An edit must contain non-whitespace text. A plain text message only has to be
                // non-empty. Both limits count UTF-16 units, not characters.
                if (!isMessageId(receiptId) || newText.trim().isEmpty()
                        || newText.length() > 20_000) {
                    throw new InvalidPayloadException("Ungültige Nachrichtenänderung");
                }
                applyRemoteEdit(sender, receiptId, newText);
                return;
            }
            if ("delete".equals(control)) {
                String receiptId = content.optString("targetReceiptId", "");
                if (!isMessageId(receiptId)) {
                    throw new InvalidPayloadException("Ungültige Löschanfrage");
                }
                applyRemoteDelete(sender, receiptId);
                return;
            }
            if ("timer".equals(control)) {
                // Only supported durations may reach the conversation settings.
                int days = content.optInt("days", -1);
                if (!isSupportedRetentionDays(days)) {
                    throw new InvalidPayloadException("Ungültige Nachrichtendauer");
                }
                setConversationRetentionDays(sender, days);
                return;
            }
            if ("retain".equals(control)) {
                String targetReceipt = content.optString("targetReceiptId", "");
                applyRetain(sender, targetReceipt);
                return;
            }
            if ("typing".equals(control)) {
                applyTyping(sender, content.optBoolean("typing", false));
                return;
            }
            // Any receipt whose control value is unknown or missing is handled as a plain receipt.
            applyReceipt(sender, content);
            return;
        }
        if (isMessageKind(kind)) {
            // An incoming message means the peer stopped typing.
            applyTyping(sender, false);
        }
        // -1 means "not given". Only message kinds may carry a duration. A value of 0 is still
        // validated and applied as the conversation setting, but it yields no expiry below.
        int selfDestructDays = isMessageKind(kind) && content.has("selfDestructDays")
                ? content.optInt("selfDestructDays", -1) : -1;
        if (selfDestructDays >= 0) {
            // Same trust boundary as the control above: only known durations.
            if (!isSupportedRetentionDays(selfDestructDays)) {
                throw new InvalidPayloadException("Ungültige Nachrichtendauer");
            }
            setConversationRetentionDays(sender, selfDestructDays);
        }
        String receiptId = content.optString("_cnReceiptId", "");
        // Never persist the same sender/receipt identity twice.
        if (isMessageId(receiptId) && messageDb().hasMessageWithReceipt(sender, receiptId)) return;
        long createdAt = content.optLong("sentAt", System.currentTimeMillis());
        // A missing timestamp means now. A non-positive timestamp, or one more than 300,000 ms (5
        // minutes) ahead of the local clock, is also replaced by now, so a peer cannot push expiry
        // far into the future.
        if (createdAt <= 0 || createdAt > System.currentTimeMillis() + 300_000L) createdAt = System.currentTimeMillis();
        // With auto-delete enabled, the expiry runs from the sender's
        // timestamp; a message that has already expired is dropped.
        long expiresAt = selfDestructDays > 0
                ? createdAt + retentionDurationMs(selfDestructDays) : 0;
        // The message is dropped before its attachment is downloaded or stored.
        if (expiresAt > 0 && expiresAt <= System.currentTimeMillis()) return;
        if (content.has("profilePreview")) {
            ProfilePreview preview = ProfilePreview.fromJson(content.getJSONObject("profilePreview"));
            Contact existing = getContact(sender);
            // A preview whose profile ID differs from the known contact rejects the whole message.
            // A preview from an unknown sender is ignored.
            if (existing != null && !existing.cipherNoteId.equalsIgnoreCase(preview.cipherNoteId))
                throw new InvalidPayloadException("Profil-ID stimmt nicht mit dem Kontakt überein");
            if (existing != null) saveContact(existing.withProfilePreview(preview));
        }
        if ("text".equals(kind)) {
            String text = content.getString("text");
            if (text.isEmpty()
                    || text.length() > 20_000) {
                throw new InvalidPayloadException("Ungültige Textnachricht");
            }
            // A view-once text is stored under its own kind, with the text wrapped in JSON, rather
            // than as plain text.
            if (content.optBoolean("viewOnce")) {
                saveUserMessage(messageId, sender, "oncetext", new JSONObject()
                        .put("text", text).put("viewOnce", true).toString(), null,
                        content.optString("_cnReceiptId", null), createdAt, expiresAt, selfDestructDays);
            } else {
                saveUserMessage(messageId, sender, "text", text, null,
                        content.optString("_cnReceiptId", null), createdAt, expiresAt, selfDestructDays);
            }
            saveReplyMetadata(messageId, content.optJSONObject("replyTo"));
            return;
        }
        if ("image".equals(kind)) {
            String attachmentId = content.getString("attachmentId");
            byte[] encrypted = relay.downloadAttachment(accessToken, attachmentId);
            // The upper bound is 9 MiB of plaintext plus the 16-byte GCM tag and the 12-byte IV:
            // 9,437,184 + 28 = 9,437,212 bytes. 28 is the IV plus the tag with an empty plaintext,
            // which the size check after decryption then rejects.
            if (encrypted.length < 28 || encrypted.length > 9 * 1024 * 1024 + 16 + 12) {
                throw new InvalidPayloadException("Bildanhang ist beschädigt");
            }
            byte[] iv = Arrays.copyOfRange(encrypted, 0, 12);
            byte[] ciphertext = Arrays.copyOfRange(encrypted, 12, encrypted.length);
            byte[] key = Base64.decode(content.getString("key"), Base64.DEFAULT);
            if (key.length != 32) throw new InvalidPayloadException("Ungültiger Bildschlüssel");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag makes doFinal throw if the key, IV or ciphertext do not match, so
            // nothing is stored for a tampered attachment.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] image = cipher.doFinal(ciphertext);
            // A missing "size" defaults to -1, which can never equal a decrypted length of at
            // least 1, so the sender must declare the exact size.
            if (image.length < 1 || image.length > 9 * 1024 * 1024
                    || content.optLong("size", -1) != image.length)
                throw new InvalidPayloadException("Ungültige Bildgröße");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is parsed, so no pixel memory is allocated. Undecodable data leaves
            // the dimensions non-positive and fails the check below.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(image, 0, image.length, options);
            // Bound the decoded raster: a small compressed image can otherwise
            // expand into a decode-bomb that exhausts memory when opened.
            if (options.outWidth < 1 || options.outHeight < 1
                    || (long) options.outWidth * options.outHeight
                    > 40_000_000L) {
                throw new InvalidPayloadException("Ungültiges Bildformat oder Bildabmessungen");
            }
            String mimeType = content.getString("mimeType");
            // The declared type must equal the type BitmapFactory detected, and it must also be
            // one of the three allowed formats.
            if (!mimeType.equals(options.outMimeType)
                    || (!"image/jpeg".equals(mimeType) && !"image/png".equals(mimeType)
                    && !"image/webp".equals(mimeType))) {
                throw new InvalidPayloadException("Ungültiger Bildtyp");
            }
            records.put("chat-images", attachmentId, image);
            saveUserMessage(messageId, sender, "image", content.toString(), attachmentId,
                    content.optString("_cnReceiptId", null), createdAt, expiresAt, selfDestructDays);
            saveReplyMetadata(messageId, content.optJSONObject("replyTo"));
            return;
        }
        if ("audio".equals(kind)) {
            String attachmentId = content.getString("attachmentId");
            byte[] encrypted = relay.downloadAttachment(accessToken, attachmentId);
            // This floor is the IV plus 128 bytes. The 128-byte minimum for the decrypted audio is
            // enforced after decryption.
            if (encrypted.length < 12 + 128
                    || encrypted.length > 8 * 1024 * 1024 + 16 + 12) {
                throw new InvalidPayloadException("Sprachnachricht ist beschädigt");
            }
            byte[] iv = Arrays.copyOfRange(encrypted, 0, 12);
            byte[] audioCiphertext = Arrays.copyOfRange(encrypted, 12, encrypted.length);
            byte[] key = Base64.decode(content.getString("key"), Base64.DEFAULT);
            if (key.length != 32 || !"audio/mp4".equals(content.getString("mimeType"))) {
                throw new InvalidPayloadException("Ungültiger Sprachnachrichtenschlüssel oder Dateityp");
            }
            int durationMilliseconds = content.getInt("durationMs");
            // The allowed duration runs from 500 ms to 240,000 ms, which is 4 minutes.
            if (durationMilliseconds < 500
                    || durationMilliseconds > 4 * 60 * 1000) {
                throw new InvalidPayloadException("Ungültige Sprachnachrichtenlänge");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] audio = cipher.doFinal(audioCiphertext);
            if (audio.length < 128 || audio.length > 8 * 1024 * 1024
                    || content.optLong("size", -1) != audio.length) {
                throw new InvalidPayloadException("Ungültige Sprachnachrichtengröße");
            }
            records.put("chat-audio", attachmentId, audio);
            saveUserMessage(messageId, sender, "audio", content.toString(), attachmentId,
                    content.optString("_cnReceiptId", null), createdAt, expiresAt, selfDestructDays);
            saveReplyMetadata(messageId, content.optJSONObject("replyTo"));
            return;
        }
        if ("file".equals(kind)) {
            String attachmentId = content.getString("attachmentId");
            byte[] encrypted = relay.downloadAttachment(accessToken, attachmentId);
            // The minimum of 29 is the IV, one plaintext byte and the tag. The bound is computed
            // in long, giving 41,943,040 + 28 bytes.
            if (encrypted.length < 12 + 1 + 16 || encrypted.length > 40L * 1024 * 1024 + 16 + 12) {
                throw new InvalidPayloadException("Dateianhang ist beschädigt");
            }
            byte[] iv = Arrays.copyOfRange(encrypted, 0, 12);
            byte[] fileCiphertext = Arrays.copyOfRange(encrypted, 12, encrypted.length);
            byte[] key = Base64.decode(content.getString("key"), Base64.DEFAULT);
            if (key.length != 32) throw new InvalidPayloadException("Ungültiger Dateischlüssel");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] file = cipher.doFinal(fileCiphertext);
            long size = content.optLong("size", -1);
            if (file.length < 1 || file.length > 40L * 1024 * 1024 || size != file.length) {
                throw new InvalidPayloadException("Ungültige Dateigröße");
            }
            String fileName = sanitizeFileName(content.optString("fileName", "Datei"));
            // The value is lowercased with Locale.ROOT first, so the pattern only needs lowercase
            // letters and no locale can change the result. It must look like "type/subtype" and be
            // at most 127 characters long.
            String mimeType = content.optString("mimeType", "application/octet-stream").toLowerCase(Locale.ROOT);
            if (mimeType.length() > 127 || !mimeType.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+"))
                throw new InvalidPayloadException("Ungültiger Dateityp");
            // Store only the sanitized file name.
            content.put("fileName", fileName);

            records.put("chat-files", attachmentId, file);
            saveUserMessage(messageId, sender, "file", content.toString(), attachmentId,
                    content.optString("_cnReceiptId", null), createdAt, expiresAt, selfDestructDays);
            saveReplyMetadata(messageId, content.optJSONObject("replyTo"));
            return;
        }
        if ("sticker".equals(kind)) {
            // A sticker is carried as short plain text and needs no attachment.
            String emoji = content.getString("text");
            // The length is counted in UTF-16 units, so a single emoji can take several of the 16.
            if (emoji.isEmpty() || emoji.length() > 16) {
                throw new InvalidPayloadException("Ungültiger Sticker");
            }
            saveUserMessage(messageId, sender, "sticker", emoji, null,
                    content.optString("_cnReceiptId", null), createdAt, expiresAt, selfDestructDays);
            saveReplyMetadata(messageId, content.optJSONObject("replyTo"));
            return;
        }
        if ("location".equals(kind)) {
            double latitude = content.getDouble("latitude");
            double longitude = content.getDouble("longitude");
            double accuracy = content.getDouble("accuracyMeters");
            long measuredAt = content.getLong("measuredAt");
            // Coordinates must be finite and within the ranges ±90 and ±180. Accuracy may be 0 to
            // 100 km. The measuring time, like sentAt, may be at most 5 minutes ahead of the local
            // clock.
            if (!Double.isFinite(latitude) || latitude < -90 || latitude > 90
                    || !Double.isFinite(longitude) || longitude < -180
                    || longitude > 180
                    || !Double.isFinite(accuracy) || accuracy < 0
                    || accuracy > 100_000
                    || measuredAt <= 0
                    || measuredAt > System.currentTimeMillis() + 300_000L) {
                throw new InvalidPayloadException("Ungültige Standortdaten");
            }
            saveUserMessage(messageId, sender, "location", content.toString(), null,
                    content.optString("_cnReceiptId", null), createdAt, expiresAt, selfDestructDays);
            saveReplyMetadata(messageId, content.optJSONObject("replyTo"));
            return;
        }
        throw new InvalidPayloadException("Unbekannter Nachrichteninhalt");
    }


    /**
     * The message must contain "peerId" and "createdAt". Missing fields or storage errors surface
     * as IllegalStateException.
     */
    private synchronized void putChatMessage(String id, JSONObject message) {
        try {
            messageDb().put(id, message.getString("peerId"),
                    message.getLong("createdAt"), message.toString());
        } catch (JSONException | IOException error) {
            throw new IllegalStateException("Chatnachricht konnte nicht gespeichert werden", error);
        }
    }
    private Map<String,byte[]> allChatMessages() {
        try {
            // A LinkedHashMap keeps the order in which the database returned the rows.
            Map<String,byte[]> messages = new LinkedHashMap<>();
            for (String[] row : messageDb().all()) {
                messages.put(row[0], row[1].getBytes(StandardCharsets.UTF_8));
            }
            return messages;
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("Nachrichten konnten nicht gelesen werden", error);
        }
    }
    private byte[] chatMessageBytes(String id) {
        try {
            String message = messageDb().get(id);
            return message == null ? null : message.getBytes(StandardCharsets.UTF_8);
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("Nachricht konnte nicht gelesen werden", error);
        }
    }
    /**
     * The database is opened on every call, and the migration marker is checked each time. Because
     * of synchronized, the migration cannot run twice concurrently.
     */
    private synchronized MessageDatabase messageDb() throws IOException, JSONException {
        MessageDatabase db = MessageDatabase.open(appContext);
        if (records.get("chat-meta", "messages-db-version") == null) {
            migrateMessagesToDatabase(db);
        }
        return db;
    }

    /** Copies encrypted-store messages into the database, verifies the copy,
     *  and only then sets the marker; the encrypted-store rows are left in place. */
    private void migrateMessagesToDatabase(MessageDatabase db) throws JSONException {
        Map<String, byte[]> old = records.list("chat-messages");
        for (Map.Entry<String, byte[]> entry : old.entrySet()) {
            String json = new String(entry.getValue(), StandardCharsets.UTF_8);
            JSONObject message = new JSONObject(json);
            db.put(entry.getKey(), message.getString("peerId"),
                    message.getLong("createdAt"), json);
        }
        // The total row count must equal the number of migrated entries, so this expects a
        // database that held no other rows. On any failure the marker stays unset and the
        // migration runs again on the next open.
        if (db.countAll() != old.size()) {
            throw new IllegalStateException("Message migration count mismatch");
        }
        for (Map.Entry<String, byte[]> entry : old.entrySet()) {
            String copy = db.get(entry.getKey());
            if (copy == null || !copy.equals(new String(entry.getValue(), StandardCharsets.UTF_8))) {
                throw new IllegalStateException("Message migration check failed");
            }
        }
        Log.i("CipherNoteMigration", "Migrated " + old.size() + " messages to the message database");
        // The marker is written only after every row has been compared, so an interrupted
        // migration is never treated as done.
        records.put("chat-meta", "messages-db-version", "1".getBytes(StandardCharsets.UTF_8));
    }
    private synchronized void deleteChatMessage(String id) {
        try {
            messageDb().delete(id);
        } catch (JSONException | IOException error) {
            throw new IllegalStateException("Chatnachricht konnte nicht gelöscht werden", error);
        }
    }
    private JSONObject readLatestSummary(String peerId) {
        byte[] bytes = records.get("chat-latest", peerId);
        if (bytes == null) return null;
        try {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException error) {
            throw new IllegalStateException("Gespeicherte Chat-Übersicht ist beschädigt", error);
        }
    }
    private void writeLatestSummary(String peerId, String recordId, JSONObject message) throws JSONException {
        JSONObject entry = new JSONObject().put("recordId", recordId).put("message", message);
        records.put("chat-latest", peerId, entry.toString().getBytes(StandardCharsets.UTF_8));
    }
    private void rebuildLatestSummary(String peerId) throws JSONException {
        JSONObject newest = null;
        String newestId = null;
        // This scans the messages of all peers to rebuild a single peer's summary.
        for (Map.Entry<String, byte[]> entry : allChatMessages().entrySet()) {
            JSONObject candidate = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
            if (!peerId.equals(candidate.getString("peerId"))) continue;
            // Because of ">=", a later entry with an equal timestamp wins over an earlier one.
            // With no messages left, the summary record is deleted.
            if (newest == null || candidate.getLong("createdAt") >= newest.getLong("createdAt")) {
                newest = candidate;
                newestId = entry.getKey();
            }
        }
        if (newest == null) records.delete("chat-latest", peerId); else writeLatestSummary(peerId, newestId, newest);
    }
    private synchronized void ensureLatestSummaries() throws JSONException {
        byte[] bytes = records.get("chat-latest-meta", "version");
        // Version "2" means summaries and indexes were rebuilt together. The marker is written
        // last, so an interrupted rebuild repeats in full.
        if (bytes != null && "2"
                .equals(new String(bytes, StandardCharsets.UTF_8))) return;
        Map<String, String> bestIds = new LinkedHashMap<>();
        Map<String, JSONObject> best = new LinkedHashMap<>();
        // Rebuild the per-peer indexes in the same pass.
        Map<String, List<JSONObject>> byPeer = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> entry : allChatMessages().entrySet()) {
            JSONObject candidate = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
            String peerId = candidate.getString("peerId");
            long createdAt = candidate.getLong("createdAt");
            List<JSONObject> index = byPeer.computeIfAbsent(peerId, key -> new ArrayList<>());
            index.add(new JSONObject().put("id", entry.getKey()).put("at", createdAt));
            JSONObject current = best.get(peerId);
            if (current == null || createdAt >= current.getLong("createdAt")) {
                best.put(peerId, candidate);
                bestIds.put(peerId, entry.getKey());
            }
        }
        for (Map.Entry<String, JSONObject> entry : best.entrySet()) {
            writeLatestSummary(entry.getKey(), bestIds.get(entry.getKey()), entry.getValue());
        }
        for (Map.Entry<String, List<JSONObject>> entry : byPeer.entrySet()) {
            writeIndex(entry.getKey(), sortedIndex(entry.getValue()));
        }
        records.put("chat-latest-meta", "version",
                "2".getBytes(StandardCharsets.UTF_8));
    }
    private JSONArray readIndex(String peerId) {
        byte[] bytes = records.get("chat-index", peerId);
        if (bytes == null) return new JSONArray();
        try { return new JSONArray(new String(bytes, StandardCharsets.UTF_8)); }
        catch (JSONException error) { throw new IllegalStateException("Gespeicherter Chatindex ist beschädigt", error); }
    }
    private void writeIndex(String peerId, JSONArray index) {
        // An empty index is stored as no record at all, and readIndex turns a missing record back
        // into an empty array.
        if (index.length() == 0) records.delete("chat-index", peerId);
        else records.put("chat-index", peerId, index.toString().getBytes(StandardCharsets.UTF_8));
    }
    /**
     * This returns a new sorted array and does not write anything. The caller persists it with
     * writeIndex.
     */
    private static JSONArray indexWith(JSONArray index, String recordId, long createdAt) {
        List<JSONObject> entries = indexEntries(index, recordId);
        try { entries.add(new JSONObject().put("id", recordId).put("at", createdAt)); }
        catch (JSONException error) { throw new IllegalStateException("Chatindex konnte nicht aktualisiert werden", error); }
        return sortedIndex(entries);
    }

}
