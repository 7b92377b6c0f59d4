/*
 * Sets up and stores the local messenger account in three resumable stages: a random access token,
 * relay registration with the local identity public key, and prekey publication. The profile is a
 * JSON record in an encrypted record store. setup() rewrites it after each stage, so a failed
 * network call leaves a profile from which the next call continues. chatService() and
 * maintainPrekeys() refuse to run until the profile has an account id and published prekeys, and
 * chatService() hands out one process-wide chat service for the current account.
 */
package de.obnevio.privatmessenger;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKeyPair;

public final class AccountSetupService implements AutoCloseable {
    /**
     * Immutable snapshot of the stored account; advancing a stage means building a new Profile and
     * saving it. Empty cipherNoteId and accountId mean the relay account has not been created yet.
     */
    public static final class Profile {
        public final String cipherNoteId;
        public final String accountId;
        private final String accessToken;
        public final boolean prekeysPublished;

        private Profile(String cipherNoteId,
                        String accountId,
                        String accessToken,
                        boolean prekeysPublished) {
            this.cipherNoteId = cipherNoteId;
            this.accountId = accountId;
            this.accessToken = accessToken;
            this.prekeysPublished = prekeysPublished;
        }

        public String displayId() {
            return cipherNoteId;
        }

        String accessToken() {
            return accessToken;
        }
    }

    private static final String ACCOUNT_NAMESPACE = "account";
    private static final String ACCOUNT_PROFILE = "profile";
    /**
     * Marker written just before account creation; needsReactivation() reports a registered
     * profile that lacks it.
     */
    private static final String ACCOUNT_GENERATION = "generation";
    private static final byte ACCOUNT_GENERATION_VALUE = 2;
    /**
     * Static so all instances share one chat service; SHARED_LOCK guards shared and sharedKey
     * together.
     */
    private static final Object SHARED_LOCK = new Object();
    private static SignalChatService shared;
    private static String sharedKey;

    private final Context context;
    private final EncryptedRecordStore records;
    private final RelayApiClient relay;

    public AccountSetupService(Context context) {
        this.context = context.getApplicationContext();
        records = new EncryptedRecordStore(context);
        relay = new RelayApiClient(this.context);
    }

    public Profile currentProfile() {
        byte[] encoded = records.get(ACCOUNT_NAMESPACE, ACCOUNT_PROFILE);
        // Returns null when nothing is stored; a stored record that fails validation makes
        // parseProfile throw IllegalStateException instead.
        return encoded == null ? null : parseProfile(new String(encoded, StandardCharsets.UTF_8));
    }

    public SignalChatService chatService(UserProfileService profiles) {
        Profile profile = currentProfile();
        if (profile == null || !profile.prekeysPublished || profile.accountId.isEmpty()) {
            throw new IllegalStateException("CipherNote-Konto ist noch nicht eingerichtet");
        }
        synchronized (SHARED_LOCK) {
            // The cache key joins account id and token, so a new account or a new token builds a
            // fresh service, while repeated calls return the same instance.
            String key = profile.accountId + '\n' + profile.accessToken();
            if (shared == null || !key.equals(sharedKey)) {
                // The shared service gets its own record store, so close() on this instance, which
                // closes only records, leaves the shared service usable.
                EncryptedRecordStore sharedRecords = new EncryptedRecordStore(context);
                shared = new SignalChatService(context, profile, sharedRecords,
                        new DurableSignalProtocolStore(sharedRecords), profiles);
                sharedKey = key;
            }
            return shared;
        }
    }

    public SignalChatService chatService() {
        return chatService(new UserProfileService(context));
    }

    public boolean needsReactivation() {
        Profile profile = currentProfile();
        return profile != null && !profile.accountId.isEmpty()
                && records.get(ACCOUNT_NAMESPACE, ACCOUNT_GENERATION) == null;
    }

    /**
     * Each stage runs only if its result is missing from the stored profile and saves the profile
     * right after. Calling again after a failure resumes at the first incomplete stage and returns
     * at once when all stages are done.
     */
    public synchronized Profile setup() throws IOException, JSONException {
        DurableSignalProtocolStore identityStore = new DurableSignalProtocolStore(records);
        Profile profile = currentProfile();
        if (profile == null) {
            // The token is saved before any network call, so a retry after a failed registration
            // sends the same token.
            profile = new Profile("", "", createAccessToken(), false);
            saveProfile(profile);
        }

        if (profile.accountId.isEmpty()) {
            records.put(ACCOUNT_NAMESPACE, ACCOUNT_GENERATION,
                    new byte[]{ACCOUNT_GENERATION_VALUE});
            IdentityKeyPair identityKeyPair = identityStore.localIdentityKeyPair();
            RelayApiClient.Account account = relay.createAccount(
                    identityKeyPair.getPublicKey().serialize(),
                    profile.accessToken);
            profile = new Profile(account.cipherNoteId, account.accountId,
                    profile.accessToken, false);
            saveProfile(profile);
        }

        if (!profile.prekeysPublished) {
            SignalKeyProvisioner provisioner =
                    new SignalKeyProvisioner(records, identityStore);
            int current = relay.availableOneTimePrekeys(profile.accessToken);
            // Prekeys are published before the flag is saved; if saving fails, the next call
            // publishes them again.
            relay.publishPrekeys(profile.accessToken,
                    provisioner.createPublicPrekeyUpload(current));
            profile = new Profile(profile.cipherNoteId, profile.accountId,
                    profile.accessToken, true);
            saveProfile(profile);
        }
        return profile;
    }

    /**
     * Tops up prekeys for an already registered account, using the shared chat service's upload
     * rather than the provisioner used during setup, and throws IllegalStateException while setup
     * is incomplete.
     */
    public synchronized void maintainPrekeys() throws IOException, JSONException {
        Profile profile = currentProfile();
        if (profile == null || !profile.prekeysPublished || profile.accountId.isEmpty()) {
            throw new IllegalStateException("CipherNote-Konto ist noch nicht eingerichtet");
        }
        SignalChatService service = chatService();
        int current = relay.availableOneTimePrekeys(profile.accessToken);
        relay.publishPrekeys(profile.accessToken,
                service.createPrekeyUpload(current));
    }

    @Override
    public void close() {
        records.close();
    }

    private void saveProfile(Profile profile) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("cipherNoteId", profile.cipherNoteId);
        root.put("accountId", profile.accountId);
        root.put("accessToken", profile.accessToken);
        root.put("prekeysPublished", profile.prekeysPublished);
        records.put(ACCOUNT_NAMESPACE, ACCOUNT_PROFILE,
                root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 32 random bytes in URL-safe Base64 without padding give a 43-character token, which fits the
     * 40 to 64 character pattern that parseProfile requires.
     */
    private static String createAccessToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static Profile parseProfile(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // Falls back to the older username key when cipherNoteId is absent.
            String id = root.optString("cipherNoteId",
                    root.optString("username", ""));
            String accountId = root.getString("accountId");
            String token = root.getString("accessToken");
            // The display id may be empty or take one of three forms: nine characters from an
            // alphabet without I, O, 0 and 1; a CN- prefixed id of four such groups of four; or 3
            // to 32 lowercase letters, digits or underscores. accountId must be empty or exactly
            // 36 characters.
            if ((!id.isEmpty() && !id.matches("[A-HJ-NP-Z2-9]{9}")
                    && !id.matches("CN-[A-HJ-NP-Z2-9]{4}(?:-[A-HJ-NP-Z2-9]{4}){3}")
                    && !id.matches("[a-z0-9_]{3,32}"))
                    || (!accountId.isEmpty() && accountId.length() != 36)
                    || !token.matches("[A-Za-z0-9_-]{40,64}")) {
                throw new IllegalStateException(
                        "Stored account record is invalid");
            }
            // A missing prekeysPublished flag reads as false, so setup() publishes prekeys again.
            return new Profile(id, accountId, token,
                    root.optBoolean("prekeysPublished", false));
        } catch (JSONException error) {
            throw new IllegalStateException(
                    "Stored account record is unreadable", error);
        }
    }
}
