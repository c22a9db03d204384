/*
 * Each intent is handled on its own: createLog fills an Object_Log from the extras and the device,
 * and onHandleIntent puts its toString text into the single SOAP property JString and posts it to
 * the address in R.string.soapUrl. Every failure, from building the request to reading the reply,
 * ends in one error log line; nothing is retried or kept for later.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.util;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dordator.qr.qrbox.oversea.qr_box_os.R;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Records a user action on the server: started with the String extras logBy, logTable, logAction
 * and logRefID, it adds the device and app details and sends the log by the SOAP method SaveLog,
 * on its worker thread, then stops. The reply is only logged.
 */
public class IS_SaveLog extends IntentService {

    private static final String TAG = IS_SaveLog.class.getSimpleName();
    private static final String NAME_SPACE = "QR_Code";
    private static final String METHOD_NAME = "SaveLog";
    private static final String SOAP_ACTION = "QR_Code/SaveLog";

    public IS_SaveLog() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no extras to read, so no log is sent.
        if (intent == null) {
            return;
        }
        Object_Log log = createLog(intent);
        try {
            SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);
            request.addProperty("JString", log.toString());

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Makes ksoap2 write the parameters in the form a .NET SOAP service reads.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE transport = new HttpTransportSE(getString(R.string.soapUrl));
            // Blocks this worker thread until the reply or an error arrives.
            transport.call(SOAP_ACTION, envelope);
            Log.d(TAG, "SaveLog : " + envelope.getResponse());
        } catch (Exception e) {
            Log.e(TAG, "SaveLog : " + e.toString());
        }
    }

    private Object_Log createLog(Intent intent) {
        Object_Log log = new Object_Log();
        // A missing extra becomes "" instead of null, so these four fields are always strings.
        log.ActionBy = extra(intent, "logBy");
        log.RelationTable = extra(intent, "logTable");
        log.ActionDesc = extra(intent, "logAction");
        log.RelationID = extra(intent, "logRefID");
        // Empty when the phone-state permission is missing or the id cannot be read (see
        // PhoneUtils).
        log.IMEI = PhoneUtils.getPhoneIMEI(this);
        log.Brand = Build.BRAND;
        log.Device = Build.MODEL;
        log.OSVersion = Build.VERSION.RELEASE;
        log.App_Ver = appVersion();
        // Device local time, formatted with Locale.US so the digits stay ASCII whatever language
        // the app uses.
        log.ActionDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        return log;
    }

    private static String extra(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        return value != null ? value : "";
    }

    private String appVersion() {
        try {
            // Flags 0 asks only for the basic package info, which already holds versionName.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            // The version is then sent as empty instead of stopping the log.
            return "";
        }
    }
}
