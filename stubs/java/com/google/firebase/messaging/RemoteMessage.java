// Stand-in for the Firebase class RemoteMessage of a device: a message from Firebase's servers.
// Here it is built from a Bundle (by FirebaseMessagingService, or by a host): its data are the
// bundle's String values.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    @SuppressWarnings("deprecation")
    public RemoteMessage(Bundle bundle) {
        Map<String, String> values = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Every String value is kept, while Firebase's getData leaves out reserved keys such
            // as from and keys starting with google.
            if (value instanceof String) {
                values.put(key, (String) value);
            }
        }
        data = Collections.unmodifiableMap(values);
    }

    public Map<String, String> getData() {
        return data;
    }
}
