/*
 * Lets the user pick a date, loads that day's booking slots from the API into a single-choice
 * list, and confirms the chosen slot. onCreate wires the views and fetches slots for today; each
 * date pick updates the label and fetches again. The adapter's items list is the shared state:
 * fetchData replaces it, row clicks flip the selected flags, and submitBooking reads the first
 * selected slot. A successful confirmation shows a dialog whose dismissal closes the screen.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.dordator.qr.box.qr_box.model.BookingSlot
import com.dordator.qr.box.qr_box.model.BookingSlots
import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox
import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Status
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ZoomBookingActivity : AbstractActivity() {


    /**
     * Kept so a newer fetch or onDestroy can cancel the slot request still in flight.
     */
    private var bookingCall: Call<BookingSlots>? = null
    private var confirmBookingCall: Call<Status>? = null
    private val adapter = BookingSlotsAdapter()
    /**
     * One pattern both labels the date and builds the date string sent to getBookingSlots, so the
     * shown day and the queried day always match.
     */
    private val formatToString = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    /**
     * Starts at the current moment; the picker changes only year, month and day, and the time of
     * day is dropped by the format.
     */
    private var date = Date()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zoom_booking)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Booking"

        findViewById<TextView>(R.id.dateTextView).setOnClickListener { openDatePicker() }
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<TextView>(R.id.cancelButton).setOnClickListener { finish() }
        findViewById<TextView>(R.id.confirmButton).setOnClickListener { submitBooking() }


        fetchData()
        updateUI()
    }

    private fun updateUI() {
        findViewById<TextView>(R.id.dateTextView).text = formatToString.format(date)
    }

    private fun openDatePicker() {
        val c = Calendar.getInstance()
        // Seeded from the current choice so the dialog opens on the day already picked; the month
        // is passed in and read back in the same zero-based Calendar form.
        c.time = date
        DatePickerDialog.newInstance(DatePickerDialog.OnDateSetListener { _, year, month, day ->
            c.set(Calendar.YEAR, year)
            c.set(Calendar.MONTH, month)
            c.set(Calendar.DAY_OF_MONTH, day)

            date = c.time
            updateUI()

            fetchData()

        }, c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH]).show(fragmentManager, "date-picker")
    }

    private fun submitBooking() {
        // Selection lives on the BookingSlot objects themselves; with no tapped row this is null
        // and the confirm button does nothing.
        val selectedBooking = adapter.items.firstOrNull { it.selected }

        if (selectedBooking != null) {
            // Cancelling the earlier pending confirmation means only the latest request's callback
            // is handled.
            this.confirmBookingCall?.cancel()
            this.confirmBookingCall = apiClient.confirmBooking(QRBox.getInstance().user.USERID, selectedBooking.DurationID)
            this.confirmBookingCall?.enqueue(object : Callback<Status> {
                override fun onFailure(call: Call<Status>, t: Throwable) {
                    Crashlytics.getInstance().core.logException(t)
                }

                override fun onResponse(call: Call<Status>, response: Response<Status>) {
                    // Only a body code of 200 counts as success; other codes, a null body and
                    // network failures leave the screen open with no message.
                    if (response.body()?.code == 200) {
                        AlertDialog.Builder(this@ZoomBookingActivity)
                                .setMessage("Completed !")
                                .setPositiveButton(R.string.common_ok) { dialog, _ ->
                                     dialog.dismiss()
                                }
                                .setOnDismissListener {
                                    // Runs however the dialog is closed, by OK or otherwise, so
                                    // leaving the success dialog always ends the activity.
                                    this@ZoomBookingActivity.finish()
                                }
                                .show()
                    }
                }
            })
        }
    }

    private fun fetchData() {
        // Cancels the request for a previously chosen date so its slower response cannot overwrite
        // the list for the new date; the cancelled call reports to the empty onFailure.
        this.bookingCall?.cancel()
        this.bookingCall = apiClient.getBookingSlots(QRBox.getInstance().user.USERID, formatToString.format(date))
        this.bookingCall?.enqueue(object : Callback<BookingSlots> {
            override fun onResponse(call: Call<BookingSlots>, response: Response<BookingSlots>) {
                response.body()?.let {
                    // Slots of the previously chosen date are replaced, not appended
                    adapter.items.clear()
                    adapter.addAll(it)
                }
            }

            override fun onFailure(call: Call<BookingSlots>, t: Throwable) {

            }
        })
    }

    override fun onDestroy() {
        // Cancels both requests so no callback touches the adapter or shows a dialog after the
        // activity is gone.
        bookingCall?.cancel()
        confirmBookingCall?.cancel()
        super.onDestroy()
    }

    private class BookingSlotsAdapter : RecyclerView.Adapter<BookingSlotViewHolder>() {
        val items: ArrayList<BookingSlot> = arrayListOf()

        fun addAll(list: List<BookingSlot>) {
            items.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookingSlotViewHolder {
            // Single selection: the clicked slot becomes the only selected one
            return BookingSlotViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_booking_slot, parent, false)) {
                // Clears every other slot, compared by equals, then marks the tapped one and
                // redraws all rows so each radio button follows its flag.
                items.filter { data -> data != it }.forEach { it.selected = false }
                it.selected = true
                notifyDataSetChanged()
            }
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: BookingSlotViewHolder, position: Int) {
            holder.bindData(items[position])
        }
    }

    private class BookingSlotViewHolder(itemView: View, onItemClick: (BookingSlot) -> Unit) : RecyclerView.ViewHolder(itemView) {
        /**
         * Holds whichever slot is bound now, because the click listener is attached once in init
         * while the holder is rebound to other positions.
         */
        private var bookingSlot: BookingSlot? = null

        fun bindData(bookingSlot: BookingSlot) {
            this.bookingSlot = bookingSlot
            itemView.findViewById<TextView>(R.id.textView).text = bookingSlot.DurationDesc
            // Set from the model on every bind so a recycled row does not keep the previous slot's
            // checked state.
            itemView.findViewById<RadioButton>(R.id.radioButton).isChecked = bookingSlot.selected
        }

        init {
            // Before the first bind the slot is null and a click is ignored.
            itemView.setOnClickListener { this.bookingSlot?.let(onItemClick) }
        }
    }
}
