/*
 * Runs a sign-up screen. It collects owner, shop and contact fields, tracks the device location
 * through a LocationService callback, and submits a new user to a SOAP service. On start it begins
 * location updates and runs a background task that fetches a bank list, stores it through
 * DatabaseManagement and fills the bank spinner. A register click checks connectivity, validates
 * every field, copies the values into an Object_User and hands it to a second background task,
 * which posts it as one string and parses the reply into an Object_Result. Each task shows a
 * non-cancelable waiting dialog while its call runs.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dordator.qr.qrbox.oversea.qr_box_os.R;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.location.LocationService;
import com.dordator.qr.qrbox.oversea.qr_box_os.manager.DatabaseManagement;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Bank;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Payment;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Result;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_User;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.CheckAuthenticatie;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.IS_SaveLog;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Receives location updates as the LocationService listener; the latest fix is kept in location
 * and is required before registration can pass validation.
 */
public class RegisterActivity extends AbstractActivity implements LocationService.OnReceiveUpdateLocation {
    private String TAG = RegisterActivity.class.getSimpleName();
    /**
     * Built fresh on each successful validation in btnRegisterClicked and read later by
     * AsyncTaskRegister, so the register task always posts the values from the click that started
     * it.
     */
    private Object_User mUser;
    private Object_Payment mPayment;

    private Button btn_register;
    private EditText txt_FirstName, txt_LastName, txt_Mobile, txt_Email, txt_Password, txt_ShopName, txt_Postcode, txt_bank_account_name, txt_bank_account_number, txt_payment_method_ref1,
            txt_payment_method_ref2;
    private LinearLayout layout_payment_method, layout_transfer;
    private Location location;
    private Spinner sp_payment_method, sp_banktransfer, citySpinner;
    private RadioGroup radShop;
    private ArrayList<Object_Bank> mBankList;
    private LocationService locationService;
    /**
     * Static, so it is shared by every instance of this activity and survives the activity being
     * recreated. It becomes true only when a fetched bank list was stored and read back non-empty,
     * and false on an N or R reply.
     */
    private static boolean IsUpdateBank = false;
    private final static String EMAIL_REGEX =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below; otherwise every lookup
        // returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register);

        // Any failure during setup is only logged, so the screen can stay open with some views
        // unbound or listeners missing.
        try {

            //Getting Location
            locationService = new LocationService(this, this);
            // Updates arrive later through onLocationUpdate; until the first one, location stays
            // null and ValidateData rejects registration. onDestroy stops this service.
            locationService.start();

            txt_FirstName = findViewById(R.id.txtFirstName);
            txt_LastName = findViewById(R.id.txtLastName);
            txt_Email = findViewById(R.id.txt_Email);
            txt_Mobile = findViewById(R.id.txt_Mobile);
            txt_Password = findViewById(R.id.txt_Password);
            txt_ShopName = findViewById(R.id.txt_ShopName);
            txt_Postcode = findViewById(R.id.txt_postcode);
            txt_bank_account_name = findViewById(R.id.txt_bank_account_name);
            txt_bank_account_number = findViewById(R.id.txt_bank_account_number);
            txt_payment_method_ref1 = findViewById(R.id.txt_payment_method_ref1);
            txt_payment_method_ref2 = findViewById(R.id.txt_payment_method_ref2);

            sp_payment_method = findViewById(R.id.sp_payment_method);
            sp_banktransfer = findViewById(R.id.sp_banktransfer);

            citySpinner = findViewById(R.id.spinnerCity);

            radShop = findViewById(R.id.radShop);
            int selectedId = radShop.getCheckedRadioButtonId();

            btn_register = findViewById(R.id.btn_register);
            layout_transfer = findViewById(R.id.layout_transfer);
            layout_payment_method = findViewById(R.id.layout_payment_method);
            // Both payment panels start hidden; the payment spinner listener decides which one to
            // show.
            layout_transfer.setVisibility(View.GONE);
            layout_payment_method.setVisibility(View.GONE);

            // Each handled position hides or shows panels and resets the bank spinner and all four
            // bank and reference fields, so values typed for one method never carry over to
            // another.
            sp_payment_method.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position 0 hides both panels, 9 shows only the bank-transfer panel, 1 shows
                    // the payment panel with both reference fields, and 2 shows it with only the
                    // first. Any other position leaves the panels and fields as they are.
                    if (i == 0) {
                        layout_transfer.setVisibility(View.GONE);
                        layout_payment_method.setVisibility(View.GONE);
                        sp_banktransfer.setSelection(0);
                        txt_bank_account_name.setText("");
                        txt_bank_account_number.setText("");
                        txt_payment_method_ref1.setText("");
                        txt_payment_method_ref2.setText("");
                    } else if (i == 9) {
                        layout_transfer.setVisibility(View.VISIBLE);
                        layout_payment_method.setVisibility(View.GONE);
                        sp_banktransfer.setSelection(0);
                        txt_bank_account_name.setText("");
                        txt_bank_account_number.setText("");
                        txt_payment_method_ref1.setText("");
                        txt_payment_method_ref2.setText("");
                    } else if (i == 1) {
                        layout_transfer.setVisibility(View.GONE);
                        layout_payment_method.setVisibility(View.VISIBLE);
                        sp_banktransfer.setSelection(0);
                        txt_bank_account_name.setText("");
                        txt_bank_account_number.setText("");
                        txt_payment_method_ref1.setText("");
                        txt_payment_method_ref2.setText("");
                        txt_payment_method_ref1.setVisibility(View.VISIBLE);
                        txt_payment_method_ref2.setVisibility(View.VISIBLE);
                        // Positions 1 and 2 reuse the same two reference fields; only their
                        // visibility and hints change. The first reference later becomes
                        // mUser.LINE_ID.
                        txt_payment_method_ref1.setHint(R.string.register_hint_line);
                        txt_payment_method_ref2.setHint(R.string.register_hint_line_pay);
                    } else if (i == 2) {
                        layout_transfer.setVisibility(View.GONE);
                        layout_payment_method.setVisibility(View.VISIBLE);
                        sp_banktransfer.setSelection(0);
                        txt_bank_account_name.setText("");
                        txt_bank_account_number.setText("");
                        txt_payment_method_ref1.setText("");
                        txt_payment_method_ref2.setText("");
                        txt_payment_method_ref1.setVisibility(View.VISIBLE);
                        txt_payment_method_ref2.setVisibility(View.GONE);
                        txt_payment_method_ref1.setHint(R.string.register_hint_true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // Fetches banks off the UI thread; its onPostExecute fills sp_banktransfer, so that
            // spinner is empty until the reply arrives.
            new AsyncTaskGetBank().execute();

            initTab();
        } catch (Exception ex) {
            Log.e(TAG, "onCreate : " + ex.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the start() call in onCreate so location updates stop when the screen is
        // destroyed.
        locationService.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replaces the action bar with a custom view that shows the screen title and a back button
     * that finishes the activity.
     */
    protected void initTab() {
        try {
            final ActionBar actionBar = getSupportActionBar();
            // A first custom view is set here. The second inflated customNav below replaces it,
            // and only that second view gets the title text and the back listener.
            actionBar.setCustomView(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_actionbar, null), new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View customNav = getLayoutInflater().inflate(R.layout.custom_actionbar, null);
            TextView txt_tab_name = customNav.findViewById(R.id.txt_tab_name);
            txt_tab_name.setText(R.string.register_search_title_text);
            customNav.findViewById(R.id.btnBackBar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            customNav.findViewById(R.id.btnBackBar).setVisibility(View.VISIBLE);
            actionBar.setCustomView(customNav, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            ((Toolbar) customNav.getParent()).setContentInsetsAbsolute(0, 0);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }


    /**
     * Runs every check without stopping at the first failure, so all invalid fields get their
     * error marker in one pass. Returns true only if none failed. Last name is not checked.
     */
    public boolean ValidateData() {
        boolean result = true;


        if (!hasText(txt_FirstName)) {
            result = false;
        }

        boolean mailFlag = true;
        // Email is optional: an empty field skips the check, and only a non-empty address must
        // match EMAIL_REGEX.
        if (!txt_Email.getText().toString().equals("")) {
            mailFlag = isEmailAddress(txt_Email, true);
            if (!mailFlag) {
                result = false;
            }
        }


        if (!hasText(txt_Mobile)) {
            result = false;
        }

        // The length counts the untrimmed text, so "  ab" (four characters) passes, while hasText
        // still rejects input that is only spaces.
        if (!hasText(txt_Password) || (txt_Password.getText().length() < 4)) {
            result = false;
        }

        if (!hasText(txt_ShopName)) {
            result = false;
        }

        if (!hasText(txt_Postcode)) {
            result = false;
        }

        // Position 0 is rejected, so the city spinner's first entry counts as no choice.
        if (citySpinner.getSelectedItemPosition() <= 0) {
            result = false;
        }

        // Blocks registration until LocationService has delivered at least one fix, since the
        // coordinates are copied unguarded in btnRegisterClicked.
        if (location == null) {
            result = false;
        }

        if (radShop.getCheckedRadioButtonId() == -1) {
            // Unlike the text fields, the shop-type choice has no inline error marker, so a toast
            // is shown instead.
            Toast.makeText(this, "กรุณาเลือกประเภทร้านของคุณ", Toast.LENGTH_SHORT).show();
            result = false;
        }

        return result;
    }

    /**
     * Clears any earlier error first, so a field fixed since the last attempt loses its marker.
     * Text made only of spaces counts as empty.
     */
    private boolean hasText(EditText editText) {
        String text = editText.getText().toString().trim();
        editText.setError(null);

        if (text.length() == 0) {
            editText.setError(getString(R.string.register_text_require));
            return false;
        }

        return true;
    }

    private boolean isEmailAddress(EditText editText, boolean required) {
        return isValid(editText, EMAIL_REGEX, "", required);
    }

    /**
     * With required false, this always returns true without checking the pattern. With required
     * true, an empty field gets the required-field error from hasText, and a non-matching one gets
     * errMsg.
     */
    private boolean isValid(EditText editText, String regex, String errMsg, boolean required) {

        String text = editText.getText().toString().trim();
        editText.setError(null);

        if (required && !hasText(editText)) {
            return false;
        }

        if (required && !Pattern.matches(regex, text)) {
            editText.setError(errMsg);
            return false;
        }

        return true;
    }


    public void btnRegisterClicked(View pView) {
        try {
            // The connectivity check comes before validation, so with no connection only the
            // dialog appears and no field errors are marked.
            if (CheckAuthenticatie.CheckInternetStatus()) {
                if (ValidateData()) {
                    mUser = new Object_User();
                    mUser.ACCOUNT_TYPE = "END";
                    mUser.FIRSTNAME = txt_FirstName.getText().toString();
                    mUser.LASTNAME = txt_LastName.getText().toString();
                    mUser.SHOPNAME = txt_ShopName.getText().toString();
                    // The mobile number serves as both the login username and the contact number.
                    // These are the credentials handed back to the caller after a Y reply.
                    mUser.USERNAME = txt_Mobile.getText().toString();
                    mUser.MOBILE_NO = txt_Mobile.getText().toString();
                    mUser.PASSWORD = txt_Password.getText().toString();
                    mUser.EMAIL = txt_Email.getText().toString();
                    mUser.POSTCODE = txt_Postcode.getText().toString();
                    mUser.LINE_ID = txt_payment_method_ref1.getText().toString();


                    // Safe to read here because ValidateData rejected position 0 and a null
                    // location.
                    mUser.CITY = citySpinner.getSelectedItem().toString();
                    mUser.LATITUDE = location.getLatitude();
                    mUser.LONGITUDE = location.getLongitude();


                    //ร้านค้า
                    if (radShop.getCheckedRadioButtonId() != -1) {
                        // Only the two known radio buttons map to a channel code; any other
                        // checked id leaves CHANNEL as Object_User sets it.
                        if (radShop.getCheckedRadioButtonId() == R.id.radButSS) {
                            mUser.CHANNEL = "nDACC";
                        } else if (radShop.getCheckedRadioButtonId() == R.id.radButGM) {
                            mUser.CHANNEL = "nDASS";
                        }
                    }

                    Log.d(TAG, "PASS");
                    // The network call runs in doInBackground; mUser must be fully filled before
                    // this point because the task reads it from another thread.
                    new AsyncTaskRegister().execute();
                }
            } else {

                new MaterialDialog.Builder(RegisterActivity.this)
                        .title(R.string.login_popup_login_error_head)
                        .content(R.string.login_popup_internet_desc)
                        .positiveText(R.string.login_popup_login_button)
                        .show();

            }

        } catch (Exception ex) {
            Log.e(TAG, "btnRegisterClicked : " + ex.toString());
        }
    }

    public void btnMoreDetailClicked(View pView) {
        try {
            Intent mIntent = new Intent(this, WebviewActivity.class);
            startActivity(mIntent);
        } catch (Exception ex) {
            Log.e(TAG, "btnMoreDetailClicked : " + ex.toString());
        }
    }

    /**
     * Sends the whole user as the string from mUser.toString() in the JString property and returns
     * the raw reply text. It runs on the background thread of AsyncTaskRegister.
     */
    private String SaveNewUser() {
        final String NAMESPACE = "QR_Code";
        final String URL = getString(R.string.soapUrl);
        final String METHOD_NAME = "InsertNewUser";
        final String SOAP_ACTION = "QR_Code/" + METHOD_NAME;
        SoapObject mRequest;
        mRequest = new SoapObject(NAMESPACE, METHOD_NAME);

        mRequest.addProperty("JString", mUser.toString());


        String name = "";

        try {
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Sets the envelope's dotNet serialization mode, which the service at soapUrl is
            // called with.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(mRequest);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, envelope);
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            // The cast expects a simple value reply; a complex reply throws here and is caught
            // below.
            name = response.toString();

        } catch (Exception e) {
            // Any transport, parse or cast failure leaves name as an empty string, which
            // onPostExecute treats as a failed call.
            Log.e(TAG, "SaveNewUser : " + e.toString());

        }


        return name;
    }

    /**
     * Asks the GetBankList method for the application id "3" and returns the raw reply, or an
     * empty string on any failure. It runs on the background thread of AsyncTaskGetBank.
     */
    protected String GetBankData() {
        final String NAMESPACE = "QR_Code";
        final String URL = getString(R.string.soapUrl);
        final String METHOD_NAME = "GetBankList";
        final String SOAP_ACTION = "QR_Code/" + METHOD_NAME;
        SoapObject mRequest;
        mRequest = new SoapObject(NAMESPACE, METHOD_NAME);

        mRequest.addProperty("APPID", "3");


        String name = "";

        try {
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(mRequest);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, envelope);
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            name = response.toString();

        } catch (Exception e) {
            Log.e(TAG, "GetBankData : " + e.toString());

        }


        return name;
    }

    /**
     * Shows a blocking waiting dialog, runs SaveNewUser off the UI thread, then acts on the parsed
     * reply code on the UI thread.
     */
    private class AsyncTaskRegister extends AsyncTask<String, Void, Void> {

        private String Result = "";
        private MaterialDialog mDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Result = "";

            mDialog = new MaterialDialog.Builder(RegisterActivity.this)
                    .title(R.string.txt_dialog_waiting_head)
                    .content(R.string.txt_dialog_waiting_desc)
                    .progress(true, 0)
                    .cancelable(false)
                    .show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // An empty result means the call failed. The error dialog is shown, and the
                // waiting dialog is closed in finally.
                if (!Result.equals("")) {
                    Object_Result mResult = Object_Result.ParseStringToObject(Result);

                    // Y means the account was created: a logging service is started and the
                    // credentials with AUTO_LOGIN go back to the calling activity through
                    // setResult before finish.
                    if (mResult.Result.equals("Y")) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        Intent lService = new Intent(RegisterActivity.this,
                                IS_SaveLog.class);
                        // Passes mUser.USERID, which is not set anywhere in this activity before
                        // the call.
                        lService.putExtra("logBy", mUser.USERID);
                        lService.putExtra("logTable", "MKT_CustomerAccount");
                        lService.putExtra("logAction", "register");
                        lService.putExtra("logRefID", mUser.USERID);
                        startService(lService);

                        Intent result = new Intent();
                        result.putExtra("USERNAME", mUser.USERNAME);
                        result.putExtra("PASSWORD", mUser.PASSWORD);
                        result.putExtra("AUTO_LOGIN", true);
                        setResult(Activity.RESULT_OK, result);
                        finish();
                    } else if (mResult.Result.equals("N")) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        new MaterialDialog.Builder(RegisterActivity.this)
                                .title(R.string.register_text_duplicate_desc)
                                .negativeText(R.string.register_text_duplicate_cancel)
                                .positiveText(R.string.register_text_duplicate_ok)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse("https://api.example/Forgetpass_os.aspx"));
                                        startActivity(i);
                                        finish();
                                    }
                                })
                                .show();
                    } else if (mResult.Result.equals("R")) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        new MaterialDialog.Builder(RegisterActivity.this)
                                .title(R.string.register_text_error_head)
                                .content(R.string.register_text_error_desc)
                                .positiveText(R.string.register_text_error_ok)
                                .show();
                    }


                } else {
                    new MaterialDialog.Builder(RegisterActivity.this)
                            .title(R.string.register_text_error_head)
                            .content(R.string.register_text_error_desc)
                            .positiveText(R.string.register_text_error_ok)
                            .show();
                }
            } catch (Exception ex) {

                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                new MaterialDialog.Builder(RegisterActivity.this)
                        .title(R.string.register_text_error_head)
                        .content(R.string.register_text_error_desc)
                        .positiveText(R.string.register_text_error_ok)
                        .show();
            } finally {
                // Runs on every path, including the Y path that already finished the activity, so
                // the waiting dialog never stays open; the isShowing guard avoids a second
                // dismiss.
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Result is written here on the worker thread and read in onPostExecute, which
            // AsyncTask runs after this method returns.
            Result = SaveNewUser();
            return null;
        }
    }

    @Override
    public void onLocationUpdate(Location location) {
        // Keeps only the newest fix; each update overwrites the previous one.
        this.location = location;
    }

    public void btnFacebookLoginClicked(View pView) {

    }

    /**
     * Fetches the bank list in the background, replaces the stored banks with it and fills the
     * transfer spinner. Unlike registration, an empty reply shows no error dialog.
     */
    private class AsyncTaskGetBank extends AsyncTask<Void, Void, Void> {

        private String Result = "";
        private MaterialDialog mDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Result = "";

            mDialog = new MaterialDialog.Builder(RegisterActivity.this)
                    .title(R.string.txt_dialog_waiting_head)
                    .content(R.string.txt_dialog_waiting_desc)
                    .progress(true, 0)
                    .cancelable(false)
                    .show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (!Result.equals("")) {
                    Object_Result mResult = Object_Result.ParseStringToObject(Result);

                    if (mResult.Result.equals("Y")) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        // The bank entries come from the reply's Detail string. An empty list
                        // leaves the stored banks and the spinner unchanged.
                        ArrayList<Object_Bank> mList = Object_Bank.ParseStringToArrayList(mResult.Detail);
                        if (mList.size() > 0) {
                            //Delete Old Data
                            DatabaseManagement mManagement = new DatabaseManagement();
                            // Old rows are deleted before the inserts so the table holds only the
                            // banks from this reply. If an insert throws, the catch shows the
                            // error dialog with the table left partly filled.
                            mManagement.ResetBankData();
                            //Insert New Data
                            for (int i = 0; i < mList.size(); i++) {
                                mManagement.InsertBank(mList.get(i));
                            }

                            mBankList = new ArrayList<>();
                            // Reads the banks back from the database rather than using mList, so
                            // the spinner shows what was actually stored.
                            mBankList = mManagement.GETBankList();

                            if (mBankList.size() > 0) {
                                // The spinner lists the names from GETBankNameTHList; its
                                // positions follow that list.
                                ArrayAdapter<String> adapter1 =
                                        new ArrayAdapter<>(
                                                RegisterActivity.this,
                                                android.R.layout.simple_list_item_1,
                                                mManagement.GETBankNameTHList()
                                        );

                                sp_banktransfer.setAdapter(adapter1);
                                IsUpdateBank = true;
                            }
                        }
                    } else if (mResult.Result.equals("N")) {
                        IsUpdateBank = false;
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }

                    } else if (mResult.Result.equals("R")) {
                        IsUpdateBank = false;
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }


                }
            } catch (Exception ex) {
                Log.e(TAG, "AsyncTaskGetBank :" + ex.toString());
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                new MaterialDialog.Builder(RegisterActivity.this)
                        .title(R.string.register_text_error_head)
                        .content(R.string.register_text_error_desc)
                        .positiveText(R.string.register_text_error_ok)
                        .show();
            } finally {
                // Closes the waiting dialog on every path, including an empty reply or a code
                // other than Y, N or R.
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The raw reply text is kept for onPostExecute; an empty string means the call failed.
            Result = GetBankData();
            return null;
        }
    }
}
