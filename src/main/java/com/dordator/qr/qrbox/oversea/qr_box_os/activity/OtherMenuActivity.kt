/*
 * Shows the Others menu, from which the user opens the booking list, picks an app language, or
 * logs out after confirming. On logout it first unsubscribes from the Firebase Messaging topics
 * that match the user's account type, then calls QRBox logout and closes the screen. Picking a
 * language builds a Locale from the chosen LocaleUI entry, stores it on QRBox, applies it through
 * LocaleUtils and finishes with RESULT_OK.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.widget.LinearLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox
import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.util.LocaleUtils
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale

class OtherMenuActivity: AbstractActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_menu)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Others"

        findViewById<LinearLayout>(R.id.myBookingView).setOnClickListener {
            startActivity(Intent(this, MyBookingActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.languegeView).setOnClickListener {
            changeLanguage()
        }

        findViewById<LinearLayout>(R.id.logoutButton).setOnClickListener {
            MaterialDialog.Builder(this)
                    .title(R.string.confirm_exit_head)
                    .content(R.string.confirm_exit_desc)
                    .positiveText(R.string.text_logout_confirm_yes)
                    .onPositive { _,_ ->
                        val user = QRBox.getInstance().user
                        // The topics MainMenuActivity subscribed, built from the current user's
                        // ids. They must be read before logout() runs.
                        if (user.accountType == "END") {
                            // Topic names join the user's ids with fixed parts: countryId 5 and
                            // USERID 42 give "5-user-all" and "5-userId-42". Accounts that are
                            // neither END nor TRD unsubscribe from nothing.
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("${user.countryId}-user-all")
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("${user.countryId}-userId-${user.USERID}")
                        } else if (user.accountType == "TRD") {
                            // TRD accounts drop four topics: country-wide, channel, shop and their
                            // own user id.
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("${user.countryId}-all")
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("${user.countryId}-channel-${user.CHANNEL_ID}")
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("${user.countryId}-shop-${user.COMPANY_ID}")
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("${user.countryId}-userId-${user.USERID}")
                        }

                        // Runs only after the unsubscribe calls have been issued; finish then
                        // closes this menu.
                        QRBox.getInstance().logout()
                        finish()
                    }
                    .negativeText(R.string.text_logout_confirm_no)
                    .show()
        }
    }

    private fun changeLanguage() {
        // Country is empty for every entry except the two Chinese ones, so only those carry a
        // region, TW or CN.
        val list = arrayListOf(
                LocaleUI("en", "", "English (U.S.)"),
                LocaleUI("ko", "", "한국어 (Korean)"),
                LocaleUI(Locale.TRADITIONAL_CHINESE.language, "TW", "繁體中文 (Chinese Traditional)"),
                LocaleUI(Locale.SIMPLIFIED_CHINESE.language, "CN", "简体中文 (Chinese Simplified)"),
                LocaleUI("fr", "", "Français (French)"),
                LocaleUI("ar", "", "العربية (Arabic)"),
                LocaleUI("sr", "", "Srpski (Serbian)"),
                LocaleUI("ne", "", "नेपाली (Nepalese)"),
                LocaleUI("ru", "", "русский язык (Russian)"),
                LocaleUI("lt", "", "Lietuvių kalba (Lithuanian)")
        )

        // Labels are mapped in list order, so the clicked index i selects the matching LocaleUI.
        AlertDialog.Builder(this)
                .setItems(list.map { it.name }.toTypedArray()) { dialog, i ->
                    list[i].let {
                        // An empty country gives a language-only Locale, such as one for "fr"
                        // alone.
                        Locale(it.language, it.country).apply {
                            // The locale is stored on QRBox and applied to this activity before
                            // finishing; setResult passes RESULT_OK to an activity that started
                            // this one for a result.
                            QRBox.getInstance().locale = this
                            LocaleUtils.setLocale(this@OtherMenuActivity, this)
                            dialog.dismiss()
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                }
                .show()
    }

    /**
     * toString returns the display name, although the dialog builds its labels from name directly.
     */
    private inner class LocaleUI(val language: String, val country: String? = null, val name: String) {
        override fun toString(): String {
            return name
        }
    }
}
