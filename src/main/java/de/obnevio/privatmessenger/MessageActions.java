/*
 * Decides which action labels the message menu offers, based on the message type, its JSON
 * attributes, its direction, its send time and its edit count; it keeps no state.
 */
package de.obnevio.privatmessenger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Zustandslose Menübestimmung für Nachrichtenaktionen. */
final class MessageActions {
    /**
     * 24 hours in milliseconds (86,400,000); an outgoing message can be edited and deleted for
     * everyone while now minus sentAt is at most this.
     */
    static final long EDIT_WINDOW_MS = 24L * 60L * 60L * 1000L;
    static final int MAX_EDITS = 10;

    private MessageActions() {
        // Rein statische Entscheidungen.
    }

    /**
     * Text, sticker, audio and file messages count as forwardable. Image and audio also need
     * viewOnce to be absent or false. Unparsable JSON falls back to the type list, so a broken
     * image is not forwardable but broken audio is.
     */
    static boolean forwardable(String type, String json) {
        boolean supportedType = "text".equals(type)
                || "sticker".equals(type)
                || "audio".equals(type)
                || "file".equals(type);
        if (!"image".equals(type) && !"audio".equals(type)) {
            return supportedType;
        }
        try {
            return !new JSONObject(json).optBoolean("viewOnce");
        } catch (Exception error) {
            return supportedType;
        }
    }

    static List<String> labels(String type, String json, boolean outgoing, long sentAt,
                               int editCount, long now) {
        List<String> result = new ArrayList<>();
        // A sentAt in the future makes the difference negative, which still counts as inside the
        // window.
        boolean withinEditWindow = outgoing && now - sentAt <= EDIT_WINDOW_MS;
        result.add("Antworten");
        result.add("Mit Emoji reagieren");
        if (forwardable(type, json)) {
            result.add("Weiterleiten");
        }
        // Editing stops at MAX_EDITS; for example, editCount 9 still shows "Bearbeiten", but 10
        // does not.
        if (withinEditWindow && "text".equals(type) && editCount < MAX_EDITS) {
            result.add("Bearbeiten");
        }
        if (withinEditWindow) {
            result.add("Für alle löschen");
        }
        result.add("Nachrichtenoptionen");
        return result;
    }
}
