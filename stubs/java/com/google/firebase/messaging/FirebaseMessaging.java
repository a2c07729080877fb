// Stands in for Firebase's FirebaseMessaging: Firebase messaging is stood in for, as messages come from Google's server.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the topics this install is subscribed to.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new CopyOnWriteArraySet<String>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        // Kept in memory only; getTopics has no Firebase counterpart.
        topics.add(topic);
        Log.d("FirebaseMessaging", "subscribed to topic " + topic);
    }

    public Set<String> getTopics() {
        return topics;
    }
}
