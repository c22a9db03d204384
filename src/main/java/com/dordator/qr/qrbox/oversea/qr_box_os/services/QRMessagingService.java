/*
 * For each message, the service picks a title and body, then builds one PendingIntent that reopens
 * LoginActivity. NotificationHelper posts the notification with that intent. The service then
 * hands a ReceivedNotificationEvent to the Bus on the main looper. The token handler only stores
 * the newest token.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dordator.qr.qrbox.oversea.qr_box_os.R;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.LoginActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.events.ReceivedNotificationEvent;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.NotificationHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.otto.Bus;

/**
 * Receives the push messages: keeps the device token where the scanner reads it ("PREF_FCM_TOKEN"
 * in the preferences named app_gallery_name), and for each message shows a notification that
 * opens the app on its notification list and tells the open screens (ReceivedNotificationEvent).
 */
public class QRMessagingService extends FirebaseMessagingService {

    public static final String PREF_FCM_TOKEN = "PREF_FCM_TOKEN";

    @Override
    public void onNewToken(String token) {
        // Each refresh overwrites the previous token. apply writes to disk asynchronously.
        getSharedPreferences(getString(R.string.app_gallery_name), Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_FCM_TOKEN, token)
                .apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String title = null;
        String body = null;
        // The notification payload is tried first, then the data keys "title" and "body", and last
        // the app name for the title; the body may stay null.
        if (message.getNotification() != null) {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        }
        if (title == null) {
            title = message.getData().get("title");
        }
        if (body == null) {
            body = message.getData().get("body");
        }
        // For example, a data-only message carrying just "body" gets the app name as its title.
        if (title == null) {
            title = getString(R.string.app_name);
        }

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23, which is why it is added behind this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // CLEAR_TOP removes screens above an existing LoginActivity, and NEW_TASK is needed to
        // start an activity from a service.
        Intent intent = LoginActivity.create(this, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and FLAG_UPDATE_CURRENT mean every notification shares one PendingIntent,
        // updated with the newest intent's extras.
        PendingIntent openApp = PendingIntent.getActivity(this, 0, intent, flags);
        new NotificationHelper(this).notify(title, body, openApp);

        // onMessageReceived runs off the main thread, so the event is handed to the main looper
        // before it reaches the Bus.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getInstance().getService(Bus.class).post(new ReceivedNotificationEvent());
            }
        });
    }
}
