/*
 * A Predicate over chat messages with no captured state; it forwards each message to
 * MainActivity.isMediaMessage.
 */
package de.obnevio.privatmessenger;

import java.util.function.Predicate;

public final class MediaMessageFilter implements Predicate {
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
        return MainActivity.isMediaMessage((SignalChatService.ChatMessage) message);
    }
}
