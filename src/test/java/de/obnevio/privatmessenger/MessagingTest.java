/*
 * Tests messaging between two accounts. The test's own app Context is phone A and a SecondDevice
 * is phone B. A relay is started before each test. Most tests begin with connect(), which sets up
 * both accounts, makes A's first message arrive at B as a request and has B accept it, storing
 * both account ids in aId and bId. Actions on A call Phone directly; actions on B go through
 * phoneB.call with the method's name. Messages are compared as the one-line strings Phone.messages
 * builds, and anything sent only shows at the other phone after that phone runs receive.
 */
package de.obnevio.privatmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import relay.RelayServer;

/** Messaging between two accounts on two phones, through the relay stand-in. */
public class MessagingTest extends AppTest {
    /**
     * Phone B, built by twoPhones before each test with its own storage under the name "b".
     */
    private SecondDevice phoneB;
    /**
     * A's account id; it stays null until connect() runs.
     */
    private String aId;
    private String bId;

    @Before
    public void twoPhones() throws Exception {
        // Tests that need the relay unreachable call RelayServer.start().stop() themselves after
        // this.
        RelayServer.start();
        phoneB = secondDevice("b");
    }

    /** A adds B and writes first; B accepts the request. */
    private void connect() throws Exception {
        // Phone.setUp answers "cipherNoteId accountId": index 0 is the id a contact is added by,
        // and index 1 is the account id that messages are addressed to.
        String[] a = Phone.setUp(app).split(" ");
        String[] b = phoneB.<String>call(Phone.class, "setUp").split(" ");
        aId = a[1];
        bId = b[1];
        // Adding B by its first id must resolve to the same account id that B reported from its
        // own setup.
        assertEquals(bId, Phone.addContact(app, b[0]));
        Phone.send(app, bId, "Hallo B");
        // B has to receive before requests() lists anything; the entry "aId 1" means one message
        // from A is waiting.
        phoneB.call(Phone.class, "receive");
        assertEquals(List.of(aId + " 1"), phoneB.call(Phone.class, "requests"));
        // Phone.accept also runs receivePending, so the held message moves into B's conversation
        // with A.
        phoneB.call(Phone.class, "accept", aId);
    }

    @Test
    public void setupResumesAfterARelayFailureAndTopsUpPrekeys() throws Exception {
        // Starting and stopping at once leaves no reachable relay, so the first setup must fail
        // with IOException.
        RelayServer.start().stop();
        AccountSetupService setup = new AccountSetupService(app);
        try {
            setup.setup();
            fail("no relay, no account");
        } catch (IOException expected) {
        }
        // The failed setup still leaves a profile with an access token and an empty account id,
        // and the second setup must carry on with this same token.
        String token = setup.currentProfile().accessToken();
        assertTrue(setup.currentProfile().accountId.isEmpty());

        RelayServer.start();
        AccountSetupService.Profile profile = setup.setup();
        assertEquals(token, profile.accessToken());
        assertTrue(profile.prekeysPublished);
        // Running setup again through a new service on the same Context must return the existing
        // account, not create another one.
        assertEquals(profile.accountId, new AccountSetupService(app).setup().accountId);

        RelayApiClient relay = new RelayApiClient(app);
        int published = relay.availableOneTimePrekeys(token);
        // Fetching a bundle uses up one one-time prekey. For example, 10 published drop to 9, and
        // maintainPrekeys brings the count back to 10.
        relay.fetchPrekeyBundle(token, profile.cipherNoteId);
        assertEquals(published - 1, relay.availableOneTimePrekeys(token));
        setup.maintainPrekeys();
        assertEquals(published, relay.availableOneTimePrekeys(token));
    }

    @Test
    public void firstMessageIsARequestAndReceiptsComeBack() throws Exception {
        connect();
        // At B, the first message is incoming with an empty receipt status.
        assertEquals(List.of("< text Hallo B []"), phoneB.call(Phone.class, "messages", aId));
        // A's copy shows delivered only after A receives B's receipt.
        Phone.receive(app);
        assertEquals(List.of("> text Hallo B [delivered]"), Phone.messages(app, bId));

        // B marks the chat read and then replies, so one receive at A brings both the read receipt
        // and the new message.
        phoneB.call(Phone.class, "markRead", aId);
        phoneB.call(Phone.class, "send", aId, "Hallo A");
        Phone.receive(app);
        assertEquals(List.of("> text Hallo B [read]", "< text Hallo A []"), Phone.messages(app, bId));
    }

    @Test
    public void reactionEditAndDeleteForEveryoneShowAtThePeer() throws Exception {
        connect();
        // After this, A's list holds "Hallo B" at index 0 and "Frage" at index 1, which is the
        // message the reaction targets.
        phoneB.call(Phone.class, "send", aId, "Frage");
        Phone.receive(app);
        SignalChatService chat = Phone.chat(app);
        SignalChatService.Contact b = chat.contactById(bId);
        List<SignalChatService.ChatMessage> mine = chat.messages(bId);
        chat.setReaction(b, mine.get(1), "👍");
        chat.sendText(b, "eins");
        chat.sendText(b, "zwei");
        // The list is loaded again after the two sends so that index 2 is "eins" and index 3 is
        // "zwei"; the earlier list has neither.
        mine = chat.messages(bId);
        chat.editTextMessage(b, mine.get(2), "eins, korrigiert");
        chat.deleteForEveryone(b, mine.get(3));

        // One receive at B applies the reaction, the edit and the deletion together. B's copy of
        // "Frage" is outgoing and shows the reaction values in brackets.
        phoneB.call(Phone.class, "receive");
        List<String> atB = phoneB.call(Phone.class, "messages", aId);
        assertEquals("> text Frage [delivered] [👍]", atB.get(1));
        assertEquals("< text eins, korrigiert [] edited", atB.get(2));
        // Only the deleted mark is checked, not what the deleted message's body reads.
        assertTrue(atB.get(3), atB.get(3).endsWith(" deleted"));
    }

    @Test
    public void removingAContactWipesTheConversationAtBothEnds() throws Exception {
        connect();
        SignalChatService chat = Phone.chat(app);
        // A's side of the conversation is wiped right away, before B has received anything.
        assertTrue(chat.revokeContactAndDeleteConversation(bId));
        assertTrue(chat.messages(bId).isEmpty());

        // B's receive applies the wipe. A's next receive then yields exactly one pending
        // confirmation naming B.
        phoneB.call(Phone.class, "receive");
        assertEquals(List.of(), phoneB.call(Phone.class, "messages", aId));
        Phone.receive(app);
        List<SignalChatService.ContactWipeConfirmation> confirmations = chat.pendingContactWipeConfirmations();
        assertEquals(1, confirmations.size());
        assertEquals(bId, confirmations.get(0).peerAccountId);
        // Confirming by command id empties the pending list and removes B from A's contacts.
        assertTrue(chat.confirmContactWipeConfirmation(confirmations.get(0).commandId));
        assertTrue(chat.pendingContactWipeConfirmations().isEmpty());
        assertEquals(null, chat.contactById(bId));
    }

    @Test
    public void wrongEmptyAndUnknownIdsAreRefused() throws Exception {
        Phone.setUp(app);
        SignalChatService chat = Phone.chat(app);
        // Empty, blank, prefixed and symbol-bearing ids are all refused with the same
        // IllegalArgumentException message.
        for (String wrong : new String[]{"", "  ", "CN-ABC", "x!"}) {
            try {
                chat.addContact(wrong);
                fail(wrong);
            } catch (IllegalArgumentException refused) {
                assertEquals("Ungültige CipherNote-ID. Bitte prüfe die ID und versuche es erneut.", refused.getMessage());
            }
        }
        try {
            // A well-formed id that the relay does not know fails with a RelayException carrying
            // 404, and neither case adds a contact.
            chat.addContact("ABCDEFGH2");
            fail("unknown id");
        } catch (RelayApiClient.RelayException unknown) {
            assertEquals(404, unknown.statusCode);
        }
        assertTrue(chat.contacts().isEmpty());
    }

    @Test
    public void messageWaitsInTheOutboxWhileTheRelayIsDown() throws Exception {
        connect();
        // With the relay down, send does not throw. The message is kept at index 1 (after "Hallo
        // B") with status queued.
        RelayServer.start().stop();
        Phone.send(app, bId, "später");
        assertEquals("> text später [queued]", Phone.messages(app, bId).get(1));
        SignalChatService chat = Phone.chat(app);
        // The queued message is edited before it leaves. After the relay is back and the outbox is
        // flushed, B gets only the edited text and A's copy reads sent, both marked edited.
        chat.editTextMessage(Phone.contact(app, bId), chat.messages(bId).get(1), "später, um acht");

        RelayServer.start();
        chat.flushOutboxNow();
        phoneB.call(Phone.class, "receive");
        assertEquals("< text später, um acht [] edited", phoneB.<List<String>>call(Phone.class, "messages", aId).get(1));
        assertEquals("> text später, um acht [sent] edited", Phone.messages(app, bId).get(1));
    }
}
