// Stand-in for Smart Location's OnLocationUpdatedListener (not served here).
package io.nlopez.smartlocation;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(android.location.Location location);
}
