// Stand-in for the Firebase class FirebaseInstanceId of a device, which gets a messaging token from
// Firebase's servers. Here the token is made by the stand-in: one random UUID-based string per
// process.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = "fiid-" + UUID.randomUUID();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * This is never null here, while Firebase can answer null before a token has been made.
     */
    public String getToken() {
        return token;
    }
}
