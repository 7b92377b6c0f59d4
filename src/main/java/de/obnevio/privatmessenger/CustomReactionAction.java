/*
 * A Consumer of strings that forwards each value, together with a captured activity, contact and
 * chat message, to a MainActivity static method.
 */
package de.obnevio.privatmessenger;

import java.util.function.Consumer;

public final class CustomReactionAction implements Consumer {
    public final MainActivity activity;
    public final SignalChatService.Contact contact;
    public final SignalChatService.ChatMessage message;

    public CustomReactionAction(MainActivity activity, SignalChatService.Contact contact, SignalChatService.ChatMessage message) {
        this.activity = activity;
        this.contact = contact;
        this.message = message;
    }

    @Override
    public final void accept(Object emoji) {
        // The argument is cast to String and passed after the three captured values.
        MainActivity.sendReaction(this.activity, this.contact, this.message, (String) emoji);
    }

    /**
     * Composition is delegated to Consumer's own defaults.
     */
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
