/*
 * Drives the app-lock settings screen: it reads the lock mode and timeout from one private
 * preference store, shows choice and input dialogs, and writes changes back. A mode change goes
 * showModeOptions, then an optional check of the current PIN or passphrase through verifyAsync,
 * then applyMode. Credential saving and checking run on the given executor, and their results are
 * posted back to the main handler before any dialog, toast or preference write happens. Every
 * successful change ends by running the refresh callback so the caller can redraw.
 */
package de.obnevio.privatmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

final class AppLockSettings {
    /**
     * Index-matched with TIMEOUT_LABELS: the label at index i describes the delay at index i, so
     * both arrays must keep the same length and order.
     */
    private static final long[] TIMEOUTS = {30_000L, 60_000L, 5 * 60_000L, 10 * 60_000L, 30 * 60_000L};
    private static final String[] TIMEOUT_LABELS = {"Nach 30 Sekunden", "Nach 1 Minute", "Nach 5 Minuten", "Nach 10 Minuten", "Nach 30 Minuten"};
    private final Activity activity;
    private final AppLockService service;
    private final Executor executor;
    private final Handler main;
    /**
     * Run after each stored change, always on the main thread, so the caller can show the new
     * settings.
     */
    private final Runnable refresh;

    AppLockSettings(Activity activity, AppLockService service, Executor executor, Handler main, Runnable refresh) {
        this.activity = activity;
        this.service = service;
        this.executor = executor;
        this.main = main;
        this.refresh = refresh;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("ciphernote_display_preferences", Context.MODE_PRIVATE);
    }

    private void toast(String message, int duration) {
        Toast.makeText(activity, message, duration).show();
    }

    /**
     * Converts density-independent units to pixels, for example 22 at density 2.75 gives 60.5,
     * rounded to 61.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    boolean enabled() {
        return !"off".equals(mode());
    }

    /**
     * Falls back to the older boolean key when no mode string has been stored yet. It also turns
     * an unknown string, or "system" on a device without a screen lock, into "off", so callers
     * only ever see the four known modes.
     */
    String mode() {
        SharedPreferences prefs = prefs();
        String mode = prefs.getString("app_lock_mode", null);
        if (mode == null) {
            mode = prefs.getBoolean("app_screen_lock_enabled", false)
                ? "system"
                : "off";
        }
        // A stored "system" is reported as "off" while the device has no secure lock screen,
        // without changing the stored value.
        if ("system".equals(mode)) {
            return isDeviceSecure() ? mode : "off";
        }
        if ("pin".equals(mode) || "passphrase".equals(mode)) {
            return mode;
        }
        return "off";
    }

    /**
     * Defaults to 30 seconds, the first entry of TIMEOUTS.
     */
    long timeoutMs() {
        return prefs().getLong("app_lock_timeout_ms", 30_000L);
    }

    static String modeLabel(String mode) {
        return switch (mode) {
            case "system" -> "Bildschirmsperre des Geräts";
            case "pin" -> "Eigene PIN";
            case "passphrase" -> "Eigene Passphrase";
            default -> "Aus";
        };
    }

    /**
     * A stored delay that matches no entry in TIMEOUTS is shown with the first label.
     */
    String timeoutLabel() { long value = timeoutMs(); for (int i=0;i<TIMEOUTS.length;i++) if (TIMEOUTS[i]==value) return TIMEOUT_LABELS[i]; return TIMEOUT_LABELS[0]; }

    void showModeOptions() {
        String current = mode();
        String[] modes = {"off", "system", "pin", "passphrase"};
        String[] labels = new String[modes.length];
        int checked = 0;
        for (int i = 0; i < modes.length; i++) {
            labels[i] = modeLabel(modes[i]);
            // The index of the current mode preselects its row, and "off" is preselected if
            // nothing matches.
            if (modes[i].equals(current)) checked = i;
        }
        new AlertDialog.Builder(activity)
            .setTitle("App-Sperre")
            .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                dialog.dismiss();
                String mode = modes[which];
                // Picking the current "off" or "system" mode again does nothing, but picking the
                // current PIN or passphrase mode again still runs through setup, which lets the
                // user replace the secret.
                if (mode.equals(current) && !("pin".equals(mode) || "passphrase".equals(mode))) return;
                Runnable apply = () -> applyMode(mode);
                // Leaving or re-entering a custom-secret mode first needs the current secret, and
                // applyMode only runs if verifyAsync reports success.
                if ("pin".equals(current) || "passphrase".equals(current)) {
                    promptSecret(current, "Aktuelle " + ("pin".equals(current) ? "PIN" : "Passphrase") + " eingeben", null, secret -> verifyAsync(secret, ok -> { if (ok) apply.run(); else toast(wrongSecretMessage(current), Toast.LENGTH_LONG); }));
                } else {
                    apply.run();
                }
            })
            .setNegativeButton("Abbrechen", null)
            .show();
    }

    private void applyMode(String mode) {
        SharedPreferences prefs = prefs();
        if ("off".equals(mode)) {
            service.clearCredential();
            // Both keys are written, so the older boolean agrees with the mode if mode() ever
            // falls back to it.
            prefs.edit().putString("app_lock_mode", "off").putBoolean("app_screen_lock_enabled", false).apply();
            toast("App-Sperre ausgeschaltet.", Toast.LENGTH_SHORT);
            refresh.run();
            return;
        }
        if ("system".equals(mode)) {
            // Checked again here because the lock screen may have been removed since the dialog
            // opened.
            if (!isDeviceSecure()) {
                toast("Richte zuerst eine Bildschirmsperre auf deinem Gerät ein.", Toast.LENGTH_LONG);
                return;
            }
            service.clearCredential();
            prefs.edit().putString("app_lock_mode", "system").putBoolean("app_screen_lock_enabled", true).apply();
            toast("CipherNote nutzt jetzt die Bildschirmsperre des Geräts.", Toast.LENGTH_SHORT);
            refresh.run();
            return;
        }
        boolean pin = "pin".equals(mode);
        String label = pin ? "PIN" : "Passphrase";
        // Setting a PIN or passphrase is a chain of dialogs: a warning, the new secret, validation
        // through AppLockService.validate, a repeat entry that must match exactly, and then a
        // background save.
        new AlertDialog.Builder(activity)
            .setTitle("Eigene " + label + " festlegen")
            .setMessage("CipherNote fragt dann nach deiner eigenen " + label + " statt nach der Bildschirmsperre des Geräts.\n\nWichtig: Wenn du die " + label + " vergisst, kann sie niemand zurücksetzen. Dann hilft nur eine Neuinstallation, und alle Chats auf diesem Gerät gehen verloren.")
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Weiter", (dialog, which) -> promptSecret(mode, "Neue " + label, pin ? "4 bis 16 Ziffern" : "Mindestens 8 Zeichen", secret -> {
                String problem = AppLockService.validate(mode, secret);
                if (problem != null) { toast(problem, Toast.LENGTH_LONG); return; }
                promptSecret(mode, label + " wiederholen", null, again -> {
                    if (!secret.equals(again)) { toast("Die Eingaben stimmen nicht überein.", Toast.LENGTH_LONG); return; }
                    // setCredential runs off the main thread, and the message of any
                    // RuntimeException it throws is carried back to the main thread and shown as a
                    // toast.
                    executor.execute(() -> {
                        String saveError = null;
                        try {
                            service.setCredential(mode, secret);
                        } catch (RuntimeException failure) {
                            saveError = failure.getMessage();
                        }
                        String finalSaveError = saveError;
                        main.post(() -> {
                            if (finalSaveError != null) {
                                toast(finalSaveError, Toast.LENGTH_LONG);
                                return;
                            }
                            // The mode is stored only after the credential was saved, so a failed
                            // save leaves the previous mode in place.
                            prefs.edit().putString("app_lock_mode", mode).putBoolean("app_screen_lock_enabled", false).apply();
                            toast("Eigene " + label + " ist eingerichtet.", Toast.LENGTH_SHORT);
                            refresh.run();
                        });
                    });
                });
            }))
            .show();
    }

    /**
     * Stores the chosen delay from TIMEOUTS at the tapped index. An unknown stored value
     * preselects the first row.
     */
    void showTimeoutOptions() { long current = timeoutMs(); int checked = 0; for (int i=0;i<TIMEOUTS.length;i++) if (TIMEOUTS[i] == current) checked = i; new AlertDialog.Builder(activity).setTitle("Sperren nach").setSingleChoiceItems(TIMEOUT_LABELS, checked, (dialog, which) -> { dialog.dismiss(); prefs().edit().putLong("app_lock_timeout_ms", TIMEOUTS[which]).apply(); refresh.run(); }).setNegativeButton("Abbrechen", null).show(); }

    /**
     * Builds a one-line masked input: PIN mode uses a numeric password keyboard, and other modes
     * use a text password keyboard. The consumer only gets the text when OK is pressed. Cancelling
     * or dismissing the dialog never calls it.
     */
    void promptSecret(String mode, String title, String hint, Consumer<String> consumer) {
        MainActivity.PrivateEditText input = new MainActivity.PrivateEditText(activity);
        boolean pin = "pin".equals(mode);
        input.setInputType(pin ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(hint != null ? hint : (pin ? "PIN" : "Passphrase"));
        input.setSingleLine(true);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        LinearLayout content = new LinearLayout(activity);
        int padding = dp(22);
        content.setPadding(padding, dp(8), padding, 0);
        content.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(content).setNegativeButton("Abbrechen", null).setPositiveButton("OK", (d, w) -> consumer.accept(input.getText().toString())).create();
        // Focuses the field and forces the soft keyboard open once the dialog window exists.
        dialog.setOnShowListener(shown -> { input.requestFocus(); if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); });
        dialog.show();
    }

    /**
     * Any RuntimeException from verify counts as a failed check. The consumer always runs on the
     * main thread.
     */
    void verifyAsync(String secret, Consumer<Boolean> consumer) { executor.execute(() -> { boolean ok=false; try { ok=service.verify(secret); } catch (RuntimeException ignored) {} boolean finalOk=ok; main.post(() -> consumer.accept(finalOk)); }); }
    /**
     * Adds the remaining wait from the service when it is above zero, for example 90,000 ms
     * becomes "2 Minuten".
     */
    String wrongSecretMessage(String mode) { long wait = service.remainingWaitMs(); String secretLabel = "pin".equals(mode) ? "PIN" : "Passphrase"; return wait > 0 ? secretLabel + " ist nicht richtig. Bitte warte " + formatWait(wait) + "." : secretLabel + " ist nicht richtig."; }
    /**
     * Both steps round up: 1,500 ms gives 2 seconds. 60,000 ms gives 60 seconds, which is 1
     * minute. 90,000 ms gives 90 seconds, which is 2 minutes.
     */
    static String formatWait(long milliseconds) { long seconds=(milliseconds+999)/1_000; if (seconds < 60) return seconds + " Sekunden"; long minutes=(seconds+59)/60; return minutes==1 ? "1 Minute" : minutes + " Minuten"; }
    /**
     * A missing keyguard service counts as not secure.
     */
    boolean isDeviceSecure() { KeyguardManager manager=(KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE); return manager!=null && manager.isDeviceSecure(); }
}
