// Stands in for Firebase's RemoteMessage: Firebase messaging is stood in for, as messages come from Google's server.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message; its data payload is the extras it was delivered with.
 */
public class RemoteMessage {

    private final Map<String, String> data = new HashMap<String, String>();

    public RemoteMessage(Bundle bundle) {
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Every extra is kept, turned into text; a null value becomes "null".
                data.put(key, String.valueOf(bundle.get(key)));
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
