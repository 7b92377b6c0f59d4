/*
 * Edits the body of an existing text message in a dialog and hands the new text to
 * SignalChatService on a background executor. The save button validates the text and keeps the
 * dialog open on failure. On success the dialog closes and editTextMessage runs on the executor.
 * resultHint turns its outcome into an optional toast, which is posted back through the
 * main-thread handler before onDone runs.
 */
package de.obnevio.privatmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.Toast;

import java.util.concurrent.Executor;

/** Modal editor for an existing text message. */
final class EditMessageDialog {
    /** Maximum number of characters the edit field accepts. */
    static final int MAX_LENGTH = 20_000;

    private final Activity activity;
    private final SignalChatService chatService;
    private final Executor executor;
    private final Handler mainHandler;

    EditMessageDialog(
            Activity activity,
            SignalChatService chatService,
            Executor executor,
            Handler mainHandler) {
        this.activity = activity;
        this.chatService = chatService;
        this.executor = executor;
        this.mainHandler = mainHandler;
    }

    /** Validates a candidate body, returning a user-facing error or null if acceptable. */
    static String validate(CharSequence body) {
        String text = body != null ? body.toString() : "";
        // Whitespace-only text counts as empty. Surrounding whitespace in a non-empty body is
        // kept, since the untrimmed text is what gets sent.
        if (text.trim().isEmpty()) return "Die Nachricht darf nicht leer sein.";
        return null;
    }

    /**
     * Hint shown after an edit attempt resolves on the worker thread, or null
     * when nothing should be shown.
     */
    static String resultHint(String errorMessage, boolean sent) {
        // An error message wins. Otherwise a true result shows nothing and a false one gets the
        // waiting-for-connection hint.
        if (errorMessage != null) return "Änderung nicht gesendet: " + errorMessage;
        if (sent) return null;
        return "Änderung gespeichert; Übertragung wartet auf Verbindung.";
    }

    /**
     * Shows the edit dialog pre-filled with the current body. {@code onDone}
     * runs on the main thread after the attempt unless the activity is finishing.
     */
    void show(SignalChatService.Contact contact, SignalChatService.ChatMessage message, Runnable onDone) {
        EditText input = new MainActivity.PrivateEditText(activity);
        input.setText(message.body);
        // Places the cursor after the last character.
        input.setSelection(input.length());
        input.setMinLines(2);
        input.setMaxLines(6);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        input.setPadding(dp(12), dp(9), dp(12), dp(9));

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Nachricht bearbeiten")
                .setMessage("Änderungen werden für alle angezeigt.")
                .setView(input)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Speichern", null)
                .create();
        // Replacing the positive listener once the dialog is shown keeps it open when validation
        // fails.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String error = validate(input.getText());
            if (error != null) {
                input.setError(error);
                return;
            }
            // Read before dismissing, while the field still belongs to a live dialog.
            String replacement = input.getText().toString();
            dialog.dismiss();
            executor.execute(() -> {
                boolean queued = false;
                String failure = null;
                try {
                    queued = chatService.editTextMessage(contact, message, replacement);
                } catch (Exception exception) {
                    failure = MainActivity.errorText(exception);
                }
                String hint = resultHint(failure, queued);
                // Toasts and onDone must run on the main thread, but this block runs on the
                // executor's thread.
                mainHandler.post(() -> {
                    // When the activity is finishing, both the toast and onDone are skipped.
                    if (activity.isFinishing()) return;
                    if (hint != null) Toast.makeText(activity, hint, Toast.LENGTH_LONG).show();
                    onDone.run();
                });
            });
        }));
        dialog.show();
    }

    private int dp(float value) {
        // Converts dp to pixels by display density; e.g. 12 dp at density 2.0 gives 24 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
