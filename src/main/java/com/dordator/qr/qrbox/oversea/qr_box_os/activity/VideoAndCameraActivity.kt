/*
 * Opens a step page, then captures a video or photo, uploads it to an ownCloud server and records
 * it through the REST API before offering it for sharing. onCreate reads the type and opens the
 * step page, and its result starts capture through CameraService. The CameraService callback hands
 * the file path to onPreviewResult, which shows a preview and starts AsyncUploadFile. On success
 * the remote URL goes to uploadData. Only a successful insert sets uploaded, which updateUI turns
 * into a visible share view. path and uploaded are the state passed along this chain.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.content.Intent
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ShareCompat
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.Toast
import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox
import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.model.SimpleResponse
import com.dordator.qr.qrbox.oversea.qr_box_os.services.CameraService
import com.owncloud.android.lib.common.OwnCloudClient
import com.owncloud.android.lib.common.network.OnDatatransferProgressListener
import com.owncloud.android.lib.common.operations.RemoteOperationResult
import com.owncloud.android.lib.resources.files.UploadRemoteFileOperation
import com.squareup.picasso.Picasso
import java.io.File
import kotlinx.android.synthetic.main.activity_video_and_camera.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideoAndCameraActivity : AbstractActivity() {

    companion object {

        const val EXTRA_TYPE = "extra-type"
        const val TYPE_VIDEO = 1
        const val TYPE_CAMERA = 2
        const val REQUEST_STEP = 321

        const val VIDEO_BASE_PATH = "https://files.example/remote.php/webdav/QR_OS/"

    }

    /**
     * Assigned in onCreate before the step page opens, so onActivityResult can always use it.
     */
    private lateinit var cameraService: CameraService


    /**
     * TYPE_VIDEO or TYPE_CAMERA, read once in onCreate; it picks both the step page URL and the
     * capture mode.
     */
    private var type = TYPE_VIDEO
    /**
     * Local path of the latest capture, null until the camera callback fires; sharing and
     * uploading do nothing while it is null.
     */
    private var path: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_and_camera)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Video And Camera"

        type = intent.getIntExtra(EXTRA_TYPE, TYPE_VIDEO)

        cameraService = CameraService(this, lifecycle) {
            onPreviewResult(it)
        }

        buttonShare.setOnClickListener {
            openShareDialog()
        }

        // Here uploaded is false, so the share view starts invisible.
        updateUI()

        openGuide()

    }


    /**
     * Set only from the insert response in uploadData.
     */
    private var uploaded = false

    private fun updateUI() {
        // The share view appears only after the insert request gets a successful reply. INVISIBLE
        // keeps its layout space meanwhile.
        shareView.visibility = if (uploaded) View.VISIBLE else View.INVISIBLE
        path?.let {
            playButton.visibility = if (it.endsWith("mp4") && uploaded) View.GONE else View.GONE
        }
    }

    private fun openShareDialog() {
        path?.let {
            if (it.endsWith("mp4")) {
                val fileWithinMyDir = File(it)
                val contentUri = FileProvider.getUriForFile(this, "com.dordator.qr.qrbox.oversea.qr_box_os.provider", fileWithinMyDir)
                val builder = ShareCompat.IntentBuilder.from(this)
                val title = "Already Send !"
                val intent = builder
                        .setChooserTitle(title)
                        .addStream(contentUri)
                        .setType("video/mp4")
                        .setSubject("QR Box")
                        .setText("QR Box")
                        .createChooserIntent()
                this.startActivity(intent)

            } else {
                val fileWithinMyDir = File(it)
                val contentUri = FileProvider.getUriForFile(this, "com.dordator.qr.qrbox.oversea.qr_box_os.provider", fileWithinMyDir)
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "image/*"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "QR OS")
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                val title = "Already Send !"
                startActivity(Intent.createChooser(shareIntent, title))
            }
        }
    }

    //region Upload Cloud
    private fun upload() {
        // Shows the progress view, then uploads in the background; onSuccess hides the bar and
        // passes the remote URL to uploadData.
        path?.let {
            progressView.visibility = View.VISIBLE
            val async = AsyncUploadFile(File(it), ownCloudClient,
                    onSuccess = {
                        progressBar.post {
                            progressBar.visibility = View.GONE
                            uploadData(it)
                        }
                    },
                    onProgress = {
                        updateProgress(it)
                    },
                    onFailure = {
                        uploadFailed()
                    })
            async.execute()
        }
    }

    private fun uploadFailed() {
        progressView.visibility = View.GONE
        Toast.makeText(this, "Upload failed", Toast.LENGTH_SHORT).show()
    }


    /**
     * Posting lets progress arrive from any thread while the bar itself is changed on the main
     * thread.
     */
    private fun updateProgress(progress: Int) {
        progressBar.post {
            progressBar.progress = progress
        }
    }

    /**
     * Uploads one file into the QR_OS folder of the given client and reports progress, the
     * resulting URL or failure through the three callbacks.
     */
    private class AsyncUploadFile(val file: File,
                                  val ownCloudClient: OwnCloudClient,
                                  val onSuccess: (String) -> Unit,
                                  val onProgress: (Int) -> Unit,
                                  val onFailure: () -> Unit)
        : AsyncTask<Void, Void, RemoteOperationResult<Any>>(), OnDatatransferProgressListener {

        override fun onTransferProgress(progressRate: Long, totalTransferredSoFar: Long, totalToTransfer: Long, fileAbsoluteName: String?) {
            // For example, 512 of 2048 bytes gives 512/2048*100 = 25. If totalToTransfer is zero,
            // the float division yields NaN or infinity, which toInt turns into 0 or
            // Int.MAX_VALUE.
            val percent = (totalTransferredSoFar.toFloat() / totalToTransfer * 100).toInt()
            onProgress(percent)
        }

        override fun doInBackground(vararg params: Void?): RemoteOperationResult<Any> {
            // lastModified is in milliseconds, so 1500000000123 becomes 1500000000 seconds for the
            // remote timestamp.
            val timeStampInSec = file.lastModified() / 1000
            val operation = UploadRemoteFileOperation(file.absolutePath,
                    "QR_OS/${file.name}",
                    if (file.extension == "mp4") "video/mp4" else "image/jpeg", null,
                    timeStampInSec.toString())
            operation.addDatatransferProgressListener(this)
            return operation.execute(ownCloudClient)
        }

        override fun onPostExecute(result: RemoteOperationResult<Any>?) {
            // A null or unsuccessful result reports failure and skips building the URL.
            if (result == null || !result.isSuccess) {
                onFailure.invoke()
                return
            }
            // The URL is the client's server plus the same remote path used in doInBackground.
            val path = "${ownCloudClient.baseUri}/remote.php/webdav/QR_OS/${file.name}"
            onSuccess.invoke(path)
        }

    }
    //endregion

    //region REST Api
    private var uploadCall: Call<SimpleResponse>? = null

    fun uploadData(path: String) {
        // The record type is "2" for a URL ending in mp4 and "1" otherwise, in line with the video
        // or image MIME type chosen for the upload.
        val type = if (path.endsWith("mp4")) "2" else "1"

        // A previous insert still in flight is cancelled, so only the newest reply updates the
        // screen.
        uploadCall?.apply {
            cancel()
        }
        uploadCall = apiClient.insertRecord(path,
                QRBox.getInstance().user.USERID,
                cameraService.startLocation!!.latitude.toString(),
                cameraService.startLocation!!.longitude.toString(),
                type)
        uploadCall?.enqueue(object : Callback<SimpleResponse> {
            override fun onResponse(call: Call<SimpleResponse>, response: Response<SimpleResponse>) {
                // onResponse fires for any HTTP status, so only a successful one marks the file as
                // uploaded and reveals sharing.
                uploaded = response.isSuccessful
                progressView.visibility = View.GONE
                updateUI()
                Toast.makeText(this@VideoAndCameraActivity, if (uploaded) "Uploaded" else "Upload failed", Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(call: Call<SimpleResponse>, t: Throwable) {
                // An insert cancelled for a newer one leaves the progress and the message to it.
                if (!call.isCanceled) uploadFailed()
            }

        })
    }
    //endregion "REST Api"

    private fun onPreviewResult(path: String) {
        // Stored before posting, so updateUI, upload and sharing all work on this path.
        this.path = path
        val file = File(path)
        // Runs on the main thread. A video gets a MINI_KIND thumbnail, any other file is loaded by
        // Picasso, and the upload starts only after the preview is set.
        imageView.post {
            if (file.extension == "mp4") {
                val bitmap = ThumbnailUtils.createVideoThumbnail(path,
                        MediaStore.Video.Thumbnails.MINI_KIND)
                imageView.setImageBitmap(bitmap)
            } else {
                Picasso.with(this).load(file).into(imageView)
            }
            upload()
        }
    }

    private fun openGuide() {
        // An unknown type gets an empty URL; the known types fall back to a fixed value when the
        // user has no URL stored.
        val url = when (type) {
            TYPE_VIDEO -> QRBox.getInstance().user.stepVideo_URL ?: "a"
            TYPE_CAMERA -> QRBox.getInstance().user.stepCamera_URL ?: "a"
            else -> ""
        }
        startActivityForResult(CampaignActivity.create(this, url), REQUEST_STEP)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Whatever result code the step page returns, capture starts for the chosen type; any
        // other type starts nothing.
        if (requestCode == REQUEST_STEP) {
            when (type) {
                TYPE_VIDEO -> cameraService.startRecordVideo()
                TYPE_CAMERA -> cameraService.startCameraCapture()
            }
            return
        }
        // Other results go to CameraService, and when it reports false the activity closes as if
        // back were pressed.
        if (!cameraService.onActivityResult(requestCode, resultCode, data)) {
            onBackPressed()
        }


    }

}
