/*
 * Forwards each GCM message's data bundle to AudiencePlus.Messaging, dropping the sender.
 */
package com.zentedor.ape;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public final class APGcmListenerService extends GcmListenerService
{
    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        AudiencePlus.Messaging.onMessageReceived(data);
    }
}
