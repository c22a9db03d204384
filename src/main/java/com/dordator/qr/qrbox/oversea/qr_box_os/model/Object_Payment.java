/*
 * Describes a payment document (ID, document type, reference number, bank ID, account name, pay
 * flag, file path, app ID) and converts between its text DocType codes and integer values.
 * ConvertSpinnerVal maps "BAC", "LIN" and "WAL" to 9, 1 and 2, and ConvertDocType maps them back;
 * both fall back to the BAC pair. The two parsers fill instances from JSON, one from array text
 * and one from a single object's text. Neither reads APPID, which keeps its preset "3".
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Object_Payment {
    public String DocumentID;
    public String DocType;
    public String RefNumber;
    public String BankID;
    public String BankAccountName;
    public String SetToPay;
    public String DocPath;
    public String APPID;

    public Object_Payment(){
        // DocumentID starts at "0" and SetToPay at "N", so a new payment, or one returned after a
        // failed parse, carries those values instead of empty strings.
        DocumentID = "0";
        DocType = "";
        RefNumber = "";
        BankID = "";
        BankAccountName = "";
        SetToPay = "N";
        DocPath = "";
        APPID = "3";
    }

    @Override
    public String toString() {
        return "{APPID:'" + this.APPID + "', DocumentID:'" + this.DocumentID + "', DocType:'" + this.DocType + "', RefNumber:'" + this.RefNumber + "', BankID:'" + this.BankID + "', BankAccountName:'" + this.BankAccountName + "', DocPath:'" + this.DocPath + "', SetToPay:'" + this.SetToPay+ "'}";
    }

    public static int ConvertSpinnerVal(String type) {
        try {
            // A null type throws on equals inside the try and, like any unknown code, ends at the
            // default 9. For example "XYZ" gives 9, which ConvertDocType turns back into "BAC".
            if (type.equals("BAC"))
                return 9;
            if (type.equals("LIN"))
                return 1;
            if (type.equals("WAL"))
                return 2;
        } catch (Exception e) {}

        return 9;
    }

    public static ArrayList<Object_Payment> ParseStringToArrayList(String strValue) {
        try {
            ArrayList<Object_Payment> returnArrayList = new ArrayList<>();

            JSONArray jArrayPayment = new JSONArray(strValue);

            if(jArrayPayment.length() > 0){
                for(int index = 0; index < jArrayPayment.length(); index++) {
                    // Each element is parsed again from its text. A missing key in any one element
                    // makes the catch return an empty list.
                    JSONObject jsonPayment = new JSONObject(jArrayPayment.optString(index));
                    Object_Payment objPayment = new Object_Payment();

                    objPayment.DocumentID= jsonPayment.getString("DocumentID");
                    objPayment.BankID = jsonPayment.getString("BankID");
                    objPayment.DocType = jsonPayment.getString("DocType");
                    objPayment.RefNumber = jsonPayment.getString("RefNumber");
                    objPayment.BankAccountName = jsonPayment.getString("BankAccountName");
                    objPayment.DocPath = jsonPayment.getString("DocPath");
                    objPayment.SetToPay = jsonPayment.getString("SetToPay");

                    returnArrayList.add(objPayment);
                }
            }

            return  returnArrayList;
        }catch (Exception e) {
            Log.e("",e.toString());
            return new ArrayList<>();
        }
    }

    public static Object_Payment ParseStringToObject(String strValue) {
        try{
            Object_Payment payment = new Object_Payment();

            // An empty string skips parsing and returns the defaults, DocumentID "0" and SetToPay
            // "N". A null string throws on equals and also ends with the defaults, through the
            // catch.
            if(strValue.equals("") == false){
                JSONObject jsonPayment = new JSONObject(strValue);
                payment.DocumentID = jsonPayment.getString("DocumentID");
                payment.BankID = jsonPayment.getString("BankID");
                payment.DocType = jsonPayment.getString("DocType");
                payment.RefNumber = jsonPayment.getString("RefNumber");
                payment.BankAccountName = jsonPayment.getString("BankAccountName");
                payment.DocPath = jsonPayment.getString("DocPath");
                payment.SetToPay = jsonPayment.getString("SetToPay");
            }

            return payment;
        }catch (Exception e){
            // Unlike the list parser, this failure is not logged.
            return new Object_Payment();
        }
    }

    public static String ConvertDocType(int type) {

        // Only 1 and 2 have their own codes. 9 and every other int, negatives included, give
        // "BAC".
        if(type == 9)
            return "BAC" ;

        try {
            if (type == 1)
                return "LIN";
            if(type == 2)
                return "WAL" ;
        } catch (Exception e) {}

        return "BAC";
    }
}
