package de.obnevio.privatmessenger;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignalChatService {
    private final RelayApiClient relay;
    private final EncryptedRecordStore records;
    private final SecureRandom random = new SecureRandom();
    private volatile DurableSignalProtocolStore signalStore;
    private final String accessToken;
    /**
     * Maps an account ID to the elapsedRealtime of its last successful identity check.
     */
    private final java.util.Map<String, Long> identityCheckedAt =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Set only while receivePendingForDisplay() holds the lock.
     */
    private boolean deferReceiveNetwork;
    private boolean deferOutboxFlush;
    /**
     * Guarded by this; filled while display receives defer acknowledgements.
     */
    private final java.util.List<String> deferredAcks = new java.util.ArrayList<>();
    private volatile boolean lastContentWasTyping;
    private long lastReceiptSweepAt;
    private int lastBufferedCount = -1;
    private long lastBufferedRunAt;
    private volatile boolean bufferedProcessedLate;

    public synchronized boolean editTextMessage(Contact contact, ChatMessage message, String body) throws Exception {
        if (contact == null || message == null || !contact.accountId.equals(message.peerId)) {
            throw new SecurityException("Nachricht gehört zu einem anderen Chat");
        }
        String replacement = body == null ? "" : body.trim();
        if (replacement.isEmpty() || replacement.length() > 20_000) {
            throw new IllegalArgumentException("Nachricht ist leer oder zu lang");
        }
        // A message without a remote message ID is addressed by its local record ID.
        String targetReceiptId = isMessageId(message.receiptId) ? message.receiptId : message.recordId;
        JSONObject original = findMessageByReceiptId(contact.accountId, targetReceiptId);
        if (original == null || !original.optBoolean("outgoing")
                || !"text".equals(original.optString("kind"))) {
            throw new SecurityException("Nur eigene Textnachrichten können bearbeitet werden");
        }
        long createdAt = original.optLong("createdAt", 0L);
        int editCount = original.optInt("editCount", 0);
        // Edits are allowed for 24 hours (86,400,000 ms) after creation and at most 10 times. A
        // missing createdAt counts as too old.
        if (createdAt <= 0L || System.currentTimeMillis() - createdAt > 24L * 60L * 60L * 1000L
                || editCount >= 10 || original.optBoolean("deletedForEveryone")) {
            throw new IllegalStateException("Diese Nachricht kann nicht mehr bearbeitet werden");
        }
        String recordId = original.optString("_recordId", message.recordId);
        // The helper field added by findMessageByReceiptId() is removed so it is not stored with
        // the message.
        original.remove("_recordId");
        // The command goes out before the local record changes, so a send that fails without being
        // queued leaves the stored message untouched. True means delivered, false means queued in
        // the outbox.
        boolean delivered = sendControlUpdate(contact, new JSONObject()
                .put("kind", "receipt")
                .put("cnControl", "edit")
                .put("targetReceiptId", targetReceiptId)
                .put("text", replacement));
        original.put("body", replacement).put("edited", true).put("editCount", editCount + 1)
                .put("lastEditedAt", System.currentTimeMillis());
        putChatMessage(recordId, original);
        return delivered;
    }

    public synchronized boolean deleteForEveryone(Contact contact, ChatMessage message) throws Exception {
        if (contact == null || message == null || !contact.accountId.equals(message.peerId)) {
            throw new SecurityException("Nachricht gehört zu einem anderen Chat");
        }
        String targetReceiptId = isMessageId(message.receiptId) ? message.receiptId : message.recordId;
        JSONObject original = findMessageByReceiptId(contact.accountId, targetReceiptId);
        if (original == null || !original.optBoolean("outgoing")
                || !isMessageKind(original.optString("kind"))) {
            throw new SecurityException("Nur eigene Nachrichten können für alle gelöscht werden");
        }
        long createdAt = original.optLong("createdAt", 0L);
        if (createdAt <= 0L || System.currentTimeMillis() - createdAt > 24L * 60L * 60L * 1000L
                || original.optBoolean("deletedForEveryone")) {
            throw new IllegalStateException("Diese Nachricht kann nicht mehr für alle gelöscht werden");
        }
        String recordId = original.optString("_recordId", message.recordId);
        original.remove("_recordId");
        // As with an edit, the tombstone is written only after the delete command was sent or
        // queued.
        boolean delivered = sendControlUpdate(contact, new JSONObject()
                .put("kind", "receipt")
                .put("cnControl", "delete")
                .put("targetReceiptId", targetReceiptId));
        replaceWithDeletedTombstone(recordId, original);
        return delivered;
    }

    private boolean sendControlUpdate(Contact contact, JSONObject content) throws Exception {
        // This random command ID is the only link between this call and its outbox entry. It tells
        // a failed send apart from one that was already queued.
        String commandId = UUID.randomUUID().toString();
        content.put("controlCommandId", commandId);
        try {
            sendContent(contact, content, "receipt", "", null);
            return true;
        } catch (Exception sendFailure) {
            // A short relay outage is not a reason to fail a local edit/delete
            // once the command is queued in the outbox.
            if (!hasQueuedControlCommand(commandId)) throw sendFailure;
            return false;
        }
    }

    private void removeQueuedControlCommands(String contactAccountId, String controlName) {
        // The loop runs over a copy because entries are deleted while it runs. One unparsable
        // entry aborts the whole pass.
        for (java.util.Map.Entry<String, byte[]> entry
                : new java.util.ArrayList<>(records.list("outbox").entrySet())) {
            try {
                JSONObject request = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
                if (contactAccountId.equals(request.optString("peerId", ""))
                        && controlName.equals(request.optString("cnControl", ""))) {
                    records.delete("outbox", entry.getKey());
                }
            } catch (JSONException tampered) {
                throw new IllegalStateException("Gespeicherte Warteschlange ist beschädigt", tampered);
            }
        }
    }

    private boolean hasQueuedControlCommand(String commandId) {
        for (byte[] bytes : records.list("outbox").values()) {
            try {
                if (commandId.equals(new JSONObject(new String(bytes, StandardCharsets.UTF_8))
                        .optString("controlCommandId", ""))) return true;
            } catch (JSONException tampered) {
                throw new IllegalStateException("Gespeicherte Warteschlange ist beschädigt", tampered);
            }
        }
        return false;
    }

    private org.json.JSONObject findMessageByReceiptId(String contactAccountId, String receiptId) {
        for (java.util.Map.Entry<String, byte[]> entry : allChatMessages().entrySet()) {
            try {
                JSONObject message = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
                if (contactAccountId.equals(message.optString("peerId"))
                        && receiptId.equals(message.optString("receiptId", entry.getKey()))) {
                    message.put("_recordId", entry.getKey());
                    return message;
                }
            } catch (org.json.JSONException corrupt) {
                throw new IllegalStateException("Gespeicherte Nachricht ist beschädigt", corrupt);
            }
        }
        return null;
    }

    private static boolean isEmojiReaction(String value) {
        // The length limit counts UTF-16 units, so a surrogate-pair emoji uses two of the 48.
        if (value == null || value.isEmpty() || value.length() > 48) return false;
        boolean hasVisibleEmoji = false;
        for (int index = 0; index < value.length();) {
            int codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint);
            // Letters, digits and whitespace fail at once, so a keycap sequence starting with a
            // digit is rejected.
            if (Character.isWhitespace(codePoint) || Character.isLetterOrDigit(codePoint)) return false;
            int type = Character.getType(codePoint);
            // Joiners, variation selectors and marks may appear, but at least one symbol is
            // required. A thumbs-up with a skin tone passes as OTHER_SYMBOL plus MODIFIER_SYMBOL.
            if (type == Character.OTHER_SYMBOL || type == Character.MODIFIER_SYMBOL) hasVisibleEmoji = true;
            else if (type != Character.FORMAT && type != Character.NON_SPACING_MARK
                    && type != Character.ENCLOSING_MARK
                    && type != Character.COMBINING_SPACING_MARK) return false;
        }
        return hasVisibleEmoji;
    }

    private void requireRecentContactIdentity(Contact contact) throws Exception {
        if (contact == null) throw new SecurityException("Kontakt fehlt");
        // The check is cached per account for 180 s of elapsedRealtime, which does not jump when
        // the wall clock is changed.
        Long checkedAt = identityCheckedAt.get(contact.accountId);
        if (checkedAt != null
                && SystemClock.elapsedRealtime() - checkedAt < 180_000L) return;
        requireCurrentContactIdentity(contact);
    }

    // Looks the contact up at the relay again, ignoring the cached check above.
    private void requireCurrentContactIdentity(Contact contact) throws Exception {
        if (contact == null) throw new SecurityException("Kontakt fehlt");
        // The entry is removed first so a failed lookup or a changed key leaves no fresh cache
        // entry, and the next send checks again.
        identityCheckedAt.remove(contact.accountId);
        JSONObject lookup = relay.lookupUser(contact.cipherNoteId);
        byte[] latestIdentity = android.util.Base64.decode(
                lookup.getString("identityPublicKey"), android.util.Base64.DEFAULT);
        // The account binding is checked before the key, so a reassigned ID never updates this
        // contact's key.
        if (!contact.accountId.equals(lookup.getString("accountId"))) {
            throw new SecurityException("Diese CipherNote-ID verweist inzwischen auf ein anderes Konto; Kontakt bitte neu prüfen");
        }
        // On a changed key the old sessions are dropped and the new key is stored, then the send
        // is refused. The cache entry stays cleared.
        if (!java.security.MessageDigest.isEqual(latestIdentity, contact.identityKey)) {
            signalStore.deleteAllSessions(contact.accountId);
            markContactIdentityChanged(contact.accountId);
            saveContact(new Contact(contact.accountId, contact.cipherNoteId, latestIdentity, false,
                    contact.alias, contact.profileAlias, contact.profileIcon, contact.profilePhoto,
                    contact.trustRevoked, contact.pendingRemoval, contact.pendingRemovalCommandId));
            throw new SecurityException("Identitätsschlüssel hat sich geändert; Sicherheitscode erneut prüfen");
        }
        identityCheckedAt.put(contact.accountId, SystemClock.elapsedRealtime());
    }

    // Sending needs a trusted contact whose identity key has not changed.
    private void requireContactCanSend(Contact contact) throws Exception {
        try {
            requireRecentContactIdentity(contact);
        } catch (java.io.IOException offline) {
            // An unreachable relay does not block sending; a non-retryable
            // relay answer does.
            if (offline instanceof RelayApiClient.RelayException && !isRetryableOutboxFailure(offline)) {
                throw offline;
            }
        }
        // The contact is read from storage rather than taken from the argument, so trust flags and
        // identity changes saved since the caller loaded it are seen.
        Contact localContact = getContact(contact.accountId);
        if (localContact == null || localContact.trustRevoked || localContact.pendingRemoval) {
            throw new SecurityException("Dieser Kontakt ist als nicht vertrauenswürdig markiert");
        }
        if (hasContactIdentityChanged(localContact)) {
            throw new SecurityException("Der Identitätsschlüssel hat sich geändert. Prüfe den neuen Sicherheitscode, bevor du wieder Nachrichten sendest.");
        }
    }

    public void sendImage(Contact contact, byte[] imageBytes, String mimeType, String fileName) throws Exception {
        sendImage(contact, imageBytes, mimeType, fileName, false, null);
    }

    public void sendImage(Contact contact, byte[] imageBytes, String mimeType, String fileName, boolean viewOnce) throws Exception {
        sendImage(contact, imageBytes, mimeType, fileName, viewOnce, null);
    }

    public void sendImage(Contact contact, byte[] imageBytes, String mimeType, String fileName,
            boolean viewOnce, ChatMessage quotedMessage) throws Exception {
        // Only the checks and the final store-and-send hold the lock; encryption runs outside it.
        synchronized (this) {
            requireContactCanSend(contact);
        }
        // 9 MiB is 9,437,184 bytes.
        if (imageBytes == null || imageBytes.length < 1 || imageBytes.length > 9 * 1024 * 1024) {
            throw new IllegalArgumentException("Bild muss kleiner als 9 MiB sein");
        }
        // Only the image header is decoded, to bound the pixel count.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // For undecodable data outWidth and outHeight stay at -1, and the check below rejects the
        // image.
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || (long) bounds.outWidth * (long) bounds.outHeight > 40_000_000L) {
            throw new IllegalArgumentException("Bildformat oder Bildabmessungen werden nicht unterstützt");
        }
        if (!"image/jpeg".equals(mimeType) && !"image/png".equals(mimeType) && !"image/webp".equals(mimeType)) {
            throw new IllegalArgumentException("Nur JPEG, PNG und WebP sind erlaubt");
        }
        // A fresh key per attachment means a random 12-byte nonce is never reused under one key.
        // The key travels in the message content.
        byte[] contentKey = new byte[32]; random.nextBytes(contentKey);
        byte[] nonce = new byte[12]; random.nextBytes(nonce);
        String attachmentId = java.util.UUID.randomUUID().toString();
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(contentKey, "AES"),
                new javax.crypto.spec.GCMParameterSpec(128, nonce));
        byte[] encrypted = cipher.doFinal(imageBytes);
        // The upload is the 12-byte nonce followed by the ciphertext with its 16-byte tag, so a
        // 1,000-byte image uploads as 1,028 bytes.
        java.io.ByteArrayOutputStream upload = new java.io.ByteArrayOutputStream(nonce.length + encrypted.length);
        upload.write(nonce); upload.write(encrypted);
        JSONObject content = new JSONObject()
                .put("kind", "image").put("attachmentId", attachmentId)
                .put("key", android.util.Base64.encodeToString(contentKey, android.util.Base64.NO_WRAP))
                .put("mimeType", mimeType)
                .put("fileName", fileName == null ? "Bild" : fileName.substring(0, Math.min(fileName.length(), 100)))
                .put("size", imageBytes.length);
        if (viewOnce) content.put("viewOnce", true);
        addReplyReference(content, contact, quotedMessage);
        synchronized (this) {
            // The plaintext is kept locally under the same attachment ID that the content
            // references.
            records.put("chat-images", attachmentId, imageBytes);
            sendContentWithAttachment(contact, content, "image",
                    content.toString(), attachmentId, upload.toByteArray(), viewOnce);
        }
    }

    public void sendVoiceNote(Contact contact, byte[] audioBytes, int durationMillis) throws Exception {
        sendVoiceNote(contact, audioBytes, durationMillis, null);
    }

    public void sendVoiceNote(Contact contact, byte[] audioBytes, int durationMillis,
            ChatMessage quotedMessage) throws Exception {
        sendVoiceNote(contact, audioBytes, durationMillis, quotedMessage, false);
    }

    public void sendVoiceNote(Contact contact, byte[] audioBytes, int durationMillis,
            ChatMessage quotedMessage, boolean viewOnce) throws Exception {
        synchronized (this) {
            requireContactCanSend(contact);
        }
        // The limits are 128 bytes to 8 MiB (8,388,608 bytes) and 500 ms to 240,000 ms, which is
        // four minutes.
        if (audioBytes == null || audioBytes.length < 128 || audioBytes.length > 8 * 1024 * 1024) {
            throw new IllegalArgumentException("Sprachnachricht ist leer oder größer als 8 MiB");
        }
        if (durationMillis < 500 || durationMillis > 240_000) {
            throw new IllegalArgumentException("Sprachnachrichten müssen zwischen einer halben Sekunde und vier Minuten lang sein");
        }
        byte[] contentKey = new byte[32]; random.nextBytes(contentKey);
        byte[] nonce = new byte[12]; random.nextBytes(nonce);
        String attachmentId = UUID.randomUUID().toString();
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(contentKey, "AES"),
                new javax.crypto.spec.GCMParameterSpec(128, nonce));
        byte[] encrypted = cipher.doFinal(audioBytes);
        java.io.ByteArrayOutputStream upload = new java.io.ByteArrayOutputStream(nonce.length + encrypted.length);
        upload.write(nonce); upload.write(encrypted);
        JSONObject content = new JSONObject().put("kind", "audio")
                .put("attachmentId", attachmentId).put("key", Base64.encodeToString(contentKey, Base64.NO_WRAP))
                .put("mimeType", "audio/mp4").put("size", audioBytes.length).put("durationMs", durationMillis);
        if (viewOnce) content.put("viewOnce", true);
        addReplyReference(content, contact, quotedMessage);
        synchronized (this) {
            records.put("chat-audio", attachmentId, audioBytes);
            sendContentWithAttachment(contact, content, "audio",
                    content.toString(), attachmentId, upload.toByteArray(), viewOnce);
        }
    }

    public void sendFile(Contact contact, byte[] fileBytes, String mimeType, String fileName)
            throws Exception {
        sendFile(contact, fileBytes, mimeType, fileName, null);
    }

    public void sendFile(Contact contact, byte[] fileBytes, String mimeType, String fileName,
            ChatMessage quotedMessage) throws Exception {
        synchronized (this) {
            requireContactCanSend(contact);
        }
        // 40 MiB is 41,943,040 bytes.
        if (fileBytes == null || fileBytes.length < 1 || fileBytes.length > 40 * 1024 * 1024) {
            throw new IllegalArgumentException("Datei muss zwischen 1 Byte und 40 MB groß sein");
        }
        String normalizedMime = mimeType == null ? "application/octet-stream"
                : mimeType.trim().toLowerCase(Locale.ROOT);
        // Anything not of the form type/subtype in these token characters, or longer than 127,
        // becomes application/octet-stream. " Image/PNG " is kept as "image/png".
        if (!normalizedMime.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+")
                || normalizedMime.length() > 127) normalizedMime = "application/octet-stream";
        String safeFileName = sanitizeFileName(fileName);
        byte[] contentKey = new byte[32]; random.nextBytes(contentKey);
        byte[] nonce = new byte[12]; random.nextBytes(nonce);
        String attachmentId = UUID.randomUUID().toString();
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(contentKey, "AES"),
                new javax.crypto.spec.GCMParameterSpec(128, nonce));
        byte[] encrypted = cipher.doFinal(fileBytes);
        java.io.ByteArrayOutputStream upload = new java.io.ByteArrayOutputStream(nonce.length + encrypted.length);
        upload.write(nonce);
        upload.write(encrypted);
        JSONObject content = new JSONObject().put("kind", "file")
                .put("attachmentId", attachmentId).put("key", Base64.encodeToString(contentKey, Base64.NO_WRAP))
                .put("mimeType", normalizedMime).put("fileName", safeFileName).put("size", fileBytes.length);
        addReplyReference(content, contact, quotedMessage);
        synchronized (this) {
            records.put("chat-files", attachmentId, fileBytes);
            sendContentWithAttachment(contact, content, "file",
                    content.toString(), attachmentId, upload.toByteArray(), false);
        }
    }

    private static String sanitizeFileName(String value) {
        // Backslashes become slashes so both path styles are cut: "C:\dir\a.pdf" and "dir/a.pdf"
        // both yield "a.pdf".
        String candidate = value == null ? "Datei" : value.replace('\\', '/');
        int separator = candidate.lastIndexOf('/');
        if (separator >= 0) candidate = candidate.substring(separator + 1);
        StringBuilder safe = new StringBuilder();
        // The 120-character cap counts kept characters, after controls and separators are dropped.
        for (int index = 0; index < candidate.length() && safe.length() < 120; index++) {
            char character = candidate.charAt(index);
            if (!Character.isISOControl(character) && character != '/' && character != '\\') {
                safe.append(character);
            }
        }
        String result = safe.toString().trim();
        // Empty, "." and ".." fall back to "Datei" so the name never refers to a directory.
        return result.isEmpty() || ".".equals(result) || "..".equals(result) ? "Datei" : result;
    }

    public int receivePending() throws Exception {
        synchronized (this) {
            // Nothing is received once the local history has expired.
            synchronized (de.obnevio.privatmessenger.DeviceCheckinService.localDataLock()) {
                if (de.obnevio.privatmessenger.DeviceCheckinService.isExpired(records)) return 0;
                return receivePendingWhileHistoryAvailable();
            }
        }
    }

    // Receives for display: relay acknowledgements, the outbox and buffered
    // messages are left to completeDeferredReceive().
    public synchronized int receivePendingForDisplay() throws Exception {
        synchronized (de.obnevio.privatmessenger.DeviceCheckinService.localDataLock()) {
            if (de.obnevio.privatmessenger.DeviceCheckinService.isExpired(records)) return 0;
            deferReceiveNetwork = true;
            deferOutboxFlush = true;
            try {
                return receivePendingWhileHistoryAvailable();
            } finally {
                deferReceiveNetwork = false;
                deferOutboxFlush = false;
            }
        }
    }

    // Sends the relay acknowledgements held back by receivePendingForDisplay()
    // and flushes the outbox.
    public synchronized void completeDeferredReceive() {
        // The list is copied and cleared first, so failed acknowledgements are dropped here and
        // recovered when the relay lists the message again.
        java.util.List<String> ackIds = new java.util.ArrayList<>(deferredAcks);
        deferredAcks.clear();
        for (String ackId : ackIds) {
            try { relay.acknowledgeMessage(accessToken, ackId); } catch (Exception ignored) {}
        }
        try { flushPendingContactWipeAcks(); flushPendingContactWipeFinalizations(); }
        catch (Exception ignored) {}
        // Buffered messages are retried when their count changed or after a minute.
        try {
            int pending = records.count("pending-inbox");
            long buffered = SystemClock.elapsedRealtime();
            // lastBufferedCount starts at -1, so the first call that finds buffered messages
            // always runs.
            if (pending > 0 && (pending != lastBufferedCount
                    || buffered - lastBufferedRunAt > 60_000L)) {
                lastBufferedRunAt = buffered;
                if (processBufferedMessages() > 0) bufferedProcessedLate = true;
                // The count is taken again after processing, so the next retry waits until the
                // count moves or a minute passes.
                lastBufferedCount = records.count("pending-inbox");
            }
        } catch (Exception ignored) {}
        flushOutboxNow();
    }

    public boolean takeBufferedProcessedLate() {
        // The flag is read and cleared, so each late processing is reported once.
        boolean processed = bufferedProcessedLate;
        bufferedProcessedLate = false;
        return processed;
    }

    private void acknowledgeReceived(String messageId) throws Exception {
        if (deferReceiveNetwork) deferredAcks.add(messageId);
        else relay.acknowledgeMessage(accessToken, messageId);
    }

    private int receivePendingWhileHistoryAvailable() throws Exception {
        // Display mode skips the outbox and wipe flushes and the buffered retry;
        // completeDeferredReceive() runs them later.
        if (!deferReceiveNetwork) {
            flushOutbox();
            flushPendingContactWipeAcks();
            flushPendingContactWipeFinalizations();
        }
        // decrypted counts every message handled here, including duplicates, blocked senders and
        // buffered ones, but not typing content.
        int decrypted = deferReceiveNetwork ? 0 : processBufferedMessages();
        JSONArray messages = relay.listMessages(accessToken, "0").optJSONArray("messages");
        int pendingCount = records.count("pending-inbox");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject item = messages.getJSONObject(i);
            String messageId = item.getString("messageId");
            // Acknowledging duplicates again recovers acknowledgements lost earlier, such as
            // deferred ones that failed in completeDeferredReceive().
            if (chatMessageBytes(messageId) != null) {
                // Already stored: only acknowledge again.
                acknowledgeReceived(messageId);
                decrypted++;
                continue;
            }
            if (records.get("pending-inbox", messageId) != null) {
                // Already buffered: only acknowledge again.
                acknowledgeReceived(messageId);
                decrypted++;
                continue;
            }
            String sender = item.getString("senderId");
            if (isBlocked(sender)) {
                // Blocked senders are acknowledged without storing anything.
                acknowledgeReceived(messageId);
                decrypted++;
                continue;
            }
            Contact contact = getContact(sender);
            byte[] ciphertext = Base64.decode(item.getString("ciphertext"), Base64.DEFAULT);
            try {
                // This is reset per message so that typing content stays out of the count below.
                lastContentWasTyping = false;
                // Messages from unknown senders are first tried as profile
                // messages and otherwise buffered for a later retry.
                if (contact == null) {
                    boolean handledUnknownProfile;
                    try {
                        handledUnknownProfile = tryReceiveUnknownProfileMessage(
                                messageId, sender, ciphertext, pendingCount);
                    } catch (Exception firstAttemptFailure) {
                        handledUnknownProfile = false;
                    }
                    if (handledUnknownProfile) {
                        pendingCount = records.count("pending-inbox");
                        acknowledgeReceived(messageId);
                        if (!lastContentWasTyping) decrypted++;
                        continue;
                    }
                    // When storePendingMessage() returns false the loop stops, leaving this and
                    // all later messages unacknowledged, so the relay lists them again next time.
                    if (!storePendingMessage(messageId, sender, ciphertext, pendingCount)) break;
                    pendingCount++;
                    acknowledgeReceived(messageId);
                    decrypted++;
                    continue;
                }
                decryptAndStore(messageId, sender, ciphertext);
            } catch (Exception protocolOrStorageFailure) {
                // A message that can be neither decrypted nor buffered is rethrown unacknowledged,
                // so the relay keeps it.
                if (!storePendingMessage(messageId, sender, ciphertext, pendingCount)) {
                    throw protocolOrStorageFailure;
                }
                pendingCount++;
                recordPendingFailure(messageId, sender, protocolOrStorageFailure);
            }
            acknowledgeReceived(messageId);
            if (!lastContentWasTyping) decrypted++;
            lastContentWasTyping = false;
        }
        flushPendingReceiptsThrottled();
        return decrypted;
    }

    public synchronized void markConversationRead(String accountId) {
        Contact contact = getContact(accountId);
        for (ChatMessage candidate : messagesWindow(accountId, messageCount(accountId), 200)) {
            if (candidate.outgoing || candidate.locallyRead) continue;
            JSONObject message = readMessage(candidate.recordId);
            if (message == null || message.optBoolean("outgoing")
                    || message.optBoolean("locallyRead")
                    || "receipt".equals(message.optString("kind"))) continue;
            try { message.put("locallyRead", true); }
            catch (JSONException impossible) { throw new IllegalStateException("Gespeicherte Nachricht ist beschädigt", impossible); }
            putChatMessage(candidate.recordId, message);
            // Receipts are only sent for messages with a remote message ID.
            String receiptId = message.optString("receiptId", "");
            if (contact != null && isMessageId(receiptId)) {
                try {
                    // A delivered receipt is queued before the read receipt if none has gone out
                    // yet.
                    if (!message.optBoolean("deliveredReceiptSent")) {
                        queueReceipt(contact, candidate.recordId, receiptId, "delivered");
                    }
                    queueReceipt(contact, candidate.recordId, receiptId, "read");
                }
                catch (Exception ignored) {}
            }
        }
        flushPendingReceiptsThrottled();
    }

    // Receipt sweeps run at most once every five minutes.
    private void flushPendingReceiptsThrottled() {
        long now = SystemClock.elapsedRealtime();
        // A value of 0 means no sweep has run yet, so the first call always flushes.
        // refreshMessageReceipts() bypasses this limit.
        if (lastReceiptSweepAt != 0L && now - lastReceiptSweepAt < 300_000L) {
            return;
        }
        lastReceiptSweepAt = now;
        flushPendingReceipts();
    }

    public void refreshMessageReceipts() { flushPendingReceipts(); }
}
