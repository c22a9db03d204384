/*
 * Wraps a Result and Detail pair parsed from the text of a single JSON object.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model;

import org.json.JSONObject;

public class Object_Result {
    public String Result;
    public String Detail;

    public Object_Result() {
        Result = "";
        Detail = "";
    }

    @Override
    public String toString() {
        return "{Result:'" + this.Result + "', Detail:'" + this.Detail + "'}";
    }

    public static Object_Result ParseStringToObject(String strValue) {
        try {
            Object_Result result = new Object_Result();

            // Both keys are required. If either is missing, or the text is not an object, the
            // catch returns two empty strings with no log, so an empty Result is what a failure
            // looks like.
            JSONObject jsonResult = new JSONObject(strValue);
            result.Result = jsonResult.getString("Result");
            result.Detail = jsonResult.getString("Detail");

            return result;
        } catch (Exception e) {
            return new Object_Result();
        }
    }
}
