/*
 * Shows a terms page from a URL passed in by the caller, and returns RESULT_OK only after the user
 * ticks the checkbox and presses the register button. create builds the launching Intent with that
 * URL, and onCreate reads it back and loads it into the WebView. The back button in the custom
 * action bar finishes without setting a result.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebViewClient
import android.widget.TextView
import com.dordator.qr.qrbox.oversea.qr_box_os.R
import kotlinx.android.synthetic.main.activity_term_and_condition.*

class TermAndConditionActivity : AbstractActivity() {

    companion object {

        private const val EXTRA_TERM_URL = "extra-url"

        /**
         * Launch through this Intent so the URL extra is present under the key onCreate reads.
         */
        fun create(context: Context, url: String): Intent {
            return Intent(context, TermAndConditionActivity::class.java).apply {
                putExtra(EXTRA_TERM_URL, url)
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_term_and_condition)
        initTab()

        // The register button follows the checkbox, so unticking it disables the button again.
        conditionCheckbox.setOnCheckedChangeListener { buttonView, isChecked ->
            registerButton.isEnabled = isChecked
        }

        registerButton.setOnClickListener {
            agree()
        }

        // A plain WebViewClient makes links followed from the page load inside this WebView rather
        // than in another app.
        webView.webViewClient = WebViewClient()
        val url = intent.getStringExtra(EXTRA_TERM_URL)
        loadURL(url)
    }

    private fun loadURL(url: String) {
        webView.loadUrl(url)
    }


    private fun agree() {
        setResult(Activity.RESULT_OK)
        finish()
    }


    // Puts a custom action bar in place with the registration title and a visible back button. Any
    // exception on the way, such as the parent not being a Toolbar, is only logged, so the screen
    // still opens.
    private fun initTab() {

        try {
            val actionBar = supportActionBar
            val inflater: LayoutInflater = (getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
            val v = inflater.inflate(R.layout.custom_actionbar, null)

            // Set up your ActionBar
            actionBar?.setCustomView(v, ActionBar.LayoutParams(
                    ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT))
            actionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            val actionbarView = layoutInflater.inflate(R.layout.custom_actionbar, null)

            val mTextBackBar = actionbarView.findViewById<TextView>(R.id.txt_tab_name)
            mTextBackBar.setText(R.string.register_title_text)
            val mBtnBackBar = actionbarView.findViewById<View>(R.id.btnBackBar)
            mBtnBackBar.visibility = View.VISIBLE
            mBtnBackBar.setOnClickListener {
                finish()
            }
            actionBar?.setCustomView(actionbarView, ActionBar.LayoutParams(
                    ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT))
            supportActionBar!!.setDisplayShowCustomEnabled(true)
            // Zero insets let the custom view fill the toolbar edge to edge.
            val parent = actionbarView.parent as Toolbar
            parent.setContentInsetsAbsolute(0, 0)
        } catch (ex: Exception) {
            Log.e("INITTAB", ex.toString())
        }
    }
}
