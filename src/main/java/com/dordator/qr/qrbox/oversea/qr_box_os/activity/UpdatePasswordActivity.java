/*
 * Lets the signed-in user change their password. onCreate loads the current user from
 * DatabaseManagement and binds the two password fields. ConfirmButtonClicked runs ValidPassword,
 * and on success starts a log-service intent and then AsyncTaskUpdate. The task shows a
 * non-cancelable progress dialog and calls UpdatePasswordData on a background thread to make a
 * SOAP UpdatePassword call. It then reads the returned status code on the UI thread: success shows
 * a toast and closes the screen, other outcomes leave it open with a dialog. mUser is shared
 * state, since both the log intent and the SOAP request take USERID from it.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dordator.qr.qrbox.oversea.qr_box_os.R;
import com.dordator.qr.qrbox.oversea.qr_box_os.manager.DatabaseManagement;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Result;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_User;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.IS_SaveLog;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class UpdatePasswordActivity extends Activity {

    private DatabaseManagement mDB;
    /**
     * Read once in onCreate; its USERID goes into both the log intent and the SOAP request, so a
     * null here makes ConfirmButtonClicked fall into its catch and send nothing.
     */
    private Object_User mUser;
    private String TAG = UpdatePasswordActivity.class.getSimpleName();
    private EditText txt_password,txt_password_re;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_update_password);
        // Any exception here is only logged and can leave the fields below unset; later methods
        // then end in their own catch blocks instead of crashing the activity.
        try {
            mDB = new DatabaseManagement();
            mUser = mDB.GetCurrentUser();
            txt_password = findViewById(R.id.txt_password);
            txt_password_re = findViewById(R.id.txt_password_re);
            initTab();
        } catch (Exception ex) {
            Log.e( TAG, "onCreate : " + ex.toString() );
        }
    }

    protected void initTab() {
        try {
            // getActionBar can return null when the theme has no action bar; the resulting
            // exception is caught and logged below.
            ActionBar actionBar = getActionBar();
            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(mCustomView, lp);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            // This second inflation replaces the view set just above and is the one given the
            // title and a visible back button that finishes the activity.
            View mActionBarView = getLayoutInflater().inflate(R.layout.custom_actionbar, null);
            ((TextView) mActionBarView.findViewById(R.id.txt_tab_name)).setText(R.string.edit_password_text_head);
            mActionBarView.findViewById(R.id.btnBackBar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            mActionBarView.findViewById(R.id.btnBackBar).setVisibility(View.VISIBLE);
            actionBar.setCustomView(mActionBarView, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Returns true only when both fields have non-blank text, both are at least 4 characters long,
     * and they match exactly. Emptiness and mismatch put error text on the fields; a length under
     * 4 only makes the result false. For example, "abcd" and "abcd" give true, "abc" and "abc"
     * give false with no error shown, and "abcd" and "abce" give false with the mismatch error on
     * both fields.
     */
    public boolean ValidPassword()
    {
        boolean isValid = false;
        try {
            isValid =   hasText(txt_password) && txt_password.getText().length() >=4;
            if (!hasText(txt_password_re) || txt_password_re.getText().length() < 4) {
                isValid = false;
            }

            // Runs even when a field is empty, so when only one field is filled the mismatch
            // message replaces the required-field message on both.
            if(!txt_password.getText().toString().equals(txt_password_re.getText().toString()))
            {
                isValid = false;
                txt_password.setError(getString(R.string.edit_password_error_password));
                txt_password_re.setError(getString(R.string.edit_password_error_password));
            }

        } catch (Exception e) {
            Log.e(TAG, "ValidPassword : " + e.toString());
            isValid = false;
        }
        return isValid;
    }

    /**
     * Clears any earlier error first, so each validation pass shows only current problems;
     * whitespace-only text counts as empty.
     */
    private boolean hasText(EditText editText) {
        String text = editText.getText().toString().trim();
        editText.setError(null);

        if (text.length() == 0) {
            editText.setError(getString(R.string.edit_password_require_field));
            return false;
        }
        return true;
    }

    /**
     * When validation fails nothing else happens, since ValidPassword has already put the errors
     * on the fields. The log service is started before the update is sent, so the change is logged
     * whatever the server later answers.
     */
    public void ConfirmButtonClicked(View view) {
        try
        {
            if(ValidPassword())
            {
                // Record the password change through the log service.
                Intent intent = new Intent(this, IS_SaveLog.class);
                intent.putExtra("logBy",  mUser.USERID);
                intent.putExtra("logTable","MKT_CustomerAccount");
                intent.putExtra("logAction",  "change_password");
                intent.putExtra("logRefID",  mUser.USERID);
                startService(intent);

                // The untrimmed field text is what gets sent as the new password.
                new AsyncTaskUpdate().execute(txt_password.getText().toString());
            }
        }
        catch(Exception ex)
        {
            Log.e( TAG, "ConfirmButtonClicked : " + ex.toString() );
        }
    }



    /**
     * Runs the network update off the UI thread; Result carries the raw response text from
     * doInBackground to onPostExecute.
     */
    class AsyncTaskUpdate extends AsyncTask<String, Void, Void> {

        private MaterialDialog mDialog;
        private String Result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Starts empty; UpdatePasswordData also returns empty on any failure, and
            // onPostExecute treats empty as a failed call.
            Result = "";
            // Non-cancelable, so the screen stays blocked until onPostExecute dismisses it.
            mDialog = new MaterialDialog.Builder(UpdatePasswordActivity.this)
                    .title(R.string.txt_dialog_waiting_head)
                    .content(R.string.txt_dialog_waiting_desc)
                    .progress(true, 0)
                    .cancelable(false)
                    .show();
        }

        @Override
        protected Void doInBackground(String... params) {
            Result = UpdatePasswordData(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Code Y shows a success toast and closes the screen, N shows the
            // edit_accout_dupplicate dialog, and R shows the generic error dialog. Any other code
            // shows nothing, and a parse failure is only logged.
            if(!Result.equals("")) {
                try
                {
                    Object_Result mResult = Object_Result.ParseStringToObject(Result);

                    if(mResult.Result.equals("Y"))
                    {
                        Toast.makeText(UpdatePasswordActivity.this, R.string.edit_password_success, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    else if(mResult.Result.equals("N"))
                    {
                        new MaterialDialog.Builder(UpdatePasswordActivity.this)
                                .title(R.string.edit_accout_dupplicate_head)
                                .content(R.string.edit_accout_dupplicate_desc)
                                .positiveText(R.string.edit_accout_dupplicate_yes)
                                .show();
                    }
                    else if(mResult.Result.equals("R"))
                    {
                        new MaterialDialog.Builder(UpdatePasswordActivity.this)
                                .title(R.string.edit_error)
                                .content(R.string.edit_error_desc)
                                .positiveText(R.string.edit_error_yes)
                                .show();
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "onPostExecute : "+e.toString());
                }
            }
            else
            {
                new MaterialDialog.Builder(UpdatePasswordActivity.this)
                        .title(R.string.edit_error)
                        .content(R.string.edit_error_desc)
                        .positiveText(R.string.edit_error_yes)
                        .show();
            }

            // Reached after every branch above, including a caught parse error, so the waiting
            // dialog is removed whatever the outcome.
            if(mDialog.isShowing())
            {
                mDialog.dismiss();
            }
        }
    }

    /**
     * Makes a blocking SOAP 1.1 call, so it must run off the UI thread as AsyncTaskUpdate does.
     * Returns the primitive response as text, or an empty string when the call, the cast or
     * anything else fails.
     */
    private String UpdatePasswordData(String mPassword)
    {
        String sRespon = "";
        try
        {
            final String SOAP_ACTION = "QR_Code/UpdatePassword";
            final String NAME_SPACE = "QR_Code";
            final String METHOD_NAME = "UpdatePassword";
            // The endpoint comes from the soapUrl string resource; the namespace and action
            // strings above must match what the service declares.
            final String URL_ADDRESS = getString(R.string.soapUrl);

            SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);
            request.addProperty("USERID",mUser.USERID);
            request.addProperty("PASSWORD",mPassword);

            try
            {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Turns on ksoap2's .NET mode, which changes how the request parameters are
                // encoded for .NET-style services.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL_ADDRESS);
                androidHttpTransport.call(SOAP_ACTION, envelope);

                // A non-primitive response makes this cast throw; the catch below then leaves
                // sRespon empty.
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                sRespon = response.toString();

            }
            catch (Exception e)
            {
                Log.e(TAG, "UpdatePasswordData : " + e.toString());
            }
        }
        catch (Throwable t)
        {

        }
        return sRespon;
    }
}
