/*
 * Declares the app's HTTP endpoints for Retrofit, which builds an implementation from this
 * interface. Each method becomes a POST to its path, taken relative to the Retrofit instance's
 * base URL. @Field arguments are form-url-encoded into the body as key=value pairs. The caller
 * runs the returned Call with execute or enqueue, and the instance's converter turns the response
 * body into the declared model type. A Call runs once, and clone() gives a fresh one.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.api;

import com.dordator.qr.box.qr_box.model.BookingSlots;
import com.dordator.qr.box.qr_box.model.MyBookingSlots;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Campaigns;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Channels;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Companies;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.HistoryItems;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Locations;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Notifications;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Promotions;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.QRDateItems;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.QRItems;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Status;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.TermAndConditions;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.User;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.ActivityResponse;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.HistoryGroups;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Rewards;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.SimpleResponse;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.UserPermissions;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.ZoomResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiClient {
    @FormUrlEncoded
    @POST("CheckCondition")
    Call<TermAndConditions> checkCondition(@Field("countryid") int countryId, @Field("accounttype")String accountType);

    @FormUrlEncoded
    @POST("GetFunctionByCountry")
    Call<UserPermissions> getFunctionByCountry(@Field("countryid")int countryId, @Field("accounttype")String accountType);

    @FormUrlEncoded
    @POST("LoginWithUsername")
    Call<User> login(@Field("username")String username, @Field("password") String password);

    @FormUrlEncoded
    @POST("GetChannelByCountry")
    Call<Channels> getChannelByCountry(@Field("countryid")int countryId);

    @FormUrlEncoded
    @POST("PromotionsByCountry")
    Call<Promotions> getPromotions(@Field("pageNumber")int pageNumber , @Field("channel")int channelId, @Field("shopId")int shopId, @Field("countryid")int countryId, @Field("accounttype")String accountType);

    @FormUrlEncoded
    @POST("NotificationsByCountry")
    Call<Notifications> getNotifications(@Field("pageNumber")int pageNumber ,  @Field("channelId")int channelId, @Field("shopId")int accountType, @Field("countryid")int countryId,  @Field("accounttype")String custAccType);

    @FormUrlEncoded
    @POST("GetAlertPopupCampaign")
    Call<Campaigns> getAlertPopupCampaign(@Field("countryid")int countryId);

    /**
     * The path string must match the server route character for character, so keep its spelling as
     * it is.
     */
    @FormUrlEncoded
    @POST("GetSummryHistory")
    Call<Rewards> getSummaryHistory(@Field("customerAccid") String customerAccid , @Field("lang") String lang);

    @FormUrlEncoded
    @POST("FindQRCompanyById")
    Call<Locations> findQRCompanyById(@Field("id")int accountId);

    /**
     * Latitude and longitude go as strings, so the caller controls their formatting.
     */
    @FormUrlEncoded
    @POST("GetListCompany")
    Call<Companies> getCompanies(@Field("textSearch")String textSearch, @Field("pageNumber")int pageNumber, @Field("myLat")String myLat, @Field("myLong")String myLong);

    @FormUrlEncoded
    @POST("GetAccountQRById")
    Call<Companies> getCompaniesById(@Field("companyid")int companyId);

    @FormUrlEncoded
    @POST("HistoryInDate")
    Call<QRItems> historyInDate(@Field("pageNumber")int pageNumber, @Field("date")String date);

    @FormUrlEncoded
    @POST("HistoryInSearchDate")
    Call<HistoryItems> historyInSearchDate(@Field("pageNumber")int pageNumber, @Field("date")String date, @Field("group")String group);

    @FormUrlEncoded
    @POST("HistoryGroup")
    Call<ActivityResponse> historyGroup(@Field("pageNumber")int pageNumber, @Field("date")String date, @Field("group")String group);

    @POST("GetHistorySearch")
    Call<HistoryGroups> getHistorySearch();

    @FormUrlEncoded
    @POST("HistoryByDate")
    Call<QRDateItems> historyByDate(@Field("pageNumber")int pageNumber);

    /**
     * The QR count is sent as a string.
     */
    @FormUrlEncoded
    @POST("SaveShopForUser")
    Call<SimpleResponse> saveShopForUser(@Field("userid")String userId, @Field("shopname")String shopName, @Field("numberqr")String sNumberQR);

    @FormUrlEncoded
    @POST("InsertRecord")
    Call<SimpleResponse> insertRecord(@Field("url")String url, @Field("customeraccid") String customerAccid, @Field("lat") String lat, @Field("lng")String lng, @Field("type")String type);

    /**
     * An empty POST, like GetHistorySearch.
     */
    @POST("GetMe")
    Call<User> getMe();

    /**
     * Double values are sent as their Java string form, for example 13.75 becomes "13.75".
     */
    @FormUrlEncoded
    @POST("ScanQR")
    Call<Status> redeemCode(@Field("code")String code, @Field("type")String type, @Field("lat")double lat, @Field("lng")double lng, @Field("appId")String appId, @Field("rId")String rId, @Field("sId")String sId, @Field("syncStatus")String syncStatus, @Field("ssid")String ssid);

    /**
     * These keys are capitalised, and the server matches the case exactly.
     */
    @FormUrlEncoded
    @POST("StartZoom")
    Call<ZoomResponse> startZoom(@Field("AppID")String AppID, @Field("CountryID")String CountryID, @Field("CustomerAccID")String CustomerAccID, @Field("LatStart")String LatStart, @Field("LongStart")String LongStart);

    @FormUrlEncoded
    @POST("EndZoom")
    Call<Status> endZoom(@Field("ReportID")String ReportID, @Field("CustomerAccID")String CustomerAccID, @Field("Lat")String Lat, @Field("Long")String Long, @Field("ZoomID")String ZoomID);

    /**
     * The path is spelled as given here and must not be changed to match the method name.
     */
    @FormUrlEncoded
    @POST("WidthDrawalAccount")
    Call<SimpleResponse> withdrawalAccount(@Field("customeraccid")String customerAccid);

    /**
     * Despite the method name, the only field sent is the company id.
     */
    @FormUrlEncoded
    @POST("ForgotPasswordSMS")
    Call<SimpleResponse> forgotPasswordCompany(@Field("companyid")int companyId);

    /**
     * The user id is sent under the key "CustomerAccID", the same key used by the other booking
     * calls below.
     */
    @FormUrlEncoded
    @POST("GetBookingTime")
    Call<BookingSlots> getBookingSlots(@Field("CustomerAccID") String userId, @Field("date") String date);

    @FormUrlEncoded
    @POST("GetMyZoomBooking")
    Call<MyBookingSlots> getMyBookingSlots(@Field("CustomerAccID") String userId);

    /**
     * A booking is identified only by the user and a duration id.
     */
    @FormUrlEncoded
    @POST("InsertBookingTime")
    Call<Status> confirmBooking(@Field("CustomerAccID") String userId, @Field("DurationID") int durationID);
}
