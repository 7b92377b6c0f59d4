/*
 * Checks that DurableSignalProtocolStore, built over EncryptedRecordStore, keeps Signal protocol
 * state from one instance to the next over the same app. The first test gives a peer an in-memory
 * store holding a one-time, a signed and a Kyber pre-key. It starts a session from the durable
 * store, sends one message each way, and decrypts the peer's reply through a second durable
 * instance. The second test stores sessions for three names and checks that deleting one name's
 * sessions leaves the others in place.
 */
package de.obnevio.privatmessenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore;

public class DurableSignalProtocolStoreTest extends AppTest {
    @Test
    public void sessionAndIdentitySurviveANewStoreInstance() throws Exception {
        SignalProtocolAddress peer = new SignalProtocolAddress("peer", 1);
        SignalProtocolAddress self = new SignalProtocolAddress("self", 1);
        IdentityKeyPair peerIdentity = IdentityKeyPair.generate();
        // Registration id 7 here must match the first argument of the PreKeyBundle built below.
        InMemorySignalProtocolStore peerStore = new InMemorySignalProtocolStore(peerIdentity, 7);
        ECKeyPair oneTime = ECKeyPair.generate();
        ECKeyPair signed = ECKeyPair.generate();
        KEMKeyPair kyber = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
        // Both signatures are made with the peer's identity private key over the serialized public
        // keys, which is what SessionBuilder verifies against the identity key in the bundle.
        byte[] signedSignature = peerIdentity.getPrivateKey().calculateSignature(signed.getPublicKey().serialize());
        byte[] kyberSignature = peerIdentity.getPrivateKey().calculateSignature(kyber.getPublicKey().serialize());
        // The ids 1, 2 and 3 stored here are the ones the bundle names, so the peer can find each
        // pre-key when it decrypts the first message.
        peerStore.storePreKey(1, new PreKeyRecord(1, oneTime));
        peerStore.storeSignedPreKey(2, new SignedPreKeyRecord(2, 0L, signed, signedSignature));
        peerStore.storeKyberPreKey(3, new KyberPreKeyRecord(3, 0L, kyber, kyberSignature));

        DurableSignalProtocolStore store = new DurableSignalProtocolStore(new EncryptedRecordStore(app));
        // The bundle lists registration id 7, device id 1, one-time pre-key 1, signed pre-key 2
        // with its signature, the peer's identity key, and Kyber pre-key 3 with its signature.
        new SessionBuilder(store, peer).process(new PreKeyBundle(7, 1, 1, oneTime.getPublicKey(), 2,
                signed.getPublicKey(), signedSignature, peerIdentity.getPublicKey(), 3,
                kyber.getPublicKey(), kyberSignature));
        // The first message of a new session is a pre-key message, so the peer parses it as
        // PreKeySignalMessage, and decrypting it builds the peer's side of the session.
        CiphertextMessage first = new SessionCipher(store, peer).encrypt("eins".getBytes(StandardCharsets.UTF_8));
        new SessionCipher(peerStore, self).decrypt(new PreKeySignalMessage(first.serialize()));
        // The peer already has a session when it replies, so the reply is a plain SignalMessage
        // that the durable store has not yet seen.
        CiphertextMessage reply = new SessionCipher(peerStore, self).encrypt("zwei".getBytes(StandardCharsets.UTF_8));

        // Every check below reads from a second instance built over a new EncryptedRecordStore,
        // not from store.
        DurableSignalProtocolStore reopened = new DurableSignalProtocolStore(new EncryptedRecordStore(app));
        assertArrayEquals(store.localIdentityKeyPair().serialize(), reopened.localIdentityKeyPair().serialize());
        assertEquals(store.getLocalRegistrationId(), reopened.getLocalRegistrationId());
        assertTrue(reopened.containsSession(peer));
        assertEquals(peerIdentity.getPublicKey(), reopened.getIdentity(peer));
        // Decrypting the reply needs the ratchet state saved after the first encrypt, now loaded
        // through the reopened store.
        byte[] plain = new SessionCipher(reopened, peer).decrypt(new SignalMessage(reply.serialize()));
        assertEquals("zwei", new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void deletingOneNamesSessionsKeepsTheOthers() throws Exception {
        DurableSignalProtocolStore store = new DurableSignalProtocolStore(new EncryptedRecordStore(app));
        for (String name : new String[]{"alpha", "beta", "gamma"}) {
            // Each name gets a session on device 2, and an empty SessionRecord is enough because
            // only its presence is checked.
            store.storeSession(new SignalProtocolAddress(name, 2), new SessionRecord());
        }
        // deleteAllSessions takes a bare name rather than an address.
        store.deleteAllSessions("alpha");
        DurableSignalProtocolStore reopened = new DurableSignalProtocolStore(new EncryptedRecordStore(app));
        // Both the original instance and a freshly opened one report no session for alpha, so the
        // delete reached storage.
        assertFalse(store.containsSession(new SignalProtocolAddress("alpha", 2)));
        assertEquals(List.of(), reopened.getSubDeviceSessions("alpha"));
        // beta still lists device 2, so the delete left other names alone.
        assertEquals(List.of(2), reopened.getSubDeviceSessions("beta"));
    }
}
