/*
 * A Predicate over contacts that answers with the captured service's hasContactIdentityChanged, so
 * filtering with it keeps only contacts the service reports as changed.
 */
package de.obnevio.privatmessenger;

import java.util.function.Predicate;

public final class MainActivity$$ExternalSyntheticLambda284 implements Predicate {
    /**
     * The service is fixed at construction, so every test asks the same service.
     */
    public final SignalChatService f$0;

    public MainActivity$$ExternalSyntheticLambda284(SignalChatService signalChatService) {
        this.f$0 = signalChatService;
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
        // The argument is cast to SignalChatService.Contact before the call.
        return this.f$0.hasContactIdentityChanged((SignalChatService.Contact) obj);
    }
}
