/*
 * Carries one picture's metadata between Android components as a Parcelable: car name, customer,
 * amount, capture time, coordinates and the output file name. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, or values land in the wrong fields.
 */
package apparatus.com.camera;

import android.os.Parcel;
import android.os.Parcelable;

public class PictureInformation implements Parcelable {

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private String fileName;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    private Double latitude, longitude;

    private String  CAR_NAME, CI_CUSTOMER, CI_AMOUNT;
    /**
     * Epoch milliseconds; MergeBitmap turns it into a Date for the stamp.
     */
    private Long   captureDateTime;

    public String getCAR_NAME() {
        return CAR_NAME;
    }

    public void setCAR_NAME(String CAR_NAME) {
        this.CAR_NAME = CAR_NAME;
    }

    public String getCI_CUSTOMER() {
        return CI_CUSTOMER;
    }

    public void setCI_CUSTOMER(String CI_CUSTOMER) {
        this.CI_CUSTOMER = CI_CUSTOMER;
    }

    public String getCI_AMOUNT() {
        return CI_AMOUNT;
    }

    public void setCI_AMOUNT(String CI_AMOUNT) {
        this.CI_AMOUNT = CI_AMOUNT;
    }

    public Long getCaptureDateTime() {
        return captureDateTime;
    }

    public void setCaptureDateTime(Long captureDateTime) {
        this.captureDateTime = captureDateTime;
    }


    public PictureInformation() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the reads in PictureInformation(Parcel).
        dest.writeString(this.CAR_NAME);
        dest.writeString(this.CI_CUSTOMER);
        dest.writeString(this.CI_AMOUNT);
        // writeValue keeps null for the boxed Long and Doubles, which writeLong or writeDouble
        // could not.
        dest.writeValue(this.captureDateTime);

        dest.writeValue(this.latitude);
        dest.writeValue(this.longitude);

        dest.writeString(this.fileName);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    protected PictureInformation(Parcel in) {
        this.CAR_NAME = in.readString();
        this.CI_CUSTOMER = in.readString();
        this.CI_AMOUNT = in.readString();
        this.captureDateTime = (Long) in.readValue(Long.class.getClassLoader());

        this.latitude = (Double) in.readValue(Double.class.getClassLoader());
        this.longitude = (Double) in.readValue(Double.class.getClassLoader());

        this.fileName = in.readString();
    }

    /**
     * The Parcelable framework looks up this static CREATOR to rebuild instances and arrays.
     */
    public static final Parcelable.Creator<PictureInformation> CREATOR = new Parcelable.Creator<PictureInformation>() {
        @Override
        public PictureInformation createFromParcel(Parcel source) {
            return new PictureInformation(source);
        }

        @Override
        public PictureInformation[] newArray(int size) {
            return new PictureInformation[size];
        }
    };
}
