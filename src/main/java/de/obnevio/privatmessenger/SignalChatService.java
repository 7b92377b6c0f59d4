/*
 * Keeps one account's end-to-end encrypted chats on an Android device: contacts with pinned
 * identity keys, libsignal sessions, an encrypted outbox, a pending inbox for messages that cannot
 * be stored yet, and a message database with per-chat expiry. A send stamps a JSON envelope,
 * encrypts it with SessionCipher inside an EncryptedRecordStore transaction, writes the frame to
 * the outbox and mirrors it into history; flushOutbox then uploads sealed attachments and posts
 * the frames to the relay. receivePending lists relay messages, decrypts them and dispatches them
 * by kind in storeContent, buffering unknown senders and failures with backoff. A rolled-back
 * transaction that touched sessions is followed by reloadSignalStore.
 */
package de.obnevio.privatmessenger;

import android.content.Context;
import android.util.Base64;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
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
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import java.util.UUID;
import org.json.JSONArray;
import android.util.Log;
import java.util.Arrays;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kem.KEMPublicKey;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import androidx.annotation.Nullable;
import java.util.Iterator;

public final class SignalChatService {
    /**
     * Record namespace keyed by peer account ID that holds Contact.toJson bytes. Most methods
     * below spell namespace names as string literals instead of using these constants, so a
     * constant and its literal must stay identical.
     */
    private static final String CONTACTS = "contacts";
    /**
     * One sender who is neither a contact nor blocked, as listed by unknownRequests from the
     * pending inbox. messageCount is the number of that sender's buffered entries.
     */
    public static final class UnknownRequest {
        public final String senderAccountId;
        public final int messageCount;
        /**
         * Null when no preview was cached for the sender, or when the cached one failed to parse
         * and was deleted by loadProfilePreview.
         */
        @Nullable public final ProfilePreview profile;

        UnknownRequest(String senderAccountId, int messageCount,
                       @Nullable ProfilePreview profile) {
            this.senderAccountId = senderAccountId;
            this.messageCount = messageCount;
            this.profile = profile;
        }
    }
    /**
     * One account's input to verificationCode. The parts are sorted by accountId, so both peers
     * hash the same sequence no matter who computes the code.
     */
    static final class IdentityPart {
        final String accountId;
        final byte[] key;
        IdentityPart(String accountId, byte[] key) { this.accountId = accountId; this.key = key; }
    }
    private static final String LOG_TAG = "CipherNote";
    /**
     * outbox holds queued encrypted frames keyed by client message ID. pending-inbox holds
     * buffered relay messages keyed by relay message ID, and pending-inbox-meta holds the
     * dropped-message counter.
     */
    private static final String OUTBOX = "outbox";
    private static final String PENDING_INBOX = "pending-inbox";
    private static final String PENDING_INBOX_META = "pending-inbox-meta";
    /**
     * Cached previews of unknown senders, keyed by account ID, and one-byte markers for peers that
     * have already received this account's own preview.
     */
    private static final String PROFILE_PREVIEWS = "profile-previews";
    private static final String SENT_PROFILE_PREVIEWS = "sent-profile-previews";
    /**
     * Any value stored under a sender's account ID means that sender is blocked. The stored byte
     * itself is never read.
     */
    private static final String BLOCKED_SENDERS = "blocked-senders";
    /**
     * Sealed attachment bytes waiting for upload, keyed by attachment ID. They are deleted once
     * their message is sent, dropped or expired.
     */
    private static final String PENDING_ATTACHMENT_UPLOADS = "pending-attachment-uploads";
    /**
     * Decrypted attachment plaintext per kind, keyed by attachment ID. Files go here, and audio
     * and images go to the two namespaces declared below.
     */
    private static final String FILE_DATA = "chat-files";
    /**
     * flushOutbox runs purgeExpiredConversationData at most once per minute of wall-clock time.
     * lastOutboxPurgeAt starts at 0, so the first flush always purges.
     */
    private static final long OUTBOX_PURGE_INTERVAL_MS = 60L * 1000;
    private long lastOutboxPurgeAt;
    /**
     * Minimum gap between two full receipt sweeps in flushPendingReceiptsThrottled, measured on
     * the elapsed-realtime clock.
     */
    private static final long RECEIPT_SWEEP_INTERVAL_MS = 5L * 60 * 1000;
    /**
     * Prefix of the placeholder chat rows shown while a relay message waits in the pending inbox.
     * receiveFailureId builds the same prefix from a literal.
     */
    private static final String RECEIVE_FAILURE_PREFIX = "receive-failure:";
    /**
     * Audio limits checked when sending, receiving and restoring: at most 8 MiB (8,388,608 bytes)
     * of plaintext and at most 240,000 ms of declared duration.
     */
    private static final int MAX_AUDIO_BYTES = 8 * 1024 * 1024;
    private static final int MAX_AUDIO_DURATION_MS = 240_000;
    private static final String AUDIO_DATA = "chat-audio";
    private static final String IMAGE_DATA = "chat-images";
    /**
     * Key under chat-meta. Its presence means the old chat-messages records have already been
     * copied into the message database.
     */
    private static final String MESSAGE_DB_MARKER = "messages-db-version";
    /**
     * 40 MiB is 41,943,040 bytes of file plaintext. The receive bound adds 12 nonce bytes and 16
     * tag bytes.
     */
    private static final int MAX_FILE_BYTES = 40 * 1024 * 1024;
    private static final String CHAT_INDEX = "chat-index";
    private static final String CHAT_META = "chat-meta";
    private static final String CHAT_MESSAGES = "chat-messages";
    private static final String CHAT_LATEST = "chat-latest";
    private static final String CHAT_LATEST_META = "chat-latest-meta";
    /**
     * Retention settings are stored as decimal day counts, per peer and once under the key
     * default. Only 0, 1, 7 and 30 decode; any other value reads as 0.
     */
    private static final String CHAT_RETENTION = "chat-retention-days";
    private static final String CHAT_RETENTION_DEFAULT = "chat-retention-default-days";
    /**
     * Markers of changed peer keys, confirmed peer wipes, and the revoke acknowledgements and
     * relay finalizations still to be sent. Each is retried until it succeeds.
     */
    private static final String CONTACT_KEY_CHANGES = "contact-key-changes";
    private static final String CONTACT_WIPE_CONFIRMATIONS = "contact-wipe-confirmations";
    private static final String PENDING_CONTACT_WIPE_ACKS = "pending-contact-wipe-acks";
    private static final String PENDING_CONTACT_WIPE_FINALIZATIONS = "pending-contact-wipe-finalizations";
    /**
     * One year is 31,536,000,000 ms. The revocation lifetimes below write the same value as a
     * literal.
     */
    private static final long CONTACT_WIPE_TTL_MS = 365L * 24 * 60 * 60 * 1000;
    /**
     * Cap on entries in the pending inbox. At this count new entries are refused and counted under
     * dropped in pending-inbox-meta.
     */
    private static final int MAX_PENDING_VERIFICATION_MESSAGES = 200;
    /**
     * Per peer, the command ID and the one-year expiry of this device's outstanding revocation.
     */
    private static final String PENDING_CONTACT_REMOVALS = "pending-contact-removals";
    /**
     * Only one device per account is accepted. Envelopes and prekey bundles that name any other
     * device ID are rejected, and outgoing frames always carry 1.
     */
    private static final int DEVICE_ID = 1;
    /**
     * Relay identity lookups are cached per contact for 180,000 ms, tracked on the
     * elapsed-realtime clock in identityCheckedAt.
     */
    private static final long IDENTITY_CHECK_INTERVAL_MS = 3 * 60 * 1000;
    /**
     * 9 MiB is 9,437,184 bytes, the image plaintext limit for sending, receiving and restoring.
     */
    private static final int MAX_IMAGE_BYTES = 9 * 1024 * 1024;
    /**
     * Edits stop after 10. Edits and delete-for-everyone are only allowed within 24 hours of
     * createdAt, and the same limits apply when the peer's control arrives.
     */
    private static final int MAX_MESSAGE_EDITS = 10;
    private static final long MESSAGE_ACTION_WINDOW_MS = 24L * 60 * 60 * 1000;
    /**
     * Kind of the stored row for a received view-once text. Its body is a JSON object, not plain
     * text.
     */
    static final String ONCE_TEXT = "oncetext";
    /**
     * A received typing-on signal keeps isTyping true for 8 s, unless an off signal or an incoming
     * message clears it sooner.
     */
    static final long TYPING_SHOW_MS = 8000L;
    /**
     * Only the application context is kept, so the service holds no reference to an activity.
     */
    private final Context appContext;
    private final RelayApiClient relay;
    private final String accountId;
    private final String cipherNoteId;
    /**
     * Credential passed to every authenticated relay call. It is fixed for the lifetime of this
     * instance.
     */
    private final String accessToken;
    /**
     * Backing store for contacts, queues, settings and attachments. Its transactions also cover
     * the Signal state held in signalStore.
     */
    private final EncryptedRecordStore records;
    /**
     * Replaced by reloadSignalStore after a rollback, so the in-memory session state matches the
     * committed records again. Volatile so other threads see the new instance.
     */
    private volatile DurableSignalProtocolStore signalStore;
    private final UserProfileService userProfileService;
    /**
     * Source of attachment keys and nonces.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Elapsed-realtime time of the last successful relay identity check per contact account ID.
     */
    private final Map<String, Long> identityCheckedAt = new ConcurrentHashMap<>();
    /**
     * Relay message IDs whose acknowledgement receivePendingForDisplay held back.
     * completeDeferredReceive sends and clears them under the instance lock.
     */
    private final List<String> deferredAcks = new ArrayList<>();
    /**
     * Each flag is set only for the span of one call under the instance lock. deferOutboxFlush
     * stops sends from flushing after queueing; deferReceiveNetwork holds back acknowledgements,
     * wipe flushes and buffered retries.
     */
    private boolean deferOutboxFlush, deferReceiveNetwork;
    /**
     * Set when completeDeferredReceive stored buffered messages after the display pass. It is read
     * and cleared by takeBufferedProcessedLate.
     */
    private final AtomicBoolean bufferedProcessedLate = new AtomicBoolean();
    /**
     * Throttle for buffered retries in completeDeferredReceive. lastBufferedCount starts at -1, so
     * the first call with any buffered entry always runs.
     */
    private long lastBufferedRunAt;
    private int lastBufferedCount = -1;
    /**
     * Keeps outgoing createdAt strictly increasing. Each send uses max(now, last + 1), so two
     * sends in the same millisecond t get t and t + 1, and the outbox sorts them in send order.
     */
    private long lastOutgoingSentAt;
    /**
     * Zero means no receipt sweep has run yet.
     */
    private long lastReceiptSweepAt;
    /**
     * Set by the decrypt paths when the last content was a typing indicator, so the receive loop
     * does not count it as a handled message.
     */
    private volatile boolean lastContentWasTyping;
    /**
     * Raised whenever a peer's typing state changes. The UI polls it through takeTypingChanged.
     */
    private final AtomicBoolean typingChanged = new AtomicBoolean();
    /**
     * Elapsed-realtime deadline per peer until which that peer counts as typing.
     */
    private final Map<String, Long> typingUntil = new ConcurrentHashMap<>();
    /** Kontakte, von denen zuletzt Nachrichten empfangen wurden. */
    private final Set<String> lastReceivedFrom =
            Collections.synchronizedSet(new HashSet<String>());

    /**
     * Binds the service to one account. The access token is read once into a final field, so a
     * renewed token needs a new instance.
     */
    public SignalChatService(Context context, AccountSetupService.Profile profile, EncryptedRecordStore records,
                             DurableSignalProtocolStore signalStore, UserProfileService userProfileService) {
        appContext = context.getApplicationContext(); relay = new RelayApiClient(appContext);
        accountId = profile.accountId; cipherNoteId = profile.cipherNoteId; accessToken = profile.accessToken();
        this.records = records; this.signalStore = signalStore; this.userProfileService = userProfileService;
    }

    /**
     * Builds the public prekey upload from the current Signal store, with oneTimeCount one-time
     * prekeys, under the instance lock.
     */
    synchronized JSONObject createPrekeyUpload(int oneTimeCount) throws IOException, JSONException {
        return new SignalKeyProvisioner(records, signalStore).createPublicPrekeyUpload(oneTimeCount);
    }

    /**
     * Rebuilds the Signal store from the committed records, dropping any in-memory session changes
     * from a rolled-back transaction.
     */
    private void reloadSignalStore() {
        signalStore = new DurableSignalProtocolStore(records);
    }

    /** Adds the public identity for a CipherNote ID. */
    public Contact addContact(String rawCipherNoteId) throws IOException, JSONException, InvalidKeyException {
        // A null argument becomes the empty string, which matches neither ID pattern and is
        // rejected below.
        String raw = rawCipherNoteId == null ? "" :
                // Normalize Unicode dashes to hyphens and remove invisible or explicit whitespace.
                rawCipherNoteId.replace('\u2010','-').replace('\u2011','-').replace('\u2012','-')
                        .replace('\u2013','-').replace('\u2014','-').replace('\u2212','-')
                        .replaceAll("[\\s\\u200B\\uFEFF]", "").trim();
        // Readable IDs are compared in upper case. Their character class leaves out I, O, 0 and 1,
        // so cn-abcd-efgh-jkmn-pqrs becomes CN-ABCD-EFGH-JKMN-PQRS and passes, while any ID
        // containing O fails.
        String id = raw.toUpperCase(Locale.ROOT);
        // Two readable forms are accepted: CN- followed by four groups of four characters, or nine
        // characters without a prefix.
        boolean readableId = id.matches("CN-[A-HJ-NP-Z2-9]{4}(?:-[A-HJ-NP-Z2-9]{4}){3}") || id.matches("[A-HJ-NP-Z2-9]{9}");
        // Input that is not a readable ID is retried in lower case as an account name of 3 to 32
        // letters, digits or underscores.
        if (!readableId) id = raw.toLowerCase(Locale.ROOT);
        // Otherwise accept lowercase account names.
        if (!readableId && !id.matches("[a-z0-9_]{3,32}")) {
            throw new IllegalArgumentException("Ungültige CipherNote-ID. Bitte prüfe die ID und versuche es erneut.");
        }
        // The relay resolves the ID. From here on the relay's accountId, not the typed text, is
        // what gets stored and compared.
        JSONObject lookup = relay.lookupUser(id);
        // Comparing the resolved account with our own refuses adding oneself under any ID form.
        String peer = lookup.getString("accountId");
        if (peer.equals(accountId)) throw new IllegalArgumentException("Das ist dein eigenes Konto");
        byte[] identity = Base64.decode(lookup.getString("identityPublicKey"), Base64.DEFAULT);
        IdentityKey key = new IdentityKey(identity); // Reject malformed keys before touching local state.
        // Round-tripping through IdentityKey catches input whose serialized form has a different
        // length, such as extra trailing bytes.
        if (key.serialize().length != identity.length) {
            throw new InvalidKeyException("Ungültiger Identitätsschlüssel");
        }
        Contact existing = getContact(peer);
        // A different pinned key for an existing contact counts as a key change. The comparison
        // uses MessageDigest.isEqual, which takes time independent of where the bytes differ.
        if (existing != null && !MessageDigest.isEqual(existing.identityKey, identity)) {
            signalStore.deleteAllSessions(peer);
            // Keep a durable local warning about the changed key.
            markContactIdentityChanged(peer);
            // Reset verification while keeping alias, profile and removal state.
            Contact changed = new Contact(peer, lookup.getString("cipherNoteId"), identity, false,
                    existing.alias, existing.profileAlias, existing.profileIcon, existing.profilePhoto,
                    existing.trustRevoked, existing.pendingRemoval, existing.pendingRemovalCommandId);
            // The changed contact is returned at once and the reactivation steps below are
            // skipped, so a revoked or removal-pending contact with a new key stays in that state.
            saveContact(changed);
            return changed;
        }
        // Re-adding a revoked or removed contact clears pending removals, sessions and queued requests.
        boolean wasInactive = existing != null && (existing.pendingRemoval || existing.trustRevoked);
        // Only a contact that was revoked or pending removal has its removal record and queued
        // contact_revoke commands cleared. Without this, the old revocation would still reach the
        // peer once flushOutbox sees the contact as active.
        if (wasInactive) {
            records.delete(PENDING_CONTACT_REMOVALS, peer);
            removeQueuedControlCommands(peer, "contact_revoke");
        }
        // Sessions are dropped for reactivated contacts. A new contact keeps the session its
        // waiting messages came with, as on accepting them, and an active contact with an
        // unchanged key keeps its sessions and verification.
        if (wasInactive) signalStore.deleteAllSessions(peer);
        // Buffered messages of a reactivated contact are discarded together with their placeholder
        // rows, since their sessions were just deleted.
        if (wasInactive) removePendingInboxFrom(peer);
        // existing.trustRevoked && !wasInactive is always false here, because wasInactive is true
        // whenever trustRevoked is. A re-added contact therefore comes back with trust restored,
        // its verification flag kept and no pending removal.
        Contact contact = existing == null
                ? new Contact(peer, lookup.getString("cipherNoteId"), identity, false)
                : new Contact(peer, lookup.getString("cipherNoteId"), identity, existing.verified,
                        existing.alias, existing.profileAlias, existing.profileIcon, existing.profilePhoto,
                        existing.trustRevoked && !wasInactive, false, "");
        // Saving the contact lets processBufferedMessages store this sender's waiting messages on
        // its next pass.
        saveContact(contact);
        return contact;
    }

    /** Adds a sender from a pending contact request as a contact. */
    public Contact acceptUnknownSender(String senderAccountId) throws Exception {
        // The sender ID must be 36 characters of hex digits and hyphens.
        if (senderAccountId == null || !senderAccountId.matches("[0-9a-fA-F-]{36}")) {
            throw new IllegalArgumentException("Ungültiger Absender");
        }
        // A blocked sender cannot be accepted until unblockSender has removed the marker.
        if (isBlocked(senderAccountId)) throw new SecurityException("Dieser Absender wurde blockiert");
        // The relay lookup must echo the same account ID, compared case-insensitively, so an
        // answer for a different account is refused.
        JSONObject lookup = relay.lookupAccount(senderAccountId);
        if (!senderAccountId.equalsIgnoreCase(lookup.getString("accountId"))) {
            throw new SecurityException("Die Absenderidentität stimmt nicht überein");
        }
        // Same key shape check as addContact: a serialized length that differs from the decoded
        // bytes is rejected.
        byte[] identity = Base64.decode(lookup.getString("identityPublicKey"), Base64.DEFAULT);
        IdentityKey key = new IdentityKey(identity);
        if (key.serialize().length != identity.length) {
            throw new InvalidKeyException("Ungültiger Identitätsschlüssel");
        }
        // Use the cached profile preview only if it belongs to the same CipherNote ID.
        ProfilePreview preview = loadProfilePreview(senderAccountId);
        // A cached preview whose public ID differs from the relay's record is ignored, and the
        // contact gets the default name and icon instead.
        if (preview != null && !preview.cipherNoteId.equalsIgnoreCase(lookup.getString("cipherNoteId"))) preview = null;
        // The contact starts unverified with an empty local alias. Display name, icon and photo
        // come from the matching preview, if there is one.
        Contact contact = new Contact(lookup.getString("accountId"), lookup.getString("cipherNoteId"), identity,
                false, "", preview == null ? "" : preview.alias, preview == null ? "🙂" : preview.icon,
                preview == null ? null : preview.photo);
        saveContact(contact);
        // The preview is deleted because its data now lives in the contact record.
        records.delete(PROFILE_PREVIEWS, senderAccountId);
        return contact;
    }

    /**
     * Writes a copy of the given Contact with the new alias. All other fields come from the
     * argument, not from storage.
     */
    public void renameContact(Contact contact, String alias) {
        if (contact == null) throw new IllegalArgumentException("Kontakt fehlt");
        String cleaned = alias == null ? "" : alias.trim();
        // At most 48 UTF-16 chars after trimming, the same limit ProfilePreview applies to peer
        // aliases. An empty alias makes callDisplayName fall back to the profile alias or the
        // public ID.
        if (cleaned.length() > 48) throw new IllegalArgumentException("Der Alias darf höchstens 48 Zeichen haben");
        saveContact(new Contact(contact.accountId, contact.cipherNoteId, contact.identityKey, contact.verified,
                cleaned, contact.profileAlias, contact.profileIcon, contact.profilePhoto, contact.trustRevoked,
                contact.pendingRemoval, contact.pendingRemovalCommandId));
    }

    /**
     * Counts pending-inbox entries per sender that is neither a contact nor blocked. One corrupt
     * entry aborts the whole listing with IllegalStateException instead of being skipped.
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
        // The result is sorted by sender account ID, so the LinkedHashMap's insertion order does
        // not affect it.
        requests.sort(Comparator.comparing(r -> r.senderAccountId));
        return requests;
    }

    /**
     * Marks the sender as blocked, deletes its cached preview and every buffered entry from it,
     * all under the instance lock.
     */
    public synchronized void blockUnknownSender(String senderAccountId) {
        if (senderAccountId == null || !senderAccountId.matches("[0-9a-fA-F-]{36}")) {
            throw new IllegalArgumentException("Ungültiger Absender");
        }
        // The marker is written first, so receive passes that start after this call acknowledge
        // the sender's messages without storing them.
        records.put(BLOCKED_SENDERS, senderAccountId, new byte[]{1});
        records.delete(PROFILE_PREVIEWS, senderAccountId);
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
        // Stricter than the 36-character check used elsewhere: the 8-4-4-4-12 UUID layout is
        // required, with version digit 1 to 8 and variant digit 8, 9, a or b, in either case.
        if (senderAccountId == null || !senderAccountId.matches(
                "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")) {
            throw new IllegalArgumentException("Ungültiger Absender");
        }
        // Only these four category strings are forwarded. Anything else, including null, is
        // refused before any network call.
        if (!"spam".equals(category) && !"harassment".equals(category)
                && !"fraud".equals(category) && !"other".equals(category)) {
            throw new IllegalArgumentException("Ungültiger Meldegrund");
        }
        // Only the sender's account ID and the category are passed along with the access token.
        relay.reportAccount(accessToken, senderAccountId, category);
    }

    private boolean isBlocked(String senderAccountId) {
        return records.get(BLOCKED_SENDERS, senderAccountId) != null;
    }

    /**
     * The keys of the blocked-senders namespace, in the order the store lists them.
     */
    public List<String> blockedSenderIds() { return new ArrayList<>(records.list(BLOCKED_SENDERS).keySet()); }

    /**
     * Makes one relay lookup per sender. Any failure leaves the label as Absender plus the first
     * eight characters of the account ID, so a failed lookup never aborts the list.
     */
    public List<String> blockedSenderLabels(List<String> senderIds) {
        List<String> labels = new ArrayList<>();
        for (String sender : senderIds) {
            String label = "Absender " + sender.substring(0, Math.min(8, sender.length()));
            try { label = relay.lookupAccount(sender).getString("cipherNoteId"); } catch (Exception ignored) {}
            labels.add(label);
        }
        return labels;
    }

    /**
     * Removing the marker does not bring back buffered messages deleted when the sender was
     * blocked.
     */
    public void unblockSender(String senderAccountId) { records.delete(BLOCKED_SENDERS, senderAccountId); }

    /**
     * Removes this device's push token at the relay. Errors propagate to the caller.
     */
    public void unregisterPush() throws IOException, JSONException {
        relay.unregisterPushToken(accessToken);
    }

    /** Löscht das Server-Konto; eine abgelaufene Anmeldung (401) gilt als erledigt. */
    void deleteServerAccount() throws IOException, JSONException {
        // Any other relay status, and any other IOException or JSONException, still propagates to
        // the caller.
        try { relay.deleteAccount(accessToken); }
        catch (RelayApiClient.RelayException e) {
            if (e.statusCode != 401) throw e;
        }
    }

    /** Kontaktname plus kurze Zusammenfassung der letzten eingehenden Nachricht. */
    String[] describeLatestIncoming(String contactId) {
        // Returns null only for an unknown contact. The name follows callDisplayName: local alias,
        // then profile alias, then public ID.
        Contact contact = getContact(contactId);
        if (contact == null) return null;
        String name = callDisplayName(contactId);
        // Passing the full count as hiddenFromEnd makes messagesWindow start at offset 0; up to 20
        // rows are then read. The loop walks them backwards and the first incoming row wins.
        List<ChatMessage> latest = messagesWindow(contactId, messageCount(contactId), 20);
        for (int i = latest.size() - 1; i >= 0; i--) {
            ChatMessage m = latest.get(i);
            if (m.outgoing) continue;
            // Text and sticker bodies are cut to 120 chars plus an ellipsis, so a 130-char text
            // shows its first 120. Other kinds map to fixed labels, and any other kind, including
            // deleted tombstones, falls through to Neue Nachricht.
            String summary = "text".equals(m.kind) || "sticker".equals(m.kind)
                    ? (m.body.length() > 120 ? m.body.substring(0, 120) + "…" : m.body)
                    : "image".equals(m.kind) ? "Foto"
                    : "audio".equals(m.kind) ? "Sprachnachricht"
                    : "file".equals(m.kind) ? "Datei"
                    : "location".equals(m.kind) ? "Standort"
                    : "oncetext".equals(m.kind) ? "Einmal-Nachricht" : "Neue Nachricht";
            return new String[]{name, summary};
        }
        // Also returned when the window holds only outgoing messages or no rows at all.
        return new String[]{name, "Neue Nachricht"};
    }

    /**
     * Contacts pending removal are hidden, while revoked ones stay listed. The result is sorted by
     * public ID, and one corrupt record throws instead of being skipped.
     */
    public List<Contact> contacts() {
        List<Contact> result = new ArrayList<>();
        for (byte[] stored : records.list(CONTACTS).values()) {
            try {
                Contact contact = Contact.fromJson(new JSONObject(new String(stored, StandardCharsets.UTF_8)));
                if (!contact.pendingRemoval) result.add(contact);
            } catch (JSONException e) {
                throw new IllegalStateException("Gespeicherter Kontakt ist beschädigt", e);
            }
        }
        result.sort(Comparator.comparing(contact -> contact.cipherNoteId));
        return result;
    }

    /**
     * Both sides get the same code because the two parts are sorted by account ID before hashing.
     * Each field is prefixed with its length as a 4-byte big-endian int, so bytes cannot shift
     * between account ID and key without changing the hash.
     */
    public String verificationCode(Contact contact) throws GeneralSecurityException {
        // The own key comes from the local identity key pair, and the peer's from the pinned
        // contact record rather than the Signal identity store.
        byte[] own = signalStore.localIdentityKeyPair().getPublicKey().serialize();
        List<IdentityPart> parts = new ArrayList<>();
        parts.add(new IdentityPart(accountId, own));
        parts.add(new IdentityPart(contact.accountId, contact.identityKey));
        // Sorting by accountId puts the lexicographically smaller account ID first on both
        // devices.
        parts.sort(Comparator.comparing(part -> part.accountId));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (IdentityPart part : parts) {
            byte[] id = part.accountId.getBytes(StandardCharsets.UTF_8);
            // E.g. an account ID of 36 UTF-8 bytes is preceded by 00 00 00 24.
            digest.update(ByteBuffer.allocate(4).putInt(id.length).array());
            digest.update(id);
            digest.update(ByteBuffer.allocate(4).putInt(part.key.length).array());
            digest.update(part.key);
        }
        StringBuilder hex = new StringBuilder(64);
        // The 32-byte SHA-256 digest becomes 64 upper-case hex digits. Masking with 0xFF keeps
        // bytes above 127 from printing as negative values.
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        // Inserts a space after every four digits except at the end, giving sixteen groups with
        // fifteen spaces, e.g. A1B2 C3D4 … up to the last group.
        return hex.toString().replaceAll("(.{4})(?!$)", "$1 ");
    }

    /**
     * True while a key-change marker exists. Only confirmContact removes it, so sending stays
     * blocked until the user confirms the new safety code.
     */
    public boolean hasContactIdentityChanged(Contact contact) {
        return contact != null && records.get(CONTACT_KEY_CHANGES, contact.accountId) != null;
    }

    /**
     * Dropping the cached identity check forces the next send to look the contact up again. The
     * wall-clock time of the change is stored as decimal text.
     */
    private void markContactIdentityChanged(String peerId) {
        identityCheckedAt.remove(peerId);
        records.put(CONTACT_KEY_CHANGES, peerId, Long.toString(System.currentTimeMillis())
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Refuses revoked or removal-pending contacts. Otherwise pins the contact's current key in the
     * Signal identity store, removes the key-change marker and saves the contact as verified.
     */
    public void confirmContact(Contact contact) throws InvalidKeyException {
        if (contact.trustRevoked || contact.pendingRemoval) {
            throw new SecurityException("Dieser Kontakt wurde als nicht vertrauenswürdig markiert");
        }
        // Pinning the key here means later libsignal sessions with this address check against the
        // confirmed key.
        signalStore.saveIdentity(new SignalProtocolAddress(contact.accountId, DEVICE_ID),
                new IdentityKey(contact.identityKey));
        records.delete(CONTACT_KEY_CHANGES, contact.accountId);
        // The revoked and removal fields are written as cleared, though the check above already
        // guarantees they were false.
        saveContact(new Contact(contact.accountId, contact.cipherNoteId, contact.identityKey, true,
                contact.alias, contact.profileAlias, contact.profileIcon, contact.profilePhoto,
                false, false, ""));
    }

    /**
     * Plain text without a quote. The lock is reentrant, so the overload's own synchronized block
     * is entered again without blocking.
     */
    public synchronized void sendText(Contact contact, String text) throws Exception {
        sendText(contact, text, null);
    }

    /** Sends an encrypted text message, optionally as a reply. */
    public void sendText(Contact contact, String text,
                              @androidx.annotation.Nullable ChatMessage quotedMessage) throws Exception {
        synchronized (this) {
        // A text may not be blank and may hold at most 20,000 UTF-16 chars. The untrimmed text is
        // what gets sent and stored.
        if (text == null || text.trim().isEmpty() || text.length() > 20_000) throw new IllegalArgumentException("Nachricht ist leer oder zu lang");
        JSONObject content = new JSONObject().put("kind", "text").put("text", text);
        // Runs before sendContent, so replyTo sits inside the encrypted envelope and is copied
        // into the outbox entry and the history row.
        addReplyReference(content, contact, quotedMessage);
        // The history row's body is the raw text, while the envelope JSON with kind and replyTo is
        // what gets encrypted.
        sendContent(contact, content, "text", text, null);
        }
    }

    /**
     * Like sendText, but does not flush the outbox right away.
     */
    public synchronized void queueText(Contact contact, String text,
            @androidx.annotation.Nullable ChatMessage quotedMessage) throws Exception {
        // The flag lasts only for this call. Because sendText's synchronized block is reentrant on
        // the same monitor, it sees the flag set and leaves the message queued.
        deferOutboxFlush = true;
        try { sendText(contact, text, quotedMessage); }
        finally { deferOutboxFlush = false; }
    }

    /** Explicitly attempts the already persisted encrypted outbox. */
    public synchronized void flushOutboxNow() {
        // Failures never reach the caller. Retryable ones (I/O, 408, 425, 429, 5xx) schedule a
        // background retry; others only leave the per-message failed status written by
        // flushOutbox.
        try { flushOutbox(); }
        catch (Exception e) { if (isRetryableOutboxFailure(e)) CipherNotePush.scheduleOutboxRetry(appContext); }
    }

    /**
     * The quote must belong to the same chat. The receipt ID is preferred because the peer knows
     * the message under it, with the local record ID as fallback; either must be UUID-shaped and
     * the kind a user message kind.
     */
    private void addReplyReference(JSONObject content, Contact contact,
                                   @androidx.annotation.Nullable ChatMessage quotedMessage) throws JSONException {
        // No quote means no replyTo field at all, not an empty one.
        if (quotedMessage == null) return;
        if (contact == null || !contact.accountId.equals(quotedMessage.peerId)) {
            throw new SecurityException("Antwort gehört zu einem anderen Chat");
        }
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
        // This account's own reaction is stored under the reserved key _self, and the peer's under
        // its account ID, so a message keeps at most one reaction per side.
        synchronized (this) {
        if (contact == null || message == null || !contact.accountId.equals(message.peerId)) {
            throw new SecurityException("Reaktion gehört zu einem anderen Chat");
        }
        // The peer's copy is addressed by receipt ID when the row has one, otherwise by the local
        // record ID.
        String target = isMessageId(message.receiptId) ? message.receiptId : message.recordId;
        if (!isMessageId(target)) throw new IllegalArgumentException("Nachricht kann nicht referenziert werden");
        String selected = emoji == null ? "" : emoji;
        // An empty or null emoji means remove the reaction. Any other value must pass
        // isEmojiReaction.
        if (!selected.isEmpty() && !isEmojiReaction(selected)) {
            throw new IllegalArgumentException("Diese Reaktion wird nicht unterstützt");
        }
        // The stored row is read again so the latest reactions are updated rather than the
        // caller's snapshot.
        JSONObject row = findMessageByReceiptId(contact.accountId, target);
        if (row == null) throw new IllegalStateException("Nachricht wurde nicht mehr gefunden");
        // _recordId is a helper field added by findMessageByReceiptId. It names the storage key
        // and is removed before the row is written back.
        String recordId = row.optString("_recordId", message.recordId);
        row.remove("_recordId");
        JSONObject reactions = row.optJSONObject("reactions");
        if (reactions == null) reactions = new JSONObject();
        // Sending the same emoji again toggles it off: if _self already holds that emoji, selected
        // becomes empty, the key is removed, and an empty emoji is sent, which the peer treats as
        // removal.
        if (selected.equals(reactions.optString("_self", ""))) selected = "";
        if (selected.isEmpty()) reactions.remove("_self"); else reactions.put("_self", selected);
        row.put("reactions", reactions);
        putChatMessage(recordId, row);
        // The local change is saved first. The control goes out as a receipt kind, so it creates
        // no chat row and gets no _cnReceiptId of its own.
        sendContent(contact, new JSONObject().put("kind", "receipt").put("cnControl", "reaction")
                .put("targetReceiptId", target).put("emoji", selected), "receipt", "", null);
        }
    }

    /**
     * Only outgoing, not deleted text rows younger than 24 hours with fewer than 10 edits can be
     * edited. The control is queued before the local row changes.
     */
    public synchronized boolean editTextMessage(Contact contact, ChatMessage message, String body) throws Exception {
        if (contact == null || message == null || !contact.accountId.equals(message.peerId)) {
            throw new SecurityException("Nachricht gehört zu einem anderen Chat");
        }
        String replacement = body == null ? "" : body.trim();
        if (replacement.isEmpty() || replacement.length() > 20_000) {
            throw new IllegalArgumentException("Nachricht ist leer oder zu lang");
        }
        // The peer's copy is addressed by receipt ID when the row has one, otherwise by the local
        // record ID.
        String targetReceiptId = isMessageId(message.receiptId) ? message.receiptId : message.recordId;
        JSONObject original = findMessageByReceiptId(contact.accountId, targetReceiptId);
        if (original == null || !original.optBoolean("outgoing")
                || !"text".equals(original.optString("kind"))) {
            throw new SecurityException("Nur eigene Textnachrichten können bearbeitet werden");
        }
        long createdAt = original.optLong("createdAt", 0L);
        // E.g. a message created 23 hours ago with editCount 9 can be edited once more, giving
        // editCount 10, after which further edits are refused.
        int editCount = original.optInt("editCount", 0);
        if (createdAt <= 0L || System.currentTimeMillis() - createdAt > MESSAGE_ACTION_WINDOW_MS
                || editCount >= MAX_MESSAGE_EDITS || original.optBoolean("deletedForEveryone")) {
            throw new IllegalStateException("Diese Nachricht kann nicht mehr bearbeitet werden");
        }
        String recordId = original.optString("_recordId", message.recordId);
        original.remove("_recordId");
        // Returns true once the control is handed to sendContent, which covers both a direct send
        // and an entry left queued after a failed flush.
        boolean delivered = sendControlUpdate(contact, new JSONObject()
                .put("kind", "receipt")
                .put("cnControl", "edit")
                .put("targetReceiptId", targetReceiptId)
                .put("text", replacement));
        // The local row is updated even when delivery is only queued, so the sender sees the new
        // text at once. persistOutgoingMessage keeps an edited body when the queued original later
        // reaches sent.
        original.put("body", replacement).put("edited", true).put("editCount", editCount + 1)
                .put("lastEditedAt", System.currentTimeMillis());
        putChatMessage(recordId, original);
        return delivered;
    }

    /**
     * Any outgoing user message kind younger than 24 hours and not yet deleted can be deleted for
     * both sides. The control is queued first.
     */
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
        if (createdAt <= 0L || System.currentTimeMillis() - createdAt > MESSAGE_ACTION_WINDOW_MS
                || original.optBoolean("deletedForEveryone")) {
            throw new IllegalStateException("Diese Nachricht kann nicht mehr für alle gelöscht werden");
        }
        String recordId = original.optString("_recordId", message.recordId);
        original.remove("_recordId");
        // Same hand-over rule as editing: a control left queued in the outbox still counts as
        // done.
        boolean delivered = sendControlUpdate(contact, new JSONObject()
                .put("kind", "receipt")
                .put("cnControl", "delete")
                .put("targetReceiptId", targetReceiptId));
        // The tombstone keeps its key, createdAt and receipt ID, but drops the attachment bytes,
        // empties the body and sets kind to deleted.
        replaceWithDeletedTombstone(recordId, original);
        return delivered;
    }

    /**
     * A fresh command ID tags the content, so after a failure the outbox can be searched for it.
     * If it is there, the failure came after queueing and false is returned; otherwise the
     * exception propagates.
     */
    private boolean sendControlUpdate(Contact contact, JSONObject content) throws Exception {
        String commandId = UUID.randomUUID().toString();
        content.put("controlCommandId", commandId);
        try {
            sendContent(contact, content, "receipt", "", null);
            return true;
        } catch (Exception sendFailure) {
            // A short relay outage is not a reason to fail a local edit/delete
            // once the command is queued in the outbox.
            if (!hasQueuedControlCommand(commandId)) throw sendFailure;
            // sendEncryptedContent already catches flush failures, so this branch is reached only
            // when the exception came after the command was written.
            return false;
        }
    }

    /**
     * Deletes this peer's outbox entries with the given control name. The entries are copied
     * first, so deletions do not disturb the loop; one unreadable entry aborts with
     * IllegalStateException.
     */
    private void removeQueuedControlCommands(String contactAccountId, String controlName) {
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

    /**
     * Linear scan of the outbox for an entry carrying this command ID.
     */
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

    /**
     * Scans every stored message of every chat, so the cost grows with total history. The returned
     * copy carries its storage key under _recordId, which callers must remove before saving.
     */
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

    /**
     * Accepts at most 48 UTF-16 units made of symbols plus joiners, variation selectors and
     * combining marks, and needs at least one symbol. A thumbs-up with a skin-tone modifier passes
     * as two symbols, ok fails on letters, and a lone zero-width joiner fails for lack of a
     * symbol.
     */
    private static boolean isEmojiReaction(String value) {
        if (value == null || value.isEmpty() || value.length() > 48) return false;
        boolean hasVisibleEmoji = false;
        for (int index = 0; index < value.length();) {
            int codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint);
            // Any letter, digit or whitespace rejects the whole string, so keycap sequences built
            // on a digit are refused.
            if (Character.isWhitespace(codePoint) || Character.isLetterOrDigit(codePoint)) return false;
            int type = Character.getType(codePoint);
            if (type == Character.OTHER_SYMBOL || type == Character.MODIFIER_SYMBOL) hasVisibleEmoji = true;
            else if (type != Character.FORMAT && type != Character.NON_SPACING_MARK
                    && type != Character.ENCLOSING_MARK
                    && type != Character.COMBINING_SPACING_MARK) return false;
        }
        // False for strings made only of format or combining characters.
        return hasVisibleEmoji;
    }

    /**
     * Skips the relay lookup when the contact was checked less than three minutes ago.
     * elapsedRealtime is used so changes to the wall clock cannot stretch or shrink that window.
     */
    private void requireRecentContactIdentity(Contact contact) throws Exception {
        if (contact == null) throw new SecurityException("Kontakt fehlt");
        // A missing entry means never checked, or invalidated by a key change or a failed lookup.
        Long checkedAt = identityCheckedAt.get(contact.accountId);
        if (checkedAt != null
                && SystemClock.elapsedRealtime() - checkedAt < IDENTITY_CHECK_INTERVAL_MS) return;
        requireCurrentContactIdentity(contact);
    }

    // Looks the contact up at the relay again, ignoring the cached check above.
    private void requireCurrentContactIdentity(Contact contact) throws Exception {
        if (contact == null) throw new SecurityException("Kontakt fehlt");
        // The cache entry is removed first, so a failed lookup leaves the contact unchecked and
        // the next call tries again.
        identityCheckedAt.remove(contact.accountId);
        JSONObject lookup = relay.lookupUser(contact.cipherNoteId);
        byte[] latestIdentity = android.util.Base64.decode(
                lookup.getString("identityPublicKey"), android.util.Base64.DEFAULT);
        // The account check fails before the key comparison, so a public ID that now points to
        // another account throws without touching sessions.
        if (!contact.accountId.equals(lookup.getString("accountId"))) {
            throw new SecurityException("Diese CipherNote-ID verweist inzwischen auf ein anderes Konto; Kontakt bitte neu prüfen");
        }
        // On a key mismatch, sessions are deleted, the change is flagged and the new key is stored
        // unverified before throwing. The UI can then show the new safety code while sending stays
        // blocked.
        if (!java.security.MessageDigest.isEqual(latestIdentity, contact.identityKey)) {
            signalStore.deleteAllSessions(contact.accountId);
            markContactIdentityChanged(contact.accountId);
            saveContact(new Contact(contact.accountId, contact.cipherNoteId, latestIdentity, false,
                    contact.alias, contact.profileAlias, contact.profileIcon, contact.profilePhoto,
                    contact.trustRevoked, contact.pendingRemoval, contact.pendingRemovalCommandId));
            throw new SecurityException("Identitätsschlüssel hat sich geändert; Sicherheitscode erneut prüfen");
        }
        // Only a successful lookup refreshes the cache time.
        identityCheckedAt.put(contact.accountId, SystemClock.elapsedRealtime());
    }

    // Sending needs a trusted contact whose identity key has not changed.
    private void requireContactCanSend(Contact contact) throws Exception {
        // Network trouble is tolerated: a plain IOException or a retryable relay status lets the
        // send go on with the stored key. A final relay status such as 404, and any
        // SecurityException, still abort.
        try {
            requireRecentContactIdentity(contact);
        } catch (java.io.IOException offline) {
            // An unreachable relay does not block sending; a non-retryable
            // relay answer does.
            if (offline instanceof RelayApiClient.RelayException && !isRetryableOutboxFailure(offline)) {
                throw offline;
            }
        }
        // The stored contact is read again instead of the caller's object, since
        // requireCurrentContactIdentity may just have rewritten it.
        Contact localContact = getContact(contact.accountId);
        if (localContact == null || localContact.trustRevoked || localContact.pendingRemoval) {
            throw new SecurityException("Dieser Kontakt ist als nicht vertrauenswürdig markiert");
        }
        // Checked against storage because a key change found during an earlier send leaves its
        // marker even when this lookup was skipped or failed.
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

    /**
     * The contact check runs under the lock, while validation and AES-GCM encryption run without
     * it, so a large image does not block other calls. The plaintext copy is kept locally for
     * display, and only the sealed copy, nonce followed by ciphertext and tag, is queued for
     * upload.
     */
    public void sendImage(Contact contact, byte[] imageBytes, String mimeType, String fileName,
            boolean viewOnce, ChatMessage quotedMessage) throws Exception {
        synchronized (this) {
            requireContactCanSend(contact);
        }
        // Between 1 byte and 9,437,184 bytes of raw image data.
        if (imageBytes == null || imageBytes.length < 1 || imageBytes.length > MAX_IMAGE_BYTES) {
            throw new IllegalArgumentException("Bild muss kleiner als 9 MiB sein");
        }
        // Only the image header is decoded, to bound the pixel count.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Decoding only the header bounds the pixel count without allocating a bitmap.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bounds);
        // The 40-megapixel cap lets 8000 × 5000 = 40,000,000 pass, while 8001 × 5000 fails. An
        // undecodable header leaves non-positive bounds and is rejected.
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || (long) bounds.outWidth * bounds.outHeight > 40_000_000L) {
            throw new IllegalArgumentException("Bildformat oder Bildabmessungen werden nicht unterstützt");
        }
        // Sending checks only the caller's MIME string. The receiver also compares it with the
        // decoder's outMimeType and refuses a mismatch.
        if (!"image/jpeg".equals(mimeType) && !"image/png".equals(mimeType) && !"image/webp".equals(mimeType)) {
            throw new IllegalArgumentException("Nur JPEG, PNG und WebP sind erlaubt");
        }
        // A fresh 256-bit key and 96-bit nonce for each attachment. The key travels only inside
        // the Signal-encrypted content; the relay receives the sealed bytes alone.
        byte[] contentKey = new byte[32]; random.nextBytes(contentKey);
        byte[] nonce = new byte[12]; random.nextBytes(nonce);
        // The random attachment ID is also the relay upload ID and the key of the local plaintext
        // copy.
        String attachmentId = java.util.UUID.randomUUID().toString();
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(contentKey, "AES"),
                new javax.crypto.spec.GCMParameterSpec(128, nonce));
        // doFinal appends the 16-byte tag, so the upload is 12 + size + 16 bytes; a 1,000-byte
        // image uploads as 1,028 bytes.
        byte[] encrypted = cipher.doFinal(imageBytes);
        java.io.ByteArrayOutputStream upload = new java.io.ByteArrayOutputStream(nonce.length + encrypted.length);
        upload.write(nonce); upload.write(encrypted);
        JSONObject content = new JSONObject()
                .put("kind", "image").put("attachmentId", attachmentId)
                .put("key", android.util.Base64.encodeToString(contentKey, android.util.Base64.NO_WRAP))
                .put("mimeType", mimeType)
                .put("fileName", fileName == null ? "Bild" : fileName.substring(0, Math.min(fileName.length(), 100)))
                .put("size", imageBytes.length);
        // viewOnce is written into the content for the receiver and passed on as
        // attachmentViewOnce for the upload.
        if (viewOnce) content.put("viewOnce", true);
        // The quote check runs before anything is stored, so a mismatched quote leaves no local
        // copy behind.
        addReplyReference(content, contact, quotedMessage);
        synchronized (this) {
            // The plaintext copy is written under the same lock as the queueing that follows.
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
        // As for images, the contact check locks separately from encryption so other calls can run
        // in between.
        synchronized (this) {
            requireContactCanSend(contact);
        }
        // At least 128 bytes and at most 8 MiB; the receiver enforces the same bounds.
        if (audioBytes == null || audioBytes.length < 128 || audioBytes.length > MAX_AUDIO_BYTES) {
            throw new IllegalArgumentException("Sprachnachricht ist leer oder größer als 8 MiB");
        }
        // Between 500 ms and 240,000 ms, the same bounds the receiver and restoreAttachment check.
        if (durationMillis < 500 || durationMillis > MAX_AUDIO_DURATION_MS) {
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
        // The MIME type is fixed to audio/mp4, the only type the receiver accepts for audio.
        JSONObject content = new JSONObject().put("kind", "audio")
                .put("attachmentId", attachmentId).put("key", Base64.encodeToString(contentKey, Base64.NO_WRAP))
                .put("mimeType", "audio/mp4").put("size", audioBytes.length).put("durationMs", durationMillis);
        if (viewOnce) content.put("viewOnce", true);
        addReplyReference(content, contact, quotedMessage);
        synchronized (this) {
            // The plaintext is kept locally under the attachment ID so the sender can play its own
            // note.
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
        // Between 1 byte and 41,943,040 bytes of file data.
        if (fileBytes == null || fileBytes.length < 1 || fileBytes.length > MAX_FILE_BYTES) {
            throw new IllegalArgumentException("Datei muss zwischen 1 Byte und 40 MB groß sein");
        }
        // A MIME type that is not a plain type/subtype token, or is longer than 127 chars, falls
        // back to application/octet-stream instead of being refused. E.g. ' Text/Plain ' becomes
        // text/plain, while text/plain; charset=utf-8 falls back because ';' and spaces are not
        // allowed.
        String normalizedMime = mimeType == null ? "application/octet-stream"
                : mimeType.trim().toLowerCase(Locale.ROOT);
        if (!normalizedMime.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+")
                || normalizedMime.length() > 127) normalizedMime = "application/octet-stream";
        // Only the sanitized name is sent, and the receiver sanitizes it again.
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
            // Files are never view-once. The relay lifetime of the upload follows the chat's
            // retention setting.
            sendContentWithAttachment(contact, content, "file",
                    content.toString(), attachmentId, upload.toByteArray(), false);
        }
    }

    /**
     * Keeps only the last path segment after turning backslashes into slashes, drops control
     * chars, stops after 120 kept chars and trims. An empty result, '.' or '..' becomes Datei;
     * e.g. C:\docs\..\a.pdf gives a.pdf, and ../.. gives Datei.
     */
    private static String sanitizeFileName(String value) {
        String candidate = value == null ? "Datei" : value.replace('\\', '/');
        int separator = candidate.lastIndexOf('/');
        if (separator >= 0) candidate = candidate.substring(separator + 1);
        StringBuilder safe = new StringBuilder();
        // The 120-char limit counts kept characters before trimming, so trailing spaces can
        // shorten the result further.
        for (int index = 0; index < candidate.length() && safe.length() < 120; index++) {
            char character = candidate.charAt(index);
            if (!Character.isISOControl(character) && character != '/' && character != '\\') {
                safe.append(character);
            }
        }
        String result = safe.toString().trim();
        return result.isEmpty() || ".".equals(result) || "..".equals(result) ? "Datei" : result;
    }

    /**
     * Takes the instance lock and then the shared local-data lock, the same order as the send
     * path. Returns 0 without any network call once the device's local history has expired.
     */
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
        // Same expiry guard as receivePending, then a receive with network side effects deferred.
        synchronized (de.obnevio.privatmessenger.DeviceCheckinService.localDataLock()) {
            if (de.obnevio.privatmessenger.DeviceCheckinService.isExpired(records)) return 0;
            // Both flags are reset in finally, so a failed receive does not leave later sends
            // unflushed.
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
        // The list is copied and cleared first, so an acknowledgement that fails is not kept. If
        // the relay lists that message again, the duplicate check in the receive loop acknowledges
        // it then.
        java.util.List<String> ackIds = new java.util.ArrayList<>(deferredAcks);
        deferredAcks.clear();
        for (String ackId : ackIds) {
            try { relay.acknowledgeMessage(accessToken, ackId); } catch (Exception ignored) {}
        }
        // Wipe acknowledgements and finalizations deferred by the display pass are retried here.
        // Their stored entries stay until they succeed.
        try { flushPendingContactWipeAcks(); flushPendingContactWipeFinalizations(); }
        catch (Exception ignored) {}
        // Buffered messages are retried when their count changed or after a minute.
        try {
            int pending = records.count("pending-inbox");
            long now = SystemClock.elapsedRealtime();
            // E.g. with 3 buffered entries and lastBufferedCount 3, a run 30 s after the last one
            // is skipped, but a run 61 s after it, or after a fourth entry arrives, goes ahead.
            if (pending > 0 && (pending != lastBufferedCount
                    || now - lastBufferedRunAt > 60_000L)) {
                lastBufferedRunAt = now;
                // A positive result sets the flag that takeBufferedProcessedLate reports, so the
                // UI can refresh for messages stored after the display pass.
                if (processBufferedMessages() > 0) bufferedProcessedLate.set(true);
                // Counted after processing, so entries still in backoff do not trigger another run
                // until the minute has passed or the count changes.
                lastBufferedCount = records.count("pending-inbox");
            }
        } catch (Exception ignored) {}
        // flushOutboxNow catches its own errors, so this method never throws.
        flushOutboxNow();
    }

    public boolean takeBufferedProcessedLate() {
        // The flag is read and cleared in one step, so each late processing is reported once.
        return bufferedProcessedLate.getAndSet(false);
    }

    /**
     * While display receiving defers network work, IDs are collected for completeDeferredReceive
     * instead of being acknowledged at once.
     */
    private void acknowledgeReceived(String messageId) throws Exception {
        if (deferReceiveNetwork) deferredAcks.add(messageId);
        else relay.acknowledgeMessage(accessToken, messageId);
    }

    private int receivePendingWhileHistoryAvailable() throws Exception {
        // Outbox and wipe work run before listing, so queued messages and revocation replies go
        // out even when the receive itself fails later.
        if (!deferReceiveNetwork) {
            flushOutbox();
            flushPendingContactWipeAcks();
            flushPendingContactWipeFinalizations();
        }
        // handled counts every message handled here, including duplicates, blocked senders and
        // buffered ones, but not typing content.
        int handled = deferReceiveNetwork ? 0 : processBufferedMessages();
        // listMessages is called with "0" on every pass. Items already stored or buffered are
        // recognized by ID below and only acknowledged again.
        JSONArray messages = relay.listMessages(accessToken, "0").optJSONArray("messages");
        // Tracked locally to avoid a recount per item, and incremented for each entry this loop
        // buffers.
        int pendingCount = records.count("pending-inbox");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject item = messages.getJSONObject(i);
            String messageId = item.getString("messageId");
            // Incoming rows are keyed by relay message ID, so an existing row means this message
            // was stored by an earlier pass.
            if (chatMessageBytes(messageId) != null) {
                // Already stored: only acknowledge again.
                acknowledgeReceived(messageId);
                handled++;
                continue;
            }
            if (records.get("pending-inbox", messageId) != null) {
                // Already buffered: only acknowledge again.
                acknowledgeReceived(messageId);
                handled++;
                continue;
            }
            String sender = item.getString("senderId");
            // Checked after the duplicate tests, so earlier copies are still acknowledged the same
            // way.
            if (isBlocked(sender)) {
                // Blocked senders are acknowledged without storing anything.
                acknowledgeReceived(messageId);
                handled++;
                continue;
            }
            Contact contact = getContact(sender);
            // Decoded outside the try, so the raw bytes are available for buffering if decryption
            // fails.
            byte[] ciphertext = Base64.decode(item.getString("ciphertext"), Base64.DEFAULT);
            try {
                // Reset before each item so a typing flag from the previous item is not counted
                // here.
                lastContentWasTyping = false;
                // Messages from unknown senders are first tried as profile
                // messages and otherwise buffered for a later retry.
                if (contact == null) {
                    boolean handledUnknownProfile;
                    try {
                        // A frame from an unknown sender is decrypted only to accept a typing
                        // indicator or a message carrying a profile preview. Any exception there
                        // counts as not handled, and the ciphertext is buffered instead.
                        handledUnknownProfile = tryReceiveUnknownProfileMessage(
                                messageId, sender, ciphertext, pendingCount);
                    } catch (Exception firstAttemptFailure) {
                        handledUnknownProfile = false;
                    }
                    // Handled unknown-sender frames may have added a buffered entry, so the count
                    // is read again from storage.
                    if (handledUnknownProfile) {
                        pendingCount = records.count("pending-inbox");
                        acknowledgeReceived(messageId);
                        if (!lastContentWasTyping) handled++;
                        continue;
                    }
                    // When the pending inbox is full, the loop stops without acknowledging, so
                    // this and the remaining messages stay on the relay for a later pass.
                    if (!storePendingMessage(messageId, sender, ciphertext, pendingCount)) break;
                    pendingCount++;
                    acknowledgeReceived(messageId);
                    handled++;
                    continue;
                }
                // Decrypts, stores and queues a delivered receipt. Failures are caught below and
                // buffered for retry.
                decryptAndStore(messageId, sender, ciphertext);
            } catch (Exception protocolOrStorageFailure) {
                // A failed decrypt or store keeps the ciphertext buffered with a retry time and a
                // placeholder row, and the relay copy is still acknowledged. Only when buffering
                // itself is refused does the original error end the pass, leaving this message
                // unacknowledged.
                if (!storePendingMessage(messageId, sender, ciphertext, pendingCount)) {
                    throw protocolOrStorageFailure;
                }
                pendingCount++;
                recordPendingFailure(messageId, sender, protocolOrStorageFailure);
            }
            acknowledgeReceived(messageId);
            // Typing content is acknowledged but not counted.
            if (!lastContentWasTyping) handled++;
            lastContentWasTyping = false;
        }
        // Receipts missed by earlier passes are swept here, at most every five minutes.
        flushPendingReceiptsThrottled();
        return handled;
    }

    /**
     * Marks unread incoming rows in the window as read and queues delivered and read receipts for
     * those with a remote receipt ID. Receipt failures are ignored; the next sweep picks up rows
     * whose readReceiptSent is still false.
     */
    public synchronized void markConversationRead(String accountId) {
        Contact contact = getContact(accountId);
        // The window starts at offset 0 because the full count is passed as hiddenFromEnd, and at
        // most 200 rows are considered.
        for (ChatMessage candidate : messagesWindow(accountId, messageCount(accountId), 200)) {
            if (candidate.outgoing || candidate.locallyRead) continue;
            // The stored row is read again because the ChatMessage snapshot may be stale.
            JSONObject message = readMessage(candidate.recordId);
            if (message == null || message.optBoolean("outgoing")
                    || message.optBoolean("locallyRead")
                    || "receipt".equals(message.optString("kind"))) continue;
            try { message.put("locallyRead", true); }
            catch (JSONException impossible) { throw new IllegalStateException("Gespeicherte Nachricht ist beschädigt", impossible); }
            putChatMessage(candidate.recordId, message);
            // Receipts are only sent for messages with a remote message ID.
            String receiptId = message.optString("receiptId", "");
            // Rows without a UUID receipt ID, such as placeholders and call logs, are marked read
            // locally but get no receipts.
            if (contact != null && isMessageId(receiptId)) {
                try {
                    // A delivered receipt is queued first, so the peer never sees read without
                    // delivered. queueReceipt skips either one if it was already sent.
                    if (!message.optBoolean("deliveredReceiptSent")) {
                        queueReceipt(contact, candidate.recordId, receiptId, "delivered");
                    }
                    queueReceipt(contact, candidate.recordId, receiptId, "read");
                }
                catch (Exception ignored) {}
            }
        }
        // Throttled, since queueReceipt has already attempted to send these receipts.
        flushPendingReceiptsThrottled();
    }

    // Receipt sweeps run at most once every five minutes.
    private void flushPendingReceiptsThrottled() {
        long now = SystemClock.elapsedRealtime();
        // A zero timestamp means no sweep has run yet, so the first call always runs.
        if (lastReceiptSweepAt != 0L && now - lastReceiptSweepAt < RECEIPT_SWEEP_INTERVAL_MS) {
            return;
        }
        lastReceiptSweepAt = now;
        flushPendingReceipts();
    }

    /**
     * Runs the full receipt sweep without the five-minute throttle.
     */
    public void refreshMessageReceipts() { flushPendingReceipts(); }
    /**
     * A peer's confirmation that it wiped this conversation after this device revoked it, keyed by
     * the revocation command ID. confirmContactWipeConfirmation finalizes it at the relay.
     */
    public static final class ContactWipeConfirmation {
        public final String commandId;
        public final String peerAccountId;

        ContactWipeConfirmation(String commandId, String peerAccountId) {
            this.commandId = commandId;
            this.peerAccountId = peerAccountId;
        }
    }

    /**
     * Opens the relay's event stream for this account. The caller owns the stream and must close
     * it.
     */
    public RelayApiClient.MessageEventStream openMessageEvents() throws IOException {
        return relay.openMessageEvents(accessToken);
    }

    /**
     * Marks a failure in the decryption stage, so recordPendingFailure can choose its stage label
     * and placeholder text. The original exception is kept as the cause.
     */
    private static final class SignalDecryptionException extends Exception {
        SignalDecryptionException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Marks a failure after decryption, while storing content or attachments. OutOfMemoryError is
     * wrapped here too.
     */
    private static final class ContentProcessingException extends Exception {
        ContentProcessingException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Unlike unknownRequests, blocked senders are not filtered out and unreadable entries are
     * skipped silently.
     */
    public int pendingVerificationCount() {
        int count = 0;
        for (byte[] bytes : records.list("pending-inbox").values()) {
            try {
                JSONObject object = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                if (getContact(object.optString("senderId", "")) == null) {
                    count++;
                }
            } catch (JSONException ignored) {
            }
        }
        return count;
    }

    /**
     * Number of messages refused because the pending inbox was full.
     */
    public int droppedPendingVerificationCount() {
        byte[] value = records.get("pending-inbox-meta", "dropped");
        if (value == null) {
            return 0;
        }
        // The counter is stored as a 4-byte big-endian int; any other length is treated as
        // corrupt.
        if (value.length != Integer.BYTES) {
            throw new IllegalStateException("Invalid pending inbox counter");
        }
        return ByteBuffer.wrap(value).getInt();
    }

    /**
     * Entries whose ID already exists as a chat row are dropped as done; entries in backoff or
     * from senders who are not contacts are skipped. Success removes the entry and its placeholder
     * row; failure updates the backoff.
     */
    private int processBufferedMessages() throws Exception {
        int processed = 0;
        List<Map.Entry<String, byte[]>> entries = new ArrayList<>(records.list("pending-inbox").entrySet());
        // Sorted by createdAt so older messages are stored first. Unparsable entries sort first
        // with time 0.
        entries.sort(java.util.Comparator.comparingLong(entry -> pendingTime(entry.getValue())));
        for (Map.Entry<String, byte[]> entry : entries) {
            // A row under the same ID means an earlier pass stored it, for example before the
            // buffered entry could be deleted.
            if (chatMessageBytes(entry.getKey()) != null) {
                records.delete("pending-inbox", entry.getKey());
                deleteChatMessage(receiveFailureId(entry.getKey()));
                processed++;
                continue;
            }
            JSONObject pending = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
            // retryAfter is wall-clock time set by recordPendingFailure.
            if (pending.optLong("retryAfter", 0) > System.currentTimeMillis()) {
                continue;
            }
            String senderId = pending.getString("senderId");
            // Unknown senders wait here until they are accepted as contacts.
            if (getContact(senderId) == null) {
                continue;
            }
            try {
                // Entries with plaintext come from unknown-sender profile messages that were
                // already decrypted once, so they skip decryption. Decrypting them again would
                // fail, since the ratchet step was already committed.
                if (pending.has("plaintext")) {
                    byte[] content = Base64.decode(pending.getString("plaintext"), Base64.DEFAULT);
                    JSONObject object = new JSONObject(new String(content, StandardCharsets.UTF_8));
                    storeDecryptedContent(entry.getKey(), senderId, object);
                } else {
                    byte[] ciphertext = Base64.decode(pending.getString("ciphertext"), Base64.DEFAULT);
                    decryptAndStore(entry.getKey(), senderId, ciphertext);
                }
            } catch (Exception e) {
                // Recorded directly on the parsed entry, which then gets a new backoff and stays
                // buffered.
                recordPendingFailure(entry.getKey(), senderId, pending, e);
                continue;
            }
            // Only reached after a successful store; the entry and its failure placeholder go
            // together.
            records.delete("pending-inbox", entry.getKey());
            deleteChatMessage(receiveFailureId(entry.getKey()));
            processed++;
        }
        return processed;
    }

    /**
     * Returns false without writing when the ID is already buffered or the cap of 200 entries is
     * reached. In the second case the dropped counter grows by one.
     */
    private boolean storePendingMessage(
            String relayMessageId,
            String senderId,
            byte[] ciphertext,
            int pendingCount
    ) throws JSONException {
        if (records.get("pending-inbox", relayMessageId) != null) {
            return false;
        }
        // Counts against the caller's pendingCount, which may run ahead of storage only by what
        // the loop itself buffered.
        if (pendingCount >= MAX_PENDING_VERIFICATION_MESSAGES) {
            int droppedCount = droppedPendingVerificationCount();
            // Saturates at Integer.MAX_VALUE instead of wrapping to a negative value.
            if (droppedCount < Integer.MAX_VALUE) {
                records.put(
                        "pending-inbox-meta",
                        "dropped",
                        ByteBuffer.allocate(Integer.BYTES).putInt(droppedCount + 1).array()
                );
            }
            return false;
        }
        // The ciphertext is kept as Base64 with the wall-clock arrival time, which orders later
        // retries.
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

    /**
     * Does nothing when the entry is not buffered, for example when storePendingMessage refused
     * it.
     */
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

    /**
     * Backoff doubles from 5 s per attempt and caps at one hour: attempt 1 waits 5 s, attempt 3
     * waits 20 s, attempt 10 waits 5000 << 9 = 2,560,000 ms, and attempt 11 would be 5,120,000 ms,
     * so the cap of 3,600,000 ms applies.
     */
    private void recordPendingFailure(
            String relayMessageId,
            String senderId,
            JSONObject pending,
            Exception exception
    ) throws JSONException {
        // The attempt count stops at 20, but retries continue at the one-hour cap.
        int attempts = Math.min(20, pending.optInt("attempts", 0) + 1);
        long delay = Math.min(
                3600000L,
                5000L << Math.min(10, attempts - 1)
        );
        // The stage comes from the wrapper type; any other exception counts as general processing.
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
        // Only one placeholder is created per relay message. It is removed when the entry succeeds
        // or when the sender's buffered messages are cleared.
        String failureId = receiveFailureId(relayMessageId);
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
        // Only the stage and the simple class name of the cause are logged, never an exception
        // message.
        Throwable cause = exception.getCause();
        Class<?> causeClass = cause == null ? exception.getClass() : cause.getClass();
        Log.w("CipherNote", "Incoming message processing failed at " + stage
                + " (" + causeClass.getSimpleName() + ")");
    }

    /**
     * Placeholder rows share the message database with real rows; the prefix keeps their keys
     * apart from relay message IDs.
     */
    private static String receiveFailureId(String relayMessageId) {
        return "receive-failure:" + relayMessageId;
    }

    /**
     * Unparsable entries give 0 and therefore sort first.
     */
    private long pendingTime(byte[] value) {
        try {
            return new JSONObject(new String(value, StandardCharsets.UTF_8))
                    .optLong("createdAt", 0);
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Decrypts a frame from a non-contact inside a transaction and keeps it only when it is a
     * text, image, audio or location message with a profile preview that matches the relay's
     * record for the sender. Every other path leaves the transaction unsuccessful, so finally
     * rolls it back and reloads the Signal store, undoing the ratchet step so the ciphertext can
     * be buffered and decrypted later.
     */
    private boolean tryReceiveUnknownProfileMessage(
            String relayMessageId,
            String senderId,
            byte[] envelope,
            int pendingCount
    ) throws Exception {
        // Fewer than 6 bytes cannot hold the 1-byte type, the 4-byte device ID and any ciphertext.
        if (pendingCount >= MAX_PENDING_VERIFICATION_MESSAGES
                || records.get("pending-inbox", relayMessageId) != null
                || envelope.length < 6) return false;
        ByteBuffer envelopeBuffer = ByteBuffer.wrap(envelope);
        // The mask keeps a type byte above 127 from reading as negative.
        int envelopeType = envelopeBuffer.get() & 0xFF;
        int remoteDeviceId = envelopeBuffer.getInt();
        // Envelope type 3 carries a PreKeySignalMessage, type 2 a SignalMessage; only device 1 is accepted.
        if (remoteDeviceId != DEVICE_ID
                || (envelopeType != CiphertextMessage.PREKEY_TYPE && envelopeType != CiphertextMessage.WHISPER_TYPE)) {
            return false;
        }
        // Everything after the 5-byte header is the serialized libsignal message.
        byte[] ciphertext = Arrays.copyOfRange(
                envelope,
                Integer.BYTES + 1,
                envelope.length
        );
        SignalProtocolAddress remoteAddress = new SignalProtocolAddress(
                senderId,
                remoteDeviceId
        );
        // The transaction covers both the session state written by decryption and the preview and
        // buffered entry written below.
        records.beginTransaction();
        boolean stored = false;
        try {
            // Decryption advances session state, which is kept only if the transaction commits.
            SessionCipher cipher = new SessionCipher(signalStore, remoteAddress);
            byte[] content = envelopeType == CiphertextMessage.PREKEY_TYPE
                    ? cipher.decrypt(new PreKeySignalMessage(ciphertext))
                    : cipher.decrypt(new SignalMessage(ciphertext));
            JSONObject object = new JSONObject(new String(content, StandardCharsets.UTF_8));
            // A typing indicator is reported as handled, so it is acknowledged without being
            // buffered.
            if (isTypingContent(object)) {
                lastContentWasTyping = true;
                return true;
            }
            if (!object.has("profilePreview")) return false;
            String kind = object.optString("kind", "");
            if (!Arrays.asList("text", "image", "audio", "location")
                    .contains(kind)) return false;
            ProfilePreview preview = ProfilePreview.fromJson(
                    object.getJSONObject("profilePreview")
            );
            // The relay's account record must match both the sender ID and the preview's public
            // ID.
            JSONObject account = relay.lookupAccount(senderId);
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
            // The identity the store holds for this address after decryption must equal the
            // relay's registered key, tying the preview to the account that actually encrypted it.
            IdentityKey identityKey = signalStore.getIdentity(remoteAddress);
            if (identityKey == null || !MessageDigest.isEqual(
                    identityKey.serialize(),
                    registeredIdentity
            )) {
                throw new InvalidPayloadException("Signal-Identität passt nicht zum registrierten Absender");
            }
            // The preview is cached for unknownRequests and later copied into the contact by
            // acceptUnknownSender.
            saveProfilePreview(senderId, preview);
            // The decrypted plaintext is buffered, so accepting the sender later stores it without
            // a second decryption.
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

    /**
     * Overwrites any earlier preview of the same sender.
     */
    private void saveProfilePreview(String accountId, ProfilePreview preview) throws JSONException {
        records.put(
                "profile-previews",
                accountId,
                preview.toJson().toString().getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * A stored preview that no longer parses or validates is deleted and treated as absent.
     */
    private ProfilePreview loadProfilePreview(String accountId) {
        byte[] bytes = records.get("profile-previews", accountId);
        if (bytes == null) return null;
        try {
            return ProfilePreview.fromJson(new JSONObject(
                    new String(bytes, StandardCharsets.UTF_8)
            ));
        } catch (JSONException | IllegalArgumentException invalid) {
            records.delete("profile-previews", accountId);
            return null;
        }
    }

    /**
     * Decryption and storing share one transaction, so a storage failure also rolls back the
     * ratchet step and the buffered ciphertext can be decrypted again on retry. Errors are wrapped
     * to record the failing stage.
     */
    private void decryptAndStore(String relayMessageId, String senderId, byte[] envelope)
            throws Exception {
        records.beginTransaction();
        JSONObject object;
        boolean committed = false;
        try {
            try {
                object = decryptContent(senderId, envelope);
            } catch (Exception exception) {
                // Any decryption error, including an unknown type or device, is reported as the
                // decryption stage.
                throw new SignalDecryptionException(exception);
            }
            try {
                storeContent(relayMessageId, senderId, object);
            } catch (Exception | OutOfMemoryError exception) {
                // OutOfMemoryError from attachment handling is wrapped as well, so an oversized
                // attachment becomes a retried failure instead of ending the receive pass.
                throw new ContentProcessingException(exception);
            }
            records.setTransactionSuccessful();
            committed = true;
        } finally {
            records.endTransaction();
            // Reloading discards session changes that the rollback removed from the records.
            if (!committed) {
                reloadSignalStore();
            }
        }
        // Only user message kinds add the sender to lastReceivedFrom, which takeReceivedSenders
        // hands out and clears.
        if (isMessageKind(object.optString("kind"))) {
            lastReceivedFrom.add(senderId);
        }
        lastContentWasTyping = isTypingContent(object);
        // Typing content gets no wipe flush and no delivered receipt.
        if (lastContentWasTyping) return;
        if (!deferReceiveNetwork) {
            // A contact_revoke just stored leaves a wipe acknowledgement, which is sent here at
            // once unless network work is deferred.
            flushPendingContactWipeAcks();
            flushPendingContactWipeFinalizations();
        }
        // Runs after the commit, so a failed receipt cannot roll back the stored message.
        queueDeliveredReceipt(relayMessageId, senderId, object);
    }

    /**
     * Queues a delivered receipt for the row just stored. The receipt uses the relay message ID as
     * storage key and names the sender's own _cnReceiptId; failures are left to the receipt sweep.
     */
    private void queueDeliveredReceipt(
            String relayMessageId,
            String senderId,
            JSONObject object
    ) {
        String kind = object.optString("kind");
        // Controls and call signals never get receipts.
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

    /**
     * Full scan of all stored rows. For each incoming non-receipt row with a receipt ID from a
     * known contact, a missing delivered receipt is queued first, then a read receipt if the row
     * is read.
     */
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
                // A failed delivered receipt skips the read receipt of that row until the next
                // sweep.
                if (!object.optBoolean("deliveredReceiptSent")) {
                    try {
                        queueReceipt(contact, entry.getKey(), receiptId, "delivered");
                    } catch (Exception sendFailure) {
                        continue;
                    }
                }
                // Read again because queueReceipt may have flushed the outbox and marked the row
                // since it was parsed.
                JSONObject current = readMessage(entry.getKey());
                if (current != null && current.optBoolean("locallyRead")
                        && !current.optBoolean("readReceiptSent")) {
                    try {
                        queueReceipt(contact, entry.getKey(), receiptId, "read");
                    } catch (Exception ignored) {
                    }
                }
            } catch (JSONException exception) {
                throw new IllegalStateException("Gespeicherte Nachricht ist beschädigt", exception);
            }
        }
    }

    /**
     * Skips a row that is gone, is outgoing, or already had this receipt sent. If the outbox
     * already holds one for the same row and status, it only flushes instead of queueing a
     * duplicate; that flush's errors propagate to the caller.
     */
    private void queueReceipt(
            Contact contact,
            String messageKey,
            String receiptId,
            String status
    ) throws Exception {
        if (!"delivered".equals(status) && !"read".equals(status)) return;
        JSONObject current = readMessage(messageKey);
        if (current == null || current.optBoolean("outgoing")
                || current.optBoolean("read".equals(status)
                ? "readReceiptSent" : "deliveredReceiptSent")) return;
        // Outbox entries link receipts to rows through receiptForMessageId and receiptStatus.
        for (byte[] bytes : records.list("outbox").values()) {
            JSONObject item = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (messageKey.equals(item.optString("receiptForMessageId"))
                    && status.equals(item.optString("receiptStatus"))) {
                flushOutbox();
                return;
            }
        }
        // The receipt names the sender's own receipt ID, which is the key of the sender's outgoing
        // row.
        JSONObject receipt = new JSONObject()
                .put("kind", "receipt")
                .put("receiptId", receiptId)
                .put("status", status);
        // Sent directly through sendEncryptedContent with a fresh client ID and the row key, so
        // flushOutbox can mark the row's receipt as sent after delivery.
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

    /**
     * Receipts name the sender's client message ID, which is also the storage key of outgoing
     * rows, so the row is read by that ID and must be outgoing, belong to this peer and carry the
     * same receiptId.
     */
    private void applyReceipt(String peerId, JSONObject receipt) throws JSONException {
        String receiptId = receipt.optString("receiptId", "");
        String status = receipt.optString("status", "");
        if (!isMessageId(receiptId)
                || (!"delivered".equals(status)
                && !"read".equals(status))) return;
        JSONObject object = readMessage(receiptId);
        if (object == null || !object.optBoolean("outgoing")
                || !peerId.equals(object.optString("peerId"))
                || !receiptId.equals(object.optString("receiptId"))) return;
        // Status only moves forward from sent to delivered to read. A delivered receipt after
        // read, or a repeated delivered, changes nothing.
        String current = object.optString("receiptStatus", "sent");
        if ("read".equals(current) || (
                "delivered".equals(current) && "delivered".equals(status))) return;
        object.put("receiptStatus", status);
        putChatMessage(receiptId, object);
    }

    /**
     * The peer's reaction is stored under its account ID, and an empty string removes it. Unknown
     * targets are ignored silently.
     */
    private void applyReaction(String peerId, String receiptId, String reaction)
            throws JSONException {
        JSONObject object = findMessageByReceiptId(peerId, receiptId);
        if (object == null) return;
        String messageKey = object.optString("_recordId", "");
        object.remove("_recordId");
        if (messageKey.isEmpty()) return;
        JSONObject reactions = object.optJSONObject("reactions");
        if (reactions == null) reactions = new JSONObject();
        // Applies to both incoming and outgoing rows, since a peer may react to either side.
        if (reaction.isEmpty()) reactions.remove(peerId);
        else reactions.put(peerId, reaction);
        object.put("reactions", reactions);
        putChatMessage(messageKey, object);
    }

    /**
     * Applies only to this peer's incoming text rows, found by receipt ID within this peer's chat,
     * so a peer cannot edit messages of the other side. The same 24-hour and 10-edit limits as for
     * local edits apply.
     */
    private void applyRemoteEdit(String peerId, String receiptId, String body) throws JSONException {
        JSONObject object = findMessageByReceiptId(peerId, receiptId);
        if (object == null || object.optBoolean("outgoing")
                || !"text".equals(object.optString("kind"))
                || object.optBoolean("deletedForEveryone")) return;
        long createdAt = object.optLong("createdAt", 0);
        int editCount = object.optInt("editCount", 0);
        // Edits are accepted for 24 hours and at most 10 times.
        if (createdAt <= 0 || System.currentTimeMillis() - createdAt > MESSAGE_ACTION_WINDOW_MS
                || editCount >= MAX_MESSAGE_EDITS) return;
        String messageKey = object.optString("_recordId", "");
        object.remove("_recordId");
        if (messageKey.isEmpty()) return;
        object.put("body", body)
                .put("edited", true)
                .put("editCount", editCount + 1)
                .put("lastEditedAt", System.currentTimeMillis());
        putChatMessage(messageKey, object);
    }

    /**
     * Only this peer's own incoming user messages within 24 hours can be turned into tombstones.
     * Anything else is ignored without error.
     */
    private void applyRemoteDelete(String peerId, String receiptId) throws JSONException {
        JSONObject object = findMessageByReceiptId(peerId, receiptId);
        if (object == null || object.optBoolean("outgoing")
                || object.optBoolean("deletedForEveryone")
                || !isMessageKind(object.optString("kind"))) return;
        long createdAt = object.optLong("createdAt", 0);
        if (createdAt <= 0 || System.currentTimeMillis() - createdAt > MESSAGE_ACTION_WINDOW_MS) return;
        String messageKey = object.optString("_recordId", "");
        object.remove("_recordId");
        if (messageKey.isEmpty()) return;
        replaceWithDeletedTombstone(messageKey, object);
    }

    /**
     * deleteMessageRecord removes the attachment bytes and the row. The row is then written again
     * under the same key, so its position, timestamp, reactions and receipt ID remain.
     */
    private void replaceWithDeletedTombstone(String messageKey, JSONObject object)
            throws JSONException {
        deleteMessageRecord(messageKey, object);
        object.put("kind", "deleted")
                .put("body", "")
                .put("deletedForEveryone", true)
                .put("edited", false)
                .put("editCount", 0);
        // The attachment ID is removed so later cleanup does not look for bytes that are already
        // gone.
        object.remove("attachmentId");
        putChatMessage(messageKey, object);
    }

    /**
     * Copies a valid quote reference into the row just stored. Invalid or missing references are
     * ignored, so the message is kept without a reply link.
     */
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

    /**
     * Returns null for a missing row. A corrupt row throws instead of being skipped.
     */
    private JSONObject readMessage(String messageKey) {
        byte[] bytes = chatMessageBytes(messageKey);
        if (bytes == null) return null;
        try {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException exception) {
            throw new IllegalStateException("Gespeicherte Nachricht ist beschädigt", exception);
        }
    }

    /**
     * Called by flushOutbox after a receipt was sent. Outgoing or missing rows are left alone.
     */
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
     * Accepts any UUID-shaped string in either case, without checking version or variant digits.
     */
    private static boolean isMessageId(String value) {
        return value != null && value.matches(
                "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
        );
    }

    /**
     * For buffered plaintext: the same transaction and follow-up work as decryptAndStore, minus
     * decryption and the typing exit.
     */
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

    /**
     * For each peer that revoked this device, first asks the relay to delete the conversation data
     * for that revocation message, then sends a contact_revoke_ack naming the revocation command
     * ID. Errors leave the entry for the next flush.
     */
    private void flushPendingContactWipeAcks() {
        for (Map.Entry<String, byte[]> entry : records.list("pending-contact-wipe-acks").entrySet()) {
            String peerId = entry.getKey();
            Contact contact = getContact(peerId);
            // A contact that is gone, or active again, no longer needs an acknowledgement.
            if (contact == null || !contact.trustRevoked) {
                records.delete("pending-contact-wipe-acks", peerId);
                continue;
            }
            try {
                JSONObject command = new JSONObject(
                        new String(entry.getValue(), StandardCharsets.UTF_8)
                );
                String commandId = command.optString("commandId", "");
                // An invalid command ID can never be acknowledged, so the entry is dropped.
                if (!isMessageId(commandId)) {
                    records.delete("pending-contact-wipe-acks", peerId);
                    continue;
                }
                String relayMessageId = command.optString("relayMessageId", "");
                // Without a valid relay message ID the entry stays and is skipped.
                if (!isMessageId(relayMessageId)) continue;
                // The relay deletion happens before the acknowledgement, so the peer is only told
                // after this side's relay copy is gone.
                relay.deleteConversationData(accessToken, peerId, relayMessageId);
                String ackCommandId = UUID.randomUUID().toString();
                JSONObject ack = new JSONObject()
                        .put("kind", "receipt")
                        .put("cnControl", "contact_revoke_ack")
                        .put("controlCommandId", ackCommandId)
                        .put("revocationCommandId", commandId);
                // Sent through sendEncryptedContent directly because sendContent's
                // requireContactCanSend refuses revoked contacts. flushOutbox lets this one
                // control through for them.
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
                    // A failed send still counts when the ack was queued; otherwise the entry is
                    // kept for the next try.
                    if (!hasQueuedControlCommand(ackCommandId)) continue;
                }
                records.delete("pending-contact-wipe-acks", peerId);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Asks the relay to finalize each confirmed wipe. Entries with invalid command IDs are
     * dropped; failures stay for the next flush.
     */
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
                // The confirmation record is only deleted after the relay call succeeds.
                relay.finalizeConversationWipe(accessToken, entry.getKey(), commandId);
                records.delete("pending-contact-wipe-finalizations", entry.getKey());
                records.delete("contact-wipe-confirmations", commandId);
            } catch (Exception ignored) {
                // The entry stays stored and is retried on the next flush.
            }
        }
    }

    /**
     * Lists confirmations whose key is UUID-shaped and whose peer ID is not empty. Unreadable
     * entries are skipped.
     */
    public synchronized List<ContactWipeConfirmation> pendingContactWipeConfirmations() {
        List<ContactWipeConfirmation> result = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : records.list(
                "contact-wipe-confirmations"
        ).entrySet()) {
            try {
                String peerId = new JSONObject(
                        new String(entry.getValue(), StandardCharsets.UTF_8)
                ).optString("peerId", "");
                if (isMessageId(entry.getKey()) && !peerId.isEmpty()) {
                    result.add(new ContactWipeConfirmation(entry.getKey(), peerId));
                }
            } catch (JSONException ignored) {
                // Unreadable entries are skipped.
            }
        }
        return result;
    }

    /**
     * Content that fails validation. It is handled like any other processing failure and buffered
     * for retry.
     */
    private static final class InvalidPayloadException extends Exception {
        InvalidPayloadException(String message) { super(message); }
    }

    /**
     * Queues a finalization keyed by peer, replacing an earlier one for the same peer, and tries
     * it at once. Returns true only if the relay call succeeded, since that deletes the
     * confirmation record.
     */
    public synchronized boolean confirmContactWipeConfirmation(String commandId) {
        if (!isMessageId(commandId)) return false;
        byte[] bytes = records.get("contact-wipe-confirmations", commandId);
        if (bytes == null) return false;
        try {
            String peerId = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).optString("peerId", "");
            if (peerId.isEmpty()) return false;
            records.put("pending-contact-wipe-finalizations", peerId,
                    new JSONObject().put("commandId", commandId).toString().getBytes(StandardCharsets.UTF_8));
            // Runs under the instance lock, so the finalization flush cannot overlap a receive
            // pass.
            flushPendingContactWipeFinalizations();
            // Confirmed once the finalization has removed the stored confirmation.
            return records.get("contact-wipe-confirmations", commandId) == null;
        } catch (JSONException error) {
            return false;
        }
    }

    /**
     * Frame layout: 1 byte for the libsignal message type, a 4-byte big-endian device ID, then the
     * serialized message. E.g. 03 00 00 00 01 followed by the message bytes is a prekey message
     * from device 1.
     */
    private JSONObject decryptContent(String sender, byte[] envelope) throws Exception {
        if (envelope.length < 6) throw new InvalidPayloadException("Ungültiger Nachrichtenumschlag");
        ByteBuffer input = ByteBuffer.wrap(envelope);
        int type = input.get() & 0xff;
        // ByteBuffer reads big-endian by default, so bytes 00 00 00 01 give device 1. Any other
        // device number is rejected.
        int device = input.getInt();
        if (device != DEVICE_ID) throw new InvalidPayloadException("Nicht unterstützte Gerätekennung");
        // Bytes from offset 5 onward are the serialized message; fewer than 6 bytes were rejected
        // above.
        byte[] ciphertext = Arrays.copyOfRange(envelope, 5, envelope.length);
        SignalProtocolAddress senderAddress = new SignalProtocolAddress(sender, device);
        SessionCipher cipher = new SessionCipher(signalStore, senderAddress);
        byte[] plaintext;
        // A prekey message may create a new session for this address; a whisper message needs an
        // existing one.
        if (type == CiphertextMessage.PREKEY_TYPE) {
            plaintext = cipher.decrypt(new PreKeySignalMessage(ciphertext));
        } else if (type == CiphertextMessage.WHISPER_TYPE) {
            plaintext = cipher.decrypt(new SignalMessage(ciphertext));
        } else {
            throw new InvalidPayloadException("Unbekannter Signal-Nachrichtentyp");
        }
        return new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
    }

    /**
     * Dispatches decrypted content by kind inside the caller's transaction. receipt carries
     * control commands by cnControl, and without a known control it is a delivered or read
     * receipt. User kinds are validated, may update retention and the contact's profile, and are
     * stored under the relay message ID.
     */
    private void storeContent(String messageId, String sender, JSONObject content) throws Exception {
        String kind = content.getString("kind");
        if ("receipt".equals(kind)) {
            String control = content.optString("cnControl", "");
            // The peer revoked this device. Local history, retention, previews and buffered
            // messages are wiped and the contact is marked revoked, which also drops verification.
            if ("contact_revoke".equals(control)) {
                String commandId = content.optString("controlCommandId", "");
                Contact existing = getContact(sender);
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
                // Written even for a repeated revocation, so the newest command is the one
                // acknowledged.
                records.put("pending-contact-wipe-acks", sender,
                        new JSONObject().put("commandId", commandId).put("relayMessageId", messageId)
                                .toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Only the acknowledgement matching the command ID of this device's own pending
            // removal completes it. Other acknowledgements are ignored without error.
            if ("contact_revoke_ack".equals(control)) {
                String commandId = content.optString("revocationCommandId", "");
                Contact contact = getContact(sender);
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
                // Removing the sessions means a later re-add starts from a fresh prekey bundle.
                signalStore.deleteAllSessions(sender);
                // Record the confirmed wipe so it can be confirmed later.
                records.put("contact-wipe-confirmations", commandId,
                        new JSONObject().put("peerId", sender).put("commandId", commandId)
                                .toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The peer set or cleared its reaction to a message of this chat.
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
            // Same limits as for local edits: not blank and at most 20,000 chars.
            if ("edit".equals(control)) {
                String receiptId = content.optString("targetReceiptId", "");
                String newText = content.optString("text", "");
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
            // The peer changed the chat timer; 0 turns it off.
            if ("timer".equals(control)) {
                // Only supported durations may reach the conversation settings.
                int days = content.optInt("days", -1);
                if (!isSupportedRetentionDays(days)) {
                    throw new InvalidPayloadException("Ungültige Nachrichtendauer");
                }
                setConversationRetentionDays(sender, days);
                return;
            }
            // No validation here, since applyRetain ignores IDs that are not UUID-shaped.
            if ("retain".equals(control)) {
                String targetReceipt = content.optString("targetReceiptId", "");
                applyRetain(sender, targetReceipt);
                return;
            }
            // Typing state lives only in memory and is never stored.
            if ("typing".equals(control)) {
                applyTyping(sender, content.optBoolean("typing", false));
                return;
            }
            // A plain receipt, or any control name not handled above, goes to applyReceipt, which
            // ignores content without a valid receipt ID and status.
            applyReceipt(sender, content);
            return;
        }
        // Only user message kinds reach here as messages; call content does not clear typing.
        if (isMessageKind(kind)) {
            // An incoming message means the peer stopped typing.
            applyTyping(sender, false);
        }
        // -1 means the sender sent no value. 0 is a valid value that turns the chat timer off; a
        // supported value overwrites the local setting, so the sender's timer applies on both
        // sides.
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
        // The sender's sentAt is accepted only if positive and at most 5 minutes ahead of local
        // time; otherwise now is used. E.g. sentAt = now + 600,000 ms becomes now.
        long createdAt = content.optLong("sentAt", System.currentTimeMillis());
        if (createdAt <= 0 || createdAt > System.currentTimeMillis() + 300_000L) createdAt = System.currentTimeMillis();
        // With auto-delete enabled, the expiry runs from the sender's
        // timestamp; a message that has already expired is dropped.
        long expiresAt = selfDestructDays > 0
                ? createdAt + retentionDurationMs(selfDestructDays) : 0;
        // E.g. selfDestructDays 1 with sentAt two days ago gives an expiresAt one day in the past,
        // so the message is dropped; the caller still acknowledges it.
        if (expiresAt > 0 && expiresAt <= System.currentTimeMillis()) return;
        // A preview on a message from a contact must carry the contact's public ID, and then
        // updates the contact's display data.
        if (content.has("profilePreview")) {
            ProfilePreview preview = ProfilePreview.fromJson(content.getJSONObject("profilePreview"));
            Contact existing = getContact(sender);
            // A mismatch rejects the whole message, which is then buffered and retried.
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
            // A view-once text is stored as kind oncetext with a JSON body, so consumeOnceText can
            // wipe it after the first reading.
            if (content.optBoolean("viewOnce")) {
                saveUserMessage(messageId, sender, "oncetext", new JSONObject()
                        .put("text", text).put("viewOnce", true).toString(), null,
                        content.optString("_cnReceiptId", null), createdAt, expiresAt, selfDestructDays);
            } else {
                saveUserMessage(messageId, sender, "text", text, null,
                        content.optString("_cnReceiptId", null), createdAt, expiresAt, selfDestructDays);
            }
            // Reads the row back, so it must run after saveUserMessage has written it.
            saveReplyMetadata(messageId, content.optJSONObject("replyTo"));
            return;
        }
        // Download bounds: at least 28 bytes (12-byte nonce plus 16-byte tag) and at most 9 MiB
        // plus 28.
        if ("image".equals(kind)) {
            String attachmentId = content.getString("attachmentId");
            byte[] encrypted = relay.downloadAttachment(accessToken, attachmentId);
            if (encrypted.length < 28 || encrypted.length > MAX_IMAGE_BYTES + 16 + 12) {
                throw new InvalidPayloadException("Bildanhang ist beschädigt");
            }
            byte[] iv = Arrays.copyOfRange(encrypted, 0, 12);
            byte[] ciphertext = Arrays.copyOfRange(encrypted, 12, encrypted.length);
            byte[] key = Base64.decode(content.getString("key"), Base64.DEFAULT);
            // Only 256-bit keys are accepted, the size the sender generates.
            if (key.length != 32) throw new InvalidPayloadException("Ungültiger Bildschlüssel");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            // GCM verifies the tag, so altered bytes throw here and the message is retried as a
            // content failure.
            byte[] image = cipher.doFinal(ciphertext);
            // The declared size must equal the decrypted length, so a swapped attachment of a
            // different size is refused.
            if (image.length < 1 || image.length > MAX_IMAGE_BYTES
                    || content.optLong("size", -1) != image.length)
                throw new InvalidPayloadException("Ungültige Bildgröße");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Only the header is decoded, to check dimensions and the real format.
            BitmapFactory.decodeByteArray(image, 0, image.length, options);
            // Bound the decoded raster: a small compressed image can otherwise
            // expand into a decode-bomb that exhausts memory when opened.
            if (options.outWidth < 1 || options.outHeight < 1
                    || (long) options.outWidth * options.outHeight
                    > 40_000_000L) {
                throw new InvalidPayloadException("Ungültiges Bildformat oder Bildabmessungen");
            }
            String mimeType = content.getString("mimeType");
            // The decoder's detected type must equal the declared type and be JPEG, PNG or WebP.
            if (!mimeType.equals(options.outMimeType)
                    || (!"image/jpeg".equals(mimeType) && !"image/png".equals(mimeType)
                    && !"image/webp".equals(mimeType))) {
                throw new InvalidPayloadException("Ungültiger Bildtyp");
            }
            // The plaintext is stored under the attachment ID before the row that refers to it.
            records.put("chat-images", attachmentId, image);
            saveUserMessage(messageId, sender, "image", content.toString(), attachmentId,
                    content.optString("_cnReceiptId", null), createdAt, expiresAt, selfDestructDays);
            saveReplyMetadata(messageId, content.optJSONObject("replyTo"));
            return;
        }
        if ("audio".equals(kind)) {
            String attachmentId = content.getString("attachmentId");
            byte[] encrypted = relay.downloadAttachment(accessToken, attachmentId);
            // The lower bound 12 + 128 = 140 counts the nonce and the minimum audio size; the
            // plaintext check below enforces the 128-byte minimum exactly.
            if (encrypted.length < 12 + 128
                    || encrypted.length > MAX_AUDIO_BYTES + 16 + 12) {
                throw new InvalidPayloadException("Sprachnachricht ist beschädigt");
            }
            byte[] iv = Arrays.copyOfRange(encrypted, 0, 12);
            byte[] audioCiphertext = Arrays.copyOfRange(encrypted, 12, encrypted.length);
            byte[] key = Base64.decode(content.getString("key"), Base64.DEFAULT);
            // The sender always declares audio/mp4, so any other type is refused.
            if (key.length != 32 || !"audio/mp4".equals(content.getString("mimeType"))) {
                throw new InvalidPayloadException("Ungültiger Sprachnachrichtenschlüssel oder Dateityp");
            }
            // getInt throws when durationMs is missing, which counts as a content failure.
            int durationMilliseconds = content.getInt("durationMs");
            if (durationMilliseconds < 500
                    || durationMilliseconds > MAX_AUDIO_DURATION_MS) {
                throw new InvalidPayloadException("Ungültige Sprachnachrichtenlänge");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            // GCM tag verification fails on altered bytes.
            byte[] audio = cipher.doFinal(audioCiphertext);
            // The declared size must match, and 128 bytes to 8 MiB are accepted as on sending.
            if (audio.length < 128 || audio.length > MAX_AUDIO_BYTES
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
            // The minimum of 29 is the IV, one plaintext byte and the tag. The bound is
            // 41,943,040 + 28 bytes.
            if (encrypted.length < 12 + 1 + 16 || encrypted.length > MAX_FILE_BYTES + 16 + 12) {
                throw new InvalidPayloadException("Dateianhang ist beschädigt");
            }
            byte[] iv = Arrays.copyOfRange(encrypted, 0, 12);
            byte[] fileCiphertext = Arrays.copyOfRange(encrypted, 12, encrypted.length);
            byte[] key = Base64.decode(content.getString("key"), Base64.DEFAULT);
            if (key.length != 32) throw new InvalidPayloadException("Ungültiger Dateischlüssel");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            // Tag verification happens before any size or name check.
            byte[] file = cipher.doFinal(fileCiphertext);
            long size = content.optLong("size", -1);
            if (file.length < 1 || file.length > MAX_FILE_BYTES || size != file.length) {
                throw new InvalidPayloadException("Ungültige Dateigröße");
            }
            // The file name is sanitized again, so a peer cannot store a path or control
            // characters.
            String fileName = sanitizeFileName(content.optString("fileName", "Datei"));
            // Unlike on sending, an invalid MIME type is refused here instead of being replaced.
            String mimeType = content.optString("mimeType", "application/octet-stream").toLowerCase(Locale.ROOT);
            if (mimeType.length() > 127 || !mimeType.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+"))
                throw new InvalidPayloadException("Ungültiger Dateityp");
            // Store only the sanitized file name.
            content.put("fileName", fileName);

            // The file plaintext is stored under the attachment ID, next to the row with the
            // sanitized metadata.
            records.put("chat-files", attachmentId, file);
            saveUserMessage(messageId, sender, "file", content.toString(), attachmentId,
                    content.optString("_cnReceiptId", null), createdAt, expiresAt, selfDestructDays);
            saveReplyMetadata(messageId, content.optJSONObject("replyTo"));
            return;
        }
        if ("sticker".equals(kind)) {
            // A sticker is carried as short plain text and needs no attachment.
            String emoji = content.getString("text");
            // At most 16 chars, the same limit sendSticker enforces.
            if (emoji.isEmpty() || emoji.length() > 16) {
                throw new InvalidPayloadException("Ungültiger Sticker");
            }
            saveUserMessage(messageId, sender, "sticker", emoji, null,
                    content.optString("_cnReceiptId", null), createdAt, expiresAt, selfDestructDays);
            saveReplyMetadata(messageId, content.optJSONObject("replyTo"));
            return;
        }
        if ("location".equals(kind)) {
            // getDouble and getLong throw when a field is missing. Latitude must lie within ±90,
            // longitude within ±180, accuracy between 0 and 100 km, and measuredAt must be
            // positive and at most 5 minutes ahead; isFinite rejects NaN and infinities first.
            double latitude = content.getDouble("latitude");
            double longitude = content.getDouble("longitude");
            double accuracy = content.getDouble("accuracyMeters");
            long measuredAt = content.getLong("measuredAt");
            if (!Double.isFinite(latitude) || latitude < -90 || latitude > 90
                    || !Double.isFinite(longitude) || longitude < -180
                    || longitude > 180
                    || !Double.isFinite(accuracy) || accuracy < 0
                    || accuracy > 100_000
                    || measuredAt <= 0
                    || measuredAt > System.currentTimeMillis() + 300_000L) {
                throw new InvalidPayloadException("Ungültige Standortdaten");
            }
            // The whole validated content is stored as the row body.
            saveUserMessage(messageId, sender, "location", content.toString(), null,
                    content.optString("_cnReceiptId", null), createdAt, expiresAt, selfDestructDays);
            saveReplyMetadata(messageId, content.optJSONObject("replyTo"));
            return;
        }
        if ("call".equals(kind)) {
            // Call signals go to CallManager with the sender's timestamp and never become chat
            // rows here.
            CallManager.onSignal(appContext, sender, content.getJSONObject("signal"), content.optLong("sentAt", 0L));
            return;
        }
        // Unknown kinds fail as invalid content and are buffered for retry.
        throw new InvalidPayloadException("Unbekannter Nachrichteninhalt");
    }


    /**
     * A row needs peerId and createdAt; if either is missing, IllegalStateException is thrown.
     */
    private synchronized void putChatMessage(String id, JSONObject message) {
        try {
            messageDb().put(id, message.getString("peerId"),
                    message.getLong("createdAt"), message.toString());
        } catch (JSONException | IOException error) {
            throw new IllegalStateException("Chatnachricht konnte nicht gespeichert werden", error);
        }
    }
    /**
     * Loads every row of every chat into memory.
     */
    private Map<String,byte[]> allChatMessages() {
        try {
            Map<String,byte[]> messages = new LinkedHashMap<>();
            for (String[] row : messageDb().all()) {
                messages.put(row[0], row[1].getBytes(StandardCharsets.UTF_8));
            }
            return messages;
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("Nachrichten konnten nicht gelesen werden", error);
        }
    }
    /**
     * Returns null for a missing ID; read errors become IllegalStateException.
     */
    private byte[] chatMessageBytes(String id) {
        try {
            String message = messageDb().get(id);
            return message == null ? null : message.getBytes(StandardCharsets.UTF_8);
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("Nachricht konnte nicht gelesen werden", error);
        }
    }
    /**
     * Opens the message database on each call and migrates the old encrypted records first
     * whenever the chat-meta marker is missing.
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
        // Because the marker is written last, a migration that throws is attempted again on the
        // next call.
        Map<String, byte[]> old = records.list("chat-messages");
        for (Map.Entry<String, byte[]> entry : old.entrySet()) {
            String json = new String(entry.getValue(), StandardCharsets.UTF_8);
            JSONObject message = new JSONObject(json);
            db.put(entry.getKey(), message.getString("peerId"),
                    message.getLong("createdAt"), json);
        }
        // A count mismatch throws before the marker is set, so the migration is attempted again on
        // the next call.
        if (db.countAll() != old.size()) {
            throw new IllegalStateException("Message migration count mismatch");
        }
        // Each copied row must equal its source text exactly.
        for (Map.Entry<String, byte[]> entry : old.entrySet()) {
            String copy = db.get(entry.getKey());
            if (copy == null || !copy.equals(new String(entry.getValue(), StandardCharsets.UTF_8))) {
                throw new IllegalStateException("Message migration check failed");
            }
        }
        Log.i("CipherNoteMigration", "Migrated " + old.size() + " messages to the message database");
        // Written only after both checks passed.
        records.put("chat-meta", "messages-db-version", "1".getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Read errors become IllegalStateException, which aborts the caller.
     */
    private synchronized void deleteChatMessage(String id) {
        try {
            messageDb().delete(id);
        } catch (JSONException | IOException error) {
            throw new IllegalStateException("Chatnachricht konnte nicht gelöscht werden", error);
        }
    }
    /**
     * Per-peer summary of the newest row, stored as recordId and message.
     */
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
    /**
     * Picks the newest row of one peer from a full scan. With >=, the row scanned last wins on
     * equal createdAt. No rows means the summary is deleted.
     */
    private void rebuildLatestSummary(String peerId) throws JSONException {
        JSONObject newest = null;
        String newestId = null;
        for (Map.Entry<String, byte[]> entry : allChatMessages().entrySet()) {
            JSONObject candidate = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
            if (!peerId.equals(candidate.getString("peerId"))) continue;
            if (newest == null || candidate.getLong("createdAt") >= newest.getLong("createdAt")) {
                newest = candidate;
                newestId = entry.getKey();
            }
        }
        if (newest == null) records.delete("chat-latest", peerId); else writeLatestSummary(peerId, newestId, newest);
    }
    /**
     * Once the marker holds version 2, nothing is rebuilt. Otherwise one pass over all rows writes
     * the newest row per peer and a per-peer index of id and at entries sorted by time.
     */
    private synchronized void ensureLatestSummaries() throws JSONException {
        byte[] bytes = records.get("chat-latest-meta", "version");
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
            // As in rebuildLatestSummary, the row scanned last wins on equal createdAt.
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
        // Written after all summaries and indexes, so an interrupted rebuild runs again.
        records.put("chat-latest-meta", "version",
                "2".getBytes(StandardCharsets.UTF_8));
    }
    /**
     * A missing index reads as empty; a corrupt one throws.
     */
    private JSONArray readIndex(String peerId) {
        byte[] bytes = records.get("chat-index", peerId);
        if (bytes == null) return new JSONArray();
        try { return new JSONArray(new String(bytes, StandardCharsets.UTF_8)); }
        catch (JSONException error) { throw new IllegalStateException("Gespeicherter Chatindex ist beschädigt", error); }
    }
    /**
     * An empty index is deleted instead of stored.
     */
    private void writeIndex(String peerId, JSONArray index) {
        if (index.length() == 0) records.delete("chat-index", peerId);
        else records.put("chat-index", peerId, index.toString().getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Drops any entry with the same ID before adding, so an updated row moves instead of appearing
     * twice.
     */
    private static JSONArray indexWith(JSONArray index, String recordId, long createdAt) {
        List<JSONObject> entries = indexEntries(index, recordId);
        try { entries.add(new JSONObject().put("id", recordId).put("at", createdAt)); }
        catch (JSONException error) { throw new IllegalStateException("Chatindex konnte nicht aktualisiert werden", error); }
        return sortedIndex(entries);
    }

    /**
     * Removes the entry with this ID and sorts what remains.
     */
    private static JSONArray indexWithout(JSONArray index, String recordId) {
        return sortedIndex(indexEntries(index, recordId));
    }

    /**
     * Non-object entries are dropped, which also repairs a partly damaged index.
     */
    private static List<JSONObject> indexEntries(JSONArray index, String recordId) {
        List<JSONObject> entries = new ArrayList<>();
        for (int i = 0; i < index.length(); i++) {
            JSONObject entry = index.optJSONObject(i);
            // Null entries and the given record's entry are dropped.
            if (entry != null && !recordId.equals(entry.optString("id")))
                entries.add(entry);
        }
        return entries;
    }

    /**
     * Sorted by time, and by ID on equal times: entries b at 5, a at 5 and c at 3 sort as c, a, b.
     */
    private static JSONArray sortedIndex(List<JSONObject> entries) {
        Collections.sort(entries, (left, right) -> {
            int byTime = Long.compare(left.optLong("at"), right.optLong("at"));
            return byTime != 0 ? byTime : left.optString("id").compareTo(right.optString("id"));
        });
        JSONArray sorted = new JSONArray();
        for (JSONObject entry : entries)
            sorted.put(entry);
        return sorted;
    }

    /**
     * Number of stored rows for one peer, including placeholders and tombstones.
     */
    public synchronized int messageCount(String peerId) {
        try {
            return messageDb().count(peerId);
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("Nachrichtenanzahl konnte nicht gelesen werden", e);
        }
    }

    /**
     * hiddenFromEnd is capped at the total, and the start offset is total minus it: 50 rows with
     * hiddenFromEnd 20 start at 30, and limit bounds how many rows db.window returns from there.
     */
    public synchronized List<ChatMessage> messagesWindow(String peerId, int hiddenFromEnd, int limit) {
        try {
            MessageDatabase db = messageDb();
            int total = db.count(peerId);
            // Passing a value at or above the total starts at offset 0.
            int start = Math.max(0, total - Math.min(hiddenFromEnd, total));
            List<ChatMessage> messages = new ArrayList<>();
            for (String[] row : db.window(peerId, start, limit))
                messages.add(ChatMessage.fromJson(row[0], new JSONObject(row[1])));
            return messages;
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("Gespeicherte Nachrichten konnten nicht geladen werden", e);
        }
    }

    /**
     * Full scan of all rows, filtered to one peer.
     */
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
        // The sort is stable, so rows with equal createdAt keep their scan order.
        Collections.sort(messages, Comparator.comparingLong(message -> message.createdAt));
        return messages;
    }

    /**
     * Latest message per chat, one indexed DB query.
     */
    public Map<String, ChatMessage> latestMessagesByContact() {
        // Each row from latestPerContact is record ID, peer ID and JSON; the map is keyed by peer
        // ID.
        Map<String, ChatMessage> latest = new LinkedHashMap<>();
        try {
            for (String[] row : messageDb().latestPerContact())
                latest.put(row[1], ChatMessage.fromJson(row[0], new JSONObject(row[2])));
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("Chatliste konnte nicht geladen werden", e);
        }
        return latest;
    }

    /**
     * The per-chat setting wins over the default. A null account goes straight to the default.
     */
    public synchronized int conversationRetentionDays(String accountId) {
        byte[] record = accountId == null ? null : records.get("chat-retention-days", accountId);
        return record == null ? defaultConversationRetentionDays() : decodeRetentionDays(record);
    }

    /**
     * No default stored means 0, so messages are kept without a time limit.
     */
    public synchronized int defaultConversationRetentionDays() {
        byte[] record = records.get("chat-retention-default-days", "default");
        return record == null ? 0 : decodeRetentionDays(record);
    }

    /**
     * Only 0, 1, 7 or 30 are accepted.
     */
    public synchronized void setDefaultConversationRetentionDays(int retentionDays) {
        requireSupportedRetentionDays(retentionDays);
        records.put("chat-retention-default-days", "default",
                Integer.toString(retentionDays).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stores the setting locally only; updateConversationRetention also tells the peer.
     */
    public synchronized void setConversationRetentionDays(String accountId, int retentionDays) {
        if (accountId == null || accountId.isEmpty())
            throw new IllegalArgumentException("Kontakt fehlt");
        requireSupportedRetentionDays(retentionDays);
        records.put("chat-retention-days", accountId,
                Integer.toString(retentionDays).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The local setting is written before the timer control is sent, so a send that throws leaves
     * the new value in place.
     */
    public void updateConversationRetention(Contact contact, int retentionDays)
            throws Exception {
        synchronized (this) {
            if (contact == null)
                throw new IllegalArgumentException("Kontakt fehlt");
            requireSupportedRetentionDays(retentionDays);
            // Checked before the local write, so a blocked contact keeps its old timer.
            requireContactCanSend(contact);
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
        // The row is looked up by local record ID and must belong to the given peer.
        JSONObject message = readMessage(clientMessageId);
        if (message == null || !peerId.equals(message.optString("peerId")))
            throw new IllegalStateException("Nachricht wurde nicht mehr gefunden.");
        // The peer finds the message by the receipt ID it knows.
        String targetReceiptId = message.optString("receiptId", "");
        if (!isMessageId(targetReceiptId))
            // no valid receipt id stored: fall back to the clientMessageId
            targetReceiptId = clientMessageId;
        // Marked as kept locally before the contact check, so the flag stays even if the contact
        // is gone and nothing is sent.
        markMessageKept(clientMessageId, message);
        Contact contact = getContact(peerId);
        if (contact == null)
            throw new IllegalStateException("Kontakt wurde nicht mehr gefunden.");
        // Sent as a receipt kind, so the control creates no row of its own.
        sendContent(contact,
                new JSONObject().put("kind", "receipt").put("cnControl", "retain")
                        .put("targetReceiptId", targetReceiptId),
                "receipt", "", null);
        }
    }

    /**
     * E.g. 7 days gives 604,800,000 ms; 0 days gives 0, meaning no expiry.
     */
    public synchronized long conversationRetentionDurationMs(String accountId) {
        return retentionDurationMs(conversationRetentionDays(accountId));
    }

    /** Whether any retention timer, expiring message or expiring queue item exists. */
    public boolean hasConversationRetentionPolicies() {
        synchronized (this) {
        // Checks the cheapest sources first: the default timer, per-chat timers, then a full row
        // scan and an outbox scan, returning on the first hit.
        if (defaultConversationRetentionDays() > 0)
            return true;
        for (String peer : records.list("chat-retention-days").keySet())
            if (conversationRetentionDays(peer) > 0)
                return true;
        // Kept rows do not count even when an expiresAt is left on them.
        for (byte[] bytes : allChatMessages().values()) {
            try {
                JSONObject message = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                if (!message.optBoolean("retained")
                        && message.optLong("expiresAt", 0) > 0L)
                    return true;
            } catch (JSONException exception) {
                throw new IllegalStateException("Gespeicherte Nachricht ist beschädigt", exception);
            }
        }
        // Queued outbox items with an expiry also count.
        for (byte[] bytes : records.list("outbox").values()) {
            // Any queued item counts, since every queue entry written by sendEncryptedContent gets
            // a positive queueExpiresAt.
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
        // Three passes share one now. Expired pending removals are lifted, expired rows that are
        // not kept are deleted through deleteMessage, and expired outbox items are dropped with
        // their attachments; only the last two passes count toward the result.
        long now = System.currentTimeMillis();
        // Expired pending contact removals: drop the removal mark and the record.
        for (Map.Entry<String, byte[]> entry
                : records.list("pending-contact-removals").entrySet()) {
            try {
                JSONObject state = new JSONObject(
                        new String(entry.getValue(), StandardCharsets.UTF_8));
                // The removal mark is lifted only if its command ID still matches the contact's,
                // so an old record cannot undo a newer removal.
                if (state.optLong("expiresAt", 0) > 0L && state.optLong("expiresAt", 0) <= now) {
                    Contact contact = getContact(entry.getKey());
                    if (contact != null && contact.pendingRemoval
                            && state.optString("commandId", "")
                                    .equals(contact.pendingRemovalCommandId))
                        saveContact(contact.withoutPendingRemoval());
                    // The expired record is deleted whether or not the contact's mark matched.
                    records.delete("pending-contact-removals", entry.getKey());
                }
            } catch (JSONException exception) {
                throw new IllegalStateException("Gespeicherter Kontakt-Löschauftrag ist beschädigt",
                        exception);
            }
        }
        int purged = 0;
        // deleteMessage also removes outbox entries tied to each expired row.
        for (Map.Entry<String, byte[]> entry : allChatMessages().entrySet()) {
            try {
                JSONObject message = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
                long expiry = message.optLong("expiresAt", 0);
                // A row counts only if deleteMessage found it for its peer.
                if (!message.optBoolean("retained")
                        && expiry > 0L && expiry <= now
                        && deleteMessage(message.optString("peerId", ""), entry.getKey()))
                    purged++;
            } catch (JSONException exception) {
                throw new IllegalStateException("Gespeicherte Nachricht ist beschädigt", exception);
            }
        }
        // The outbox list is read after the row pass, so entries deleteMessage already removed are
        // not seen again.
        for (Map.Entry<String, byte[]> entry : records.list("outbox").entrySet()) {
            try {
                JSONObject item = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
                long expiry = item.optLong("queueExpiresAt", 0);
                // Items without an expiry or not yet expired are kept.
                if (expiry <= 0L || expiry > now)
                    continue;
                // An expired contact_revoke also lifts the pending removal, since the peer was
                // never told.
                if ("contact_revoke".equals(item.optString("cnControl", ""))) {
                    Contact contact = getContact(item.optString("peerId", ""));
                    if (contact != null && contact.pendingRemoval
                            && item.optString("controlCommandId", "")
                                    .equals(contact.pendingRemovalCommandId))
                        saveContact(contact.withoutPendingRemoval());
                }
                // The local plaintext copy and the sealed upload of an expired attachment are
                // deleted together.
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
                // Expired user messages lose their history row too, so nothing stays marked
                // queued.
                records.delete("outbox", entry.getKey());
                if (isMessageKind(item.optString("kind")))
                    deleteChatMessage(item.optString("clientMessageId", ""));
                purged++;
            } catch (JSONException exception) {
                throw new IllegalStateException("Gespeicherte Warteschlange ist beschädigt", exception);
            }
        }
        return purged;
    }

    /**
     * Throws IllegalArgumentException for any value other than 0, 1, 7 or 30.
     */
    private static void requireSupportedRetentionDays(int retentionDays) {
        if (!isSupportedRetentionDays(retentionDays))
            throw new IllegalArgumentException("Ungültige Nachrichtendauer");
    }

    /**
     * Unparsable or unsupported stored values read as 0, which means no expiry.
     */
    private static int decodeRetentionDays(byte[] record) {
        try {
            int days = Integer.parseInt(new String(record, StandardCharsets.UTF_8));
            if (isSupportedRetentionDays(days))
                return days;
        } catch (NumberFormatException ignored) {
        }
        return 0;
    }

    /**
     * Kinds that never become rows and never get a _cnReceiptId. saveMessage, sendEncryptedContent
     * and queueDeliveredReceipt branch on this set.
     */
    private static boolean isControlMessage(String kind) {
        return "receipt".equals(kind) || "timer".equals(kind) || "retain".equals(kind) || "call".equals(kind);
    }

    /**
     * Kinds shown as chat rows. They get retention, receipts, edits and replies.
     */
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
            if (text == null || text.trim().isEmpty() || text.length() > 20000)
                throw new IllegalArgumentException("Nachricht ist leer oder zu lang");
            // Queued without flushing, like queueText.
            deferOutboxFlush = true;
            try {
                JSONObject content = new JSONObject().put("kind", "text").put("text", text)
                        .put("viewOnce", true);
                // The sender's own row keeps the text in a JSON body marked viewOnce, and the
                // envelope goes out as kind text with viewOnce, which the receiver stores as
                // oncetext.
                String displayBody = new JSONObject().put("text", text).put("viewOnce", true).toString();
                sendContent(contact, content, "oncetext", displayBody, null);
            } finally {
                deferOutboxFlush = false;
            }
        }
    }

    /** Returns the once-text exactly the first time; afterwards only a tombstone. */
    public synchronized String consumeOnceText(String messageId) throws Exception {
        // Only the first call returns the text. A second call throws because the body is already
        // marked consumed.
        byte[] bytes = chatMessageBytes(messageId);
        if (bytes == null)
            throw new SecurityException("Einmal-Nachricht ist nicht mehr verfügbar");
        JSONObject message = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // Outgoing once-texts cannot be consumed through this method.
        if (message.optBoolean("outgoing") || !"oncetext".equals(message.optString("kind")))
            throw new SecurityException("Keine empfangene Einmal-Nachricht");
        JSONObject display = new JSONObject(message.optString("body", "{}"));
        if (display.optBoolean("viewOnceConsumed"))
            throw new SecurityException("Einmal-Nachricht wurde bereits geöffnet");
        String text = display.optString("text", "");
        // The wiped body is written before returning, so text the caller loses cannot be read
        // again.
        display.put("text", "").put("viewOnceConsumed", true);
        message.put("body", display.toString());
        putChatMessage(messageId, message);
        return text;
    }

    /** Stickers ride the normal private-chat gate as kind=sticker. */
    public void sendSticker(Contact contact, String stickerId) throws Exception {
        synchronized (this) {
            requireContactCanSend(contact);
            // At most 16 chars, the same limit the receiver enforces.
            if (stickerId == null || stickerId.isEmpty() || stickerId.length() > 16)
                throw new IllegalArgumentException("Ungültiger Sticker");
            sendContent(contact, new JSONObject().put("kind", "sticker").put("text", stickerId),
                    "sticker", stickerId, null);
        }
    }

    /**
     * Copies and clears under the set's own lock, the one its add method uses, so a sender added
     * meanwhile lands either in this result or in the next one.
     */
    Set<String> takeReceivedSenders() {
        synchronized (lastReceivedFrom) {
            Set<String> senders = new HashSet<>(lastReceivedFrom);
            lastReceivedFrom.clear();
            return senders;
        }
    }

    /**
     * True until the deadline set by the last typing-on signal passes.
     */
    public boolean isTyping(String accountId) {
        Long until = accountId == null ? null : typingUntil.get(accountId);
        return until != null && until > SystemClock.elapsedRealtime();
    }

    /**
     * Reads and clears the flag in one step, so each change is reported once.
     */
    public boolean takeTypingChanged() {
        return typingChanged.getAndSet(false);
    }

    /**
     * Turning on refreshes the deadline and always signals a change; turning off signals only if
     * an entry existed.
     */
    private void applyTyping(String peerId, boolean typing) {
        if (typing) {
            typingUntil.put(peerId, SystemClock.elapsedRealtime() + TYPING_SHOW_MS);
            typingChanged.set(true);
        } else if (typingUntil.remove(peerId) != null) {
            typingChanged.set(true);
        }
    }

    /** Whether the content is a typing indicator control message. */
    private static boolean isTypingContent(JSONObject content) {
        return content != null && "receipt".equals(content.optString("kind"))
                && "typing".equals(content.optString("cnControl"));
    }

    /**
     * A null contact sends nothing, and the result of the send is ignored.
     */
    public void sendTypingIndicator(Contact contact, boolean typing) {
        if (contact == null)
            return;
        try {
            sendEphemeralContent(contact.accountId, new JSONObject().put("kind", "receipt")
                    .put("cnControl", "typing").put("typing", typing));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Ephemeral content (typing state, call signals): encrypted and sent straight to the relay,
     * with no outbox entry and no persisted row. Best-effort: relay failures and missing sessions
     * are ignored silently and give false.
     */
    private boolean sendEphemeralContent(String peerId, JSONObject payload) {
        // A fresh relay message ID for each frame; nothing is queued, so nothing is ever resent.
        String messageId = UUID.randomUUID().toString();
        byte[] frame;
        // Encryption happens under the instance lock because it advances the shared session; the
        // relay call happens after the lock is released.
        synchronized (this) {
            // Nothing is sent to revoked contacts, contacts pending removal, or contacts whose
            // identity changed.
            if (!canCall(peerId))
                return false;
            synchronized (DeviceCheckinService.localDataLock()) {
                // Expiry is checked under the local-data lock, as on the other send paths.
                if (DeviceCheckinService.isExpired(records))
                    return false;
            }
            SignalProtocolAddress peerAddress = new SignalProtocolAddress(peerId, DEVICE_ID);
            // Without an existing session the content is skipped; ephemeral content never
            // creates a session.
            if (!signalStore.containsSession(peerAddress))
                return false;
            // Own transaction; on failure the Signal store is reloaded from
            // the rolled-back records.
            records.beginTransaction();
            // Unlike the queued send path, an Exception here is swallowed and gives false. Other
            // Throwables are rethrown after the same rollback and reload.
            try {
                CiphertextMessage ciphertext = new SessionCipher(signalStore, peerAddress)
                        .encrypt(payload.toString().getBytes(StandardCharsets.UTF_8));
                byte[] serialized = ciphertext.serialize();
                // Same 5-byte header as queued frames: type byte, then device ID 1 as a 4-byte
                // big-endian int.
                ByteBuffer wire = ByteBuffer.allocate(5 + serialized.length);
                wire.put((byte) ciphertext.getType());
                wire.putInt(1);
                wire.put(serialized);
                frame = wire.array();
                records.setTransactionSuccessful();
            } catch (Exception ignored) {
                records.endTransaction();
                reloadSignalStore();
                return false;
            } catch (Throwable error) {
                records.endTransaction();
                reloadSignalStore();
                throw error;
            }
            // Reached only after setTransactionSuccessful, so the session step is committed.
            records.endTransaction();
        }
        // A network failure after commit loses this frame while the session has already advanced,
        // which the receiving session tolerates as a skipped message.
        try {
            relay.sendEphemeralMessage(accessToken, peerId, messageId, frame);
            return true;
        } catch (Exception ignored) {
            // best-effort only
            return false;
        }
    }

    /**
     * saveMessage writes now as createdAt, so the row is read back and overwritten with the
     * sender's timestamp, expiry and retention days.
     */
    private void saveUserMessage(
            String messageId,
            String peerId,
            String kind,
            String body,
            String attachmentId,
            String receiptId,
            long createdAt,
            long expiresAt,
            int retentionDays)
            throws JSONException {
        saveMessage(messageId, peerId, false, kind, body, attachmentId, receiptId);
        JSONObject message = readMessage(messageId);
        if (message == null)
            return;
        message.put("createdAt", createdAt);
        // Zero expiresAt is not stored, so the row never expires.
        if (expiresAt > 0)
            message.put("expiresAt", expiresAt);
        // -1 means the sender sent no value, which is not stored.
        if (retentionDays >= 0)
            message.put("retentionDays", retentionDays);
        putChatMessage(messageId, message);
    }

    /**
     * Marks a message as kept so that automatic expiry skips it.
     */
    private void markMessageKept(String messageId, JSONObject message) throws JSONException {
        // expiresAt is set to 0 rather than removed; purge and the policy check skip kept rows
        // anyway.
        message.put("retained", true).put("expiresAt", 0);
        putChatMessage(messageId, message);
    }

    /** Applies a peer's retain control to the local copy; unknown targets ignored. */
    private void applyRetain(String peerId, String targetReceiptId) {
        // IDs that are not UUID-shaped are ignored.
        if (!isMessageId(targetReceiptId))
            return;
        // Every matching row of this peer is marked, not only the first.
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
            // Returns false when the row is missing or belongs to another peer, and nothing is
            // deleted then.
            JSONObject message = readMessage(messageId);
            if (message == null || !peerId.equals(message.optString("peerId")))
                return false;
            // Read before the row is deleted, so related outbox receipts can still be matched.
            String receiptId = message.optString("receiptId", "");
            deleteMessageRecord(messageId, message);
            for (Map.Entry<String, byte[]> entry : records.list("outbox").entrySet()) {
                try {
                    JSONObject item = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
                    // Matches the row's own queued send, or receipts naming it by record ID or by
                    // receipt ID. The receipt ID test is skipped when the row has none, so an
                    // empty ID matches nothing.
                    boolean relatedReceipt = messageId.equals(item.optString("clientMessageId"))
                            || messageId.equals(item.optString("receiptForMessageId"))
                            || (!receiptId.isEmpty() && receiptId.equals(item.optString("receiptForMessageId")));
                    if (!relatedReceipt)
                        continue;
                    // The sealed upload goes with its outbox entry; the local plaintext was
                    // already removed by deleteMessageRecord.
                    records.delete("outbox", entry.getKey());
                    String attachmentId = item.optString("attachmentId", "");
                    if (!attachmentId.isEmpty()) {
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
        // One records transaction for all deletions, so a failure leaves the records as they were.
        records.beginTransaction();
        try {
            clearConversationData(peerId);
            records.setTransactionSuccessful();
        } finally {
            records.endTransaction();
        }
    }

    /**
     * Deletes the peer's rows with their attachment bytes, then the peer's queued outbox items and
     * uploads. Revoke commands and their acknowledgements are spared, so they keep their delivery.
     */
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
                boolean protectedControl = "contact_revoke".equals(item.optString("cnControl", ""))
                        || "contact_revoke_ack".equals(item.optString("cnControl", ""));
                if (!peerId.equals(item.optString("peerId")) || protectedControl)
                    continue;
                // The local plaintext copy is removed by kind as well, since a queued send's row
                // may already be gone.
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
        // Holds the instance lock and then the local-data lock, the same order the send and
        // receive paths use.
        clearAllLocalConversationHistory(records, appContext);
    }

    /**
     * Variant that needs no service instance: it opens its own
     * {@link EncryptedRecordStore}.
     */
    public static void clearAllLocalConversationHistory(Context context) {
        // For callers without a service; the store opened here is not shared with a running
        // instance.
        clearAllLocalConversationHistory(
                new EncryptedRecordStore(context), context.getApplicationContext());
    }

    /**
     * Holds only the local-data lock. The message database is emptied first, outside the records
     * transaction; contacts stay and lose only a pending removal mark; then every listed namespace
     * is emptied in one transaction.
     */
    private static void clearAllLocalConversationHistory(EncryptedRecordStore store, Context context) {
        synchronized (DeviceCheckinService.localDataLock()) {
            try {
                // Emptied before the records, so a later failure leaves the database already
                // empty.
                MessageDatabase.open(context).deleteAll();
            } catch (IOException e) {
                throw new IllegalStateException(
                        "Nachrichtendatenbank konnte nicht geleert werden", e);
            }
            // Contacts are rewritten one by one, outside the transaction used for the namespaces
            // below.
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
            // Contacts and blocked-senders are not in this list and keep their data.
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
            // Emptying the namespaces in one transaction means a failure leaves all of them
            // intact.
            store.beginTransaction();
            try {
                for (String namespace : stores) {
                    for (String key : store.list(namespace).keySet())
                        store.delete(namespace, key);
                }
                store.setTransactionSuccessful();
            } finally {
                store.endTransaction();
            }
        }
    }

	/**
	 * The revocation is sent through sendEncryptedContent directly, so requireContactCanSend
	 * cannot refuse it, and it counts as done when only queued. A contact already pending removal
	 * is left as is, and true is returned either way.
	 */
	public boolean revokeContactAndDeleteConversation(String account)throws Exception{
		synchronized(this){
			Contact contact=getContact(account);if(contact==null)throw new IllegalStateException("Kontakt wurde nicht gefunden");
			// Skipping an already pending removal keeps its command ID, so the peer's
			// acknowledgement still matches.
			if(!contact.pendingRemoval){
				String commandId=UUID.randomUUID().toString();
				JSONObject control=new JSONObject().put("kind","receipt").put("cnControl","contact_revoke").put("controlCommandId",commandId);
				// A send that failed before the command was queued propagates, and nothing is
				// marked.
				try{sendEncryptedContent(contact,control,"receipt","",null,commandId,null,null);}
				catch(Exception error){if(!hasQueuedControlCommand(commandId))throw error;}
				// Marked after sending, so flushOutbox, which drops every item for a pending
				// contact except contact_revoke, cannot discard this command.
				saveContact(contact.withPendingRemoval(commandId));
				// The pending removal is kept for one year.
				records.put("pending-contact-removals",account,new JSONObject().put("commandId",commandId)
					.put("expiresAt",System.currentTimeMillis()+31536000000L).toString().getBytes(StandardCharsets.UTF_8));
				// clearConversationData spares the queued contact_revoke, so the peer still
				// receives it.
				clearConversation(account);
				// Retention and previews are removed; sent-profile-previews going too means a
				// re-added contact receives the preview again.
				records.delete("chat-retention-days",account);records.delete("profile-previews",account);records.delete("sent-profile-previews",account);
				removePendingInboxFrom(account);
			}
			return true;
		}
	}
	/**
	 * Deletes every buffered entry from this sender together with its placeholder row. One
	 * unreadable entry throws.
	 */
	private void removePendingInboxFrom(String account){
		for(Map.Entry<String,byte[]> entry:records.list("pending-inbox").entrySet()){
			try{
				if(account.equals(new JSONObject(new String(entry.getValue(),StandardCharsets.UTF_8)).optString("senderId"))){
					records.delete("pending-inbox",entry.getKey());
					// A placeholder row is deleted even if no row existed; deleteChatMessage is
					// called either way.
					deleteChatMessage(receiveFailureId(entry.getKey()));
				}
			}catch(JSONException error){
				throw new IllegalStateException("Gespeicherte Nachricht ist beschädigt",error);
			}
		}
	}
	/**
	 * The attachment namespace is chosen by kind. Tombstones and rows without an attachment ID
	 * only lose the row.
	 */
	private void deleteMessageRecord(String recordId,JSONObject message){
		String attachmentId=message.optString("attachmentId","");
		if(!attachmentId.isEmpty()){
			if("image".equals(message.optString("kind")))records.delete("chat-images",attachmentId);
			else if("audio".equals(message.optString("kind")))records.delete("chat-audio",attachmentId);
			else if("file".equals(message.optString("kind")))records.delete("chat-files",attachmentId);
		}
		deleteChatMessage(recordId);
	}
	/**
	 * Locally stored image plaintext, or null when absent.
	 */
	public byte[] image(String attachmentId){return records.get("chat-images",attachmentId);} 
	/**
	 * Downloads and decrypts an incoming image or audio attachment again with the key kept in the
	 * row's JSON body, checks it like the receive path, and stores it locally. View-once media are
	 * refused.
	 */
	public synchronized byte[] restoreAttachment(ChatMessage chatMessage) throws Exception {
		if(chatMessage==null||chatMessage.outgoing||(!"image".equals(chatMessage.kind)&&!"audio".equals(chatMessage.kind))||
			chatMessage.attachmentId==null||chatMessage.attachmentId.isEmpty())throw new IllegalArgumentException("Dieser Anhang kann nicht erneut geladen werden.");
		JSONObject storedMessage=readMessage(chatMessage.recordId);
		if(storedMessage==null||storedMessage.optBoolean("outgoing")||
			!chatMessage.attachmentId.equals(storedMessage.optString("attachmentId","")))
			throw new SecurityException("Der Anhang gehört nicht mehr zu dieser Nachricht.");
		// The body of image and audio rows is the original content JSON, which still holds key,
		// size and MIME type.
		JSONObject media=new JSONObject(storedMessage.optString("body","{}"));
		// View-once media may only be read through consumeViewOnce.
		if(media.optBoolean("viewOnce"))throw new SecurityException("Einmalmedien können nicht erneut geladen werden.");
		byte[] sealed=relay.downloadAttachment(accessToken,chatMessage.attachmentId);
		// 41,943,068 is the 40 MiB file cap plus 28, wider than the image and audio caps, which
		// the plaintext size check narrows.
		if(sealed.length<28||sealed.length>41943068)throw new InvalidPayloadException("Anhang ist beschädigt");
		byte[] nonce=Arrays.copyOfRange(sealed,0,12),ciphertext=Arrays.copyOfRange(sealed,12,sealed.length);
		byte[] rawKey=Base64.decode(media.getString("key"),Base64.DEFAULT);
		if(rawKey.length!=32)throw new InvalidPayloadException("Ungültiger Anhangsschlüssel");
		Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(rawKey,"AES"),new GCMParameterSpec(128,nonce));
		byte[] plain=cipher.doFinal(ciphertext);
		// The plaintext cap is chosen by kind: 9 MiB for images, 8 MiB for audio.
		int max="image".equals(chatMessage.kind)?MAX_IMAGE_BYTES:MAX_AUDIO_BYTES;
		if(plain.length<1||plain.length>max||media.optLong("size",-1)!=plain.length){
			// Rejected plaintext is zeroed before throwing.
			Arrays.fill(plain,(byte)0);throw new InvalidPayloadException("Ungültige Anhangsgröße");
		}
		if("image".equals(chatMessage.kind)){
			BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;
			BitmapFactory.decodeByteArray(plain,0,plain.length,options);
			String type=media.optString("mimeType","");
			if(options.outWidth<1||options.outHeight<1||(long)options.outWidth*options.outHeight>40000000L||
				!type.equals(options.outMimeType)||
				(!"image/jpeg".equals(type)&&!"image/png".equals(type)&&!"image/webp".equals(type))){
				Arrays.fill(plain,(byte)0);throw new InvalidPayloadException("Ungültiges Bildformat oder Bildmaß");
			}
			// Overwrites any copy already stored under the same attachment ID.
			records.put("chat-images",chatMessage.attachmentId,plain);
		}else{
			int duration=media.optInt("durationMs",0);
			// Same duration and MIME rules as on receipt.
			if(!"audio/mp4".equals(media.optString("mimeType"))||duration<500||duration>MAX_AUDIO_DURATION_MS||plain.length<128){
				Arrays.fill(plain,(byte)0);throw new InvalidPayloadException("Ungültige Sprachnachricht");
			}
			records.put("chat-audio",chatMessage.attachmentId,plain);
		}
		return plain;
	}
	/**
	 * Both wrappers lock the instance, so two consume calls for the same row cannot overlap.
	 */
	public synchronized byte[] consumeViewOnceImage(String recordId,String requestedAttachment)throws Exception{
		return consumeViewOnce(recordId,requestedAttachment,"image","chat-images","Einmalbild");
	}
	public synchronized byte[] consumeViewOnceAudio(String recordId,String requestedAttachment)throws Exception{
		return consumeViewOnce(recordId,requestedAttachment,"audio","chat-audio","Einmal-Sprachnachricht");
	}
	/**
	 * Requires an incoming, not yet consumed view-once row whose attachment ID matches the request
	 * and whose bytes are still stored. The relay is told before the local update; then the row is
	 * marked consumed and the bytes deleted in one transaction, and the bytes read earlier are
	 * returned.
	 */
	private byte[] consumeViewOnce(String recordId,String requestedAttachment,String kind,String store,String label)throws Exception{
		byte[] encoded=chatMessageBytes(recordId);
		if(encoded==null)throw new SecurityException(label+" ist nicht mehr verfügbar");
		JSONObject chatMessage=new JSONObject(new String(encoded,StandardCharsets.UTF_8));
		if(chatMessage.optBoolean("outgoing")||!kind.equals(chatMessage.optString("kind")))throw new SecurityException("Nachricht ist keine empfangene "+label);
		JSONObject body=new JSONObject(chatMessage.optString("body","{}"));
		if(!body.optBoolean("viewOnce")||body.optBoolean("viewOnceConsumed")||!requestedAttachment.equals(chatMessage.optString("attachmentId","")))
			throw new SecurityException(label+" wurde bereits geöffnet oder ist ungültig");
		byte[] media=records.get(store,requestedAttachment);
		if(media==null)throw new SecurityException(label+" ist lokal nicht mehr verfügbar");
		// A token already stored from an interrupted attempt is reused.
		String token=chatMessage.optString("viewOnceConsumeToken","");
		// Persist one idempotency key before contacting the relay. If the HTTP response
		// or later local transaction is lost, every retry reissues the same command.
		if(!isMessageId(token)){token=UUID.randomUUID().toString();chatMessage.put("viewOnceConsumeToken",token);putChatMessage(recordId,chatMessage);}
		// A relay failure throws before any local change, so the media can be opened again on the
		// next try.
		relay.consumeViewOnceAttachment(accessToken,requestedAttachment,token);
		// The token is no longer needed once the relay has accepted the command.
		chatMessage.remove("viewOnceConsumeToken");
		body.put("viewOnceConsumed",true);chatMessage.put("body",body.toString());
		// Marking the row and deleting the bytes commit together.
		records.beginTransaction();
		try{
			putChatMessage(recordId,chatMessage);
			records.delete(store,requestedAttachment);
			records.setTransactionSuccessful();
		}finally{records.endTransaction();}
		return media;
	}
	/**
	 * Locally stored plaintext, or null when absent.
	 */
	public byte[] audio(String attachmentId){return records.get("chat-audio",attachmentId);}
	public byte[] file(String attachmentId){return records.get("chat-files",attachmentId);}
	/**
	 * Sends content without an attachment upload.
	 */
	private void sendContent(Contact contact,JSONObject envelope,String kind,String body,String attachmentId)throws Exception{
		sendContentWithAttachment(contact,envelope,kind,body,attachmentId,null,false);
	}
	/**
	 * Unlike receivePending, an expired device makes sending throw instead of returning quietly.
	 */
	private void sendContentWithAttachment(Contact contact,JSONObject envelope,String kind,String body,
		String attachmentId,byte[] sealedAttachment,boolean viewOnce)throws Exception{
		synchronized(DeviceCheckinService.localDataLock()){
			if(DeviceCheckinService.isExpired(records))
				throw new IllegalStateException("Die Sicherheitsfrist ist abgelaufen. CipherNote ist gesperrt.");
			sendContentWhileHistoryAvailable(contact,envelope,kind,body,attachmentId,sealedAttachment,viewOnce);}
	}
	/**
	 * The profile preview is attached to the first content that is not a control while sharing is
	 * enabled, and the marker is written only after queueing succeeds. Removing or revoking the
	 * contact deletes the marker, so the preview is sent again later.
	 */
	private void sendContentWhileHistoryAvailable(Contact contact,JSONObject envelope,String kind,String body,
		String attachmentId,byte[] sealedAttachment,boolean viewOnce)throws Exception{
		requireContactCanSend(contact);
		// Profile settings are loaded for every send, so a change applies to the next message.
		UserProfileService.Settings profile=userProfileService.load();
		if(!isControlMessage(kind)&&profile.sharePreview&&
			records.get("sent-profile-previews",contact.accountId)==null)envelope.put("profilePreview",profilePreviewJson(profile));
		// An upload's relay lifetime follows the chat's retention; without an upload 0 is passed.
		sendEncryptedContent(contact,envelope,kind,body,attachmentId,sealedAttachment,viewOnce,
			sealedAttachment==null?0:conversationRetentionDurationMs(contact.accountId));
		// Written after sendEncryptedContent returned, so a send that throws leaves the preview to
		// be attached again next time.
		if(envelope.has("profilePreview"))records.put("sent-profile-previews",contact.accountId,new byte[]{1});
	}
	/**
	 * The preview carries this account's public ID, trimmed alias and icon, plus a thumbnail only
	 * when one could be made.
	 */
	private JSONObject profilePreviewJson(UserProfileService.Settings profile)throws Exception{
		JSONObject preview=new JSONObject().put("cipherNoteId",cipherNoteId)
			.put("alias",profile.alias==null?"":profile.alias.trim()).put("icon",profile.icon==null?"🙂":profile.icon);
		// A photo that cannot be shrunk under the limits is left out, and the rest of the preview
		// is still sent.
		if(profile.photo!=null&&profile.photo.length>0){
			byte[] thumbnail=createProfileThumbnail(profile.photo);
			if(thumbnail!=null)preview.put("photo",Base64.encodeToString(thumbnail,Base64.NO_WRAP));
		}
		return preview;
	}
	/**
	 * Accepts input of up to 2 MiB and 4 megapixels, and scales so the longer side becomes 96 px,
	 * smaller images being enlarged. It returns null on any failure, and both bitmaps are recycled
	 * in finally.
	 */
	private static byte[] createProfileThumbnail(byte[] image){
		if(image==null||image.length>2_097_152)return null;
		BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;
		BitmapFactory.decodeByteArray(image,0,image.length,bounds);
		// Checking bounds first avoids decoding a large image only to reject it.
		if(bounds.outWidth<1||bounds.outHeight<1||(long)bounds.outWidth*bounds.outHeight>4_000_000L)return null;
		Bitmap source=BitmapFactory.decodeByteArray(image,0,image.length);if(source==null)return null;
		Bitmap scaled=null;
		try(ByteArrayOutputStream output=new ByteArrayOutputStream()){
			// E.g. 400 × 300 gives scale 0.24 and a 96 × 72 thumbnail.
			float scale=Math.min(96f/source.getWidth(),96f/source.getHeight());
			scaled=Bitmap.createScaledBitmap(source,Math.max(1,Math.round(source.getWidth()*scale)),
				Math.max(1,Math.round(source.getHeight()*scale)),true);
			scaled.compress(Bitmap.CompressFormat.JPEG,62,output);
			// Re-encodes at quality 45 when quality 62 exceeds 28 KiB.
			if(output.size()>28*1024){output.reset();scaled.compress(Bitmap.CompressFormat.JPEG,45,output);}
			// 28 KiB is 28,672 bytes, the photo cap ProfilePreview.fromJson enforces on receipt,
			// and 96 px fits its 128-px side limit.
			return output.size()<=28*1024?output.toByteArray():null;
		}catch(Exception ignored){return null;}
		finally{if(scaled!=null&&scaled!=source)scaled.recycle();source.recycle();}
	}
	/**
	 * Overload with a fresh client message ID and no receipt link or upload.
	 */
	private void sendEncryptedContent(Contact contact,JSONObject envelope,String kind,String body,String attachmentId)throws Exception{
		sendEncryptedContent(contact,envelope,kind,body,attachmentId,UUID.randomUUID().toString(),null,null,null,false,0);
	}
	/**
	 * Overload with a fresh client message ID that can carry a sealed upload.
	 */
	private void sendEncryptedContent(Contact contact,JSONObject envelope,String kind,String body,String attachmentId,
		byte[] sealedAttachment,boolean viewOnce,long relayAttachmentTtlMs)throws Exception{
		sendEncryptedContent(contact,envelope,kind,body,attachmentId,UUID.randomUUID().toString(),null,null,
			sealedAttachment,viewOnce,relayAttachmentTtlMs);
	}
	/**
	 * Overload used for receipts and revoke commands, where the caller picks the client message
	 * ID.
	 */
	private void sendEncryptedContent(Contact contact,JSONObject envelope,String kind,String body,String attachmentId,
		String clientMessageId,String receiptFor,String receiptStatus)throws Exception{
		sendEncryptedContent(contact,envelope,kind,body,attachmentId,clientMessageId,receiptFor,receiptStatus,
			null,false,0);
	}
	/**
	 * Central send path. It stamps the envelope, fetches and checks a prekey bundle when no
	 * session exists, then in one records transaction builds the session, encrypts, writes the
	 * outbox entry and the history row. Network fetches happen before the transaction so it is not
	 * held open over I/O.
	 */
	private void sendEncryptedContent(Contact contact,JSONObject envelope,String kind,String body,
		String attachmentId,String clientMessageId,String receiptFor,String receiptStatus,byte[] sealedAttachment,
		boolean viewOnce,long relayAttachmentTtlMs)throws Exception{
		// Strictly increasing per instance, even when the wall clock repeats or steps back.
		long createdAt=Math.max(System.currentTimeMillis(),lastOutgoingSentAt+1);
		lastOutgoingSentAt=createdAt;
		// Only user message kinds carry the chat timer. E.g. 7 days gives 604,800,000 ms as both
		// the row expiry and the relay lifetime.
		int retentionDays=isMessageKind(kind)?conversationRetentionDays(contact.accountId):0;
		long localRetention=retentionDurationMs(retentionDays);
		String cnControl=envelope.optString("cnControl","");
		// Revoke commands and their acknowledgements get a one-year relay lifetime no matter what
		// the chat timer says.
		boolean protectedCommand="contact_revoke".equals(cnControl)||"contact_revoke_ack".equals(cnControl);
		// Revocation commands and their acknowledgements get a one-year relay lifetime.
		long relayMessageTtlMs=protectedCommand?31536000000L:localRetention;
		// The client message ID becomes the receipt ID the peer uses in receipts, replies,
		// reactions, edits and deletes.
		if(!isControlMessage(kind)){
			envelope.put("_cnReceiptId",clientMessageId);
		}
		// The receiver uses sentAt as the row time and adopts selfDestructDays as the chat timer.
		if(isMessageKind(kind))envelope.put("sentAt",createdAt).put("selfDestructDays",retentionDays);
		SignalProtocolAddress target=new SignalProtocolAddress(contact.accountId,DEVICE_ID);
		JSONObject bundle=null,signedPrekey=null,kyber=null;ECPublicKey oneTimePrekey=null;int oneTimeId=-1,registrationId=0,deviceId=DEVICE_ID;
		// Without a session, fetch and verify the peer's prekey bundle before the transaction starts.
		if(!signalStore.containsSession(target)){
			// The bundle is fetched by public ID only when no session exists yet.
			bundle=relay.fetchPrekeyBundle(accessToken,contact.cipherNoteId);
			byte[] identityKeyBytes=Base64.decode(bundle.getString("identityPublicKey"),Base64.DEFAULT);
			// The bundle's identity must equal the pinned key. A mismatch flags a key change,
			// which blocks sending until confirmContact.
			if(!MessageDigest.isEqual(identityKeyBytes,contact.identityKey)){
				markContactIdentityChanged(contact.accountId);
				throw new SecurityException("Identitätsschlüssel hat sich geändert; Sicherheitscode erneut prüfen");
			}
			// Constructing the IdentityKey rejects malformed key bytes before any signature check.
			IdentityKey identity=new IdentityKey(identityKeyBytes);
			signedPrekey=bundle.getJSONObject("signedPreKey");
			ECPublicKey signedPublic=new ECPublicKey(Base64.decode(signedPrekey.getString("publicKey"),Base64.DEFAULT));
			byte[] signature=Base64.decode(signedPrekey.getString("signature"),Base64.DEFAULT);
			// Both the EC and the Kyber prekey must be signed by the identity key, so the relay
			// cannot substitute prekeys of its own.
			if(!identity.getPublicKey().verifySignature(signedPublic.serialize(),signature))
				throw new SecurityException("Signatur des EC-Prekeys ist ungültig");
			kyber=bundle.getJSONObject("kyberPreKey");
			KEMPublicKey kyberPublic=new KEMPublicKey(Base64.decode(kyber.getString("publicKey"),Base64.DEFAULT));
			byte[] kyberSignature=Base64.decode(kyber.getString("signature"),Base64.DEFAULT);
			if(!identity.getPublicKey().verifySignature(kyberPublic.serialize(),kyberSignature))
				throw new SecurityException("Signatur des Kyber-Prekeys ist ungültig");
			// Only device 1 is accepted, matching the fixed device ID in frames.
			deviceId=bundle.getInt("deviceId");
			if(deviceId!=DEVICE_ID)throw new SecurityException("Dieses CipherNote-Konto unterstützt derzeit nur ein Gerät");
			target=new SignalProtocolAddress(contact.accountId,deviceId);
			// The one-time prekey is optional; without one, ID -1 and a null key are passed.
			JSONObject one=bundle.optJSONObject("oneTimePreKey");
			if(one!=null){oneTimeId=one.getInt("keyId");oneTimePrekey=new ECPublicKey(Base64.decode(one.getString("publicKey"),Base64.DEFAULT));}
			// Read last, so every earlier field is checked before the transaction starts.
			registrationId=bundle.getInt("registrationId");
		}
		// Everything from here to the outbox write commits or rolls back together.
		records.beginTransaction();
		try{
			if(bundle!=null){
				// The bundle's fields are decoded again from the JSON checked above.
				IdentityKey identity=new IdentityKey(Base64.decode(bundle.getString("identityPublicKey"),Base64.DEFAULT));
				PreKeyBundle signalBundle=new PreKeyBundle(registrationId,deviceId,oneTimeId,oneTimePrekey,
					signedPrekey.getInt("keyId"),new ECPublicKey(Base64.decode(signedPrekey.getString("publicKey"),Base64.DEFAULT)),
					Base64.decode(signedPrekey.getString("signature"),Base64.DEFAULT),identity,kyber.getInt("keyId"),
					new KEMPublicKey(Base64.decode(kyber.getString("publicKey"),Base64.DEFAULT)),Base64.decode(kyber.getString("signature"),Base64.DEFAULT));
				// Session creation is part of the transaction, so a later failure leaves no
				// session without an outbox entry.
				new SessionBuilder(signalStore,target).process(signalBundle);
			}
			// The envelope already holds _cnReceiptId, sentAt and any preview or reply.
			byte[] plaintext=envelope.toString().getBytes(StandardCharsets.UTF_8);
			// Encryption advances the session, which commits only together with the outbox entry.
			CiphertextMessage message=new SessionCipher(signalStore,target).encrypt(plaintext);
			byte[] serialized=message.serialize();
			ByteBuffer buffer=ByteBuffer.allocate(serialized.length+5);
			// The same 5-byte header decryptContent expects: type byte, then device 1 as a 4-byte
			// big-endian int.
			buffer.put((byte)message.getType()).putInt(1).put(serialized);
			// Messages without a relay lifetime stay queued for up to seven days.
			JSONObject pending=new JSONObject().put("clientMessageId",clientMessageId).put("peerId",contact.accountId)
				.put("recipientId",contact.accountId).put("ciphertext",Base64.encodeToString(buffer.array(),Base64.NO_WRAP))
				.put("kind",kind).put("body",body).put("createdAt",createdAt)
				.put("queueExpiresAt",createdAt+(relayMessageTtlMs>0?relayMessageTtlMs:604800000L))
				.put("relayExpiresInMs",relayMessageTtlMs);
			// Queue expiry is the relay lifetime, or 604,800,000 ms (seven days) when that
			// lifetime is 0. messageExpiresAt is set only with a lifetime, and
			// persistOutgoingMessage copies it into the row's expiresAt.
			if(relayMessageTtlMs>0)pending.put("messageExpiresAt",createdAt+relayMessageTtlMs);
			// retentionDays is recorded only for user message kinds.
			if(isMessageKind(kind))pending.put("retentionDays",retentionDays);
			if(attachmentId!=null)pending.put("attachmentId",attachmentId);
			if(sealedAttachment!=null){
				// A sealed upload without an attachment ID or with no bytes is refused, and the
				// whole transaction rolls back.
				if(attachmentId==null||sealedAttachment.length<1)throw new IllegalArgumentException("Dateianhangsdaten fehlen");
				pending.put("pendingAttachmentUpload",true).put("attachmentViewOnce",viewOnce).put("attachmentExpiresInMs",relayAttachmentTtlMs);
				records.put("pending-attachment-uploads",attachmentId,sealedAttachment);
			}
			// Links a receipt to the incoming row it confirms, so flushOutbox can mark that row
			// afterwards.
			if(receiptFor!=null)pending.put("receiptForMessageId",receiptFor).put("receiptStatus",receiptStatus);
			// The quote is kept in the queue entry so persistOutgoingMessage can copy it into the
			// row.
			if(envelope.has("replyTo"))pending.put("replyTo",envelope.getJSONObject("replyTo"));
			if(envelope.has("cnControl"))pending.put("cnControl",envelope.optString("cnControl"));
			if(envelope.has("controlCommandId"))pending.put("controlCommandId",envelope.optString("controlCommandId"));
			// The outbox is keyed by client message ID, the same key as the history row.
			records.put("outbox",clientMessageId,pending.toString().getBytes(StandardCharsets.UTF_8));
			// The history row appears as queued in the same transaction as the outbox entry.
			persistOutgoingMessage(pending,"queued");records.setTransactionSuccessful();
		}catch(Throwable error){records.endTransaction();reloadSignalStore();throw error;}
		// Reached only after a successful transaction.
		records.endTransaction();
		// Flush errors never reach the caller; retryable ones schedule a background retry.
		if(!deferOutboxFlush){
			try{flushOutbox();}catch(Exception error){if(isRetryableOutboxFailure(error))CipherNotePush.scheduleOutboxRetry(appContext);}
		}
	}

    /** Mirrors a queued outgoing message into the local chat history with the given send status. */
    private void persistOutgoingMessage(JSONObject metadata, String receiptStatus) throws JSONException {
        // Only user message kinds get a history row; receipts, controls and calls are skipped.
        String kind = metadata.optString("kind", "");
        if (!isMessageKind(kind)) {
            return;
        }
        // The row is created on first use and updated on each later status change.
        String clientMessageId = metadata.getString("clientMessageId");
        JSONObject stored = readMessage(clientMessageId);
        if (stored == null) {
            saveMessage(clientMessageId, metadata.getString("peerId"), true, kind,
                    metadata.optString("body", ""), metadata.optString("attachmentId", null),
                    clientMessageId);
            stored = readMessage(clientMessageId);
        }
        // A missing row after saveMessage throws, which rolls back the surrounding transaction.
        if (stored == null) {
            throw new IllegalStateException("Ausgehende Nachricht konnte nicht lokal gespeichert werden");
        }
        // An edit made while the message waited keeps its text; the queue holds the original.
        stored.put("peerId", metadata.getString("peerId"))
                .put("outgoing", true)
                .put("kind", kind)
                .put("body", stored.optBoolean("edited") ? stored.optString("body") : metadata.optString("body", ""))
                .put("createdAt", metadata.optLong("createdAt", System.currentTimeMillis()))
                .put("receiptId", clientMessageId)
                .put("receiptStatus", receiptStatus);
        // The attachment ID is copied only when present, so rows without attachments keep none.
        String attachmentId = metadata.optString("attachmentId", "");
        if (!attachmentId.isEmpty()) {
            stored.put("attachmentId", attachmentId);
        }
        // The quote reference becomes replyToReceiptId and replyToKind on the row.
        JSONObject replyTo = metadata.optJSONObject("replyTo");
        if (replyTo != null && replyTo.has("receiptId")) {
            stored.put("replyToReceiptId", replyTo.optString("receiptId", ""))
                    .put("replyToKind", replyTo.optString("kind", ""));
        }
        // Expiry follows the queue entry on every status update; no messageExpiresAt means the row
        // never expires.
        long messageExpiresAt = metadata.optLong("messageExpiresAt", 0L);
        if (messageExpiresAt > 0L) {
            stored.put("expiresAt", messageExpiresAt);
        } else {
            stored.remove("expiresAt");
        }
        // Set only when the entry recorded retention days.
        if (metadata.has("retentionDays")) {
            stored.put("retentionDays", metadata.optInt("retentionDays", 0));
        }
        putChatMessage(clientMessageId, stored);
    }

    /**
     * 408, 425, 429 and every 5xx relay status, plus any other IOException, are treated as
     * transient; other relay statuses and non-I/O errors are final. The relay check comes first
     * because relay errors are IOExceptions too.
     */
    private static boolean isRetryableOutboxFailure(Exception e) {
        if (e instanceof RelayApiClient.RelayException) {
            int status = ((RelayApiClient.RelayException) e).statusCode;
            return status == 408 || status == 425 || status == 429 || status >= 500;
        }
        return e instanceof java.io.IOException;
    }

    /**
     * Only confirms the entry still exists and is stored under its own client ID, then flushes the
     * whole outbox. Failures propagate to the caller.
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
        // The outbox key must match the stored client ID.
        if (!recordId.equals(queued.optString("clientMessageId", ""))) {
            throw new SecurityException("Die ausstehende Nachricht ist ungültig.");
        }
        flushOutbox();
    }

    /**
     * Sends every queued item oldest first and stops at the first failure by rethrowing it, so
     * later items wait for the next flush and send order is kept. Expired data is purged
     * beforehand at most once a minute.
     */
    private void flushOutbox() throws Exception {
        long now = System.currentTimeMillis();
        // Wall-clock based, so a clock change can make the purge run early or late.
        if (now - lastOutboxPurgeAt >= OUTBOX_PURGE_INTERVAL_MS) {
            purgeExpiredConversationData();
            lastOutboxPurgeAt = now;
        }
        List<Map.Entry<String, byte[]>> queuedMessages = new ArrayList<>(
                records.list("outbox").entrySet());
        // Unparsable entries sort first with time 0.
        queuedMessages.sort(Comparator.comparingLong(
                entry -> outboxTime(entry.getValue())));
        for (Map.Entry<String, byte[]> queued : queuedMessages) {
            JSONObject metadata = new JSONObject(new String(queued.getValue(),
                    StandardCharsets.UTF_8));
            String clientMessageId = metadata.getString("clientMessageId");
            byte[] ciphertext = Base64.decode(metadata.getString("ciphertext"), Base64.DEFAULT);
            String peerId = metadata.getString("peerId");
            // A peer and recipient mismatch throws and halts the whole flush.
            if (!peerId.equals(metadata.getString("recipientId"))) {
                throw new SecurityException("Warteschlangenempfänger stimmt nicht überein");
            }
            Contact contact = getContact(peerId);
            // A missing contact also halts the flush; its entries stay queued.
            if (contact == null) {
                throw new SecurityException("Empfänger ist nicht mehr als Kontakt gespeichert");
            }
            String control = metadata.optString("cnControl", "");
            // Items for revoked contacts are dropped except the revoke acknowledgement, and items
            // for contacts pending removal except the revoke command; their uploads and history
            // rows go with them.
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
                // The identity is checked again for each item, using the three-minute cache.
                requireRecentContactIdentity(contact);
                if (isMessageKind(metadata.optString("kind"))
                        && hasContactIdentityChanged(contact)) {
                    throw new SecurityException("Der Identitätsschlüssel hat sich geändert. "
                            + "Prüfe den neuen Sicherheitscode, bevor du wieder Nachrichten sendest.");
                }
                // The row shows sending before any network call.
                persistOutgoingMessage(metadata, "sending");
                // The upload goes first, so the peer can download the attachment as soon as the
                // message arrives.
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
                    // The relay must echo the queued attachment ID, since the sent content refers
                    // to it.
                    if (!attachmentId.equals(uploadId)) {
                        throw new SecurityException("Die Relay-Anhangs-ID stimmt nicht mit der Warteschlange überein.");
                    }
                }
                // The client message ID doubles as the relay message ID, so resending after a
                // crash reuses the same ID.
                relay.sendMessage(accessToken, metadata.getString("recipientId"),
                        clientMessageId, ciphertext,
                        metadata.optLong("relayExpiresInMs", 0L));
                // A sent receipt marks its incoming row; other user messages move to sent.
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
                // The entry is removed last, so a crash before this line leads to a resend with
                // the same IDs.
                records.delete("outbox", queued.getKey());
            } catch (Exception e) {
                // Transient failures leave the row queued and schedule a retry; final ones mark it
                // failed. Either way the error ends this flush.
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
     * Unparsable entries read as 0 and sort first.
     */
    private static long outboxTime(byte[] value) {
        try {
            return new JSONObject(new String(value, StandardCharsets.UTF_8))
                    .optLong("createdAt", 0L);
        } catch (JSONException ignored) {
            return 0L;
        }
    }

    /**
     * Overwrites the stored record for the contact's account ID.
     */
    private void saveContact(Contact contact) {
        try {
            records.put("contacts", contact.accountId,
                    contact.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null for unknown accounts; a corrupt record throws.
     */
    Contact getContact(String accountId) {
        byte[] encoded = records.get("contacts", accountId);
        if (encoded == null) return null;
        try {
            return Contact.fromJson(new JSONObject(new String(encoded, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IllegalStateException("Gespeicherter Kontakt ist beschädigt", e);
        }
    }

    /**
     * Locked lookup of a stored contact, including revoked and removal-pending ones.
     */
    public synchronized Contact contactById(String contactId) {
        return getContact(contactId);
    }

    /**
     * Overload without a receipt ID, used for placeholders and call logs.
     */
    private void saveMessage(String recordId, String peerId, boolean outgoing,
                             String kind, String body, String attachmentId) throws JSONException {
        saveMessage(recordId, peerId, outgoing, kind, body, attachmentId, null);
    }

    /**
     * Control kinds never become rows. New rows get now as createdAt and empty reactions; incoming
     * rows start unread with no receipts sent, outgoing rows start as sent.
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
        // Only a UUID-shaped receipt ID is stored; otherwise readers fall back to the record ID.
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
     * The four supported timers: off, one day, one week and 30 days.
     */
    private static boolean isSupportedRetentionDays(int days) {
        return days == 0 || days == 1 || days == 7 || days == 30;
    }

    /** Zero or fewer days means messages are kept without a time limit. */
    private static long retentionDurationMs(int days) {
        // 30 days gives 2,592,000,000 ms; the long literal keeps the product from overflowing int.
        if (days <= 0) {
            return 0L;
        }
        return days * 86_400_000L;
    }

    /** Whether the contact is usable: known, trusted, not being removed and with an unchanged identity. */
    public synchronized boolean canCall(String peerId) {
        // Used by the ephemeral send path as its gate as well as for calls.
        Contact contact = getContact(peerId);
        return contact != null && !contact.trustRevoked && !contact.pendingRemoval
                && !hasContactIdentityChanged(contact);
    }

    /**
     * Null for an unknown account reads as not verified.
     */
    public synchronized boolean isContactVerified(String peerId) {
        Contact contact = getContact(peerId);
        return contact != null && contact.verified;
    }

    /**
     * Local alias, then profile alias, then public ID; empty for unknown accounts.
     */
    String callDisplayName(String peerId) {
        Contact contact = getContact(peerId);
        if (contact == null) return "";
        return !contact.alias.isEmpty() ? contact.alias
                : !contact.profileAlias.isEmpty() ? contact.profileAlias : contact.cipherNoteId;
    }

    /**
     * Sends a call signal as content of kind "call", stamped with its send time. The invite
     * (store) takes the outbox like a message, so it still arrives, as a missed call, after the
     * peer was offline; every other signal goes the ephemeral way of the typing state. False when
     * it could not be handed over.
     */
    public boolean sendCallSignal(String peerId, JSONObject signal, boolean store) throws Exception {
        // The send time is stamped here and passed to CallManager on the receiving side.
        JSONObject content = new JSONObject().put("kind", "call").put("signal", signal)
                .put("sentAt", System.currentTimeMillis());
        // Non-stored signals go the ephemeral way, which needs an existing session and gives false
        // on failure.
        if (!store) return sendEphemeralContent(peerId, content);
        synchronized (this) {
            // An unknown peer makes requireContactCanSend throw SecurityException.
            sendContent(getContact(peerId), content, "call", "", null);
        }
        return true;
    }

    /**
     * Writes a call history entry into the conversation as an incoming text. With notify it counts
     * as received from the peer and is announced like a pushed message.
     */
    public synchronized void recordCallLog(String peerId, String text, boolean notify) throws JSONException {
        // Stored as an incoming text without a receipt ID, so no receipts are ever sent for it.
        saveMessage(UUID.randomUUID().toString(), peerId, false, "text", text, null);
        if (!notify) return;
        lastReceivedFrom.add(peerId);
        CipherNotePush.notifyAndSync(appContext);
    }

    /**
     * Immutable snapshot of a stored contact. Key and photo arrays are cloned on construction, and
     * the with methods return changed copies that callers must save.
     */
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
        /**
         * Command ID of this device's outstanding contact_revoke, or empty when none. It is
         * matched against the peer's acknowledgement and the expiry records.
         */
        public final String pendingRemovalCommandId;

        /**
         * Shorter constructors fill in an empty alias, the default icon and no removal state.
         */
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

        Contact(String accountId, String cipherNoteId, byte[] identityKey,
                boolean verified, String alias, String profileAlias,
                String profileIcon, @Nullable byte[] profilePhoto,
                boolean trustRevoked, boolean pendingRemoval,
                String pendingRemovalCommandId) {
            this.accountId = accountId;
            this.cipherNoteId = cipherNoteId;
            // Null key bytes throw here, so every Contact has a key.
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
         * Replaces the peer-declared name, icon and photo, keeping the local alias and all trust
         * state.
         */
        Contact withProfilePreview(ProfilePreview profile) {
            return new Contact(accountId, cipherNoteId, identityKey, verified,
                    alias, profile.alias, profile.icon, profile.photo,
                    trustRevoked, pendingRemoval, pendingRemovalCommandId);
        }

        /**
         * Revoking also drops verification and clears any pending removal.
         */
        Contact withTrustRevoked(boolean revoked) {
            return new Contact(accountId, cipherNoteId, identityKey,
                    revoked ? false : verified, alias, profileAlias, profileIcon,
                    profilePhoto, revoked, false, "");
        }

        /**
         * Marks the contact as being removed under the given revocation command ID.
         */
        Contact withPendingRemoval(String commandId) {
            return new Contact(accountId, cipherNoteId, identityKey, verified,
                    alias, profileAlias, profileIcon, profilePhoto, trustRevoked,
                    true, commandId);
        }

        /**
         * Clears the removal mark and its command ID, keeping everything else.
         */
        Contact withoutPendingRemoval() {
            return new Contact(accountId, cipherNoteId, identityKey, verified,
                    alias, profileAlias, profileIcon, profilePhoto, trustRevoked,
                    false, "");
        }

        /**
         * The photo is left out when absent or empty.
         */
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
            if (profilePhoto != null && profilePhoto.length > 0) {
                value.put("profilePhoto",
                        Base64.encodeToString(profilePhoto, Base64.NO_WRAP));
            }
            return value;
        }

        /**
         * cipherNoteId falls back to a username field, then to empty. The photo must be at most
         * 40,960 Base64 chars and decode to 1 to 28,672 bytes; a 28,672-byte photo encodes to
         * 38,232 chars, inside the text limit.
         */
        static Contact fromJson(JSONObject json) throws JSONException {
            String encodedProfilePhoto = json.optString("profilePhoto", "");
            byte[] profilePhoto = null;
            if (!encodedProfilePhoto.isEmpty()) {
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
            // Missing flags default to false, and missing strings to empty or the default icon.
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

    /**
     * Scheduled texts keyed by a random ID, each holding peer, body and send time.
     */
    private static final String SCHEDULED = "scheduled-messages";

    /** A text kept in the records until sendAt, then sent as a normal message. */
    public static final class ScheduledMessage {
        public final String id;
        public final String peerId;
        public final String body;
        public final long sendAt;

        /**
         * Throws JSONException when any of the three fields is missing.
         */
        ScheduledMessage(String id, JSONObject json) throws JSONException {
            this.id = id;
            peerId = json.getString("peerId");
            body = json.getString("body");
            sendAt = json.getLong("sendAt");
        }
    }

    /** Keeps the text for the contact until sendAt; the same length rule as sendText applies. */
    public synchronized void scheduleText(Contact contact, String text, long sendAt) throws JSONException {
        // sendAt is not checked, so a time in the past makes the text due on the next
        // sendDueScheduled.
        if (text == null || text.trim().isEmpty() || text.length() > 20_000) throw new IllegalArgumentException("Nachricht ist leer oder zu lang");
        records.put(SCHEDULED, UUID.randomUUID().toString(), new JSONObject().put("peerId", contact.accountId)
                .put("body", text).put("sendAt", sendAt).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The scheduled messages of one chat, or of all chats for null, soonest first. */
    public synchronized List<ScheduledMessage> scheduledMessages(@Nullable String peerId) {
        // One unreadable entry throws instead of being skipped.
        List<ScheduledMessage> result = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : records.list(SCHEDULED).entrySet()) {
            try {
                ScheduledMessage message = new ScheduledMessage(entry.getKey(),
                        new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8)));
                if (peerId == null || peerId.equals(message.peerId)) result.add(message);
            } catch (JSONException e) {
                throw new IllegalStateException("Geplante Nachricht ist beschädigt", e);
            }
        }
        // Soonest first, which sendDueScheduled relies on.
        result.sort(Comparator.comparingLong(message -> message.sendAt));
        return result;
    }

    /**
     * Queues each due message in the outbox as a normal text and then drops it; the caller flushes
     * the outbox. A message for a contact that is gone is dropped unsent.
     */
    public synchronized void sendDueScheduled() throws Exception {
        // Wall-clock time, compared with the stored sendAt.
        long now = System.currentTimeMillis();
        for (ScheduledMessage message : scheduledMessages(null)) {
            // Sorted soonest first, so the loop can stop at the first message that is not due yet.
            if (message.sendAt > now) break;
            Contact contact = getContact(message.peerId);
            // queueText runs the full send checks. If it throws, the loop ends and this message
            // stays scheduled, since it is deleted only afterwards.
            if (contact != null) queueText(contact, message.body, null);
            records.delete(SCHEDULED, message.id);
        }
    }

    /**
     * Read-only view of one stored row. recordId is the storage key and receiptId the ID the peer
     * knows.
     */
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
        /**
         * Falls back to the record ID when the row has none.
         */
        public final String receiptId;
        public final String replyToReceiptId;
        public final String replyToKind;
        /**
         * Keyed by _self for this account's reaction and by account ID for the peer's.
         */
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

        /**
         * Missing fields default by direction: locallyRead to outgoing, receiptStatus to sent for
         * outgoing and empty otherwise, receiptId to the record ID. Reactions that fail
         * isEmojiReaction are dropped silently.
         */
        static ChatMessage fromJson(String recordId, JSONObject json) throws JSONException {
            Map<String, String> reactions = new LinkedHashMap<>();
            JSONObject storedReactions = json.optJSONObject("reactions");
            if (storedReactions != null) {
                Iterator<String> senders = storedReactions.keys();
                while (senders.hasNext()) {
                    String sender = senders.next();
                    String emoji = storedReactions.optString(sender, "");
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

    /**
     * A peer's self-declared display data, validated in fromJson. The photo is cloned on
     * construction.
     */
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
         * A blank alias gives the fallback; otherwise the trimmed alias.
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

        /**
         * Accepts readable IDs in either case, or lower-case account names. The alias may have at
         * most 48 chars after trimming and no control chars, and the icon must pass
         * UserProfileService.isSupportedIcon.
         */
        static ProfilePreview fromJson(JSONObject json) throws JSONException {
            String cipherNoteId = json.getString("cipherNoteId").trim();
            if (!cipherNoteId.matches("(?i)CN-[A-HJ-NP-Z2-9]{4}(?:-[A-HJ-NP-Z2-9]{4}){3}")
                    && !cipherNoteId.matches("(?i)[A-HJ-NP-Z2-9]{9}")
                    && !cipherNoteId.matches("[a-z0-9_]{3,32}")) {
                throw new JSONException("Ungültige CipherNote-ID in Profilkarte");
            }
            String alias = json.optString("alias", "").trim();
            boolean containsControl = false;
            for (int i = 0; i < alias.length(); i++) {
                // Every char is checked; one control char anywhere rejects the alias.
                containsControl |= Character.isISOControl(alias.charAt(i));
            }
            if (alias.length() > 48 || containsControl) {
                throw new JSONException("Ungültiger Profil-Alias");
            }
            // A missing icon defaults before validation, so it still has to be a supported icon.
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
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(photo, 0, photo.length, bounds);
                // The photo must be a JPEG or PNG of at most 128 px per side and 16,384 pixels:
                // 128 × 128 passes, while 128 × 129 fails both the side and the pixel limit.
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
}
