/*
 * Forwards each received Firebase message unchanged to AudiencePlus.Messaging.
 */
package com.zentedor.ape;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class APFirebaseMessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        AudiencePlus.Messaging.onMessageReceived(message);
    }
}
