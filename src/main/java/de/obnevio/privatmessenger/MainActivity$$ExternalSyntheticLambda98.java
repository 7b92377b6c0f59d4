/*
 * A Predicate over chat messages that forwards each message, together with a captured activity and
 * string, to a MainActivity static method and returns its answer.
 */
package de.obnevio.privatmessenger;

import java.util.function.Predicate;

public final class MainActivity$$ExternalSyntheticLambda98 implements Predicate {
    public final MainActivity f$0;
    /**
     * Fixed at construction, so every message is tested against the same string.
     */
    public final String f$1;

    public MainActivity$$ExternalSyntheticLambda98(MainActivity mainActivity, String str) {
        this.f$0 = mainActivity;
        this.f$1 = str;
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
    public final boolean test(Object obj) {
        // The argument is cast to SignalChatService.ChatMessage, so other types throw
        // ClassCastException.
        return MainActivity.$r8$lambda$QLu3XqCm3an5b7xpz6xwEIQuD1E(this.f$0, this.f$1, (SignalChatService.ChatMessage) obj);
    }
}
