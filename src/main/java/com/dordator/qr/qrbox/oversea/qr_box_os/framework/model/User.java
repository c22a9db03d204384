/*
 * Holds a user record and carries it between Android components as a Parcelable. The record covers
 * identity, contact and address text, social IDs, a push token, company and channel numbers, two
 * step media URLs and a position. Values are set through plain setters or, for the public fields,
 * directly. The constructor supplies three defaults. getLocation lazily turns the stored
 * coordinates into an android.location.Location. writeToParcel and the Parcel constructor must
 * keep one shared field order for a round trip to give back the same values. RequestInterceptor
 * reads the ID from the instance held by QRBox.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.model;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

    /**
     * APP_ID, USERID, SHOPNAME, COUNTRY_ID, COMPANY_ID, CHANNEL_ID and CHANNEL_NAME are public.
     * Code can write them without going through the setters.
     */
    public String APP_ID;
    public String USERID;
    private String USERNAME;
    private String FIRSTNAME;
    private String LASTNAME;
    private String PASSWORD;
    public String SHOPNAME;
    private String REG_TYPE;
    private String REG_ID;
    private String MOBILE_NO;
    private String EMAIL;
    private String POSTCODE;
    private String ADDRESS;
    private String DISTRICT;
    private String CITY;
    private String STATE;
    public String COUNTRY_ID;
    private String ACCOUNT_TYPE;
    private String FACEBOOK_ID;
    private String GOOGLEPLUS_ID;
    private String LINE_ID;
    private String PUSHTOKEN;
    private String PROFILE_PICTURE;
    private String PAYMENT;
    private String CHANNEL;
    /**
     * AccountType and ACCOUNT_TYPE are two separate fields with their own getters and setters.
     * Each is parcelled on its own, so setting one leaves the other unchanged.
     */
    private String AccountType;
    /**
     * CompanyID and COMPANY_ID are likewise two separate ints, both written to the parcel.
     */
    private int CompanyID;
    /**
     * This caches the Location built by getLocation, or one set directly. It is parcelled
     * alongside lat and lng.
     */
    private android.location.Location location;
    public int COMPANY_ID;
    public int CHANNEL_ID;
    public String CHANNEL_NAME;
    /**
     * lat and lng are boxed so they can stay unset. The parcel writes them with writeValue to keep
     * the null.
     */
    private Double lat;
    private Double lng;

    public String getStepCamera_URL() {
        return StepCamera_URL;
    }

    public void setStepCamera_URL(String stepCamera_URL) {
        StepCamera_URL = stepCamera_URL;
    }

    public String getStepVideo_URL() {
        return StepVideo_URL;
    }

    public void setStepVideo_URL(String stepVideo_URL) {
        StepVideo_URL = stepVideo_URL;
    }

    /**
     * The two step URLs are parcelled between lat and lng, not next to the other strings.
     */
    private String StepCamera_URL;
    private String StepVideo_URL;

    /**
     * A new record starts with APP_ID "3", COUNTRY_ID "156" and ACCOUNT_TYPE "TRD". Parcel
     * unwrapping bypasses this constructor and takes the values from the stream instead.
     */
    public User() {
        this.APP_ID = "3";
        this.COUNTRY_ID = "156";
        this.ACCOUNT_TYPE = "TRD";
    }

    public String getAPP_ID() {
        return APP_ID;
    }

    public void setAPP_ID(String value) {
        this.APP_ID = value;
    }

    /**
     * RequestInterceptor sends this value as the UserID header whenever it is non-empty.
     */
    public String getUSERID() {
        return USERID;
    }

    public void setUSERID(String value) {
        this.USERID = value;
    }

    public String getUSERNAME() {
        return USERNAME;
    }

    public void setUSERNAME(String value) {
        this.USERNAME = value;
    }

    public String getFIRSTNAME() {
        return FIRSTNAME;
    }

    public void setFIRSTNAME(String value) {
        this.FIRSTNAME = value;
    }

    public String getLASTNAME() {
        return LASTNAME;
    }

    public void setLASTNAME(String value) {
        this.LASTNAME = value;
    }

    public String getPASSWORD() {
        return PASSWORD;
    }

    public void setPASSWORD(String value) {
        this.PASSWORD = value;
    }

    public String getSHOPNAME() {
        return SHOPNAME;
    }

    public void setSHOPNAME(String value) {
        this.SHOPNAME = value;
    }

    public String getREG_TYPE() {
        return REG_TYPE;
    }

    public void setREG_TYPE(String value) {
        this.REG_TYPE = value;
    }

    public String getREG_ID() {
        return REG_ID;
    }

    public void setREG_ID(String value) {
        this.REG_ID = value;
    }

    public String getMOBILE_NO() {
        return MOBILE_NO;
    }

    public void setMOBILE_NO(String value) {
        this.MOBILE_NO = value;
    }

    public String getEMAIL() {
        return EMAIL;
    }

    public void setEMAIL(String value) {
        this.EMAIL = value;
    }

    public String getPOSTCODE() {
        return POSTCODE;
    }

    public void setPOSTCODE(String value) {
        this.POSTCODE = value;
    }

    public String getADDRESS() {
        return ADDRESS;
    }

    public void setADDRESS(String value) {
        this.ADDRESS = value;
    }

    public String getDISTRICT() {
        return DISTRICT;
    }

    public void setDISTRICT(String value) {
        this.DISTRICT = value;
    }

    public String getCITY() {
        return CITY;
    }

    public void setCITY(String value) {
        this.CITY = value;
    }

    public String getSTATE() {
        return STATE;
    }

    public void setSTATE(String value) {
        this.STATE = value;
    }

    public String getCOUNTRY_ID() {
        return COUNTRY_ID;
    }

    /**
     * Parses COUNTRY_ID and falls back to 0 on any failure. The default "156" gives 156, "abc"
     * gives 0, and null gives 0 because parseInt throws NumberFormatException.
     */
    public int getCountryId(){
        try{
           return Integer.parseInt(COUNTRY_ID);
        }catch (Exception e){
            return 0;
        }
    }

    public void setCOUNTRY_ID(String value) {
        this.COUNTRY_ID = value;
    }

    public String getACCOUNT_TYPE() {
        return ACCOUNT_TYPE;
    }

    public void setACCOUNT_TYPE(String value) {
        this.ACCOUNT_TYPE = value;
    }

    public String getFACEBOOK_ID() {
        return FACEBOOK_ID;
    }

    public void setFACEBOOK_ID(String value) {
        this.FACEBOOK_ID = value;
    }

    public String getGOOGLEPLUS_ID() {
        return GOOGLEPLUS_ID;
    }

    public void setGOOGLEPLUS_ID(String value) {
        this.GOOGLEPLUS_ID = value;
    }

    public String getLINE_ID() {
        return LINE_ID;
    }

    public void setLINE_ID(String value) {
        this.LINE_ID = value;
    }

    public String getPUSHTOKEN() {
        return PUSHTOKEN;
    }

    public void setPUSHTOKEN(String value) {
        this.PUSHTOKEN = value;
    }

    public String getPROFILE_PICTURE() {
        return PROFILE_PICTURE;
    }

    public void setPROFILE_PICTURE(String value) {
        this.PROFILE_PICTURE = value;
    }

    public String getPAYMENT() {
        return PAYMENT;
    }

    public void setPAYMENT(String value) {
        this.PAYMENT = value;
    }

    public String getCHANNEL() {
        return CHANNEL;
    }

    public void setCHANNEL(String value) {
        this.CHANNEL = value;
    }

    public String getAccountType() {
        return AccountType;
    }

    public void setAccountType(String value) {
        this.AccountType = value;
    }

    public int getCompanyID() {
        return CompanyID;
    }

    public void setCompanyID(int value) {
        this.CompanyID = value;
    }

    public int getCOMPANY_ID() {
        return COMPANY_ID;
    }

    public void setCOMPANY_ID(int value) {
        this.COMPANY_ID = value;
    }

    public int getCHANNEL_ID() {
        return CHANNEL_ID;
    }

    public void setCHANNEL_ID(int value) {
        this.CHANNEL_ID = value;
    }

    public String getCHANNEL_NAME() {
        return CHANNEL_NAME;
    }

    public void setCHANNEL_NAME(String value) {
        this.CHANNEL_NAME = value;
    }

    public void setLocation(android.location.Location location) {
        this.location = location;
    }

    /**
     * Builds the Location from lat and lng only on the first call when none is set, using the
     * provider name "user-location". Later setLat or setLng calls do not refresh the cached
     * object.
     */
    public android.location.Location getLocation() {
        if (location == null) {
            location = new android.location.Location("user-location");
            location.setLatitude(getLat());
            location.setLongitude(getLng());
        }
        return location;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    /**
     * Returns the same shared CREATOR instance declared below.
     */
    public static Creator<User> getCREATOR() {
        return CREATOR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format read back by the Parcel constructor. Any field added, removed
     * or moved must change in both places at the same index. Every string can be null, since
     * writeString accepts null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.APP_ID);
        dest.writeString(this.USERID);
        dest.writeString(this.USERNAME);
        dest.writeString(this.FIRSTNAME);
        dest.writeString(this.LASTNAME);
        dest.writeString(this.PASSWORD);
        dest.writeString(this.SHOPNAME);
        dest.writeString(this.REG_TYPE);
        dest.writeString(this.REG_ID);
        dest.writeString(this.MOBILE_NO);
        dest.writeString(this.EMAIL);
        dest.writeString(this.POSTCODE);
        dest.writeString(this.ADDRESS);
        dest.writeString(this.DISTRICT);
        dest.writeString(this.CITY);
        dest.writeString(this.STATE);
        dest.writeString(this.COUNTRY_ID);
        dest.writeString(this.ACCOUNT_TYPE);
        dest.writeString(this.FACEBOOK_ID);
        dest.writeString(this.GOOGLEPLUS_ID);
        dest.writeString(this.LINE_ID);
        dest.writeString(this.PUSHTOKEN);
        dest.writeString(this.PROFILE_PICTURE);
        dest.writeString(this.PAYMENT);
        dest.writeString(this.CHANNEL);
        dest.writeString(this.AccountType);
        // The three ints sit between AccountType and CHANNEL_NAME. Reading them as strings, or in
        // another position, would misalign everything after.
        dest.writeInt(this.CompanyID);
        dest.writeInt(this.COMPANY_ID);
        dest.writeInt(this.CHANNEL_ID);
        dest.writeString(this.CHANNEL_NAME);
        // writeParcelable records a null marker when no location is cached, so an unset location
        // survives the round trip.
        dest.writeParcelable(this.location, flags);
        // writeValue stores a type tag with the Double, so a null coordinate comes back as null
        // rather than 0.
        dest.writeValue(this.lat);
        dest.writeString(this.StepCamera_URL);
        dest.writeString(this.StepVideo_URL);
        dest.writeValue(this.lng);
    }

    /**
     * Reads the stream in the exact order writeToParcel wrote it. Any mismatch shifts all later
     * values into the wrong fields.
     */
    protected User(Parcel in) {
        this.APP_ID = in.readString();
        this.USERID = in.readString();
        this.USERNAME = in.readString();
        this.FIRSTNAME = in.readString();
        this.LASTNAME = in.readString();
        this.PASSWORD = in.readString();
        this.SHOPNAME = in.readString();
        this.REG_TYPE = in.readString();
        this.REG_ID = in.readString();
        this.MOBILE_NO = in.readString();
        this.EMAIL = in.readString();
        this.POSTCODE = in.readString();
        this.ADDRESS = in.readString();
        this.DISTRICT = in.readString();
        this.CITY = in.readString();
        this.STATE = in.readString();
        this.COUNTRY_ID = in.readString();
        this.ACCOUNT_TYPE = in.readString();
        this.FACEBOOK_ID = in.readString();
        this.GOOGLEPLUS_ID = in.readString();
        this.LINE_ID = in.readString();
        this.PUSHTOKEN = in.readString();
        this.PROFILE_PICTURE = in.readString();
        this.PAYMENT = in.readString();
        this.CHANNEL = in.readString();
        this.AccountType = in.readString();
        this.CompanyID = in.readInt();
        this.COMPANY_ID = in.readInt();
        this.CHANNEL_ID = in.readInt();
        this.CHANNEL_NAME = in.readString();
        // The Location class loader is passed so the nested parcelable can be unpacked.
        this.location = in.readParcelable(android.location.Location.class.getClassLoader());
        // readValue returns the boxed Double or null, matching the tag that writeValue wrote. The
        // cast relies on that write having been a Double.
        this.lat = (Double) in.readValue(Double.class.getClassLoader());
        this.StepCamera_URL = in.readString();
        this.StepVideo_URL = in.readString();
        this.lng = (Double) in.readValue(Double.class.getClassLoader());
    }

    /**
     * Android calls this to rebuild User objects and arrays from a Parcel. It delegates to the
     * protected constructor above.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
