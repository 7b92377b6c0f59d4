/*
 * A Predicate over chat messages that forwards each message, together with a captured activity and
 * string, to a MainActivity static method and returns its answer.
 */
package de.obnevio.privatmessenger;

import java.util.function.Predicate;

public final class MessageSearchFilter implements Predicate {
    public final MainActivity activity;
    /**
     * Fixed at construction, so every message is tested against the same string.
     */
    public final String query;

    public MessageSearchFilter(MainActivity activity, String query) {
        this.activity = activity;
        this.query = query;
    }

    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object message) {
        // The argument is cast to SignalChatService.ChatMessage, so other types throw
        // ClassCastException.
        return MainActivity.matchesSearch(this.activity, this.query, (SignalChatService.ChatMessage) message);
    }
}
