/*
 * A Predicate over contacts that answers with the captured service's hasContactIdentityChanged, so
 * filtering with it keeps only contacts the service reports as changed.
 */
package de.obnevio.privatmessenger;

import java.util.function.Predicate;

public final class IdentityChangedCheck implements Predicate {
    /**
     * The service is fixed at construction, so every test asks the same service.
     */
    public final SignalChatService chatService;

    public IdentityChangedCheck(SignalChatService chatService) {
        this.chatService = chatService;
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
    public final boolean test(Object contact) {
        // The argument is cast to SignalChatService.Contact before the call.
        return this.chatService.hasContactIdentityChanged((SignalChatService.Contact) contact);
    }
}
