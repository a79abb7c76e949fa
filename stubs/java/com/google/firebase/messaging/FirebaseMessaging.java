/*
 * Stand-in for the cloud messaging library's FirebaseMessaging (com.google.firebase.messaging),
 * which no registry here serves. Only what the app calls: getInstance() and getToken(), a task
 * that succeeds with this install's push token. With no messaging server here, the token is a
 * random id made once per process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
