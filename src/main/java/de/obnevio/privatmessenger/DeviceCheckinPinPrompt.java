/*
 * Collects a four-digit numeric PIN in a modal dialog and builds the German error text shown after
 * a failed check. show makes a masked number field capped at four characters. Its confirm button
 * checks the entry with isValidPin before closing the dialog and passing the digits to the
 * callback. errorMessage turns a remaining lockout time or a count of remaining attempts into the
 * text a caller displays.
 */
package de.obnevio.privatmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.function.Consumer;

/** Four-digit PIN prompt for device check-in. */
final class DeviceCheckinPinPrompt {
    private DeviceCheckinPinPrompt() {}

    static boolean isValidPin(String value) {
        // matches must cover the whole string, so only exactly four ASCII digits pass; "123",
        // "12345" and null are all rejected.
        return value != null && value.matches("[0-9]{4}");
    }

    static String errorMessage(long remainingMillis, int attemptsLeft) {
        if (remainingMillis > 0) {
            // Rounds up to whole minutes: 61_000 ms gives (61_000 + 59_999) / 60_000 = 2, and any
            // positive value under a minute gives 1, so a lockout never reads as zero minutes.
            long minutes = Math.max(1, (remainingMillis + 59_999) / 60_000);
            return "Zu viele Fehlversuche. Bitte noch " + minutes + " Minuten warten.";
        }
        // A lockout still in force takes precedence. A negative count then selects the bare
        // message, to which the caller adds what was not done, instead of a remaining-attempts count.
        if (attemptsLeft < 0) return "PIN ist nicht richtig.";
        return "PIN ist nicht richtig. Noch " + attemptsLeft + " Versuche.";
    }

    static void show(Activity activity, String title, Consumer<String> onPinEntered) {
        EditText pin = new MainActivity.PrivateEditText(activity);
        pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The filter stops typing past four characters, but shorter entries remain possible, which
        // is why the click handler validates again.
        pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        pin.setSingleLine(true);
        pin.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pin.setHint("Vierstellige PIN");
        pin.setGravity(Gravity.CENTER);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(pin)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Bestätigen", null)
                .create();
        // The positive button's listener is replaced once the dialog is shown so an invalid entry
        // keeps the dialog open; with the builder's listener every click would dismiss it.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String entered = pin.getText().toString();
            if (!isValidPin(entered)) {
                pin.setError("Bitte genau vier Ziffern eingeben.");
                return;
            }
            // The callback runs with this dialog already closed.
            dialog.dismiss();
            onPinEntered.accept(entered);
        }));
        dialog.show();
        // Forces the soft keyboard open when the dialog appears so the PIN can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
