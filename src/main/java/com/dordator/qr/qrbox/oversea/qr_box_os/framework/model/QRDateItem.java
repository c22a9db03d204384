/*
 * Holds one dated record of text fields plus a count. The record is filled from JSON by Gson field
 * names and carried between Android components as a Parcelable. isZoom sorts records by their
 * group value. writeToParcel and the Parcel constructor share one fixed field order, so the two
 * must change together.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class QRDateItem implements Parcelable {
    private String date;
    private String substance;
    private String packSize;
    private int count;
    private String channel;
    /**
     * These three fields map from capitalized JSON keys. The other fields bind by their own names.
     */
    @SerializedName("HistoryGroup")
    private String historyGroup;
    @SerializedName("ZoomTime")
    private String zoomTime;
    @SerializedName("Status")
    private String status;

    /**
     * This is an exact, case-sensitive match: "Zoom" gives true, while "zoom" or "ZOOM" gives
     * false.
     */
    public boolean isZoom(){
        return historyGroup.equals("Zoom");
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public String getSubstance() {
        return substance;
    }

    public void setSubstance(String substance) {
        this.substance = substance;
    }

    public String getPackSize() {
        return packSize;
    }

    public void setPackSize(String packSize) {
        this.packSize = packSize;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getHistoryGroup() {
        return historyGroup;
    }

    public void setHistoryGroup(String historyGroup) {
        this.historyGroup = historyGroup;
    }

    public String getZoomTime() {
        return zoomTime;
    }

    public void setZoomTime(String zoomTime) {
        this.zoomTime = zoomTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // channel is written before count here, and the Parcel constructor reads them in that same
        // order. Swapping either side alone would shift every later field.
        dest.writeString(this.date);
        dest.writeString(this.substance);
        dest.writeString(this.packSize);
        dest.writeString(this.channel);
        dest.writeInt(this.count);
        dest.writeString(this.historyGroup);
        dest.writeString(this.zoomTime);
        dest.writeString(this.status);
    }

    public QRDateItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    protected QRDateItem(Parcel in) {
        this.date = in.readString();
        this.substance = in.readString();
        this.packSize = in.readString();
        this.channel = in.readString();
        this.count = in.readInt();
        this.historyGroup = in.readString();
        this.zoomTime = in.readString();
        this.status = in.readString();
    }

    /**
     * Android uses this to rebuild instances and arrays when the record crosses a Parcel.
     */
    public static final Creator<QRDateItem> CREATOR = new Creator<QRDateItem>() {
        @Override
        public QRDateItem createFromParcel(Parcel source) {
            return new QRDateItem(source);
        }

        @Override
        public QRDateItem[] newArray(int size) {
            return new QRDateItem[size];
        }
    };
}
