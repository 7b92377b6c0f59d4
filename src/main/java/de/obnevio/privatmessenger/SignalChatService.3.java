package de.obnevio.privatmessenger;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;

public final class SignalChatService {
    /**
     * Pairs a stored wipe command id with the peer it concerns.
     */
    public static final class ContactWipeConfirmation {
        public final String commandId;
        public final String peerAccountId;

        ContactWipeConfirmation(String commandId, String peerAccountId) {
            this.commandId = commandId;
            this.peerAccountId = peerAccountId;
        }
    }

    private final RelayApiClient relay;
    private final EncryptedRecordStore records;
    private final String accountId;
    private final String accessToken;
    /**
     * Written from receive paths and read elsewhere, hence the synchronized set.
     */
    private final Set<String> lastReceivedFrom = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
    private volatile boolean lastContentWasTyping;
    private boolean deferReceiveNetwork;
    /**
     * Replaced by reloadSignalStore after a rollback. Volatile makes the new instance visible to
     * other threads.
     */
    private volatile DurableSignalProtocolStore signalStore;

    public RelayApiClient.MessageEventStream openMessageEvents() throws IOException {
        return relay.openMessageEvents(accessToken);
    }

    private static final class InvalidPayloadException extends Exception {
        InvalidPayloadException(String message) {
            super(message);
        }
    }

    private static final class SignalDecryptionException extends Exception {
        SignalDecryptionException(Throwable cause) {
            super(cause);
        }
    }

    private static final class ContentProcessingException extends Exception {
        ContentProcessingException(Throwable cause) {
            super(cause);
        }
    }

    public int pendingVerificationCount() {
        int count = 0;
        for (byte[] bytes : records.list("pending-inbox").values()) {
            try {
                JSONObject object = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // Only entries whose sender is still unknown are counted. Unparseable entries are
                // skipped.
                if (getContact(object.optString("senderId", "")) == null) {
                    count++;
                }
            } catch (JSONException ignored) {
            }
        }
        return count;
    }

    public int droppedPendingVerificationCount() {
        byte[] value = records.get("pending-inbox-meta", "dropped");
        if (value == null) {
            return 0;
        }
        // The dropped counter is stored as exactly four bytes and read back big-endian. Any other
        // length counts as corrupt.
        if (value.length != Integer.BYTES) {
            throw new IllegalStateException("Invalid pending inbox counter");
        }
        return ByteBuffer.wrap(value).getInt();
    }

    private int processBufferedMessages() throws Exception {
        int processed = 0;
        List<Map.Entry<String, byte[]>> entries = new ArrayList<>(records.list("pending-inbox").entrySet());
        // Entries are processed oldest first. An entry with no readable createdAt sorts as 0,
        // ahead of all others.
        entries.sort(java.util.Comparator.comparingLong(entry -> pendingTime(entry.getValue())));
        for (Map.Entry<String, byte[]> entry : entries) {
            // A chat message already stored under this relay id means the entry was handled
            // before. The buffer entry and any failure placeholder are removed and counted as
            // processed.
            if (chatMessageBytes(entry.getKey()) != null) {
                records.delete("pending-inbox", entry.getKey());
                deleteChatMessage(receiveFailureId(entry.getKey()));
                processed++;
                continue;
            }
            JSONObject pending = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
            // Entries still inside their backoff window are left for a later pass.
            if (pending.optLong("retryAfter", 0) > System.currentTimeMillis()) {
                continue;
            }
            String senderId = pending.getString("senderId");
            // Messages from senders who are not yet contacts stay buffered until the contact
            // exists.
            if (getContact(senderId) == null) {
                continue;
            }
            try {
                if (pending.has("plaintext")) {
                    byte[] content = Base64.decode(pending.getString("plaintext"), Base64.DEFAULT);
                    JSONObject object = new JSONObject(new String(content, StandardCharsets.UTF_8));
                    storeDecryptedContent(entry.getKey(), senderId, object);
                } else {
                    byte[] ciphertext = Base64.decode(pending.getString("ciphertext"), Base64.DEFAULT);
                    decryptAndStore(entry.getKey(), senderId, ciphertext);
                }
            } catch (Exception e) {
                recordPendingFailure(entry.getKey(), senderId, pending, e);
                continue;
            }
            records.delete("pending-inbox", entry.getKey());
            deleteChatMessage(receiveFailureId(entry.getKey()));
            processed++;
        }
        return processed;
    }

    private boolean storePendingMessage(
            String relayMessageId,
            String senderId,
            byte[] ciphertext,
            int pendingCount
    ) throws JSONException {
        // A relay id that is already buffered is not stored again.
        if (records.get("pending-inbox", relayMessageId) != null) {
            return false;
        }
        // At 200 buffered entries new messages are dropped and only counted. The counter stops at
        // Integer.MAX_VALUE instead of wrapping.
        if (pendingCount >= 200) {
            int droppedCount = droppedPendingVerificationCount();
            if (droppedCount < Integer.MAX_VALUE) {
                records.put(
                        "pending-inbox-meta",
                        "dropped",
                        ByteBuffer.allocate(Integer.BYTES).putInt(droppedCount + 1).array()
                );
            }
            return false;
        }
        JSONObject pending = new JSONObject()
                .put("senderId", senderId)
                .put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                .put("createdAt", System.currentTimeMillis());
        records.put(
                "pending-inbox",
                relayMessageId,
                pending.toString().getBytes(StandardCharsets.UTF_8)
        );
        return true;
    }

    private void recordPendingFailure(
            String relayMessageId,
            String senderId,
            Exception exception
    ) throws JSONException {
        byte[] bytes = records.get("pending-inbox", relayMessageId);
        if (bytes == null) {
            return;
        }
        JSONObject pending = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        recordPendingFailure(relayMessageId, senderId, pending, exception);
    }

    private void recordPendingFailure(
            String relayMessageId,
            String senderId,
            JSONObject pending,
            Exception exception
    ) throws JSONException {
        // Attempts are capped at 20 and the shift at 10, so the delay doubles from 5 s and then
        // holds at one hour. Attempt 1 waits 5 s, attempt 4 waits 40 s, attempt 10 waits 2,560,000
        // ms, and attempt 11 would give 5,120,000 ms, which is cut to 3,600,000 ms.
        int attempts = Math.min(20, pending.optInt("attempts", 0) + 1);
        long delay = Math.min(
                3600000L,
                5000L << Math.min(10, attempts - 1)
        );
        String stage = exception instanceof SignalDecryptionException
                ? "Signal-Entschlüsselung"
                : (
                exception instanceof ContentProcessingException
                        ? "Nachrichteninhalt/Anhang"
                        : "Nachrichtenverarbeitung"
        );
        pending
                .put("attempts", attempts)
                .put("retryAfter", System.currentTimeMillis() + delay)
                .put("lastFailureStage", stage);
        records.put(
                "pending-inbox",
                relayMessageId,
                pending.toString().getBytes(StandardCharsets.UTF_8)
        );
        String failureId = receiveFailureId(relayMessageId);
        // The placeholder text is written only once per relay message. It is removed when the
        // entry is later processed.
        if (chatMessageBytes(failureId) == null) {
            saveMessage(
                    failureId,
                    senderId,
                    false,
                    "text",
                    exception instanceof SignalDecryptionException
                            ? "Nachricht konnte nicht entschlüsselt werden. CipherNote versucht es weiter. Bleibt sie stehen, bitte den Kontakt neu verbinden."
                            : (
                                    exception instanceof ContentProcessingException
                                            ? "Nachricht empfangen, der Anhang konnte noch nicht verarbeitet werden. CipherNote versucht es erneut."
                                            : "Nachricht konnte noch nicht verarbeitet werden. CipherNote versucht es erneut."
                            ),
                    null
            );
        }
        // Only the exception class name is logged, not its message.
        Throwable cause = exception.getCause();
        Class<?> causeClass = cause == null ? exception.getClass() : cause.getClass();
        Log.w("CipherNote", "Incoming message processing failed at " + stage
                + " (" + causeClass.getSimpleName() + ")");
    }

    private static String receiveFailureId(String relayMessageId) {
        return "receive-failure:" + relayMessageId;
    }

    /**
     * Unparseable entries and entries without createdAt return 0.
     */
    private long pendingTime(byte[] value) {
        try {
            return new JSONObject(new String(value, StandardCharsets.UTF_8))
                    .optLong("createdAt", 0);
        } catch (JSONException e) {
            return 0;
        }
    }

    private boolean tryReceiveUnknownProfileMessage(
            String relayMessageId,
            String senderId,
            byte[] envelope,
            int pendingCount
    ) throws Exception {
        // An envelope is 1 type byte plus a 4-byte device id plus at least one ciphertext byte, so
        // anything under 6 bytes is rejected. Already-buffered relay ids and a full buffer of 200
        // are also refused.
        if (pendingCount >= 200
                || records.get("pending-inbox", relayMessageId) != null
                || envelope.length < 6) return false;
        ByteBuffer envelopeBuffer = ByteBuffer.wrap(envelope);
        int envelopeType = envelopeBuffer.get() & 0xFF;
        int remoteDeviceId = envelopeBuffer.getInt();
        // Envelope type 3 carries a PreKeySignalMessage, type 2 a SignalMessage; only device 1 is accepted.
        if (remoteDeviceId != 1
                || (envelopeType != 3 && envelopeType != 2)) {
            return false;
        }
        // The ciphertext starts at offset 5, right after the type byte and the big-endian device
        // int.
        byte[] ciphertext = Arrays.copyOfRange(
                envelope,
                Integer.BYTES + 1,
                envelope.length
        );
        SignalProtocolAddress remoteAddress = new SignalProtocolAddress(
                senderId,
                remoteDeviceId
        );
        SignalProtocolAddress localAddress = new SignalProtocolAddress(
                accountId,
                1
        );
        // Decryption advances the session state in signalStore, so every exit that does not reach
        // stored = true rolls the transaction back and reloads the store. This covers the typing
        // return, the false returns and thrown checks, and keeps the in-memory session in line
        // with the database.
        records.beginTransaction();
        boolean stored = false;
        try {
            SessionCipher cipher = new SessionCipher(signalStore, remoteAddress);
            byte[] content = envelopeType == 3
                    ? cipher.decrypt(new PreKeySignalMessage(ciphertext))
                    : cipher.decrypt(new SignalMessage(ciphertext));
            JSONObject object = new JSONObject(new String(content, StandardCharsets.UTF_8));
            if (isTypingContent(object)) {
                lastContentWasTyping = true;
                return true;
            }
            if (!object.has("profilePreview")) return false;
            String kind = object.optString("kind", "");
            // Only these content kinds are accepted from a sender who is not yet a contact.
            if (!Arrays.asList("text", "image", "audio", "location")
                    .contains(kind)) return false;
            ProfilePreview preview = ProfilePreview.fromJson(
                    object.getJSONObject("profilePreview")
            );
            JSONObject account = relay.lookupAccount(senderId);
            // The relay's account record must match both the sender id and the preview's
            // cipherNoteId, ignoring case, before the preview is accepted.
            if (!senderId.equalsIgnoreCase(account.getString("accountId"))
                    || !preview.cipherNoteId.equalsIgnoreCase(
                    account.getString("cipherNoteId")
            )) {
                throw new InvalidPayloadException("Profil-ID passt nicht zum registrierten Absender");
            }
            byte[] registeredIdentity = Base64.decode(
                    account.getString("identityPublicKey"),
                    Base64.DEFAULT
            );
            IdentityKey identityKey = signalStore.getIdentity(remoteAddress);
            // A missing stored identity is rejected. The comparison uses MessageDigest.isEqual,
            // whose time does not depend on where the bytes differ.
            if (identityKey == null || !MessageDigest.isEqual(
                    identityKey.serialize(),
                    registeredIdentity
            )) {
                throw new InvalidPayloadException("Signal-Identität passt nicht zum registrierten Absender");
            }
            saveProfilePreview(senderId, preview);
            // The decrypted content is buffered as "plaintext", so processBufferedMessages stores
            // it later without decrypting again. Decrypting twice would fail, because the session
            // has already advanced.
            JSONObject pending = new JSONObject()
                    .put("senderId", senderId)
                    .put("plaintext", Base64.encodeToString(content, Base64.NO_WRAP))
                    .put("createdAt", System.currentTimeMillis());
            records.put(
                    "pending-inbox",
                    relayMessageId,
                    pending.toString().getBytes(StandardCharsets.UTF_8)
            );
            records.setTransactionSuccessful();
            stored = true;
        } finally {
            records.endTransaction();
            if (!stored) {
                reloadSignalStore();
            }
        }
        return true;
    }

    private void saveProfilePreview(String accountId, ProfilePreview preview) throws JSONException {
        records.put(
                "profile-previews",
                accountId,
                preview.toJson().toString().getBytes(StandardCharsets.UTF_8)
        );
    }

    private ProfilePreview loadProfilePreview(String accountId) {
        byte[] bytes = records.get("profile-previews", accountId);
        if (bytes == null) return null;
        try {
            return ProfilePreview.fromJson(new JSONObject(
                    new String(bytes, StandardCharsets.UTF_8)
            ));
        } catch (JSONException | IllegalArgumentException invalid) {
            // A preview that cannot be parsed is deleted so it is not read again.
            records.delete("profile-previews", accountId);
            return null;
        }
    }

    private void decryptAndStore(String relayMessageId, String senderId, byte[] envelope)
            throws Exception {
        // Decrypting and storing share one transaction, so a store failure also rolls back the
        // session advance and the message can be decrypted again on retry. The two wrapper
        // exceptions tell recordPendingFailure which stage failed.
        records.beginTransaction();
        JSONObject object;
        boolean committed = false;
        try {
            try {
                object = decryptContent(senderId, envelope);
            } catch (Exception exception) {
                throw new SignalDecryptionException(exception);
            }
            try {
                storeContent(relayMessageId, senderId, object);
            } catch (Exception | OutOfMemoryError exception) {
                throw new ContentProcessingException(exception);
            }
            records.setTransactionSuccessful();
            committed = true;
        } finally {
            records.endTransaction();
            if (!committed) {
                reloadSignalStore();
            }
        }
        // Only real message kinds mark the sender as recently received from.
        if (isMessageKind(object.optString("kind"))) {
            lastReceivedFrom.add(senderId);
        }
        lastContentWasTyping = isTypingContent(object);
        // Typing indicators trigger no wipe flushes and no delivered receipt.
        if (lastContentWasTyping) return;
        // While deferReceiveNetwork is set, the wipe acknowledgements and finalizations are not
        // sent from the receive path.
        if (!deferReceiveNetwork) {
            flushPendingContactWipeAcks();
            flushPendingContactWipeFinalizations();
        }
        queueDeliveredReceipt(relayMessageId, senderId, object);
    }

    private void queueDeliveredReceipt(
            String relayMessageId,
            String senderId,
            JSONObject object
    ) {
        String kind = object.optString("kind");
        if (isControlMessage(kind)) return;
        String receiptId = object.optString("_cnReceiptId", "");
        if (!isMessageId(receiptId)) return;
        Contact contact = getContact(senderId);
        if (contact == null) return;
        try {
            queueReceipt(contact, relayMessageId, receiptId, "delivered");
        } catch (Exception ignored) {
        }
    }

    private void flushPendingReceipts() {
        for (Map.Entry<String, byte[]> entry : allChatMessages().entrySet()) {
            try {
                JSONObject object = new JSONObject(
                        new String(entry.getValue(), StandardCharsets.UTF_8)
                );
                if (object.optBoolean("outgoing")
                        || "receipt".equals(object.optString("kind"))) continue;
                String receiptId = object.optString("receiptId", "");
                if (!isMessageId(receiptId)) continue;
                Contact contact = getContact(object.optString("peerId", ""));
                if (contact == null) continue;
                // If the delivered receipt cannot be queued, the read receipt for this message is
                // also skipped in this pass.
                if (!object.optBoolean("deliveredReceiptSent")) {
                    try {
                        queueReceipt(contact, entry.getKey(), receiptId, "delivered");
                    } catch (Exception sendFailure) {
                        continue;
                    }
                }
                JSONObject current = readMessage(entry.getKey());
                if (current != null && current.optBoolean("locallyRead")
                        && !current.optBoolean("readReceiptSent")) {
                    try {
                        queueReceipt(contact, entry.getKey(), receiptId, "read");
                    } catch (Exception ignored) {
                    }
                }
            } catch (JSONException exception) {
                // A corrupt stored message aborts the whole flush instead of being skipped.
                throw new IllegalStateException("Gespeicherte Nachricht ist beschädigt", exception);
            }
        }
    }

    private void queueReceipt(
            Contact contact,
            String messageKey,
            String receiptId,
            String status
    ) throws Exception {
        if (!"delivered".equals(status) && !"read".equals(status)) return;
        JSONObject current = readMessage(messageKey);
        // No receipt is sent for outgoing messages or when this status was already sent for the
        // message.
        if (current == null || current.optBoolean("outgoing")
                || current.optBoolean("read".equals(status)
                ? "readReceiptSent" : "deliveredReceiptSent")) return;
        // An outbox item already carrying this receipt means it is queued. The outbox is flushed
        // instead of adding a duplicate.
        for (byte[] bytes : records.list("outbox").values()) {
            JSONObject item = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (messageKey.equals(item.optString("receiptForMessageId"))
                    && status.equals(item.optString("receiptStatus"))) {
                flushOutbox();
                return;
            }
        }
        JSONObject receipt = new JSONObject()
                .put("kind", "receipt")
                .put("receiptId", receiptId)
                .put("status", status);
        sendEncryptedContent(
                contact,
                receipt,
                "receipt",
                "",
                null,
                UUID.randomUUID().toString(),
                messageKey,
                status
        );
    }

    private void applyReceipt(String peerId, JSONObject receipt) throws JSONException {
        String receiptId = receipt.optString("receiptId", "");
        String status = receipt.optString("status", "");
        if (!isMessageId(receiptId)
                || (!"delivered".equals(status)
                && !"read".equals(status))) return;
        JSONObject object = readMessage(receiptId);
        // A receipt only applies to an outgoing message to the same peer, stored under its own
        // receiptId.
        if (object == null || !object.optBoolean("outgoing")
                || !peerId.equals(object.optString("peerId"))
                || !receiptId.equals(object.optString("receiptId"))) return;
        String current = object.optString("receiptStatus", "sent");
        // Status only moves forward, from sent to delivered to read. "read" is final, and a
        // repeated "delivered" is ignored.
        if ("read".equals(current) || (
                "delivered".equals(current) && "delivered".equals(status))) return;
        object.put("receiptStatus", status);
        putChatMessage(receiptId, object);
    }

    private void applyReaction(String peerId, String receiptId, String reaction)
            throws JSONException {
        JSONObject object = findMessageByReceiptId(peerId, receiptId);
        if (object == null) return;
        // _recordId holds the storage key. It is removed before writing back so it is not
        // persisted in the message.
        String messageKey = object.optString("_recordId", "");
        object.remove("_recordId");
        if (messageKey.isEmpty()) return;
        JSONObject reactions = object.optJSONObject("reactions");
        if (reactions == null) reactions = new JSONObject();
        // An empty reaction removes this peer's reaction.
        if (reaction.isEmpty()) reactions.remove(peerId);
        else reactions.put(peerId, reaction);
        object.put("reactions", reactions);
        putChatMessage(messageKey, object);
    }

    private void applyRemoteEdit(String peerId, String receiptId, String body) throws JSONException {
        JSONObject object = findMessageByReceiptId(peerId, receiptId);
        if (object == null || object.optBoolean("outgoing")
                || !"text".equals(object.optString("kind"))
                || object.optBoolean("deletedForEveryone")) return;
        // A missing or non-positive createdAt refuses the edit.
        long createdAt = object.optLong("createdAt", 0);
        int editCount = object.optInt("editCount", 0);
        // Edits are accepted for 24 hours and at most 10 times.
        if (createdAt <= 0 || System.currentTimeMillis() - createdAt > 86400000L
                || editCount >= 10) return;
        String messageKey = object.optString("_recordId", "");
        object.remove("_recordId");
        if (messageKey.isEmpty()) return;
        object.put("body", body)
                .put("edited", true)
                .put("editCount", editCount + 1)
                .put("lastEditedAt", System.currentTimeMillis());
        putChatMessage(messageKey, object);
    }

    private void applyRemoteDelete(String peerId, String receiptId) throws JSONException {
        JSONObject object = findMessageByReceiptId(peerId, receiptId);
        if (object == null || object.optBoolean("outgoing")
                || object.optBoolean("deletedForEveryone")
                || !isMessageKind(object.optString("kind"))) return;
        long createdAt = object.optLong("createdAt", 0);
        // Deleting for everyone follows the same 24-hour window as edits. A missing createdAt
        // refuses it.
        if (createdAt <= 0 || System.currentTimeMillis() - createdAt > 86400000L) return;
        String messageKey = object.optString("_recordId", "");
        object.remove("_recordId");
        if (messageKey.isEmpty()) return;
        replaceWithDeletedTombstone(messageKey, object);
    }

    private void replaceWithDeletedTombstone(String messageKey, JSONObject object)
            throws JSONException {
        // The stored record is removed while object still carries its original kind and
        // attachmentId. Those fields are cleared only afterwards.
        deleteMessageRecord(messageKey, object);
        object.put("kind", "deleted")
                .put("body", "")
                .put("deletedForEveryone", true)
                .put("edited", false)
                .put("editCount", 0);
        object.remove("attachmentId");
        putChatMessage(messageKey, object);
    }

    private void saveReplyMetadata(String messageKey, JSONObject reply) throws JSONException {
        if (reply == null) return;
        String receiptId = reply.optString("receiptId", "");
        String kind = reply.optString("kind", "");
        if (!isMessageId(receiptId) || !isMessageKind(kind)) return;
        JSONObject current = readMessage(messageKey);
        if (current == null) return;
        current.put("replyToReceiptId", receiptId)
                .put("replyToKind", kind);
        putChatMessage(messageKey, current);
    }

    private JSONObject readMessage(String messageKey) {
        byte[] bytes = chatMessageBytes(messageKey);
        if (bytes == null) return null;
        try {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException exception) {
            throw new IllegalStateException("Gespeicherte Nachricht ist beschädigt", exception);
        }
    }

    private void markIncomingReceiptSent(String messageKey, String status) {
        JSONObject object = readMessage(messageKey);
        if (object == null || object.optBoolean("outgoing")) return;
        try {
            object.put(
                    "read".equals(status) ? "readReceiptSent" : "deliveredReceiptSent",
                    true
            );
            putChatMessage(messageKey, object);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Accepts only the 8-4-4-4-12 hexadecimal UUID text form, in any letter case.
     */
    private static boolean isMessageId(String value) {
        return value != null && value.matches(
                "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
        );
    }

    private void storeDecryptedContent(String relayMessageId, String senderId, JSONObject object)
            throws Exception {
        records.beginTransaction();
        boolean committed = false;
        try {
            storeContent(relayMessageId, senderId, object);
            records.setTransactionSuccessful();
            committed = true;
        } finally {
            records.endTransaction();
            if (!committed) {
                reloadSignalStore();
            }
        }
        if (isMessageKind(object.optString("kind"))) {
            lastReceivedFrom.add(senderId);
        }
        if (!deferReceiveNetwork) {
            flushPendingContactWipeAcks();
            flushPendingContactWipeFinalizations();
        }
        queueDeliveredReceipt(relayMessageId, senderId, object);
    }

    private void flushPendingContactWipeAcks() {
        for (Map.Entry<String, byte[]> entry : records.list("pending-contact-wipe-acks").entrySet()) {
            String peerId = entry.getKey();
            Contact contact = getContact(peerId);
            // Acknowledgements are sent only for contacts whose trust is revoked. For any other
            // contact the entry is discarded.
            if (contact == null || !contact.trustRevoked) {
                records.delete("pending-contact-wipe-acks", peerId);
                continue;
            }
            try {
                JSONObject command = new JSONObject(
                        new String(entry.getValue(), StandardCharsets.UTF_8)
                );
                String commandId = command.optString("commandId", "");
                if (!isMessageId(commandId)) {
                    records.delete("pending-contact-wipe-acks", peerId);
                    continue;
                }
                String relayMessageId = command.optString("relayMessageId", "");
                // An entry without a valid relay message id stays stored and is not acknowledged.
                if (!isMessageId(relayMessageId)) continue;
                // Relay-side conversation data is deleted before the acknowledgement is sent.
                relay.deleteConversationData(accessToken, peerId, relayMessageId);
                String ackCommandId = UUID.randomUUID().toString();
                JSONObject ack = new JSONObject()
                        .put("kind", "receipt")
                        .put("cnControl", "contact_revoke_ack")
                        .put("controlCommandId", ackCommandId)
                        .put("revocationCommandId", commandId);
                try {
                    sendEncryptedContent(
                            contact,
                            ack,
                            "receipt",
                            "",
                            null,
                            ackCommandId,
                            null,
                            null
                    );
                } catch (Exception sendFailure) {
                    // A send failure still counts as done when the acknowledgement sits in the
                    // outbox queue. Otherwise the entry is kept for the next flush.
                    if (!hasQueuedControlCommand(ackCommandId)) continue;
                }
                records.delete("pending-contact-wipe-acks", peerId);
            } catch (Exception ignored) {
            }
        }
    }

    private void flushPendingContactWipeFinalizations() {
        for (Map.Entry<String, byte[]> entry : records.list(
                "pending-contact-wipe-finalizations"
        ).entrySet()) {
            try {
                JSONObject command = new JSONObject(
                        new String(entry.getValue(), StandardCharsets.UTF_8)
                );
                String commandId = command.optString("commandId", "");
                if (!isMessageId(commandId)) {
                    records.delete("pending-contact-wipe-finalizations", entry.getKey());
                    continue;
                }
                // The finalization entry and its confirmation are removed only after the relay
                // call succeeds.
                relay.finalizeConversationWipe(accessToken, entry.getKey(), commandId);
                records.delete("pending-contact-wipe-finalizations", entry.getKey());
                records.delete("contact-wipe-confirmations", commandId);
            } catch (Exception ignored) {
                // The entry stays stored and is retried on the next flush.
            }
        }
    }

    public synchronized List<ContactWipeConfirmation> pendingContactWipeConfirmations() {
        List<ContactWipeConfirmation> result = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : records.list(
                "contact-wipe-confirmations"
        ).entrySet()) {
            try {
                String peerId = new JSONObject(
                        new String(entry.getValue(), StandardCharsets.UTF_8)
                ).optString("peerId", "");
                // Only entries with a UUID command id and a non-empty peer id are returned.
                if (isMessageId(entry.getKey()) && !peerId.isEmpty()) {
                    result.add(new ContactWipeConfirmation(entry.getKey(), peerId));
                }
            } catch (JSONException ignored) {
                // Unreadable entries are skipped.
            }
        }
        return result;
    }
}
