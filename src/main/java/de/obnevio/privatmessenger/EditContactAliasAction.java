/*
 * Adapts a MainActivity static method into a Consumer of contacts, passing along the captured
 * activity and each contact.
 */
package de.obnevio.privatmessenger;

import java.util.function.Consumer;

public final class EditContactAliasAction implements Consumer {
    public final MainActivity activity;

    public EditContactAliasAction(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object contact) {
        // The argument is cast to SignalChatService.Contact, so any other type throws
        // ClassCastException.
        MainActivity.editContactAlias(this.activity, (SignalChatService.Contact) contact);
    }

    /**
     * Composition is delegated to Consumer's own defaults.
     */
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
