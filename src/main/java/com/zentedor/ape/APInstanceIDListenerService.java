/*
 * On a token refresh, clears the stored registration id and starts APRegistrationIntentService to
 * register again. When AudiencePlus or its settings manager is not set up, nothing happens.
 */
package com.zentedor.ape;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public final class APInstanceIDListenerService extends InstanceIDListenerService
{
    public void onTokenRefresh()
    {
        AudiencePlus instance = AudiencePlus.getInstance();

        if (instance != null && instance.settingsManager != null)
        {
            // we reset the previous token, then register again
            instance.settingsManager.setRegistrationId("");
            Intent intent = new Intent(this, APRegistrationIntentService.class);
            startService(intent);
        }
    }
}
