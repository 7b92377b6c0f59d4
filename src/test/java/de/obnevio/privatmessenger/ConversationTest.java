/*
 * Exercises the conversation screen between the app and a second phone connected before each test.
 * It covers sending text, replies, emoji and stickers, receipts and typing, paging in older
 * messages, reactions, edits, deletion, copy and forward, once-text messages, sending while the
 * relay is down, retention, per-chat tones and the chat options menu. Actions on the app's screen
 * are checked against what the other phone stores after it receives. That is read through static
 * helpers the second phone calls by name. Rows from Phone.messages hold direction, kind, body and
 * status, as the assertions spell out.
 */
package de.obnevio.privatmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import relay.RelayServer;

/** The conversation screen between two phones: composer, bubbles, message actions, chat options. */
public class ConversationTest extends AppTest {
    private SecondDevice phoneB;
    private String[] ids;

    @Before
    public void twoContacts() throws Exception {
        RelayServer.start();
        phoneB = secondDevice("b");
        ids = connect(phoneB);
    }

    private void send(MainActivity activity, String text) {
        // Types into the first text field and taps the send button.
        Screen.type(activity, 0, text);
        Screen.tapDescribed(activity, "Senden");
    }

    static String replyOf(Context context, String peer, String body) {
        for (SignalChatService.ChatMessage m : Phone.chat(context).messages(peer)) {
            // Uses the first message with this body. It reports Antwort when the message names a
            // receipt it replies to and keine when that reference is empty; null means no such
            // message.
            if (m.body.equals(body)) return m.replyToReceiptId.isEmpty() ? "keine" : "Antwort";
        }
        return null;
    }

    @Test
    public void composerSendsTextRepliesStickersAndEmojiAndShowsReceiptsAndTyping() throws Exception {
        MainActivity activity = openChat(ids[2], "Hallo");
        phoneB.call(Phone.class, "send", ids[1], "Frage?");
        phoneB.call(Phone.class, "typing", ids[1]);
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Frage?") && Screen.shows(activity, "schreibt …"));

        // Choosing Antworten on B's message makes the next send a reply to it.
        Screen.longPress(activity, "Frage?");
        Screen.choose("Antworten");
        send(activity, "Antwort");
        Screen.tapDescribed(activity, "Emoji und Sticker");
        Screen.tapDescribed(activity, "Emoji 😀");
        // The emoji is put into the composer rather than sent.
        assertEquals("😀", Screen.find(Screen.top(activity), "😀").getText().toString());
        Screen.tap(activity, "Sticker");
        Screen.tapDescribed(activity, "Sticker 🎉");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "🎉") && Screen.shows(activity, "Antwort"));

        phoneB.call(Phone.class, "receive");
        // On B the message arrives as a reply, and the sticker as its own kind.
        assertEquals("Antwort", phoneB.call(ConversationTest.class, "replyOf", ids[1], "Antwort"));
        assertTrue(phoneB.<List<String>>call(Phone.class, "messages", ids[1]).contains("< sticker 🎉 []"));
        phoneB.call(Phone.class, "markRead", ids[1]);
        // Once B marks the chat read, A's bubble shows the read status.
        Screen.waitUntil(activity, () -> Screen.shows(activity, "✓✓ Gelesen"));
    }

    @Test
    public void olderMessagesArePagedIn() throws Exception {
        // Fifty messages plus the opening Hallo make 51 entries, of which 50 show at first.
        for (int i = 1; i <= 50; i++) Phone.send(app, ids[3], "Nummer " + i);
        MainActivity activity = openChat(ids[2], "Ältere Nachrichten laden");
        assertEquals(50, messagesShown(activity));
        assertTrue("the newest message shows", Screen.shows(activity, "Nummer 50"));
        Screen.tap(activity, "Ältere Nachrichten laden");
        // Loading older messages brings the count to 51, and the button goes because nothing older
        // is left.
        Screen.waitUntil(activity, () -> messagesShown(activity) == 51);
        assertFalse(Screen.shows(activity, "Ältere Nachrichten laden"));
    }

    @Test
    public void reactEditDeleteForEveryoneAndCopyFromALongPress() throws Exception {
        phoneB.call(Phone.class, "send", ids[1], "Frage?");
        Phone.receive(app);
        MainActivity activity = openChat(ids[2], "Hallo");
        Screen.longPress(activity, "Frage?");
        Screen.choose("Mit Emoji reagieren");
        Screen.tapDescribed(activity, "Reaktion 👍");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "👍"));

        Screen.longPress(activity, "Hallo");
        Screen.choose("Kopieren");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hallo", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Screen.longPress(activity, "Hallo");
        Screen.choose("Bearbeiten");
        Screen.type(activity, 0, "Hallo, korrigiert");
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Screen.waitUntil(activity, () -> Screen.shows(activity, "bearbeitet"));
        send(activity, "Ups");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Ups"));
        Screen.longPress(activity, "Ups");
        Screen.choose("Für alle löschen");
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Diese Nachricht wurde gelöscht"));

        phoneB.call(Phone.class, "receive");
        List<String> atB = phoneB.call(Phone.class, "messages", ids[1]);
        // B's rows show the edit, B's own message read with A's reaction, and the third row
        // deleted for everyone.
        assertTrue(atB.toString(), atB.contains("< text Hallo, korrigiert [] edited"));
        assertTrue(atB.toString(), atB.contains("> text Frage? [read] [👍]"));
        assertTrue(atB.toString(), atB.get(2).endsWith(" deleted"));
        // Only own text can be edited: the peer's message is refused.
        SignalChatService chat = activity.chatService;
        // Entry 1 in A's conversation is the message B sent.
        SignalChatService.ChatMessage theirs = chat.messages(ids[3]).get(1);
        try {
            chat.editTextMessage(chat.contactById(ids[3]), theirs, "fremd");
            throw new AssertionError("edited someone else's message");
        } catch (SecurityException refused) {
            assertEquals("Nur eigene Textnachrichten können bearbeitet werden", refused.getMessage());
        }
    }

    @Test
    public void onceTextForwardLocalDeleteAndRetry() throws Exception {
        MainActivity activity = openChat(ids[2], "Hallo");
        Screen.type(activity, 0, "Geheim");
        Screen.tapDescribed(activity, "Anhängen");
        Screen.choose("Einmal-Nachricht senden");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Einmal-Nachricht"));
        phoneB.call(Phone.class, "receive");
        // A once-text opens on B once; a second consume must throw.
        assertEquals("Geheim", phoneB.call(ConversationTest.class, "openOnce", ids[1]));
        try {
            phoneB.call(ConversationTest.class, "openOnce", ids[1]);
            throw new AssertionError("opened twice");
        } catch (SecurityException once) {
            // MessageDialogs.onceTextFailure turns the exception's message into the text shown to
            // the user.
            assertEquals("Diese Einmal-Nachricht wurde schon geöffnet.", MessageDialogs.onceTextFailure(once.getMessage()));
        }

        Screen.longPress(activity, "Hallo");
        Screen.choose("Weiterleiten");
        Screen.choose(ids[2]);
        // Forwarding into the same chat leaves two Hallo rows. The spaces in the filter make it
        // match the body field only.
        Screen.waitUntil(activity, () -> Phone.messages(app, ids[3]).stream().filter(m -> m.contains(" Hallo ")).count() == 2);
        Screen.longPress(activity, "Hallo");
        Screen.choose("Nachrichtenoptionen");
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button of the message options deletes one copy locally, leaving one.
        Screen.waitUntil(activity, () -> Phone.messages(app, ids[3]).stream().filter(m -> m.contains(" Hallo ")).count() == 1);

        // start().stop() leaves no relay running, so the next send waits for a connection.
        RelayServer.start().stop();
        send(activity, "Später");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Wartet auf Verbindung"));
        RelayServer.start();
        Screen.waitUntil(activity, () -> !Screen.shows(activity, "Wartet auf Verbindung"));
        // After the restart the queued message goes out; it may show as sent or already delivered.
        assertTrue(Phone.messages(app, ids[3]).contains("> text Später [sent]")
                || Phone.messages(app, ids[3]).contains("> text Später [delivered]"));
    }

    @Test
    public void chatRetentionIsSetInChatOptionsAndKeptMessagesShowNoTimer() throws Exception {
        MainActivity activity = openChat(ids[2], "Hallo");
        Screen.tapDescribed(activity, "Chatoptionen");
        Screen.choose("Selbstlöschende Nachrichten");
        Screen.tap(activity, "7 Tage");
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The chosen retention is stored per conversation as 7 days.
        Screen.waitUntil(activity, () -> activity.chatService.conversationRetentionDays(ids[3]) == 7);
        send(activity, "Bald weg");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "⌛ 7 Tage"));
        Screen.longPress(activity, "Bald weg");
        Screen.choose("Nachrichtenoptionen");
        // The neutral button in the message options keeps this message, so its timer goes away.
        Screen.tapDialogButton(DialogInterface.BUTTON_NEUTRAL);
        Screen.waitUntil(activity, () -> !Screen.shows(activity, "⌛"));

        Screen.tapDescribed(activity, "Chatoptionen");
        Screen.choose("Selbstlöschende Nachrichten");
        // The link leads to the default message duration in the settings.
        Screen.tap(activity, "in den Einstellungen");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Standard-Nachrichtendauer"));
    }

    private void pickChatTone(MainActivity activity, Uri picked) {
        Screen.tapDescribed(activity, "Chatoptionen");
        Screen.choose("Benachrichtigungston");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker must offer the default entry, which stands for the global tone.
        assertTrue(picker.intent.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false));
        // The given URI is returned as the picked one; null is what the picker returns for
        // silence.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
    }

    @Test
    public void chatOptionsSetTheChatsOwnToneSilenceAndTheGlobalToneAgain() throws Exception {
        MainActivity activity = openChat(ids[2], "Hallo");
        pickChatTone(activity, Uri.parse("content://media/internal/audio/media/7"));
        // A picked URI is stored as this chat's own setting.
        assertEquals("content://media/internal/audio/media/7", CipherNotePush.contactSoundSetting(app, ids[3]));
        pickChatTone(activity, null);
        assertEquals("Lautlos", CipherNotePush.contactSoundLabel(app, ids[3]));
        pickChatTone(activity, Settings.System.DEFAULT_NOTIFICATION_URI);
        // Picking the system default notification URI removes the chat's own setting, so the
        // global tone applies again.
        assertNull(CipherNotePush.contactSoundSetting(app, ids[3]));
    }

    private static long messagesShown(MainActivity activity) {
        // Only text views on the top window matching Nummer n or Hallo are counted, so headers and
        // buttons do not add to the count.
        return Screen.texts(Screen.top(activity)).stream()
                .filter(view -> view.getText().toString().matches("Nummer \\d+|Hallo")).count();
    }

    static String openOnce(Context context, String peer) throws Exception {
        for (SignalChatService.ChatMessage m : Phone.chat(context).messages(peer)) {
            // Consumes the first oncetext message by its record id and returns its text; a second
            // call on the same record throws.
            if ("oncetext".equals(m.kind)) return Phone.chat(context).consumeOnceText(m.recordId);
        }
        return null;
    }

    @Test
    public void chatOptionsSearchMuteAndClear() throws Exception {
        Phone.send(app, ids[3], "Treffen um acht");
        // The once-text also contains acht, so its absence below shows that once-texts are not
        // searched.
        Phone.chat(app).queueOnceText(Phone.contact(app, ids[3]), "acht geheime Worte");
        MainActivity activity = openChat(ids[2], "Hallo");
        Screen.tapDescribed(activity, "Chatoptionen");
        Screen.choose("Im Chat suchen");
        // ACHT in upper case still matches, so the search ignores case.
        Screen.type(activity, 0, "ACHT");
        Screen.waitUntil(activity, () -> !Screen.shows(activity, "Hallo"));
        assertTrue(Screen.shows(activity, "Treffen um acht"));
        assertFalse("a once-text is not searched", Screen.shows(activity, "Einmal-Nachricht"));

        Screen.tapDescribed(activity, "Chatoptionen");
        Screen.choose("Medien");
        // With nothing but text in the chat, the media view reports it is empty and is closed with
        // the negative button.
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Keine Medien in diesem Chat"));
        Screen.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);

        Screen.tapDescribed(activity, "Chatoptionen");
        Screen.choose("Sicherheitscode prüfen");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Verglichen – verifizieren"));
        Screen.tap(activity, "Verglichen – verifizieren");
        // Confirming the comparison marks the contact as verified.
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Code geprüft"));

        Screen.tapDescribed(activity, "Chatoptionen");
        Screen.choose("Stummschalten");
        assertTrue(MainActivity.isChatMuted(app, ids[3]));
        Screen.tapDescribed(activity, "Chatoptionen");
        Screen.choose("Chat leeren");
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Clearing empties the stored conversation, not just the screen.
        Screen.waitUntil(activity, () -> Phone.messages(app, ids[3]).isEmpty());
    }
}
