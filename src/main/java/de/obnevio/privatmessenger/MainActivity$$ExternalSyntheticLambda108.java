/*
 * Adapts a MainActivity static method into a Consumer of contacts, passing along the captured
 * activity and each contact.
 */
package de.obnevio.privatmessenger;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda108 implements Consumer {
    public final MainActivity f$0;

    public MainActivity$$ExternalSyntheticLambda108(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        // The argument is cast to SignalChatService.Contact, so any other type throws
        // ClassCastException.
        MainActivity.$r8$lambda$yV8HjvxTP4qV3oqs_KeyMk6tiRo(this.f$0, (SignalChatService.Contact) obj);
    }

    /**
     * Composition is delegated to Consumer's own defaults.
     */
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
