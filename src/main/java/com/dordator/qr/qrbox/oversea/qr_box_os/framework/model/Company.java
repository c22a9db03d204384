/*
 * Company is a Parcelable shop record whose fields have getters only. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, because a parcel carries no field names.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A shop. username is the shop's existing account, empty when it has none yet.
 */
public class Company implements Parcelable {
    private Integer companyID;
    private String companyName;
    private String address;
    private String username;

    public Integer getCompanyID() {
        return companyID;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getAddress() {
        return address;
    }

    public String getUsername() {
        return username;
    }

    public boolean hasAccount() {
        // A null username and an empty one both count as having no account.
        return username != null && !username.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps a null id distinct from zero, and the constructor reads it back with
        // readValue.
        dest.writeValue(this.companyID);
        dest.writeString(this.companyName);
        dest.writeString(this.address);
        dest.writeString(this.username);
    }

    protected Company(Parcel in) {
        this.companyID = (Integer) in.readValue(Integer.class.getClassLoader());
        this.companyName = in.readString();
        this.address = in.readString();
        this.username = in.readString();
    }

    public static final Creator<Company> CREATOR = new Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel source) {
            return new Company(source);
        }

        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };
}
