/*
 * Holds one scan-history row for display: record ID, code, coordinates, scan time and sync status
 * as strings, plus IsHeader, which starts as "N". It has no parser, so callers fill it field by
 * field.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model;

public class Object_QR_History {
    public String RID;
    public String QRCODE;
    public String LAT;
    public String LONG;
    public String SCANDATE;
    public String SYNCSTATUS;
    public String IsHeader;

    public Object_QR_History() {
        RID = "";
        QRCODE = "";
        LAT = "";
        LONG = "";
        SCANDATE = "";
        SYNCSTATUS = "";
        IsHeader = "N";
    }

    @Override
    public String toString() {
        return "{RID:'" + this.RID + "', QRCODE:'" + this.QRCODE + "', LAT:'" + this.LAT + "', LONG:'" + this.LONG + "', SCANDATE:'" + this.SCANDATE + "', SYNCSTATUS:'" + this.SYNCSTATUS +  "', IsHeader:'" + this.IsHeader + "'}";
    }
}
