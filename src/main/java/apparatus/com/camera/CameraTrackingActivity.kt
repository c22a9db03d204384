/*
 * Runs a two-shot capture screen that takes a back-lens photo, switches to the front lens for a
 * second photo, and merges both into one geotagged JPEG in the background. onStart checks
 * permissions and location services before starting the camera and LocationService, and onStop
 * stops both. capture() runs the shot sequence, and processFile() hands both temp files to
 * MergeBitmap through MergeImageAsyncTask. On success the result gets EXIF data from the back
 * shot, is added to MediaStore and is passed to the onCaptureResult hook. The processing and
 * backCapture flags gate taps while files are being written.
 */
package apparatus.com.camera

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.widget.Toast

import apparatus.com.camera.helper.LocationService
import apparatus.com.camera.utils.ImageUtils
import apparatus.com.camera.utils.LocationUtils

import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.selector.back
import io.fotoapparat.selector.front
import io.fotoapparat.selector.off
import io.fotoapparat.selector.on

import java.io.File
import java.util.UUID

import kotlinx.android.synthetic.main.activity_camera.*

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * Open so that subclasses can override onCaptureResult and onProcessError to receive the merged
 * file or the merge failure.
 */
open class CameraTrackingActivity : AppCompatActivity(), LocationService.OnLocationChange {

    protected lateinit var locationService: LocationService
    /**
     * Read from the launching intent under EXTRA_INFORMATION. Its coordinates and capture time are
     * filled in during capture and reused for the MediaStore row.
     */
    protected lateinit var pictureInformation: PictureInformation
    /**
     * Built on the first show() and reused for every later merge.
     */
    val progressDialog by lazy {
        AlertDialog.Builder(this)
                .setView(LayoutInflater.from(this).inflate(R.layout.view_dialog_progress, null, false))
                .create()
    }
    /**
     * Holds the dialog currently shown, so a new location-services prompt dismisses the old one
     * first and only one is ever visible.
     */
    private var locationDialog: AlertDialog? = null

    // camera settings
    private var flash = false

    /**
     * Temp files created in onCreate and deleted in onDestroy. The back shot also supplies the
     * EXIF data copied onto the merged result.
     */
    private lateinit var backPicture: File
    private lateinit var frontPicture: File
    /**
     * Only the latest merge task is kept, so processFile and onDestroy can cancel it.
     */
    private var mergeImageAsyncTask: MergeImageAsyncTask? = null

    private lateinit var fotoapparat: Fotoapparat

    /**
     * Flash setting that toggleFlash copies and re-applies. It starts with the flash off.
     */
    private lateinit var configuration: UpdateConfiguration

    /**
     * Set after the first tap. From then on, taps take the front shot.
     */
    private var backCapture: Boolean = false
    private var processing: Boolean = false

    /**
     * The package check runs before the camera is built, so a rejected package throws before any
     * camera or permission work happens.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        pictureInformation = intent.getParcelableExtra(EXTRA_INFORMATION)
        locationService = LocationService(this, this)

        // set click listener
        btnFlash.setOnClickListener {
            toggleFlash()
        }
        captureButton.setOnClickListener {
            capture()
        }

        // Random names avoid collisions between instances. Both files exist before any shot is
        // taken, so saveToFile can write straight into them.
        backPicture = File.createTempFile(UUID.randomUUID().toString(), ".jpg")
        frontPicture = File.createTempFile(UUID.randomUUID().toString(), ".jpg")


        checkRestrictPackage();

        // initialise camera
        initCamera()
        // Shows the last known fix at once, if there is one. Later fixes arrive through
        // onLocationChange.
        val location = locationService.getLocation()
        if (location != null) {
            updateUI(location)
        }
    }

    private fun updateUI(location: Location) {
        locationTextView.text = "Latitude ${location.latitude}, Longitude ${location.longitude}"
    }

    /**
     * Throws IllegalArgumentException when the app's package name differs from the one fixed
     * value, which stops onCreate.
     */
    private fun checkRestrictPackage() {
        if (applicationContext.packageName != "com.dordator.qr.qrbox.oversea.qr_box_os") {
            throw IllegalArgumentException("Restricted use only acme qr os app. Please contract support@acme.example")
        }
    }

    /**
     * The camera is only built here. It is not started until the permission and location checks in
     * methodRequiresTwoPermission pass.
     */
    private fun initCamera() {
        configuration = UpdateConfiguration(off())
        fotoapparat = Fotoapparat(
                context = this,
                view = cameraView,
                focusView = focusView,
                scaleType = ScaleType.CenterCrop,
                lensPosition = back(),
                cameraConfiguration = CameraConfiguration.default(),
                cameraErrorCallback = { error ->
                    Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
                }
        )
        methodRequiresTwoPermission()
    }


    /**
     * When location services are off, a tap captures nothing and only shows the settings prompt.
     */
    private fun capture() {
        // capture image and store
        if (LocationUtils.isLocationEnabled(this)) {
            // With no fix yet, the tap is ignored without any message.
            if (!validateLocation()) return
            // The first tap takes the back shot and switches to the front lens. Every later tap,
            // once the lens is switched, takes the front shot and starts the merge, because this
            // flag is never cleared here.
            if (!backCapture) {
                backCapture = true
                processing = true
                pictureInformation.setCaptureDateTime(System.currentTimeMillis())
                val result = fotoapparat.takePicture()
                result.saveToFile(backPicture).whenAvailable {
                    // store location to image
                    ImageUtils.storeGeoCoordsToImage(backPicture, locationService.getLocation())
                    // The lens switch happens only after the back image is written and geotagged,
                    // so the next tap captures from the front camera.
                    switchCamera()
                    processing = false
                }
            } else {
                // This flag blocks another capture while a shot is saved or a merge runs. A failed
                // merge clears it and restarts the camera, so the user can take the selfie again.
                if (processing) return
                processing = true
                val result = fotoapparat.takePicture()
                result.saveToFile(frontPicture).whenAvailable {
                    // The preview stops before the merge starts. Each failure path restarts it
                    // with fotoapparat.start().
                    fotoapparat.stop()
                    ImageUtils.storeGeoCoordsToImage(frontPicture, locationService.getLocation())
                    processFile()
                }
            }
        } else {
            // This prompt cannot be cancelled. Its button opens system location settings, and
            // onActivityResult re-runs the permission and location check.
            locationDialog?.dismiss()
            locationDialog = AlertDialog.Builder(this)
                    .setMessage(R.string.txt_warn_permission_a_location_service)
                    .setPositiveButton(R.string.text_open_setting, { _, _ ->
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivityForResult(intent, RC_LOCATION_SERVICE)
                    })
                    .setCancelable(false)
                    .create()
            locationDialog?.show()
        }
    }

    private fun validateLocation(): Boolean {
        return locationService.getLocation() != null
    }

    /**
     * Coordinates are taken from the current fix and stored in pictureInformation before the
     * merge, so MergeBitmap and storeImageEntry see the same values.
     */
    private fun processFile() {
        pictureInformation.setLatitude(locationService.getLocation()!!.latitude)
        pictureInformation.setLongitude(locationService.getLocation()!!.longitude)
        val mergeBitmap = MergeBitmap(this)
        mergeBitmap.setPictureInformation(pictureInformation)
        mergeBitmap.setBackShotFile(backPicture)
        mergeBitmap.setFaceShotFile(frontPicture)
        progressDialog.show()
        // Any earlier merge is cancelled before it is replaced, so it cannot deliver a result
        // after the new one starts.
        mergeImageAsyncTask?.cancel(true)
        mergeImageAsyncTask = MergeImageAsyncTask(
                {
                    // A null result means process() returned no file without throwing. The camera
                    // is restarted so the user can take the front shot again.
                    if (it != null) {
                        ImageUtils.copyExif(backPicture.path, it.path)
                        ImageUtils.storeGeoCoordsToImage(it, locationService.getLocation())
                        storeImageEntry(it.path, "MKT_CI", "Acme 1991", it.name)
                        onCaptureResult(it)
                    } else {
                        Toast.makeText(this, "Cannot save file.", Toast.LENGTH_SHORT).show()
                        processing = false
                        fotoapparat.start()
                    }
                    progressDialog.dismiss()
                },
                {
                    // This runs on the worker thread inside doInBackground, so onProcessError
                    // overrides are not on the main thread. The UI work is posted to the view
                    // instead.
                    onProcessError(it)
                    captureButton?.post {
                        progressDialog.dismiss()
                        Toast.makeText(this, it.message ?: "Cannot process file", Toast.LENGTH_SHORT).show()
                        processing = false
                        fotoapparat.start()
                    }
                }
        )
        mergeImageAsyncTask?.execute(mergeBitmap)
    }

    /**
     * Called on the main thread with the merged file after it has been geotagged and added to
     * MediaStore.
     */
    protected open fun onCaptureResult(file: File) {

    }

    /**
     * Called from the background merge thread with the exception that process() threw.
     */
    protected open fun onProcessError(e: Exception) {

    }

    /**
     * Uses the default configuration for the front lens, so the flash setting in configuration is
     * not carried over.
     */
    private fun switchCamera() {
        fotoapparat.switchTo(
                lensPosition = front(),
                cameraConfiguration = CameraConfiguration.default()
        )
    }

    /**
     * EasyPermissions calls this method again once every requested permission is granted. This is
     * how the camera starts after the first grant.
     */
    @AfterPermissionGranted(RC_CAMERA_AND_LOCATION)
    private fun methodRequiresTwoPermission() {
        val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
        // The camera and location updates start only when every permission is granted and location
        // services are on. Otherwise the user is prompted or asked for permissions.
        if (EasyPermissions.hasPermissions(this, *perms)) {
            if (LocationUtils.isLocationEnabled(this)) {
                fotoapparat.start()
                locationService.start()
            } else {
                locationDialog?.dismiss()
                locationDialog = AlertDialog.Builder(this)
                        .setMessage(R.string.txt_warn_permission_a_location_service)
                        .setPositiveButton(R.string.text_open_setting, { _, _ ->
                            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            startActivityForResult(intent, RC_LOCATION_SERVICE)
                        })
                        .setCancelable(false)
                        .create()
                locationDialog?.show()
            }
        } else {
            // Ask for the missing permissions
            EasyPermissions.requestPermissions(this, getString(R.string.txt_permission_req_camera),
                    RC_CAMERA_AND_LOCATION, *perms)
        }
    }

    /**
     * Adds the merged file to the external images table with the capture time and coordinates, so
     * it shows up in gallery apps.
     */
    private fun storeImageEntry(imagePath: String,
                                title: String, description: String, displayName: String) {

        val values = ContentValues()
        values.put(MediaStore.Images.ImageColumns.TITLE, title)
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName)
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description)
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg")
        values.put(MediaStore.Images.ImageColumns.LATITUDE, pictureInformation.getLatitude())
        values.put(MediaStore.Images.ImageColumns.LONGITUDE, pictureInformation.getLongitude())

        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, pictureInformation.getCaptureDateTime())

        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, pictureInformation.getCaptureDateTime()!! / 1000L)
        // MediaStore's DATE_ADDED and DATE_MODIFIED are in seconds, so the capture time in millis
        // is divided by 1000. For example, 1,500,000,123,456 ms becomes 1,500,000,123.
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, pictureInformation.getCaptureDateTime()!! / 1000L)

        val imageFile = File(imagePath)
        val parent = imageFile.parentFile

        // The bucket id is the hash of the lowercased parent path, so files in the same folder
        // share one bucket.
        val bucketName = parent.toString().toLowerCase()

        val bucketDisplayName = parent.name.toLowerCase()
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucketName.hashCode())
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucketDisplayName)

        values.put(MediaStore.Images.ImageColumns.SIZE, imageFile.length())

        values.put(MediaStore.Images.ImageColumns.DATA, imagePath)

        // The row points at the existing file through DATA. No image bytes are written through the
        // resolver.
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

    /**
     * With a null location, only the status icon changes to searching, and the last coordinates
     * stay on screen.
     */
    override fun onLocationChange(location: Location?) {
        gpsSta.setImageResource(if (location != null) R.drawable.location_found else R.drawable.location_searching)
        if (location != null) {
            updateUI(location)
        }
    }

    /**
     * Switch toggle flash
     */
    private fun toggleFlash() {
        // Flips between flash on and off. The icon and the live camera configuration are updated
        // in the same call.
        if (!flash) {
            flash = true
            configuration = configuration.copy(on())
        } else {
            flash = false
            configuration = configuration.copy(off())
        }
        btnFlash.setImageResource(if (flash) R.drawable.ic_flash_white_36dp else R.drawable.flash_selector)
        fotoapparat.updateConfiguration(configuration)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Returning from location settings re-checks everything, so the camera starts if location
     * services were turned on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_LOCATION_SERVICE) {
            methodRequiresTwoPermission()
        }
    }

    /**
     * The check runs on every start because onStop stops the camera and location updates.
     */
    override fun onStart() {
        super.onStart()
        methodRequiresTwoPermission()
    }

    /**
     * Stops the camera and location updates while the screen is not visible. onStart restarts
     * them.
     */
    override fun onStop() {
        super.onStop()
        fotoapparat.stop()
        locationService.stop()
    }

    /**
     * The merge is cancelled before the temp files are deleted. A cancelled AsyncTask does not run
     * onPostExecute, so onSuccess will not touch the deleted files.
     */
    override fun onDestroy() {
        mergeImageAsyncTask?.cancel(true)
        backPicture.delete()
        frontPicture.delete()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_INFORMATION = "extra-information"

        /**
         * Separate request codes tell the permission request apart from the return from location
         * settings.
         */
        private const val RC_CAMERA_AND_LOCATION = 1245

        private const val RC_LOCATION_SERVICE = 1345
    }

    /**
     * AsyncTask use for merging 2 images together and return output file
     *
     * @doInBackground - process image merging
     * @onPostExecute - return result as File object
     */
    private class MergeImageAsyncTask(
            val onSuccess: (File?) -> Unit,
            val onError: (Exception) -> Unit
    ) : AsyncTask<MergeBitmap, Void, File?>() {
        /**
         * Set on the worker thread when process() throws, and read in onPostExecute on the main
         * thread.
         */
        private var failed = false

        /**
         * Only the first MergeBitmap passed in is processed. A null first element gives a null
         * result.
         */
        override fun doInBackground(vararg params: MergeBitmap?): File? {
            var result: File? = null
            try {
                // On an exception, onError reports it and onPostExecute skips onSuccess.
                result = params.first()?.process()
            } catch (e: Exception) {
                failed = true
                onError(e)
            }
            return result
        }

        /**
         * A null result still reaches onSuccess when nothing threw, and the caller treats it as a
         * save failure.
         */
        override fun onPostExecute(result: File?) {
            if (!failed) onSuccess(result)
        }
    }
}
