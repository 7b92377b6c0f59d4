/*
 * A Consumer of strings that forwards each value, together with a captured activity and contact,
 * to a MainActivity static method.
 */
package de.obnevio.privatmessenger;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda141 implements Consumer {
    public final MainActivity f$0;
    /**
     * Fixed when the object is built, so every accepted string is paired with this one contact.
     */
    public final SignalChatService.Contact f$1;

    public MainActivity$$ExternalSyntheticLambda141(MainActivity mainActivity, SignalChatService.Contact contact) {
        this.f$0 = mainActivity;
        this.f$1 = contact;
    }

    @Override
    public final void accept(Object obj) {
        // The argument is cast to String before the call.
        MainActivity.$r8$lambda$E5799VaxPrJ0YUH4EeUhbu6DHso(this.f$0, this.f$1, (String) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
