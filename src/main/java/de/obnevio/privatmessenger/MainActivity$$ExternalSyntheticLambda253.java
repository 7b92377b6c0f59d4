/*
 * A Consumer of strings that forwards each value, together with a captured activity and contact,
 * to a MainActivity static method.
 */
package de.obnevio.privatmessenger;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda253 implements Consumer {
    public final MainActivity f$0;
    public final SignalChatService.Contact f$1;

    public MainActivity$$ExternalSyntheticLambda253(MainActivity mainActivity, SignalChatService.Contact contact) {
        this.f$0 = mainActivity;
        this.f$1 = contact;
    }

    @Override
    public final void accept(Object obj) {
        // The argument is cast to String and passed after the activity and contact.
        MainActivity.$r8$lambda$nL_w_jcJ1J9Q17nvCZmSaqJiSLk(this.f$0, this.f$1, (String) obj);
    }

    /**
     * Composition is delegated to Consumer's own defaults.
     */
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
