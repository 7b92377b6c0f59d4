package de.obnevio.privatmessenger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The push client's entry point: a new token is registered at the relay, a message on the update
 * topic announces an update, and any other message syncs in the background and notifies.
 */
public final class CipherNoteMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        CipherNotePush.register(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (("/topics/" + CipherNotePush.UPDATE_TOPIC).equals(message.getFrom())) {
            CipherNotePush.notifyUpdateAvailable(this);
        } else {
            CipherNotePush.notifyAndSync(this);
        }
    }
}
