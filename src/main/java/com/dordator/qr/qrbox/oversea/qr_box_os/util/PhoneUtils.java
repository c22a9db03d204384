package com.dordator.qr.qrbox.oversea.qr_box_os.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

/**
 * The phone's device id (IMEI), or "" when it may not or cannot be read.
 */
public class PhoneUtils {

    private PhoneUtils() {
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getPhoneIMEI(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return "";
        }
        try {
            String deviceId = telephony.getDeviceId();
            return deviceId != null ? deviceId : "";
        } catch (SecurityException e) {
            // From Android 10 only privileged apps may read it.
            return "";
        }
    }
}
