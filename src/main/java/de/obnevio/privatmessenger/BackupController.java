/*
 * Runs the user side of backup export and restore for one Activity: it opens the system document
 * picker, takes the picked Uri from the Activity's forwarded onActivityResult, asks for a
 * passphrase, then runs BackupService on the executor behind a non-cancelable progress dialog. The
 * order is always startExport or startRestore, then onActivityResult, then askPassphrase, then
 * runExport or runRestore. Every view update from the background work, including progress text, is
 * posted through the main Handler. The passphrase travels as a char array and is zeroed once the
 * background task ends, whatever the outcome.
 */
package de.obnevio.privatmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Bedienung von Export und Wiederherstellung: Dateiauswahl, Passphrase,
 * Fortschrittsdialog.
 */
final class BackupController {

    /**
     * These codes let onActivityResult tell this controller's picker results apart from other
     * requests of the same Activity, so they must not clash with codes used elsewhere there.
     */
    static final int REQUEST_CREATE = 7301;
    static final int REQUEST_OPEN = 7302;

    private final Activity activity;
    /**
     * The executor runs the long backup work off the UI thread, while main receives every dialog
     * and toast update, since views may only be touched on the UI thread.
     */
    private final Executor executor;
    private final Handler main;

    BackupController(Activity activity, Executor executor, Handler main) {
        this.activity = activity;
        this.executor = executor;
        this.main = main;
    }

    /** Oeffnet den Dialog zum Speichern der Sicherungsdatei. */
    void startExport() {
        // Locale.ROOT keeps the date digits in the suggested file name the same on every device
        // locale.
        String stamp = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/octet-stream")
                .putExtra(Intent.EXTRA_TITLE, "CipherNote-Sicherung-" + stamp + ".cnbak");
        launch(intent, REQUEST_CREATE);
    }

    /** Oeffnet den Dialog zur Auswahl einer Sicherungsdatei. */
    void startRestore() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        launch(intent, REQUEST_OPEN);
    }

    /** Von der Activity aufgerufen; liefert `true`, wenn es unsere Anfrage war. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the Activity handle results of its other requests.
        if (requestCode != REQUEST_CREATE && requestCode != REQUEST_OPEN) {
            return false;
        }
        // A cancelled picker or a result without data gives a null Uri, so nothing more happens,
        // yet true is still returned because the request was this controller's.
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (uri != null) {
            if (requestCode == REQUEST_CREATE) {
                askPassphrase(true, pass -> runExport(uri, pass));
            } else {
                askPassphrase(false, pass -> runRestore(uri, pass));
            }
        }
        return true;
    }

    /**
     * Without an app that handles the picker intent, a toast is shown instead of letting the
     * exception escape.
     */
    private void launch(Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            toast("Keine Dateiauswahl verfügbar.");
        }
    }

    private int dp(int value) {
        // Converts dp to pixels with the display density, e.g. 22 dp at density 2.0 gives 44 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /** Fragt die Passphrase (bei Sicherung mit Wiederholung) ab. */
    private void askPassphrase(boolean forExport, Consumer<char[]> next) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(22), dp(8), dp(22), 0);

        TextView info = new TextView(activity);
        info.setText(forExport
                ? "Wähle eine Passphrase mit mindestens 12 Zeichen. Ohne sie lässt "
                        + "sich die Sicherung nicht öffnen – auch nicht von uns. "
                        + "Bewahre sie getrennt von der Datei auf."
                : "Gib die Passphrase der Sicherung ein.");
        info.setTextSize(13f);
        info.setTextColor(0xFF888888);
        box.addView(info);

        EditText pass = passwordField("Passphrase");
        box.addView(pass);
        // The second field is always created but only shown for export, and only read when
        // forExport is true.
        EditText pass2 = passwordField("Passphrase wiederholen");
        if (forExport) {
            box.addView(pass2);
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(forExport ? "Sicherung verschlüsseln" : "Sicherung öffnen")
                .setView(box)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton(forExport ? "Sichern" : "Wiederherstellen", null)
                .create();
        // The positive button exists only once the dialog is shown, and replacing its listener
        // here keeps the dialog open when validation fails; the builder's default handling would
        // dismiss it on every click.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String value = pass.getText().toString();
                    // The 12-character minimum also applies on restore, so shorter passphrases
                    // never reach decryption.
                    if (value.length() < BackupFormat.MIN_PASSPHRASE) {
                        pass.setError("Mindestens 12 Zeichen");
                        return;
                    }
                    if (forExport && !value.equals(pass2.getText().toString())) {
                        pass2.setError("Stimmt nicht überein");
                        return;
                    }
                    // Clearing the fields before dismissing keeps the typed passphrase out of the
                    // views afterwards.
                    pass.setText("");
                    pass2.setText("");
                    dialog.dismiss();
                    next.accept(value.toCharArray());
                }));
        dialog.show();
    }

    private EditText passwordField(String hint) {
        EditText field = new EditText(activity);
        field.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setHint(hint);
        return field;
    }

    private AlertDialog progressDialog(String title) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage("Bitte warten …")
                .setCancelable(false)
                .create();
        // Not cancelable, so it closes only through the success or failure handlers posted from
        // the worker.
        dialog.show();
        return dialog;
    }

    private void runExport(Uri uri, char[] pass) {
        AlertDialog dialog = progressDialog("Chats werden gesichert");
        executor.execute(() -> {
            try {
                // The progress callback runs on the worker thread, so each message is posted to
                // main before touching the dialog.
                long[] counts = BackupService.export(activity, uri, pass, text ->
                        main.post(() -> dialog.setMessage(text)));
                main.post(() -> {
                    dialog.dismiss();
                    new AlertDialog.Builder(activity)
                            .setTitle("Sicherung fertig")
                            .setMessage(counts[1] + " Nachrichten und " + counts[0]
                                    + " weitere Einträge wurden verschlüsselt gesichert. "
                                    + "Bewahre Datei und Passphrase sicher auf. "
                                    + "Wer beides hat, kann dein Konto übernehmen.")
                            .setPositiveButton("OK", null)
                            .show();
                });
            } catch (Exception e) {
                main.post(() -> {
                    dialog.dismiss();
                    toast("Sicherung fehlgeschlagen: " + e.getMessage());
                });
            } finally {
                // In finally, so the passphrase is wiped after success and after any exception
                // alike.
                Arrays.fill(pass, '\0');
            }
        });
    }

    private void runRestore(Uri uri, char[] pass) {
        AlertDialog dialog = progressDialog("Sicherung wird wiederhergestellt");
        executor.execute(() -> {
            try {
                long[] counts = BackupService.restore(activity, uri, pass, text ->
                        main.post(() -> dialog.setMessage(text)));
                main.post(() -> {
                    dialog.dismiss();
                    new AlertDialog.Builder(activity)
                            .setTitle("Wiederhergestellt")
                            .setMessage(counts[1] + " Nachrichten sind zurück. "
                                    + "Wichtig: Nutze CipherNote mit diesem Konto nicht "
                                    + "mehr auf dem alten Gerät – sonst können "
                                    + "Nachrichten auf einem der beiden Geräte nicht mehr "
                                    + "entschlüsselt werden. Deinstalliere die App dort "
                                    + "am besten.")
                            .setCancelable(false)
                            .setPositiveButton("App neu starten", (d, w) -> restart())
                            .show();
                });
            } catch (BackupFormat.BadPassphraseException e) {
                main.post(() -> {
                    dialog.dismiss();
                    toast("Passphrase falsch oder Datei beschädigt.");
                });
            } catch (Exception e) {
                main.post(() -> {
                    dialog.dismiss();
                    toast("Wiederherstellung fehlgeschlagen: " + e.getMessage());
                });
            } finally {
                Arrays.fill(pass, '\0');
            }
        });
    }

    /** Startet die App neu. */
    private void restart() {
        // Starts the launch activity in a fresh task, then finishes every activity and kills the
        // process, so no state from before the restore stays in memory.
        Intent launch = activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
        // With no launch intent the app still closes, it is just not reopened.
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(launch);
        }
        activity.finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
