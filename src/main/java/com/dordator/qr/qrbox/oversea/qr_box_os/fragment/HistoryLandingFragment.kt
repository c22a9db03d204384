/*
 * Shows one day's activity history for a selected group as a paged list, and opens a detail screen
 * for a tapped entry. Once the view exists, the group list is fetched. Its first group becomes the
 * selection, and page 1 of that group's history for the current date is requested. Scrolling to
 * the last row asks for the next page, but only while the last page was full and no request is in
 * flight; the search button, or search from outside, restarts at page 1. The adapter owns the
 * rows, while pageNumber, loading and hasNextPage are shared between the network callbacks and the
 * scroll listener.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.HistoryActivity
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.api.ApiClient
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.QRGroupDateItem
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator
import com.dordator.qr.qrbox.oversea.qr_box_os.model.ActivityGroup
import com.dordator.qr.qrbox.oversea.qr_box_os.model.ActivityItem
import com.dordator.qr.qrbox.oversea.qr_box_os.model.ActivityResponse
import com.dordator.qr.qrbox.oversea.qr_box_os.model.HistoryGroup
import com.dordator.qr.qrbox.oversea.qr_box_os.model.HistoryGroups
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Comparator
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_history_landing.view.*
import kotlinx.android.synthetic.main.view_item_history_landing2.view.*
import kotlinx.android.synthetic.main.view_item_history_landing_item.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HistoryLandingFragment : Fragment() {

    /**
     * Row taps arrive here as the tapped group and open its detail screen.
     */
    private var adapter: HistoryLandingAdapter =
        HistoryLandingAdapter { openHistory(it) }
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Formats both the date sent to the server and the date label; the fixed locale keeps the
     * request format the same on every device.
     */
    private val formatToString = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

    /**
     * Starts as the current moment and changes only through the date picker.
     */
    private var date = Date()
    private var group: HistoryGroup? = null
    private var callHistory: Call<ActivityResponse>? = null
    private var callGroup: Call<HistoryGroups>? = null

    /**
     * Looked up from the service locator on each access rather than kept in a field.
     */
    private val apiClient: ApiClient
        get() = ServiceLocator.getInstance().getService(ApiClient::class.java)

    /**
     * Last page that returned rows; it is set only after a response with data, so a page that
     * failed is requested again on the next scroll.
     */
    private var pageNumber: Int = 1
    /**
     * True while a history request is in flight, which keeps the scroll listener from starting a
     * second one.
     */
    private var loading: Boolean = false
    /**
     * Set when the last page held 20 or more rows, the size taken as a full page.
     */
    private var hasNextPage: Boolean = false

    /**
     * Filled from the group request; its indexes match the entries of the group picker dialog.
     */
    private val groups = arrayListOf<HistoryGroup>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_history_landing, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must be set before the scroll listener runs, since the listener reads it.
        layoutManager = LinearLayoutManager(context)
        // view is non-null here because onCreateView always returns an inflated layout.
        view!!.groupTextView.setOnClickListener { openGroup() }
        view!!.searchButton.setOnClickListener { loadData(1) }
        view!!.dateTextView.setOnClickListener { openDatePicker() }
        view!!.pageView.layoutManager = layoutManager
        view!!.pageView.addOnScrollListener(OnRecyclerScrollListener())
        view!!.pageView.adapter = adapter
        // Until groups arrive, updateUI shows a blank group and today's date.
        loadGroup()
        updateUI()
    }

    private fun updateUI() {
        // Callbacks can arrive after the view is gone, so this returns early then.
        val view = view ?: return
        view.groupTextView.text = group?.searchGroupName ?: ""
        view.dateTextView.text = formatToString.format(date)
    }

    fun search(groupId: String) {
        // The id is parsed to a number. Text that isn't a number, or that matches no loaded group,
        // clears the selection and blanks the label, and the search still runs.
        this.group = groups.firstOrNull { it.id == groupId.toIntOrNull() }
        updateUI()
        loadData(1)
    }

    /**
     * Page 1 empties the list first; a later page is added to the rows already shown. A call still
     * pending is cancelled, so its rows cannot mix with the new ones.
     */
    private fun loadData(page: Int) {
        if (page == 1) adapter.clear()
        callHistory?.cancel()
        loading = true
        callHistory = apiClient.historyGroup(
            page,
            formatToString.format(date),
            group?.id.toString()
        )
        callHistory?.enqueue(object : Callback<ActivityResponse> {
            override fun onResponse(
                call: Call<ActivityResponse>,
                response: Response<ActivityResponse>
            ) {
                response.body()?.let { activityResponse ->
                    activityResponse.data?.let {
                        adapter.addAll(it)
                        pageNumber = page
                        // With 20 rows, for example, hasNextPage is true and reaching the last row
                        // asks for page + 1; with 12 rows, paging stops until a new search.
                        hasNextPage = it.size >= 20
                    }
                }
                // Reset even when the body or data is missing, so the scroll listener can request
                // again.
                loading = false
            }

            override fun onFailure(call: Call<ActivityResponse>, t: Throwable) {
                // A call cancelled for a newer one leaves the flag to the newer call.
                if (!call.isCanceled) loading = false
                Log.e("ERROR", t.message)
            }

        })
    }

    private fun loadGroup() {
        callGroup = apiClient.getHistorySearch()
        callGroup?.enqueue(object : Callback<HistoryGroups> {
            override fun onResponse(call: Call<HistoryGroups>, response: Response<HistoryGroups>) {
                // Groups replace any earlier list, and only a response with a body selects the first
                // group and loads its first page.
                response.body()?.let { historyGroups ->
                    groups.clear()
                    groups.addAll(historyGroups)
                    group = groups.firstOrNull()
                    updateUI()
                    loadData(1)
                }

            }

            override fun onFailure(call: Call<HistoryGroups>, t: Throwable) {
            }

        })
    }

    private fun openHistory(group: ActivityGroup) {
        startActivity(
            Intent(activity, HistoryActivity::class.java).apply {
                // The date goes as a Serializable extra; the group title and id go as strings.
                putExtra("date", date)
                putExtra("group", group.title)
                putExtra("group-id", group.groupID.toString())
            }
        )
    }

    private fun openGroup() {
        val context = activity ?: return
        AlertDialog.Builder(context).apply {
            // Choosing an entry only changes the selection and the label; nothing reloads until
            // search is pressed.
            setItems(groups.map { it.searchGroupName }.toTypedArray()) { dialog, which ->
                this@HistoryLandingFragment.group = groups[which]
                updateUI()
                dialog.dismiss()
            }
        }.show()

    }

    private fun openDatePicker() {
        val calendar = Calendar.getInstance()
        // The picker opens on the current date, and a pick changes only the date and its label.
        calendar.time = date
        val modal = DatePickerDialog.newInstance(
            { _, year, month, dayOfMonth ->
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                date = calendar.time
                updateUI()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        modal.show(activity?.fragmentManager, "date-picker")
    }

    override fun onDestroy() {
        // Cancelled calls still reach onFailure; the history callback sees isCanceled there and
        // leaves loading alone.
        callHistory?.cancel()
        callGroup?.cancel()
        super.onDestroy()
    }

    // Orders items by date, newest first.
    private inner class DateComparator : Comparator<QRGroupDateItem> {

        private val sFormat = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)

        override fun compare(o1: QRGroupDateItem, o2: QRGroupDateItem): Int {
            return try {
                val date1 = sFormat.parse(o1.date)
                val date2 = sFormat.parse(o2.date)
                date2.compareTo(date1)
            } catch (e: ParseException) {
                e.printStackTrace()
                0
            }

        }

    }

    private inner class OnRecyclerScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (hasNextPage && !loading) {
                // Runs on every scroll step. With 20 rows, the request starts once index 19 is
                // visible, and loading blocks repeats while it runs.
                if (layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 1) {
                    loadData(pageNumber + 1)
                }
            }
        }
    }

    private class HistoryLandingViewHolder(
        itemView: View,
        onItemClick: (ActivityGroup) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * Holders are reused for other groups, so the click listener set once in init reads
         * whichever group is bound now.
         */
        private var item: ActivityGroup? = null

        init {
            itemView.setOnClickListener {
                item?.let { onItemClick(it) }
            }
        }

        fun bindData(activityGroup: ActivityGroup) {
            item = activityGroup
            itemView.titleTextView.text = item?.title
            // Clears the rows a reused holder showed for its previous group.
            itemView.containerView.removeAllViews()
            activityGroup.items.onEach {
                addItem(it)
            }
        }

        /**
         * Each item becomes one two-column row inflated into the container.
         */
        private fun addItem(activityItem: ActivityItem) {
            val inflater = LayoutInflater.from(itemView.context)
            val parent = itemView.containerView
            val view = inflater.inflate(R.layout.view_item_history_landing_item, parent, false)
            view.leftTextView.text = activityItem.colLeft
            view.rightTextView.text = activityItem.colRight
            itemView.containerView.addView(view)
        }

    }

    private class HistoryLandingAdapter(val onItemClick: (ActivityGroup) -> Unit) : RecyclerView.Adapter<HistoryLandingViewHolder>() {

        private val items: ArrayList<ActivityGroup> = arrayListOf()

        /**
         * Appends without replacing, which is how later pages extend the list; every change
         * redraws the whole list.
         */
        internal fun addAll(groups: Collection<ActivityGroup> ) {
            this.items.addAll(groups)
            notifyDataSetChanged()
        }

        internal fun clear() {
            items.clear()
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryLandingViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_item_history_landing2, parent, false)
            return HistoryLandingViewHolder(itemView, onItemClick)
        }

        override fun onBindViewHolder(holder: HistoryLandingViewHolder, position: Int) {
            holder.bindData(items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }

    }
}
