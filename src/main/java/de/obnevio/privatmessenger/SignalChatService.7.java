package de.obnevio.privatmessenger;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignalChatService {
    private final EncryptedRecordStore records;
    private final RelayApiClient relay;
    private final Context appContext;
    private final String accountId;
    private final String cipherNoteId;
    private final String accessToken;
    private long lastOutboxPurgeAt;

    /** Mirrors a queued outgoing message into the local chat history with the given send status. */
    private void persistOutgoingMessage(JSONObject metadata, String receiptStatus) throws JSONException {
        String kind = metadata.optString("kind", "");
        if (!isMessageKind(kind)) {
            return;
        }
        String clientMessageId = metadata.getString("clientMessageId");
        JSONObject stored = readMessage(clientMessageId);
        // The first call creates the record with the clientMessageId as its receipt ID. Later
        // calls update it in place.
        if (stored == null) {
            saveMessage(clientMessageId, metadata.getString("peerId"), true, kind,
                    metadata.optString("body", ""), metadata.optString("attachmentId", null),
                    clientMessageId);
            stored = readMessage(clientMessageId);
        }
        if (stored == null) {
            throw new IllegalStateException("Ausgehende Nachricht konnte nicht lokal gespeichert werden");
        }
        stored.put("peerId", metadata.getString("peerId"))
                .put("outgoing", true)
                .put("kind", kind)
                .put("body", metadata.optString("body", ""))
                .put("createdAt", metadata.optLong("createdAt", System.currentTimeMillis()))
                .put("receiptId", clientMessageId)
                .put("receiptStatus", receiptStatus);
        // An empty attachmentId leaves any stored one in place rather than clearing it.
        String attachmentId = metadata.optString("attachmentId", "");
        if (!attachmentId.isEmpty()) {
            stored.put("attachmentId", attachmentId);
        }
        JSONObject replyTo = metadata.optJSONObject("replyTo");
        if (replyTo != null && replyTo.has("receiptId")) {
            stored.put("replyToReceiptId", replyTo.optString("receiptId", ""))
                    .put("replyToKind", replyTo.optString("kind", ""));
        }
        // A missing or non-positive expiry removes a stored one, so a message never keeps an
        // expiry the queue no longer carries.
        long messageExpiresAt = metadata.optLong("messageExpiresAt", 0L);
        if (messageExpiresAt > 0L) {
            stored.put("expiresAt", messageExpiresAt);
        } else {
            stored.remove("expiresAt");
        }
        if (metadata.has("retentionDays")) {
            stored.put("retentionDays", metadata.optInt("retentionDays", 0));
        }
        putChatMessage(clientMessageId, stored);
    }

    private static boolean isRetryableOutboxFailure(Exception e) {
        if (e instanceof RelayApiClient.RelayException) {
            int status = ((RelayApiClient.RelayException) e).statusCode;
            // Retries on 408 (timeout), 425 (too early), 429 (rate limited) and any 5xx. Other
            // relay statuses, SecurityException and JSONException count as permanent.
            return status == 408 || status == 425 || status == 429 || status >= 500;
        }
        // Any IOException is retryable, including the local one thrown when the encrypted
        // attachment is missing.
        return e instanceof java.io.IOException;
    }

    /**
     * The ID must still be in the outbox and match the clientMessageId stored inside it. A null ID
     * is treated like an ID that is no longer queued. On success the whole outbox is flushed in
     * createdAt order, not only this message. Synchronized, so two flushes never run at once.
     */
    public synchronized void retryPendingMessage(@Nullable String recordId)
            throws Exception {
        byte[] encoded = recordId == null
                ? null
                : records.get("outbox", recordId);
        if (encoded == null) {
            throw new IllegalStateException("Diese Nachricht wartet nicht mehr auf den Versand.");
        }
        JSONObject queued = new JSONObject(new String(encoded,
                StandardCharsets.UTF_8));
        // recordId is non-null here because a null ID already failed the check above.
        if (!recordId.equals(queued.optString("clientMessageId", ""))) {
            throw new SecurityException("Die ausstehende Nachricht ist ungültig.");
        }
        flushOutbox();
    }

    /**
     * Sends every queued outbox entry, oldest createdAt first, and stops at the first failure by
     * rethrowing it. Later entries wait for the next flush, so messages to a peer never overtake
     * an earlier one that failed. An entry leaves the outbox only after the relay accepted it. A
     * crash before the delete resends the same clientMessageId on the next flush.
     */
    private void flushOutbox() throws Exception {
        long now = System.currentTimeMillis();
        // Purges expired conversation data at most once per 60 s. lastOutboxPurgeAt starts at 0,
        // so the first flush after construction always purges.
        if (now - lastOutboxPurgeAt >= 60_000L) {
            purgeExpiredConversationData();
            lastOutboxPurgeAt = now;
        }
        List<Map.Entry<String, byte[]>> queuedMessages = new ArrayList<>(
                records.list("outbox").entrySet());
        queuedMessages.sort(Comparator.comparingLong(
                entry -> outboxTime(entry.getValue())));
        for (Map.Entry<String, byte[]> queued : queuedMessages) {
            JSONObject metadata = new JSONObject(new String(queued.getValue(),
                    StandardCharsets.UTF_8));
            String clientMessageId = metadata.getString("clientMessageId");
            byte[] ciphertext = Base64.decode(metadata.getString("ciphertext"), Base64.DEFAULT);
            String peerId = metadata.getString("peerId");
            // The peer and recipient must match before any network call. This throw and the
            // contact checks sit outside the try, so the entry stays queued and its local status
            // is not rewritten.
            if (!peerId.equals(metadata.getString("recipientId"))) {
                throw new SecurityException("Warteschlangenempfänger stimmt nicht überein");
            }
            Contact contact = getContact(peerId);
            if (contact == null) {
                throw new SecurityException("Empfänger ist nicht mehr als Kontakt gespeichert");
            }
            String control = metadata.optString("cnControl", "");
            // A revoked contact may only receive the revoke acknowledgement, and a contact being
            // removed may only receive the revoke command. Any other entry for them is dropped for
            // good, along with its pending attachment and its local chat copy, without touching
            // the relay.
            if ((contact.trustRevoked
                    && !"contact_revoke_ack".equals(control))
                    || (contact.pendingRemoval
                    && !"contact_revoke".equals(control))) {
                String attachmentId = metadata.optString("attachmentId", "");
                if (!attachmentId.isEmpty()) {
                    records.delete("pending-attachment-uploads", attachmentId);
                }
                records.delete("outbox", queued.getKey());
                deleteChatMessage(clientMessageId);
                continue;
            }
            try {
                requireRecentContactIdentity(contact);
                if (isMessageKind(metadata.optString("kind"))
                        && hasContactIdentityChanged(contact)) {
                    throw new SecurityException("Der Identitätsschlüssel hat sich geändert. "
                            + "Prüfe den neuen Sicherheitscode, bevor du wieder Nachrichten sendest.");
                }
                // Marks the message "sending" before any network I/O, so the history shows the
                // attempt even if the process dies mid-send.
                persistOutgoingMessage(metadata, "sending");
                // The attachment is uploaded before the message that refers to it. The relay must
                // echo back the queued attachment ID, otherwise the message is not sent.
                if (metadata.optBoolean("pendingAttachmentUpload")) {
                    String attachmentId = metadata.optString("attachmentId", "");
                    byte[] encryptedAttachment = attachmentId.isEmpty()
                            ? null
                            : records.get("pending-attachment-uploads", attachmentId);
                    if (encryptedAttachment == null || encryptedAttachment.length == 0) {
                        throw new IOException("Verschlüsselter Anhang ist lokal nicht mehr verfügbar.");
                    }
                    String uploadId = relay.uploadAttachment(accessToken,
                            metadata.getString("recipientId"), attachmentId, encryptedAttachment,
                            metadata.optBoolean("attachmentViewOnce"),
                            metadata.optLong("attachmentExpiresInMs", 0L));
                    if (!attachmentId.equals(uploadId)) {
                        throw new SecurityException("Die Relay-Anhangs-ID stimmt nicht mit der Warteschlange überein.");
                    }
                }
                relay.sendMessage(accessToken, metadata.getString("recipientId"),
                        clientMessageId, ciphertext,
                        metadata.optLong("relayExpiresInMs", 0L));
                // Receipts have no chat entry of their own. A sent delivered or read receipt only
                // flags the incoming message it refers to, and other statuses are ignored.
                if ("receipt".equals(metadata.getString("kind"))) {
                    String messageId = metadata.optString(
                            "receiptForMessageId", "");
                    String status = metadata.optString("receiptStatus", "");
                    if (isMessageId(messageId) && ("delivered".equals(status)
                            || "read".equals(status))) {
                        markIncomingReceiptSent(messageId, status);
                    }
                } else {
                    persistOutgoingMessage(metadata, "sent");
                }
                String attachmentId = metadata.optString("attachmentId", "");
                if (!attachmentId.isEmpty()) {
                    records.delete("pending-attachment-uploads", attachmentId);
                }
                records.delete("outbox", queued.getKey());
            } catch (Exception e) {
                // Retryable failures keep the message "queued" and schedule a background retry.
                // All others mark it "failed". In both cases the outbox entry is kept.
                boolean queuedLocally = isRetryableOutboxFailure(e);
                persistOutgoingMessage(metadata, queuedLocally ? "queued" : "failed");
                if (queuedLocally) {
                    CipherNotePush.scheduleOutboxRetry(appContext);
                }
                throw e;
            }
        }
    }

    /**
     * Entries that are not valid JSON, or that lack createdAt, sort as time 0, ahead of every
     * dated entry.
     */
    private static long outboxTime(byte[] value) {
        try {
            return new JSONObject(new String(value, StandardCharsets.UTF_8))
                    .optLong("createdAt", 0L);
        } catch (JSONException ignored) {
            return 0L;
        }
    }

    private void saveContact(Contact contact) {
        try {
            records.put("contacts", contact.accountId,
                    contact.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null only when no record exists. A corrupt record throws instead, so it is never
     * mistaken for a removed contact.
     */
    private Contact getContact(String accountId) {
        byte[] encoded = records.get("contacts", accountId);
        if (encoded == null) return null;
        try {
            return Contact.fromJson(new JSONObject(new String(encoded, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IllegalStateException("Gespeicherter Kontakt ist beschädigt", e);
        }
    }

    public synchronized Contact contactById(String contactId) {
        return getContact(contactId);
    }

    private void saveMessage(String recordId, String peerId, boolean outgoing,
                             String kind, String body, String attachmentId) throws JSONException {
        saveMessage(recordId, peerId, outgoing, kind, body, attachmentId, null);
    }

    /**
     * Control kinds are never stored. Outgoing messages start as "sent". Incoming ones start
     * unread with neither receipt sent. createdAt is the local clock at save time.
     */
    private void saveMessage(String recordId, String peerId, boolean outgoing,
                             String kind, String body, String attachmentId,
                             String receiptId) throws JSONException {
        if (isControlMessage(kind)) {
            return;
        }
        JSONObject value = new JSONObject()
                .put("peerId", peerId)
                .put("outgoing", outgoing)
                .put("kind", kind)
                .put("body", body)
                .put("createdAt", System.currentTimeMillis())
                .put("reactions", new JSONObject());
        // A receipt ID is stored only if isMessageId accepts it. Otherwise ChatMessage.fromJson
        // falls back to the record ID.
        if (receiptId != null && isMessageId(receiptId)) {
            value.put("receiptId", receiptId);
        }
        if (outgoing) {
            value.put("receiptStatus", "sent");
        } else {
            value.put("locallyRead", false)
                    .put("deliveredReceiptSent", false)
                    .put("readReceiptSent", false);
        }
        if (attachmentId != null) {
            value.put("attachmentId", attachmentId);
        }
        putChatMessage(recordId, value);
    }

    /**
     * Allowed retention values are 0, 1, 7 and 30 days. 0 means no time limit.
     */
    private static boolean isSupportedRetentionDays(int days) {
        return days == 0 || days == 1 || days == 7 || days == 30;
    }

    /** Zero or fewer days means messages are kept without a time limit. */
    private static long retentionDurationMs(int days) {
        if (days <= 0) {
            return 0L;
        }
        // The multiplication is done in long. For example, 30 days gives 2_592_000_000 ms, which
        // is past Integer.MAX_VALUE. 7 days gives 604_800_000 ms.
        return days * 86_400_000L;
    }

    public static final class Contact {
        public final String accountId;
        public final String cipherNoteId;
        public final byte[] identityKey;
        public final boolean verified;
        /** Local nickname. */
        public final String alias;
        /** Peer-disclosed display name, stored separately from the local nickname. */
        public final String profileAlias;
        public final String profileIcon;
        @Nullable
        public final byte[] profilePhoto;
        /** Local lock that blocks outgoing messages except the revoke acknowledgement. */
        public final boolean trustRevoked;
        /** Set while this device removes the contact. */
        public final boolean pendingRemoval;
        public final String pendingRemovalCommandId;

        Contact(String accountId, String cipherNoteId, byte[] identityKey, boolean verified) {
            this(accountId, cipherNoteId, identityKey, verified, "");
        }

        Contact(String accountId, String cipherNoteId, byte[] identityKey,
                        boolean verified, String alias) {
            this(accountId, cipherNoteId, identityKey, verified, alias, "",
                    "\ud83d\ude42", null);
        }

        Contact(String accountId, String cipherNoteId, byte[] identityKey,
                boolean verified, String alias, String profileAlias,
                String profileIcon, @Nullable byte[] profilePhoto) {
            this(accountId, cipherNoteId, identityKey, verified, alias, profileAlias,
                    profileIcon, profilePhoto, false, false, "");
        }

        /**
         * The key and photo arrays are cloned, so later changes to the caller's arrays do not
         * reach the contact. identityKey must be non-null. Null strings become "" and a null icon
         * becomes the default icon.
         */
        Contact(String accountId, String cipherNoteId, byte[] identityKey,
                boolean verified, String alias, String profileAlias,
                String profileIcon, @Nullable byte[] profilePhoto,
                boolean trustRevoked, boolean pendingRemoval,
                String pendingRemovalCommandId) {
            this.accountId = accountId;
            this.cipherNoteId = cipherNoteId;
            this.identityKey = identityKey.clone();
            this.verified = verified;
            this.alias = alias == null ? "" : alias;
            this.profileAlias = profileAlias == null ? "" : profileAlias;
            this.profileIcon = profileIcon == null
                    ? "\ud83d\ude42" : profileIcon;
            this.profilePhoto = profilePhoto == null ? null : profilePhoto.clone();
            this.trustRevoked = trustRevoked;
            this.pendingRemoval = pendingRemoval;
            this.pendingRemovalCommandId = pendingRemovalCommandId == null
                    ? "" : pendingRemovalCommandId;
        }

        /**
         * Replaces only the peer-disclosed profile fields. The local nickname is kept.
         */
        Contact withProfilePreview(ProfilePreview profile) {
            return new Contact(accountId, cipherNoteId, identityKey, verified,
                    alias, profile.alias, profile.icon, profile.photo,
                    trustRevoked, pendingRemoval, pendingRemovalCommandId);
        }

        /**
         * Revoking trust always clears verified. Restoring it keeps the current verified flag.
         * Both directions cancel any pending removal and its command ID.
         */
        Contact withTrustRevoked(boolean revoked) {
            return new Contact(accountId, cipherNoteId, identityKey,
                    revoked ? false : verified, alias, profileAlias, profileIcon,
                    profilePhoto, revoked, false, "");
        }

        Contact withPendingRemoval(String commandId) {
            return new Contact(accountId, cipherNoteId, identityKey, verified,
                    alias, profileAlias, profileIcon, profilePhoto, trustRevoked,
                    true, commandId);
        }

        Contact withoutPendingRemoval() {
            return new Contact(accountId, cipherNoteId, identityKey, verified,
                    alias, profileAlias, profileIcon, profilePhoto, trustRevoked,
                    false, "");
        }

        JSONObject toJson() throws JSONException {
            JSONObject value = new JSONObject()
                    .put("accountId", accountId)
                    .put("cipherNoteId", cipherNoteId)
                    .put("identityKey",
                            Base64.encodeToString(identityKey, Base64.NO_WRAP))
                    .put("verified", verified)
                    .put("alias", alias)
                    .put("profileAlias", profileAlias)
                    .put("profileIcon", profileIcon)
                    .put("trustRevoked", trustRevoked)
                    .put("pendingRemoval", pendingRemoval)
                    .put("pendingRemovalCommandId", pendingRemovalCommandId);
            // An empty photo is not written, so it reads back as null.
            if (profilePhoto != null && profilePhoto.length > 0) {
                value.put("profilePhoto",
                        Base64.encodeToString(profilePhoto, Base64.NO_WRAP));
            }
            return value;
        }

        static Contact fromJson(JSONObject json) throws JSONException {
            String encodedProfilePhoto = json.optString("profilePhoto", "");
            byte[] profilePhoto = null;
            if (!encodedProfilePhoto.isEmpty()) {
                // Checked before decoding so an oversized string is never decoded. Base64 of
                // 28_672 bytes is 38_232 characters, and the 40_960 cap leaves room for the line
                // breaks Base64.DEFAULT accepts.
                if (encodedProfilePhoto.length() > 40_960) {
                    throw new JSONException("Profilbild des Kontakts ist zu groß");
                }
                try {
                    profilePhoto = Base64.decode(encodedProfilePhoto, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    throw new JSONException("Profilbild des Kontakts ist beschädigt");
                }
                if (profilePhoto.length < 1 || profilePhoto.length > 28_672) {
                    throw new JSONException("Profilbild des Kontakts ist ungültig");
                }
            }
            return new Contact(
                    json.getString("accountId"),
                    json.optString("cipherNoteId", json.optString("username", "")),
                    Base64.decode(json.getString("identityKey"), Base64.DEFAULT),
                    json.optBoolean("verified"),
                    json.optString("alias", ""),
                    json.optString("profileAlias", ""),
                    json.optString("profileIcon", "\ud83d\ude42"),
                    profilePhoto,
                    json.optBoolean("trustRevoked", false),
                    json.optBoolean("pendingRemoval", false),
                    json.optString("pendingRemovalCommandId", ""));
        }
    }

    static final class IdentityPart {
        final String accountId;
        final byte[] key;

        IdentityPart(String accountId, byte[] key) {
            this.accountId = accountId;
            this.key = key;
        }
    }

    public static final class ChatMessage {
        public final String recordId;
        public final String peerId;
        public final String kind;
        public final String body;
        @Nullable public final String attachmentId;
        public final boolean outgoing;
        public final boolean locallyRead;
        public final long createdAt;
        public final long expiresAt;
        public final boolean retained;
        public final String receiptStatus;
        public final String receiptId;
        public final String replyToReceiptId;
        public final String replyToKind;
        public final Map<String, String> reactions;
        public final boolean edited;
        public final boolean deletedForEveryone;
        public final int editCount;

        ChatMessage(String recordId, String peerId, String kind, String body,
                    @Nullable String attachmentId, boolean outgoing, boolean locallyRead,
                    long createdAt, long expiresAt, boolean retained,
                    String receiptStatus, String receiptId, String replyToReceiptId,
                    String replyToKind, Map<String, String> reactions,
                    boolean edited, boolean deletedForEveryone, int editCount) {
            this.recordId = recordId;
            this.peerId = peerId;
            this.kind = kind;
            this.body = body;
            this.attachmentId = attachmentId;
            this.outgoing = outgoing;
            this.locallyRead = locallyRead;
            this.createdAt = createdAt;
            this.expiresAt = expiresAt;
            this.retained = retained;
            this.receiptStatus = receiptStatus;
            this.receiptId = receiptId;
            this.replyToReceiptId = replyToReceiptId;
            this.replyToKind = replyToKind;
            this.reactions = reactions;
            this.edited = edited;
            this.deletedForEveryone = deletedForEveryone;
            this.editCount = editCount;
        }

        static ChatMessage fromJson(String recordId, JSONObject json) throws JSONException {
            Map<String, String> reactions = new LinkedHashMap<>();
            JSONObject storedReactions = json.optJSONObject("reactions");
            if (storedReactions != null) {
                Iterator<String> senders = storedReactions.keys();
                while (senders.hasNext()) {
                    String sender = senders.next();
                    String emoji = storedReactions.optString(sender, "");
                    // Reactions are keyed by sender, one emoji each. Empty senders and values that
                    // are not emoji reactions are dropped. LinkedHashMap keeps the stored order.
                    if (!sender.isEmpty() && isEmojiReaction(emoji)) {
                        reactions.put(sender, emoji);
                    }
                }
            }
            return new ChatMessage(recordId, json.getString("peerId"), json.getString("kind"),
                    json.getString("body"), json.optString("attachmentId", null),
                    json.getBoolean("outgoing"), json.optBoolean("locallyRead", json.optBoolean("outgoing")),
                    json.getLong("createdAt"), json.optLong("expiresAt", 0L),
                    json.optBoolean("retained"), json.optString("receiptStatus",
                    json.optBoolean("outgoing") ? "sent" : ""),
                    json.optString("receiptId", recordId),
                    json.optString("replyToReceiptId", ""), json.optString("replyToKind", ""),
                    reactions, json.optBoolean("edited"),
                    json.optBoolean("deletedForEveryone"), json.optInt("editCount", 0));
        }
    }

    public static final class ProfilePreview {
        public final String cipherNoteId;
        public final String alias;
        public final String icon;
        @Nullable public final byte[] photo;

        private ProfilePreview(String cipherNoteId, String alias, String icon,
                               @Nullable byte[] photo) {
            this.cipherNoteId = cipherNoteId;
            this.alias = alias;
            this.icon = icon;
            this.photo = photo == null ? null : photo.clone();
        }

        /**
         * A blank alias, including one of only spaces, shows the fallback.
         */
        public String displayName(String fallback) {
            return alias == null || alias.trim().isEmpty()
                    ? fallback : alias.trim();
        }

        JSONObject toJson() throws JSONException {
            JSONObject value = new JSONObject()
                    .put("cipherNoteId", cipherNoteId)
                    .put("alias", alias)
                    .put("icon", icon);
            if (photo != null) {
                value.put("photo", Base64.encodeToString(photo, Base64.NO_WRAP));
            }
            return value;
        }

        static ProfilePreview fromJson(JSONObject json) throws JSONException {
            String cipherNoteId = json.getString("cipherNoteId").trim();
            // Accepts three ID forms. The first is "CN-" plus four groups of four characters. The
            // second is nine such characters. Both use letters and digits without I, O, 0 and 1,
            // in any case. The third is 3 to 32 lowercase letters, digits or underscores.
            if (!cipherNoteId.matches("(?i)CN-[A-HJ-NP-Z2-9]{4}(?:-[A-HJ-NP-Z2-9]{4}){3}")
                    && !cipherNoteId.matches("(?i)[A-HJ-NP-Z2-9]{9}")
                    && !cipherNoteId.matches("[a-z0-9_]{3,32}")) {
                throw new JSONException("Ungültige CipherNote-ID in Profilkarte");
            }
            // The alias is trimmed first. It may then hold at most 48 UTF-16 units and no control
            // characters.
            String alias = json.optString("alias", "").trim();
            boolean containsControl = false;
            for (int i = 0; i < alias.length(); i++) {
                containsControl |= Character.isISOControl(alias.charAt(i));
            }
            if (alias.length() > 48 || containsControl) {
                throw new JSONException("Ungültiger Profil-Alias");
            }
            String icon = json.optString("icon", "\ud83d\ude42");
            if (!UserProfileService.isSupportedIcon(icon)) {
                throw new JSONException("Ungültiges Profil-Icon");
            }
            String encodedPhoto = json.optString("photo", "");
            byte[] photo = null;
            if (!encodedPhoto.isEmpty()) {
                if (encodedPhoto.length() > 40_960) {
                    throw new JSONException("Profilbildvorschau zu groß");
                }
                try {
                    photo = Base64.decode(encodedPhoto, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    throw new JSONException("Profilbildvorschau beschädigt");
                }
                if (photo.length < 1 || photo.length
                        > 28_672) {
                    throw new JSONException("Profilbildvorschau ungültig");
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // Reads only the image header, so no pixel memory is allocated for the check.
                // Undecodable data leaves the width and height below 1 and fails the check below.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(photo, 0, photo.length, bounds);
                // At most 128 × 128 pixels, which is exactly 16_384. The long cast keeps the
                // product from overflowing. Only JPEG and PNG are accepted.
                if (bounds.outWidth < 1 || bounds.outHeight < 1
                        || bounds.outWidth > 128
                        || bounds.outHeight > 128
                        || (long) bounds.outWidth * bounds.outHeight > 16_384L
                        || (!"image/jpeg".equals(bounds.outMimeType)
                        && !"image/png".equals(bounds.outMimeType))) {
                    throw new JSONException("Profilbildvorschau ist kein gültiges kleines Bild");
                }
            }
            return new ProfilePreview(cipherNoteId, alias, icon, photo);
        }
    }

    public static final class ContactWipeConfirmation {
        public final String commandId;
        public final String peerAccountId;

        ContactWipeConfirmation(String commandId, String peerAccountId) {
            this.commandId = commandId;
            this.peerAccountId = peerAccountId;
        }
    }

    public static final class UnknownRequest {
        public final String senderAccountId;
        public final int messageCount;
        @Nullable public final ProfilePreview profile;

        UnknownRequest(String senderAccountId, int messageCount,
                       @Nullable ProfilePreview profile) {
            this.senderAccountId = senderAccountId;
            this.messageCount = messageCount;
            this.profile = profile;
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

    private static final class InvalidPayloadException extends Exception {
        InvalidPayloadException(String message) {
            super(message);
        }
    }
}
