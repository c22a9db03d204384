/*
 * Wraps the fused location client to feed positions to the shared QRBox instance and to an
 * optional listener. start first asks for location permission when none is granted, and registers
 * a short low-power stream only when permission exists. It also pushes the cached last fix at
 * once. oneTimeRequest cancels that stream and asks for a single balanced-accuracy fix through its
 * own callback. stop ends the stream. Every path writes the newest fix to QRBox before it notifies
 * the listener.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.location;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * The class extends LocationCallback so the instance itself is the registered listener. The
 * removeLocationUpdates(this) calls in start, oneTimeRequest and stop rely on that identity.
 */
public class LocationService extends LocationCallback {
    private final OnReceiveUpdateLocation onReceiveUpdateLocation;
    /**
     * This request code goes to requestPermissions. The grant result is delivered to the activity,
     * not to this class.
     */
    private static final int REQUEST_LOCATION = 5556;
    private final FusedLocationProviderClient locationProviderClient;
    private final Activity activity;
    public LocationService(Activity activity, OnReceiveUpdateLocation locationCallback) {
        this.onReceiveUpdateLocation = locationCallback;
        this.activity = activity;
        locationProviderClient = LocationServices.getFusedLocationProviderClient(activity);
    }

    /**
     * Runs for each result of the stream that start registered. It stores the newest fix in QRBox
     * and then forwards it if a listener was given.
     */
    @Override
    public void onLocationResult(LocationResult locationResult) {
        QRBox.getInstance().setLastLocation(locationResult.getLastLocation());
        if (onReceiveUpdateLocation != null) {
            onReceiveUpdateLocation.onLocationUpdate(locationResult.getLastLocation());
        }
    }

    /**
     * Asks for permission and returns when neither fine nor coarse location is granted; otherwise
     * registers live updates and also delivers the cached last fix.
     */
    public void start() {
        // Either fine or coarse permission is enough to go on. Only when both are missing does
        // start ask for them and return. Nothing here retries, so updates begin only when start is
        // called again after a grant.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION);
            return;
        }

        LocationRequest locationRequest = new LocationRequest();
        // After ten results the request expires on its own. At a 1.5-second interval, live
        // tracking lasts about fifteen seconds unless start runs again.
        locationRequest.setInterval(1500);
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        locationRequest.setNumUpdates(10);

        //Remove old location request before startting a new one.
        locationProviderClient.removeLocationUpdates(this);
        // Callbacks are delivered on the main looper, so the listener may touch the UI directly.
        locationProviderClient.requestLocationUpdates(locationRequest, this, Looper.getMainLooper());
        locationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // getLastLocation can succeed with no cached fix, so a null is dropped rather than
                // stored or forwarded.
                if (location != null) {
                    QRBox.getInstance().setLastLocation(location);
                    if (onReceiveUpdateLocation != null) {
                        onReceiveUpdateLocation.onLocationUpdate(location);
                    }
                }
            }
        });
    }

    /**
     * Does nothing when neither permission is granted. Unlike start, it never asks the user for
     * permission.
     */
    public void oneTimeRequest(final OnReceiveUpdateLocation onReceiveUpdateLocation) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(2000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setNumUpdates(1);
        // Removing the persistent stream first means a pending start session stops once a one-shot
        // fix is requested.
        locationProviderClient.removeLocationUpdates(this);
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // This callback is a separate anonymous object, so stop, which removes only this
            // instance, does not cancel it. It ends after its one update.
            locationProviderClient.requestLocationUpdates(locationRequest, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (onReceiveUpdateLocation != null) {
                        QRBox.getInstance().setLastLocation(locationResult.getLastLocation());
                        onReceiveUpdateLocation.onLocationUpdate(locationResult.getLastLocation());
                    }
                }
            }, Looper.getMainLooper());
        }
    }

    /**
     * Cancels only the stream registered by start.
     */
    public void stop() {
        locationProviderClient.removeLocationUpdates(this);
    }

    public interface OnReceiveUpdateLocation {
        void onLocationUpdate(Location location);
    }

}
