/*
 * Represents one scanned QR record: app ID, the RID and SID identifiers, user, QR type, the code
 * text, latitude and longitude, scan time, sync flag and an integer company ID. Two static parsers
 * build records from JSON, one from a single object and one from array text. Both read every field
 * except APP_ID and need all ten keys; otherwise they fall back to defaults.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Object_QR {
    public String APP_ID;
    public String RID;
    public String SID;
    public String USERID;
    public String QRTYPE;
    public String QRCODE;
    public String LAT;
    public String LONG;
    public String SCANDATE;
    public String SYNCSTATUS;
    /**
     * A primitive int that the constructor does not set, so it stays 0 until a parser reads
     * COMPANY_ID.
     */
    public int COMPANY_ID;

    public Object_QR() {
        APP_ID = "3";
        RID = "";
        SID = "";
        USERID = "";
        // New records start with QRTYPE "2" and SYNCSTATUS "N"; parsed records take whatever the
        // JSON holds.
        QRTYPE = "2";
        QRCODE = "";
        LAT = "";
        LONG = "";
        SCANDATE = "";
        SYNCSTATUS = "N";
    }

    @Override
    public String toString() {
        return "{APP_ID:'" + this.APP_ID + "', RID:'" + this.RID + "', SID:'" + this.SID + "', USERID:'" + this.USERID + "', QRTYPE:'" + this.QRTYPE + "', QRCODE:'" + this.QRCODE + "', LAT:'" + this.LAT + "', LONG:'" + this.LONG + "', SCANDATE:'" + this.SCANDATE + "', SYNCSTATUS:'" + this.SYNCSTATUS + "', COMPANY_ID: " + this.COMPANY_ID + "}";
    }

    public static Object_QR ParseStringToObject(String strValue) {
        try {
            Object_QR objQR = new Object_QR();

            JSONObject jsonQR = new JSONObject(strValue);
            objQR.RID = jsonQR.getString("RID");
            objQR.SID = jsonQR.getString("SID");
            objQR.USERID = jsonQR.getString("USERID");
            objQR.QRTYPE = jsonQR.getString("QRTYPE");
            objQR.QRCODE = jsonQR.getString("QRCODE");
            objQR.LAT = jsonQR.getString("LAT");
            objQR.LONG = jsonQR.getString("LONG");
            objQR.SCANDATE = jsonQR.getString("SCANDATE");
            objQR.SYNCSTATUS = jsonQR.getString("SYNCSTATUS");
            // getInt accepts a number or a numeric string. Anything else throws, and the whole
            // object resets to defaults, discarding the fields already read.
            objQR.COMPANY_ID = jsonQR.getInt("COMPANY_ID");

            return objQR;
        } catch (Exception e) {
            // The failure returns a default record silently, with no log.
            return new Object_QR();
        }
    }

    public static ArrayList<Object_QR> ParseStringToArrayList(String strValue){
        try {
            ArrayList<Object_QR> returnArrayList = new ArrayList<>();

            JSONArray jArrayQR = new JSONArray(strValue);

            if(jArrayQR.length() > 0) {
                for(int index = 0; index < jArrayQR.length(); index++) {
                    JSONObject jsonQR = new JSONObject(jArrayQR.optString(index));
                    Object_QR tmp = new Object_QR();

                    tmp.RID = jsonQR.getString("RID");
                    tmp.SID = jsonQR.getString("SID");
                    tmp.USERID= jsonQR.getString("USERID");
                    tmp.QRTYPE= jsonQR.getString("QRTYPE");
                    tmp.QRCODE= jsonQR.getString("QRCODE");
                    tmp.LAT= jsonQR.getString("LAT");
                    tmp.LONG= jsonQR.getString("LONG");
                    // Replaces every "T" in the stamp with a space, so a form like
                    // "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd HH:mm:ss". ParseStringToObject
                    // keeps SCANDATE as received.
                    tmp.SCANDATE= jsonQR.getString("SCANDATE").replace("T", " ");
                    tmp.SYNCSTATUS= jsonQR.getString("SYNCSTATUS");
                    tmp.COMPANY_ID= jsonQR.getInt("COMPANY_ID");
                    returnArrayList.add(tmp);
                }
            }

            return  returnArrayList;
        } catch (Exception e) {
            Log.e("",e.toString());
            return new ArrayList<>();
        }
    }
}
