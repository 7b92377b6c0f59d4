/*
 * Drives the Einstellungen tab row by row with taps, dialog choices and typed values. Each test
 * reads the result back through the app's services, the encrypted record store, or the state of
 * WorkManager unique work. settings() starts the app and opens tab 3. dialog, items and choose act
 * on the latest dialog, and enter types into field 0 and presses the positive button. scheduled()
 * reports whether any work of a unique name is still unfinished. The backup test simulates a
 * reinstall by deleting the databases and files directories and then starting a fresh process.
 */
package de.obnevio.privatmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import relay.RelayServer;

/** The Einstellungen tab: each row through MainActivity, as a user taps it. */
public class SettingsTest extends AppTest {
    /**
     * Used both for the export and for the successful restore.
     */
    private static final String PASSPHRASE = "lange geheime Passphrase";

    @Before
    public void relay() {
        RelayServer.start();
    }

    private MainActivity settings() {
        return settings(startApp());
    }

    private static MainActivity settings(MainActivity activity) {
        // Tab index 3 is the Einstellungen tab.
        activity.showTab(3);
        return activity;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<CharSequence> items() {
        // The items of the latest dialog's list, in order.
        return Arrays.asList(shadowOf(dialog()).getItems());
    }

    private static void choose(int item) {
        // Idling the main looper lets the click handler finish before the test goes on.
        shadowOf(dialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enter(MainActivity activity, String value) {
        Screen.type(activity, 0, value);
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private boolean scheduled(String work) {
        try {
            // get() blocks until WorkManager answers. The work counts as scheduled while any
            // instance is enqueued, running or blocked, since succeeded, failed and cancelled are
            // finished states.
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(work).get()) {
                if (!info.getState().isFinished()) return true;
            }
            return false;
        } catch (Exception e) {
            // Wrapped as unchecked so scheduled() can be used inside waitUntil's BooleanSupplier.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void switchesChangeWhatTheAppReadsAndShows() throws Exception {
        Phone.setUp(app);
        MainActivity activity = settings();
        // While receipts are on, a read message shows as read; after the switch it shows as
        // delivered.
        assertEquals("read", activity.displayedReceiptStatus("read"));
        Screen.tap(activity, "Lesebestätigungen");
        assertEquals("delivered", activity.displayedReceiptStatus("read"));

        Screen.tap(activity, "Benachrichtigungen anzeigen");
        assertFalse(CipherNotePush.notificationsEnabled(app));
        Screen.tap(activity, "Profilvorschau");
        assertFalse(new UserProfileService(app).load().sharePreview);
        Screen.tap(activity, "Profilstatus");
        Screen.choose("Abwesend");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Abwesend"));

        Screen.tap(activity, "Nachrichtenton");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // An empty result Intent carries no ringtone, which the app labels Aus.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Aus", CipherNotePush.messageSoundLabel(app));

        Screen.tap(activity, "Dunkles Design");
        View page = (View) Screen.find(Screen.top(activity), "Einstellungen").getParent();
        // The dark design paints the page behind the title rgb(16, 20, 24).
        assertEquals(Color.rgb(16, 20, 24), ((ColorDrawable) page.getBackground()).getColor());
        // The dialogs turn dark too, so the app's light text on them stays readable.
        Screen.tap(activity, "Datenschutzerklärung");
        // A luminance above 0.5 means light text, which the dark dialog keeps readable.
        assertTrue(Color.luminance(Screen.find(Screen.top(activity), "Datenschutzerklärung").getCurrentTextColor()) > 0.5f);
    }

    @Test
    public void appLockWithAPinLocksTheNextStart() throws Exception {
        Phone.setUp(app);
        MainActivity activity = settings();
        Screen.tap(activity, "App-Sperre");
        // Option 2 of the lock list, then the positive button of the following dialog, then the
        // PIN typed twice.
        choose(2);
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        enter(activity, "13579");
        enter(activity, "13579");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Eigene PIN"));

        // A new start of the app must open on the lock screen.
        MainActivity next = startApp();
        assertTrue(Screen.shows(next, "CipherNote gesperrt"));
    }

    @Test
    public void checkinOnRenewedWrongPinAndAPassedDeadlineStaysInForce() throws Exception {
        Phone.setUp(app);
        MainActivity activity = settings();
        Screen.tap(activity, "Geräte-Check-in");
        enter(activity, "2580");
        enter(activity, "2580");
        // Just after switching on, the remaining time reads six days and 23 hours, and the expiry
        // work is scheduled.
        Screen.waitUntil(activity, () -> Screen.shows(activity, "An · noch 6 Tage, 23 Stunden"));
        assertTrue(scheduled("ciphernote-device-checkin-expiry"));

        DeviceCheckinService checkin = new DeviceCheckinService(app);
        long deadline = checkin.deadlineMillis();
        Screen.tap(activity, "Geräte-Check-in");
        // Item 0 renews and item 2 switches off. A wrong PIN refuses each one with its own toast,
        // and the correct PIN then moves the deadline later.
        choose(0);
        enter(activity, "1111");
        Screen.waitUntil(activity, () -> toastIs("PIN ist nicht richtig. Die Verlängerung wurde nicht gespeichert."));
        Screen.tap(activity, "Geräte-Check-in");
        choose(2);
        enter(activity, "1111");
        Screen.waitUntil(activity, () -> toastIs("PIN ist nicht richtig. Der Geräte-Check-in bleibt eingeschaltet."));
        Screen.tap(activity, "Geräte-Check-in");
        choose(0);
        enter(activity, "2580");
        Screen.waitUntil(activity, () -> checkin.deadlineMillis() > deadline);

        EncryptedRecordStore records = new EncryptedRecordStore(app);
        // The config is stored as JSON; its deadline is set to one millisecond in the past.
        JSONObject config = new JSONObject(new String(records.get("device-checkin", "config"), StandardCharsets.UTF_8));
        records.put("device-checkin", "config", config.put("deadline", System.currentTimeMillis() - 1)
                .toString().getBytes(StandardCharsets.UTF_8));
        Screen.tap(activity, "Geräte-Check-in");
        choose(0);
        // Renewing after the deadline has passed does not help: the row asks for PIN confirmation
        // and the service reports it expired.
        enter(activity, "2580");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "PIN-Bestätigung erforderlich"));
        assertTrue(checkin.isExpired());
    }

    @Test
    public void ownChatSoundIsResetAndABlockedSenderUnblocked() throws Exception {
        // B is set up on a second device: b[0] is the id A adds, and b[1] is the account id the
        // sound and the block refer to.
        String[] b = secondDevice("b").<String>call(Phone.class, "setUp").split(" ");
        Phone.setUp(app);
        Phone.addContact(app, b[0]);
        // A null sound with false shows as Lautlos in the list of own chat sounds.
        CipherNotePush.setContactSound(app, b[1], null, false);
        Phone.chat(app).blockUnknownSender(b[1]);
        MainActivity activity = settings();

        Screen.tap(activity, "Eigene Töne einzelner Chats");
        assertEquals(List.of(b[0] + ": Lautlos"), items());
        choose(0);
        // Choosing the entry clears the setting, and with no own sounds left the row disappears.
        assertNull(CipherNotePush.contactSoundSetting(app, b[1]));
        assertFalse(Screen.shows(activity, "Eigene Töne"));

        Screen.tap(activity, "Blockierte Absender");
        // The blocked list loads in the background, so the test waits until the dialog shows B's
        // id.
        Screen.waitUntil(activity, () -> dialog().isShowing() && items().equals(List.of(b[0])));
        choose(0);
        Screen.waitUntil(activity, () -> Phone.chat(app).blockedSenderIds().isEmpty());
    }

    @Test
    public void retentionPolicyKeepsThePurgeScheduledFromStartUntilSwitchedOff() throws Exception {
        Phone.setUp(app);
        // The policy is set before the app starts, so starting alone must schedule the purge.
        Phone.chat(app).setDefaultConversationRetentionDays(1);
        MainActivity activity = settings();
        Screen.waitUntil(activity, () -> scheduled("ciphernote-chat-retention"));

        Screen.tap(activity, "Standard-Nachrichtendauer");
        // Choosing Aus cancels the unique work; choosing 7 Tage schedules it again and stores 7.
        Screen.tap(activity, "Aus");
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Screen.waitUntil(activity, () -> !scheduled("ciphernote-chat-retention"));

        Screen.tap(activity, "Standard-Nachrichtendauer");
        Screen.tap(activity, "7 Tage");
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Screen.waitUntil(activity, () -> Screen.shows(activity, "7 Tage") && scheduled("ciphernote-chat-retention"));
        assertEquals(7, Phone.chat(app).defaultConversationRetentionDays());
    }

    @Test
    public void retentionJobPurgesAndEndsWithTheLastPolicy() throws Exception {
        Phone.setUp(app);
        EncryptedRecordStore records = new EncryptedRecordStore(app);
        // queueExpiresAt 1 lies long in the past, so this outbox entry is due for purging.
        records.put("outbox", "expired", "{\"queueExpiresAt\":1}".getBytes(StandardCharsets.UTF_8));
        ChatRetentionScheduler.sync(app, Phone.chat(app).hasConversationRetentionPolicies());
        // Waits up to 400 rounds of 50 ms, about 20 seconds, for the job to finish.
        for (int i = 0; i < 400 && scheduled("ciphernote-chat-retention"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(scheduled("ciphernote-chat-retention"));
        assertNull(records.get("outbox", "expired"));
    }

    @Test
    public void backupFromOneInstallRestoresIntoAFreshOneWithItsPassphraseOnly() throws Exception {
        String cipherNoteId = Phone.setUp(app).split(" ")[0];
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = settings(first.get());
        // The storage size is shown in KB or MB.
        assertTrue(Screen.shows(activity, " KB") || Screen.shows(activity, " MB"));
        Uri file = Uri.fromFile(new File(app.getCacheDir(), "sicherung.cnbak"));
        Screen.tap(activity, "Sicherung exportieren");
        pick(activity, file);
        // Field 1 is typed here, and enter fills field 0, so both passphrase fields hold the same
        // value.
        Screen.type(activity, 1, PASSPHRASE);
        enter(activity, PASSPHRASE);
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Sicherung fertig"));
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The first activity is destroyed before its files are removed.
        first.pause().stop().destroy();

        reinstall();
        MainActivity fresh = startApp();
        Screen.tap(fresh, "Sicherung wiederherstellen");
        pick(fresh, file);
        enter(fresh, "falsche Passphrase");
        Screen.waitUntil(fresh, () -> toastIs("Passphrase falsch oder Datei beschädigt."));
        // A wrong passphrase restores nothing, so there is still no profile.
        assertNull(new AccountSetupService(app).currentProfile());

        Screen.tap(fresh, "Sicherung wiederherstellen");
        pick(fresh, file);
        enter(fresh, PASSPHRASE);
        Screen.waitUntil(fresh, () -> Screen.shows(fresh, "Wiederhergestellt"));
        Screen.tap(fresh, "App neu starten");
        freshInstall(); // the restart's new process: handles dropped, files kept
        assertEquals(cipherNoteId, new AccountSetupService(app).currentProfile().cipherNoteId);
        assertTrue(Screen.shows(startApp(), "Kontakte"));
    }

    /** The document picker returns the file. */
    private static void pick(MainActivity activity, Uri file) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Uninstall and install again: the databases and files go, and the process starts anew. */
    private void reinstall() throws Exception {
        // Only the databases and files directories go; the cache, which holds the backup file,
        // survives. Reverse order deletes children before their parent, so each directory is empty
        // when it is deleted.
        for (File dir : new File[]{app.getDatabasePath("records").getParentFile(), app.getFilesDir()}) {
            try (Stream<Path> paths = Files.walk(dir.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        freshInstall();
    }

    @Test
    public void deletingTheAccountEndsAtSetupAndOnTheRelay() throws Exception {
        String accountId = Phone.setUp(app).split(" ")[1];
        MainActivity activity = settings();
        Screen.tap(activity, "Konto löschen");
        enter(activity, "Löschen");
        // After deletion the app shows account creation, and the relay answers 404 for the old
        // account id.
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Konto erstellen"));
        assertNull(new AccountSetupService(app).currentProfile());
        try {
            new RelayApiClient(app).lookupAccount(accountId);
            fail("the relay still knows the account");
        } catch (RelayApiClient.RelayException gone) {
            assertEquals(404, gone.statusCode);
        }
    }
}
