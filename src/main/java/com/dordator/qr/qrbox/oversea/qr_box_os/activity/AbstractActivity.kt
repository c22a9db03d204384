/*
 * Base activity that localizes and ViewPump-wraps its context, offers a lazily built progress
 * dialog, looks up the API and ownCloud clients from the service locator, and turns the toolbar up
 * arrow into a back press. Subclasses inherit all of this by extending it.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.content.Context
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.api.ApiClient
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator
import com.dordator.qr.qrbox.oversea.qr_box_os.util.LocaleUtils
import com.owncloud.android.lib.common.OwnCloudClient

import io.github.inflationx.viewpump.ViewPumpContextWrapper

open class AbstractActivity : AppCompatActivity() {
    /**
     * Built on first access from this activity; setCancelable(false) means the back button cannot
     * dismiss it, so callers must hide it themselves.
     */
    protected val progressDialog: AlertDialog by lazy {
        AlertDialog.Builder(this).apply {
            setMessage("Processing...")
            setCancelable(false)
        }.create()
    }

    /**
     * A getter, not a stored field, so every access asks the service locator again.
     */
    protected val apiClient: ApiClient
        get() = ServiceLocator.getInstance().getService(ApiClient::class.java)

    protected val ownCloudClient: OwnCloudClient
        get() = ServiceLocator.getInstance().getService(OwnCloudClient::class.java)

    /**
     * The locale is applied before ViewPump wraps the context, so views inflated later see the
     * localized resources.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleUtils.setLocale(newBase, QRBox.getInstance().getLocale(newBase))))
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            when (item.itemId) {
                // The up arrow acts like the system back button, and returning true marks the
                // event handled.
                android.R.id.home -> {
                    onBackPressed()
                    return true
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
