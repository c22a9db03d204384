/*
 * Holds one month choice as a display label plus separate month and year strings, all empty by
 * default; toString prints all three.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model;

public class Object_Monthly {
    public String DISPLAY_MONTH;
    public String MONTH;
    public String YEAR;

    public Object_Monthly() {
        DISPLAY_MONTH = "";
        MONTH = "";
        YEAR = "";
    }

    @Override
    public String toString() {
        return "{DISPLAY_MONTH:'" + this.DISPLAY_MONTH + "', MONTH:'" + this.MONTH + "', YEAR:'" + this.YEAR + "'}";
    }
}
