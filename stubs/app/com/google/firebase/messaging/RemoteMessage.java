/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message made from its Bundle, as
 * the push client makes it; "from" holds the sender, such as "/topics/<topic>" for a topic message.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }
}
