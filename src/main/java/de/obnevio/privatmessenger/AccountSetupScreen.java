/*
 * Builds the account-setup screen as one scrollable column. The column holds a header, intro text,
 * an encryption badge, the main setup button, a status line, an optional restore button, an
 * update-check button and two notices. Whether a pending profile exists decides three things: the
 * setup button's label, the status text, and whether restore is offered. Those decisions live in
 * package-visible static helpers, so they can be evaluated apart from `create`. The caller passes
 * in three actions, which run only from click listeners. It gets back the root view plus the setup
 * button and status view, so it can change them after the screen is built.
 */
package de.obnevio.privatmessenger;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class AccountSetupScreen {
    /**
     * Root view to attach to the activity; every other widget sits inside it.
     */
    final ScrollView view;
    /**
     * Kept so the caller can relabel or disable the setup button later; the restore and update
     * buttons are not retained.
     */
    final Button setupButton;
    final TextView status;

    private AccountSetupScreen(ScrollView view, Button setupButton, TextView status) {
        this.view = view;
        this.setupButton = setupButton;
        this.status = status;
    }

    /**
     * A null profile means no setup has begun, so the button offers creation; any non-null
     * profile, even a partly filled one, switches the label to resuming.
     */
    static String buttonText(AccountSetupService.Profile pendingProfile) {
        return pendingProfile == null ? "Konto erstellen" : "Einrichtung fortsetzen";
    }

    /**
     * Chosen by the same null test as the button label, so the two always agree.
     */
    static String statusText(AccountSetupService.Profile pendingProfile) {
        return pendingProfile == null
                ? "Keine E-Mail-Adresse oder Namenswahl erforderlich."
                : "Das Konto ist lokal vorgemerkt. Du kannst die Einrichtung sicher erneut versuchen.";
    }

    /**
     * Restore is offered when nothing is pending, or when a pending profile still has an empty
     * `accountId`. Once a profile carries a non-empty `accountId`, the restore button is left out.
     */
    static boolean offersRestore(AccountSetupService.Profile pendingProfile) {
        return pendingProfile == null || pendingProfile.accountId.isEmpty();
    }

    /**
     * All widgets are created in a fixed top-to-bottom order, and that order is their on-screen
     * order. None of the three actions runs during construction.
     */
    static AccountSetupScreen create(
            MainActivity context,
            AccountSetupService.Profile pendingProfile,
            Runnable setupAction,
            Runnable restoreAction,
            Runnable updateCheckAction
    ) {
        ScrollView scrollView = new ScrollView(context);
        // Makes the content stretch to full screen height when it is shorter than the viewport, so
        // the background fills the screen.
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(MainActivity.BACKGROUND);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Padding is given in dp and converted to pixels by `context.dp`, so spacing scales with
        // screen density.
        content.setPadding(context.dp(24), context.dp(24), context.dp(24), context.dp(26));
        scrollView.addView(content);

        content.addView(context.brandHeader("PRIVAT. SICHER. EINFACH."));
        TextView title = context.text(
                "Dein Konto ohne Mobilfunknummer", 21, MainActivity.INK, true
        );
        title.setPadding(0, context.dp(32), 0, context.dp(8));
        content.addView(title);
        TextView intro = context.text(
                "CipherNote erstellt eine zufällige, eindeutige ID für dich. "
                        + "Deine Geräteidentität und die Verschlüsselungsschlüssel "
                        + "werden auf diesem Gerät erzeugt.",
                14, MainActivity.MUTED, false
        );
        intro.setLineSpacing(context.dp(3), 1f);
        content.addView(intro);

        TextView encrypted = context.text(
                "Ende-zu-Ende-verschlüsselt", 13, MainActivity.INK, true
        );
        encrypted.setCompoundDrawablesWithIntrinsicBounds(
                android.R.drawable.ic_lock_lock, 0, 0, 0
        );
        encrypted.setCompoundDrawablePadding(context.dp(9));
        encrypted.setPadding(context.dp(14), context.dp(13), context.dp(14), context.dp(13));
        encrypted.setBackground(context.rounded(MainActivity.SURFACE, context.dp(15)));
        // The badge is full width and as tall as its text.
        LinearLayout.LayoutParams badgeParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeParams.topMargin = context.dp(24);
        content.addView(encrypted, badgeParams);

        Button setupButton = new Button(context);
        setupButton.setText(buttonText(pendingProfile));
        setupButton.setAllCaps(false);
        setupButton.setTextColor(0xffffffff);
        setupButton.setBackground(
                context.rounded(MainActivity.ACTION_BACKGROUND, context.dp(16))
        );
        // The clicked view is ignored; each press simply runs `setupAction`, with no guard against
        // repeated taps here.
        setupButton.setOnClickListener(ignored -> setupAction.run());
        LinearLayout.LayoutParams setupParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(52));
        setupParams.topMargin = context.dp(18);
        content.addView(setupButton, setupParams);

        TextView status = context.text(statusText(pendingProfile), 13, MainActivity.MUTED, false);
        status.setPadding(0, context.dp(10), 0, context.dp(4));
        content.addView(status);
        // The restore button is only added to the layout when the helper allows it, so it never
        // appears next to a profile that already has an account id.
        if (offersRestore(pendingProfile)) {
            Button restore = new Button(context);
            restore.setText("Sicherung wiederherstellen");
            restore.setAllCaps(false);
            restore.setOnClickListener(ignored -> restoreAction.run());
            LinearLayout.LayoutParams restoreParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(48));
            restoreParams.topMargin = context.dp(8);
            content.addView(restore, restoreParams);
        }
        // The update check is offered in every setup state.
        Button updateButton = new Button(context);
        updateButton.setText("Auf Updates prüfen");
        updateButton.setAllCaps(false);
        updateButton.setOnClickListener(ignored -> updateCheckAction.run());
        LinearLayout.LayoutParams updateParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(48));
        updateParams.topMargin = context.dp(8);
        content.addView(updateButton, updateParams);

        TextView storageNotice = context.text(
                "Zugang und Schlüssel werden verschlüsselt auf diesem Gerät gespeichert. "
                        + "Für ein neues Handy kannst du unter Einstellungen › Speicher "
                        + "eine verschlüsselte Sicherung erstellen und hier wiederherstellen.",
                12, MainActivity.MUTED, false
        );
        storageNotice.setPadding(0, context.dp(15), 0, context.dp(8));
        content.addView(storageNotice);
        TextView notice = context.text(
                "Nach der Einrichtung sind Text- und Bildnachrichten möglich. "
                        + "Vor dem ersten Chat wird der Sicherheitscode über einen "
                        + "zweiten vertrauenswürdigen Kanal abgeglichen.",
                12, MainActivity.WARNING_TEXT, false
        );
        notice.setPadding(context.dp(13), context.dp(12), context.dp(13), context.dp(12));
        notice.setBackground(
                context.rounded(MainActivity.WARNING_SURFACE, context.dp(12))
        );
        content.addView(notice);

        // Returns only the views the caller needs afterwards; the layout itself is already fully
        // assembled and wired.
        return new AccountSetupScreen(scrollView, setupButton, status);
    }
}
