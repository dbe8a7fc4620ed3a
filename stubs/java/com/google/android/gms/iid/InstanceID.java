// Stand-in for the Play services class InstanceID of a device, which gets a registration token from
// Google's servers. Here the token is made by the stand-in: one random UUID-based string per
// process, the same for every call.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public final class InstanceID {
    private static final InstanceID INSTANCE = new InstanceID();

    private final String token = "iid-" + UUID.randomUUID();

    private InstanceID() {
    }

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) {
        // Arguments ignored and nothing thrown; Play services fetches tokens over the network.
        return token;
    }
}
