/*
 * Runs the settings screen. It shows the app version and a language spinner built from a fixed
 * list, with the current locale preselected, and the save button applies the chosen locale and
 * returns RESULT_OK. Logout and withdrawal both unsubscribe the user's Firebase topics according
 * to account type, then call QRBox logout. Logout also deletes the Firebase instance ID on a
 * background task before finishing. The withdrawal request is kept in withdrawCall so that
 * onDestroy can cancel it.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.app.Activity
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox
import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.http.MainThreadCallback
import com.dordator.qr.qrbox.oversea.qr_box_os.model.SimpleResponse
import com.dordator.qr.qrbox.oversea.qr_box_os.util.LocaleUtils
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import retrofit2.Call
import java.io.IOException
import java.util.Locale

class SettingActivity: AbstractActivity() {

    /**
     * The spinner's ArrayAdapter renders items with toString, so the list shows name. Every entry
     * passes "" for country, never the null default.
     */
    private inner class LocaleUI(val language: String, val country: String? = null, val name: String) {
        override fun toString(): String { return name }
    }

    /**
     * Assigned in onCreate before the spinner uses it.
     */
    private lateinit var arrayAdapter: ArrayAdapter<LocaleUI>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_setting)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.setting_text_header)
        findViewById<View>(R.id.btnLogout).setOnClickListener(OnLogoutClickListener())

        val versionView = findViewById<TextView>(R.id.versionView)

        // If NameNotFoundException is thrown, it is swallowed and versionView keeps whatever text
        // the layout gives it.
        try {

            val versionName = packageManager.getPackageInfo(packageName, 0).versionName
            val versionCode = packageManager.getPackageInfo(packageName, 0).versionCode
            versionView.text = getString(R.string.setting_version_placeholder, versionName, versionCode.toString())
        }
        catch (e: PackageManager.NameNotFoundException) {
        }

        // setup language lists
        val locale = QRBox.getInstance().getLocale(this)
        // Preselection compares against locale.country, and Locale reports an empty string when
        // there is no country. So "en" with "" matches a plain en locale but not en_US. The TW and
        // CN entries match zh_TW and zh_CN.
        val languages = arrayListOf(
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

        arrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        arrayAdapter.addAll(languages)

        val languageSpinner = findViewById<Spinner>(R.id.sp_language)
        languageSpinner.adapter = arrayAdapter
        // If no entry matches, find returns null and indexOf(null) gives -1, so the spinner keeps
        // its default first position.
        val selectedIndex = languages.indexOf(languages.find { it.language == locale.language && it.country == locale.country })
        if (selectedIndex != -1) {
            languageSpinner.setSelection(selectedIndex)
        }

        try {
            initTab()
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }

        // The withdraw button and its divider are shown only when the user's countryId equals 85;
        // otherwise they are GONE and take no space.
        findViewById<TextView>(R.id.withDrawButton).visibility = if (QRBox.getInstance().user.countryId == 85) View.VISIBLE else View.GONE
        findViewById<View>(R.id.withDrawLine).visibility = if (QRBox.getInstance().user.countryId == 85) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.withDrawButton).setOnClickListener{ openWithDraw() }

    }
    /**
     * Asks for confirmation first; withdrawAccount runs only from the positive button, before the
     * dialog is dismissed.
     */
    private fun openWithDraw(){
        AlertDialog.Builder(this).setMessage(getString(R.string.withdraw_message)).setPositiveButton(R.string.common_ok) { dialog, _ ->
            withdrawAccount()
            dialog.dismiss() }.setNegativeButton(R.string.text_logout_confirm_no) { dialog, _ -> dialog.dismiss() }.show()
    }

    private fun withdrawAccount(){
        // The call is stored so onDestroy can cancel it if the activity goes away mid-request.
        // Only onSuccess is overridden here.
        withdrawCall = apiClient.withdrawalAccount(QRBox.getInstance().user.USERID)
        withdrawCall?.enqueue(object: MainThreadCallback<SimpleResponse>(this){
            override fun onSuccess(result: SimpleResponse) {
                Toast.makeText(this@SettingActivity, getString(R.string.withdraw_success), Toast.LENGTH_LONG).show()
                val user = QRBox.getInstance().user
                // Topic names join countryId with the user's ids. For example, countryId 85 and
                // USERID 42 on an END account unsubscribes "85-user-all" and "85-userId-42".
                // Account types other than END and TRD unsubscribe nothing.
                if (user.accountType == "END") {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic((user.countryId.toString()) + "-user-all")
                    FirebaseMessaging.getInstance().unsubscribeFromTopic((user.countryId.toString()) + "-userId-" +user.USERID)
                } else if (user.accountType == "TRD") {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic((user.countryId.toString()) + "-all")
                    FirebaseMessaging.getInstance().unsubscribeFromTopic((user.countryId.toString()) + "-channel-" +user.CHANNEL_ID)
                    FirebaseMessaging.getInstance().unsubscribeFromTopic((user.countryId.toString()) + "-shop-" +user.COMPANY_ID)
                    FirebaseMessaging.getInstance().unsubscribeFromTopic((user.countryId.toString()) + "-userId-" +user.USERID)
                }
                // Unlike logout(), this path does not delete the instance ID and finishes right
                // away.
                QRBox.getInstance().logout()
                finish()
            }

        })
    }

    internal inner class OnLogoutClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            // The positive button calls logout(); the negative button just closes the dialog.
            MaterialDialog.Builder(this@SettingActivity)
                    .title(R.string.confirm_exit_head)
                    .content(R.string.confirm_exit_desc)
                    .positiveText(R.string.text_logout_confirm_yes)
                    .onPositive { _, _ -> logout() }
                    .negativeText(R.string.text_logout_confirm_no)
                    .show()
        }
    }

    /**
     * Any exception while setting up the custom bar is logged here, and onCreate also wraps the
     * call, so a failure leaves the screen usable.
     */
    fun initTab() {
        try {
            val tab = layoutInflater.inflate(R.layout.custom_actionbar, null)
            val tabName = tab.findViewById<TextView>(R.id.txt_tab_name)
            tabName.setText(R.string.setting_text_header)

            val tabBack = tab.findViewById<View>(R.id.btnBackBar)

            tabBack.setOnClickListener { finish() }

            val parent = tab.parent as Toolbar
            parent.setContentInsetsAbsolute(0, 0)

        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }

    }

    /**
     * The locale is read from the spinner only when the user confirms, so a selection changed
     * while the dialog is open is not picked up.
     */
    fun btnSaveClicked(v: View) {

        try {
            MaterialDialog.Builder(this)
                    .title(R.string.setting_save_head)
                    .content(R.string.setting_save_desc)
                    .positiveText(R.string.text_logout_confirm_yes)
                    .onPositive { _, _ ->
                        val language = (findViewById<Spinner>(R.id.sp_language).selectedItem as LocaleUI).language
                        val country = (findViewById<Spinner>(R.id.sp_language).selectedItem as LocaleUI).country
                        // An empty country gives a language-only locale. For example, choosing
                        // 繁體中文 gives Locale("zh", "TW").
                        val locale = Locale(language, country)
                        QRBox.getInstance().setLocale(locale)
                        LocaleUtils.setLocale(this@SettingActivity, locale)
                        // RESULT_OK tells the caller that the language was changed.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    .negativeText(R.string.text_logout_confirm_no)
                    .show()
        } catch (e: Exception) {
            Log.e(TAG, "btnSaveClicked : $e")
        }
    }


    /**
     * deleteInstanceId is a blocking call, so it runs off the main thread. onPostExecute then
     * finishes the activity on the UI thread.
     */
    private inner class DeleteTokenTask : AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg params: Void): Void? {

            try {
                FirebaseInstanceId.getInstance().deleteInstanceId()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // Returning null still triggers onPostExecute, so the activity finishes even when
            // deletion threw an IOException.
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            finish()
        }
    }

    internal fun logout() {
        // The user is read before QRBox logout runs, so the topic names use the ids of the account
        // being logged out.
        val user = QRBox.getInstance().user
        if (user.accountType == "END") {
            FirebaseMessaging.getInstance().unsubscribeFromTopic((user.countryId.toString()) + "-user-all")
            FirebaseMessaging.getInstance().unsubscribeFromTopic((user.countryId.toString()) + "-userId-" +user.USERID)
        } else if (user.accountType == "TRD") {
            FirebaseMessaging.getInstance().unsubscribeFromTopic((user.countryId.toString()) + "-all")
            FirebaseMessaging.getInstance().unsubscribeFromTopic((user.countryId.toString()) + "-channel-" +user.CHANNEL_ID)
            FirebaseMessaging.getInstance().unsubscribeFromTopic((user.countryId.toString()) + "-shop-" +user.COMPANY_ID)
            FirebaseMessaging.getInstance().unsubscribeFromTopic((user.countryId.toString()) + "-userId-" +user.USERID)
        }

        QRBox.getInstance().logout()
        // Finishing is left to DeleteTokenTask, so the screen stays open until the token deletion
        // attempt ends.
        DeleteTokenTask().execute()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Home finishes the activity but still falls through to super, so the return value comes
        // from the base implementation.
        if (item != null && item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Cancelling here keeps onSuccess from running toasts, logout and finish on a destroyed
        // activity.
        withdrawCall?.cancel()
        super.onDestroy()
    }

    /**
     * Stays null until withdrawAccount starts a request, which is why every use is a safe call.
     */
    private var withdrawCall: Call<SimpleResponse>? = null

    companion object {
        private val TAG = SettingActivity::class.java.simpleName
    }
}
