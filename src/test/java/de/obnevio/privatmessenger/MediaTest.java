/*
 * Drives the chat screen of this phone under Robolectric while a second device runs this class's
 * static helpers by name through phoneB.call and returns their results. Before each test a relay
 * server starts, the two devices are connected, and the chat is opened. The private helpers hand
 * picker results back to the activity, and they fake a recording by writing bytes to the
 * recorder's output file and advancing the clock. They also find views by content description,
 * taking the last match. The static helpers send media straight through the chat service, or
 * report what the receiving side holds as short strings such as "audio 4096 einmal".
 */
package de.obnevio.privatmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import relay.RelayServer;

/** Images, files, voice notes and locations from one phone to the other, and opened there. */
public class MediaTest extends AppTest {
    /**
     * The other device. Static methods of this class run on it by name through call, which
     * supplies the Context that each of them takes first.
     */
    private SecondDevice phoneB;
    /**
     * Filled by connect: index 2 opens the chat on this phone, index 1 is the peer passed to
     * helpers run on phoneB, and index 3 reads this phone's message list.
     */
    private String[] ids;
    private MainActivity activity;

    @Before
    public void chatOpen() throws Exception {
        RelayServer.start();
        phoneB = secondDevice("b");
        ids = connect(phoneB);
        // Every test starts with this chat already open on this phone.
        activity = openChat(ids[2], "Hallo");
    }

    /**
     * Writes the bytes into the app cache and returns a file: URI, so a picker answer points at
     * real content.
     */
    private Uri file(String name, byte[] content) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    /** The picker or camera the app asked for hands back its result. */
    private Intent answer(Uri picked) {
        // Takes the next pending startActivityForResult request, so each call answers exactly one
        // picker or camera request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A null pick returns RESULT_OK with no data Intent.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
        // Idling the main looper lets the activity handle the result before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    /** What the second phone has of the newest message of this kind: "kind bytes" or the error. */
    static String received(Context context, String peer, String kind) throws Exception {
        Phone.receive(context);
        List<SignalChatService.ChatMessage> messages = Phone.chat(context).messages(peer);
        // Scans from the end so the newest message of the kind wins. A 4096-byte view-once voice
        // note gives "audio 4096 einmal", and "nichts" means nothing of that kind was found.
        for (int i = messages.size() - 1; i >= 0; i--) {
            SignalChatService.ChatMessage m = messages.get(i);
            if (!m.kind.equals(kind)) continue;
            // Any kind other than image or audio is read as a file, and a missing attachment
            // counts as 0 bytes.
            byte[] data = kind.equals("image") ? Phone.chat(context).image(m.attachmentId)
                    : kind.equals("audio") ? Phone.chat(context).audio(m.attachmentId) : Phone.chat(context).file(m.attachmentId);
            return kind + " " + (data == null ? 0 : data.length) + (VoiceAudio.isViewOnce(m.body) ? " einmal" : "");
        }
        return "nichts";
    }

    /**
     * Opens the first view-once message of the kind, scanning oldest first, and consumes anything
     * other than an image as audio. A second call for the same message throws SecurityException,
     * which the image test relies on.
     */
    static String openOnce(Context context, String peer, String kind) throws Exception {
        for (SignalChatService.ChatMessage m : Phone.chat(context).messages(peer)) {
            if (m.kind.equals(kind) && VoiceAudio.isViewOnce(m.body)) {
                byte[] data = kind.equals("image") ? Phone.chat(context).consumeViewOnceImage(m.recordId, m.attachmentId)
                        : Phone.chat(context).consumeViewOnceAudio(m.recordId, m.attachmentId);
                return kind + " " + data.length;
            }
        }
        return "nichts";
    }

    static void sendImage(Context context, String peer) throws Exception {
        // Sends a 300 × 200 PNG straight through the chat service, without the picker or the
        // preview dialog.
        Phone.chat(context).sendImage(Phone.contact(context, peer), ProfileTest.png(300, 200), "image/png", "bild.png");
    }

    @Test
    public void imageFromTheGalleryIsConvertedSentAndOpenedOnceWhenViewOnce() throws Exception {
        Screen.tapDescribed(activity, "Anhängen");
        Screen.choose("Bild aus Galerie");
        answer(file("bild.png", ProfileTest.png(640, 480)));
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Bild senden?"));
        // The positive button sends a normal image, and the sent entry appears in this phone's
        // list as a line starting "> image".
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Screen.waitUntil(activity, () -> Phone.messages(app, ids[3]).stream().anyMatch(m -> m.startsWith("> image")));
        assertTrue(phoneB.<String>call(MediaTest.class, "received", ids[1], "image").startsWith("image "));

        Screen.tapDescribed(activity, "Anhängen");
        Screen.choose("Bild aus Galerie");
        answer(file("geheim.png", ProfileTest.png(64, 64)));
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Bild senden?"));
        // Tapping neutral and then positive sends the image as view-once, which the receiver
        // reports with a trailing " einmal".
        Screen.tapDialogButton(DialogInterface.BUTTON_NEUTRAL);
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Einmalbild"));
        assertTrue(phoneB.<String>call(MediaTest.class, "received", ids[1], "image").endsWith(" einmal"));
        assertTrue(phoneB.<String>call(MediaTest.class, "openOnce", ids[1], "image").startsWith("image "));
        // Opening the same view-once image a second time must throw, and with exactly the message
        // below.
        try {
            phoneB.call(MediaTest.class, "openOnce", ids[1], "image");
            fail("a view-once image opened twice");
        } catch (SecurityException once) {
            assertEquals("Einmalbild wurde bereits geöffnet oder ist ungültig", once.getMessage());
        }

        phoneB.call(MediaTest.class, "sendImage", ids[1]);
        Screen.waitUntil(activity, () -> Screen.find(Screen.top(activity), "Foto") == null
                && Phone.messages(app, ids[3]).stream().anyMatch(m -> m.startsWith("< image")));
        Screen.waitUntil(activity, () -> true);
        List<View> photos = new java.util.ArrayList<>();
        collectDescribed(Screen.top(activity), "Foto", photos);
        // The last "Foto" view in tree order is clicked, and it must open a dialog.
        photos.get(photos.size() - 1).performClick();
        Screen.waitUntil(activity, () -> ShadowDialog.getLatestDialog().isShowing());
    }

    private static void collectDescribed(View view, String description, List<View> found) {
        // Comparing against String.valueOf means a view with no description compares as "null"
        // instead of throwing.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) found.add(view);
        // The search is depth-first, so matches are added in the order they appear in the view
        // tree.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectDescribed(((android.view.ViewGroup) view).getChildAt(i), description, found);
            }
        }
    }

    @Test
    public void tooLargeAndUnsupportedImagesAreRefused() throws Exception {
        try {
            // 9 MiB is 9,437,184 bytes, and one byte more must be refused with the message below.
            AttachmentMedia.readLimited(new ByteArrayInputStream(new byte[9 * 1024 * 1024 + 1]), false);
            fail("over the gallery limit");
        } catch (IllegalArgumentException refused) {
            assertEquals("Bild ist größer als 9 MiB", refused.getMessage());
        }
        try {
            // Bytes that form no image make the conversion fail with an IOException carrying this
            // message.
            AttachmentMedia.convertToJpeg("kein Bild".getBytes());
            fail("not an image");
        } catch (java.io.IOException refused) {
            assertEquals("Dieses Bildformat oder diese Bildgröße wird nicht unterstützt", refused.getMessage());
        }
        Screen.tapDescribed(activity, "Anhängen");
        Screen.choose("Bild aus Galerie");
        // Through the UI the same bad file ends in a toast starting "Bild kann nicht geöffnet
        // werden".
        answer(file("kein-bild.png", "kein Bild".getBytes()));
        Screen.waitUntil(activity, () -> String.valueOf(Screen.toast()).startsWith("Bild kann nicht geöffnet werden"));
    }

    static void sendFile(Context context, String peer) throws Exception {
        // Sends the 9 bytes of "Protokoll" as protokoll.txt from the other device without going
        // through the UI.
        Phone.chat(context).sendFile(Phone.contact(context, peer), "Protokoll".getBytes(), "text/plain", "protokoll.txt");
    }

    @Test
    public void fileIsSentAndOpensInAnotherApp() throws Exception {
        Screen.tapDescribed(activity, "Anhängen");
        Screen.choose("Datei");
        answer(file("notiz.txt", "Einkaufsliste".getBytes()));
        Screen.waitUntil(activity, () -> Phone.messages(app, ids[3]).stream().anyMatch(m -> m.startsWith("> file")));
        // "Einkaufsliste" is 13 bytes, so the receiver reports "file 13".
        assertEquals("file 13", phoneB.call(MediaTest.class, "received", ids[1], "file"));

        phoneB.call(MediaTest.class, "sendFile", ids[1]);
        Screen.waitUntil(activity, () -> Screen.shows(activity, "protokoll.txt"));
        Screen.tapDescribed(activity, "Chatoptionen");
        Screen.choose("Medien");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Medien"));
        Screen.choose("protokoll.txt");
        // Opening the file starts a chooser, and its EXTRA_INTENT holds the view intent whose type
        // and content are checked.
        Screen.waitUntil(activity, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", view.getType());
        // The data URI must be readable through the content resolver and give back the bytes that
        // were sent.
        assertEquals("Protokoll", new String(app.getContentResolver().openInputStream(view.getData()).readAllBytes()));

        // A file that cannot be read says why, not that the server is unreachable.
        Screen.tapDescribed(activity, "Anhängen");
        Screen.choose("Datei");
        // The URI points at a file that was never written.
        answer(Uri.fromFile(new File(app.getCacheDir(), "fehlt.txt")));
        Screen.waitUntil(activity, () -> String.valueOf(Screen.toast()).contains("fehlt.txt"));
    }

    private void hold(View mic, int action, float y) {
        // Every event uses down time 0 and x 10; only the action and y vary, so dragging upward
        // shows as a smaller y.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
        // Idling after each event lets the work posted by the touch run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The microphone's part: the recording the recorder writes to the file it was given. */
    private void speak() throws Exception {
        // Reads the private recorder field by reflection and writes 4096 zero bytes to its output
        // path, which is the size the receiver later reports; the 2-second clock advance gives the
        // recording a length.
        String output = shadowOf((android.media.MediaRecorder) field(activity, "recorder")).getOutputPath();
        Files.write(new File(output).toPath(), new byte[4096]);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void sendVoice(Context context, String peer, boolean viewOnce) throws Exception {
        // Sends 2048 zero bytes with a length value of 3000, passing the flag through to choose
        // view-once.
        Phone.chat(context).sendVoiceNote(Phone.contact(context, peer), new byte[2048], 3000, null, viewOnce);
    }

    @Test
    public void voiceNotesAreRecordedSentLockedAsViewOnceAndPlayed() throws Exception {
        // RECORD_AUDIO is granted before the mic is pressed so that recording can start.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View mic = described("Sprachnachricht aufnehmen");
        hold(mic, MotionEvent.ACTION_DOWN, 500);
        assertTrue(Screen.shows(activity, "Aufnahme läuft"));
        speak();
        // Releasing at the same y as the press ends the recording and sends it, and the receiver
        // reports the 4096 bytes that speak wrote.
        hold(mic, MotionEvent.ACTION_UP, 500);
        Screen.waitUntil(activity, () -> Phone.messages(app, ids[3]).stream().anyMatch(m -> m.startsWith("> audio")));
        assertEquals("audio 4096", phoneB.call(MediaTest.class, "received", ids[1], "audio"));

        hold(mic, MotionEvent.ACTION_DOWN, 500);
        speak();
        // Dragging up 90 dp from y 500 while holding locks the recording, after which "Einmal"
        // sends it as view-once.
        hold(mic, MotionEvent.ACTION_MOVE, 500 - activity.dp(90));
        assertTrue(Screen.shows(activity, "Aufnahme gesperrt"));
        Screen.tap(activity, "Einmal");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Einmal-Sprachnachricht"));
        assertEquals("audio 4096 einmal", phoneB.call(MediaTest.class, "received", ids[1], "audio"));
        assertEquals("audio 4096", phoneB.call(MediaTest.class, "openOnce", ids[1], "audio"));

        // Every source the shadow player opens reports a 3000 ms duration, so the row shows 0:03
        // as the total.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        phoneB.call(MediaTest.class, "sendVoice", ids[1], false);
        Screen.waitUntil(activity, () -> Screen.shows(activity, "0:00 / 0:03"));
        Screen.tapDescribed(activity, "Sprachnachricht abspielen");
        Screen.waitUntil(activity, () -> described("Wiedergabe anhalten") != null);
        // After 1.5 s of simulated playback the position reads 0:01, so partial seconds are
        // dropped rather than rounded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(Screen.shows(activity, "0:01 / 0:03"));
        Screen.tapDescribed(activity, "Wiedergabe anhalten");
        assertTrue(described("Wiedergabe anhalten") == null);
        // The pause keeps the position: the time stands still, and the next tap goes on from there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screen.tapDescribed(activity, "Sprachnachricht abspielen");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 1.5 s before the pause plus 1 s after resuming is 2.5 s, shown as 0:02.
        assertTrue(Screen.shows(activity, "0:02 / 0:03"));

        phoneB.call(MediaTest.class, "sendVoice", ids[1], true);
        // A view-once note from the other phone is labelled as playable only once.
        Screen.waitUntil(activity, () -> Screen.shows(activity, "nur einmal abspielbar"));
        described("Sprachnachricht abspielen").performClick();
        Screen.waitUntil(activity, () -> described("Wiedergabe anhalten") != null);
        // Paused and then stopped by another note, the view-once note is played too.
        Screen.tapDescribed(activity, "Wiedergabe anhalten");
        Screen.tapDescribed(activity, "Sprachnachricht abspielen");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Einmal-Sprachnachricht abgespielt")
                && described("Wiedergabe anhalten") != null);
        // A refresh while the note plays hands its new row the playing state and the pause tap.
        phoneB.call(Phone.class, "send", ids[1], "Neu");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Neu"));
        Screen.tapDescribed(activity, "Wiedergabe anhalten");
        Screen.waitUntil(activity, () -> true);
        // After the pause tap on the rebuilt row no pause button remains, so the tap paused
        // playback rather than restarting it.
        assertTrue("paused, not started again", described("Wiedergabe anhalten") == null);
    }

    private View described(String description) {
        List<View> found = new java.util.ArrayList<>();
        collectDescribed(Screen.top(activity), description, found);
        // Returns the last match in tree order, or null when no view has the description.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Another client's location, sent through the app's own encrypted send path. */
    static void sendLocation(Context context, String peer) throws Exception {
        JSONObject location = new JSONObject().put("kind", "location").put("latitude", 52.52).put("longitude", 13.405)
                .put("accuracyMeters", 12.0).put("measuredAt", System.currentTimeMillis());
        // sendContent is private, so it is looked up by its exact parameter types and opened with
        // setAccessible. It is invoked with the contact, the JSON, "location", the JSON's text and
        // null.
        java.lang.reflect.Method send = SignalChatService.class.getDeclaredMethod("sendContent",
                SignalChatService.Contact.class, JSONObject.class, String.class, String.class, String.class);
        send.setAccessible(true);
        send.invoke(Phone.chat(context), Phone.contact(context, peer), location, "location", location.toString(), null);
    }

    @Test
    public void receivedLocationShowsAndOpensInAMapApp() throws Exception {
        phoneB.call(MediaTest.class, "sendLocation", ids[1]);
        Screen.waitUntil(activity, () -> Screen.shows(activity, "In Karten-App öffnen"));
        Screen.tap(activity, "In Karten-App öffnen");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent map = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // Coordinates are written with six decimals in both the geo path and the q query: 52.52
        // becomes 52.520000 and 13.405 becomes 13.405000.
        assertEquals("geo:52.520000,13.405000?q=52.520000,13.405000", map.getData().toString());
    }
}
