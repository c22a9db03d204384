/*
 * Represents a QR record in list form: app ID and name, record ID, customer ID, code, coordinates,
 * scan time, sync status, RIDSERVER and an IsHeader flag. ParseStringToObject reads one JSON
 * object and ParseStringToArrayList reads array text. Both fill the same eight keys and leave
 * APP_ID, APP_NAME and IsHeader at their constructor values.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Object_QR_LIST {
    public String APP_ID;
    public String APP_NAME;
    public String RID;
    public String CUSTOMERID;
    public String QRCODE;
    public String LAT;
    public String LONG;
    public String SCANDATE;
    public String SYNCSTATUS;
    public String RIDSERVER;
    public String IsHeader;

    public Object_QR_LIST() {
        APP_ID = "3";
        APP_NAME = "";
        RID = "";
        CUSTOMERID = "";
        QRCODE = "";
        LAT = "";
        LONG = "";
        SCANDATE = "";
        SYNCSTATUS = "";
        RIDSERVER = "";
        // IsHeader is never read from JSON, so parsed rows hold "N" unless a caller changes it
        // after parsing.
        IsHeader = "N";
    }

    @Override
    public String toString() {
        // APP_ID and APP_NAME do not appear in this output.
        return "{RID:'" + this.RID + "', CUSTOMERID:'" + this.CUSTOMERID + "', QRCODE:'" + this.QRCODE + "', LAT:'" + this.LAT + "', LONG:'" + this.LONG + "', SCANDATE:'" + this.SCANDATE + "', SYNCSTATUS:'" + this.SYNCSTATUS + "', RIDSERVER:'" + this.RIDSERVER + "', IsHeader:'" + this.IsHeader + "'}";
    }

    public static Object_QR_LIST ParseStringToObject(String strValue) {
        try {
            Object_QR_LIST objQR = new Object_QR_LIST();

            // If any of the eight keys is missing, the catch returns a blank record with only
            // APP_ID "3" and IsHeader "N" set, and nothing is logged.
            JSONObject jsonQR = new JSONObject(strValue);
            objQR.RID = jsonQR.getString("RID");
            objQR.CUSTOMERID = jsonQR.getString("CUSTOMERID");
            objQR.QRCODE = jsonQR.getString("QRCODE");
            objQR.LAT = jsonQR.getString("LAT");
            objQR.LONG = jsonQR.getString("LONG");
            objQR.SCANDATE = jsonQR.getString("SCANDATE");
            objQR.SYNCSTATUS = jsonQR.getString("SYNCSTATUS");
            objQR.RIDSERVER = jsonQR.getString("RIDSERVER");

            return objQR;
        } catch (Exception e) {
            return new Object_QR_LIST();
        }
    }

    public static ArrayList<Object_QR_LIST> ParseStringToArrayList(String strValue){
        try {
            ArrayList<Object_QR_LIST> returnArrayList = new ArrayList<>();

            JSONArray jArrayQR = new JSONArray(strValue);

            if(jArrayQR.length() > 0) {
                for(int index = 0; index < jArrayQR.length(); index++) {
                    // Each element is parsed again from its text, so a non-object element throws
                    // and the whole list comes back empty.
                    JSONObject jsonQR = new JSONObject(jArrayQR.optString(index));
                    Object_QR_LIST tmp = new Object_QR_LIST();

                    tmp.RID = jsonQR.getString("RID");
                    tmp.CUSTOMERID = jsonQR.getString("CUSTOMERID");
                    tmp.QRCODE = jsonQR.getString("QRCODE");
                    tmp.LAT = jsonQR.getString("LAT");
                    tmp.LONG = jsonQR.getString("LONG");
                    // SCANDATE is copied as is; unlike Object_QR's list parser, no "T" is
                    // replaced.
                    tmp.SCANDATE = jsonQR.getString("SCANDATE");
                    tmp.SYNCSTATUS = jsonQR.getString("SYNCSTATUS");
                    tmp.RIDSERVER = jsonQR.getString("RIDSERVER");
                    returnArrayList.add(tmp);
                }
            }

            return  returnArrayList;
        } catch (Exception e) {
            // Logged under an empty tag before an empty list is returned, so any partial rows are
            // dropped.
            Log.e("",e.toString());
            return new ArrayList<>();
        }
    }
}
