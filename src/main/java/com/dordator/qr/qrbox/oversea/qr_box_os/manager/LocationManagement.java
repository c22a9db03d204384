/*
 * Subscribes to Android network and GPS location updates and publishes the latest fix through the
 * static fields myLocation, mLat and mLon, which all instances share. setupLocationListener
 * creates two listeners on its first successful call and registers them; freeLocationListeners
 * unregisters them and drops them. Both methods check location permission and return early when
 * neither fine nor coarse permission is granted. The context comes from MyContext, so that must be
 * ready before construction.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.dordator.qr.qrbox.oversea.qr_box_os.MyContext;

public class LocationManagement {

    private static final String TAG = LocationManagement.class.getSimpleName();
    private LocationManager locationManager = null;
    private MyLocationListener[] locationListeners = null;
    private Context mContext;
    /**
     * Static, so it holds the last fix written by any listener of any instance; the constructor
     * resets it to null but leaves mLat and mLon unchanged.
     */
    public static Location myLocation;
    /**
     * Stay at 0,0 until the first accepted fix arrives.
     */
    public static Double mLat = 0d, mLon = 0d;

    public LocationManagement() {
        myLocation = null;
        mContext = MyContext.getInstance().getContext();
    }

    /*
         *	Location Management
         */
    private class MyLocationListener implements LocationListener {

        public boolean test_has_received_location = false;
        private Location location;

        public MyLocationListener() {
            super();
            location = null;
        }

        /**
         * A fix at exactly 0 latitude and 0 longitude is ignored so it never replaces a real
         * position. Otherwise whichever provider reports last overwrites the shared fields, with
         * no comparison of accuracy.
         */
        public void onLocationChanged(Location location) {
            try {
                if (location.getLatitude() == 0 && location.getLongitude() == 0) return;

                this.location = location;

                myLocation = location;
                mLat = location.getLatitude();
                mLon = location.getLongitude();
                Log.d(TAG, mLat + "");
                Log.d(TAG, mLon + "");
                Log.d(TAG, location.getProvider() + "");
                Log.d(TAG, location.getAccuracy() + "");

            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }

        /**
         * Clears only this listener's own location; the static shared fields keep the last fix.
         */
        public void onProviderDisabled(String provider) {
            this.location = null;
            test_has_received_location = false;
        }

        public void onProviderEnabled(String provider) {
        }

        /**
         * Out of service and temporarily unavailable both clear this listener's location, while
         * AVAILABLE leaves it as it was.
         */
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                this.location = null;
                test_has_received_location = false;

            }
        }
    }

    /**
     * A non-null array means setupLocationListener already ran and set locationManager, so
     * removeUpdates has a manager to call. The permission test runs inside the loop, and if
     * neither permission is held the method returns right away and leaves the array set.
     */
    public void freeLocationListeners() {
        if (locationListeners != null) {
            for (int i = 0; i < locationListeners.length; i++) {

                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        &&
                        ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                this.locationManager.removeUpdates(locationListeners[i]);
                locationListeners[i] = null;
            }

            // Dropping the array lets the next setupLocationListener build and register fresh
            // listeners.
            locationListeners = null;
        }
        Log.d(TAG, "freeLocationListeners");
    }

    public boolean setupLocationListener() {
        boolean success = true;

        // Fetched on every call, even when the listeners already exist.
        this.locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        // Once listeners exist, later calls register nothing new and just return true.
        if (locationListeners == null) {

            // Returns false only when both permissions are missing. With one granted, the checks
            // below register only the provider that permission covers. For example, with coarse
            // only, network updates start, GPS logs the missing fine permission, and the method
            // still returns true.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            // Index 0 is used for GPS and index 1 for the network provider.
            locationListeners = new MyLocationListener[2];

            locationListeners[0] = new MyLocationListener();
            locationListeners[1] = new MyLocationListener();

            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Requests network updates at least 2 * 1000 = 2000 ms (2 seconds) apart, with
                    // a minimum distance of 0 metres, so movement alone never suppresses an
                    // update.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2 * 1000, 0, locationListeners[1]);
                } else {
                    Log.e(TAG, "don't have ACCESS_COARSE_LOCATION permission");
                }
            } else {
                Log.e(TAG, "don't have a NETWORK_PROVIDER");
            }

            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2 * 1000, 0, locationListeners[0]);
                } else {
                    Log.e(TAG, "don't have ACCESS_FINE_LOCATION permission");
                }
            } else {
                Log.e(TAG, "don't have a GPS_PROVIDER");
            }
        }
        Log.d(TAG, "setupLocationListener");
        // Returns true even when a provider was absent or its permission was missing, since
        // success is never set to false.
        return success;
    }
}
