/*
 * Hands the current Firebase instance token to AudiencePlus.Messaging on each refresh;
 * refreshToken is static so it can run without a service instance.
 */
package com.zentedor.ape;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public final class APFirebaseInstanceIdService extends FirebaseInstanceIdService
{
    public void onTokenRefresh()
    {
        refreshToken();
    }

    static void refreshToken() {
        AudiencePlus.Messaging.onTokenRefresh(FirebaseInstanceId.getInstance().getToken());
    }
}
