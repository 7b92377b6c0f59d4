/*
 * Pure helpers that turn message state into display values: receipt labels, a read status hidden
 * when read receipts are off, a retention bucket, reaction chips and a change-detection signature
 * built from the displayed fields.
 */
package de.obnevio.privatmessenger;

import java.util.LinkedHashMap;
import java.util.Map;

/** Presentation and metadata rules for chat messages. */
final class MessageMeta {
    private MessageMeta() {}

    static String statusLabel(String receiptStatus) {
        // A null status and any unknown status both produce an empty label.
        return receiptStatus == null ? "" : switch (receiptStatus) {
            case "queued" -> "◷ Wartet auf Verbindung";
            case "sending" -> "◷ Wird gesendet …";
            case "sent" -> "✓ Gesendet";
            case "delivered" -> "✓✓ Zugestellt";
            case "read" -> "✓✓ Gelesen";
            case "failed" -> "⚠ Nicht gesendet · tippen zum erneuten Senden";
            default -> "";
        };
    }

    /** Shows "read" as "delivered" unless read receipts are allowed. */
    static String shownStatus(String receiptStatus,boolean readReceiptsAllowed){
        return "read".equals(receiptStatus)&&!readReceiptsAllowed?"delivered":receiptStatus;
    }

    static int retentionDays(long expiresAtMillis, long nowMillis) {
        long remaining = Math.max(0, expiresAtMillis - nowMillis);
        // Each bucket allows one minute of slack: 24h+30s remaining gives 1, three days gives 7,
        // and an already expired message clamps to 0 and also gives 1.
        if (remaining <= 24L * 3600L * 1000L + 60_000L) return 1;
        if (remaining <= 7L * 24L * 3600L * 1000L + 60_000L) return 7;
        return 30;
    }

    /** Fingerprint of the message fields that affect its display. */
    static String signature(SignalChatService.ChatMessage message) {
        // The body contributes only its hashCode, so two different bodies with equal hashes yield
        // the same signature.
        return message.kind + '|' + (message.body == null ? 0 : message.body.hashCode()) + '|'
                + message.receiptStatus + '|' + message.edited + '|' + message.editCount + '|'
                + message.reactions + '|' + message.deletedForEveryone + '|' + message.retained + '|'
                + message.expiresAt + '|' + message.attachmentId+'|'+message.replyToReceiptId;
    }

    static Map<String, Integer> reactionCounts(Map<String, String> reactions) {
        Map<String, Integer> result = new LinkedHashMap<>();
        // Counts only the map's values, in order of first appearance: values 👍, ❤, 👍 give {👍=2,
        // ❤=1}.
        for (String emoji : reactions.values()) result.put(emoji, result.containsKey(emoji) ? result.get(emoji) + 1 : 1);
        return result;
    }

    /**
     * A count of 1 shows just the emoji; 3 shows "👍 3".
     */
    static String chipText(String emoji, int count) { return emoji + (count > 1 ? " " + count : ""); }
}
