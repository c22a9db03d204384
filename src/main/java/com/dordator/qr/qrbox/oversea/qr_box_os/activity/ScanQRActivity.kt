package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.os.Bundle

import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.fragment.ScannerFragment

/**
 * The scan screen of the main menu: hosts ScannerFragment, which closes it when done.
 */
class ScanQRActivity : AbstractActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.main_scan_qr)

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, ScannerFragment())
                    .commit()
        }
    }
}
