/*
 * Shows two radio-button dialogs for self-deleting messages: one sets the retention period of a
 * single conversation, the other the default for conversations without their own setting. Each
 * dialog reads the current value from the chat service and pre-checks the matching option. On
 * confirm it writes the choice on the executor, resyncs the retention scheduler, and then posts a
 * toast and the saved callback back through the main handler. DAYS and LABELS are parallel arrays,
 * and the default dialog reuses those labels by looking up each of its values through label.
 */
package de.obnevio.privatmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Executor;

final class ConversationRetentionDialog {
    /**
     * Index-aligned with LABELS, where 0 is the off option. Radio buttons are created in this
     * order, so a child index maps straight back to a day count.
     */
    static final int[] DAYS = {1, 7, 30, 0};
    static final String[] LABELS = {
        "24 Stunden", "7 Tage", "30 Tage", "Aus"
    };

    /**
     * Same values as DAYS but with off first, which gives the default dialog a different button
     * order.
     */
    static final int[] DEFAULT_DAYS = {0, 1, 7, 30};

    private final Activity activity;
    private final SignalChatService chatService;
    private final Executor executor;
    private final Handler mainHandler;

    ConversationRetentionDialog(
            Activity activity,
            SignalChatService chatService,
            Executor executor,
            Handler mainHandler) {
        this.activity = activity;
        this.chatService = chatService;
        this.executor = executor;
        this.mainHandler = mainHandler;
    }

    /**
     * Linear search over DAYS; an unlisted value such as 14 falls back to the last index, 3, so it
     * shows as off.
     */
    static int indexForDays(int days) {
        for (int i = 0; i < DAYS.length; i++) {
            if (DAYS[i] == days) return i;
        }
        return DAYS.length - 1;
    }

    /**
     * Turns a day count into its label through indexForDays; for example 7 gives index 1 and "7
     * Tage", and any unlisted count gives the off label.
     */
    static String label(int days) {
        return LABELS[indexForDays(days)];
    }

    void show(
            SignalChatService.Contact contact,
            Runnable openSettings,
            Runnable saved) {
        // Read on the calling thread before the dialog is built, so the checked option reflects
        // the stored value when the dialog opens.
        int currentDays =
                chatService.conversationRetentionDays(contact.accountId);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(8), dp(20), dp(8));
        TextView icon = text("⌛", 38, MainActivity.ACCENT, false);
        icon.setGravity(Gravity.CENTER);
        content.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
        TextView description = text(
                "Nachrichten in diesem Chat nach einer gewissen Zeit "
                        + "verschwinden lassen. Neue Nachrichten in diesem "
                        + "Chat verschwinden für alle nach Ablauf der "
                        + "ausgewählten Zeitdauer, wenn sie nicht behalten "
                        + "werden.",
                14, MainActivity.INK, false);
        description.setLineSpacing(dp(3), 1);
        description.setPadding(0, dp(5), 0, dp(15));
        content.addView(description);
        content.addView(text("Nachrichtendauer", 15, MainActivity.INK, true));
        RadioGroup group = new RadioGroup(activity);
        group.setOrientation(RadioGroup.VERTICAL);
        int checked = indexForDays(currentDays);
        for (int i = 0; i < LABELS.length; i++) {
            RadioButton button = new RadioButton(activity);
            button.setId(View.generateViewId());
            button.setText(LABELS[i]);
            button.setTextColor(MainActivity.INK);
            button.setButtonTintList(ColorStateList
                    .valueOf(MainActivity.ACCENT));
            group.addView(button, new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
            // Only the button matching the current value is checked. Since indexForDays always
            // returns a valid index, exactly one option starts selected.
            if (i == checked) group.check(button.getId());
        }
        content.addView(group);
        TextView settingsHint = text("Aktualisiere "
                + "deine Standard-Nachrichtendauer in den Einstellungen.", 12,
                MainActivity.ACCENT, false);
        settingsHint.setPadding(0, dp(12), 0, dp(4));
        content.addView(settingsHint);

        // The null positive listener is replaced in the show listener below, which keeps the
        // dialog open when the click handler returns early.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Selbstlöschende Nachrichten")
                .setView(content)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Übernehmen", null)
                .create();
        // The hint doubles as a link: it closes this dialog before running the settings callback.
        settingsHint.setOnClickListener(v -> {
            dialog.dismiss();
            openSettings.run();
        });
        dialog.setOnShowListener(ignored -> dialog.getButton(
                AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            View selectedView = group.findViewById(group.getCheckedRadioButtonId());
            // Buttons were added in DAYS order, so the child index is the DAYS index. With nothing
            // checked the index is negative and the click is ignored.
            int selectedIndex = group.indexOfChild(selectedView);
            if (selectedIndex < 0 || selectedIndex >= DAYS.length) return;
            int selectedDays = DAYS[selectedIndex];
            dialog.dismiss();
            // Storage work runs off the main thread, and the dialog is already dismissed, so the
            // user is not blocked.
            executor.execute(() -> {
                String error;
                try {
                    chatService.updateConversationRetention(
                            contact, selectedDays);
                    // Purging right after the update applies a shorter period to existing data at
                    // once, instead of waiting for the scheduler.
                    chatService.purgeExpiredConversationData();
                    error = null;
                } catch (Exception e) {
                    error = e.getMessage();
                }
                // Kept in its own try so the scheduler is resynced even when the update failed;
                // failures here are not reported.
                try {
                    ChatRetentionScheduler.sync(
                            activity.getApplicationContext(),
                            chatService.hasConversationRetentionPolicies());
                } catch (Exception e) {}
                final String errorMessage = error;
                // Results return to the main thread for UI work; a finishing activity skips both
                // the callback and the toast.
                mainHandler.post(() -> {
                    if (activity.isFinishing()) return;
                    saved.run();
                    // Even on error the saved callback runs, and the message says the setting was
                    // kept and will be delivered on the next connection, followed by the exception
                    // message.
                    String message = errorMessage == null
                            ? "Nachrichtendauer für diesen Chat auf "
                            + label(selectedDays) + " gesetzt."
                            : "Einstellung gespeichert; die verschlüsselte "
                            + "Aktualisierung wird bei der nächsten "
                            + "Verbindung zugestellt. " + errorMessage;
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                });
            });
        }));
        dialog.show();
    }

    /**
     * Unlike indexForDays, an unlisted value falls back to index 0, which is the off option in
     * DEFAULT_DAYS.
     */
    static int defaultIndexForDays(int days) {
        for (int i = 0; i < DEFAULT_DAYS.length; i++) {
            if (DEFAULT_DAYS[i] == days) return i;
        }
        return 0;
    }

    void showDefault(Runnable saved) {
        int currentDays = chatService.defaultConversationRetentionDays();
        int currentIndex = defaultIndexForDays(currentDays);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(8), dp(20), dp(8));
        content.addView(text("Gilt für Chats, für die keine eigene Dauer "
                + "eingestellt wurde.", 13, MainActivity.INK, false));
        content.addView(text("Nachrichten werden nach dem Versand automatisch "
                + "entfernt, sofern sie nicht behalten werden.", 12,
                MainActivity.MUTED, false));
        TextView durationTitle = text("Nachrichtendauer",
                15, MainActivity.INK, true);
        durationTitle.setPadding(0, dp(16), 0, dp(4));
        content.addView(durationTitle);
        RadioGroup group = new RadioGroup(activity);
        group.setOrientation(RadioGroup.VERTICAL);
        for (int i = 0; i < DEFAULT_DAYS.length; i++) {
            RadioButton button = new RadioButton(activity);
            button.setId(View.generateViewId());
            // label maps through DAYS, so the DEFAULT_DAYS value 0 shows the off label even though
            // it is the first button here.
            button.setText(label(DEFAULT_DAYS[i]));
            button.setTextColor(MainActivity.INK);
            button.setButtonTintList(ColorStateList
                    .valueOf(MainActivity.ACCENT));
            group.addView(button, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            if (i == currentIndex) group.check(button.getId());
        }
        content.addView(group);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Standard-Nachrichtendauer")
                .setView(content)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Übernehmen", null)
                .create();
        dialog.setOnShowListener(ignored -> dialog.getButton(
                AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            View selectedView = group.findViewById(group.getCheckedRadioButtonId());
            int selectedIndex = group.indexOfChild(selectedView);
            if (selectedIndex < 0 || selectedIndex >= DEFAULT_DAYS.length) return;
            int selectedDays = DEFAULT_DAYS[selectedIndex];
            dialog.dismiss();
            executor.execute(() -> {
                String error;
                try {
                    chatService.setDefaultConversationRetentionDays(
                            selectedDays);
                    // Here the scheduler sync shares the try with the save, so a sync failure is
                    // reported as a failed save.
                    ChatRetentionScheduler.sync(
                            activity.getApplicationContext(),
                            chatService.hasConversationRetentionPolicies());
                    error = null;
                } catch (Exception e) {
                    error = e.getMessage();
                }
                final String errorMessage = error;
                mainHandler.post(() -> {
                    // On error only the failure toast is shown and saved is skipped. On success
                    // saved runs unless the activity is finishing, and the confirmation toast is
                    // shown either way.
                    if (errorMessage != null) {
                        Toast.makeText(activity,
                                "Einstellung konnte nicht gespeichert werden: "
                                        + errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!activity.isFinishing()) {
                        saved.run();
                    }
                    Toast.makeText(activity, "Standard-Nachrichtendauer: "
                            + label(selectedDays), Toast.LENGTH_SHORT).show();
                });
            });
        }));
        dialog.show();
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /**
     * Converts density-independent pixels to whole pixels, rounded; for example 20 at density 2.75
     * gives 55.
     */
    private int dp(float dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
