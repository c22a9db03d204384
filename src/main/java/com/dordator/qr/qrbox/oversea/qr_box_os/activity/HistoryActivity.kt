package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.os.Bundle

import com.dordator.qr.qrbox.oversea.qr_box_os.fragment.HistoryFragment

/**
 * One day's history of one group: hosts HistoryFragment, which reads the extras "date"
 * (Serializable Date) and "group-id"; the extra "group" (the group's title) is the screen title.
 */
class HistoryActivity : AbstractActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = intent.getStringExtra(EXTRA_GROUP)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, HistoryFragment())
                    .commit()
        }
    }

    companion object {
        private const val EXTRA_GROUP = "group"
    }
}
