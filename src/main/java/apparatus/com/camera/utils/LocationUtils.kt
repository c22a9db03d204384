package apparatus.com.camera.utils

import android.content.Context

/**
 * The camera module's location-service check; the app's util.LocationUtils holds the logic.
 */
object LocationUtils {

    fun isLocationEnabled(context: Context): Boolean =
            com.dordator.qr.qrbox.oversea.qr_box_os.util.LocationUtils.isLocationEnabled(context)
}
