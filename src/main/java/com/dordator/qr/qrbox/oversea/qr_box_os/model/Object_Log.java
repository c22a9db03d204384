/*
 * Plain holder for one action-log entry: what was done, the related table and row, device details
 * (IMEI, brand, device, OS version), app ID and version, who acted and when. It has no parser;
 * toString renders every field in a quoted, JSON-like form.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model;

public class Object_Log {
    public String ActionDesc;
    public String RelationTable;
    public String RelationID;
    public String IMEI;
    public String Brand;
    public String Device;
    public String OSVersion;
    public String AppID;
    public String App_Ver;
    public String ActionBy;
    public String ActionDate;

    public Object_Log() {
        ActionDesc = "";
        RelationTable = "";
        RelationID = "";
        IMEI = "";
        Brand = "";
        Device = "";
        OSVersion = "";
        // AppID alone starts non-empty, preset to "3"; every other field stays empty until the
        // caller sets it.
        AppID = "3";
        App_Ver ="";
        ActionBy = "";
        ActionDate ="";
    }

    @Override
    public String toString() {
        return "{ActionDesc:'" + this.ActionDesc + "', RelationTable:'" + this.RelationTable + "', RelationID:'" + this.RelationID + "', IMEI:'" + this.IMEI + "', Brand:'" + this.Brand + "', Device:'" + this.Device + "', OSVersion:'" + this.OSVersion + "', AppID:'" + this.AppID + "', App_Ver:'" + this.App_Ver + "', ActionBy:'" + this.ActionBy + "', ActionDate:'" + this.ActionDate + "'}";
    }
}
