/*
 * Builds the JSON prekey bundle that a device uploads. It first makes sure there is a current
 * signed EC prekey and a current Kyber prekey younger than seven days, then tops up one-time EC
 * prekeys so the server can hold 100, and finally encodes the public halves in Base64. Key records
 * are kept in the DurableSignalProtocolStore. The IDs of the current signed and Kyber prekeys, and
 * the next one-time prekey ID, are kept as 4-byte big-endian ints under the signal-key-meta
 * namespace of the EncryptedRecordStore. createPublicPrekeyUpload runs the ensure steps before it
 * reads the stored one-time prekeys back for the upload.
 */
package de.obnevio.privatmessenger;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidKeyIdException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

public final class SignalKeyProvisioner {
    private static final String META = "signal-key-meta";
    private static final String CURRENT_SIGNED = "current-signed-prekey";
    private static final String CURRENT_KYBER = "current-kyber-prekey";
    private static final String NEXT_PREKEY_ID = "next-prekey-id";
    /**
     * Number of one-time prekeys the server should hold. It is also the upper bound on the count a
     * caller may report and on how many one-time keys one upload carries.
     */
    private static final int PREKEY_TARGET = 100;
    /**
     * Seven days in milliseconds (7 × 86,400,000 = 604,800,000); a signed prekey at least this old
     * is replaced on the next upload.
     */
    private static final long SIGNED_PREKEY_ROTATION_MS =
            7L * 24 * 60 * 60 * 1_000;
    private static final long KYBER_PREKEY_ROTATION_MS =
            7L * 24 * 60 * 60 * 1_000;

    private final EncryptedRecordStore records;
    private final DurableSignalProtocolStore signalStore;

    public SignalKeyProvisioner(
            EncryptedRecordStore records,
            DurableSignalProtocolStore signalStore
    ) {
        this.records = records;
        this.signalStore = signalStore;
    }

    /**
     * Takes how many one-time prekeys the server still has and returns the upload object. Signed
     * and Kyber records are resolved before the one-time keys, and each ensure step writes its new
     * meta entry before the JSON is built.
     */
    public JSONObject createPublicPrekeyUpload(int serverOneTimePrekeyCount)
            throws JSONException {
        // A count outside 0..100 would make the number of keys to generate negative or larger than
        // the target.
        if (serverOneTimePrekeyCount < 0
                || serverOneTimePrekeyCount > PREKEY_TARGET) {
            throw new IllegalArgumentException(
                    "Invalid server one-time prekey count"
            );
        }
        IdentityKeyPair identity = signalStore.localIdentityKeyPair();
        SignedPreKeyRecord signed = ensureSignedPrekey(identity);
        KyberPreKeyRecord kyber = ensureKyberPrekey(identity);
        // Generates only the shortfall: with 40 keys left on the server, 60 new one-time prekeys
        // are created.
        ensureOneTimePrekeys(
                PREKEY_TARGET - serverOneTimePrekeyCount
        );
        try {
            JSONObject upload = new JSONObject();
            upload.put("deviceId", 1);
            upload.put(
                    "registrationId", signalStore.getLocalRegistrationId()
            );
            upload.put("signedPreKey", new JSONObject()
                    .put("keyId", signed.getId())
                    .put("publicKey", Base64.encodeToString(
                            signed.getKeyPair().getPublicKey().serialize(),
                            Base64.NO_WRAP
                    ))
                    .put("signature", Base64.encodeToString(
                            signed.getSignature(),
                            Base64.NO_WRAP
                    )));
            upload.put("kyberPreKey", new JSONObject()
                    .put("keyId", kyber.getId())
                    .put("publicKey", Base64.encodeToString(
                            kyber.getKeyPair().getPublicKey().serialize(),
                            Base64.NO_WRAP
                    ))
                    .put("signature", Base64.encodeToString(
                            kyber.getSignature(),
                            Base64.NO_WRAP
                    )));
            JSONArray onetime = new JSONArray();
            List<Map.Entry<String, byte[]>> local = new ArrayList<>(
                    records.list("signal-prekeys").entrySet()
            );
            // Keys are numeric strings, so they are sorted as integers; a plain string sort would
            // place "100" before "99".
            local.sort(Comparator.comparingInt(
                    entry -> Integer.parseInt(entry.getKey())
            ));
            // Only the 100 highest IDs are sent. With 130 stored keys, subList(30, 130) picks
            // them, and these are the most recently generated because ensureOneTimePrekeys hands
            // out increasing IDs.
            List<Map.Entry<String, byte[]>> toUpload = local.size()
                    > PREKEY_TARGET
                    ? local.subList(
                    local.size() - PREKEY_TARGET,
                    local.size()
            )
                    : local;
            for (Map.Entry<String, byte[]> entry : toUpload) {
                PreKeyRecord prekey = new PreKeyRecord(entry.getValue());
                onetime.put(new JSONObject()
                        .put("keyId", prekey.getId())
                        .put("publicKey", Base64.encodeToString(
                                prekey.getKeyPair().getPublicKey().serialize(),
                                Base64.NO_WRAP
                        )));
            }
            upload.put("oneTimePreKeys", onetime);
            return upload;
        } catch (InvalidKeyException
                 | InvalidMessageException exception) {
            // A stored record that fails to parse aborts the whole upload instead of sending a
            // partial bundle.
            throw new IllegalStateException(
                    "Stored Signal prekey could not be read",
                    exception
            );
        }
    }

    /**
     * Returns the current signed prekey unless it has expired. Otherwise it generates a new EC key
     * pair, signs it with the identity private key, stores it and records its ID as current.
     */
    private SignedPreKeyRecord ensureSignedPrekey(
            IdentityKeyPair identity
    ) {
        int current = readId(CURRENT_SIGNED);
        if (current > 0) {
            // A meta entry that points at a record the store lacks is reported as an error instead
            // of silently rotating.
            if (!signalStore.containsSignedPreKey(current)) {
                throw new IllegalStateException(
                        "Stored signed prekey is missing"
                );
            }
            try {
                SignedPreKeyRecord record =
                        signalStore.loadSignedPreKey(current);
                if (!isExpired(
                        record.getTimestamp(),
                        SIGNED_PREKEY_ROTATION_MS
                )) {
                    return record;
                }
            } catch (InvalidKeyIdException exception) {
                throw new IllegalStateException(
                        "Stored signed prekey is unreadable",
                        exception
                );
            }
        }
        // The new ID is one above the highest key in the signal-signed-prekeys namespace, so it
        // never repeats an ID listed there.
        int next = nextAvailableId("signal-signed-prekeys");
        org.signal.libsignal.protocol.ecc.ECKeyPair keyPair =
                org.signal.libsignal.protocol.ecc.ECKeyPair.generate();
        byte[] publicKey = keyPair.getPublicKey().serialize();
        // The signature covers the serialized public key, so a peer can verify this prekey against
        // the identity key.
        byte[] signature = identity.getPrivateKey().calculateSignature(publicKey);
        SignedPreKeyRecord record = new SignedPreKeyRecord(
                next,
                System.currentTimeMillis(),
                keyPair,
                signature
        );
        signalStore.storeSignedPreKey(next, record);
        // The key is marked current only after storeSignedPreKey returns, so a failed store leaves
        // the previous current ID in place.
        records.put(
                META,
                CURRENT_SIGNED,
                ByteBuffer.allocate(4).putInt(next).array()
        );
        return record;
    }

    /**
     * Same rotation logic as ensureSignedPrekey, applied to a Kyber-1024 KEM key pair whose
     * serialized public key is signed by the identity key.
     */
    private KyberPreKeyRecord ensureKyberPrekey(
            IdentityKeyPair identity
    ) {
        int current = readId(CURRENT_KYBER);
        if (current > 0) {
            if (!signalStore.containsKyberPreKey(current)) {
                throw new IllegalStateException(
                        "Stored Kyber prekey is missing"
                );
            }
            try {
                KyberPreKeyRecord record =
                        signalStore.loadKyberPreKey(current);
                if (!isExpired(
                        record.getTimestamp(),
                        KYBER_PREKEY_ROTATION_MS
                )) {
                    return record;
                }
            } catch (InvalidKeyIdException exception) {
                throw new IllegalStateException(
                        "Stored Kyber prekey is unreadable",
                        exception
                );
            }
        }
        int next = nextAvailableId("signal-kyber-prekeys");
        KEMKeyPair keyPair = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
        byte[] signature = identity.getPrivateKey().calculateSignature(
                keyPair.getPublicKey().serialize()
        );
        KyberPreKeyRecord record = new KyberPreKeyRecord(
                next,
                System.currentTimeMillis(),
                keyPair,
                signature
        );
        signalStore.storeKyberPreKey(next, record);
        records.put(
                META,
                CURRENT_KYBER,
                ByteBuffer.allocate(4).putInt(next).array()
        );
        return record;
    }

    /**
     * Generates missing one-time prekeys with consecutive IDs and then saves the next ID to use.
     */
    private void ensureOneTimePrekeys(
            int missing
    ) {
        int next = readId(NEXT_PREKEY_ID);
        int highest = 0;
        for (String key : records.list("signal-prekeys")
                .keySet()) {
            highest = Math.max(
                    highest,
                    Integer.parseInt(key)
            );
        }
        // If the highest stored ID is already Integer.MAX_VALUE, highest + 1 would overflow, so
        // the method stops here.
        if (highest == Integer.MAX_VALUE) {
            throw new IllegalStateException(
                    "Signal one-time prekey IDs exhausted"
            );
        }
        // Generation starts at the stored counter unless it is unset or not above the highest
        // stored ID. Example: counter 0 with highest 57 gives 58; generating 60 keys then uses IDs
        // 58..117 and stores 118.
        if (next < 1 || next <= highest) {
            next = highest + 1;
        }
        for (int index = 0; index < missing; index++) {
            // Refuses to generate once next reaches Integer.MAX_VALUE, so the incremented counter
            // never wraps to a negative value.
            if (next >= Integer.MAX_VALUE) {
                throw new IllegalStateException(
                        "Signal one-time prekey IDs exhausted"
                );
            }
            org.signal.libsignal.protocol.ecc.ECKeyPair pair =
                    org.signal.libsignal.protocol.ecc.ECKeyPair.generate();
            PreKeyRecord record = new PreKeyRecord(next, pair);
            signalStore.storePreKey(next, record);
            next++;
        }
        // The counter is written even when missing is 0, so afterwards it is always above the
        // highest stored one-time key.
        records.put(
                META,
                NEXT_PREKEY_ID,
                ByteBuffer.allocate(4).putInt(next).array()
        );
    }

    /**
     * Used for signed and Kyber IDs: returns one above the largest numeric key in the namespace,
     * or 1 when the namespace is empty.
     */
    private int nextAvailableId(String namespace) {
        int highest = 0;
        for (String key : records.list(namespace).keySet()) {
            highest = Math.max(highest, Integer.parseInt(key));
        }
        if (highest == Integer.MAX_VALUE) {
            throw new IllegalStateException(
                    "Signal prekey IDs exhausted"
            );
        }
        return highest + 1;
    }

    /**
     * A timestamp of zero or below is always expired, and a timestamp later than now never is.
     * Otherwise a key expires once its age reaches validityMillis, because && binds tighter than
     * ||.
     */
    private static boolean isExpired(
            long timestampMillis,
            long validityMillis
    ) {
        long now = System.currentTimeMillis();
        return timestampMillis <= 0
                || timestampMillis <= now
                && now - timestampMillis >= validityMillis;
    }

    /**
     * Reads a 4-byte big-endian int from the meta namespace. A missing entry yields 0, which
     * callers treat as no current key or no counter yet; a value of any other length throws.
     */
    private int readId(String alias) {
        byte[] value = records.get(META, alias);
        if (value == null) {
            return 0;
        }
        if (value.length != 4) {
            throw new IllegalStateException(
                    "Invalid Signal key counter"
            );
        }
        int parsed = ByteBuffer.wrap(value).getInt();
        if (parsed < 0 || parsed > Integer.MAX_VALUE) {
            throw new IllegalStateException(
                    "Invalid Signal key id"
            );
        }
        return parsed;
    }

    /**
     * Decodes a Base64 identity key and checks only that it is 16 to 4096 bytes long; the bytes
     * are not parsed as a key here.
     */
    public static byte[] decodePublicIdentity(
            String value
    )
            throws InvalidKeyException {
        byte[] bytes = Base64.decode(value, Base64.DEFAULT);
        if (bytes.length < 16 || bytes.length > 4096) {
            throw new InvalidKeyException(
                    "Invalid identity key length"
            );
        }
        return bytes;
    }
}
