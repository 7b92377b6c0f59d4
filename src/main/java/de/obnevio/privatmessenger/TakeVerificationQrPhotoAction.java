/*
 * A Consumer of strings that forwards each value, together with a captured activity and contact,
 * to a MainActivity static method.
 */
package de.obnevio.privatmessenger;

import java.util.function.Consumer;

public final class TakeVerificationQrPhotoAction implements Consumer {
    public final MainActivity activity;
    /**
     * Fixed when the object is built, so every accepted string is paired with this one contact.
     */
    public final SignalChatService.Contact contact;

    public TakeVerificationQrPhotoAction(MainActivity activity, SignalChatService.Contact contact) {
        this.activity = activity;
        this.contact = contact;
    }

    @Override
    public final void accept(Object code) {
        // The argument is cast to String before the call.
        MainActivity.takeVerificationQrPhoto(this.activity, this.contact, (String) code);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
