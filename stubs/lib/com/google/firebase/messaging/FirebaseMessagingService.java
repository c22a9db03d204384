// Stand-in for FCM's FirebaseMessagingService (a Google cloud service, not served here: plain
// stand-in): a Service whose hooks a run calls as the device would.
package com.google.firebase.messaging;

public class FirebaseMessagingService extends android.app.Service {
    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public android.os.IBinder onBind(android.content.Intent intent) { return null; }
}
