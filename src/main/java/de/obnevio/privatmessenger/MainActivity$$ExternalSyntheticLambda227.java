/*
 * A Predicate over chat messages with no captured state; it forwards each message to
 * MainActivity._lambda$showMediaOverview$0.
 */
package de.obnevio.privatmessenger;

import java.util.function.Predicate;

public final class MainActivity$$ExternalSyntheticLambda227 implements Predicate {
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
    public final boolean test(Object obj) {
        // The argument is cast to SignalChatService.ChatMessage, so other types throw
        // ClassCastException.
        return MainActivity._lambda$showMediaOverview$0((SignalChatService.ChatMessage) obj);
    }
}
