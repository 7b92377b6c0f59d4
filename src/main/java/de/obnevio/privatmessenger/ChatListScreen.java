/*
 * Builds the chat list page and supplies the text helpers it uses for message previews and
 * delivery ticks. The page has a header with an add button, a search field, three filter chips,
 * one row per pending unknown-sender request and per contact, optional notices, and empty and
 * no-results labels. create builds every row once and records request, unread and contact rows in
 * identity sets. It then tags each row with its lowercased visible text. One applyFilters runnable
 * reads those tags and sets, along with the shared query and chip index, and shows or hides
 * children. All user actions are passed on through Callbacks.
 */
package de.obnevio.privatmessenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatListScreen {
    /**
     * Receives every user action from the list. create never changes contacts or requests itself;
     * each button, row click or long click maps to exactly one of these methods.
     */
    interface Callbacks {
        void promptAddContact();

        void openContact(SignalChatService.Contact contact);

        void promptContactAlias(SignalChatService.Contact contact);

        void showVerification(SignalChatService.Contact contact);

        void showUnknownRequestActions(SignalChatService.UnknownRequest request);

        void acceptUnknownSender(SignalChatService.UnknownRequest request);

        void blockUnknownSender(SignalChatService.UnknownRequest request);
    }

    private ChatListScreen() {
    }

    /**
     * Collects the TextViews of a row at every layout depth, such as the preview in its meta row,
     * each followed by a space. The FrameLayout avatar is not included.
     */
    private static void appendSearchText(LinearLayout layout, StringBuilder searchable) {
        for (int index = 0; index < layout.getChildCount(); index++) {
            View child = layout.getChildAt(index);
            if (child instanceof TextView) searchable.append(((TextView) child).getText()).append(' ');
            else if (child instanceof LinearLayout) appendSearchText((LinearLayout) child, searchable);
        }
    }

    /**
     * Passes the message's fields to the overload below, so the list and callers that hold only
     * loose values produce the same label.
     */
    static String preview(SignalChatService.ChatMessage message) {
        return preview(message.kind, message.body, message.outgoing, message.locallyRead, message.deletedForEveryone);
    }

    /**
     * Order of checks decides the label: deletion beats every kind, then the fixed kinds get their
     * own labels, and only other kinds have their body inspected as a JSON attachment descriptor.
     * If nothing matches, the raw body is returned, or an empty string when the body is null.
     */
    static String preview(String kind, String body, boolean outgoing, boolean locallyRead, boolean deletedForEveryone) {
        // Unread incoming status only changes the wording for location, plain voice and GIF
        // labels; photos and files read the same either way.
        boolean unreadIncoming = !outgoing && !locallyRead;
        if (deletedForEveryone || "deleted".equals(kind)) return "\uD83D\uDEAB  Diese Nachricht wurde gelöscht";
        String raw = body == null ? "" : body;
        if ("image".equals(kind)) {
            // A body that is null or not valid JSON throws; any exception is swallowed and the
            // plain photo label is used. A view-once image reports whether it was already
            // consumed.
            try { JSONObject attachment = new JSONObject(body); if (attachment.optBoolean("viewOnce")) return attachment.optBoolean("viewOnceConsumed") ? "◉  Einmalbild geöffnet" : "◉  Einmalbild"; } catch (Exception ignored) { }
            return "\uD83D\uDCF7  Foto";
        }
        if ("file".equals(kind)) return "\uD83D\uDCCE  Datei";
        if ("oncetext".equals(kind)) {
            boolean consumed = false;
            // consumed stays false when parsing fails, so an unparsable incoming body reads as
            // new. Outgoing messages always get the plain label, whatever the flag says.
            try { consumed = new JSONObject(body).optBoolean("viewOnceConsumed"); } catch (Exception ignored) { }
            return outgoing ? "①  Einmal-Nachricht" : consumed ? "①  Einmal-Nachricht geöffnet" : "①  Neue Einmal-Nachricht";
        }
        if ("location".equals(kind)) return unreadIncoming ? "\uD83D\uDCCD  Neuer Standort" : "\uD83D\uDCCD  Standort";
        if ("audio".equals(kind) || "voice".equals(kind)) {
            // The view-once check comes before the unread wording, so a view-once voice message
            // never gets the "new" wording.
            if (VoiceAudio.isViewOnce(body)) {
                return VoiceAudio.viewOnceConsumed(body) ? "①  Einmal-Sprachnachricht abgespielt" : "①  Einmal-Sprachnachricht";
            }
            return unreadIncoming ? "\uD83C\uDFA4  Neue Sprachnachricht" : "\uD83C\uDFA4  Sprachnachricht";
        }
        String trimmed = raw.trim();
        // Only bodies whose trimmed text starts with { and ends with } are parsed. For example,
        // "hello {x}" is returned unchanged without a parse attempt.
        if (!(trimmed.startsWith("{") && trimmed.endsWith("}"))) return raw;
        try {
            JSONObject attachment = new JSONObject(trimmed);
            String attachmentKind = attachment.optString("kind", "");
            String mimeType = attachment.optString("mimeType", "").toLowerCase(Locale.ROOT);
            // A descriptor counts as an encrypted attachment when it has a key plus either an
            // attachmentId or a mimeType; this is used only as the last fallback below.
            boolean encryptedAttachment = attachment.has("key") && (attachment.has("attachmentId") || attachment.has("mimeType"));
            // The GIF test must run before the generic image/ test, because image/gif also starts
            // with image/. For example, {"mimeType":"IMAGE/GIF"} lowercases to image/gif, and an
            // unread incoming message gets the new-GIF label.
            if ("image/gif".equals(mimeType)) return unreadIncoming ? "\uD83C\uDF9E  Neues GIF" : "\uD83C\uDF9E  GIF";
            if ("image".equals(attachmentKind) || mimeType.startsWith("image/")) return "\uD83D\uDCF7  Foto";
            if ("file".equals(attachmentKind)) return "\uD83D\uDCCE  Datei";
            if ("audio".equals(attachmentKind) || "voice".equals(attachmentKind) || mimeType.startsWith("audio/")) {
                return unreadIncoming ? "\uD83C\uDFA4  Neue Sprachnachricht" : "\uD83C\uDFA4  Sprachnachricht";
            }
            // Catches descriptors whose kind and mime type matched nothing above. For example, one
            // with key and mimeType application/pdf gets the generic attachment label.
            if (encryptedAttachment) return "\uD83D\uDCCE  Anhang";
        } catch (JSONException ignored) { }
        // JSON that parses but matches no rule, or fails to parse, falls back to the original
        // untrimmed body.
        return raw;
    }

    /**
     * Maps a receipt status to a glyph. Failed gets the error mark, queued and sending share the
     * clock, and delivered and read share the double tick. Any other value, including null, gets
     * the single tick.
     */
    static String ticks(String status) {
        if ("failed".equals(status)) return "!";
        if ("queued".equals(status) || "sending".equals(status)) return "◷";
        if ("delivered".equals(status) || "read".equals(status)) return "✓✓";
        return "✓";
    }

    /**
     * Spoken counterpart of ticks for the same status values, so the glyph and its content
     * description agree. Unknown or null values fall through to the sent wording.
     */
    static String ticksDescription(String status) {
        if ("failed".equals(status)) return "Nachricht nicht gesendet";
        if ("queued".equals(status)) return "Nachricht wartet auf Verbindung";
        if ("sending".equals(status)) return "Nachricht wird gesendet";
        if ("delivered".equals(status)) return "Nachricht zugestellt";
        if ("read".equals(status)) return "Nachricht gelesen";
        return "Nachricht gesendet";
    }

    /**
     * Builds and returns the whole page from a snapshot of state. Rows, sets and tags are fixed
     * once built, so a changed contact or request list needs a new call. Filtering afterwards only
     * toggles visibility.
     */
    static LinearLayout create(MainActivity activity, MainActivity.ChatListState state,
                               Predicate<SignalChatService.Contact> identityKeyChanged, Callbacks callbacks) {
        LinearLayout chats = activity.verticalPage();
        chats.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(14));
        chats.addView(activity.brandHeader("PRIVAT. SICHER. EINFACH."));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = activity.text("Chats", 25, MainActivity.INK, true);
        title.setPadding(0, activity.dp(14), 0, activity.dp(8));
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button add = new Button(activity);
        add.setText("＋");
        add.setTextSize(22);
        add.setAllCaps(false);
        add.setTextColor(MainActivity.INK);
        add.setMinHeight(activity.dp(40));
        add.setMinimumHeight(activity.dp(40));
        add.setMinimumWidth(0);
        add.setPadding(0, 0, 0, 0);
        add.setBackground(activity.rounded(MainActivity.SECONDARY_SURFACE, activity.dp(15)));
        add.setContentDescription("Neue Unterhaltung");
        add.setOnClickListener(clicked -> callbacks.promptAddContact());
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(activity.dp(42), activity.dp(40));
        addParams.topMargin = activity.dp(4);
        header.addView(add, addParams);
        chats.addView(header);

        EditText search = new MainActivity.PrivateEditText(activity);
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setTextColor(MainActivity.INK);
        search.setHintTextColor(MainActivity.MUTED);
        search.setHint("Chats durchsuchen");
        search.setPadding(activity.dp(12), 0, activity.dp(14), 0);
        search.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_search, 0, 0, 0);
        search.setCompoundDrawablePadding(activity.dp(8));
        // The search icon is tinted only when the system drawable actually resolved into the left
        // compound slot.
        if (search.getCompoundDrawables()[0] != null) search.getCompoundDrawables()[0].setTint(MainActivity.MUTED);
        search.setBackground(activity.rounded(MainActivity.INPUT_SURFACE, activity.dp(24)));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(46));
        searchParams.topMargin = activity.dp(2);
        searchParams.bottomMargin = activity.dp(4);
        chats.addView(search, searchParams);

        List<SignalChatService.UnknownRequest> unknownRequests = state.requests;
        // One-element arrays let the listeners and applyFilters below share and change these
        // values. Index 0 is all, 1 is unread and 2 is requests, matching the order of
        // filterItems.
        int[] selectedFilter = {0};
        String[] searchQuery = {""};
        LinearLayout filterRow = new LinearLayout(activity);
        filterRow.setGravity(Gravity.CENTER_VERTICAL);
        filterRow.setPadding(0, activity.dp(5), 0, activity.dp(8));
        TextView allChats = activity.createChatFilterChip("Alle", true);
        TextView unread = activity.createChatFilterChip("Ungelesen", false);
        // The request count is appended to the chip label only when requests exist; for example,
        // three requests give the label plus "  3".
        TextView requests = activity.createChatFilterChip("Anfragen" + (unknownRequests.isEmpty() ? "" : "  " + unknownRequests.size()), false);
        filterRow.addView(allChats);
        LinearLayout.LayoutParams unreadParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        unreadParams.leftMargin = activity.dp(7);
        filterRow.addView(unread, unreadParams);
        LinearLayout.LayoutParams requestParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        requestParams.leftMargin = activity.dp(7);
        filterRow.addView(requests, requestParams);
        chats.addView(filterRow);
        ScrollView scroller = new ScrollView(activity);
        scroller.setFillViewport(false);
        LinearLayout content = new LinearLayout(activity);
        // These sets identify rows by View identity, so applyFilters can classify a row without
        // inspecting its content.
        Set<View> requestRows = new HashSet<>();
        Set<View> unreadRows = new HashSet<>();
        Set<View> contactRows = new HashSet<>();
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, activity.dp(5), 0, activity.dp(10));
        if (!unknownRequests.isEmpty()) {
            for (SignalChatService.UnknownRequest request : unknownRequests) {
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(activity.dp(3), activity.dp(8), activity.dp(3), activity.dp(8));
                FrameLayout avatarFrame = new FrameLayout(activity);
                // Without a profile the avatar shows a fixed placeholder icon instead of the
                // profile icon.
                TextView avatar = activity.text(request.profile == null ? "\uD83D\uDD10" : request.profile.icon, 22, MainActivity.INK, true);
                avatar.setGravity(Gravity.CENTER);
                avatar.setBackground(activity.rounded(MainActivity.SECONDARY_SURFACE, activity.dp(25)));
                avatarFrame.addView(avatar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (request.profile != null && request.profile.photo != null) {
                    // decodeByteArray returns null for bytes it cannot decode. The text avatar
                    // then stays visible; otherwise the photo is stacked over it in the
                    // FrameLayout.
                    Bitmap photo = BitmapFactory.decodeByteArray(request.profile.photo, 0, request.profile.photo.length);
                    if (photo != null) {
                        ImageView image = new ImageView(activity);
                        image.setImageBitmap(photo);
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatarFrame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }
                row.addView(avatarFrame, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
                LinearLayout text = new LinearLayout(activity);
                text.setOrientation(LinearLayout.VERTICAL);
                text.setPadding(activity.dp(10), 0, 0, 0);
                text.addView(activity.text(request.profile == null ? "Unbekannter Absender" : request.profile.displayName("Unbekannter Absender"), 13, MainActivity.INK, true));
                text.addView(activity.text(request.messageCount + " wartende Nachricht(en) · noch nicht genehmigt", 11, MainActivity.MUTED, false));
                row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                LinearLayout buttons = new LinearLayout(activity);
                buttons.setOrientation(LinearLayout.VERTICAL);
                buttons.setGravity(Gravity.CENTER);
                buttons.setPadding(activity.dp(4), 0, 0, 0);
                TextView accept = activity.text("Genehmigen", 10, Color.WHITE, true);
                accept.setGravity(Gravity.CENTER);
                accept.setBackground(activity.rounded(MainActivity.darkModeEnabled ? MainActivity.ACTION_BACKGROUND : MainActivity.ACCENT, activity.dp(14)));
                accept.setContentDescription("Absender genehmigen und Nachricht annehmen");
                // Each click listener captures its own request, so rows never act on a neighbour's
                // entry.
                accept.setOnClickListener(clicked -> callbacks.acceptUnknownSender(request));
                buttons.addView(accept, new LinearLayout.LayoutParams(activity.dp(84), activity.dp(30)));
                TextView block = activity.text("Blockieren", 10, MainActivity.ERROR_TEXT, true);
                block.setGravity(Gravity.CENTER);
                block.setBackground(activity.rounded(MainActivity.ERROR_SURFACE, activity.dp(14)));
                block.setContentDescription("Unbekannten Absender blockieren");
                block.setOnClickListener(clicked -> callbacks.blockUnknownSender(request));
                LinearLayout.LayoutParams blockParams = new LinearLayout.LayoutParams(activity.dp(84), activity.dp(28));
                blockParams.topMargin = activity.dp(4);
                buttons.addView(block, blockParams);
                LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(activity.dp(88), ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonsParams.leftMargin = activity.dp(6);
                row.addView(buttons, buttonsParams);
                // A tap on the row outside the two buttons opens the full action choice instead of
                // accepting or blocking directly.
                row.setOnClickListener(clicked -> callbacks.showUnknownRequestActions(request));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                requestRows.add(row);
                content.addView(row, params);
                // The divider carries its row as tag so filtering hides both together.
                View divider = new View(activity);
                divider.setBackgroundColor(MainActivity.DIVIDER_COLOR);
                divider.setTag(row);
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(1));
                dividerParams.leftMargin = activity.dp(62);
                content.addView(divider, dividerParams);
            }
        }
        // Notices like this have no tag and are in no set. They always pass the text match, but
        // filterMatches hides them under the unread and request chips.
        if (state.pendingVerificationCount > 0) {
            TextView pending = activity.text(state.pendingVerificationCount + " Nachricht(en) aus unbekannten Anfragen warten.", 11, MainActivity.WARNING_TEXT, false);
            pending.setPadding(activity.dp(9), activity.dp(6), activity.dp(9), activity.dp(6));
            content.addView(pending);
        }
        if (state.droppedUnverifiedCount > 0) {
            TextView dropped = activity.text(state.droppedUnverifiedCount + " nicht bestätigte Nachricht(en) wurden wegen des Speicherlimits verworfen.", 11, MainActivity.ERROR_TEXT, false);
            dropped.setPadding(activity.dp(9), activity.dp(6), activity.dp(9), activity.dp(6));
            content.addView(dropped);
        }
        Map<String, SignalChatService.ChatMessage> latestByContact = state.latestByContact;
        List<SignalChatService.Contact> orderedContacts = new ArrayList<>(state.contacts);
        // Newest conversation first, ties broken by display name.
        java.util.Collections.sort(orderedContacts, (leftContact, rightContact) -> {
            SignalChatService.ChatMessage leftLatest = latestByContact.get(leftContact.accountId);
            SignalChatService.ChatMessage rightLatest = latestByContact.get(rightContact.accountId);
            // Contacts without a message use time 0, so they sort after every contact with one.
            // For example, latest times 2000 and 1000 plus one contact with none give that order,
            // and contacts with no message are ordered by name, ignoring case.
            long leftTime = leftLatest == null ? 0 : leftLatest.createdAt;
            long rightTime = rightLatest == null ? 0 : rightLatest.createdAt;
            if (leftTime != rightTime) return Long.compare(rightTime, leftTime);
            return activity.contactDisplayName(leftContact).compareToIgnoreCase(activity.contactDisplayName(rightContact));
        });
        for (SignalChatService.Contact contact : orderedContacts) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dp(11), activity.dp(10), activity.dp(11), activity.dp(10));
            row.setBackground(activity.rounded(MainActivity.SURFACE, activity.dp(14)));
            row.addView(activity.createContactAvatar(contact, 52), new LinearLayout.LayoutParams(activity.dp(52), activity.dp(52)));
            LinearLayout info = new LinearLayout(activity);
            info.setOrientation(LinearLayout.VERTICAL);
            info.setPadding(activity.dp(12), 0, activity.dp(7), 0);
            TextView name = activity.text(activity.contactDisplayName(contact), 15, MainActivity.INK, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            info.addView(name);
            // The identity test runs once per contact; its result drives the status text, the
            // trailing badge and the warning tap.
            boolean identityChanged = identityKeyChanged.test(contact);
            // Without a message, the status shows trust state in this precedence: revoked trust,
            // then a changed key, then verified, then not yet compared.
            String status = contact.trustRevoked
                    ? "Kontakt nicht mehr vertrauenswürdig"
                    : identityChanged
                    ? "Sicherheitscode geändert · Prüfung nötig"
                    : contact.verified ? "Ende-zu-Ende-verschlüsselt" : "Sicherheitscode nicht verglichen";
            SignalChatService.ChatMessage latest = latestByContact.get(contact.accountId);
            String time = "";
            if (latest != null) {
                // A latest message replaces the trust text with its preview and supplies the HH:mm
                // time shown on the right.
                status = activity.chatListPreview(latest);
                time = DateFormat.format("HH:mm", latest.createdAt).toString();
            }
            // Reapplying the key warning keeps it from being hidden by a preview. A contact with
            // revoked trust and a message keeps the preview, because its lock badge already
            // carries the warning.
            if (identityChanged && !contact.trustRevoked) status = "Sicherheitscode geändert · Prüfung nötig";
            // Unread state depends only on the latest message: it must be incoming and not locally
            // read. These rows are the ones the unread chip shows.
            boolean isUnread = latest != null && !latest.outgoing && !latest.locallyRead;
            if (isUnread) unreadRows.add(row);
            LinearLayout metaRow = new LinearLayout(activity);
            metaRow.setGravity(Gravity.CENTER_VERTICAL);
            if (latest != null && latest.outgoing) {
                // A null receipt status is treated as sent before it goes through
                // displayedReceiptStatus. The glyph, colour and description all use the returned
                // value.
                String receiptStatus = latest.receiptStatus == null ? "sent" : latest.receiptStatus;
                receiptStatus = activity.displayedReceiptStatus(receiptStatus);
                // Failed ticks use the error colour, read ticks the accent colour, and every other
                // status the muted colour.
                TextView indicator = activity.text(ticks(receiptStatus), 12, "failed".equals(receiptStatus) ? MainActivity.ERROR_TEXT : "read".equals(receiptStatus) ? MainActivity.ACCENT : MainActivity.MUTED, true);
                indicator.setContentDescription(ticksDescription(receiptStatus));
                indicator.setPadding(0, 0, activity.dp(5), 0);
                metaRow.addView(indicator);
            }
            TextView preview = activity.text(status, 12, isUnread ? MainActivity.INK : MainActivity.MUTED, isUnread);
            preview.setSingleLine(true); preview.setEllipsize(TextUtils.TruncateAt.END);
            metaRow.addView(preview, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            info.addView(metaRow); row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout trailing = new LinearLayout(activity);
            trailing.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            trailing.setOrientation(LinearLayout.VERTICAL);
            TextView timeText = activity.text(time, 10, isUnread ? MainActivity.ACCENT : MainActivity.MUTED, isUnread);
            timeText.setGravity(Gravity.END); trailing.addView(timeText);
            if (isUnread) {
                View dot = new View(activity); dot.setBackground(activity.circle(MainActivity.ACCENT));
                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(activity.dp(7), activity.dp(7));
                dotParams.gravity = Gravity.END; dotParams.topMargin = activity.dp(5); trailing.addView(dot, dotParams);
            }
            // Only one trailing badge is shown, in the same precedence as the status text:
            // revoked, changed key, verified, otherwise a button to check the code.
            if (contact.trustRevoked) {
                TextView lockIcon = activity.text("🔒", 15, MainActivity.ERROR_TEXT, true); lockIcon.setGravity(Gravity.CENTER);
                lockIcon.setContentDescription("Kontakt nicht mehr vertrauenswürdig; Chatverlauf wurde gelöscht");
                LinearLayout.LayoutParams lockParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lockParams.topMargin = activity.dp(4); trailing.addView(lockIcon, lockParams);
            } else if (identityChanged) {
                TextView warning = activity.text("⚠", 16, MainActivity.WARNING_TEXT, true);
                warning.setGravity(Gravity.CENTER);
                warning.setContentDescription("Identitätsschlüssel geändert; Sicherheitscode erneut prüfen");
                warning.setOnClickListener(clicked -> callbacks.showVerification(contact));
                LinearLayout.LayoutParams warningParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                warningParams.topMargin = activity.dp(4);
                trailing.addView(warning, warningParams);
            } else if (contact.verified) {
                TextView verified = activity.text("🔒", 15, Color.rgb(47, 130, 81), true); verified.setGravity(Gravity.CENTER);
                verified.setContentDescription("Kontakt verifiziert");
                LinearLayout.LayoutParams lockParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lockParams.topMargin = activity.dp(4); trailing.addView(verified, lockParams);
            } else {
                TextView verify = activity.text("Code prüfen", 10, MainActivity.WARNING_TEXT, true);
                verify.setGravity(Gravity.CENTER); verify.setPadding(activity.dp(8), activity.dp(5), activity.dp(8), activity.dp(5));
                verify.setBackground(activity.rounded(MainActivity.WARNING_SURFACE, activity.dp(13)));
                verify.setContentDescription("Sicherheitscode prüfen und Kontakt verifizieren");
                verify.setOnClickListener(clicked -> callbacks.showVerification(contact));
                LinearLayout.LayoutParams verifyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                verifyParams.topMargin = activity.dp(4); trailing.addView(verify, verifyParams);
            }
            // Rows with revoked trust show a toast instead of opening the chat, so no chat opens
            // for such a contact from this list.
            row.addView(trailing); row.setOnClickListener(clicked -> {
                if (contact.trustRevoked) Toast.makeText(activity, "Dieser Kontakt ist nicht mehr vertrauenswürdig. Senden ist deaktiviert.", Toast.LENGTH_LONG).show();
                else callbacks.openContact(contact);
            });
            // Returning true consumes the long press, so the normal click does not fire as well.
            row.setOnLongClickListener(clicked -> { callbacks.promptContactAlias(contact); return true; });
            contactRows.add(row);
            content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The spacer carries its row as tag, like the request dividers, so applyFilters hides
            // it together with its row.
            View spacer = new View(activity); spacer.setTag(row); content.addView(spacer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(8)));
        }
        // Tagged with an empty string, so any non-empty query hides it, and being in no set it
        // also hides under the unread and request chips. It shows only with all chats selected and
        // an empty query.
        if (state.contacts.isEmpty() && unknownRequests.isEmpty()) {
            TextView empty = activity.text("Noch keine Chats. Tippe auf „Neue Unterhaltung“, um einen Kontakt hinzuzufügen.", 13, MainActivity.MUTED, false);
            empty.setGravity(Gravity.CENTER); empty.setPadding(activity.dp(20), activity.dp(30), activity.dp(20), activity.dp(30));
            empty.setTag(""); content.addView(empty);
        }
        TextView noResults = activity.text("Keine passenden Chats gefunden.", 13, MainActivity.MUTED, false);
        noResults.setGravity(Gravity.CENTER);
        noResults.setPadding(activity.dp(20), activity.dp(28), activity.dp(20), activity.dp(28));
        noResults.setVisibility(View.GONE);
        // Added last and skipped by applyFilters; its visibility is set only by the count check at
        // the end.
        content.addView(noResults);
        scroller.addView(content); chats.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // For each child, the owning row is found first: dividers and spacers resolve through
        // their View tag, and other children stand for themselves. Visibility is computed from
        // that row, so separators follow their row.
        Runnable applyFilters = () -> {
            int visibleRows = 0;
            String query = searchQuery[0];
            for (int index = 0; index < content.getChildCount(); index++) {
                View child = content.getChildAt(index);
                if (child == noResults) continue;
                Object tag = child.getTag();
                View row = tag instanceof View ? (View) tag : child;
                Object searchTextTag = row.getTag();
                // A row without a String tag, such as a notice, always counts as a text match.
                boolean textMatch = !(searchTextTag instanceof String) || ((String) searchTextTag).contains(query);
                boolean isRequest = requestRows.contains(row);
                boolean isUnread = unreadRows.contains(row);
                boolean filterMatch = filterMatches(selectedFilter[0], isRequest, isUnread);
                boolean visible = textMatch && filterMatch;
                child.setVisibility(visible ? View.VISIBLE : View.GONE);
                // Only request and contact rows are counted, so visible notices or separators
                // never suppress the no-results label.
                if (visible && (requestRows.contains(row) || contactRows.contains(row))) visibleRows++;
            }
            // For example, the query xyz matching nothing leaves the count at 0 with a non-empty
            // query, so the label shows. With all chats selected and an empty query it never
            // shows, and the empty-list label covers that case.
            noResults.setVisibility(visibleRows == 0 && (selectedFilter[0] != 0 || !query.isEmpty()) ? View.VISIBLE : View.GONE);
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                // The query is trimmed and lowercased with Locale.ROOT, the same way the row tags
                // are built, so matching is a case-insensitive substring test.
                searchQuery[0] = value.toString().trim().toLowerCase(Locale.ROOT);
                applyFilters.run();
            }
            @Override public void afterTextChanged(Editable editable) { }
        });
        // Each row keeps its lowercased visible text as tag for the search filter.
        for (int index = 0; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            // Only LinearLayout children get a text tag; in this list those are the request and
            // contact rows. Notices, labels, dividers and spacers are skipped.
            if (!(child instanceof LinearLayout)) continue;
            StringBuilder searchable = new StringBuilder();
            appendSearchText((LinearLayout) child, searchable);
            // This overwrites the row's tag with its search text; dividers and spacers still point
            // to the row object itself.
            child.setTag(searchable.toString().toLowerCase(Locale.ROOT));
        }
        TextView[] filterItems = new TextView[]{allChats, unread, requests};
        // Each chip click stores its index, updates the selected look of all three chips, and
        // reruns applyFilters with the current query.
        for (int index = 0; index < filterItems.length; index++) {
            final int currentIndex = index;
            filterItems[index].setOnClickListener(clicked -> {
                selectedFilter[0] = currentIndex;
                for (int chipIndex = 0; chipIndex < filterItems.length; chipIndex++) {
                    activity.setChatFilterChipSelected(filterItems[chipIndex], chipIndex == currentIndex);
                }
                applyFilters.run();
            });
        }
        return chats;
    }

    /**
     * Index 2 shows only request rows, and index 1 shows unread rows that are not requests. Any
     * other value, including 0, shows everything. For example, an unread contact row under the
     * requests chip gives false.
     */
    static boolean filterMatches(int selectedFilter, boolean isRequest, boolean isUnread) {
        if (selectedFilter == 2) return isRequest;
        if (selectedFilter == 1) return isUnread && !isRequest;
        return true;
    }
}
