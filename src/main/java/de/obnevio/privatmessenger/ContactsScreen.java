/*
 * Builds the contacts page as one vertical layout: a brand header, a title row with an add button,
 * a search field, and a scrolling list with one row per contact. Each row stores a lowercase
 * search tag, and a text watcher on the search field walks the list children and hides every row
 * whose tag does not contain the query. Clicks go to the add, edit and open callbacks. The
 * changed-key predicate is asked once per contact while the page is built, so a later key change
 * only shows after the page is built again.
 */
package de.obnevio.privatmessenger;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

final class ContactsScreen {
    private ContactsScreen() {}

    /**
     * Picks one status line by a fixed priority: revoked trust wins over a changed key, which wins
     * over verified. With all three false it returns the unverified hint. The row color in create
     * follows the same order.
     */
    static String stateText(boolean trustRevoked,
            boolean keyChanged,
            boolean verified) {
        if (trustRevoked) return "Nicht mehr vertrauenswürdig · Chat gelöscht";
        if (keyChanged) return "Identitätsschlüssel geändert · erneut prüfen";
        if (verified) return "Verschlüsselte Unterhaltung · Code geprüft";
        return "Sicherheitscode noch nicht verglichen";
    }

    /**
     * Joins name and identifier with a space and lowercases them with the root locale, so
     * filtering ignores case whatever the device language is; for example "Anna" and "AB12" give
     * "anna ab12".
     */
    static String searchTag(String displayName, String identifier) {
        return (displayName + " " + identifier).toLowerCase(Locale.ROOT);
    }

    /**
     * Trims and lowercases the query before the substring test, so " Ab " matches "anna ab12". A
     * blank query becomes an empty string, which every tag contains, so clearing the field shows
     * all rows again.
     */
    static boolean matches(String searchTag, CharSequence query) {
        return searchTag.contains(query.toString().trim()
                .toLowerCase(Locale.ROOT));
    }

    static LinearLayout create(
            MainActivity activity,
            List<SignalChatService.Contact> contacts,
            Predicate<SignalChatService.Contact> hasChangedKey,
            Runnable add,
            Consumer<SignalChatService.Contact> edit,
            Consumer<SignalChatService.Contact> open) {
        LinearLayout page = activity.verticalPage();
        page.addView(activity.brandHeader("PRIVAT. SICHER. EINFACH."));
        LinearLayout title = new LinearLayout(activity);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(
                activity.text("Kontakte", 27, MainActivity.INK, true),
                new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Square tap target for adding a contact; the content description gives screen readers a
        // label for the bare plus glyph.
        TextView addButton = activity.text("＋", 25, MainActivity.INK, true);
        addButton.setGravity(Gravity.CENTER);
        addButton.setContentDescription("Kontakt hinzufügen");
        addButton.setBackground(activity.rounded(
                MainActivity.SURFACE, activity.dp(13)));
        addButton.setOnClickListener(v -> add.run());
        title.addView(addButton, new LinearLayout.LayoutParams(
                activity.dp(42), activity.dp(42)));
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = activity.dp(18);
        page.addView(title, titleLp);

        EditText search = new MainActivity.PrivateEditText(activity);
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setTextColor(MainActivity.INK);
        search.setHintTextColor(MainActivity.MUTED);
        search.setHint("⌕   Kontakte suchen");
        search.setPadding(activity.dp(14), 0, activity.dp(14), 0);
        search.setBackground(activity.rounded(
                MainActivity.SURFACE, activity.dp(17)));
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(44));
        searchLp.topMargin = activity.dp(9);
        page.addView(search, searchLp);

        ScrollView scroll = new ScrollView(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, activity.dp(12), 0, activity.dp(8));
        // Placeholder shown only when there are no contacts; its String tag puts it under the same
        // filter loop as the contact rows.
        if (contacts.isEmpty()) {
            TextView empty = activity.text(
                    "Noch keine Kontakte. Tippe auf +, um eine CipherNote-ID hinzuzufügen.",
                    14, MainActivity.MUTED, false);
            empty.setPadding(activity.dp(14), activity.dp(16), activity.dp(14), activity.dp(16));
            empty.setBackground(activity.rounded(MainActivity.SURFACE, activity.dp(14)));
            empty.setTag("");
            list.addView(empty);
        }
        for (SignalChatService.Contact contact : contacts) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dp(10), activity.dp(9),
                    activity.dp(10), activity.dp(9));
            row.setBackground(activity.rounded(
                    MainActivity.SURFACE, activity.dp(16)));
            row.addView(activity.createContactAvatar(contact, 45),
                    new LinearLayout.LayoutParams(
                            activity.dp(45), activity.dp(45)));
            LinearLayout textColumn = new LinearLayout(activity);
            textColumn.setOrientation(LinearLayout.VERTICAL);
            textColumn.setPadding(activity.dp(12), 0, 0, 0);
            // The same display name drives both the visible label and the search tag below, so the
            // text the user sees is the text the search finds.
            String label = activity.contactDisplayName(contact);
            textColumn.addView(activity.text(label, 15, MainActivity.INK, true));
            textColumn.addView(activity.text(contact.cipherNoteId, 11,
                    MainActivity.MUTED, false));
            // Asked once per contact; the one result feeds both the color and the status text, so
            // the two always agree.
            boolean keyChanged = hasChangedKey.test(contact);
            // Error color for revoked trust or a changed key, muted for verified, warning color
            // for unverified, in the same priority as stateText.
            int stateColor = contact.trustRevoked || keyChanged
                    ? MainActivity.ERROR_TEXT
                    : contact.verified
                    ? MainActivity.MUTED
                    : MainActivity.WARNING_TEXT;
            textColumn.addView(activity.text(
                    stateText(contact.trustRevoked, keyChanged,
                            contact.verified), 12,
                            stateColor, false));
            // Zero width with weight 1 lets the text column take all the space left after the
            // avatar, edit button and arrow.
            row.addView(textColumn, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView editButton = activity.text("✎", 17,
                    MainActivity.MUTED, true);
            editButton.setGravity(Gravity.CENTER);
            editButton.setContentDescription("Kontakt-Alias bearbeiten");
            editButton.setOnClickListener(v -> edit.accept(contact));
            row.addView(editButton, new LinearLayout.LayoutParams(
                    activity.dp(38), activity.dp(42)));
            TextView arrow = activity.text("›", 25, MainActivity.MUTED, false);
            row.addView(arrow);
            // A tap opens the chat. A long press is a second route to editing, and returning true
            // consumes it so no click follows.
            row.setOnClickListener(v -> open.accept(contact));
            row.setOnLongClickListener(v -> {
                edit.accept(contact);
                return true;
            });
            // The search watcher reads this tag; a child without a String tag is skipped and stays
            // visible.
            row.setTag(searchTag(label, contact.cipherNoteId));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = activity.dp(8);
            list.addView(row, lp);
        }
        scroll.addView(list);
        // Zero height with weight 1 gives the scroll view all the page height left under the
        // header, title and search field.
        page.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value,
                                          int start,
                                          int count,
                                          int after) {}
            @Override
            public void onTextChanged(CharSequence value,
                                      int start,
                                      int before,
                                      int count) {
                // Runs on every text change over all list children. It sets GONE rather than
                // INVISIBLE so hidden rows give up their space.
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    Object tag = row.getTag();
                    if (tag instanceof String) {
                        row.setVisibility(matches((String) tag, value)
                                ? View.VISIBLE : View.GONE);
                    }
                }
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        return page;
    }
}
