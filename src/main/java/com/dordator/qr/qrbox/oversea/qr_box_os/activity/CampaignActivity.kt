/*
 * Shows one campaign image. The create method builds an intent carrying the image URL, and
 * onCreate loads that URL into imageView with Picasso. The close button finishes the activity.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_campaign.*

class CampaignActivity : AbstractActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_campaign)

        closeButton.setOnClickListener {
            finish()
        }

        // Reads the URL stored by create, so start this activity through create to make sure the
        // extra is set.
        Picasso.with(this)
                .load(intent.getStringExtra(EXTRA_URL))
                .into(imageView)
    }

    companion object {
        private const val EXTRA_URL = "extra-url"

        fun create(context: Context, url: String): Intent {
            return Intent(context, CampaignActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
            }
        }
    }
}
