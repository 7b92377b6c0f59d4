/*
 * A Predicate over chat messages with no captured state; it forwards each message to
 * MainActivity._lambda$showMediaOverview$0.
 */
package de.obnevio.privatmessenger;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class MainActivity$$ExternalSyntheticLambda227 implements Predicate {
    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    @Override
    public final boolean test(Object obj) {
        // The argument is cast to SignalChatService.ChatMessage, so other types throw
        // ClassCastException.
        return MainActivity._lambda$showMediaOverview$0((SignalChatService.ChatMessage) obj);
    }
}
