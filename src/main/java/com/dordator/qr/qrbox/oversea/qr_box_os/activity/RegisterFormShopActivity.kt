/*
 * Lets a shop that is listed as a company either request a password reset for its existing account
 * or create one by joining a campaign. onCreate reads the Company from the launch intent, starts
 * location updates, wires both buttons, builds the action bar and shows the name and address. It
 * then fetches the company detail, whose hasAccount() decides which of the two layouts is shown.
 * Joining validates the form and builds a user string that carries the current location. That
 * string is sent over SOAP in an AsyncTask, and the returned flag chooses between a success dialog
 * and an error dialog. On success the credentials go back to the caller in the result intent, and
 * onDestroy cancels all pending work.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.dordator.qr.qrbox.oversea.qr_box_os.MyContext
import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox
import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.http.MainThreadCallback
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.location.LocationService
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Companies
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Company
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Result
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_User
import com.dordator.qr.qrbox.oversea.qr_box_os.model.SimpleResponse

import kotlinx.android.synthetic.main.activity_shop_form_register.*

import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapPrimitive
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

import retrofit2.Call

class RegisterFormShopActivity : AbstractActivity(), LocationService.OnReceiveUpdateLocation {

    companion object {

        private const val EXTRA_COMPANY = "extra-company"

        /**
         * onCreate reads the company back under the same key, so launching this screen without
         * this helper leaves company unset and the first access throws.
         */
        fun create(context: Context, company: Company): Intent {
            val intent = Intent(context, RegisterFormShopActivity::class.java)
            intent.putExtra(EXTRA_COMPANY, company)
            return intent
        }

    }

    private lateinit var company: Company
    /**
     * Stays null until fetchData succeeds, and updateUI only toggles the account layouts once it
     * holds a value.
     */
    private var companyDetail: Company? = null
    /**
     * This field, forgotPasswordCall and joinCampaignTask are kept so that a repeated action
     * cancels the earlier request and onDestroy can cancel whatever is still running.
     */
    private var companyCall: Call<Companies>? = null
    private var forgotPasswordCall: Call<SimpleResponse>? = null
    private var joinCampaignTask: JoinCampaignAsyncTask? = null

    private lateinit var locationService: LocationService
    /**
     * Holds the latest fix from locationService and may stay null, in which case createJString
     * falls back to the app-wide last location.
     */
    private var location: Location? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before updateUI and fetchData, because both read company.
        company = intent.getParcelableExtra(EXTRA_COMPANY)

        setContentView(R.layout.activity_shop_form_register)

        // The activity serves as both context and listener, so fixes arrive in onLocationUpdate
        // until onDestroy stops the service.
        locationService = LocationService(this, this)
        locationService.start()

        forgotPasswordView.setOnClickListener { forgotPassword() }
        joinCampaignButton.setOnClickListener { joinCampaign() }
        initTab()
        // On this first pass only the name and address are filled, because companyDetail is still
        // null; fetchData calls updateUI again when the detail arrives.
        updateUI()
        fetchData()
    }

    override fun onLocationUpdate(location: Location?) {
        this.location = location
    }

    private fun fetchData() {
        // Cancelling the earlier request means only the latest response can set companyDetail.
        companyCall?.cancel()
        // A missing companyID is sent as 0.
        val call = apiClient.getCompaniesById(company.companyID ?: 0)
        companyCall = call
        call?.enqueue(object : MainThreadCallback<Companies>(this) {
            override fun onSuccess(result: Companies?) {
                // Only the first company is used; a null or empty result leaves companyDetail
                // null, so both layouts keep their current visibility.
                companyDetail = result?.firstOrNull()
                updateUI()
            }
        })
    }

    private fun updateUI() {
        companyNameTextView.text = company.companyName
        addressTextView.text = company.address

        companyDetail?.let { companyDetail ->
            existingAccountLayout.visibility = if (companyDetail.hasAccount()) View.VISIBLE else View.GONE
            noAccountLayout.visibility = if (companyDetail.hasAccount()) View.GONE else View.VISIBLE
            // A null username leaves the existing text unchanged.
            companyDetail.username?.let {
                existingUserTextView.text = it
            }
        }
    }

    private fun forgotPassword() {
        // The dialog is shown before the request starts and is dismissed in both onSuccess and
        // onApiError.
        progressDialog.show()
        forgotPasswordCall?.cancel()

        val call = apiClient.forgotPasswordCompany(company.companyID ?: 0)
        forgotPasswordCall = call
        call?.enqueue(object : MainThreadCallback<SimpleResponse>(this) {
            override fun onSuccess(result: SimpleResponse?) {

                progressDialog.dismiss()

                // A null result shows no toast but still closes the screen with RESULT_OK,
                // whatever message was returned.
                result?.let {
                    Toast.makeText(this@RegisterFormShopActivity, it.message, Toast.LENGTH_LONG).show()
                }

                setResult(RESULT_OK)
                finish()
            }

            override fun onApiError() {
                progressDialog.dismiss()
            }
        })
    }

    private fun createJString(): String {
        // The app-wide last location is used only when no update has arrived; if that is also
        // null, both coordinates become 0.0.
        if (location == null) {
            location = QRBox.getInstance().lastLocation
        }

        val objectUser = Object_User()
        // The email text is used as both EMAIL and USERNAME.
        objectUser.EMAIL = emailEditText.text.toString()
        objectUser.USERNAME = emailEditText.text.toString()
        objectUser.PASSWORD = passwordEditText.text.toString()
        objectUser.LATITUDE = location?.latitude ?: 0.0
        objectUser.LONGITUDE = location?.longitude ?: 0.0
        objectUser.COMPANYID = (company.companyID ?: 0).toString()
        objectUser.AccountType = "TRD"
        objectUser.ACCOUNT_TYPE = "TRD"
        // Whatever Object_User.toString() produces becomes the JString property sent by
        // JoinCampaignAsyncTask.
        return objectUser.toString()
    }

    /**
     * The checks run in order and stop at the first failure with a toast: email present, email
     * format, password present, password length, confirmation length, then match. For example, a
     * password of "abc" fails the length check because 3 is below 4, before the match is checked.
     */
    private fun validate(): Boolean {
        if (emailEditText.text.isEmpty()) {
            Toast.makeText(this, getString(R.string.please_fill_email), Toast.LENGTH_SHORT).show()
            return false
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.text.toString()).matches()) {
            Toast.makeText(this, getString(R.string.worng_email_format), Toast.LENGTH_SHORT).show()
            return false
        } else if (passwordEditText.text.isEmpty()) {
            Toast.makeText(this, getString(R.string.please_fill_password), Toast.LENGTH_SHORT).show()
            return false
        } else if (4 > passwordEditText.text.length || 12 < passwordEditText.text.length) {
            Toast.makeText(this, R.string.register_txtPassword_text, Toast.LENGTH_SHORT).show()
            return false
        } else if (4 > rePasswordEditText.text.length || 12 < rePasswordEditText.text.length) {
            Toast.makeText(this, R.string.register_txtRePassword_text, Toast.LENGTH_SHORT).show()
            return false
        } else if (passwordEditText.text.toString() != rePasswordEditText.text.toString()) {
            Toast.makeText(this, R.string.register_password_not_match, Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    private fun joinCampaign() {
        // Validation runs before the progress dialog appears, so invalid input never shows the
        // dialog.
        if (!validate()) return

        progressDialog.show()

        // A task cancelled here does not run onPostExecute, so only the newest submission can call
        // the success or error lambda.
        joinCampaignTask?.cancel(true)
        joinCampaignTask = JoinCampaignAsyncTask(
                createJString(),
                {
                    progressDialog.dismiss()
                    // The email and password are read again when the task finishes, so any edits
                    // made while it ran appear in the dialog and in the result.
                    showSuccessDialog(emailEditText.text.toString(), passwordEditText.text.toString())
                },
                {
                    progressDialog.dismiss()
                    MaterialDialog.Builder(this)
                            .title(R.string.register_text_error_head)
                            .content(R.string.register_text_error_desc)
                            .positiveText(R.string.register_text_error_ok)
                            .show()

                }
        )
        joinCampaignTask?.execute()
    }

    private fun initTab() {
        try {
            // The !! throws if there is no support action bar, and the catch below only logs it.
            val actionBar = supportActionBar!!

            val mInflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val mCustomView: View = mInflater.inflate(R.layout.custom_actionbar, null)
            actionBar.setCustomView(mCustomView,
                    ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT))
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

            val vi: LayoutInflater = layoutInflater
            val v = vi.inflate(R.layout.custom_actionbar, null)
            val titleView = v.findViewById<TextView>(R.id.txt_tab_name)
            titleView.setText(R.string.register_title_text)

            // Back finishes the screen without calling setResult.
            v.findViewById<View>(R.id.btnBackBar).setOnClickListener {
                finish()
            }

            val imgBackBar = v.findViewById<View>(R.id.btnBackBar)
            imgBackBar.visibility = View.VISIBLE
            actionBar.setCustomView(v, ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT))
            actionBar.setDisplayShowCustomEnabled(true)

            // drop the toolbar's content insets so the custom view spans its full width
            val parent = v.parent as Toolbar
            parent.setContentInsetsAbsolute(0, 0)
        } catch (ex: Exception) {
            // Any failure while building the bar is only logged, and the screen carries on without
            // the custom title.
            Log.e("INITTAB", ex.toString())
        }
    }

    private fun showSuccessDialog(username: String, password: String) {
        // Because the dialog is not cancelable, back and outside taps are ignored, and only the
        // button dismisses it, which triggers the listener below.
        AlertDialog.Builder(this)
                .setTitle(R.string.register_success_head_pop)
                .setMessage(getString(R.string.register_success_body_pop, username, password))
                .setPositiveButton(R.string.scan_success_popup_accept) { dialog, _ ->
                    dialog.dismiss()
                }
                .setCancelable(false)
                .setOnDismissListener {
                    // The credentials go back under the keys USERNAME and PASSWORD together with
                    // RESULT_OK.
                    val intent = Intent().apply {
                        putExtra("USERNAME", username)
                        putExtra("PASSWORD", password)
                    }
                    setResult(RESULT_OK, intent)
                    finish()
                }
                .show()
    }

    /**
     * A nested class declared without inner has no implicit activity reference; it reaches the
     * activity only through the two lambdas.
     */
    private class JoinCampaignAsyncTask(private val jString: String,
                                        private val onSuccess: () -> Unit,
                                        private val onError: () -> Unit)
        : AsyncTask<Void, Void, String>() {
        /**
         * Runs on a background thread and returns the raw response text, or null on any failure.
         */
        override fun doInBackground(vararg params: Void?): String? {
            return sendJoinCampaign()
        }

        private fun sendJoinCampaign(): String? {
            val SOAP_ACTION = "QR_Code/VerifyAccountJoinCampaign"
            val SOAP_LINK = MyContext.getInstance().getString(R.string.soapUrl)
            val method = "VerifyAccountJoinCampaign"
            val nameSpace = "QR_Code"
            val request = SoapObject(nameSpace, method)

            request.addProperty("JString", jString)

            try {
                // A SOAP 1.1 envelope with dotNet set, so properties are encoded the way .NET
                // services expect.
                val envelope = SoapSerializationEnvelope(SoapSerializationEnvelope.VER11)
                envelope.dotNet = true
                envelope.setOutputSoapObject(request)
                val androidHttpTransport = HttpTransportSE(SOAP_LINK)
                androidHttpTransport.call(SOAP_ACTION, envelope)
                // If the response is not a primitive, this cast throws, and the exception is
                // caught below so null is returned.
                val response = envelope.response as SoapPrimitive
                return response.toString()
            } catch (ex: Exception) {
                Log.e("", "SaveNewUser : $ex")
                return null
            }
        }

        override fun onPostExecute(result: String?) {
            // The result is parsed by Object_Result.ParseStringToObject, and only a Result of "Y"
            // counts as success; any other value calls onError.
            if (Object_Result.ParseStringToObject(result).Result == "Y") {
                onSuccess()
            } else {
                onError()
            }
        }
    }

    override fun onDestroy() {
        // Stops location updates and cancels pending work so that no callback touches views after
        // destruction.
        locationService.stop()
        joinCampaignTask?.cancel(true)
        companyCall?.cancel()
        forgotPasswordCall?.cancel()
        super.onDestroy()
    }

}
