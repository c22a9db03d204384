// Stand-in for FirebaseInstanceId (a Google cloud service, not served here: plain stand-in):
// deleting the instance id drops its topic subscriptions.
package com.google.firebase.iid;

import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    public void deleteInstanceId() throws java.io.IOException {
        FirebaseMessaging m = FirebaseMessaging.getInstance();
        for (String topic : m.getTopics()) m.unsubscribeFromTopic(topic);
    }
}
