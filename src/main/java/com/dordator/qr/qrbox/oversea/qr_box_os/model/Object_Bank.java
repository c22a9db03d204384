/*
 * Holds one bank record: an ID and two names, BankNameTH and BankNameEN, all strings that start
 * empty. ParseStringToArrayList turns JSON array text into a list of these, reading each element
 * as an object that must have all three keys.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Object_Bank {
    public String BankID;
    public String BankNameTH;
    public String BankNameEN;

    public Object_Bank() {
        BankID = "";
        BankNameTH = "";
        BankNameEN = "";
    }

    @Override
    public String toString() {
        return "{BankID:'" + this.BankID + "', BankNameTH:'" + this.BankNameTH + "', BankNameEN:'" + this.BankNameEN + "'}";
    }

    public static ArrayList<Object_Bank> ParseStringToArrayList(String strValue){
        try {
            ArrayList<Object_Bank> returnArrayList = new ArrayList<>();

            JSONArray jArrayBank = new JSONArray(strValue);

            if(jArrayBank.length() > 0) {
                for(int index = 0; index < jArrayBank.length(); index++) {
                    // Each element is turned back into text and parsed again. A non-object element
                    // throws here, as does a missing key below, and either one sends control to
                    // the catch, so every row already parsed is dropped.
                    JSONObject jsonBank = new JSONObject(jArrayBank.optString(index));
                    Object_Bank bank = new Object_Bank();

                    bank.BankID = jsonBank.getString("BankID");
                    bank.BankNameTH = jsonBank.getString("BankNameTH");
                    bank.BankNameEN = jsonBank.getString("BankNameEN");

                    returnArrayList.add(bank);
                }
            }

            return  returnArrayList;
        } catch (Exception e) {
            // The error is only logged, under an empty tag. The caller gets a fresh empty list, so
            // bad input looks the same as an empty array.
            Log.e("",e.toString());
            return new ArrayList<>();
        }
    }
}
