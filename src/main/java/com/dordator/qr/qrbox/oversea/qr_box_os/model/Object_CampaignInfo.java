/*
 * Holds one banner entry: ID, image path, link, description, app ID and order, each a string
 * defaulting to empty. ParseStringToArrayList builds a list of them from JSON array text.
 * BannerOrder stays a string and is not used to sort, so rows keep their array order.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Object_CampaignInfo {
    public String BannerID;
    public String Path;
    public String URLLink;
    public String Description;
    public String AppID;
    public String BannerOrder;

    public Object_CampaignInfo() {
        BannerID = "";
        Path = "";
        URLLink = "";
        Description = "";
        AppID = "";
        BannerOrder = "";
    }

    @Override
    public String toString() {
        return "{BannerID:'" + this.BannerID + "', Path:'" + this.Path + "', URLLink:'" + this.URLLink + "', Description:'" + this.Description + "', AppID:'" + this.AppID + "', BannerOrder:'" + this.BannerOrder + "'}";
    }

    public static ArrayList<Object_CampaignInfo> ParseStringToArrayList(String strValue){
        try {
            ArrayList<Object_CampaignInfo> returnArrayList = new ArrayList<>();

            JSONArray jArrayCampaign = new JSONArray(strValue);

            // The length check only skips the loop; "[]" already yields an empty list without it.
            if(jArrayCampaign.length() > 0) {
                for(int index = 0; index < jArrayCampaign.length(); index++) {
                    JSONObject jsonCampaign = new JSONObject(jArrayCampaign.optString(index));
                    Object_CampaignInfo tmp = new Object_CampaignInfo();

                    // getString throws when a key is absent, so one incomplete banner sends
                    // control to the catch and the result is empty rather than partial.
                    tmp.BannerID = jsonCampaign.getString("BannerID");
                    tmp.Path = jsonCampaign.getString("Path");
                    tmp.URLLink = jsonCampaign.getString("URLLink");
                    tmp.Description= jsonCampaign.getString("Description");
                    tmp.AppID = jsonCampaign.getString("AppID");
                    tmp.BannerOrder= jsonCampaign.getString("BannerOrder");
                    returnArrayList.add(tmp);
                }
            }

            return  returnArrayList;
        } catch (Exception e) {
            // A null or non-array string also ends here, because the JSONArray constructor throws
            // for it.
            Log.e("",e.toString());
            return new ArrayList<>();
        }
    }
}
