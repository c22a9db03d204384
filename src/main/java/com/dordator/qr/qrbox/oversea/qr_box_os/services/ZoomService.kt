/*
 * Gets a one-time location fix and asks the server for a Zoom room, then either calls back to
 * start the meeting or offers a booking screen. A location request runs through
 * refreshCurrentLocation, which checks permissions and location services, waits up to ten seconds
 * for a fix and falls back to older fixes on failure. startZoom sends the fix with the current
 * user's IDs, and endZoom later reports the end location with the room's ReportID and ZoomID.
 * Pending calls, dialogs and subscriptions are held in fields so that cleanup can cancel them all
 * when the observed lifecycle is destroyed.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.services

import android.Manifest
import android.app.ProgressDialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Intent
import android.location.Location
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox
import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.ZoomBookingActivity
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.api.ApiClient
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Status
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator
import com.dordator.qr.qrbox.oversea.qr_box_os.model.ZoomResponse
import com.dordator.qr.qrbox.oversea.qr_box_os.util.LocationUtils

import io.nlopez.smartlocation.SmartLocation
import io.nlopez.smartlocation.location.config.LocationAccuracy
import io.nlopez.smartlocation.location.config.LocationParams
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import pub.devrel.easypermissions.EasyPermissions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity hosts every dialog and receives the permission and settings results, and
 * onStartingZoom runs only when the server reports an available room.
 */
class ZoomService(internal val activity: AppCompatActivity, private val lifecycle: Lifecycle, val onStartingZoom: () -> Unit) : LifecycleObserver {

    /**
     * The fix used for the start request; it is also a fallback for the end coordinates and for a
     * location request that fails.
     */
    internal var startLocation: Location? = null
    private var endLocation: Location? = null
    private val compositeDisposable = CompositeDisposable()
    private var alertDialog: AlertDialog? = null
    private var detectLocationDialog: ProgressDialog? = null
    private var locationCtl: SmartLocation.LocationControl? = null
    /**
     * Kept so that a repeat start or cleanup can cancel a request still in flight.
     */
    internal var zoomCall: Call<ZoomResponse>? = null
    private var endCall: Call<Status>? = null

    /**
     * Set only for an available room; it supplies the ReportID and ZoomID for the end report.
     */
    private var zoomResponse: ZoomResponse? = null

    /**
     * Built on first use; the dismiss call in cleanup builds it even if it was never shown.
     */
    private val progressDialog by lazy {
        val alertBuilder = AlertDialog.Builder(activity)
        alertBuilder.setMessage("Loading...")
        alertBuilder.create()
    }

    companion object {
        /**
         * Request codes for the permission prompt and the location-settings screen; the results
         * arrive at the host activity's own callbacks.
         */
        private const val RC_LOCATION = 1113
        private const val RC_LOCATION_SERVICE = 1114
    }

    init {
        // Registering here lets cleanup run on ON_DESTROY without the host calling it.
        lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun cleanup() {
        // Location updates stop and dialogs close first, then calls are cancelled, so each
        // cancelled call's onFailure sees isCanceled and returns early.
        locationCtl?.stop()
        detectLocationDialog?.dismiss()
        progressDialog.dismiss()
        zoomCall?.cancel()
        endCall?.cancel()
        compositeDisposable.dispose()
        lifecycle.removeObserver(this)
    }

    fun startZoom() {
        refreshCurrentLocation { location ->
            startLocation = location
            progressDialog.show()

            // A repeat tap cancels the earlier request, so only the newest reply can dismiss the
            // dialog or start the zoom.
            zoomCall?.cancel()
            val user = QRBox.getInstance().user
            zoomCall = apiClient.startZoom(user.APP_ID, user.COUNTRY_ID, user.USERID,
                    location.latitude.toString(), location.longitude.toString())
            zoomCall?.enqueue(object : Callback<ZoomResponse> {
                override fun onFailure(call: Call<ZoomResponse>, t: Throwable) {
                    // A call cancelled by a repeat tap or by cleanup reports nothing.
                    if (call.isCanceled) return
                    progressDialog.dismiss()
                    Toast.makeText(activity, "Zoom meeting room currently unavailable, please try again in a couple of minutes.", Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call<ZoomResponse>, response: Response<ZoomResponse>) {
                    progressDialog.dismiss()
                    // A missing body, such as from a non-2xx reply, only dismisses the progress
                    // dialog. An available room ("Y") is kept for the end report and starts the
                    // zoom; the booking dialog opens for any other isAvailable.
                    response.body()
                            ?.also {
                                if (it.IsAvailable == "Y") {
                                    zoomResponse = it
                                    onStartingZoom()
                                }
                            }
                            ?.takeIf {
                                it.IsAvailable != "Y"
                            }
                            ?.let {
                                openBookingDialog()
                            }
                }
            })
        }
    }

    internal fun openBookingDialog() {
        AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.zoom_booking_label))
                .setPositiveButton(R.string.common_ok) { dialog, _ ->
                    activity.startActivity(Intent(activity, ZoomBookingActivity::class.java))
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.common_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
    }


    /**
     * Ending goes through the same permission and fix path as starting, so a failed fix still
     * reports a fallback location.
     */
    private fun endZoom() {
        refreshCurrentLocation { location ->
            endLocation = location
            sendZoomData()
        }
    }

    private fun sendZoomData() {
        // The location subscriber has already dismissed this dialog; this call is null when the
        // activity is finishing.
        getDetectLocationDialog()?.dismiss()
        val user = QRBox.getInstance().user
        // Without a stored available room, nothing is sent.
        zoomResponse?.let {
            endCall?.cancel()
            // Each coordinate falls back to the start fix on its own when no end fix exists.
            endCall = apiClient.endZoom(it.ReportID, user.USERID,
                    endLocation?.latitude?.toString() ?: startLocation!!.latitude.toString(),
                    endLocation?.longitude?.toString() ?: startLocation!!.longitude.toString(),
                    it.ZoomID)
            endCall?.enqueue(object : Callback<Status> {
                // A failed end report is only logged, and the user sees no message.
                override fun onFailure(call: Call<Status>, t: Throwable) {
                    Crashlytics.getInstance().core.logException(t)
                }

                override fun onResponse(call: Call<Status>, response: Response<Status>) {
                    // The toast shows for any reply, because the status body is not checked.
                    Toast.makeText(activity, activity.getString(R.string.end_zoom_label), Toast.LENGTH_SHORT).show()
                }

            })
        }
    }

    private fun refreshCurrentLocation(onSuccess: (Location) -> Unit) {
        // Closes an earlier settings prompt so repeated requests don't stack dialogs.
        alertDialog?.dismiss()
        // Both coarse and fine permissions must be granted before a fix is requested.
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (LocationUtils.isLocationEnabled(activity)) {
                getDetectLocationDialog()?.show()
                // The previous control is stopped before it is replaced, so no older request keeps
                // running.
                locationCtl?.stop()
                // Asks for a single low-accuracy fix, with a distance of 0 and an interval of 1000
                // ms.
                locationCtl = SmartLocation.with(activity).location()
                        .config(LocationParams.Builder()
                                .setAccuracy(LocationAccuracy.LOW)
                                .setDistance(0.0f)
                                .setInterval(1000)
                                .build())
                        .oneFix()

                // Each fix is emitted as it arrives; take(1) keeps the first one and disposes, and
                // doOnDispose then stops the control. Without a fix within 10 seconds, timeout
                // sends the error branch.
                Observable.create<Location> {
                    locationCtl?.start { location ->
                        it.onNext(location)
                    }
                }.doOnDispose {
                    locationCtl?.stop()
                }.timeout(10, TimeUnit.SECONDS)
                        .take(1)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            getDetectLocationDialog()?.dismiss()
                            onSuccess(it)
                        }) {
                            // let returns Unit, which is never null, so the (-1, -1) location is
                            // used only when both lastLocation and startLocation are null.
                            getDetectLocationDialog()?.dismiss()
                            // Fall back to the last known fix, then the start location, then a (-1, -1) placeholder
                            locationCtl?.lastLocation
                                    ?.also {
                                        onSuccess(it)
                                    }
                                    ?: startLocation?.let {
                                    onSuccess(it)
                                } ?: Location("error").apply { latitude = -1.0; longitude = -1.0 }.also {
                                        onSuccess(it)
                                    }
                        }.also {
                            // Adding the subscription to the composite lets cleanup dispose it,
                            // and that stops any fix still pending.
                            compositeDisposable.add(it)
                        }
            } else {
                // With location services off, onSuccess is never called; the pending action is
                // dropped and must be started again after the settings screen.
                AlertDialog.Builder(activity)
                        .setMessage(R.string.txt_warn_permission_a_location_service)
                        .setPositiveButton(R.string.text_open_setting) { _, _ ->
                            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            activity.startActivityForResult(intent, RC_LOCATION_SERVICE)
                        }.setCancelable(false)
                        .create()
                        .also { alertDialog = it }.show()
            }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION) && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The rationale shows only when both permissions ask for it; the request follows on
            // any dismissal, not only on OK.
            AlertDialog.Builder(activity).setMessage(R.string.txt_warn_permission_a_location)
                    .setPositiveButton(R.string.common_ok) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .setOnDismissListener { ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), RC_LOCATION) }
                    .show()
        } else {
            // The pending action is not replayed after the grant, so the caller must run it again.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), RC_LOCATION)
        }
    }

    /**
     * Looked up on every access.
     */
    internal val apiClient: ApiClient get() = ServiceLocator.getInstance().getService(ApiClient::class.java)


    /**
     * Returns null while the activity finishes, so no dialog is shown on a closing window;
     * otherwise one non-cancelable spinner dialog is created once and reused.
     */
    private fun getDetectLocationDialog(): ProgressDialog? {
        if (activity.isFinishing) return null
        if (detectLocationDialog == null) {
            detectLocationDialog = ProgressDialog(activity)
            detectLocationDialog!!.setMessage("Please wait, Detecting location...")
            detectLocationDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            detectLocationDialog!!.setCancelable(false)
        }
        return detectLocationDialog
    }

}
