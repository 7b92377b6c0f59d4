/*
 * Tests the Profil tab and its editor through the screen, and how a shared profile reaches a
 * contact. profileTab() creates the account, starts the app and opens the tab. Screen taps, types
 * and waits until background work and the main looper have run. png() builds real PNG images.
 * shareProfile and seenAs are static and take a Context first, so a SecondDevice can run them
 * through call(ProfileTest.class, ...). A relay is started before each test because account setup
 * needs it.
 */
package de.obnevio.privatmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import relay.RelayServer;

/** The Profil tab, its editor and what a contact sees of the profile. */
public class ProfileTest extends AppTest {
    @Before
    public void relay() {
        RelayServer.start();
    }

    /** A set-up account's app, on the Profil tab. */
    private MainActivity profileTab() throws Exception {
        // The account exists before the activity starts, so the tab has a profile to show.
        Phone.setUp(app);
        MainActivity activity = startApp();
        Screen.tap(activity, "Profil");
        return activity;
    }

    /**
     * Matches by content description, returns the first match, and throws
     * IndexOutOfBoundsException when nothing matches.
     */
    private static View described(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** The tappable detail row holding this title. */
    private static View row(MainActivity activity, String title) {
        // Climbs two parents from the title's text view, so it relies on the row nesting its title
        // exactly two levels deep.
        return (View) Screen.find(Screen.top(activity), title).getParent().getParent();
    }

    /** A real PNG image, as a gallery would hand it over. */
    static byte[] png(int width, int height) {
        // Filled with one colour so the image is valid and decodable; the size is the caller's
        // choice.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(200, 60, 90));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static void shareProfile(Context context, String alias, String icon) {
        // Saves alias, icon, status, a 300x200 photo, and sharing switched on.
        new UserProfileService(context).save(alias, icon, "Verfügbar", png(300, 200), true);
    }

    /** How this phone shows the contact's shared profile: alias, icon and photo size. */
    static String seenAs(Context context, String accountId) {
        SignalChatService.Contact contact = Phone.contact(context, accountId);
        // Decodes the contact's stored photo to read its size; a contact without a photo makes
        // this throw.
        Bitmap photo = BitmapFactory.decodeByteArray(contact.profilePhoto, 0, contact.profilePhoto.length);
        return contact.profileAlias + " " + contact.profileIcon + " " + photo.getWidth() + "x" + photo.getHeight();
    }

    @Test
    public void aliasAndAvatarFromTheEditorShowOnTheProfileTab() throws Exception {
        MainActivity activity = profileTab();
        View idRow = row(activity, "CipherNote-ID");
        ViewGroup rows = (ViewGroup) idRow.getParent();
        // The block's fixed height holds all three rows.
        assertTrue(idRow.getBottom() <= rows.getHeight() - rows.getPaddingBottom());
        // The ID row shares the id through a chooser whose wrapped intent, in EXTRA_INTENT,
        // carries the text.
        idRow.performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Meine CipherNote-ID: " + new AccountSetupService(app).currentProfile().cipherNoteId,
                shared.getStringExtra(Intent.EXTRA_TEXT));

        Screen.tap(activity, "Profil bearbeiten");
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // Field 0 of the editor dialog is the alias.
        Screen.type(activity, 0, "Anna");
        Screen.tap(activity, "Illustrations-Avatar auswählen");
        // The avatar is picked by its content description, and the saved photo must then equal the
        // picker's tile 17.
        described(Screen.top(activity), "Avatar: Brillen-Katze").performClick();
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving runs in the background, so the test waits for the alias to appear.
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Anna"));

        byte[] photo = new UserProfileService(app).load().photo;
        assertTrue(BitmapFactory.decodeByteArray(photo, 0, photo.length).sameAs(new IllustratedAvatarPicker(activity).tile(17)));
        Bitmap shown = ((BitmapDrawable) ((ImageView) described(Screen.top(activity), "Dein Profilbild")).getDrawable()).getBitmap();
        // The tab's image must be exactly what ownAvatar draws from the saved photo with the 🙂
        // icon at the shown width.
        assertTrue(shown.sameAs(AvatarDrawing.ownAvatar(photo, "🙂", shown.getWidth(), MainActivity.ACCENT)));

        // Going back ends on the chat list, which is empty for a new account.
        Screen.tap(activity, "‹");
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Noch keine Chats"));
    }

    @Test
    public void galleryPhotoIsMadeSmallAndSaved() throws Exception {
        MainActivity activity = profileTab();
        Screen.tap(activity, "Profil bearbeiten");
        // The neutral button opens the picker, which must be a GET_CONTENT request.
        Screen.tapDialogButton(DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picked = new File(app.getCacheDir(), "bild.png");
        // A 1024x600 PNG is written to the cache, and the result handler reads it through the file
        // Uri.
        Files.write(picked.toPath(), png(1024, 600));

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Screen.waitUntil(activity, () -> new UserProfileService(app).load().photo != null);
        byte[] photo = new UserProfileService(app).load().photo;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(photo, 0, photo.length, bounds);
        // The photo is stored as JPEG at half size with the same ratio: 1024x600 becomes 512x300.
        assertEquals("image/jpeg 512x300", bounds.outMimeType + " " + bounds.outWidth + "x" + bounds.outHeight);
    }

    @Test
    public void statusChangeShowsAndKeepsSharingSwitchedOff() throws Exception {
        MainActivity activity = profileTab();
        // Sharing is switched off first, so the test can show that a status change does not switch
        // it back on.
        new UserProfileService(app).save("", "🙂", "Verfügbar", null, false);
        row(activity, "Profilstatus").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Screen.waitUntil(activity, () -> Screen.shows(activity, "Abwesend"));
        assertFalse(new UserProfileService(app).load().sharePreview);
    }

    @Test
    public void firstMessageShowsTheSharedProfileAtTheContact() throws Exception {
        SecondDevice phoneB = secondDevice("b");
        String[] a = Phone.setUp(app).split(" ");
        String[] b = phoneB.<String>call(Phone.class, "setUp").split(" ");
        // Both profiles are saved before the contact is made, so the first messages carry them.
        shareProfile(app, "Anna", "🦊");
        phoneB.call(ProfileTest.class, "shareProfile", "Bernd", "🐼");

        Phone.addContact(app, b[0]);
        Phone.send(app, b[1], "Hallo B");
        phoneB.call(Phone.class, "receive");
        phoneB.call(Phone.class, "accept", a[1]);
        // B sees A's 300x200 photo at 96x64, which keeps the 3:2 ratio.
        assertEquals("Anna 🦊 96x64", phoneB.call(ProfileTest.class, "seenAs", a[1]));

        // B's reply carries B's profile back to A.
        phoneB.call(Phone.class, "send", a[1], "Hallo A");
        Phone.receive(app);
        assertEquals("Bernd 🐼 96x64", seenAs(app, b[1]));
    }

    @Test
    public void tooLongAliasIsRefusedWithTheAppsMessage() throws Exception {
        MainActivity activity = profileTab();
        Screen.tap(activity, "Profil bearbeiten");
        // 49 characters, one over the limit of 48.
        Screen.type(activity, 0, "x".repeat(49));
        Screen.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Screen.waitUntil(activity, () -> "Der Alias darf höchstens 48 Zeichen haben".equals(ShadowToast.getTextOfLatestToast()));
        // The refused alias is not stored, so the new account's empty alias stays.
        assertEquals("", new UserProfileService(app).load().alias);
    }
}
