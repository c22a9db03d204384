/*
 * Shows a list of the current user's reward summaries, fetched from the API, in a RecyclerView.
 * onActivityCreated attaches the adapter and then starts fetchData, which cancels any earlier
 * request and enqueues a new one keyed by user ID and locale language. A successful body replaces
 * the adapter's items wholesale. Tapping a row's history button hands that reward's groupID to the
 * host activity's displayHistory. The only shared request state is rewardCall, which both
 * fetchData and onDestroy cancel.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox
import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.HistoryTabActivity
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.api.ApiClient
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Reward
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Rewards
import com.squareup.picasso.Picasso

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RewardFragment : Fragment() {

    /**
     * Null until the first fetch; kept so that a newer fetch or onDestroy can cancel the request
     * still in flight.
     */
    private var rewardCall: Call<Rewards>? = null

    /**
     * A null activity skips the call, and a null groupID is passed as "". The host must be a
     * HistoryTabActivity, or the cast throws.
     */
    private val adapter = RewardAdapter {
        (activity as HistoryTabActivity?)?.displayHistory(it.groupID ?: "")
    }

    /**
     * Looked up from the ServiceLocator on every access rather than cached.
     */
    private val apiClient: ApiClient get() = ServiceLocator.getInstance().getService(ApiClient::class.java)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reward, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Runs after the adapter is attached, so a response always has a list to fill.
        fetchData()
    }

    private fun fetchData() {
        // Cancelling first stops an older, slower response from overwriting newer data; its
        // onFailure then sees isCanceled and shows no toast.
        this.rewardCall?.cancel()

        this.rewardCall = apiClient.getSummaryHistory(QRBox.getInstance().user.USERID, QRBox.getInstance().getLocale(activity).language)
        this.rewardCall?.enqueue(object: Callback<Rewards> {
            override fun onFailure(call: Call<Rewards>, t: Throwable) {
                // A call cancelled by a newer fetch or by onDestroy says nothing.
                if (!call.isCanceled) Toast.makeText(activity, R.string.scan_error_popup_desc, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<Rewards>, response: Response<Rewards>) {
                // Retrofit gives a null body for unsuccessful responses, so these leave the list
                // unchanged and show no message.
                val rewards = response.body() ?: return
                adapter.addAll(rewards)
            }

        })
    }

    override fun onDestroy() {
        // Cancelling here stops callbacks from reaching the adapter or showing a toast after the
        // fragment is gone.
        rewardCall?.cancel()
        super.onDestroy()
    }


    /**
     * Owns the item list and passes the same click callback to every holder it creates.
     */
    private class RewardAdapter(val onHistoryClick: (Reward) -> Unit) : RecyclerView.Adapter<RewardViewHolder>() {
        private val items = arrayListOf<Reward>()

        /**
         * Replaces the current items, then redraws the whole list.
         */
        fun addAll(list: List<Reward>) {
            this.items.clear()
            this.items.addAll(list)
            this.notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RewardViewHolder {
            return RewardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_item_reward, parent, false), onHistoryClick)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RewardViewHolder, position: Int) {
            holder.bindData(items[position])
        }

    }

    private class RewardViewHolder(itemView: View, onHistoryClick: (Reward) -> Unit) : RecyclerView.ViewHolder(itemView) {
        /**
         * The listener is installed once per holder, but holders are recycled, so it reads
         * whichever reward bindData stored last; null before the first bind, so early clicks do
         * nothing.
         */
        private var reward: Reward? = null

        init {
            itemView.findViewById<TextView>(R.id.historyButton).setOnClickListener {
                reward?.let(onHistoryClick)
            }
        }

        fun bindData(reward: Reward) {
            this.reward = reward

            itemView.findViewById<TextView>(R.id.titleTextView).text = reward.title
            itemView.findViewById<TextView>(R.id.descriptionTextView).text = reward.description
            // A missing total shows as "0".
            itemView.findViewById<TextView>(R.id.totalTextView).text = reward.total ?: "0"
            itemView.findViewById<TextView>(R.id.unitTextView).text = reward.unit

            // An empty URL is treated like no image: for example, "" becomes null and takes the
            // else branch.
            val imageURL = reward.imageURL.let { if (it == "") null else it }
            if (imageURL != null) {
                Picasso.with(itemView.context)
                        .load(imageURL)
                        .fit()
                        .centerCrop()
                        .into(itemView.findViewById<ImageView>(R.id.imageView))
            } else {
                // Clears the image so a recycled row does not keep the previous reward's picture.
                itemView.findViewById<ImageView>(R.id.imageView).setImageResource(0)
            }
        }
    }

}
