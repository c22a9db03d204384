/*
 * Feeds a list of per-date scan totals, one item_summary row per entry showing its ScanDate and
 * its TotalQR count. The list passed to the constructor is read by reference, so later changes to
 * it show once the adapter is notified.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordator.qr.qrbox.oversea.qr_box_os.R;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_QR_Summary;

import java.util.ArrayList;

public class Adapter_Summary extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<Object_QR_Summary> mListQR;
    private String TAG = Adapter_Summary.class.getSimpleName();


    public Adapter_Summary(Context mContext, ArrayList<Object_QR_Summary> mListQR) {
        this.mContext = mContext;
        this.mListQR = mListQR;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mListQR.size();
    }

    @Override
    public Object getItem(int position) {
        return mListQR.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Every call inflates a fresh row and ignores convertView; a failure while filling is
        // logged, and the row is returned as inflated.
        View itemView = inflater.inflate(R.layout.item_summary, parent, false);
        try {
            TextView txt_qr_date = itemView.findViewById(R.id.txt_qr_date);
            TextView txt_qr_detail = itemView.findViewById(R.id.txt_qr_detail);

            Object_QR_Summary mSummary = mListQR.get(position);
            txt_qr_date.setText(mSummary.ScanDate);
            // Concatenating a space guarantees a String, so the CharSequence overload of setText
            // is used whatever TotalQR's type, never the resource-id overload.
            txt_qr_detail.setText(mSummary.TotalQR + " ");

        } catch (Exception e) {
            Log.e(TAG, "getView : " + e.toString());
        }

        return itemView;
    }

}
