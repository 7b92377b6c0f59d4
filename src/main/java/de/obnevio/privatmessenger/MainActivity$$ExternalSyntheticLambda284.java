/*
 * A Predicate over contacts that answers with the captured service's hasContactIdentityChanged, so
 * filtering with it keeps only contacts the service reports as changed.
 */
package de.obnevio.privatmessenger;

import j$.util.function.Predicate$_CC;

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
        // The argument is cast to SignalChatService.Contact before the call.
        return this.f$0.hasContactIdentityChanged((SignalChatService.Contact) obj);
    }
}
