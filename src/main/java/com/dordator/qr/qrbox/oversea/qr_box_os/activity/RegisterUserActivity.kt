/*
 * Collects details for a new end-user account, checks them, may route through a terms screen, then
 * submits them to a SOAP service and hands the credentials back to the caller. On create, the
 * activity starts location updates and fills the country spinner from a background SOAP call. It
 * also wires the account-type radio group and the country spinner so the shop-name field appears
 * only for organizations, and the government-code field only for organizations in Taiwan. Pressing
 * register runs validate, then a Retrofit terms lookup for the chosen country; registration
 * continues either directly or after TermAndConditionActivity returns RESULT_OK. A successful
 * registration shows a non-cancelable dialog, and closing it returns the username and password as
 * result extras.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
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
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.dordator.qr.qrbox.oversea.qr_box_os.MyContext
import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.http.MainThreadCallback
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.location.LocationService
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.TermAndConditions
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Country
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Countrys
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Result
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_User
import com.google.gson.Gson

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapPrimitive
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

import retrofit2.Call

/**
 * Registration form for a new end-user account.
 */
class RegisterUserActivity: AbstractActivity(), LocationService.OnReceiveUpdateLocation {
    /**
     * Latest fix from LocationService; it stays null until the first update, and createJString
     * then sends 0.0 for both coordinates.
     */
    private var location: Location? = null
    private lateinit var countryAdapter: ArrayAdapter<Country>
    /**
     * Kept so a repeat call to register can cancel the request already running, and so onDestroy
     * can cancel it.
     */
    private var registerTask: RegisterAsyncTask? = null
    private lateinit var locationService: LocationService
    /**
     * Held so a second press of register cancels the previous terms lookup before a new one is
     * enqueued.
     */
    private var conditionCall: Call<TermAndConditions>? = null
    /**
     * Country loading task, cancelled in onDestroy together with the registration task.
     */
    private var countryTask: AsyncTask<*, *, *>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register_user)

        // Location updates start at once so a position is likely available by the time the form is
        // submitted; they are stopped in onDestroy.
        locationService = LocationService(this, this).apply { start() }

        // Reads the spinner's current selection on every change, so the government-code field
        // follows the same organization-plus-Taiwan rule as onCountryClickListener; before the
        // list loads, that selection is the placeholder entry.
        findViewById<RadioGroup>(R.id.radioGroupView).setOnCheckedChangeListener { _, checkedId ->
            val country = findViewById<Spinner>(R.id.countrySpinner).selectedItem as Country

            // Shop name applies only to organization accounts; validate and createJString use the
            // same radio check.
            findViewById<EditText>(R.id.shopNameTextView).visibility = if (checkedId == R.id.organizationRadioButton) View.VISIBLE else View.GONE

            findViewById<EditText>(R.id.govCodeTextView).visibility =
                    if (checkedId == R.id.organizationRadioButton && country.isTaiwan) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
        }

        initTab()

        findViewById<TextView>(R.id.registerButton).setOnClickListener {
            checkCondition()
        }

        // A placeholder with id -1 sits at position 0, so validate can tell that no real country
        // was chosen.
        countryAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        val spinner = findViewById<Spinner>(R.id.countrySpinner)
        spinner.adapter = countryAdapter
        val title = getString(R.string.choose_a_country)
        countryAdapter.add(Country(-1, title))

        // The item-selected listener is attached only after the fetched countries are added, so
        // until loading finishes the spinner does not update emailUserView or the government-code
        // field.
        countryTask = GetCountryAsyncTask {
            countryAdapter.addAll(it)

            findViewById<Spinner>(R.id.countrySpinner).onItemSelectedListener = onCountryClickListener
        }.execute()
    }

    /**
     * Keeps the form in step with the selected country. emailUserView is hidden for Thailand and
     * shown otherwise. The government-code field uses the same organization-plus-Taiwan test as
     * the radio listener, so a change to either control re-evaluates it.
     */
    private val onCountryClickListener = object : AdapterView.OnItemSelectedListener{
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val country = countryAdapter.getItem(position)

            findViewById<TextView>(R.id.emailUserView).visibility = if (!country.isThailand) {
               View.VISIBLE
            } else {
               View.GONE
            }

            findViewById<EditText>(R.id.govCodeTextView).visibility =
                    if (country.isTaiwan && findViewById<RadioGroup>(R.id.radioGroupView).checkedRadioButtonId == R.id.organizationRadioButton) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }

    }

    override fun onLocationUpdate(location: Location?) {
        this.location = location
    }

    /**
     * Replaces the action bar content with a custom layout showing the registration title and a
     * back button that finishes the activity. Any exception, such as a null action bar at the !!
     * or a parent that is not a Toolbar, is logged and the rest of the setup is skipped.
     */
    private fun initTab() {
        try {
            val actionBar = this.supportActionBar
            val mInflater = this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val mCustomView = mInflater.inflate(R.layout.custom_actionbar, null)
            actionBar?.setCustomView(mCustomView, ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            actionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

            val layout = layoutInflater
                    .inflate(R.layout.custom_actionbar, null)
            val text = layout.findViewById<TextView>(R.id.txt_tab_name)
            text.setText(R.string.register_title_text)

            layout.findViewById<View>(R.id.btnBackBar).setOnClickListener {
              finish()
            }
            layout.findViewById<View>(R.id.btnBackBar).visibility = View.VISIBLE

            actionBar?.setCustomView(layout, ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            actionBar!!.setDisplayShowCustomEnabled(true)
            // The custom view's parent is cast to Toolbar so its content insets can be set to zero
            // and the layout spans the full width.
            val tb: Toolbar = layout.parent as Toolbar
            tb.setContentInsetsAbsolute(0, 0)

        } catch (ex: Exception) {
            Log.e("INITTAB", ex.toString())
        }

    }

    /**
     * Shows the progress dialog, cancels any earlier registration task and starts a new one with
     * the serialized form; both callbacks dismiss the dialog. On success the username and password
     * are read again from the fields rather than from the payload.
     */
    private fun register() {
        progressDialog.show()

        registerTask?.cancel(true)
        registerTask = RegisterAsyncTask(createJString(), {
            progressDialog.dismiss()

            val username = findViewById<EditText>(R.id.emailTextView).text.toString()
            val password = findViewById<EditText>(R.id.passwordTextView).text.toString()

            showSuccessDialog(username, password)
        }, { message ->
            progressDialog.dismiss()

            // The message comes from RegisterAsyncTask: the server's Detail, or a generic resource
            // string when no response arrived.
            MaterialDialog.Builder(this)
                    .title(R.string.register_text_error_head)
                    .content(message)
                    .positiveText(R.string.register_text_error_ok)
                    .show()
        })

        registerTask?.execute()
    }

    /**
     * The outcome of the terms screen comes back in onActivityResult under REQUEST_TERM.
     */
    private fun openTermAndCondition(url: String) {
        startActivityForResult(TermAndConditionActivity.create(this, url), REQUEST_TERM)
    }

    /**
     * Runs when the register button is pressed; nothing is sent unless validate passes. The lookup
     * passes account type "END", the same value createJString puts in the payload.
     */
    private fun checkCondition() {
        if (validate()) {
            val country = findViewById<Spinner>(R.id.countrySpinner).selectedItem as Country

            conditionCall?.cancel()
            conditionCall = apiClient.checkCondition(country.countryID, "END")

            conditionCall?.enqueue(object : MainThreadCallback<TermAndConditions>(this) {
                override fun onSuccess(result: TermAndConditions?) {
                    // Only the first entry is inspected. Terms are shown only when its result is
                    // "Y"; an empty list, a null result or any other value registers at once. If
                    // the result is "Y" but conditionURL is null, neither the terms screen nor
                    // registration runs.
                    val condition = result?.firstOrNull()
                    if (condition?.result == "Y") {
                        condition.conditionURL?.let {
                            openTermAndCondition(it)
                        }
                    } else {
                        register()
                    }
                }

            })
        }
    }

    /**
     * Only RESULT_OK from the terms screen continues to registration; leaving it any other way
     * returns to the unchanged form.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_TERM) {
            register()
        }
    }

    /**
     * Builds the request payload from the current field values; the returned string is whatever
     * Object_User.toString produces, and it is sent as the JString property. For example, a
     * personal account outside Taiwan gets an empty SHOPNAME and leaves GovernmentCode unset.
     */
    private fun createJString(): String {
        val country = findViewById<Spinner>(R.id.countrySpinner).selectedItem as Country
        return Object_User().apply {
            COUNTRY_ID = country.countryID.toString()

            if (country.isTaiwan) {
               GovernmentCode = findViewById<EditText>(R.id.govCodeTextView).text.toString()
            }

            SHOPNAME = if (findViewById<RadioGroup>(R.id.radioGroupView).checkedRadioButtonId == R.id.organizationRadioButton) {
                findViewById<EditText>(R.id.shopNameTextView).text.toString()
            } else {
                ""
            }
            FIRSTNAME = findViewById<EditText>(R.id.firstNameTextView).text.toString()
            LASTNAME = findViewById<EditText>(R.id.lastNameTextView).text.toString()
            MOBILE_NO = findViewById<EditText>(R.id.telephoneTextView).text.toString()
            USERNAME = findViewById<EditText>(R.id.emailTextView).text.toString()
            // Without a location fix, both coordinates default to 0.0.
            LATITUDE = location?.latitude ?: 0.0
            LONGITUDE = location?.longitude ?: 0.0
            // Username and email both take the value of the email field.
            EMAIL = findViewById<EditText>(R.id.emailTextView).text.toString()
            PASSWORD = findViewById<EditText>(R.id.passwordTextView).text.toString()
            AccountType ="END"
            ACCOUNT_TYPE = AccountType
        }.toString()
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with a toast, so the user
     * sees one problem at a time.
     */
    private fun validate(): Boolean {
        val country = findViewById<Spinner>(R.id.countrySpinner).selectedItem as Country

        // -1 is the placeholder entry added in onCreate.
        if (country.countryID == -1) {
            Toast.makeText(this, getString(R.string.please_select_country), Toast.LENGTH_SHORT).show()
            return false
        }

        if (findViewById<RadioGroup>(R.id.radioGroupView).checkedRadioButtonId == R.id.organizationRadioButton && country.isTaiwan) {
            if (findViewById<EditText>(R.id.govCodeTextView).text.isEmpty()) {
                Toast.makeText(this, getString(R.string.please_fill_gov), Toast.LENGTH_SHORT).show()
                return false
            }
        }

        if (findViewById<RadioGroup>(R.id.radioGroupView).checkedRadioButtonId == R.id.organizationRadioButton) {
            if (findViewById<EditText>(R.id.shopNameTextView).text.isEmpty()) {
                Toast.makeText(this, getString(R.string.please_fill_shop_name), Toast.LENGTH_SHORT).show()
                return false
            }
        }

        if (findViewById<EditText>(R.id.firstNameTextView).text.isEmpty()) {
            Toast.makeText(this, getString(R.string.please_fill_first_name), Toast.LENGTH_SHORT).show()
            return false
        }

        if (findViewById<EditText>(R.id.lastNameTextView).text.isEmpty()) {
            Toast.makeText(this, getString(R.string.please_fill_last_name), Toast.LENGTH_SHORT).show()
            return false
        }

        if (findViewById<EditText>(R.id.telephoneTextView).text.isEmpty()) {
            Toast.makeText(this, getString(R.string.please_fill_phone_number), Toast.LENGTH_SHORT).show()
            return false
        }

        if (findViewById<EditText>(R.id.emailTextView).text.isEmpty()) {
            Toast.makeText(this, getString(R.string.please_fill_email), Toast.LENGTH_SHORT).show()
            return false
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(findViewById<EditText>(R.id.emailTextView).text).matches()) {
            Toast.makeText(this, getString(R.string.worng_email_format), Toast.LENGTH_SHORT).show()
            return false
        }

        if (findViewById<EditText>(R.id.passwordTextView).text.isEmpty()) {
            Toast.makeText(this, getString(R.string.please_fill_password), Toast.LENGTH_SHORT).show()
            return false
        }

        // The length limits are inclusive: 4 to 12 characters pass, while 3 or 13 fail. Both
        // password fields are length-checked before they are compared.
        if (findViewById<EditText>(R.id.passwordTextView).text.length > 12 || findViewById<EditText>(R.id.passwordTextView).text.length < 4) {
            Toast.makeText(this, R.string.register_txtPassword_text, Toast.LENGTH_SHORT).show()
            return false
        }

        if (findViewById<EditText>(R.id.rePasswordTextView).text.length > 12 || findViewById<EditText>(R.id.rePasswordTextView).text.length < 4) {
            Toast.makeText(this, R.string.register_txtRePassword_text, Toast.LENGTH_SHORT).show()
            return false
        }

        // Both values are converted with toString so the text contents are compared.
        if (findViewById<EditText>(R.id.passwordTextView).text.toString() != findViewById<EditText>(R.id.rePasswordTextView).text.toString()) {
            Toast.makeText(this, R.string.register_password_not_match, Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    /**
     * The dialog can only be closed with its button. Its dismiss listener returns USERNAME and
     * PASSWORD to the caller with RESULT_OK and finishes the activity.
     */
    private fun showSuccessDialog(username: String, password: String) {
        AlertDialog.Builder(this)
                .setTitle(R.string.register_success_head_pop)
                .setMessage(getString(R.string.register_success_body_pop, username, password))
                .setPositiveButton(R.string.scan_success_popup_accept, DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                })
                .setCancelable(false)
                .setOnDismissListener {
                    val data = Intent()

                    data.putExtra("USERNAME", username)
                    data.putExtra("PASSWORD", password)
                    setResult(RESULT_OK, data)
                    finish()
                }
                .show()
    }

    /**
     * Stops location updates and cancels both background tasks; a cancelled AsyncTask does not run
     * onPostExecute, so its callbacks do not touch the destroyed activity.
     */
    override fun onDestroy() {
        locationService.stop()
        registerTask?.cancel(true)
        countryTask?.cancel(true)

        super.onDestroy()
    }

    /**
     * Fetches the country list over SOAP on a background thread and parses it on the main thread.
     * The reply goes through Object_Result, and its Detail is read as JSON into Countrys. A null
     * Gson result skips onSuccess, leaving only the placeholder in the spinner.
     */
    private class GetCountryAsyncTask(val onSuccess: (Countrys) -> Unit): AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg params: Void?): String? {
            return fetchCountry()
        }

        override fun onPostExecute(result: String?) {
            val res = Object_Result.ParseStringToObject(result)
            val countrys = gson.fromJson(res.Detail, Countrys::class.java) ?: return
            onSuccess(countrys)
        }

        @Suppress("WARNINGS")
        private fun fetchCountry(): String? {
            // Calls GetOverseaJoinCountry in the QR_Code namespace with no parameters; the dotNet
            // flag selects ksoap2's .NET-style encoding.
            val soapObject = SoapObject("QR_Code", "GetOverseaJoinCountry")
            var response: String? = null
            try {
                val soapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11).apply {
                    dotNet = true
                    setOutputSoapObject(soapObject)
                }

                HttpTransportSE(MyContext.getInstance().getString(R.string.soapUrl)).call("QR_Code/GetOverseaJoinCountry", soapEnvelope)

                val result = soapEnvelope.response
                // Any failure, including a reply that is not a SoapPrimitive, is logged and yields
                // null.
                response = (result as SoapPrimitive).toString()
            } catch (ex: Exception) {
                Log.e("SearchShopActivity", "CallWebserviceSummary : $ex")
            }
            return response
        }

        /**
         * Resolved from ServiceLocator on each access.
         */
        private val gson: Gson
            get() = ServiceLocator.getInstance().getService(Gson::class.java)
    }

    /**
     * Sends the serialized user to VerifyAccountJoinCampaign and routes the reply to onSuccess or
     * onError on the main thread.
     */
    private class RegisterAsyncTask(val jString: String,
                                    val onSuccess: () -> Unit,
                                    val onError: (String) -> Unit): AsyncTask<Void, Void, String?>() {
        override fun doInBackground(vararg params: Void?): String? {
            return registerUser()
        }

        @Suppress("WARNINGS")
        private fun registerUser(): String? {
            val soapObject = SoapObject("QR_Code", "VerifyAccountJoinCampaign")
            soapObject.addProperty("JString", jString)

            var response: String? = null
            try {
                val soapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11).apply {
                    dotNet = true
                    setOutputSoapObject(soapObject)
                }

                HttpTransportSE(MyContext.getInstance().getString(R.string.soapUrl)).call("QR_Code/VerifyAccountJoinCampaign", soapEnvelope)

                val result = soapEnvelope.response
                // Network errors or a reply that is not a primitive are logged and return null.
                response = (result as SoapPrimitive).toString()
            } catch (ex: Exception) {
                Log.e("", "SaveNewUser : $ex")
            }
            return response

        }

        override fun onPostExecute(result: String?) {
            val res = Object_Result.ParseStringToObject(result)
            // Success requires Result "Y". When no response arrived, the user sees the generic
            // error string; otherwise the server's Detail is shown.
            if (res.Result == "Y") {
                onSuccess()
            } else {
                onError(if (result == null) MyContext.getInstance().getString(R.string.register_text_error_desc) else res.Detail)
            }
        }

    }

    companion object {
        /**
         * Request code that identifies the terms screen's result in onActivityResult.
         */
        private const val REQUEST_TERM = 1354
    }
}
