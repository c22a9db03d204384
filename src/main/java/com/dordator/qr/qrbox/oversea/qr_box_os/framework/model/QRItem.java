/*
 * Holds one scanned code, its integer type and its scan time, and carries them through an Android
 * Parcel. A null scan date is encoded as -1 and restored as null.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class QRItem implements Parcelable {

    private String qrCode;
    private int qrType;
    private Date scanDate;

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public int getQrType() {
        return qrType;
    }

    public void setQrType(int qrType) {
        this.qrType = qrType;
    }

    public Date getScanDate() {
        return scanDate;
    }

    public void setScanDate(Date scanDate) {
        this.scanDate = scanDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.qrCode);
        dest.writeInt(this.qrType);
        // Parcel has no nullable long, so -1 marks a missing date. A date of 1000 ms is written as
        // 1000.
        dest.writeLong(this.scanDate != null ? this.scanDate.getTime() : -1);
    }

    public QRItem() {
    }

    /**
     * Reads code, type and time in write order, mapping the -1 marker back to a null date.
     */
    protected QRItem(Parcel in) {
        this.qrCode = in.readString();
        this.qrType = in.readInt();
        long tmpScanDate = in.readLong();
        this.scanDate = tmpScanDate == -1 ? null : new Date(tmpScanDate);
    }

    /**
     * Android uses this to rebuild instances and arrays when the item crosses a Parcel.
     */
    public static final Creator<QRItem> CREATOR = new Creator<QRItem>() {
        @Override
        public QRItem createFromParcel(Parcel source) {
            return new QRItem(source);
        }

        @Override
        public QRItem[] newArray(int size) {
            return new QRItem[size];
        }
    };
}
