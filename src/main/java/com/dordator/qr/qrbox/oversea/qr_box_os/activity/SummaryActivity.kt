/*
 * The screen shows the up arrow and the redeem title. A new SummaryFragment is added only on first
 * creation; after the activity is recreated, the fragment manager restores the one already there.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.os.Bundle

import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.fragment.SummaryFragment

/**
 * The redeem summary of the main menu: hosts SummaryFragment.
 */
class SummaryActivity : AbstractActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.main_redeem)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, SummaryFragment.newInstance())
                    .commit()
        }
    }
}
