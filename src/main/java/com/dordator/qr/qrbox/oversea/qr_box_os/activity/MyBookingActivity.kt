/*
 * Shows the signed-in user's booking slots in a list and calls zoomService.startZoom() when a row
 * is tapped. onCreate creates a ZoomService whose callback reveals the progress overlay, attaches
 * BookingSlotsAdapter to the RecyclerView, then calls fetchData. fetchData enqueues one Retrofit
 * request keyed by the current user's USERID and appends the returned slots to the adapter.
 * onResume hides the overlay again, and onDestroy cancels any request still pending.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.binaryfork.spanny.Spanny
import com.dordator.qr.box.qr_box.model.MyBookingSlot
import com.dordator.qr.box.qr_box.model.MyBookingSlots
import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox
import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.services.ZoomService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyBookingActivity: AbstractActivity() {
    /**
     * The lambda reads zoomService only when a row is clicked, which can only happen after
     * onCreate has assigned the lateinit field; the tapped slot passed to it is not used.
     */
    private val adapter = BookingSlotsAdapter { zoomService.startZoom() }
    private lateinit var zoomService: ZoomService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_zoom_booking)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Booking"

        // Callback handed to ZoomService; when invoked it shows the progress overlay, which stays
        // up until onResume hides it on the activity's return to the foreground.
        zoomService = ZoomService(this, lifecycle, {
            findViewById<FrameLayout>(R.id.progressLayout).visibility = View.VISIBLE
        })

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        fetchData()
    }

    override fun onResume() {
        super.onResume()
        findViewById<FrameLayout>(R.id.progressLayout).visibility = View.GONE
    }

    private var bookingCall: Call<MyBookingSlots>? = null

    private fun fetchData() {
        // Cancelling an earlier request first means a superseded call can no longer reach
        // onResponse and append its slots as well.
        bookingCall?.cancel()

        bookingCall = apiClient.getMyBookingSlots(QRBox.getInstance().user.USERID)
        bookingCall?.enqueue(object : Callback<MyBookingSlots> {
            override fun onResponse(call: Call<MyBookingSlots>, response: Response<MyBookingSlots>) {
                // A null body, as Retrofit returns for an error status, leaves the list unchanged;
                // otherwise the slots are added after any already held.
                response.body()?.let {
                    adapter.addAll(it)
                }
            }

            override fun onFailure(call: Call<MyBookingSlots>, t: Throwable) {
                Toast.makeText(this@MyBookingActivity, R.string.scan_error_popup_desc, Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        bookingCall?.cancel()
        super.onDestroy()
    }

    private class BookingSlotsAdapter(val onItemClick: (MyBookingSlot) -> Unit): RecyclerView.Adapter<BookingSlotViewHolder>() {
        val items = ArrayList<MyBookingSlot>()
        /**
         * Appends to the current items rather than replacing them, then redraws every row.
         */
        fun addAll(list: List<MyBookingSlot>) {
            items.addAll(list)
            notifyDataSetChanged()
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookingSlotViewHolder {
            return BookingSlotViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_my_booking_slot, parent, false), onItemClick)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: BookingSlotViewHolder, position: Int) {
            holder.bindData(items[position])
        }

    }

    private class BookingSlotViewHolder(itemView: View, onItemClick: (MyBookingSlot) -> Unit): RecyclerView.ViewHolder(itemView) {
        /**
         * Null until bindData runs, so a click before binding does nothing; when a recycled holder
         * is rebound, the click follows the slot now shown.
         */
        private var bookingSlot: MyBookingSlot? = null

        init {
            itemView.setOnClickListener {
                bookingSlot?.let {
                    onItemClick(it)
                }
            }
        }

        /**
         * Each line is a bold label followed by the plain booking value, so the date row reads
         * "Date  : " in bold and then BookingDate.
         */
        fun bindData(bookingSlot: MyBookingSlot) {
            this.bookingSlot = bookingSlot

            itemView.findViewById<TextView>(R.id.dateTextView).text = Spanny("Date  : ", StyleSpan(Typeface.BOLD)).append(bookingSlot.BookingDate)
            itemView.findViewById<TextView>(R.id.timeTextView).text = Spanny("Time  : ", StyleSpan(Typeface.BOLD)).append(bookingSlot.BookingTime)
        }

    }
}
