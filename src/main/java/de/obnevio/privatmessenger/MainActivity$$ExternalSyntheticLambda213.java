/*
 * A Consumer of strings that forwards each value, together with a captured activity, contact and
 * chat message, to a MainActivity static method.
 */
package de.obnevio.privatmessenger;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda213 implements Consumer {
    public final MainActivity f$0;
    public final SignalChatService.Contact f$1;
    public final SignalChatService.ChatMessage f$2;

    public MainActivity$$ExternalSyntheticLambda213(MainActivity mainActivity, SignalChatService.Contact contact, SignalChatService.ChatMessage chatMessage) {
        this.f$0 = mainActivity;
        this.f$1 = contact;
        this.f$2 = chatMessage;
    }

    @Override
    public final void accept(Object obj) {
        // The argument is cast to String and passed after the three captured values.
        MainActivity.$r8$lambda$eYRiVLPWdOHoaYTvxTj1KuuhDpQ(this.f$0, this.f$1, this.f$2, (String) obj);
    }

    /**
     * Composition is delegated to Consumer's own defaults.
     */
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
