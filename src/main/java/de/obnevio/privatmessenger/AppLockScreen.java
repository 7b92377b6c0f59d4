/*
 * Builds the lock panel and, for the app's own secret, the whole entry-and-verify flow. `build`
 * compares `secretType` with "pin" and "passphrase". Either value takes the own-secret path; any
 * other value, including null, gets the device-credential path, whose only action is a button that
 * runs `retryDeviceUnlock`. On the own-secret path, a shared attempt routine backs both the unlock
 * button and the keyboard's Done action. It skips empty input and refuses while `lockService`
 * reports a remaining wait. Otherwise it passes the secret to `settings.verifyAsync`, and on
 * success runs `establishedUnlock`.
 */
package de.obnevio.privatmessenger;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lock overlay that unlocks either through the device credentials or through
 * the app's own PIN/passphrase.
 */
final class AppLockScreen {
    /**
     * Used to create views, convert dp and reach the input-method service.
     */
    private final Activity activity;
    /**
     * Consulted only for the remaining wait before an attempt.
     */
    private final AppLockService lockService;
    /**
     * Does verification and supplies the wrong-secret message.
     */
    private final AppLockSettings settings;

    AppLockScreen(
            Activity activity,
            AppLockService lockService,
            AppLockSettings settings
    ) {
        this.activity = activity;
        this.lockService = lockService;
        this.settings = settings;
    }

    /**
     * Returns a detached panel for the caller to display. Neither runnable is called while
     * building; they only run on user action.
     */
    View build(
            String secretType,
            Runnable establishedUnlock,
            Runnable retryDeviceUnlock
    ) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(28), dp(28), dp(28), dp(28));
        panel.setBackgroundColor(MainActivity.BACKGROUND);

        TextView lock = text("🔐", 52, MainActivity.INK, true);
        lock.setGravity(Gravity.CENTER);
        panel.addView(lock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(76)));

        TextView title = text("CipherNote gesperrt", 24, MainActivity.INK, true);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(8), 0, dp(6));
        panel.addView(title);

        // The literal-first `equals` keeps a null `secretType` from throwing; null falls through
        // to the device path.
        if ("pin".equals(secretType) || "passphrase".equals(secretType)) {
            addOwnSecretUnlock(panel, secretType, establishedUnlock);
            return panel;
        }

        TextView body = text(
                "Entsperre CipherNote mit deiner Gerätesicherung.",
                14,
                MainActivity.MUTED,
                false
        );
        body.setGravity(Gravity.CENTER);
        panel.addView(body);

        Button unlock = new Button(activity);
        unlock.setText("Entsperren");
        unlock.setAllCaps(false);
        // The device path does no checking of its own; the caller's runnable starts the device
        // prompt again.
        unlock.setOnClickListener(ignored -> retryDeviceUnlock.run());
        LinearLayout.LayoutParams unlockParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        unlockParams.topMargin = dp(24);
        panel.addView(unlock, unlockParams);

        TextView hint = text(
                "Die Entsperrung läuft über das Gerät. CipherNote kennt deinen Code nicht.",
                12,
                MainActivity.MUTED,
                false
        );
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(18), 0, 0);
        panel.addView(hint);
        return panel;
    }

    /**
     * Assumes `secretType` is "pin" or "passphrase"; anything but "pin" is treated as a
     * passphrase.
     */
    private void addOwnSecretUnlock(
            LinearLayout panel,
            String secretType,
            Runnable establishedUnlock
    ) {
        boolean pin = "pin".equals(secretType);
        TextView body = text(
                pin ? "Gib deine PIN ein." : "Gib deine Passphrase ein.",
                14,
                MainActivity.MUTED,
                false
        );
        body.setGravity(Gravity.CENTER);
        panel.addView(body);

        EditText input = new MainActivity.PrivateEditText(activity);
        // `|` binds tighter than `?:`, so each branch combines its input class with its password
        // variation. PINs get a numeric password keyboard, and passphrases a text one.
        input.setInputType(
                pin
                        ? InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                        : InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD
        );
        input.setSingleLine(true);
        // Masks the characters on screen regardless of the input type.
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.setGravity(Gravity.CENTER);
        input.setTextSize(pin ? 24 : 18);
        input.setHint(pin ? "PIN" : "Passphrase");
        input.setContentDescription(pin ? "PIN" : "Passphrase");
        // Gives the keyboard a Done action, which the editor-action listener below turns into an
        // unlock attempt.
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        GradientDrawable inputBackground = new GradientDrawable();
        inputBackground.setColor(MainActivity.SURFACE);
        inputBackground.setCornerRadius(dp(14));
        input.setBackground(inputBackground);
        input.setPadding(dp(16), dp(12), dp(16), dp(12));
        LinearLayout.LayoutParams inputParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputParams.topMargin = dp(22);
        panel.addView(input, inputParams);

        // Starts empty and later shows either the wait message or the wrong-secret message, always
        // in the error colour.
        TextView status = text("", 13, MainActivity.ERROR_TEXT, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(10), 0, 0);
        panel.addView(status);

        Button unlock = new Button(activity);
        unlock.setText("Entsperren");
        unlock.setAllCaps(false);
        LinearLayout.LayoutParams unlockParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        unlockParams.topMargin = dp(14);
        panel.addView(unlock, unlockParams);

        TextView forgotten = text(
                "Vergessen? Die " + (pin ? "PIN" : "Passphrase")
                        + " lässt sich nicht zurücksetzen. Nur eine Neuinstallation hilft, dabei gehen die Chats auf diesem Gerät verloren.",
                12,
                MainActivity.MUTED,
                false
        );
        forgotten.setGravity(Gravity.CENTER);
        forgotten.setPadding(0, dp(18), 0, 0);
        panel.addView(forgotten);

        // Shared by the button and the Done key, so both paths apply the same checks and the same
        // wait.
        Runnable attempt = () -> {
            String enteredSecret = input.getText().toString();
            // Empty input is ignored silently: no message, no wait check and no verification.
            if (enteredSecret.isEmpty()) {
                return;
            }
            // A positive remaining wait blocks verification and reports the time left, formatted
            // by `AppLockSettings.formatWait`.
            long waitMs = lockService.remainingWaitMs();
            if (waitMs > 0) {
                status.setText("Bitte warte noch " + AppLockSettings.formatWait(waitMs) + ".");
                return;
            }
            // The button stays disabled until the asynchronous result arrives, and any old message
            // is cleared first.
            unlock.setEnabled(false);
            status.setText("");
            settings.verifyAsync(enteredSecret, verified -> {
                // Runs for both outcomes: the button comes back and the field is emptied, so a
                // wrong secret must be typed again in full.
                unlock.setEnabled(true);
                input.setText("");
                if (verified) {
                    // The keyboard is hidden before `establishedUnlock` runs, so it does not
                    // linger over the unlocked content.
                    InputMethodManager imm = (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                    establishedUnlock.run();
                } else {
                    status.setText(settings.wrongSecretMessage(secretType));
                }
            });
        };
        unlock.setOnClickListener(ignored -> attempt.run());
        // Returns true only for Done, to consume it; other actions return false and keep their
        // default handling.
        input.setOnEditorActionListener((ignored, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attempt.run();
                return true;
            }
            return false;
        });
        // Deferred with `post` until the input is attached to a window, because focus and the
        // soft-keyboard request need an attached view.
        input.post(() -> {
            input.requestFocus();
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(input, 0);
            }
        });
    }

    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(null, Typeface.BOLD);
        }
        return view;
    }

    /**
     * Converts dp to whole pixels with the screen density; for example, at density 2.75, dp(28) is
     * 28 × 2.75 = 77.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
