/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service the push client
 * starts for a new registration token or an incoming message. Nothing delivers pushes here; the
 * host (a test) builds the app's subclass and calls these methods as the push client would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
