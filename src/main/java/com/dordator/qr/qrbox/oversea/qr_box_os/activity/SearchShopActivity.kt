/*
 * Searches for companies near the last known device location, narrowing the list by the text typed
 * into the search field. Typing restarts a one-second timer, and only when that timer runs out is
 * a new request sent, so a burst of keystrokes becomes one search. Tapping a listed company opens
 * its register form, and the create-store link opens a new-shop screen. Both screens share one
 * request code, and an OK result from either is passed back before this screen closes. Only the
 * newest company request is kept; starting a new search cancels the previous one, and `onDestroy`
 * cancels it too.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.location.Location
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.ActionBar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox
import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.http.MainThreadCallback
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.location.LocationService
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Companies
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Company

import kotlinx.android.synthetic.main.activity_shop_register.*
import kotlinx.android.synthetic.main.view_list_company.view.*

import retrofit2.Call

class SearchShopActivity : AbstractActivity() {

    companion object {
        /**
         * Both child screens use this code, so `onActivityResult` cannot tell which of them
         * returned.
         */
        private const val REQUEST_REGISTER = 324
    }


    /**
     * Row taps go from each view holder through this lambda to `openCompanyRegisterForm`.
     */
    private val adapter = CompanyAdapter { openCompanyRegisterForm(it) }
    private var companiesCall: Call<Companies>? = null
    private var locationService: LocationService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_register)
        searchEditText.addTextChangedListener(onTextChangeListener)
        createStoreButton.setOnClickListener {
            startActivityForResult(Intent(this, RegisterShopActivity::class.java), REQUEST_REGISTER)
        }
        createStoreButton.paintFlags = createStoreButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        initTab()

        // `fetchData` reads the location from `QRBox`, not from this service, so the first search
        // may run without a fix.
        locationService = LocationService(this, null)
        locationService?.start()

        // The empty query fills the list as soon as the screen opens, before the user types
        // anything.
        fetchData("")
    }

    private fun openCompanyRegisterForm(company: Company) {
        startActivityForResult(RegisterFormShopActivity.create(this, company), REQUEST_REGISTER)
    }

    /**
     * Any exception while building the custom bar is caught and only logged, so the screen still
     * opens with the default bar.
     */
    private fun initTab() {

        try {
            val actionBar = supportActionBar
            val inflator = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val titleView = inflator.inflate(R.layout.custom_actionbar, null)

            val params = ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT)
            actionBar?.setCustomView(titleView, params)
            actionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

            // a second copy of the bar layout replaces the first one below
            val cView = layoutInflater.inflate(R.layout.custom_actionbar, null)
            cView.findViewById<TextView>(R.id.txt_tab_name).setText(R.string.register_search_title_text)
            cView.findViewById<View>(R.id.btnBackBar).setOnClickListener {
                // this method will call when user press back button
                finish()
            }

            cView.findViewById<View>(R.id.btnBackBar).visibility = View.VISIBLE

            actionBar?.setCustomView(cView, params)
            getSupportActionBar()!!.setDisplayShowCustomEnabled(true)
            // The cast expects the custom view to sit directly inside a `Toolbar`; if it does not,
            // the `ClassCastException` is caught below.
            val parent = cView.getParent() as Toolbar
            // Zero insets remove the toolbar's default start padding, so the custom bar can span
            // the full width.
            parent.setContentInsetsAbsolute(0,0)
        } catch (e: Exception) {
            Log.e("INITTAB", e.toString())
        }

    }

    private fun fetchData(query: String) {
        // With no last location, a new `Location` has latitude and longitude of 0.0, so the
        // request sends "0.0" for both.
        val location = QRBox.getInstance().getLastLocation() ?: Location("")
        showProgress()
        // The list is cleared and the older call cancelled before the new request, so results from
        // a stale query are not appended to the new list.
        adapter.clear()
        companiesCall?.cancel()
        companiesCall = apiClient.getCompanies(query, 1, "${location.latitude}", "${location.longitude}")
        companiesCall?.enqueue(object : MainThreadCallback<Companies>(this@SearchShopActivity) {
            override fun onSuccess(result: Companies?) {
                hideProgress()
                if (result != null) {
                    adapter.addAll(result)
                }
            }

            override fun onApiError() {
                hideProgress()
            }

            override fun onFailure(call: Call<Companies>, t: Throwable) {
                hideProgress()
            }
        })
    }

    /**
     * This object is both the timer and the text watcher, with a one-second duration and interval.
     * Each edit cancels and restarts it, so if a user types "a" and then "b" within a second, only
     * one fetch runs, one second after the "b".
     */
    private val onTextChangeListener = object : CountDownTimer(1000, 1000), TextWatcher {

        override fun afterTextChanged(editable: Editable?) {
            cancel()
            start()
        }

        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) = Unit

        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) = Unit

        override fun onTick(millisUntilFinished: Long) = Unit

        override fun onFinish() {
            // The query is read when the timer fires, so it holds the latest text rather than the
            // text of the edit that started the timer.
            fetchData(searchEditText.text.toString())
        }
    }

    private fun showProgress() {
        progressBarView.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressBarView.visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The intent is passed back only when it is non-null, but the screen finishes either way.
        // A cancelled child leaves this screen open.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_REGISTER) {
            if (data != null) {
                setResult(Activity.RESULT_OK, data)
            }
            finish()
        }
    }

    override fun onDestroy() {
        companiesCall?.cancel()
        super.onDestroy()
    }


    /**
     * `clear` and `addAll` call `notifyDataSetChanged`, so every visible row is rebound after each
     * change.
     */
    private class CompanyAdapter(val onItemClick: (Company) -> Unit) : RecyclerView.Adapter<CompanyViewHolder>() {

        private val items = ArrayList<Company>()

        fun clear() {
            items.clear()
            notifyDataSetChanged()
        }

        fun addAll(list: ArrayList<Company>) {
            items.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompanyViewHolder {
            return CompanyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_list_company, parent, false), onItemClick)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: CompanyViewHolder, position: Int) {
            holder.bindData(items[position])
        }
    }

    private class CompanyViewHolder(itemView: View,
                                    onItemClick: (Company) -> Unit): RecyclerView.ViewHolder(itemView) {

        /**
         * The holder keeps the item it shows so that the single click listener set in `init`
         * reports whichever company is bound now, even after the holder is recycled.
         */
        private var company: Company? = null

        init {
            itemView.setOnClickListener {
                // A tap before the first bind does nothing, because `company` is still null.
                company?.let { onItemClick.invoke(it) }
            }
        }

        fun bindData(item: Company) {
            company = item
            itemView.companyNameTextView.text = item.companyName
            itemView.addressTextView.text = item.address
        }
    }

}
