package com.dordator.qr.qrbox.oversea.qr_box_os.util;

import android.content.Context;
import android.location.LocationManager;

/**
 * Whether the device's location service is on, i.e. the GPS or the network provider is enabled
 * (with the system location switch off, every provider reports disabled).
 */
public class LocationUtils {

    private LocationUtils() {
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
