/*
 * Replaces the activity's content with a locked screen and opens a dialog on top that cannot be
 * cancelled and asks for a four-digit PIN to lift the expired check-in lock. Pressing confirm
 * validates the input on the main thread, then runs the unlock check on a new background thread
 * and posts the result back through the given Handler, which must run on the main thread because
 * the result updates views. If the checkin service reports a compromise, local data is wiped
 * first, and the compromise is also reported when a profile with an account ID exists. Each
 * finished check ends in exactly one of the three callbacks.
 */
package de.obnevio.privatmessenger;

import android.app.AlertDialog;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Full-screen PIN challenge shown when the device check-in has expired. */
final class ExpiredDeviceLockScreen {
    /**
     * Callbacks run on the Handler's thread after a finished check. If isCompromised holds,
     * onCompromised runs even when unlockExpired returned true.
     */
    interface Callbacks {
        void onUnlocked();
        void onWrongPin(int remainingAttempts);
        void onCompromised();
    }

    private ExpiredDeviceLockScreen() {}

    static void show(
            MainActivity activity,
            AccountSetupService accountSetup,
            DeviceCheckinService checkin,
            Handler main,
            Callbacks callbacks
    ) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(
                activity.dp(28), activity.dp(28), activity.dp(28), activity.dp(28)
        );
        root.setBackgroundColor(MainActivity.BACKGROUND);

        TextView lock = activity.text(
                "\uD83D\uDD10", 50, MainActivity.INK, true
        );
        lock.setGravity(Gravity.CENTER);
        root.addView(lock, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.dp(70)
        ));

        TextView heading = activity.text(
                "CipherNote gesperrt", 23, MainActivity.INK, true
        );
        heading.setGravity(Gravity.CENTER);
        root.addView(heading);

        TextView help = activity.text(
                "Deine Chats sind gesperrt. Bestätige deine PIN im angezeigten "
                        + "Dialog.",
                14, MainActivity.MUTED, false
        );
        help.setGravity(Gravity.CENTER);
        help.setPadding(0, activity.dp(10), 0, activity.dp(8));
        root.addView(help);

        // The locked background goes in before the dialog, so the previous content is replaced
        // while the PIN is asked for.
        activity.setContentView(root);

        EditText pin =
                new MainActivity.PrivateEditText(activity);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The filter only caps typing at four characters; a shorter entry can still be submitted,
        // so it is validated again on confirm.
        pin.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(4)
        });
        pin.setSingleLine(true);
        pin.setTransformationMethod(
                PasswordTransformationMethod.getInstance()
        );
        pin.setGravity(Gravity.CENTER);
        pin.setLetterSpacing(0.25f);
        pin.setHint("● ● ● ●");

        LinearLayout dialogLayout = new LinearLayout(activity);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setPadding(
                activity.dp(20), activity.dp(4), activity.dp(20), 0
        );
        dialogLayout.addView(activity.text(
                "Bestätige mit deiner vierstelligen PIN, dass du dein Gerät "
                        + "noch hast. Nach zehn falschen Versuchen werden lokale "
                        + "Chatverläufe gelöscht und das Konto serverseitig "
                        + "gesperrt.",
                14, MainActivity.INK, false
        ));
        LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.dp(54)
        );
        pinParams.topMargin = activity.dp(12);
        dialogLayout.addView(pin, pinParams);

        // Starts from the service's current count, so attempts already used earlier are reflected
        // when the dialog opens.
        TextView attempts = activity.text(
                initialAttemptsText(
                        checkin.remainingExpiredUnlockAttempts()
                ),
                12, MainActivity.MUTED, false
        );
        attempts.setPadding(0, activity.dp(8), 0, 0);
        dialogLayout.addView(attempts);

        // The null listener only creates the button. The real handler is attached in the show
        // listener, because a builder listener would dismiss the dialog on every press, even on a
        // wrong PIN.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("PIN-Bestätigung erforderlich")
                .setView(dialogLayout)
                .setPositiveButton("Bestätigen", null)
                .create();
        // Neither back nor an outside tap can close the dialog; only the dismiss calls after an
        // unlock or a compromise remove it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(ignored -> dialog.getButton(
                AlertDialog.BUTTON_POSITIVE
        ).setOnClickListener(ignoredClick -> {
            String value = pin.getText().toString();
            if (!DeviceCheckinPinPrompt.isValidPin(value)) {
                pin.setError("Bitte genau vier Ziffern eingeben.");
                return;
            }
            // An active lockout stops the attempt before unlockExpired is called, so presses
            // during the lock never reach the check.
            long lockRemaining = checkin.remainingLockMillis();
            if (lockRemaining > 0L) {
                Toast.makeText(
                        activity,
                        DeviceCheckinPinPrompt.errorMessage(lockRemaining, 0),
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            // Disabling the button keeps a second check thread from starting while one is running;
            // the posted result enables it again.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            new Thread(() -> {
                boolean unlocked = checkin.unlockExpired(value);
                // Read after unlockExpired, so the state that call leaves behind decides the
                // outcome.
                boolean compromised = checkin.isCompromised();
                if (compromised) {
                    try {
                        DeviceCheckinService.wipeCompromisedData(
                                activity.getApplicationContext()
                        );
                        AccountSetupService.Profile profile =
                                accountSetup.currentProfile();
                        // Without a profile, or with an empty account ID, the data is still wiped,
                        // but nothing is reported and no sync is scheduled.
                        if (profile != null
                                && !profile.accountId.isEmpty()) {
                            new RelayApiClient(activity)
                                    .reportAccountCompromised(
                                            profile.accessToken()
                                    );
                            checkin.markCompromiseReported();
                            DeviceCheckinScheduler.sync(
                                    activity.getApplicationContext(), false
                            );
                        }
                    } catch (Exception e) {
                        // Any failure while wiping or reporting ends here and syncs with true
                        // instead of false; the UI still continues to onCompromised.
                        DeviceCheckinScheduler.sync(
                                activity.getApplicationContext(), true
                        );
                    }
                }
                main.post(() -> {
                    // A finishing activity gets neither a view update nor a callback.
                    if (activity.isFinishing()) return;
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setEnabled(true);
                    if (compromised) {
                        dialog.dismiss();
                        callbacks.onCompromised();
                    } else if (!unlocked) {
                        // Clears the field for the next try; the dialog stays open.
                        pin.setText("");
                        attempts.setText(remainingAttemptsText(
                                checkin.remainingExpiredUnlockAttempts()
                        ));
                        callbacks.onWrongPin(
                                checkin.remainingExpiredUnlockAttempts()
                        );
                    } else {
                        dialog.dismiss();
                        callbacks.onUnlocked();
                    }
                });
            }, "ciphernote-device-pin-check").start();
        }));
        dialog.show();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        );
    }

    /**
     * Wording shown when the dialog opens; remainingAttemptsText is used after a wrong PIN. Both
     * only concatenate the number, so zero appears as it is.
     */
    static String initialAttemptsText(int remaining) {
        return "Noch "
                + remaining + " Versuche.";
    }

    static String remainingAttemptsText(int remaining) {
        return remaining
                + " Versuche verbleiben.";
    }
}
