/*
 * Sends a new shop name for the current user to the API, together with the QR count that the
 * launching intent carried, and closes once the server answers. The `create` factory puts the
 * count into the intent, and `saveShop` reads it back. At most one save request is kept in
 * `saveShopCall`; it is cancelled before a new submit and again in `onDestroy`.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox
import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.http.MainThreadCallback
import com.dordator.qr.qrbox.oversea.qr_box_os.model.SimpleResponse

import kotlinx.android.synthetic.main.activity_scan_qr_form.*

import retrofit2.Call

class ScanQRFormActivity : AbstractActivity() {

    companion object {
        private const val EXTRA_NUMBER_OF_QR = "extra-number-of-qr"

        /**
         * Launch this screen through this factory so the count extra is present; if the extra is
         * missing, `saveShop` falls back to 0 and sends "0".
         */
        fun create(context: Context, numberOfQR: Int): Intent {
            val intent = Intent(context, ScanQRFormActivity::class.java)
            intent.putExtra(EXTRA_NUMBER_OF_QR, numberOfQR)
            return intent
        }
    }

    private var saveShopCall: Call<SimpleResponse>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_qr_form)
        supportActionBar?.title = ""
        submitButton.setOnClickListener {
            saveShop()
        }
    }

    private fun saveShop() {
        val user = QRBox.getInstance().user
        // Cancels any earlier request that is still running, so repeated taps on submit leave only
        // the newest request pending.
        saveShopCall?.cancel()
        saveShopCall = apiClient.saveShopForUser(user.USERID, shopNameEditText.text.toString(),
                intent.getIntExtra(EXTRA_NUMBER_OF_QR, 0).toString())
        saveShopCall?.enqueue(object : MainThreadCallback<SimpleResponse>(this) {
            // The result is set and the screen finishes even when the body is null; only the toast
            // needs the body.
            override fun onSuccess(result: SimpleResponse?) {
                if (result != null) {
                    Toast.makeText(this@ScanQRFormActivity, result.message, Toast.LENGTH_SHORT).show()
                }
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }

    override fun onDestroy() {
        saveShopCall?.cancel()
        super.onDestroy()
    }

}
