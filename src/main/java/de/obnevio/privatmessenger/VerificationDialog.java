/*
 * Builds and shows a contact's safety-code check dialog and, separately, the dialog that reports a
 * QR photo scan. show computes the identity-change flag, the code and its QR bitmap on the
 * executor, then posts back to mainHandler, which builds the dialog only if the activity is still
 * alive. The caller's callbacks carry the flow onward: the photo button hands the displayed code
 * to onReadQr, and the caller later passes the scanned text to showScanResult. outcome turns the
 * comparison into a three-way result. The static text builders depend only on their arguments, so
 * they can be used without a view.
 */
package de.obnevio.privatmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/** Shows the Sicherheitscode comparison dialog for a contact and the result of a QR scan. */
final class VerificationDialog {
    /**
     * The activity supplies the context for every view and dialog, chatService supplies the code
     * and the identity state, executor runs the blocking work, and mainHandler brings the results
     * back to the UI thread.
     */
    private final Activity activity; private final SignalChatService chatService;
    private final Executor executor; private final Handler mainHandler;
    VerificationDialog(Activity activity, SignalChatService chatService, Executor executor, Handler mainHandler) {
        this.activity = activity;
        this.chatService = chatService;
        this.executor = executor;
        this.mainHandler = mainHandler;
    }

    /**
     * The callbacks run on the UI thread from dialog buttons: onReadQr gets the code exactly as
     * shown, with spaces; onVerified and onLater run after the user's choice. Nothing is shown
     * until the background work finishes.
     */
    void show(SignalChatService.Contact contact, Consumer<String> onReadQr, Runnable onVerified, Runnable onLater) {
        executor.execute(() -> {
            // The identity check runs first and separately from the code generation, so the flag
            // is still available even when the code fails; it decides the warning text and the
            // title.
            boolean contactIdentityChanged = chatService.hasContactIdentityChanged(contact);
            String code = null; Bitmap qr = null;
            // The QR payload is the code with all spaces removed. Any exception from either the
            // code or the bitmap resets code to null, so a QR failure also suppresses the dialog
            // and shows the error toast instead.
            try { code = chatService.verificationCode(contact); qr = VerificationQr.createBitmap(code.replace(" ", "")); }
            catch (Exception ignored) { code = null; }
            String finalCode = code; Bitmap finalQr = qr;
            mainHandler.post(() -> {
                // The activity may have finished while the background task ran; building a dialog
                // on it at that point is skipped.
                if (activity.isFinishing()) return;
                if (finalCode == null) { Toast.makeText(activity, "Sicherheitscode oder QR-Code konnte nicht erstellt werden.", Toast.LENGTH_LONG).show(); return; }
                build(contact, contactIdentityChanged, finalCode, finalQr, onReadQr, onVerified, onLater);
            });
        });
    }

    /**
     * Stacks, from top to bottom, the instructions, the QR image, the selectable code and two
     * action buttons in a scrollable column, then wraps it in an AlertDialog whose only built-in
     * button is "Später".
     */
    private void build(SignalChatService.Contact contact, boolean contactIdentityChanged, String code, Bitmap qr, Consumer<String> onReadQr, Runnable onVerified, Runnable onLater) {
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(8), dp(20), dp(8));
        TextView instructions = text(instructions(contactIdentityChanged), 14, false);
        instructions.setLineSpacing(dp(3), 1f); layout.addView(instructions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView qrView = new ImageView(activity);
        qrView.setImageBitmap(qr); qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrView.setContentDescription("QR-Code des Kontakt-Sicherheitscodes");
        // The white rounded background with 8dp padding gives the QR image a light border whatever
        // the dialog's own colours are.
        qrView.setBackground(rounded(Color.WHITE, dp(12))); qrView.setPadding(dp(8), dp(8), dp(8), dp(8));
        // Fixed 216dp square, centred; FIT_CENTER scales the bitmap down into it without
        // distortion.
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(216), dp(216)); qrParams.gravity = android.view.Gravity.CENTER_HORIZONTAL; qrParams.topMargin = dp(10); qrParams.bottomMargin = dp(8);
        layout.addView(qrView, qrParams);

        // Making the text selectable lets the user copy the code for comparison over another
        // channel.
        TextView codeView = text(code, 15, true); codeView.setGravity(android.view.Gravity.CENTER); codeView.setTextIsSelectable(true); codeView.setLetterSpacing(0.08f);
        codeView.setPadding(dp(5), dp(8), dp(5), dp(8)); layout.addView(codeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A one-element array lets the button lambdas, which are created before the dialog exists,
        // reach the dialog assigned further down; the null checks cover a click before that
        // assignment.
        final AlertDialog[] dialogHolder = new AlertDialog[1];
        Button readQr = new Button(activity); readQr.setText("QR-Code fotografieren"); readQr.setAllCaps(false);
        readQr.setTextColor(MainActivity.INK); readQr.setBackground(rounded(MainActivity.SECONDARY_SURFACE, dp(15)));
        // The dialog is dismissed before the callback runs, so whatever onReadQr opens (for
        // example a camera) is not stacked under this dialog.
        readQr.setOnClickListener(v -> { if (dialogHolder[0] != null) dialogHolder[0].dismiss(); onReadQr.accept(code); });
        LinearLayout.LayoutParams readQrParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)); readQrParams.topMargin = dp(10); layout.addView(readQr, readQrParams);

        Button verify = new Button(activity); verify.setText("Verglichen – verifizieren"); verify.setAllCaps(false);
        verify.setTextColor(Color.WHITE); verify.setBackground(rounded(MainActivity.ACCENT, dp(15)));
        verify.setOnClickListener(v -> { if (dialogHolder[0] != null) dialogHolder[0].dismiss(); onVerified.run(); });
        LinearLayout.LayoutParams verifyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)); verifyParams.topMargin = dp(8); layout.addView(verify, verifyParams);

        ScrollView scrollView = new ScrollView(activity); scrollView.addView(layout);
        // AlertDialog closes itself when the negative button is pressed, so onLater only has to
        // record the postponement.
        dialogHolder[0] = new AlertDialog.Builder(activity)
                .setTitle(title(contactIdentityChanged, contact.cipherNoteId))
                .setView(scrollView)
                .setNegativeButton("Später", (dialog, which) -> onLater.run())
                .show();
    }

    /** Result of comparing a scanned QR code with the expected verification code. */
    enum ScanOutcome { NO_CODE, MATCH, MISMATCH }

    /**
     * Decides whether a scanned QR code matches this contact's verification
     * code, using a constant-time comparison.
     */
    static ScanOutcome outcome(String expectedCode, String scannedCode) {
        // A null scan means no QR was found in the photo; everything else goes to the comparison,
        // which trims the scanned text but not the expected code and treats any difference as a
        // mismatch.
        if (scannedCode == null) return ScanOutcome.NO_CODE;
        return VerificationQr.matches(scannedCode, expectedCode) ? ScanOutcome.MATCH : ScanOutcome.MISMATCH;
    }

    /**
     * Shows the result of a QR scan after comparing the scanned code against the
     * contact's verification code:
     * <ul>
     *   <li>No readable code → ask for a clearer photo.</li>
     *   <li>Read code matches → offer "Verifizieren" now; "Später" just closes the dialog.</li>
     *   <li>Read code differs → warn clearly that the codes do NOT match and
     *       verify must not happen.</li>
     * </ul>
     * @param expectedCode the contact's verification code
     * @param scannedCode the decoded QR text, or null if none could be read
     */
    void showScanResult(String expectedCode, String scannedCode, Runnable onRetry, Runnable onVerify) {
        // Like show, this skips all work once the activity is finishing, so a scan result that
        // arrives late is dropped.
        if (activity.isFinishing()) return;
        switch (outcome(expectedCode, scannedCode)) {
            // The arrow-form cases do not fall through, so exactly one dialog is shown. Only the
            // retry button calls back; closing the dialog any other way leaves the flow here.
            case NO_CODE -> new AlertDialog.Builder(activity)
                    .setTitle("Kein QR-Code erkannt")
                    .setMessage("Auf dem Foto war kein lesbarer QR-Code. Halte die Kamera ruhig, fülle das Bild "
                            + "mit dem QR-Code und erhöhe am anderen Gerät die Helligkeit. Du kannst die Codes "
                            + "auch von Hand vergleichen.")
                    .setPositiveButton("Nochmal versuchen", (dialog, which) -> onRetry.run())
                    .show();
            // Only this case can reach onVerify; "Später" has no listener and just closes the
            // dialog.
            case MATCH -> new AlertDialog.Builder(activity)
                    .setTitle("Codes stimmen überein")
                    .setMessage("Der fotografierte QR-Code ist genau der Sicherheitscode dieses Kontakts. "
                            + "Soll der Kontakt jetzt als verifiziert gelten?")
                    .setPositiveButton("Verifizieren", (dialog, which) -> onVerify.run())
                    .setNegativeButton("Später", null)
                    .show();
            // The mismatch dialog offers only an acknowledgement and has no path to onVerify.
            case MISMATCH -> new AlertDialog.Builder(activity)
                    .setTitle("Codes stimmen NICHT überein")
                    .setMessage("Der fotografierte Code unterscheidet sich vom Sicherheitscode dieses Kontakts. "
                            + "Verifiziere den Kontakt nicht. Prüfe, ob du den richtigen Kontakt scannst, oder "
                            + "vergleiche über einen anderen vertrauenswürdigen Kanal.")
                    .setPositiveButton("Verstanden", null)
                    .show();
        }
    }

    /**
     * With a changed identity, the text starts with a warning paragraph and ends by saying sending
     * resumes after a successful check; otherwise it starts with a short heading and says writing
     * works before verification too.
     */
    static String instructions(boolean contactIdentityChanged) {
        String intro = contactIdentityChanged
                ? "Achtung: Der Identitätsschlüssel dieses Kontakts hat sich seit deiner letzten Prüfung geändert. "
                + "Das kann zum Beispiel nach einem Gerätewechsel passieren, kann aber auch auf eine falsche "
                + "Identität hindeuten. Bis zur erneuten Prüfung gilt der Kontakt als nicht verifiziert. Vergleiche "
                + "den neuen Code persönlich oder über einen anderen vertrauenswürdigen Kanal und bestätige ihn nur, "
                + "wenn er exakt übereinstimmt."
                : "So prüfst du den Kontakt:\n";
        String outro = contactIdentityChanged
                ? "Nach erfolgreichem Abgleich wird das Senden wieder freigegeben. Stimmen die Codes nicht überein, "
                + "bestätige den Kontakt nicht."
                : "Du kannst auch ohne diesen Vergleich schreiben; bis dahin wird der Kontakt als nicht verifiziert "
                + "markiert. Stimmen die Codes nicht überein, verifiziere den Kontakt nicht.";
        // The blank-line separator is added only after the warning paragraph, because the plain
        // heading already ends in a newline.
        return intro + (contactIdentityChanged ? "\n\n" : "")
                + "1. Öffne diesen Sicherheitscode auch beim Kontakt auf dem zweiten Gerät.\n"
                + "2. Vergleiche beide Codes persönlich oder über einen anderen vertrauenswürdigen Kanal. "
                + "Oder tippe auf „QR-Code fotografieren“ und fotografiere den QR-Code auf dem anderen Gerät. "
                + "Die App liest ihn aus dem Foto und vergleicht ihn für dich. "
                + "Das Foto wird danach gelöscht.\n"
                + "3. Der gelesene Wert und der Sicherheitscode auf dem zweiten Gerät müssen genau übereinstimmen.\n\n"
                + "Wenn beide Codes exakt gleich sind, tippe unten auf „Verglichen – verifizieren“. "
                + "Das bestätigt, dass der angezeigte Identitätsschlüssel zum gewünschten Kontakt gehört. "
                + outro;
    }
    /**
     * For example, title(false, "X") gives "Sicherheitscode für X" and title(true, "X") gives
     * "Neuen Sicherheitscode prüfen · X"; build passes contact.cipherNoteId.
     */
    static String title(boolean contactIdentityChanged, String cipherNoteId) {
        return (contactIdentityChanged ? "Neuen Sicherheitscode prüfen · " : "Sicherheitscode für ") + cipherNoteId;
    }
    /**
     * setTextSize without a unit takes scaled pixels, so these sizes follow the user's font scale;
     * passing a null family with BOLD keeps the default font.
     */
    private TextView text(String t, int size, boolean bold) { TextView v = new TextView(activity); v.setText(t); v.setTextSize(size); v.setTextColor(MainActivity.INK); if (bold) v.setTypeface(null, Typeface.BOLD); return v; }
    private GradientDrawable rounded(int color, int r) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(r); return d; }
    /**
     * Converts dp to pixels and rounds to the nearest pixel, for example 20dp at density 2.75
     * gives 55px.
     */
    private int dp(float v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }
}
