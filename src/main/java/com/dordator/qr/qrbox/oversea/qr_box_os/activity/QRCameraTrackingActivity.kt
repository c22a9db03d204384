package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.app.Activity
import android.content.Intent

import apparatus.com.camera.CameraTrackingActivity

import java.io.File

/**
 * The camera module's photo screen for this app: the merged, geo-tagged photo goes back to the
 * caller as the File extra "result-file" (read by CameraService).
 */
class QRCameraTrackingActivity : CameraTrackingActivity() {

    override fun onCaptureResult(file: File) {
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RESULT_FILE, file))
        finish()
    }

    override fun onDestroy() {
        // The camera screen stops location updates at each onStop; they are stopped here as well.
        locationService.stop()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_RESULT_FILE = "result-file"
    }
}
