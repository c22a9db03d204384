// Stand-in for Play services' LocationServices (Play services are not served here).
package com.google.android.gms.location;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(android.app.Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
