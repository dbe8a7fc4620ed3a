/*
 * Obtains a messaging token on the IntentService worker thread when no registration id is stored
 * yet, and passes it to AudiencePlus.Messaging.onTokenRefresh.
 */
package com.zentedor.ape;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

public final class APRegistrationIntentService extends IntentService
{
    private static final String TAG = "RegIntentService";

    public APRegistrationIntentService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            AudiencePlus ape = AudiencePlus.getInstance();
            AudiencePlusSetup setup = ape != null ? ape.getSetup() : null;

            if (setup == null) { return; }

            // Locking on the TAG constant makes the stored-id check and the token request run as
            // one step within the process.
            synchronized (TAG)
            {
                // Without a settings manager the id counts as empty, and a token is fetched.
                String regid = ape.settingsManager != null ? ape.settingsManager.getRegistrationId() : "";

                if (!"".equals(regid))
                {
                    return;
                }

                // The app id from setup is used as the sender id for the token request.
                String senderId = setup.getAppId();
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(senderId, "GCM", null);

                AudiencePlus.Messaging.onTokenRefresh(token);
            }
        }
        catch (Exception e)
        {
        }
    }
}
