/*
 * Builds the scrollable profile page from the caller's settings and account profile, and routes
 * every edit tap back through the three callbacks it is given. The page stacks a brand header, a
 * back row, an avatar card with name and status, a rounded block of three detail rows, and a
 * closing note. Layout helpers, colours and the `dp` conversion all come from `MainActivity`, so
 * the activity must be alive while `create` runs. The view is built once and not refreshed, so a
 * changed name, status or ID needs a new call to `create`.
 */
package de.obnevio.privatmessenger;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class ProfileScreen {
    /**
     * Shown in the ID row when `cipherNoteId` returns null; the tap handler checks for null rather
     * than for this text.
     */
    static final String ID_MISSING = "Noch nicht verfügbar";

    private ProfileScreen() {}

    /**
     * Returns the trimmed ID, or null when the profile, its ID or the trimmed ID is empty; for
     * example " ab12 " gives "ab12" and "   " gives null.
     */
    static String cipherNoteId(AccountSetupService.Profile profile) {
        return profile == null || profile.cipherNoteId == null
                || profile.cipherNoteId.trim().isEmpty() ? null : profile.cipherNoteId.trim();
    }

    /**
     * Null or blank input becomes "Nicht festgelegt"; any other value is returned as given, with
     * its spaces untrimmed.
     */
    static String detailValue(String value) {
        return value == null || value.trim().isEmpty() ? "Nicht festgelegt" : value;
    }

    /**
     * `onBack`, `onEditProfile` and `onEditStatus` are only run from click listeners, never while
     * the page is built; `profile` may be null, and the ID row then shows `ID_MISSING`.
     */
    static ScrollView create(MainActivity activity, UserProfileService.Settings settings,
            AccountSetupService.Profile profile, Runnable onBack, Runnable onEditProfile,
            Runnable onEditStatus) {
        ScrollView scroll = new ScrollView(activity);
        // The content is wrapped to its own height rather than stretched, and with clipping to
        // padding turned off the content may draw into the page's padding.
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        LinearLayout page = activity.verticalPage();
        page.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
        scroll.addView(page, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        page.addView(activity.brandHeader("PRIVAT. SICHER. EINFACH."));
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = activity.text("‹", 32, MainActivity.INK, false);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("Zurück zu Chats");
        // The back glyph is the only way out that this page offers, so `onBack` must move to
        // another screen itself.
        back.setOnClickListener(v -> onBack.run());
        top.addView(back, new LinearLayout.LayoutParams(activity.dp(42), activity.dp(48)));
        top.addView(activity.text("Profil", 25, MainActivity.INK, true));
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topParams.topMargin = activity.dp(8); page.addView(top, topParams);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(0, activity.dp(12), 0, activity.dp(18));
        FrameLayout avatarWrap = new FrameLayout(activity);
        ImageView avatar = new ImageView(activity);
        // `applyOwnAvatar` gets the size as 88, matching the 88dp box that the image is placed in
        // on the next line.
        activity.applyOwnAvatar(avatar, settings, 88);
        avatarWrap.addView(avatar, new FrameLayout.LayoutParams(
                activity.dp(88), activity.dp(88), Gravity.CENTER));
        TextView edit = activity.text("✎", 14, Color.WHITE, true);
        edit.setGravity(Gravity.CENTER); edit.setBackground(activity.circle(MainActivity.ACCENT));
        edit.setContentDescription("Profilbild bearbeiten");
        // The pencil badge, the whole avatar frame, the "Profil bearbeiten" button and the name
        // row all run the same `onEditProfile` callback.
        edit.setOnClickListener(v -> onEditProfile.run());
        avatarWrap.addView(edit, new FrameLayout.LayoutParams(
                activity.dp(30), activity.dp(30), Gravity.END | Gravity.BOTTOM));
        // The badge sits at the lower right corner of a 96dp frame with the 88dp avatar centred,
        // so it overlaps the image's edge by a few dp.
        avatarWrap.setOnClickListener(v -> onEditProfile.run());
        card.addView(avatarWrap, new LinearLayout.LayoutParams(activity.dp(96), activity.dp(96)));
        TextView name = activity.text(settings.displayName("Dein Profil"), 19, MainActivity.INK, true);
        name.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = activity.dp(7); card.addView(name, nameParams);
        // `settings.status` is shown as given here with no fallback, unlike the detail row below,
        // which passes it through `detailValue`.
        TextView status = activity.text(settings.status, 12, MainActivity.ACCENT, true);
        status.setGravity(Gravity.CENTER); status.setPadding(activity.dp(14), activity.dp(7),
                activity.dp(14), activity.dp(7));
        status.setBackground(activity.rounded(MainActivity.SECONDARY_SURFACE, activity.dp(16)));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = activity.dp(8); card.addView(status, statusParams);
        TextView editProfile = activity.text("Profil bearbeiten", 14, Color.WHITE, true);
        editProfile.setGravity(Gravity.CENTER); editProfile.setMinHeight(activity.dp(48));
        editProfile.setPadding(activity.dp(24), activity.dp(12), activity.dp(24), activity.dp(12));
        editProfile.setBackground(activity.rounded(MainActivity.ACTION_BACKGROUND, activity.dp(14)));
        editProfile.setContentDescription("Eigenes Profil bearbeiten");
        editProfile.setOnClickListener(v -> onEditProfile.run());
        LinearLayout.LayoutParams editButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editButtonParams.topMargin = activity.dp(14); card.addView(editProfile, editButtonParams);
        page.addView(card);

        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL); rows.setPadding(activity.dp(14), activity.dp(2),
                activity.dp(14), activity.dp(2));
        rows.setBackground(activity.rounded(MainActivity.SURFACE, activity.dp(18)));
        // Clipping both the padding and the children keeps row backgrounds and dividers inside the
        // rounded 18dp corners.
        rows.setClipToPadding(true); rows.setClipChildren(true);
        // The rows come in a fixed order of name, status and ID, each 68dp high, with a 1dp
        // divider between them.
        rows.addView(detailRow(activity, "Anzeigename", settings.displayName("Dein Profil"),
                v -> onEditProfile.run()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(68)));
        rows.addView(divider(activity), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(1)));
        rows.addView(detailRow(activity, "Profilstatus", settings.status, v -> onEditStatus.run()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(68)));
        rows.addView(divider(activity), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(1)));
        // The ID is worked out once here, and the click lambda captures this value, so the row's
        // behaviour stays fixed after the page is built.
        String id = cipherNoteId(profile);
        rows.addView(detailRow(activity, "CipherNote-ID", id == null ? ID_MISSING : id, v -> {
            // Without an ID the tap shows only a short toast and starts no sharing.
            if (id == null) {
                Toast.makeText(activity, "Die CipherNote-ID ist noch nicht verfügbar.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // The share text is built from `profile.cipherNoteId` as stored, not from the trimmed
            // `id`; the system chooser lets the user pick the target app.
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Meine CipherNote-ID: " + profile.cipherNoteId);
            activity.startActivity(Intent.createChooser(share, "CipherNote-ID teilen"));
        }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(68)));
        // The block gets a fixed height of 210dp instead of wrapping its content, so changing a
        // row height or adding a row means changing this number too.
        page.addView(rows, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(210)));

        TextView note = activity.text("Dein Alias und dein Profilbild bleiben auf diesem Gerät. "
                        + "Dein Profil wird nur Ende-zu-Ende-verschlüsselt mitgesendet, wenn du die Vorschau aktiviert hast.",
                11, MainActivity.MUTED, false);
        note.setPadding(activity.dp(4), activity.dp(11), activity.dp(4), activity.dp(4));
        page.addView(note);
        return scroll;
    }

    /**
     * Builds one tappable row with a title, a muted value line and a "›" chevron, and attaches the
     * given listener to the whole row.
     */
    private static View detailRow(MainActivity activity, String title, String value,
                                  View.OnClickListener action) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(4), activity.dp(8), activity.dp(2), activity.dp(8));
        row.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout labels = new LinearLayout(activity); labels.setOrientation(LinearLayout.VERTICAL);
        TextView label = activity.text(title, 13, MainActivity.INK, false);
        // `detailValue` turns empty values into a placeholder, so the second line is never blank.
        TextView detail = activity.text(detailValue(value), 11, MainActivity.MUTED, false);
        // A long value such as an ID is kept to one line and shortened in the middle, so both its
        // start and its end stay visible.
        detail.setSingleLine(true); detail.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = activity.dp(3);
        labels.addView(label); labels.addView(detail, detailParams);
        // Weight 1 with zero width gives the labels all the space the fixed 40dp chevron leaves
        // over.
        row.addView(labels, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView chevron = activity.text("›", 28, MainActivity.ACCENT, true);
        chevron.setGravity(Gravity.CENTER); row.addView(chevron, new LinearLayout.LayoutParams(
                activity.dp(40), activity.dp(44)));
        // The row is made clickable and focusable, so it can also be reached and activated without
        // touch.
        row.setClickable(true); row.setFocusable(true); row.setOnClickListener(action);
        return row;
    }

    /**
     * A plain view in the divider colour; its caller sets the 1dp height through the layout
     * params.
     */
    private static View divider(MainActivity activity) {
        View divider = new View(activity); divider.setBackgroundColor(MainActivity.DIVIDER_COLOR); return divider;
    }
}
