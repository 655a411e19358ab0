package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging (its server can't be had here): the push token is made
 * once for this process and kept.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        // Random each process; a real FCM token outlives restarts.
        if (token == null) token = "fcm-" + UUID.randomUUID();
        return new Task<>(token);
    }
}
