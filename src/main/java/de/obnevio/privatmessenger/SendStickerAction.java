/*
 * A Consumer of strings that forwards each value, together with a captured activity and contact,
 * to a MainActivity static method.
 */
package de.obnevio.privatmessenger;

import java.util.function.Consumer;

public final class SendStickerAction implements Consumer {
    public final MainActivity activity;
    public final SignalChatService.Contact contact;

    public SendStickerAction(MainActivity activity, SignalChatService.Contact contact) {
        this.activity = activity;
        this.contact = contact;
    }

    @Override
    public final void accept(Object sticker) {
        // The argument is cast to String and passed after the activity and contact.
        MainActivity.sendSticker(this.activity, this.contact, (String) sticker);
    }

    /**
     * Composition is delegated to Consumer's own defaults.
     */
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
