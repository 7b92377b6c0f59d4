/*
 * Confirmation dialog and result text for deleting a message on both devices. The caller runs the
 * deletion through the confirm callback and turns its outcome into a hint with resultHint.
 */
package de.obnevio.privatmessenger;

import android.app.Activity;
import android.app.AlertDialog;

final class DeleteForEveryoneDialog {
    private DeleteForEveryoneDialog() {}

    /**
     * An error wins over the sent flag. A successful send returns null, meaning no hint; otherwise
     * the request is reported as queued.
     */
    static String resultHint(String error, boolean sent) {
        if (error != null) return "Löschen nicht gesendet: " + error;
        if (sent) return null;
        return "Löschanfrage gespeichert; Übertragung wartet auf Verbindung.";
    }

    /**
     * confirm runs only from the positive button; cancelling does nothing.
     */
    static void show(Activity activity, Runnable confirm) {
        new AlertDialog.Builder(activity)
                .setTitle("Für alle löschen?")
                .setMessage("Die Nachricht wird im Chat auf beiden Geräten "
                        + "durch einen Löschhinweis ersetzt. Bereits "
                        + "gespeicherte, kopierte oder außerhalb der App "
                        + "exportierte Inhalte können nicht zurückgerufen "
                        + "werden.")
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Für alle löschen",
                        (dialog, which) -> confirm.run())
                .show();
    }
}
