/*
 * Drives the app's background paths against a relay started before each test. These are push
 * delivery into the messaging service, the message-sync work it enqueues, the notifications that
 * follow, the scheduled-message and device check-in workers, and push-token registration. Three
 * helpers turn asynchronous work into blocking steps. waitFor polls a condition while idling the
 * main looper. run enqueues one worker and waits until it is finished. push hands a message to the
 * service and waits until the unique work named ciphernote-message-sync has finished. Posted
 * notifications are then read through Robolectric's shadow of NotificationManager.
 */
package de.obnevio.privatmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import relay.RelayServer;

/**
 * What runs without the screen: push, the background sync and its notifications, scheduled
 * messages and the device check-in. Push messages are delivered as the push client delivers them,
 * to the messaging service; workers run through WorkManager itself, which runs work that is due at
 * once in this process.
 */
public class BackgroundTest extends AppTest {
    /**
     * Kept so a test can ask the relay which push token it holds for an account.
     */
    private RelayServer relay;

    @Before
    public void relayAndNotificationPermission() {
        // Started before every test; the app and the second phones send and receive through it.
        relay = RelayServer.start();
        // Granted before every test so that posting notifications is not held back by the runtime
        // permission for notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Polls the condition every 50 ms for up to 20 seconds and throws an AssertionError once that
     * deadline passes. Any exception from the condition itself propagates at once.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20_000L;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached in time");
            // The Robolectric main looper does not run on its own here, so without this idle,
            // callbacks queued on it would never run and the condition could never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private boolean finished(List<WorkInfo> work) {
        // Counts succeeded, failed and cancelled alike as finished. An empty list also passes,
        // because allMatch on an empty stream is true, so waiting on unique work that was never
        // enqueued returns at once.
        return work.stream().allMatch(info -> info.getState().isFinished());
    }

    /** Runs the worker as WorkManager runs a job that has come due, and waits for its end. */
    private void run(Class<? extends ListenableWorker> worker) throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(worker);
        WorkManager.getInstance(app).enqueue(request);
        // getWorkInfoById returns a future; get blocks for the current info, which is read again
        // on each poll.
        waitFor(() -> WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState().isFinished());
    }

    /** Delivers a push message to the messaging service and waits for the sync it starts. */
    private void push(String from) throws Exception {
        Bundle message = new Bundle();
        message.putString("from", from);
        // The service is created by Robolectric and onMessageReceived is called directly, as the
        // push client would call it. The bundle's from entry is the given sender, or null for an
        // ordinary message push.
        Robolectric.buildService(CipherNoteMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(message));
        // Waits on the unique sync work rather than on the call, because onMessageReceived only
        // starts the sync.
        waitFor(() -> finished(WorkManager.getInstance(app).getWorkInfosForUniqueWork("ciphernote-message-sync").get()));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void pushNotifiesForTheSenderButNotForAMutedChatOrAnExpiredDevice() throws Exception {
        SecondDevice phoneB = secondDevice("b");
        String[] ids = connect(phoneB);
        // Content mode 2 is the setting under which the assertions below expect the sender as
        // title and the message as text.
        CipherNotePush.setContentMode(app, 2);
        phoneB.call(Phone.class, "send", ids[1], "Wie geht's?");
        push(null);
        // The chat notification is expected under id 42001. It is checked for its title, its text,
        // a content intent that opens MainActivity, and a reply action whose RemoteInput key is
        // reply_text and whose intent carries the peer.
        Notification shown = notifications().getNotification(42001);
        assertEquals(ids[2], shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Wie geht's?", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("reply_text", shown.actions[0].getRemoteInputs()[0].getResultKey());
        assertEquals(ids[3], shadowOf(shown.actions[0].actionIntent).getSavedIntent().getStringExtra("peer"));
        // A reply sent from the notification replaces it with its result.
        CipherNotePush.showReplyResult(app, true);
        // A size of 1 shows that the result replaced the message notification under the same id
        // instead of adding a second one.
        assertEquals(1, notifications().size());
        assertEquals("Antwort gesendet", notifications().getNotification(42001).extras.getString(Notification.EXTRA_TEXT));
        // A push from the updates topic posts its own notification under 42002 rather than a chat
        // notification.
        push("/topics/ciphernote_android_updates");
        assertEquals("CipherNote-Update verfügbar",
                notifications().getNotification(42002).extras.getString(Notification.EXTRA_TITLE));
        // With an app lock set the reply would be refused, so none is offered.
        app.getSharedPreferences(MainActivity.DISPLAY_PREFS, Context.MODE_PRIVATE).edit()
                .putString("app_lock_mode", "pin").commit();
        phoneB.call(Phone.class, "send", ids[1], "Gesperrt?");
        push(null);
        assertEquals("Gesperrt?", notifications().getNotification(42001).extras.getString(Notification.EXTRA_TEXT));
        // The message still notifies, but actions is null: no reply action is attached while an
        // app lock mode is stored.
        assertNull(notifications().getNotification(42001).actions);

        // Cleared so that the zero count below can only come from the muted chat.
        app.getSystemService(NotificationManager.class).cancelAll();
        MainActivity.setChatMuted(app, ids[3], true);
        phoneB.call(Phone.class, "send", ids[1], "Stumm");
        push(null);
        // The message is still stored, so muting holds back only the notification.
        assertTrue(Phone.messages(app, ids[3]).contains("< text Stumm []"));
        assertEquals(0, notifications().size());

        MainActivity.setChatMuted(app, ids[3], false);
        new DeviceCheckinService(app).configure("1357", 7);
        // rewrite edits the stored check-in config so that its deadline lies one millisecond in
        // the past, without waiting for it.
        rewrite("device-checkin", "config", "deadline", System.currentTimeMillis() - 1);
        phoneB.call(Phone.class, "send", ids[1], "Abgelaufen");
        push(null);
        assertEquals(0, notifications().size());
        // Unlike the muted case, the message is not stored either: past the check-in deadline the
        // sync takes in no new messages and posts nothing.
        assertFalse(Phone.messages(app, ids[3]).contains("< text Abgelaufen []"));
    }

    @Test
    public void openAppPlaysTheChatsSoundAndLeavesNothingToNotifyLater() throws Exception {
        SecondDevice phoneB = secondDevice("b");
        String[] ids = connect(phoneB);
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        CipherNotePush.setContactSound(app, ids[3], sound, false);
        CipherNotePush.setForegroundSoundEnabled(app, true);
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every player reports a duration of 1000 ms for any source, so preparing and starting
        // succeed under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A copy-on-write list, because players may be created on another thread while the wait
        // below reads the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // setup brings the activity to resumed, so the app is in the foreground when B's message
        // arrives.
        ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
        phoneB.call(Phone.class, "send", ids[1], "Hi!");
        // Passes only once a player has started on exactly this chat's own sound URI. That shows
        // the per-chat sound is played while the app is open.
        Screen.waitUntil(open.get(), () -> players.stream().anyMatch(player -> player.getState() == ShadowMediaPlayer.State.STARTED
                && player.getDataSource().equals(DataSource.toDataSource(app, sound))));

        open.pause().stop().destroy();
        // After the screen is closed, a push finds nothing left to notify, because the message was
        // already handled while the app was open.
        push(null);
        assertEquals(0, notifications().size());
    }

    @Test
    public void replyFromTheNotificationIsSentAndReported() throws Exception {
        SecondDevice phoneB = secondDevice("b");
        String[] ids = connect(phoneB);
        CipherNotePush.setContentMode(app, 1);
        phoneB.call(Phone.class, "send", ids[1], "Wie geht's?");
        push(null);
        Notification.Action reply = notifications().getNotification(42001).actions[0];
        Intent typed = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence("reply_text", "Gut, danke");
        // Puts the typed text into the intent as RemoteInput results under the action's key, as
        // the system does for an inline reply.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        // Fires the action's PendingIntent with that intent filled in, which starts the reply path
        // in the app.
        reply.actionIntent.send(app, 0, typed);
        // Success is reported by replacing the text of notification 42001 rather than by a new
        // notification.
        waitFor(() -> "Antwort gesendet".equals(notifications().getNotification(42001).extras.getString(Notification.EXTRA_TEXT)));
        // B fetches from the relay to prove that the reply really arrived, as an incoming message
        // from A.
        phoneB.call(Phone.class, "receive");
        assertTrue(phoneB.<List<String>>call(Phone.class, "messages", ids[1]).contains("< text Gut, danke []"));
    }

    @Test
    public void pushTokenIsRegisteredAtTheRelayOnStartAndWhenRenewed() throws Exception {
        // setUp returns a space-separated string; its second field is the account under which the
        // relay records push tokens.
        String account = Phone.setUp(app).split(" ")[1];
        startApp();
        String[] first = new String[1];
        // The listener fills first[0] with the push client's current token once the task succeeds.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> first[0] = token);
        // Starting the app must have registered that same token at the relay.
        waitFor(() -> first[0].equals(relay.pushToken(account)));

        String renewed = "erneuertes-Push-Token-0123456789";
        // onNewToken is called directly, as on a token renewal; the app must forward the new value
        // to the relay.
        Robolectric.buildService(CipherNoteMessagingService.class).create().get().onNewToken(renewed);
        waitFor(() -> renewed.equals(relay.pushToken(account)));
    }

    @Test
    public void scheduledMessageIsSentByTheWorkerWhenDueAndNotBefore() throws Exception {
        SecondDevice phoneB = secondDevice("b");
        String[] ids = connect(phoneB);
        MainActivity activity = openChat(ids[2], "Hallo");
        Screen.type(activity, 0, "Bis morgen");
        Screen.tapDescribed(activity, "Anhängen");
        Screen.choose("Zu bestimmter Zeit senden");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(12, 0);
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Screen.waitUntil(activity, () -> String.valueOf(Screen.toast()).startsWith("Wird gesendet am"));
        List<SignalChatService.ScheduledMessage> scheduled = activity.chatService.scheduledMessages(ids[3]);
        assertEquals("Bis morgen", scheduled.get(0).body);
        // The expected send time is tomorrow at 12:00:00.000 local time. Seconds and milliseconds
        // are cleared because the picker sets only hour and minute.
        tomorrow.set(Calendar.HOUR_OF_DAY, 12);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        assertEquals(tomorrow.getTimeInMillis(), scheduled.get(0).sendAt);
        // Scheduling must have enqueued the unique scheduled-message work, and it must not have
        // finished yet.
        waitFor(() -> !finished(WorkManager.getInstance(app).getWorkInfosForUniqueWork("ciphernote-scheduled-messages").get()));

        // A run before the message is due sends nothing: B still holds just its single earlier
        // message.
        run(ScheduledMessageWorker.class);
        phoneB.call(Phone.class, "receive");
        assertEquals(1, phoneB.<List<String>>call(Phone.class, "messages", ids[1]).size());

        // The stored send time is moved one millisecond into the past so that the next run finds
        // the message due.
        rewrite("scheduled-messages", scheduled.get(0).id, "sendAt", System.currentTimeMillis() - 1);
        run(ScheduledMessageWorker.class);
        phoneB.call(Phone.class, "receive");
        // The scheduled text arrives as B's second message.
        assertEquals("< text Bis morgen []", phoneB.<List<String>>call(Phone.class, "messages", ids[1]).get(1));
        assertTrue(activity.chatService.scheduledMessages(null).isEmpty());
        // With nothing left to send, no scheduled message remains and the unique work has
        // finished.
        assertTrue(finished(WorkManager.getInstance(app).getWorkInfosForUniqueWork("ciphernote-scheduled-messages").get()));
    }

    @Test
    public void checkinWorkerExpiresTheDeviceAfterTheDeadline() throws Exception {
        Phone.setUp(app);
        // An update notification is posted first, so the zero count at the end shows that expiry
        // cleared notifications that already existed.
        CipherNotePush.notifyUpdateAvailable(app);
        new DeviceCheckinService(app).configure("1357", 7);
        MainActivity activity = startApp();
        rewrite("device-checkin", "config", "deadline", System.currentTimeMillis() - 1);
        run(DeviceCheckinWorker.class);
        // The open screen reacts to expiry by asking for PIN confirmation.
        Screen.waitUntil(activity, () -> Screen.shows(activity, "PIN-Bestätigung erforderlich"));
        DeviceCheckinService checkin = new DeviceCheckinService(app);
        assertTrue(checkin.isExpired());
        assertFalse("the expiry is recorded", checkin.isDeadlineReached());
        assertEquals(0, notifications().size());
    }
}
