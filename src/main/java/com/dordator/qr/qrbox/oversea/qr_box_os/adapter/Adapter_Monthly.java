/*
 * Feeds a list of month entries, one row per item showing its DISPLAY_MONTH text. It reads the
 * list passed to the constructor by reference, so changes to that list show once the adapter is
 * notified.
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
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Monthly;

import java.util.ArrayList;

public class Adapter_Monthly extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<Object_Monthly> mListMonth;
    private String TAG = Adapter_Monthly.class.getSimpleName();

    public Adapter_Monthly(Context context,ArrayList<Object_Monthly> mList) {
        mContext = context;
        mListMonth = mList;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mListMonth.size();
    }

    @Override
    public Object getItem(int position) {
        return mListMonth.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates a new item_month row; a failure while
        // setting the text is only logged, and the unfilled row is still returned.
        View itemView = inflater.inflate(R.layout.item_month, parent, false);
        try{
            TextView txtMonthName = itemView.findViewById(R.id.txtMonthName);
            String mName = mListMonth.get(position).DISPLAY_MONTH;
            txtMonthName.setText(mName);
        }
        catch(Exception e)
        {
            Log.e( TAG, "getView : " + e.toString() );
        }

        return itemView;
    }
}
