/*
 * Stand-in for the cloud messaging library's FirebaseMessagingService
 * (com.google.firebase.messaging), which no registry here serves. A plain android.app.Service with
 * the two callbacks the app overrides: onNewToken(String) and onMessageReceived(RemoteMessage).
 * No push channel exists here; tests deliver a message by calling onMessageReceived on the
 * service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
