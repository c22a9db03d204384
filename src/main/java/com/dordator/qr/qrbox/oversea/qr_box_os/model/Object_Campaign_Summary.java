/*
 * Models one campaign's QR summary row: ID, name, total and unit counts, a detail URL, summary
 * text, last-update stamp, an active flag and a display flag, all kept as strings.
 * ParseStringToArrayList fills a list of them from JSON array text and needs all nine keys on
 * every element. toString prints eight of the fields; DisplaySummary does not appear in its
 * output.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Object_Campaign_Summary {
    public String CampaignID;
    public String CampaignName;
    public String TotalQR;
    public String UnitQR;
    public String URLDetail;
    public String SummaryQR;
    public String LastUpdate;
    /**
     * Holds the raw string from the JSON with no conversion to boolean, so any comparison must
     * match that exact text.
     */
    public String IsActive;
    public String DisplaySummary;

    public Object_Campaign_Summary() {
        CampaignID = "";
        CampaignName = "";
        TotalQR = "";
        UnitQR = "";
        URLDetail = "";
        SummaryQR = "";
        LastUpdate = "";
        IsActive = "";
        DisplaySummary = "";
    }

    @Override
    public String toString() {
        return "{CampaignID:'" + this.CampaignID + "', CampaignName:'" + this.CampaignName + "', TotalQR:'" + this.TotalQR + "', UnitQR:'" + this.UnitQR + "', URLDetail:'" + this.URLDetail + "', SummaryQR:'" + this.SummaryQR + "', LastUpdate:'" + this.LastUpdate + "', IsActive:'" + this.IsActive + "'}";
    }

    public static ArrayList<Object_Campaign_Summary> ParseStringToArrayList(String strValue){
        try {
            ArrayList<Object_Campaign_Summary> returnArrayList = new ArrayList<>();

            JSONArray jArrayCampaignSum = new JSONArray(strValue);

            // An empty array skips the loop and returns an empty list, the same result as a parse
            // failure.
            if(jArrayCampaignSum.length() > 0) {
                for(int index = 0; index < jArrayCampaignSum.length(); index++) {
                    JSONObject jsonCampaignSummary = new JSONObject(jArrayCampaignSum.optString(index));
                    Object_Campaign_Summary objCampaignSum = new Object_Campaign_Summary();

                    // Every key is read with getString, which throws if the key is absent. A row
                    // missing any one of the nine keys makes the catch return an empty list,
                    // losing the rows read before it.
                    objCampaignSum.CampaignID = jsonCampaignSummary.getString("CampaignID");
                    objCampaignSum.CampaignName = jsonCampaignSummary.getString("CampaignName");
                    objCampaignSum.TotalQR = jsonCampaignSummary.getString("TotalQR");
                    objCampaignSum.UnitQR = jsonCampaignSummary.getString("UnitQR");
                    objCampaignSum.URLDetail = jsonCampaignSummary.getString("URLDetail");
                    objCampaignSum.SummaryQR = jsonCampaignSummary.getString("SummaryQR");
                    objCampaignSum.LastUpdate = jsonCampaignSummary.getString("LastUpdate");
                    objCampaignSum.IsActive = jsonCampaignSummary.getString("IsActive");
                    objCampaignSum.DisplaySummary = jsonCampaignSummary.getString("DisplaySummary");

                    returnArrayList.add(objCampaignSum);
                }
            }

            return  returnArrayList;
        } catch (Exception e) {
            // Only logged, under an empty tag; the method never throws and never returns null.
            Log.e("",e.toString());
            return new ArrayList<>();
        }
    }
}
