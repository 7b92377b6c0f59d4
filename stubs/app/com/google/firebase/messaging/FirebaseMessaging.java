/*
 * Stand-in for Firebase Cloud Messaging's client: a plain local push service. It hands out one
 * random registration token per process; topics are accepted as they come. Delivering a push
 * message is the host's part (a test calls the app's messaging service directly).
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token;

    private FirebaseMessaging() {
        byte[] random = new byte[48];
        new SecureRandom().nextBytes(random);
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<>(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return new Task<>(null);
    }
}
