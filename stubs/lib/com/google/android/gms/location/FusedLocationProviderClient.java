// Stand-in for Play services' FusedLocationProviderClient (Play services are not served here):
// hands on to android.location.LocationManager: fixes from every provider but "passive" on the
// given looper until numUpdates were delivered or the callback is removed; getLastLocation() is
// the newest getLastKnownLocation().
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns nothing, unlike Play services, where this call returns a Task; here fixes come
     * unfused from each non-passive LocationManager provider and all count against one numUpdates.
     */
    public synchronized void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        int[] left = {request.numUpdates};
        LocationListener listener = location -> {
            if (left[0]-- <= 0) return;
            if (left[0] == 0) removeLocationUpdates(callback);
            callback.onLocationResult(new LocationResult(location));
        };
        listeners.put(callback, listener);
        for (String p : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(p)) manager.requestLocationUpdates(p, request.interval, 0, listener, looper);
        }
    }

    public synchronized void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
    }

    public Task<Location> getLastLocation() {
        Location best = null;
        for (String p : manager.getAllProviders()) {
            Location l = manager.getLastKnownLocation(p);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return new Task<>(best);
    }
}
