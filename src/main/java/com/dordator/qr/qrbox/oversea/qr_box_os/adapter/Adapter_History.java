/*
 * Feeds a ListView of scan history. Each row shows a QR code split into four dash-separated
 * groups, the time part of its scan date, and a sync-status text, colour and icon. getView builds
 * a fresh row on every call from the list passed to the constructor. That list is held by
 * reference rather than copied, so changes to it appear once the adapter is notified.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordator.qr.qrbox.oversea.qr_box_os.R;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_QR;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Adapter_History extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<Object_QR> mListQR;
    private String TAG = Adapter_History.class.getSimpleName();

    public Adapter_History(Context context, ArrayList<Object_QR> mList) {
        mContext = context;
        mListQR = mList;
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
        // The row position doubles as the id, so ids do not stay with an entry when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object_QR mQR = mListQR.get(position);

            // convertView is ignored, so every call inflates a new row.
            View itemView = inflater.inflate(R.layout.item_history, parent, false);

        try{
            TextView txt_qr_id = itemView.findViewById(R.id.txt_qr_id);
            TextView txt_time = itemView.findViewById(R.id.txt_time);
            TextView txt_status = itemView.findViewById(R.id.txt_sync_status);
            ImageView btn_status = itemView.findViewById(R.id.btn_status);

            // Needs at least 20 characters: "12345678901234567890" becomes
            // "12345-67890-12345-67890", and characters past 20 are dropped. A shorter code
            // throws, and the row is returned unfilled after the catch logs it.
            String mQR_ID = mQR.QRCODE.substring(0, 5) + "-" + mQR.QRCODE.substring(5, 10) + "-" + mQR.QRCODE.substring(10, 15) + "-" + mQR.QRCODE.substring(15, 20);

            SimpleDateFormat mSimpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // SCANDATE must match yyyy-MM-dd HH:mm:ss or parse throws before anything is shown.
            // Only the HH:mm:ss part is displayed, so a value ending in 08:15:30 shows 08:15:30.
            Date mDate = mSimpleDate.parse(mQR.SCANDATE);
            SimpleDateFormat mSimpleString = new SimpleDateFormat("HH:mm:ss");
            String mTime = mSimpleString.format(mDate);

            txt_qr_id.setText(mQR_ID);
            txt_time.setText(mTime);
            if(mQR.SYNCSTATUS.equals("N"))
            {
                txt_status.setText(R.string.history_status_wait);
                txt_status.setTextColor(mContext.getResources().getColor(R.color.Custom_FonSubt_Color));
                btn_status.setImageResource(R.drawable.icn_info_red);
            }
            else if(mQR.SYNCSTATUS.equals("I"))
            {
                txt_status.setText(R.string.history_status_wrong_format);
                txt_status.setTextColor(mContext.getResources().getColor(R.color.Custom_Font_Color_Red));
                btn_status.setImageResource(R.drawable.icn_info_red);
            }
            else if(mQR.SYNCSTATUS.equals("R"))
            {
                txt_status.setText(R.string.history_status_error);
                txt_status.setTextColor(mContext.getResources().getColor(R.color.Custom_FonSubt_Color));
                btn_status.setImageResource(R.drawable.icn_info_red);
            }
            else if(mQR.SYNCSTATUS.equals("D"))
            {
                txt_status.setText(R.string.history_status_success);
                txt_status.setTextColor(mContext.getResources().getColor(R.color.Custom_Font_Color_BlueLight));
                btn_status.setImageResource(R.drawable.icn_info_grey);
                btn_status.setVisibility(View.INVISIBLE);
            }
            else
            {
                txt_status.setText(R.string.history_status_success);
                txt_status.setTextColor(mContext.getResources().getColor(R.color.Custom_Font_Color_BlueLight));
                btn_status.setImageResource(R.drawable.icn_info_grey);
                btn_status.setVisibility(View.INVISIBLE);
            }

        }
        catch(Exception e)
        {
            Log.e( TAG, "getView : " + e.toString() );
        }

        return itemView;
    }
}
