/*
 * Hands simple requests to other apps through implicit intents: opening a web page, writing an
 * e-mail to support, sharing the user's ID, and sending a recommendation text through the system
 * chooser. Each method starts its intent from the given activity. If no app can handle it, the
 * method catches ActivityNotFoundException and shows a long toast instead, so a missing handler
 * never surfaces as an exception to the caller.
 */
package de.obnevio.privatmessenger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Starts simple external actions such as browser, e-mail and share intents. */
final class ExternalActions {
    /**
     * Fixed page addresses; openWebPage itself takes whatever address its caller passes.
     */
    static final String WEBSITE = "https://messenger-app.example/";
    static final String PATCH_NOTES = "https://messenger-app.example/patch-notes.html";

    private ExternalActions() {}

    /**
     * The address is parsed without checks; a value no installed app accepts ends in the toast
     * rather than a thrown exception.
     */
    static void openWebPage(Activity activity, String address) {
        try {
            activity.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(address))
            );
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(
                    activity,
                    "Kein Browser verfügbar.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    static void writeToSupport(Activity activity) {
        // SENDTO with a mailto URI limits matching apps to e-mail clients, and the subject line is
        // filled in.
        Intent intent =
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@messenger-app.example"))
                        .putExtra(Intent.EXTRA_SUBJECT, "CipherNote 0.5.8");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // The toast repeats the address so the user can still write from another app.
            Toast.makeText(
                    activity,
                    "Keine E-Mail-App gefunden. Adresse: support@messenger-app.example",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    static void shareOwnId(Activity activity, String accountId) {
        // The ID is concatenated as given, so a null ID would appear as the text "null".
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Meine CipherNote-ID: " + accountId);
        try {
            activity.startActivity(
                    Intent.createChooser(intent, "ID teilen")
            );
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(
                    activity,
                    "Teilen ist auf diesem Gerät nicht verfügbar.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /** Recommends the app through the system share chooser. */
    static void recommendCipherNote(Activity activity) {
        // Apps that ignore the subject still receive the complete text, including the link.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(
                        Intent.EXTRA_SUBJECT,
                        "CipherNote – Privat. Sicher. Einfach."
                )
                .putExtra(
                        Intent.EXTRA_TEXT,
                        "Probier CipherNote aus – einen privaten Messenger "
                                + "für Text- und Sprachnachrichten, Bilder und "
                                + "Dateien. Hier findest du die App: "
                                + "https://messenger-app.example"
                );
        try {
            activity.startActivity(
                    Intent.createChooser(intent, "CipherNote empfehlen")
            );
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(
                    activity,
                    "Auf diesem Gerät ist keine Teilen-Funktion verfügbar.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }
}
