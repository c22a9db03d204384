/*
 * Holds a user profile (login, personal, address, coordinate, social ID, push token and account
 * fields) and converts it to and from JSON. toString serializes the whole object through the Gson
 * instance fetched from ServiceLocator. ParseStringToObject reads the first element of a JSON
 * array with strict getters, while ParseStringToJSONObject reads a single object with lenient
 * ones. ConvertREGID and ConvertREGType map the "TAX" and "PID" codes to 1 and 2 and back.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model;

import android.util.Log;

import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

public class Object_User {
    public String APP_ID;
    public String USERID;
    public String USERNAME;
    public String FIRSTNAME;
    public String LASTNAME;
    public String PASSWORD;
    public String SHOPNAME;
    public String REG_TYPE;
    public String REG_ID;
    public String MOBILE_NO;
    public String EMAIL;
    public String POSTCODE;
    public String ADDRESS;
    public String DISTRICT;
    public String CITY;
    public String STATE;
    /**
     * Boxed Doubles, preset to 0.0 so new users do not hold null here; the two parsers read them
     * from different keys.
     */
    public Double LATITUDE;
    public Double LONGITUDE;
    public String COUNTRY_ID;
    public String ACCOUNT_TYPE;
    public String FACEBOOK_ID;
    public String GOOGLEPLUS_ID;
    public String LINE_ID;
    public String PUSHTOKEN;
    public String PROFILE_PICTURE;
    public String PAYMENT;
    public String CHANNEL;
    public String COMPANYID;
    public String AccountType;
    public String GovernmentCode;

    public Object_User() {
        APP_ID = "3";
        USERID = "";
        USERNAME = "";
        FIRSTNAME = "";
        LASTNAME = "";
        PASSWORD ="";
        SHOPNAME = "";
        REG_TYPE = "";
        REG_ID = "";
        MOBILE_NO = "";
        EMAIL = "";
        POSTCODE = "";
        ADDRESS = "";
        DISTRICT = "";
        CITY = "";
        STATE = "";
        LATITUDE = 0.0;
        LONGITUDE = 0.0;
        COUNTRY_ID = "";
        ACCOUNT_TYPE = "";
        FACEBOOK_ID = "";
        GOOGLEPLUS_ID = "";
        LINE_ID = "";
        PUSHTOKEN = "";
        PROFILE_PICTURE = "";
        PAYMENT = "";
        // CHANNEL and COMPANYID start at "0" rather than empty. The parsers overwrite CHANNEL only
        // when the JSON has that key, and they never set COMPANYID.
        CHANNEL = "0";
        COMPANYID = "0";
        AccountType = "";
        GovernmentCode = "";
    }

    @Override
    public String toString() {
        // Gson writes every field that is not null, so this output reflects the full object rather
        // than the hand-built format the other models use.
        return getGson().toJson(this);
    }

    private Gson getGson() {
        // The lookup happens on every call; nothing is cached in the object.
        return ServiceLocator.getInstance().getService(Gson.class);
    }

    public static Object_User ParseStringToObject(String strValue) {
        try {
            Object_User user = new Object_User();

            // The input must be an array. Only element 0 is read and any further users are
            // ignored; an empty array returns the defaults.
            JSONArray jArrayUser = new JSONArray(strValue);

            if(jArrayUser.length() > 0) {
                JSONObject jsonUser = new JSONObject(jArrayUser.optString(0));
                // These are strict getters: a missing key among the nineteen read here throws, and
                // the catch returns a fresh default user.
                user.USERID = jsonUser.getString("USERID");
                user.USERNAME = jsonUser.getString("USERNAME");
                user.FIRSTNAME = jsonUser.getString("FIRSTNAME");
                user.LASTNAME = jsonUser.getString("LASTNAME");
                user.SHOPNAME = jsonUser.getString("SHOPNAME");
                user.MOBILE_NO = jsonUser.getString("MOBILE_NO");
                user.REG_TYPE = jsonUser.getString("REG_TYPE");
                user.REG_ID= jsonUser.getString("REG_ID");
                user.EMAIL= jsonUser.getString("EMAIL");
                user.POSTCODE= jsonUser.getString("POSTCODE");
                user.ADDRESS= jsonUser.getString("ADDRESS");
                user.DISTRICT= jsonUser.getString("DISTRICT");
                user.CITY= jsonUser.getString("CITY");
                user.STATE= jsonUser.getString("STATE");
                // getDouble needs a number or numeric string under the uppercase keys, unlike the
                // lat and lng keys the other parser reads.
                user.LATITUDE = jsonUser.getDouble("LATITUDE");
                user.LONGITUDE = jsonUser.getDouble("LONGITUDE");
                user.PROFILE_PICTURE = jsonUser.getString("PROFILE_PICTURE");
                user.PAYMENT = jsonUser.getString("PAYMENT");
                user.AccountType = jsonUser.getString("AccountType");

                // CHANNEL is optional; when it is absent the constructor's "0" stays.
                if(jsonUser.has("CHANNEL")) {
                    user.CHANNEL = jsonUser.getString("CHANNEL");
                }
            }

            return user;
        } catch (Exception e) {
            Log.e("",e.toString());
            return new Object_User();
        }
    }

    /**
     * Expects a single object, the JSON of the REST User. Text fields use optString, so missing
     * ones become empty strings; LATITUDE and LONGITUDE come from its lat and lng, 0 when absent.
     * Unlike ParseStringToObject, this also reads PUSHTOKEN.
     */
    public static Object_User ParseStringToJSONObject(String strValue) {
        try {
            Object_User user = new Object_User();

            // Expects a plain object, not an array. The array form that ParseStringToObject takes
            // throws here and yields a default user.
            JSONObject jsonUser = new JSONObject(strValue);
            user.USERID = jsonUser.optString("USERID");
            user.USERNAME = jsonUser.optString("USERNAME");
            user.FIRSTNAME = jsonUser.optString("FIRSTNAME");
            user.LASTNAME = jsonUser.optString("LASTNAME");
            user.SHOPNAME = jsonUser.optString("SHOPNAME");
            user.MOBILE_NO = jsonUser.optString("MOBILE_NO");
            user.REG_TYPE = jsonUser.optString("REG_TYPE");
            user.REG_ID= jsonUser.optString("REG_ID");
            user.EMAIL= jsonUser.optString("EMAIL");
            user.POSTCODE= jsonUser.optString("POSTCODE");
            user.ADDRESS= jsonUser.optString("ADDRESS");
            user.DISTRICT= jsonUser.optString("DISTRICT");
            user.CITY= jsonUser.optString("CITY");
            user.STATE= jsonUser.optString("STATE");
            user.LATITUDE = jsonUser.optDouble("lat", 0);
            user.LONGITUDE = jsonUser.optDouble("lng", 0);
            user.PROFILE_PICTURE = jsonUser.optString("PROFILE_PICTURE");
            user.PUSHTOKEN = jsonUser.optString("PUSHTOKEN");
            user.PAYMENT = jsonUser.optString("PAYMENT");
            user.AccountType = jsonUser.optString("AccountType");
            // The has check matters because optString would turn an absent CHANNEL into an empty
            // string, replacing the default "0".
            if(jsonUser.has("CHANNEL")) {
                user.CHANNEL = jsonUser.optString("CHANNEL");
            }

            return user;
        } catch (Exception e) {
            Log.e("",e.toString());
            return new Object_User();
        }
    }

    public static int ConvertREGID(String type) {
        try {
            // A null type throws on equals and is caught, giving 0 like any unknown code. For
            // example "TAX" gives 1 and "abc" gives 0.
            if (type.equals("TAX"))
                return 1;
            if (type.equals("PID"))
                return 2;
        } catch (Exception e) {
        }

        return 0;
    }

    public static String ConvertREGType(int type) {
        try {
            // Inverse of ConvertREGID for 1 and 2. 0 and any other value give an empty string, so
            // ConvertREGType(ConvertREGID("abc")) is "".
            if (type == 1)
                return "TAX";
            if (type == 2)
                return "PID";
        } catch (Exception e) {
        }
        return "";
    }
}
