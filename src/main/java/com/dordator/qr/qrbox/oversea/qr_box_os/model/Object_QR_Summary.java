/*
 * Holds one summary entry, a QR total with its scan date and time, all strings empty by default;
 * this class does no parsing.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model;

public class Object_QR_Summary {
    public String TotalQR;
    public String ScanDate;
    public String ScanTime;

    public Object_QR_Summary() {
        TotalQR = "";
        ScanDate = "";
        ScanTime = "";
    }

    @Override
    public String toString() {
        return "{TotalQR:'" + this.TotalQR + "', ScanDate:'" + this.ScanDate + "', ScanTime:'" + this.ScanTime + "'}";
    }
}
