/*
 * Builds the top bar of an open conversation into the caller's root layout: back button, avatar,
 * name with security status, an optional call button and a menu button. A warning card follows
 * when the contact's identity key has changed. User actions go out through the Callbacks interface
 * rather than being handled here. The static helpers choose the status text and decide whether
 * calling is allowed, and addTo returns an object holding the subtitle view together with the
 * text, color and bold flag it was given.
 */
package de.obnevio.privatmessenger;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ConversationHeader {
    /**
     * Subtitle view showing the security status; the other fields record what addTo put into it.
     */
    final TextView status;
    final String statusText;
    final int statusColor;
    /**
     * True only when the key has changed, which matches the bold subtitle used for the warning
     * state.
     */
    final boolean statusBold;

    private ConversationHeader(
            TextView status,
            String statusText,
            int statusColor,
            boolean statusBold) {
        this.status = status;
        this.statusText = statusText;
        this.statusColor = statusColor;
        this.statusBold = statusBold;
    }

    /**
     * A changed key overrides the verification status, so even a verified contact shows the
     * warning text.
     */
    static String statusText(boolean keyChanged, boolean verified) {
        if (keyChanged) {
            return "⚠ Identitätsschlüssel geändert · erneut prüfen";
        }
        return verified
                ? "🔒 Verschlüsselt · Code geprüft"
                : "🔒 Verschlüsselt · Code ungeprüft";
    }

    /**
     * Calling is offered only when trust is intact, the contact is not pending removal and the key
     * is unchanged. Any one of these failing hides the call button.
     */
    static boolean canCall(SignalChatService.Contact contact, boolean keyChanged) {
        return !contact.trustRevoked && !contact.pendingRemoval && !keyChanged;
    }

    /**
     * Actions the header can trigger: the back arrow, a tap on the name, the call icon, the menu
     * icon and the verify link in the warning card.
     */
    interface Callbacks {
        void back();
        void editAlias();
        void call();
        void more();
        void verify();
    }

    static ConversationHeader addTo(
            MainActivity activity,
            LinearLayout root,
            SignalChatService.Contact contact,
            boolean keyChanged,
            Callbacks callbacks) {
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(activity.dp(12), activity.dp(7),
                activity.dp(14), activity.dp(7));
        header.setBackgroundColor(MainActivity.SURFACE);
        TextView back = activity.text("‹", 32, MainActivity.INK, false);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("Zurück zu Chats");
        back.setOnClickListener(v -> callbacks.back());
        header.addView(back, new LinearLayout.LayoutParams(
                activity.dp(38), activity.dp(48)));
        View avatar = activity.createContactAvatar(contact, 39);
        LinearLayout.LayoutParams avatarLp =
                new LinearLayout.LayoutParams(activity.dp(39), activity.dp(39));
        avatarLp.leftMargin = activity.dp(4);
        header.addView(avatar, avatarLp);
        LinearLayout title = new LinearLayout(activity);
        title.setOrientation(LinearLayout.VERTICAL);
        title.setPadding(activity.dp(10), 0, 0, 0);
        title.addView(activity.text(
                activity.contactDisplayName(contact), 15,
                MainActivity.INK, true));
        // Color and bold both follow keyChanged, so the subtitle turns error-colored and bold only
        // in the warning state.
        String status = statusText(keyChanged, contact.verified);
        int statusColor = keyChanged
                ? MainActivity.ERROR_TEXT : MainActivity.MUTED;
        TextView subtitle = activity.text(status, 11, statusColor, keyChanged);
        title.addView(subtitle);
        // Tapping the name block, not the avatar, starts alias editing.
        title.setOnClickListener(v -> callbacks.editAlias());
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (canCall(contact, keyChanged)) {
            TextView call = activity.text("", 23, MainActivity.MUTED, true);
            activity.setIcon(call, R.drawable.ic_call, false);
            call.setContentDescription("Anrufen");
            call.setOnClickListener(v -> callbacks.call());
            header.addView(call, new LinearLayout.LayoutParams(
                    activity.dp(40), activity.dp(44)));
        }
        TextView more = activity.text("", 23, MainActivity.MUTED, true);
        activity.setIcon(more, R.drawable.ic_more, false);
        more.setContentDescription("Chatoptionen");
        more.setOnClickListener(v -> callbacks.more());
        header.addView(more, new LinearLayout.LayoutParams(
                activity.dp(34), activity.dp(44)));
        // The header goes into root first, so the warning card added next sits directly below it.
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(62)));

        // The card is added only for a changed key, and its verify link is the only route to
        // callbacks.verify in this header.
        if (keyChanged) {
            LinearLayout warning = new LinearLayout(activity);
            warning.setOrientation(LinearLayout.VERTICAL);
            warning.setPadding(activity.dp(14), activity.dp(10),
                    activity.dp(14), activity.dp(10));
            warning.setBackground(activity.rounded(
                    MainActivity.WARNING_SURFACE, activity.dp(13)));
            warning.addView(activity.text(
                    "Sicherheitscode geändert", 13,
                    MainActivity.WARNING_TEXT, true));
            warning.addView(activity.text(
                    "Der Identitätsschlüssel dieses Kontakts ist anders als "
                            + "zuvor. Das kann nach einem Gerätewechsel passieren, "
                            + "aber auch auf eine falsche Identität hindeuten. Bis "
                            + "zur erneuten Prüfung gilt der Kontakt als nicht "
                            + "verifiziert und das Senden ist gesperrt. "
                            + "Bereits lokal gespeicherte Nachrichten bleiben "
                            + "erhalten. Prüfe den neuen Code persönlich oder "
                            + "über einen anderen vertrauenswürdigen Kanal, "
                            + "bevor du den Kontakt erneut bestätigst.",
                            12, MainActivity.INK, false));
            TextView verify = activity.text(
                    "Neuen Sicherheitscode prüfen  ›", 13,
                    MainActivity.WARNING_TEXT, true);
            verify.setPadding(0, activity.dp(7), 0, 0);
            verify.setOnClickListener(v -> callbacks.verify());
            warning.addView(verify);
            LinearLayout.LayoutParams warningLp =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            warningLp.setMargins(activity.dp(12), activity.dp(8),
                    activity.dp(12), activity.dp(4));
            root.addView(warning, warningLp);
        }
        return new ConversationHeader(subtitle, status, statusColor, keyChanged);
    }
}
