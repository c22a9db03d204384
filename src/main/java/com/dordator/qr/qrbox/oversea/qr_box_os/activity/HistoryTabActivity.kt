/*
 * Two-tab screen with a reward page and a history page in a ViewPager. onCreate links the pager
 * adapter to the tab layout, then gives each tab a custom view with a title and a left icon.
 * displayHistory lets callers jump to the history page and start a search there. Positions 0 and 1
 * must mean the same page in the adapter, getTitle and getTitleDrawable.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.widget.TextView

import com.dordator.qr.qrbox.oversea.qr_box_os.R
import com.dordator.qr.qrbox.oversea.qr_box_os.fragment.HistoryLandingFragment
import com.dordator.qr.qrbox.oversea.qr_box_os.fragment.RewardFragment
import kotlinx.android.synthetic.main.activity_history_tab.*

class HistoryTabActivity : AbstractActivity() {

    // Set in onCreate, so displayHistory must not run before onCreate.
    private lateinit var adapter: HistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_tab)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.main_history)

        adapter = HistoryAdapter(supportFragmentManager)
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)

        // This runs after setupWithViewPager, so the tabs already exist. The adapter gives a
        // tabCount of 2: tab 0 gets the reward title and icon, and tab 1 gets the history ones.
        tabLayout.let {
            for (tabIndex in 0 until it.tabCount) {
                val tabContent = LayoutInflater.from(this).inflate(R.layout.view_tab_left_icon, null, false)
                tabContent.findViewById<TextView>(R.id.tabContent)
                        .text = getTitle(tabIndex)
                tabContent.findViewById<TextView>(R.id.tabContent)
                        .setCompoundDrawablesWithIntrinsicBounds(getTitleDrawable(tabIndex), 0, 0, 0)
                tabLayout.getTabAt(tabIndex)?.customView = tabContent
            }
        }
    }

    // Selects page 1, the history page, and passes groupId to that page's search.
    fun displayHistory(groupId: String) {
        viewPager.currentItem = 1
        // instantiateItem returns the fragment the FragmentManager already holds for page 1, or
        // else creates one through getItem.
        val historyLanding = adapter.instantiateItem(viewPager, 1) as HistoryLandingFragment?
        historyLanding?.search(groupId)
    }

    // Any position other than 0 or 1 gives an empty title.
    private fun getTitle(position: Int): String {
        return when (position) {
            0 -> {
                "แต้มสะสม"
            }
            1 -> {
                "ประวัติการทำรายการ"
            }
            else -> ""
        }
    }

    // Returns 0 for other positions, which setCompoundDrawablesWithIntrinsicBounds treats as no
    // drawable.
    private fun getTitleDrawable(position: Int): Int {
        return when (position) {
            0 -> R.drawable.icon_reward
            1 -> R.drawable.icon_t_history
            else -> 0
        }
    }

    // The page order here must match the title helpers. Any position other than 0 or 1 throws an
    // exception.
    private class HistoryAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> RewardFragment()
                1 -> HistoryLandingFragment()
                else -> throw IllegalArgumentException()
            }
        }

        override fun getCount(): Int = 2
    }
}
