// Stand-in for FCM's RemoteMessage (a Google cloud service, not served here: plain stand-in): a
// pushed message's data and optional notification title and body.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /** What the device hands to FirebaseMessagingService.onMessageReceived. */
    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
        notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() { return data; }

    public Notification getNotification() { return notification; }

    public static class Notification {
        private final String title, body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }
}
