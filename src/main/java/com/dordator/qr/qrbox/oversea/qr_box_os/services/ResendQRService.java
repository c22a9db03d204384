package com.dordator.qr.qrbox.oversea.qr_box_os.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.api.ApiClient;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.QRWaiting;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Status;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.ConnectionUtils;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.PhoneUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import retrofit2.Response;

/**
 * Sends the scans queued while offline (QRBox's waiting list) with the same ScanQR request the
 * scanner makes, on its worker thread, then stops. A scan the server answered (counted, or refused
 * as a duplicate) leaves the list; one that got no answer or an HTTP error stays for the next run.
 */
public class ResendQRService extends IntentService {

    private static final String TAG = ResendQRService.class.getSimpleName();

    public ResendQRService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Set<String> waiting = QRBox.getInstance().getQRWaitingList();
        if (waiting.isEmpty() || !ConnectionUtils.isOnline(this)) {
            return;
        }
        Gson gson = ServiceLocator.getInstance().getService(Gson.class);
        ApiClient apiClient = ServiceLocator.getInstance().getService(ApiClient.class);
        // As the scanner sends it: Android O and later send "NO" in place of the device id.
        String ssid = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "NO" : PhoneUtils.getPhoneIMEI(this);

        Set<String> done = new HashSet<>();
        for (String json : waiting) {
            QRWaiting qr;
            try {
                qr = gson.fromJson(json, QRWaiting.class);
            } catch (JsonParseException e) {
                qr = null;
            }
            if (qr == null || qr.getCode() == null) {
                // Unreadable, it can never be sent.
                done.add(json);
                continue;
            }
            try {
                Response<Status> response = apiClient.redeemCode(qr.getCode(), qr.getType(), qr.getLat(), qr.getLng(),
                        "3", "", "", "N", ssid).execute();
                if (response.isSuccessful() && response.body() != null) {
                    done.add(json);
                }
            } catch (IOException e) {
                Log.e(TAG, "ScanQR " + qr.getCode() + " : " + e.toString());
            }
        }

        // Read again, so a scan queued while this ran is kept.
        Set<String> kept = QRBox.getInstance().getQRWaitingList();
        kept.removeAll(done);
        QRBox.getInstance().setQRWaitingList(kept);
    }
}
