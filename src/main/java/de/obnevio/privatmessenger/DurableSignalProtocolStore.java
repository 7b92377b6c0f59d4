/*
 * Extends the library's in-memory Signal protocol store so that identities, prekeys, sessions and
 * used Kyber base keys written through it also go to an EncryptedRecordStore, one namespace per
 * kind. A new instance reloads them from there. Before the superclass exists, the constructor
 * loads or creates the local identity pair and registration ID. It then replays stored remote
 * identities, signed prekeys, Kyber prekeys and sessions into memory. One-time prekeys are not
 * replayed; they are read lazily from storage on first lookup. Each overridden write updates
 * memory first and storage second.
 */
package de.obnevio.privatmessenger;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidKeyIdException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.ReusedBaseKeyException;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.state.IdentityKeyStore;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore;
import org.signal.libsignal.protocol.util.KeyHelper;

/** Signal session store that retains sessions, prekeys, and replay protection across process restarts. */
public final class DurableSignalProtocolStore extends InMemorySignalProtocolStore {
    private static final String IDENTITY = "signal-identity";
    private static final String REGISTRATION = "signal-registration";
    private static final String SESSIONS = "signal-sessions";
    private static final String PREKEYS = "signal-prekeys";
    private static final String SIGNED_PREKEYS = "signal-signed-prekeys";
    private static final String KYBER_PREKEYS = "signal-kyber-prekeys";
    private static final String USED_KYBER_BASE_KEYS = "signal-used-kyber-base-keys";
    private static final String IDENTITIES = "signal-remote-identities";

    /**
     * Persistent backing store; a get that returns null is treated as "not stored".
     */
    private final EncryptedRecordStore records;

    public DurableSignalProtocolStore(EncryptedRecordStore records) {
        // Both helpers are static because they run before super(...) finishes and cannot use the
        // records field yet.
        super(loadOrCreateIdentity(records), loadOrCreateRegistrationId(records));
        this.records = records;
        // The super methods are called so that the overrides do not serialize each record back to
        // the store it was just read from.
        restore(IDENTITIES, (key, data) -> super.saveIdentity(parseAddress(key), new IdentityKey(data)));
        restore(SIGNED_PREKEYS, (key, data) -> super.storeSignedPreKey(Integer.parseInt(key), new SignedPreKeyRecord(data)));
        restore(KYBER_PREKEYS, (key, data) -> super.storeKyberPreKey(Integer.parseInt(key), new KyberPreKeyRecord(data)));
        restore(SESSIONS, (key, data) -> super.storeSession(parseAddress(key), new SessionRecord(data)));
    }

    public IdentityKeyPair localIdentityKeyPair() {
        return getIdentityKeyPair();
    }

    @Override
    public boolean containsPreKey(int preKeyId) {
        // Storage is checked too, because stored one-time prekeys are not loaded into memory at
        // construction.
        return super.containsPreKey(preKeyId) || records.get(PREKEYS, Integer.toString(preKeyId)) != null;
    }

    @Override
    public PreKeyRecord loadPreKey(int preKeyId) throws InvalidKeyIdException {
        try {
            return super.loadPreKey(preKeyId);
        } catch (InvalidKeyIdException missingInMemory) {
            byte[] encoded = records.get(PREKEYS, Integer.toString(preKeyId));
            // Rethrowing the original exception keeps the missing-id result when the id is unknown
            // in both places.
            if (encoded == null) throw missingInMemory;
            try {
                PreKeyRecord record = new PreKeyRecord(encoded);
                // Caches the decoded record in memory through super, so later lookups hit memory
                // without rewriting storage.
                super.storePreKey(preKeyId, record);
                return record;
            } catch (InvalidMessageException corrupted) {
                // An unreadable record is reported as a missing key id, the only checked exception
                // this method declares.
                throw new InvalidKeyIdException("Stored pre-key record is unreadable: " + preKeyId);
            }
        }
    }

    @Override
    public IdentityKeyStore.IdentityChange saveIdentity(
            SignalProtocolAddress address,
            IdentityKey identityKey) {
        IdentityKeyStore.IdentityChange change =
                super.saveIdentity(address, identityKey);
        // The key is written whatever change is reported, so storage holds the latest key seen for
        // the address.
        records.put(IDENTITIES, addressKey(address), identityKey.serialize());
        return change;
    }

    @Override
    public void storePreKey(int preKeyId, PreKeyRecord record) {
        super.storePreKey(preKeyId, record);
        records.put(PREKEYS, Integer.toString(preKeyId), record.serialize());
    }

    @Override
    public void removePreKey(int preKeyId) {
        super.removePreKey(preKeyId);
        records.delete(PREKEYS, Integer.toString(preKeyId));
    }

    @Override
    public void storeSignedPreKey(int signedPreKeyId, SignedPreKeyRecord record) {
        super.storeSignedPreKey(signedPreKeyId, record);
        records.put(SIGNED_PREKEYS, Integer.toString(signedPreKeyId), record.serialize());
    }

    @Override
    public void removeSignedPreKey(int signedPreKeyId) {
        super.removeSignedPreKey(signedPreKeyId);
        records.delete(SIGNED_PREKEYS, Integer.toString(signedPreKeyId));
    }

    @Override
    public void storeKyberPreKey(int kyberPreKeyId, KyberPreKeyRecord record) {
        super.storeKyberPreKey(kyberPreKeyId, record);
        records.put(KYBER_PREKEYS, Integer.toString(kyberPreKeyId), record.serialize());
    }

    @Override
    public void storeSession(SignalProtocolAddress address, SessionRecord record) {
        super.storeSession(address, record);
        records.put(SESSIONS, addressKey(address), record.serialize());
    }

    @Override
    public void deleteSession(SignalProtocolAddress address) {
        super.deleteSession(address);
        records.delete(SESSIONS, addressKey(address));
    }

    @Override
    public void deleteAllSessions(String name) {
        // Stored session keys hold the name in Base64, so each key is decoded to compare names.
        // Each of the name's sessions is deleted alone, in memory and stored: the in-memory
        // deleteAllSessions removes while it iterates its own map and throws when another name
        // has a session.
        for (String key : records.list(SESSIONS).keySet()) {
            SignalProtocolAddress address = parseAddress(key);
            if (address.getName().equals(name)) deleteSession(address);
        }
    }

    @Override
    public void markKyberPreKeyUsed(int kyberPreKeyId, int signedPreKeyId, ECPublicKey baseKey)
            throws ReusedBaseKeyException {
        // The replay key joins both prekey ids with the padding-free URL-safe Base64 of the base
        // key, e.g. "7:3:" plus the encoding. The same base key with a different prekey pair is
        // therefore a separate entry.
        String key = kyberPreKeyId + ":" + signedPreKeyId + ":"
                + Base64.encodeToString(baseKey.serialize(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // Used base keys are not replayed into memory at construction, so this stored check is
        // what rejects a base key that was marked before a restart.
        if (records.get(USED_KYBER_BASE_KEYS, key) != null) throw new ReusedBaseKeyException("Kyber prekey base key was already used");
        super.markKyberPreKeyUsed(kyberPreKeyId, signedPreKeyId, baseKey);
        // Persisted only after the superclass accepts the key; the stored byte is a marker whose
        // presence alone matters.
        records.put(USED_KYBER_BASE_KEYS, key, new byte[]{1});
    }

    private static IdentityKeyPair loadOrCreateIdentity(EncryptedRecordStore store) {
        byte[] encoded = store.get(IDENTITY, "pair");
        if (encoded == null) {
            IdentityKeyPair pair = IdentityKeyPair.generate();
            store.put(IDENTITY, "pair", pair.serialize());
            return pair;
        }
        try {
            return new IdentityKeyPair(encoded);
        } catch (InvalidKeyException corrupted) {
            // Failing rather than generating a new pair keeps a corrupt record from silently
            // changing this device's identity.
            throw new IllegalStateException("Stored identity key is unreadable; refusing to replace it", corrupted);
        }
    }

    private static int loadOrCreateRegistrationId(EncryptedRecordStore store) {
        byte[] encoded = store.get(REGISTRATION, "id");
        if (encoded != null) {
            // The record is the four-byte int written below; ByteBuffer uses big-endian order both
            // ways.
            if (encoded.length != 4) throw new IllegalStateException("Invalid registration record");
            int id = ByteBuffer.wrap(encoded).getInt();
            // A stored value outside 1 to 16380 is treated as corruption and fails construction
            // instead of being regenerated.
            if (id < 1 || id > 16380) throw new IllegalStateException("Invalid registration ID");
            return id;
        }
        // Written immediately so the same ID is read back after every restart.
        int id = KeyHelper.generateRegistrationId(false);
        store.put(REGISTRATION, "id", ByteBuffer.allocate(4).putInt(id).array());
        return id;
    }

    /**
     * Lets the restore lambdas throw the library's checked decoding exceptions, which
     * java.util.function types cannot.
     */
    private interface RecordLoader {
        void load(String key, byte[] data) throws InvalidMessageException, InvalidKeyException;
    }

    /**
     * Any unreadable record aborts construction rather than being skipped. Unchecked errors from
     * Integer.parseInt or parseAddress pass through unwrapped.
     */
    private void restore(String namespace, RecordLoader loader) {
        try {
            for (Map.Entry<String, byte[]> record : records.list(namespace).entrySet()) {
                loader.load(record.getKey(), record.getValue());
            }
        } catch (InvalidMessageException | InvalidKeyException corrupted) {
            throw new IllegalStateException("Stored Signal protocol record is unreadable", corrupted);
        }
    }

    /**
     * Padding-free URL-safe Base64 contains no '.', so the last dot always separates the name from
     * the device id; e.g. name "ab" with device 2 gives "YWI.2".
     */
    private static String addressKey(SignalProtocolAddress address) {
        return Base64.encodeToString(
                address.getName().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + "." + address.getDeviceId();
    }

    private static SignalProtocolAddress parseAddress(String key) {
        int separator = key.lastIndexOf('.');
        // Rejects a key with no dot, an empty name part or nothing after the dot.
        if (separator <= 0 || separator == key.length() - 1) {
            throw new IllegalStateException("Invalid stored protocol address");
        }
        // Decodes with the same URL-safe alphabet that addressKey used, so the name round-trips.
        String name = new String(Base64.decode(
                key.substring(0, separator),
                Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
        int deviceId = Integer.parseInt(key.substring(separator + 1));
        return new SignalProtocolAddress(name, deviceId);
    }
}
