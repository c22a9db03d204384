/*
 * Runs the shop sign-up screen. It loads countries and states over SOAP in the background, and
 * loads channels for countries other than Thailand through apiClient. It then validates the form,
 * shows a terms screen when the server asks for one, submits the account as one JString and hands
 * the entered credentials back to the caller. Control flows from registerButton to checkCondition
 * and validate, then either to openTermAndCondition and onActivityResult or straight to register,
 * then to RegisterAsyncTask and showSuccessDialog. The country chosen in countrySpinner decides
 * which widgets are visible, and validate and createJString read those visibilities back, so the
 * visibility flags act as state shared between selection and submission. Each pending task or call
 * is kept in a field so it can be cancelled when replaced or, for the AsyncTasks, in onDestroy.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.dordator.qr.qrbox.oversea.qr_box_os.MyContext
import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.http.MainThreadCallback
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.location.LocationService
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Channel
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Channels
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.TermAndConditions
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Country
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Countrys
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Result
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_User
import com.dordator.qr.qrbox.oversea.qr_box_os.model.State
import com.dordator.qr.qrbox.oversea.qr_box_os.model.States
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_create_shop.*

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapPrimitive
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

import retrofit2.Call

/**
 * Also acts as the LocationService.OnReceiveUpdateLocation listener; the latest fix is read only
 * when the registration payload is built.
 */
class RegisterShopActivity : AbstractActivity(), LocationService.OnReceiveUpdateLocation {

    private lateinit var countryAdapter: ArrayAdapter<Country>
    private lateinit var cityAdapter: ArrayAdapter<State>
    /**
     * Holds every state returned by the server, across all countries; updateCountry filters it by
     * CountryID on each country pick, so the list is fetched only once.
     */
    private val cities: ArrayList<State> = ArrayList()
    /**
     * Latest fix from locationService; it stays null until the first update, and while null the
     * coordinates are sent as 0.0.
     */
    private var location: Location? = null
    private lateinit var locationService: LocationService
    /**
     * Kept so a new registration cancels the previous one and onDestroy can cancel it;
     * AsyncTask.cancel(true) stops onPostExecute from running, so no dialog appears for an
     * abandoned request.
     */
    private var registerTask: RegisterAsyncTask? = null
    private lateinit var channelAdapter: ArrayAdapter<Channel>
    /**
     * Retrofit calls are kept so that a repeat request cancels the earlier one before the new one
     * is enqueued.
     */
    private var channelCall: Call<Channels>? = null
    private var conditionCall: Call<TermAndConditions>? = null
    private var countryTask: AsyncTask<*, *, *>? = null
    private var cityTask: AsyncTask<*, *, *>? = null

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the result coming back from the
         * terms screen.
         */
        private const val REQUEST_TERM = 1354
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_shop)
        supportActionBar?.title = ""

        registerButton.setOnClickListener {
            checkCondition()
        }

        // Starts location updates as soon as the screen opens so a fix is more likely by the time
        // the form is submitted; they are stopped in onDestroy.
        locationService = LocationService(this, this)
        locationService.start()

        countryAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        countrySpinner.adapter = countryAdapter
        // Placeholder at position 0 with ID -1; validate rejects it and getChannelByCountry skips
        // it.
        countryAdapter.add(Country(-1, getString(R.string.choose_a_country)))

        cityAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        citySpinner.adapter = cityAdapter

        channelAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        channelSpinner.adapter = channelAdapter

        // The selection listener is attached only after the countries arrive, so
        // onCountryClickListener never runs against the placeholder-only list; if the fetch yields
        // nothing, no listener is ever attached.
        countryTask = GetCountryAsyncTask{
            countryAdapter.addAll(it)
            countrySpinner.onItemSelectedListener = onCountryClickListener
        }.execute()

        // States load in parallel with countries and only fill cities; the city spinner is rebuilt
        // from them when a country is selected.
        cityTask = GetCityAsyncTask {
            cities.addAll(it)
        }.execute()
    }

    override fun onLocationUpdate(location: Location?) {
        this.location = location
    }

    private val onCountryClickListener: AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {
        }

        // Thailand shows the store-type radio group, city spinner and telephone field, while other
        // countries show the channel spinner and email field. updateCountry runs afterwards, and
        // its setting for citySpinner is the one that stays: visible when the country has states,
        // otherwise gone, whatever was set just above. Channels are requested only for countries
        // other than Thailand.
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val country = countryAdapter.getItem(position)
            thaiChannelLayout.visibility = if (country.isThailand) View.VISIBLE else View.GONE
            channelSpinner.visibility = if (country.isThailand) View.GONE else View.VISIBLE
            citySpinner.visibility = if (country.isThailand) View.VISIBLE else View.GONE

            telephoneUserView.visibility = if (country.isThailand) View.VISIBLE else View.GONE
            emailUserView.visibility = if (country.isThailand) View.GONE else View.VISIBLE

            updateCountry(country.countryID)

            if (!country.isThailand) {
                getChannelByCountry(country.countryID)
            }
        }

    }

    /**
     * Fetches the country list by calling GetOverseaJoinCountry with no parameters. doInBackground
     * returns the raw SOAP string, or null after any exception, and onPostExecute parses it on the
     * UI thread.
     */
    private class GetCountryAsyncTask(val onSuccess: (Countrys) -> Unit): AsyncTask<Void, Void, String?>() {
        override fun doInBackground(vararg params: Void?): String? {
            return fetchCountry()
        }

        private fun fetchCountry(): String? {
            val request = SoapObject("QR_Code", "GetOverseaJoinCountry")

            try {
                val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
                // dotNet mode makes ksoap2 encode the request in the form .NET web services
                // expect.
                envelope.dotNet = true
                envelope.setOutputSoapObject(request)

                val androidHttpTransport = HttpTransportSE(MyContext.getInstance().getString(R.string.soapUrl))

                androidHttpTransport.call("QR_Code/GetOverseaJoinCountry", envelope)
                val response = envelope.response as SoapPrimitive
                return response.toString()
            } catch (e: Exception) {
                Log.e("SearchShopActivity", "CallWebserviceSummary : " + e.toString())
            }

            return null
        }

        override fun onPostExecute(result: String?) {
            val objectResult = Object_Result.ParseStringToObject(result)
            // The list arrives as JSON in the Detail field of the result wrapper; when Gson yields
            // null, onSuccess is skipped, leaving only the placeholder and no selection listener.
            val countries = gson.fromJson(objectResult.Detail, Countrys::class.java) ?: return
            onSuccess(countries)
        }

        private val gson: Gson
            get() = ServiceLocator.getInstance().getService(Gson::class.java)
    }

    /**
     * Follows the same flow as GetCountryAsyncTask, but calls GetOverseaState and delivers States
     * covering every country at once.
     */
    private class GetCityAsyncTask(val onSuccess: (States) -> Unit) : AsyncTask<Void, Void, String?>() {
        override fun doInBackground(vararg params: Void?): String? {
            return fetchState()
        }


        private fun fetchState(): String? {
            val request = SoapObject("QR_Code", "GetOverseaState")

            try {
                val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
                envelope.dotNet = true
                envelope.setOutputSoapObject(request)

                val androidHttpTransport = HttpTransportSE(MyContext.getInstance().getString(R.string.soapUrl))

                androidHttpTransport.call("QR_Code/GetOverseaState", envelope)
                val response = envelope.response as SoapPrimitive
                return response.toString()
            } catch (e: Exception) {
                Log.e("SearchShopActivity", "CallWebserviceSummary : " + e.toString())
            }

            return null
        }

        override fun onPostExecute(result: String?) {
            val objectResult = Object_Result.ParseStringToObject(result)
            val states = gson.fromJson(objectResult.Detail, States::class.java) ?: return
            onSuccess(states)
        }

        private val gson: Gson
            get() = ServiceLocator.getInstance().getService(Gson::class.java)
    }

    private fun openTermAndCondition(url: String) {
        startActivityForResult(TermAndConditionActivity.create(this, url), REQUEST_TERM)
    }


    /**
     * Any result other than RESULT_OK, such as leaving the terms screen with back, keeps the form
     * as it is without registering.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Terms accepted: continue with the registration
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_TERM) {
            register()
        }
    }

    /**
     * Sends the form built by createJString; whichever callback runs dismisses the progress
     * dialog.
     */
    private fun register() {
        progressDialog.show()
        registerTask?.cancel(true)
        // On success, the username shown is the phone number for Thailand and the email elsewhere,
        // matching USERNAME in createJString.
        registerTask = RegisterAsyncTask(createJString(), onSuccess = {
            progressDialog.dismiss()
            showSuccessDialog(if ((countrySpinner.selectedItem as Country).isThailand) telephoneTextView.text.toString() else emailTextView.text.toString(), passwordTextView.text.toString())
        }, onError = {
            progressDialog.dismiss()
            MaterialDialog.Builder(this)
                    .title(R.string.register_text_error_head)
                    .content(R.string.register_text_error_desc)
                    .positiveText(R.string.register_text_error_ok)
                    .show()
        })
        registerTask?.execute()
    }

    /**
     * Runs validation, then asks the server about terms for the selected country with the fixed
     * "END" argument. When the first item's result is "Y", registration waits until the user
     * accepts the terms at conditionURL. Any other answer, an empty list or a null response
     * registers straight away. When the result is "Y" but conditionURL is null, neither step runs.
     */
    private fun checkCondition() {
        if (validate()) {
            val country = countrySpinner.selectedItem as Country
            conditionCall?.cancel()
            conditionCall = apiClient.checkCondition(country.countryID, "END")
            conditionCall?.enqueue(object : MainThreadCallback<TermAndConditions>(this) {
                override fun onSuccess(response: TermAndConditions?) {
                    val item = response?.firstOrNull()
                    if (item?.result == "Y") {
                        item.conditionURL?.let { openTermAndCondition(it) }
                    } else {
                        register()
                    }
                }
            })
        }
    }

    /**
     * Builds the registration payload from the visible form. A Thai shop with nDASS checked gets
     * CHANNEL "nDASS" and its phone number as USERNAME. Another country with channel id 7 chosen
     * gets CHANNEL "7" and its email as USERNAME. The returned string is whatever
     * Object_User.toString produces.
     */
    private fun createJString(): String {

        val country = countrySpinner.selectedItem as Country

        val userObject = Object_User().apply {
            COUNTRY_ID = country.countryID.toString()
            // STATE is read only while the city spinner is visible, that is, when the chosen
            // country has states.
            if (citySpinner.visibility == View.VISIBLE)
                STATE = (citySpinner.selectedItem as State).NAME_EN
            if (country.isThailand) {
                if (radNDACC.isChecked) {
                    CHANNEL = "nDACC"
                } else if (radNDASS.isChecked) {
                    CHANNEL = "nDASS"
                }
            } else {
                if(channelSpinner.visibility == View.VISIBLE) {
                    CHANNEL = (channelSpinner.selectedItem as Channel).id.toString()
                }
            }
            // Both fields receive the same account type code.
            AccountType = "TRD"
            ACCOUNT_TYPE = "TRD"
            // Without a location fix yet, both coordinates fall back to 0.0.
            LATITUDE = location?.latitude ?: 0.0
            LONGITUDE = location?.longitude ?: 0.0
            SHOPNAME = shopNameTextView.text.toString()
            FIRSTNAME = firstNameTextView.text.toString()
            LASTNAME = lastNameTextView.text.toString()
            MOBILE_NO = telephoneTextView.text.toString()
            USERNAME = if(country.isThailand) telephoneTextView.text.toString() else emailTextView.text.toString()
            EMAIL = emailTextView.text.toString()
            PASSWORD = passwordTextView.text.toString()
        }

        return userObject.toString()
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with a single toast, so
     * the user sees one problem at a time. Telephone and email are both required whatever the
     * country.
     */
    private fun validate(): Boolean {
        val country = countrySpinner.selectedItem as Country

        if (country.countryID == -1) {
            Toast.makeText(this,
                    getString(R.string.please_select_country),
                    Toast.LENGTH_SHORT).show()
            return false
        }

        // Before channels load, selectedItem is null, and with the placeholder selected the id is
        // -1; both cases resolve to -1 and reject the form. A hidden channel spinner skips this
        // check entirely.
        if(channelSpinner.visibility == View.VISIBLE
                && ((channelSpinner.selectedItem as Channel?)?.id ?: -1) == -1) {
            Toast.makeText(this,
                    getString(R.string.please_select_channel),
                    Toast.LENGTH_SHORT).show()
            return false
        }

        // Thai shops must pick one of the two store types; this message is a literal in code
        // rather than a string resource.
        if (country.isThailand) {
            if (!radNDACC.isChecked && !radNDASS.isChecked) {
                Toast.makeText(this,
                        "กรุณาเลือกประเภทร้านของคุณ",
                        Toast.LENGTH_SHORT).show()
                return false
            }
        }

        if (shopNameTextView.text.isEmpty()) {
            Toast.makeText(this,
                    getString(R.string.please_fill_shop_name),
                    Toast.LENGTH_SHORT).show()
            return false
        }

        if (firstNameTextView.text.isEmpty()) {
            Toast.makeText(this,
                    getString(R.string.please_fill_first_name),
                    Toast.LENGTH_SHORT).show()
            return false
        }

        if (lastNameTextView.text.isEmpty()) {
            Toast.makeText(this,
                    getString(R.string.please_fill_last_name),
                    Toast.LENGTH_SHORT).show()
            return false
        }

        if (telephoneTextView.text.isEmpty()) {
            Toast.makeText(this,
                    getString(R.string.please_fill_phone_number),
                    Toast.LENGTH_SHORT).show()
            return false
        }

        if (emailTextView.text.isEmpty()) {
            Toast.makeText(this,
                    getString(R.string.please_fill_email),
                    Toast.LENGTH_SHORT).show()
            return false
        }

        // Applies the platform email pattern on top of the empty check above.
        if (!Patterns.EMAIL_ADDRESS.matcher(emailTextView.text.toString()).matches()) {
            Toast.makeText(
                this,
                getString(R.string.edit_email_wrong),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        if (passwordTextView.text.isEmpty()) {
            Toast.makeText(this,
                    getString(R.string.please_fill_password),
                    Toast.LENGTH_SHORT).show()
            return false
        }

        // Length bounds are inclusive, so 4 and 12 characters pass while 3 or 13 fail. Each field
        // is checked on its own before the two are compared.
        if (passwordTextView.length() !in (4..12)) {
            Toast.makeText(this,
                    R.string.register_txtPassword_text,
                    Toast.LENGTH_SHORT).show()
            return false
        }

        if (rePasswordTextView.length() !in (4..12)) {
            Toast.makeText(this,
                    R.string.register_txtRePassword_text,
                    Toast.LENGTH_SHORT).show()
            return false
        }

        if (passwordTextView.text.toString() != rePasswordTextView.text.toString()) {
            Toast.makeText(this,
                    R.string.register_password_not_match,
                    Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    /**
     * Rebuilds the city list for countryID from cities, with an ID -1 placeholder first. If cities
     * holds nothing for that country, the spinner is hidden, so createJString sends no STATE.
     */
    private fun updateCountry(countryID: Int) {
        val city = cities.filter { it.CountryID == countryID }
        cityAdapter.clear()
        cityAdapter.add(State(-1, getString(R.string.choose_a_city), ""))
        cityAdapter.addAll(city)
        citySpinner.visibility = if (city.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Uses the same pattern for channels, with the -1 placeholder first. The spinner is hidden
     * when the server returns no channels, which also switches off the channel check in validate.
     */
    private fun updateChannel(channels: List<Channel>) {
        channelAdapter.clear()
        channelAdapter.add(Channel(-1, getString(R.string.choose_a_channel)))
        channelAdapter.addAll(channels)
        channelSpinner.visibility = if (channels.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The dialog is not cancelable, so it closes only through its button; closing it returns
     * USERNAME and PASSWORD to the caller with RESULT_OK and finishes the screen.
     */
    private fun showSuccessDialog(username: String, password: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.register_success_head_pop)
            .setMessage(getString(R.string.register_success_body_pop, username, password))
            .setPositiveButton(R.string.scan_success_popup_accept) { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .setOnDismissListener {
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("USERNAME", username)
                    putExtra("PASSWORD", password)
                })
                finish()
            }
            .show()
    }

    /**
     * Submits jString as the JString property of VerifyAccountJoinCampaign on a background thread.
     * onPostExecute calls onSuccess only when the parsed Result is "Y", and onError for anything
     * else.
     */
    private class RegisterAsyncTask(
        val jString: String,
        val onSuccess: () -> Unit,
        val onError: () -> Unit
    ) :
        AsyncTask<Void, Void, String?>() {
        override fun doInBackground(vararg params: Void?): String? {
            return registerUser()
        }

        private fun registerUser(): String? {
            val SOAP_ACTION = "QR_Code/VerifyAccountJoinCampaign"
            val METHOD_NAME = "VerifyAccountJoinCampaign"

            val request = SoapObject("QR_Code", METHOD_NAME).apply {
                addProperty("JString", jString)
            }

            try {
                val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)

                envelope.dotNet = true
                envelope.setOutputSoapObject(request)

                val androidHttpTransport = HttpTransportSE(MyContext.getInstance().getString(R.string.soapUrl))

                androidHttpTransport.call(SOAP_ACTION, envelope)

                val response = envelope.response as SoapPrimitive

                return response.toString()

            } catch (e: Exception) {
                Log.e("", "SaveNewUser : " + e.toString())
            }

            return null
        }

        override fun onPostExecute(result: String?) {
            if (Object_Result.ParseStringToObject(result).Result == "Y") {
                onSuccess()
            } else {
                onError()
            }
        }
    }

    /**
     * Stops location updates and cancels the three AsyncTasks, so none of their callbacks touch
     * this screen after it has been destroyed.
     */
    override fun onDestroy() {
        locationService.stop()
        registerTask?.cancel(true)
        countryTask?.cancel(true)
        cityTask?.cancel(true)
        super.onDestroy()
    }

    /**
     * Skips the placeholder ID -1. Otherwise it cancels any channel request still running, so a
     * late response for an earlier country cannot overwrite the list for the one now selected.
     */
    private fun getChannelByCountry(countryId: Int) {
        if (countryId != -1) {
            channelCall?.cancel()
            channelCall = apiClient.getChannelByCountry(countryId)
            channelCall?.enqueue(object : MainThreadCallback<Channels>(this@RegisterShopActivity) {
                override fun onSuccess(response: Channels?) {
                    response?.let {
                        updateChannel(it)
                    }
                }
            })
        }
    }
}
