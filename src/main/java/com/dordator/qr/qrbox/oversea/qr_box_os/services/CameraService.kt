/*
 * Takes a photo through a tracking camera screen or records a video through the system camera app,
 * and first looks up the device location for each. Both start methods go through
 * refreshCurrentLocation, which checks permissions and the location service, then wraps a single
 * SmartLocation fix in an Rx stream with a 10 second timeout. Only its callback stores
 * startLocation and launches the camera for a result. The host must forward onActivityResult here,
 * which resolves the file path and hands it to onPreview. The class registers itself on the
 * lifecycle when built and releases its location work on destroy.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.services

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Intent
import android.location.Location
import android.media.MediaScannerConnection
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import apparatus.com.camera.CameraTrackingActivity
import apparatus.com.camera.PictureInformation

import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox
import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.QRCameraTrackingActivity
import com.dordator.qr.qrbox.oversea.qr_box_os.util.LocationUtils

import io.nlopez.smartlocation.SmartLocation
import io.nlopez.smartlocation.location.config.LocationAccuracy
import io.nlopez.smartlocation.location.config.LocationParams
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import pub.devrel.easypermissions.EasyPermissions

/**
 * onPreview receives the absolute path of the captured photo, or of the recorded video once it has
 * been scanned.
 */
class CameraService(
    private val activity: AppCompatActivity,
    private val lifecycle: Lifecycle,
    private val onPreview: (path: String) -> Unit
) : LifecycleObserver {

    /**
     * For video this is set before launch so the result handler knows which file was written; for
     * photos it is overwritten from the result extra.
     */
    private var realPath: String? = null
    private var alertDialog: AlertDialog? = null
    /**
     * Holds the current one-fix request; a new one replaces it on each refresh, and the old one is
     * stopped first.
     */
    private var locationCtl: SmartLocation.LocationControl? = null
    private var detectLocationDialog: ProgressDialog? = null

    /**
     * Last location given to a start callback; it is also the second fallback when a later lookup
     * fails.
     */
    var startLocation: Location? = null
    /**
     * Collects the location subscriptions so that cleanup cancels any lookup still pending.
     */
    private val compositeDisposable = CompositeDisposable()

    init {
        // Registering here lets cleanup run on ON_DESTROY without any wiring in the host.
        lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun cleanup() {
        locationCtl?.stop()
        detectLocationDialog?.dismiss()
        // Disposing also triggers doOnDispose, which stops locationCtl again; stopping twice is
        // harmless in this flow.
        compositeDisposable.dispose()
        lifecycle.removeObserver(this)
    }

    /**
     * Returns true only for a RESULT_OK photo or video result; everything else, including the
     * location settings return, gets false so the caller can handle it elsewhere.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (resultCode == Activity.RESULT_OK) {
            /* CAMERA CAPTURE */
            if (requestCode == REQUEST_TAKE_PHOTO) {
                // The path comes from the file the tracking activity returns, not from the file
                // named in PictureInformation at launch.
                realPath = (data?.getSerializableExtra(QRCameraTrackingActivity.EXTRA_RESULT_FILE) as File).path
                onPreview(realPath!!)
                return true
            }

            /* VIDEO CAPTURE */
            if (requestCode == REQUEST_VIDEO_CAPTURED) {
                // The video was written to the URI built from realPath, and non-null intent data
                // is taken as success; scanning adds the file to the media store before the
                // preview.
                if (data?.data != null) {
                    MediaScannerConnection.scanFile(activity, arrayOf(realPath), null) { _, _ ->
                        onPreview(realPath!!)
                    }
                } else {
                    Toast.makeText(activity, "Failed to record video", Toast.LENGTH_LONG).show()
                }
                return true
            }
        }

        return false
    }

    /**
     * Location permission is checked at runtime inside refreshCurrentLocation before any location
     * call.
     */
    @SuppressLint("MissingPermission")
    fun startRecordVideo() {

        // If permission is missing or location is off, the callback never runs and no camera
        // opens; the user must start again.
        this@CameraService.refreshCurrentLocation {

            this@CameraService.startLocation = it

            val videoFile = createImageFile(".mp4")
            realPath = videoFile.path
            val uri = FileProvider.getUriForFile(activity, "com.dordator.qr.qrbox.oversea.qr_box_os.provider", videoFile)
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
                // Quality 0 asks the camera app for low quality video.
                putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
            }
            activity.startActivityForResult(intent, REQUEST_VIDEO_CAPTURED)
        }
    }

    @SuppressLint("MissingPermission")
    fun startCameraCapture() {

        this@CameraService.refreshCurrentLocation {

            this@CameraService.startLocation = it

            // Only the path is handed on; the file itself is not created here.
            val photoFile = createImageFile(".jpg")
            val pictureInformation = PictureInformation()
            // Car name and amount stay empty, and the customer is the current user's shop name.
            pictureInformation.setCAR_NAME("")
            pictureInformation.setCI_CUSTOMER(QRBox.getInstance().user.getSHOPNAME())
            pictureInformation.setCI_AMOUNT("")
            pictureInformation.setFileName(photoFile.path)

            val intent = Intent(activity, QRCameraTrackingActivity::class.java).apply {
                putExtra(CameraTrackingActivity.EXTRA_INFORMATION, pictureInformation)
            }
            activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO)
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(suffix: String): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // The folder sits under the external storage root. The timestamp has second resolution, so
        // two calls in the same second with the same suffix give the same name.
        val storageDir = File(Environment.getExternalStorageDirectory(), DIRECTORY)
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        return File(storageDir, "QR_$timeStamp$suffix")
    }

    /**
     * Either starts a location fix, shows a prompt to turn location on, or requests permission.
     * Only the first path calls onSuccess.
     */
    private fun refreshCurrentLocation(onSuccess: (startLocation: Location) -> Unit) {
        // Dismisses any earlier prompt to turn on location, so repeated calls do not stack
        // dialogs.
        alertDialog?.dismiss()

        if (EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (LocationUtils.isLocationEnabled(activity)) {
                getDetectLocationDialog()?.show()
                locationCtl?.stop()
                locationCtl = SmartLocation.with(activity)
                    .location()
                    .config(
                        LocationParams.Builder()
                            .setAccuracy(LocationAccuracy.LOW)
                            .setDistance(0f)
                            .setInterval(1000)
                            .build()
                    )
                    .oneFix()
                // Bridges the callback into a stream. take(1) ends it after the first fix, and
                // timeout raises an error if no fix arrives within 10 seconds.
                val disposable = Observable.create<Location> { e ->
                    locationCtl?.start {
                        e.onNext(it)
                    }

                }
                    .doOnDispose {
                        // Runs when take(1) completes, on timeout, or when cleanup disposes, so
                        // location updates stop in each case.
                        locationCtl?.stop()
                    }
                    .timeout(10, TimeUnit.SECONDS)
                    .take(1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            getDetectLocationDialog()?.dismiss()
                            onSuccess(it)
                        },
                        {
                            // Fall back to the last known, the previous, or a placeholder location
                            getDetectLocationDialog()?.dismiss()
                            // Error fallback order: the control's last known fix, then the
                            // previous startLocation, then a placeholder. The capture always
                            // proceeds.
                            if (locationCtl?.lastLocation != null) {
                                onSuccess(locationCtl?.lastLocation!!)
                            } else if (this@CameraService.startLocation != null) {
                                onSuccess(this@CameraService.startLocation!!)
                            } else {
                                // The placeholder has provider "error" and coordinates -1.0, -1.0.
                                onSuccess(Location("error").apply {
                                    latitude = -1.0
                                    longitude = -1.0
                                })
                            }
                        }
                    )

                compositeDisposable.add(disposable)
            } else {
                // The dialog cannot be cancelled and only leads to settings. Returning from
                // settings does not retry the capture.
                alertDialog = AlertDialog.Builder(activity)
                    .setMessage(R.string.txt_warn_permission_a_location_service)
                    .setPositiveButton(R.string.text_open_setting) { _, _ ->
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        activity.startActivityForResult(intent, RC_LOCATION_SERVICE)
                    }
                    .setCancelable(false)
                    .create()
                alertDialog!!.show()
            }
        } else {
            // The explanation shows only when both permissions want a rationale. The request fires
            // when the dialog is dismissed, which the OK button does.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            ) {
                AlertDialog.Builder(activity)
                    .setMessage(R.string.txt_warn_permission_a_location)
                    .setPositiveButton(R.string.common_ok) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .setOnDismissListener {
                        ActivityCompat.requestPermissions(
                            activity, arrayOf(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ), RC_LOCATION
                        )
                    }
                    .show()
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                    RC_LOCATION
                )
            }
        }
    }

    /**
     * Builds one spinner dialog lazily and reuses it. It returns null while the activity is
     * finishing, so callers use safe calls.
     */
    private fun getDetectLocationDialog(): ProgressDialog? {
        if (activity.isFinishing) {
            return null
        }

        if (detectLocationDialog == null) {
            detectLocationDialog = ProgressDialog(activity).apply {
                setMessage("Please wait, Detecting location...")
                setProgressStyle(ProgressDialog.STYLE_SPINNER)
                setCancelable(false)
            }
        }

        return detectLocationDialog
    }

    companion object {
        /**
         * Request codes tell the results apart, so they must not collide with other codes used by
         * the host activity.
         */
        private const val REQUEST_TAKE_PHOTO = 213
        private const val RC_LOCATION = 1113
        private const val RC_LOCATION_SERVICE = 1114
        private const val REQUEST_VIDEO_CAPTURED = 1323
        private const val DIRECTORY = "Double A QR"
    }
}
