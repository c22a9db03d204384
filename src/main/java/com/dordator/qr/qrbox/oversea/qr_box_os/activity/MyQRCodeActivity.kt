/*
 * loadPage marks a request as loading and keeps its call. When the body arrives, its items are
 * merged into groups and the page state advances. The scroll listener asks for the next page only
 * while hasNextPage is set and nothing is loading. DateAdapter reads groups in insertion order, so
 * list positions follow the order dates first arrived. openDate keeps at most one day request
 * alive, and onDestroy cancels both kinds of call.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.QRDateItem
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.QRDateItems
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.QRGroupDateItem
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.QRItems

import java.text.SimpleDateFormat
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * "My QR": the user's scans by date (HistoryByDate, pages of 20, the next page loaded when the end
 * of the list shows), one row per date listing what was scanned that day. Tapping a date shows
 * that day's codes (HistoryInDate) in a dialog.
 */
class MyQRCodeActivity : AbstractActivity() {

    private val TAG = MyQRCodeActivity::class.java.simpleName

    /** One group per date, in the order the server sends them; a date spanning two pages stays one row. */
    private val groups = LinkedHashMap<String, QRGroupDateItem>()
    private val adapter = DateAdapter()

    /**
     * This changes only when a page's body arrives. After a failed or empty response, the next
     * scroll asks for the same page number again.
     */
    private var pageNumber = 1
    /**
     * This stays false until a page comes back full. A page shorter than PAGE_SIZE ends paging.
     */
    private var hasNextPage = false
    /**
     * onScroll fires many times while one page is in flight, and this flag keeps those calls from
     * starting duplicate requests.
     */
    private var loading = false

    private var pageCall: Call<QRDateItems>? = null
    private var dayCall: Call<QRItems>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.main_my_qr)

        val listView = ListView(this)
        setContentView(listView)
        listView.adapter = adapter
        // The clicked position is looked up in groups' insertion order through
        // DateAdapter.getItem.
        listView.setOnItemClickListener { _, _, position, _ -> openDate(adapter.getItem(position).date) }
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            }

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // This is true once the last row is on screen. For example, 20 rows with rows 12
                // to 19 visible gives 12 + 8 >= 20. An empty list also gives 0 + 0 >= 0, but
                // hasNextPage is still false before the first page arrives.
                if (hasNextPage && !loading && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadPage(pageNumber + 1)
                }
            }
        })

        // Only the first page is asked for here; later pages come from scrolling.
        loadPage(1)
    }

    override fun onDestroy() {
        // Cancelled calls end in onFailure, which only clears the flag and logs.
        pageCall?.cancel()
        dayCall?.cancel()
        super.onDestroy()
    }

    private fun loadPage(page: Int) {
        loading = true
        // The call is kept so that onDestroy can cancel it.
        pageCall = apiClient.historyByDate(page).apply {
            enqueue(object : Callback<QRDateItems> {
                override fun onResponse(call: Call<QRDateItems>, response: Response<QRDateItems>) {
                    // A response without a body leaves pageNumber and hasNextPage unchanged, but
                    // loading is still cleared.
                    response.body()?.let {
                        pageNumber = page
                        // A page of exactly 20 items counts as full. So 20 items followed by an
                        // empty page costs one extra request, and that request sets this flag to
                        // false.
                        hasNextPage = it.size >= PAGE_SIZE
                        addItems(it)
                    }
                    loading = false
                }

                override fun onFailure(call: Call<QRDateItems>, t: Throwable) {
                    loading = false
                    Log.e(TAG, "HistoryByDate : $t")
                }
            })
        }
    }

    private fun addItems(items: List<QRDateItem>) {
        for (item in items) {
            // Items with no date all share one group, shown with a blank title.
            val date = item.date ?: ""
            // getOrPut makes a group only for a date's first item. Later items of that date, on
            // this page or a later one, are appended to it.
            groups.getOrPut(date) { QRGroupDateItem(date) }.items.add(item)
        }
        // The adapter is refreshed once per page, after all of the page's items are grouped.
        adapter.notifyDataSetChanged()
    }

    private fun openDate(date: String) {
        // Only the most recently tapped date gets an answer; any earlier request still pending is
        // dropped.
        dayCall?.cancel()
        // Only page 1 is requested, so the dialog shows just what the first page of that day
        // returns.
        dayCall = apiClient.historyInDate(1, date).apply {
            enqueue(object : Callback<QRItems> {
                override fun onResponse(call: Call<QRItems>, response: Response<QRItems>) {
                    val items = response.body() ?: return
                    // The reply can arrive after the user has left the screen, and then no dialog
                    // is built.
                    if (isFinishing) return
                    // This gives a 24-hour clock with English digits, so a scan at 2:05 pm shows
                    // as "14:05".
                    val time = SimpleDateFormat("HH:mm", Locale.ENGLISH)
                    // A code with no scan time is shown alone, and an item with no code becomes an
                    // empty line.
                    val lines = items.map { item ->
                        item.scanDate?.let { "${item.qrCode}  ${time.format(it)}" } ?: (item.qrCode ?: "")
                    }
                    // No item listener is given, so the rows are for display only.
                    AlertDialog.Builder(this@MyQRCodeActivity)
                            .setTitle(date)
                            .setItems(lines.toTypedArray(), null)
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                }

                override fun onFailure(call: Call<QRItems>, t: Throwable) {
                    Log.e(TAG, "HistoryInDate : $t")
                }
            })
        }
    }

    /** What one date row says about an item: its group, product and count, or the zoom call's time and status. */
    private fun describe(item: QRDateItem): String {
        // Zoom rows are matched by the exact group name, with case counting.
        val parts = if ("Zoom" == item.historyGroup) {
            listOf("Zoom", item.zoomTime, item.status)
        } else {
            listOf(item.historyGroup, item.substance, item.packSize, "x ${item.count}")
        }
        // Null and blank parts are dropped before joining. For example, group "A" with no
        // substance, pack "500ml" and count 3 gives "A 500ml x 3".
        return parts.filter { !it.isNullOrBlank() }.joinToString(" ")
    }

    private inner class DateAdapter : BaseAdapter() {

        override fun getCount(): Int = groups.size

        /**
         * elementAt walks the map's values from the start, so the cost of each call grows with the
         * position.
         */
        override fun getItem(position: Int): QRGroupDateItem = groups.values.elementAt(position)

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows have both text views rewritten on every bind, so no text from an
            // earlier row is left behind.
            val view = convertView
                    ?: LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
            val group = getItem(position)
            view.findViewById<TextView>(android.R.id.text1).text = group.date
            // This shows one line per item of the date, in the order the items arrived.
            view.findViewById<TextView>(android.R.id.text2).text = group.items.joinToString("\n") { describe(it) }
            return view
        }
    }

    companion object {
        /**
         * A page of this length or longer means another page may follow.
         */
        private const val PAGE_SIZE = 20
    }
}
