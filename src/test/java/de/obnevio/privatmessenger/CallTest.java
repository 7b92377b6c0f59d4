/*
 * Runs voice calls between the app and a second phone over a relay started before each test. It
 * checks the call screen, the ringing and ongoing notifications, speaker handling, the call
 * entries written to both conversations, and the settings that turn calls away. The static helpers
 * are invoked on the second phone by name through SecondDevice.call, so each takes that phone's
 * Context and acts through its CallManager. awaitState and awaitLog block by polling for up to 20
 * seconds. Tests start a call, wait for both sides to reach a state, and compare the newest chat
 * entry.
 */
package de.obnevio.privatmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.View;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import relay.RelayServer;

/** Voice calls between two phones: signals through the relay, the call screen, notifications and settings. */
public class CallTest extends AppTest {
    private SecondDevice phoneB;
    private String[] ids;
    /**
     * Shadow of the app's NotificationManager, used to find the ringing notification under id
     * 43002.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void twoContacts() throws Exception {
        RelayServer.start();
        phoneB = secondDevice("b");
        ids = connect(phoneB);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Receives on the phone until its call is in the state. */
    static String awaitState(Context context, String state) throws Exception {
        long end = System.currentTimeMillis() + 20_000L;
        // States are compared by enum name. Each poll calls Phone.receive so that call signals
        // waiting at the relay are processed.
        while (!CallManager.get(context).state().name().equals(state)) {
            // The failure message names the state actually reached.
            if (System.currentTimeMillis() > end) throw new AssertionError(CallManager.get(context).state() + ", not " + state);
            Phone.receive(context);
            Thread.sleep(100);
        }
        return state;
    }

    static void allowCalls(Context context) {
        // Turns calls on and accepts them from unverified contacts too, so the phone does not turn
        // the caller away.
        CallManager.setCallsEnabled(context, true);
        CallManager.setVerifiedOnly(context, false);
    }

    static void accept(Context context) {
        CallManager.get(context).accept();
    }

    static String securityCode(Context context) {
        return CallManager.get(context).securityCode();
    }

    /** Starts a call; returns how many entries the conversation had before. */
    static int startCall(Context context, String peer) {
        // checkCanStart returns null when a call may start; any other value fails the test.
        assertNull(CallManager.get(context).checkCanStart(peer));
        return ring(context, peer);
    }

    /** Starts a call without the start check, which would see the other phone's audio here. */
    static int ring(Context context, String peer) {
        // The count is taken before the call, so awaitLog can tell when the call's own entry has
        // been added.
        int before = Phone.chat(context).messages(peer).size();
        CallManager.get(context).startOutgoing(peer, "A");
        return before;
    }

    /** Waits for the call's history entry and returns it. */
    static String awaitLog(Context context, String peer, Integer before) throws Exception {
        long end = System.currentTimeMillis() + 20_000L;
        List<SignalChatService.ChatMessage> messages;
        // Does not call receive. It waits until the count exceeds the one taken before the call
        // and then returns the newest entry's body.
        while ((messages = Phone.chat(context).messages(peer)).size() <= before) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no call entry");
            Thread.sleep(100);
        }
        return messages.get(messages.size() - 1).body;
    }

    static String call(Context context, String peer) throws Exception {
        // Checks, starts and waits in one step, returning the text of the call's history entry.
        return awaitLog(context, peer, startCall(context, peer));
    }

    @Test
    public void callFromTheChatRingsAtBIsAnsweredAndHungUpAndLoggedAtBoth() throws Exception {
        // B must allow calls, or its side would turn this call away.
        phoneB.call(CallTest.class, "allowCalls");
        MainActivity activity = openChat(ids[2], "Hallo");
        Screen.tapDescribed(activity, "Anrufen");
        // The call tap first asks for the microphone. The test grants it and feeds the result back
        // with the request code the activity expects.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(7440, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent screen = shadowOf(activity).getNextStartedActivity();
        // The app asked for the notification permission at start as well.
        while (screen.getComponent() == null) screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), screen.getComponent().getClassName());

        // B must be ringing before the call screen is built from the captured intent.
        phoneB.call(CallTest.class, "awaitState", "INCOMING");
        // The speaker chosen while it rings is only switched on once the call takes the audio.
        View call = Robolectric.buildActivity(CallActivity.class, screen).setup().get().getWindow().getDecorView();
        // Tapping the speaker while ringing flips the button's label at once, while the audio
        // manager's speakerphone stays off.
        Screen.find(call, "Lautsprecher").performClick();
        Screen.waitUntil(activity, () -> Screen.find(call, "Lautsprecher aus") != null);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isSpeakerphoneOn());
        Screen.waitUntil(activity, () -> notifications.getNotification(43002) != null);
        // The next started service intent is used to create and start CallService; its foreground
        // notification names the peer.
        Service ongoing = Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertEquals("Anruf mit " + ids[2], shadowOf(ongoing).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        // The ringing notification under 43002 carries ids[0] as its text.
        assertEquals(ids[0], notifications.getNotification(43002).extras.getString(Notification.EXTRA_TEXT));
        phoneB.call(CallTest.class, "accept");
        phoneB.call(CallTest.class, "awaitState", "ACTIVE");
        awaitState(app, "ACTIVE");
        // Once both sides are ACTIVE, the ringing notification is gone and the speaker chosen
        // earlier is switched on.
        assertNull(notifications.getNotification(43002));
        Screen.waitUntil(activity, () -> Screen.find(call, "Sicherheitsnummer") != null);
        assertTrue(audio.isSpeakerphoneOn());

        String code = CallManager.get(app).securityCode();
        // Both phones must derive the same security code, and the call screen shows it.
        assertEquals(code, phoneB.call(CallTest.class, "securityCode"));
        assertEquals("Sicherheitsnummer " + code, Screen.find(call, "Sicherheitsnummer").getText().toString());
        Screen.find(call, "Auflegen").performClick();
        phoneB.call(CallTest.class, "awaitState", "IDLE");
        awaitState(app, "IDLE");
        assertFalse(audio.isSpeakerphoneOn());
        // Both sides log the call as their second entry with duration 0:00, outgoing at A and
        // incoming at B.
        assertEquals("< text 📞 Ausgehender Anruf · 0:00 []", Phone.messages(app, ids[3]).get(1));
        assertEquals("< text 📞 Eingehender Anruf · 0:00 []", phoneB.<List<String>>call(Phone.class, "messages", ids[1]).get(1));
    }

    @Test
    public void callsOffARejectAndQuietHoursTurnBsCallsAway() throws Exception {
        MainActivity activity = startApp();
        Screen.waitUntil(activity, () -> Screen.shows(activity, ids[2]));
        // Calls are still off at A, so B's call is logged on B as rejected.
        assertEquals("📞 Ausgehender Anruf · Abgelehnt", phoneB.call(CallTest.class, "call", ids[1]));

        // Tab 3 holds the call settings tapped below.
        activity.showTab(3);
        Screen.tap(activity, "Anrufe empfangen");
        Screen.tap(activity, "Nur von verifizierten Kontakten");
        int before = phoneB.call(CallTest.class, "startCall", ids[1]);
        Screen.waitUntil(activity, () -> notifications.getNotification(43002) != null);
        Notification ringing = notifications.getNotification(43002);
        // Opening the call screen with the ringing notification's second action rejects the call,
        // which B logs as rejected.
        Robolectric.buildActivity(CallActivity.class, shadowOf(ringing.actions[1].actionIntent).getSavedIntent()).setup();
        assertEquals("📞 Ausgehender Anruf · Abgelehnt", phoneB.call(CallTest.class, "awaitLog", ids[1], before));

        Screen.tap(activity, "Nicht stören");
        Screen.tap(activity, "Ruhezeit");
        Calendar now = Calendar.getInstance();
        // Quiet hours run from the current minute to two minutes later, wrapped past midnight by %
        // 1440. For example, at 23:59 (minute 1439) the end is 1441 % 1440 = 1, which is 00:01, so
        // the current time lies inside the window.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        for (int at : new int[]{minute, (minute + 2) % 1440}) {
            ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(at / 60, at % 60);
            Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        // During quiet hours B's call is logged as unreachable.
        assertEquals("📞 Ausgehender Anruf · Nicht erreichbar", phoneB.call(CallTest.class, "call", ids[1]));
        // A logs the rejected call and the call missed in quiet hours as its entries 1 and 2.
        assertEquals(List.of("< text 📞 Anruf abgelehnt []", "< text 📞 Verpasster Anruf (Ruhezeit) []"),
                Phone.messages(app, ids[3]).subList(1, 3));

        // A's phone is in another call: B, whom A last talked to, hears busy, and A sees the call.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        int busy = phoneB.call(CallTest.class, "ring", ids[1]);
        // B's call meets a busy line because the shared audio mode says a call is in progress.
        assertEquals("📞 Ausgehender Anruf · Besetzt", phoneB.call(CallTest.class, "awaitLog", ids[1], busy));
        Screen.waitUntil(activity, () -> Phone.messages(app, ids[3]).size() > 3);
        // A's fourth entry records the missed call together with the reason.
        assertEquals("< text 📞 Verpasster Anruf (du hast gerade telefoniert) []", Phone.messages(app, ids[3]).get(3));
    }
}
