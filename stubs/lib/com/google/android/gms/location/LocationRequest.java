// Stand-in for Play services' LocationRequest (Play services are not served here).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102, PRIORITY_LOW_POWER = 104;
    long interval = 3600000;
    int numUpdates = Integer.MAX_VALUE;

    public LocationRequest setInterval(long millis) { interval = millis; return this; }

    public LocationRequest setPriority(int priority) { return this; }

    public LocationRequest setNumUpdates(int numUpdates) { this.numUpdates = numUpdates; return this; }
}
