// Stand-in for the Play services class GcmListenerService of a device, which receives GCM messages.
// Here a host starts the service with an intent whose extras are the message: onStartCommand hands
// them to onMessageReceived, with the sender taken from the extra EXTRA_FROM, then stops the
// service.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    public static final String EXTRA_FROM = "from";

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        Bundle data = extras != null ? new Bundle(extras) : new Bundle();
        String from = data.getString(EXTRA_FROM);
        data.remove(EXTRA_FROM);
        // Called on the thread running onStartCommand, the main thread; Play services calls it on
        // a background thread.
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
