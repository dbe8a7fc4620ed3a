// Stand-in for the Firebase class FirebaseInstanceIdService of a device, which is told when the
// token changes. Here a host starts the service: onStartCommand calls onTokenRefresh, then stops
// the service.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service {

    /**
     * This is abstract here, while Firebase gives it an empty body that subclasses override.
     */
    public abstract void onTokenRefresh();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
