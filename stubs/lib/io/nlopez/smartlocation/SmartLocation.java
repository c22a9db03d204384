// Stand-in for Smart Location (not served here): hands on to android.location.LocationManager,
// updates from every provider but "passive" on the main looper (a one-fix request ends after the
// first fix); getLastLocation() is the newest getLastKnownLocation().
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import io.nlopez.smartlocation.location.config.LocationParams;

public class SmartLocation {
    private final LocationManager manager;

    private SmartLocation(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        return new LocationControl(manager);
    }

    public static class LocationControl {
        private final LocationManager manager;
        private LocationParams params = new LocationParams.Builder().build();
        private boolean oneFix;
        private LocationListener listener;

        LocationControl(LocationManager manager) {
            this.manager = manager;
        }

        public LocationControl config(LocationParams params) {
            this.params = params;
            return this;
        }

        public LocationControl oneFix() {
            oneFix = true;
            return this;
        }

        public synchronized void start(final OnLocationUpdatedListener updates) {
            stop();
            listener = location -> {
                if (oneFix) stop();
                updates.onLocationUpdated(location);
            };
            // Updates come from LocationManager providers. The real library by default goes
            // through the Google Play Services fused provider and falls back to LocationManager
            // only when that provider is unavailable.
            for (String p : manager.getAllProviders()) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(p)) {
                    manager.requestLocationUpdates(p, params.getInterval(), params.getDistance(), listener, Looper.getMainLooper());
                }
            }
        }

        public synchronized void stop() {
            if (listener != null) manager.removeUpdates(listener);
            listener = null;
        }

        /**
         * This stub takes the newest last-known fix across all providers, the passive one
         * included.
         */
        public Location getLastLocation() {
            Location best = null;
            for (String p : manager.getAllProviders()) {
                Location l = manager.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            return best;
        }
    }
}
