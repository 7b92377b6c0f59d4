/*
 * Adapts a MainActivity static method into a Consumer of contacts, passing along the captured
 * activity and each contact.
 */
package de.obnevio.privatmessenger;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda109 implements Consumer {
    public final MainActivity f$0;

    public MainActivity$$ExternalSyntheticLambda109(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        // The argument is cast to SignalChatService.Contact, so any other type throws
        // ClassCastException.
        MainActivity.$r8$lambda$oTsmXC9we2XnAVf_J4I9HQRwHW8(this.f$0, (SignalChatService.Contact) obj);
    }

    /**
     * Composition is delegated to Consumer's own defaults.
     */
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
