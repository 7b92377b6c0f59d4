/*
 * Tests contact management on the app against one or two second phones that share a relay. It
 * covers adding a contact by ID with input checks, renaming, accepting or reporting message
 * requests from unknown senders, searching the chat list, verifying a contact from a photo of its
 * QR code, and removing a contact, which the other side reports back. Accounts come from
 * Phone.setUp, whose result is split on spaces. Index 0 is what the add dialog and addContact are
 * given, and index 1 is what messages and lookups use.
 */
package de.obnevio.privatmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;

import android.net.Uri;

import java.io.OutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import relay.RelayServer;

/** The Chats and Kontakte tabs: adding, naming, verifying and removing contacts, and requests. */
public class ChatsTest extends AppTest {
    private SecondDevice phoneB;
    private String[] a;
    private String[] b;

    @Before
    public void accounts() throws Exception {
        RelayServer.start();
        a = Phone.setUp(app).split(" ");
        phoneB = secondDevice("b");
        b = phoneB.<String>call(Phone.class, "setUp").split(" ");
    }


    /**
     * Opens the new-conversation dialog, types the ID into the first text field and confirms.
     */
    private static void addContact(MainActivity activity, String id) {
        Screen.tapDescribed(activity, "Neue Unterhaltung");
        Screen.type(activity, 0, id);
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void addContactByIdRefusesWrongAndUnknownIdsAndRenames() throws Exception {
        // B writes first; adding B by ID still reads both waiting messages.
        phoneB.call(Phone.class, "addContact", a[0]);
        phoneB.call(Phone.class, "send", a[1], "eins");
        phoneB.call(Phone.class, "send", a[1], "zwei");
        // A fetches B's two messages before it knows B, so they wait as a request.
        Phone.receive(app);
        MainActivity activity = startApp();
        // A malformed ID is refused with a toast before any lookup.
        addContact(activity, "x!");
        Screen.waitUntil(activity, () -> "Ungültige CipherNote-ID. Bitte prüfe die ID und versuche es erneut.".equals(Screen.toast()));
        // A well-formed ID without an account gets a different toast.
        addContact(activity, "ABCDEFGH2");
        Screen.waitUntil(activity, () -> Screen.toast().startsWith("Zu dieser CipherNote-ID gibt es kein Konto"));

        // B's ID is entered in lower case and still accepted, so the ID is matched regardless of
        // case.
        addContact(activity, b[0].toLowerCase());
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Code ungeprüft"));
        Phone.receive(app);
        // After the add, both waiting messages appear in B's conversation in the order they were
        // sent.
        assertEquals(List.of("< text eins []", "< text zwei []"), Phone.messages(app, b[1]));
        Screen.tap(activity, b[0]);
        Screen.type(activity, 0, "Bea");
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The new name is checked through contactDisplayName for B's contact.
        Screen.waitUntil(activity, () -> "Bea".equals(activity.contactDisplayName(activity.chatService.contactById(b[1]))));

        Screen.tapDescribed(activity, "Zurück zu Chats");
        Screen.tap(activity, "Kontakte");
        assertTrue(Screen.shows(activity, "Bea"));
    }

    @Test
    public void requestsAreAcceptedOrReportedAndBlocked() throws Exception {
        SecondDevice phoneC = secondDevice("c");
        String[] c = phoneC.<String>call(Phone.class, "setUp").split(" ");
        for (SecondDevice sender : new SecondDevice[]{phoneB, phoneC}) {
            sender.call(Phone.class, "addContact", a[0]);
            sender.call(Phone.class, "send", a[1], "Hallo, ich bin neu");
        }
        Phone.receive(app);
        MainActivity activity = startApp();
        // The banner counts the messages of both unknown senders.
        Screen.waitUntil(activity, () -> Screen.shows(activity, "2 Nachricht(en) aus unbekannten Anfragen warten."));

        Screen.tapDescribed(activity, "Absender genehmigen und Nachricht annehmen");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "1 Nachricht(en) aus unbekannten Anfragen warten."));
        // Either sender may be the one approved first, so the test accepts either and derives the
        // other from it below.
        String accepted = activity.chatService.contacts().get(0).accountId;
        assertTrue(accepted.equals(b[1]) || accepted.equals(c[1]));
        assertEquals("< text Hallo, ich bin neu []", Phone.messages(app, accepted).get(0));

        Screen.tap(activity, "wartende Nachricht(en)");
        Screen.choose("Melden");
        Screen.choose("Spam");
        String other = accepted.equals(b[1]) ? c[1] : b[1];
        // Reporting the remaining request as spam puts its sender on the blocked list and removes
        // the banner.
        Screen.waitUntil(activity, () -> activity.chatService.blockedSenderIds().contains(other));
        assertFalse(Screen.shows(activity, "unbekannten Anfragen"));
    }

    @Test
    public void chatListSearchFindsMessageText() throws Exception {
        Phone.addContact(app, b[0]);
        Phone.send(app, b[1], "Treffen am Hafen");
        MainActivity activity = startApp();
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Treffen am Hafen"));
        // HAFEN finds the message containing Hafen, so the search ignores case; a word in no
        // message shows the empty-result text.
        Screen.type(activity, 0, "HAFEN");
        assertFalse(Screen.shows(activity, "Keine passenden Chats gefunden."));
        Screen.type(activity, 0, "Bahnhof");
        assertTrue(Screen.shows(activity, "Keine passenden Chats gefunden."));
    }

    @Test
    public void qrPhotoOfThePeersCodeVerifiesTheContact() throws Exception {
        Phone.addContact(app, b[0]);
        MainActivity activity = startApp();
        SignalChatService.Contact contact = activity.chatService.contactById(b[1]);
        activity.showVerification(contact);
        Screen.waitUntil(activity, () -> Screen.shows(activity, "QR-Code fotografieren"));
        Screen.tap(activity, "QR-Code fotografieren");
        // Tapping the photo entry starts a camera intent for a result.
        Intent camera = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // The other phone shows the same code as a QR; the camera saves a photo of it.
        String code = activity.chatService.verificationCode(contact).replace(" ", "");
        Bitmap qr = VerificationQr.createBitmap(code);
        // The photo is written to the URI the app passed as EXTRA_OUTPUT, as JPEG at quality 95,
        // as a camera app would.
        Uri target = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = app.getContentResolver().openOutputStream(target)) {
            qr.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // RESULT_OK is returned with no data, so the app must read the photo from its own output
        // URI.
        org.robolectric.Shadows.shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // Waits for the match dialog, found by a fragment of its text, and confirms it.
        Screen.waitUntil(activity, () -> Screen.shows(activity, "stimm"));
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Screen.waitUntil(activity, () -> activity.chatService.contactById(b[1]).verified);
    }

    @Test
    public void removingAContactFromKontakteWipesBothEndsAndIsConfirmed() throws Exception {
        // Two contacts: the other one's session stays while the removed one's are deleted.
        SecondDevice phoneC = secondDevice("c");
        String[] c = phoneC.<String>call(Phone.class, "setUp").split(" ");
        // For each peer, A adds it and sends a message, and the peer receives and accepts A, so
        // both sides hold a session.
        for (String[] peer : new String[][]{b, c}) {
            Phone.addContact(app, peer[0]);
            Phone.send(app, peer[1], "Hallo");
            (peer == b ? phoneB : phoneC).call(Phone.class, "receive");
            (peer == b ? phoneB : phoneC).call(Phone.class, "accept", a[1]);
        }
        MainActivity activity = startApp();
        // Which phone is removed follows from the contact listed first, so the test works in
        // either order.
        SecondDevice removed = activity.chatService.contacts().get(0).accountId.equals(b[1]) ? phoneB : phoneC;
        Screen.tap(activity, "Kontakte");
        Screen.tapDescribed(activity, "Kontakt-Alias bearbeiten");
        // The alias dialog's neutral button leads to deletion, which is confirmed by typing
        // Löschen.
        Screen.tapDialogButton(DialogInterface.BUTTON_NEUTRAL);
        Screen.type(activity, 0, "Löschen");
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        Screen.waitUntil(activity, () -> activity.chatService.contacts().size() == 1);

        removed.call(Phone.class, "receive");
        // The removed peer's copy of the chat is empty once it has received.
        assertEquals(List.of(), removed.call(Phone.class, "messages", a[1]));
        Phone.receive(app);
        Screen.tap(activity, "Kontakte");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "hat den Chat auf seinem Gerät gelöscht"));
        Screen.tap(activity, "Bestätigen");
        // A receives the peer's report, shown in Kontakte, and confirming it leaves no pending
        // confirmation.
        Screen.waitUntil(activity, () -> activity.chatService.pendingContactWipeConfirmations().isEmpty());
    }
}
