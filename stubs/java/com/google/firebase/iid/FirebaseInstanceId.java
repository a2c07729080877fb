// Stands in for Firebase's FirebaseInstanceId: FirebaseInstanceIdService is served in no version, and tokens come from Google's server.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

/**
 * Issues this install's token, one for the life of the process.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken(String senderId, String scope) throws IOException {
        // Both arguments are ignored and no network call is made.
        return token;
    }
}
