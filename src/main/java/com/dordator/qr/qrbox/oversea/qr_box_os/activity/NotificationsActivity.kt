package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.os.Bundle

import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.fragment.NotificationsFragment

/**
 * The notification list: hosts NotificationsFragment. Tapping a zoom notification there finishes
 * this screen with RESULT_OK, so the main menu starts the call.
 */
class NotificationsActivity : AbstractActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.main_notifications)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, NotificationsFragment())
                    .commit()
        }
    }
}
