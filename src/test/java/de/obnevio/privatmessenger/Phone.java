package de.obnevio.privatmessenger;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What a user does on one phone, through the app's own services. Each method takes that phone's
 * Context first and returns plain values, so a test runs it on the first phone directly and on a
 * {@link SecondDevice} through {@code call(Phone.class, ...)}.
 */
final class Phone {
    private Phone() {
    }

    /** Creates the account; returns "cipherNoteId accountId". */
    static String setUp(Context context) throws Exception {
        try {
            WorkManager.getInstance(context);
        } catch (IllegalStateException notStarted) {
            // A second device's process starts WorkManager as the platform would.
            WorkManager.initialize(context, new Configuration.Builder().build());
        }
        AccountSetupService.Profile profile = new AccountSetupService(context).setup();
        return profile.cipherNoteId + " " + profile.accountId;
    }

    static SignalChatService chat(Context context) {
        return new AccountSetupService(context).chatService();
    }

    static SignalChatService.Contact contact(Context context, String accountId) {
        return chat(context).contactById(accountId);
    }

    static String addContact(Context context, String cipherNoteId) throws Exception {
        return chat(context).addContact(cipherNoteId).accountId;
    }

    static void send(Context context, String peer, String text) throws Exception {
        chat(context).sendText(contact(context, peer), text);
    }

    static void typing(Context context, String peer) {
        chat(context).sendTypingIndicator(contact(context, peer), true);
    }

    static int receive(Context context) throws Exception {
        return chat(context).receivePending();
    }

    static List<String> requests(Context context) {
        List<String> senders = new ArrayList<>();
        for (SignalChatService.UnknownRequest request : chat(context).unknownRequests()) {
            senders.add(request.senderAccountId + " " + request.messageCount);
        }
        return senders;
    }

    static void accept(Context context, String sender) throws Exception {
        chat(context).acceptUnknownSender(sender);
        chat(context).receivePending();
    }

    static void markRead(Context context, String peer) {
        chat(context).markConversationRead(peer);
    }

    /** One line per message: direction, kind, body, status and the edit, delete and reaction marks. */
    static List<String> messages(Context context, String peer) {
        List<String> lines = new ArrayList<>();
        for (SignalChatService.ChatMessage m : chat(context).messages(peer)) {
            lines.add((m.outgoing ? "> " : "< ") + m.kind + " " + m.body + " [" + m.receiptStatus + "]"
                    + (m.edited ? " edited" : "") + (m.deletedForEveryone ? " deleted" : "")
                    + (m.reactions.isEmpty() ? "" : " " + m.reactions.values()));
        }
        return lines;
    }
}
