// Stand-in for the Firebase class FirebaseMessagingService of a device, which receives messages
// from Firebase's servers. Here a host starts the service with an intent whose extras are the
// message: onStartCommand makes a RemoteMessage of them, hands it to onMessageReceived, then stops
// the service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /**
     * This is abstract here, while Firebase gives it an empty body that subclasses override.
     */
    public abstract void onMessageReceived(RemoteMessage message);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
