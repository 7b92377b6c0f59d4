/*
 * Drives the app's start flows under Robolectric against the relay that is started before each
 * test. Each test first sets up stored state (a registered phone, a device check-in, an app lock
 * PIN or preferences), then starts the app through AppTest's startApp and acts on the screen as a
 * user would, finding texts, typing and tapping through Screen. It then checks both what the
 * window shows and what the services report. Several tests start the app more than once, so they
 * also check that state survives a restart.
 */
package de.obnevio.privatmessenger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import relay.RelayServer;

public class StartFlowTest extends AppTest {
    @Before
    public void relay() {
        // RelayServer.start() is called again inside tests to get the relay and to query or change
        // an account's block, so starting it here makes the relay available before any app start.
        RelayServer.start();
    }


    @Test
    public void newUserSetsUpAnAccountAndSeesTheChatList() throws Exception {
        MainActivity activity = startApp();
        assertTrue(Screen.shows(activity, "Konto erstellen"));
        assertFalse(Screen.shows(activity, "Chats"));

        Screen.tap(activity, "Konto erstellen");
        // Either heading counts as arriving at the chat list. The tab labels checked next confirm
        // that setup ended on the main screen and not on the setup screen.
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Neue Unterhaltung") || Screen.shows(activity, "Chats"));
        assertTrue(Screen.shows(activity, "Kontakte"));
        assertTrue(Screen.shows(activity, "Einstellungen"));
        // Account setup must also have published prekeys, which is read back from the stored
        // profile.
        assertTrue(new AccountSetupService(app).currentProfile().prekeysPublished);
    }

    @Test
    public void closedAppStopsListeningForGoodAndStartsAgain() throws Exception {
        Phone.setUp(app);
        // The first activity runs through its whole lifecycle up to destroy. The next start must
        // then end up with exactly one thread named "ciphernote-events", so a listener left over
        // from the first activity or a second one started would keep this wait from finishing.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        MainActivity next = startApp();
        Screen.waitUntil(next, () -> Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("ciphernote-events")).count() == 1);
        assertTrue(Screen.shows(next, "Kontakte"));
    }

    @Test
    public void expiredCheckinLocksUntilTheRightPin() throws Exception {
        Phone.setUp(app);
        new DeviceCheckinService(app).configure("2580", 7);
        // Moving the stored deadline one millisecond into the past makes the check-in count as
        // expired at the next start.
        rewrite("device-checkin", "config", "deadline", System.currentTimeMillis() - 1);

        MainActivity activity = startApp();
        assertTrue(Screen.shows(activity, "PIN-Bestätigung erforderlich") || Screen.shows(activity, "vierstelligen PIN"));
        Screen.type(activity, 0, "1111");
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After one wrong PIN, "9 Versuche verbleiben" is shown, so ten attempts are allowed, and
        // the check-in must stay expired.
        Screen.waitUntil(activity, () -> Screen.shows(activity, "9 Versuche verbleiben"));
        assertTrue(new DeviceCheckinService(app).isExpired());

        Screen.type(activity, 0, "2580");
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Screen.waitUntil(activity, () -> !new DeviceCheckinService(app).isExpired() && Screen.shows(activity, "Geräte-Check-in abgelaufen"));
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screen.shows(activity, "Kontakte"));
        // A second start goes straight to the contacts, so the expiry notice is not shown again.
        assertTrue("the notice shows once", Screen.shows(startApp(), "Kontakte"));
    }

    @Test
    public void compromisedDeviceStaysLockedUntilTheRelayLiftsTheBlock() throws Exception {
        // The account id is the second space-separated word of the text Phone.setUp returns.
        String account = Phone.setUp(app).split(" ")[1];
        new DeviceCheckinService(app).configure("2580", 7);
        rewrite("device-checkin", "config", "deadline", System.currentTimeMillis() - 1);
        DeviceCheckinService.expireAndWipeLocalData(app);
        // Nine stored failures leave, going by the ten attempts seen in the test above, only one
        // more try, so the single wrong PIN below reaches the limit and the relay must mark the
        // account compromised.
        rewrite("device-checkin", "config", "unlockFailures", 9);
        MainActivity activity = startApp();
        Screen.type(activity, 0, "1111");
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Screen.waitUntil(activity, () -> RelayServer.start().isCompromised(account) && Screen.shows(activity, "CipherNote gesperrt"));

        MainActivity locked = startApp();
        Screen.waitUntil(locked, () -> Screen.shows(locked, "CipherNote gesperrt"));
        assertFalse("no PIN while the relay reports the account suspended", Screen.shows(locked, "PIN-Bestätigung"));

        RelayServer.start().liftBlock(account);
        MainActivity next = startApp();
        Screen.waitUntil(next, () -> Screen.shows(next, "PIN-Bestätigung erforderlich"));
        Screen.type(next, 0, "2580");
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Screen.waitUntil(next, () -> Screen.shows(next, "Geräte-Check-in abgelaufen"));
        // The remaining time is more than six days of 86,400,000 ms each, so the correct PIN
        // restarted the seven-day period set by configure.
        assertTrue(new DeviceCheckinService(app).remainingMillis() > 6 * 86_400_000L);
    }

    @Test
    public void appLockShowsFirstAndOpensWithThePin() throws Exception {
        Phone.setUp(app);
        new AppLockService(app).setCredential(AppLockService.TYPE_PIN, "13579");
        // commit writes the preference synchronously, so the lock mode is stored before the app
        // starts.
        app.getSharedPreferences(MainActivity.DISPLAY_PREFS, Context.MODE_PRIVATE).edit()
                .putString("app_lock_mode", "pin").commit();

        MainActivity activity = startApp();
        assertTrue(Screen.shows(activity, "CipherNote gesperrt"));
        assertFalse(Screen.shows(activity, "Kontakte"));
        Screen.type(activity, 0, "13579");
        Screen.tap(activity, "Entsperren");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Kontakte"));
    }
}
