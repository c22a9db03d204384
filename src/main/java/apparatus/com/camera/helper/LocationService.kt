package apparatus.com.camera.helper

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.support.v4.content.ContextCompat

/**
 * The camera screen's position: listens to the GPS and network providers on the main thread
 * while started, keeps the newest fix and reports each one (the last known fix first).
 */
class LocationService(context: Context, private val onLocationChange: OnLocationChange) : LocationListener {

    interface OnLocationChange {
        fun onLocationChange(location: Location?)
    }

    private val context: Context = context.applicationContext ?: context
    private val locationManager = this.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    private var location: Location? = null

    /** The newest fix, or null while none is known. */
    fun getLocation(): Location? = location

    /** Does nothing without a location permission; the screen asks for it. */
    @SuppressLint("MissingPermission")
    fun start() {
        val manager = locationManager ?: return
        if (!hasPermission()) return
        try {
            for (provider in PROVIDERS) {
                if (manager.allProviders.contains(provider)) {
                    manager.requestLocationUpdates(provider, INTERVAL_MS, 0f, this, Looper.getMainLooper())
                    val last = manager.getLastKnownLocation(provider)
                    if (last != null && (location == null || last.time > location!!.time)) {
                        location = last
                    }
                }
            }
        } catch (e: SecurityException) {
            // Only coarse location granted: the GPS provider refuses, the network one still runs.
        }
        onLocationChange.onLocationChange(location)
    }

    fun stop() {
        locationManager?.removeUpdates(this)
    }

    private fun hasPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    override fun onLocationChanged(location: Location) {
        this.location = location
        onLocationChange.onLocationChange(location)
    }

    // Needed before Android 11, where LocationListener has no default bodies.
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    companion object {
        private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        private const val INTERVAL_MS = 1000L
    }
}
