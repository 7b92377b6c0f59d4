/*
 * Asks the user to confirm removing a contact and its chat by typing the exact word `WORD`, and
 * only then runs `onConfirm`. The text watcher enables the positive button, and its click handler
 * checks the text again. Both are attached when the dialog is shown, because the buttons only
 * exist from that point.
 */
package de.obnevio.privatmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

final class RemoveContactDialog {
    static final String WORD = "Löschen";

    private RemoveContactDialog() {}

    /**
     * The text is trimmed before comparing, and the comparison is exact and case-sensitive: "
     * Löschen " is accepted, "löschen" is not, and null is not.
     */
    static boolean isConfirmed(CharSequence value) {
        return value != null && WORD.equals(value.toString().trim());
    }

    static void show(Activity activity, Runnable onConfirm) {
        EditText confirmation = new MainActivity.PrivateEditText(activity);
        confirmation.setSingleLine(true);
        confirmation.setHint(WORD + " eingeben");
        confirmation.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Input is limited to the length of `WORD`, which is 7 characters, so once the word is
        // typed no extra characters fit after it.
        confirmation.setFilters(new InputFilter[]{new InputFilter.LengthFilter(WORD.length())});
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Kontakt und Chat endgültig entfernen?")
                .setMessage("Der Chatverlauf und lokal gespeicherte Medien werden auf diesem Gerät gelöscht. "
                        + "Gleichzeitig wird ein Ende-zu-Ende-verschlüsselter Löschauftrag an die andere Person gesendet. "
                        + "Sobald ihr Gerät den Auftrag verarbeitet und den lokalen Verlauf gelöscht hat, erhältst du eine Bestätigung. "
                        + "Ist die Person offline, wird der Auftrag verschlüsselt zwischengespeichert und später zugestellt.\n\n"
                        + "Bereits exportierte Dateien, Screenshots und Kopien außerhalb der App lassen sich nicht löschen. "
                        + "Verschlüsselte Relay-Kopien laufen nach der Server-Aufbewahrungsfrist ab.\n\n"
                        + "Gib zur Bestätigung exakt „Löschen“ ein.")
                .setView(confirmation)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Endgültig entfernen", null)
                .create();
        // The positive button is built with a null listener; the handler set here replaces the
        // default one, so a tap does not close the dialog unless the word matches.
        dialog.setOnShowListener(shown -> {
            Button remove = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The button starts disabled and stays disabled until the watcher sees matching text.
            remove.setEnabled(false);
            confirmation.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                    remove.setEnabled(isConfirmed(value));
                }
                @Override public void afterTextChanged(Editable editable) {}
            });
            remove.setOnClickListener(click -> {
                // The check runs again at click time, so `onConfirm` runs only when the current
                // text matches, however the button got enabled.
                if (!isConfirmed(confirmation.getText())) return;
                dialog.dismiss();
                onConfirm.run();
            });
        });
        dialog.show();
    }
}
