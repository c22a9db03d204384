// Stand-in for Firebase Cloud Messaging (a Google cloud service, not served here: plain stand-in):
// the auto-init flag and subscribed topics are kept in memory, one instance per running app.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private static Object app;
    private final Set<String> topics = new LinkedHashSet<>();
    private boolean autoInitEnabled;

    public static synchronized FirebaseMessaging getInstance() {
        Object current;
        try {
            current = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception | LinkageError e) {
            current = null;
        }
        if (instance == null || current != app) {
            instance = new FirebaseMessaging();
            app = current;
        }
        return instance;
    }

    public boolean isAutoInitEnabled() { return autoInitEnabled; }

    public void setAutoInitEnabled(boolean enabled) { autoInitEnabled = enabled; }

    public synchronized void subscribeToTopic(String topic) { topics.add(topic); }

    public synchronized void unsubscribeFromTopic(String topic) { topics.remove(topic); }

    /** For tests: a copy of the topics subscribed now. */
    public synchronized Set<String> getTopics() { return new LinkedHashSet<>(topics); }
}
