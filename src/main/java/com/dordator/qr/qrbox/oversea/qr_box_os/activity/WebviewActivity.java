/*
 * Shows a fixed web page under a custom action bar whose back button closes the activity. onCreate
 * sets up the bar through initTab before loading the page into the layout's WebView, and any
 * failure in the bar setup is only logged, so the page still loads.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dordator.qr.qrbox.oversea.qr_box_os.R;

public class WebviewActivity extends AppCompatActivity {

    private String TAG = WebviewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_webview);
        initTab();
        WebView mWeb = findViewById(R.id.mWebview);
        // No WebView settings are changed before loading, so the platform defaults apply,
        // including JavaScript staying off.
        mWeb.loadUrl("http://qr.service.example/box/index.html");
    }

    protected void initTab() {
        try {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
           android.support.v7.app.ActionBar.LayoutParams lp = new android.support.v7.app.ActionBar.LayoutParams(android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT, android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(mCustomView, lp);
            actionBar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);

            // This second inflation replaces the view set just above and is the one given the
            // campaign-detail title and a visible back button that finishes the activity.
            View mActionBarView = getLayoutInflater().inflate(R.layout.custom_actionbar, null);
            ((TextView) mActionBarView.findViewById(R.id.txt_tab_name)).setText(R.string.txt_button_campaign_detail);
            mActionBarView.findViewById(R.id.btnBackBar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            mActionBarView.findViewById(R.id.btnBackBar).setVisibility(View.VISIBLE);
            actionBar.setCustomView(mActionBarView, new android.support.v7.app.ActionBar.LayoutParams(
                    android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT, android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT));

            getSupportActionBar().setDisplayShowCustomEnabled(true);

            // Zeroing the parent Toolbar's content insets lets the custom view span the full
            // width; a parent that is not a Toolbar throws here and is only logged.
            Toolbar parent = (Toolbar) mActionBarView.getParent();
            parent.setContentInsetsAbsolute(0, 0);


        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }
}
