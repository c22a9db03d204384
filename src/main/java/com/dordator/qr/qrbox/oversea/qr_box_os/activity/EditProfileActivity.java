/*
 * Edits the current user's profile and payment methods, keeping a local database copy and a SOAP
 * server copy in step. On open it loads the user and payment list from DatabaseManagement, then
 * fetches payment data from the server, which rewrites the local payment rows before the screen is
 * filled. Each field row launches EditProfileListActivity with a request code, and
 * onActivityResult writes the returned values into the shared mUser and mListPayment. The camera
 * path saves a resized JPEG and records its path on mUser. Saving asks for confirmation, starts a
 * logging service, stores both objects locally, sends them to the server, and on success replaces
 * mUser with the server's reply and finishes with RESULT_OK.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dordator.qr.qrbox.oversea.qr_box_os.R;
import com.dordator.qr.qrbox.oversea.qr_box_os.manager.DatabaseManagement;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Payment;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Result;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_User;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.Base64;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.CheckAuthenticatie;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.Custom_Camera_Util;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.IS_SaveLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * mUser and mListPayment are the working copies: the result handlers edit them in place, and the
 * update task both stores and sends them.
 */
public class EditProfileActivity extends AbstractActivity {
    private String TAG = EditProfileActivity.class.getSimpleName();
    private DatabaseManagement mDB;
    private Object_User mUser;
    private Custom_Camera_Util mUtil;
    /**
     * Path of the last saved profile photo; stays empty until a camera result is written
     * successfully.
     */
    private String mPhotoPath;
    private TextView txt_FirstName, txt_LastName,
            txt_Regid, txt_ShopName,
            txt_Email, txt_Mobile,
            txt_address, txt_Postcode;
    private ImageView img_profile;
    /**
     * Loaded from the database in onCreate and loaded again when the payment fetch finishes, so
     * edits made before that reload are replaced by database contents.
     */
    private ArrayList<Object_Payment> mListPayment;
    private Object_Payment mPayment;

    /**
     * Any exception during setup is only logged, so later fields may stay null and the screen may
     * be left partly set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_edit_profile);
        try {
            mDB = new DatabaseManagement();
            mUser = mDB.GetCurrentUser();
            mPayment = new Object_Payment();
            mListPayment = mDB.GETPaymentList();
            mUtil = new Custom_Camera_Util(EditProfileActivity.this);
            // Photos from the camera result are later written under the directories this utility
            // manages.
            mUtil.CreatePhotoDirectory();
            mPhotoPath = "";
            txt_FirstName = findViewById(R.id.txt_firstname);
            txt_LastName = findViewById(R.id.txt_lastname);
            txt_Regid = findViewById(R.id.txt_regid);
            txt_Email = findViewById(R.id.txt_email);
            txt_Mobile = findViewById(R.id.txt_mobile);
            txt_ShopName = findViewById(R.id.txt_shopname);
            txt_address = findViewById(R.id.txt_address);
            txt_Postcode = findViewById(R.id.txt_postcode);
            img_profile = findViewById(R.id.img_profile);
            // initTab also starts the payment fetch, so the text views must already be bound here,
            // because that task's completion fills them.
            initTab();
        } catch (Exception e) {
            Log.e(TAG, "onCreate : " + e.toString());
        }
    }

    /**
     * Builds the custom action bar with back and save buttons, then starts the payment download.
     */
    protected void initTab() {
        try {
            ActionBar mActionBar = getSupportActionBar();
            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // This first inflated bar is installed, then replaced by the second instance set
            // further down, which is the one that has the title and listeners.
            View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
            mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.custom_actionbar, null);
            TextView txt = view.findViewById(R.id.txt_tab_name);
            txt.setText(R.string.edite_title_text);
            view.findViewById(R.id.btnBackBar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditProfileActivity.this.finish();
                }
            });
            view.findViewById(R.id.btnBackBar).setVisibility(View.VISIBLE);
            Button btnEdit = view.findViewById(R.id.btnSaveEdit);
            btnEdit.setVisibility(View.VISIBLE);
            btnEdit.setText(R.string.edit_save_text);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a connection only an error dialog is shown and nothing is saved or
                    // logged.
                    if (CheckAuthenticatie.CheckInternetStatus()) {
                        new MaterialDialog.Builder(EditProfileActivity.this)
                                .title(R.string.edit_popup_confirm_head)
                                .content(R.string.edit_popup_confirm_desc)
                                .positiveText(R.string.edit_popup_confirm_yes)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        // The log service is started before the update runs, so an
                                        // edit attempt is logged whether or not the server accepts
                                        // it.
                                        Intent old_intent = new Intent(EditProfileActivity.this, IS_SaveLog.class);
                                        old_intent.putExtra("logBy", mUser.USERID);
                                        old_intent.putExtra("logTable", "MKT_CustomerAccount");
                                        old_intent.putExtra("logAction", "edit_profile");
                                        old_intent.putExtra("logRefID", mUser.USERID);
                                        startService(old_intent);
                                        new AsyncTaskUpdate().execute();
                                    }
                                })
                                .negativeText(R.string.edit_popup_confirm_no)
                                .show();
                    } else {
                        new MaterialDialog.Builder(EditProfileActivity.this)
                                .title(R.string.login_popup_login_error_head)
                                .content(R.string.login_popup_internet_desc)
                                .positiveText(R.string.login_popup_login_button)
                                .show();
                    }
                }
            });
            // Replaces the earlier custom view; the view has no Toolbar parent until it is
            // attached here.
            mActionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            getSupportActionBar().setDisplayShowCustomEnabled(true);

            // Zero insets let the custom bar span the toolbar's full width; this has to come after
            // setCustomView because getParent is null before attaching.
            Toolbar parent = (Toolbar) view.getParent();
            parent.setContentInsetsAbsolute(0, 0);
            // Runs last, once the action bar exists; its progress dialog blocks the screen until
            // the fetch returns.
            new AsyncTaskGetPayment().execute();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Save flow: stores locally on the UI thread, sends to the server in the background, then
     * applies the server's answer.
     */
    class AsyncTaskUpdate extends AsyncTask<String, Void, Void> {
        private String Result;
        private MaterialDialog mDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The local database is updated before the server call, so these rows hold the edited
            // values even if the server later rejects them or is unreachable.
            mDB.UpdateUserProfile(mUser);
            // The payment table is cleared and rebuilt from the working list, which holds one row
            // per DocType after merging.
            mDB.ResetPayment();
            if (mListPayment.size() > 0) {
                for (int i = 0; i < mListPayment.size(); i++) {
                    mDB.InsertPayment(mListPayment.get(i));
                }
            }
            Result = "";
            // Not cancelable, so the user cannot interact until onPostExecute dismisses it.
            mDialog = new MaterialDialog.Builder(EditProfileActivity.this)
                    .title(R.string.txt_dialog_waiting_head)
                    .content(R.string.txt_dialog_waiting_desc)
                    .progress(true, 0)
                    .cancelable(false)
                    .show();
        }

        @Override
        protected Void doInBackground(String... params) {
            // UpdateDataUser returns an empty string on any transport or parsing exception;
            // onPostExecute treats that as failure.
            Result = UpdateDataUser();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // An empty Result means the request failed; any non-empty reply is parsed and branched
            // on its Result code.
            if (!Result.equals("")) {
                try {
                    Object_Result mResult = Object_Result.ParseStringToObject(Result);
                    // Only "Y" counts as success; any code other than Y, N or R shows nothing and
                    // only dismisses the progress dialog.
                    if (mResult.Result.equals("Y")) {
                        mUser = new Object_User();
                        // The server's Detail replaces the local user, so server-side values win
                        // over what was edited, including the cleared PROFILE_PICTURE.
                        mUser = Object_User.ParseStringToObject(mResult.Detail);
                        mDB.UpdateUserProfile(mUser);
                        mDB.ResetPayment();
                        if (mListPayment.size() > 0) {
                            for (int i = 0; i < mListPayment.size(); i++) {
                                mDB.InsertPayment(mListPayment.get(i));
                            }
                        }
                        Toast.makeText(EditProfileActivity.this, R.string.edit_success, Toast.LENGTH_SHORT).show();
                        Intent resultIntent = new Intent();
                        // Lets the caller that started this activity for a result know the profile
                        // changed.
                        setResult(RESULT_OK, resultIntent);
                        EditProfileActivity.this.finish();
                    } else if (mResult.Result.equals("N")) {
                        new MaterialDialog.Builder(EditProfileActivity.this)
                                .title(R.string.edit_accout_dupplicate_head)
                                .content(R.string.edit_accout_dupplicate_desc)
                                .positiveText(R.string.edit_accout_dupplicate_yes)
                                .show();
                    } else if (mResult.Result.equals("R")) {
                        new MaterialDialog.Builder(EditProfileActivity.this)
                                .title(R.string.edit_error)
                                .content(R.string.edit_error_desc)
                                .positiveText(R.string.edit_error_yes)
                                .show();
                        Log.e(TAG, "Error :" + mResult.Detail);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onPostExecute : " + ex.toString());
                }
            } else {
                // Same error dialog as the "R" case, shown when no reply came back.
                new MaterialDialog.Builder(EditProfileActivity.this)
                        .title(R.string.edit_error)
                        .content(R.string.edit_error_desc)
                        .positiveText(R.string.edit_error_yes)
                        .show();
            }
            // Runs on every path, including after finish() on success and after a parse exception
            // is caught.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to the Uri's file path and, only if that succeeds,
     * records the path on mPhotoPath and mUser.PROFILE_PICTURE; on failure both keep their earlier
     * values.
     */
    private void SaveResultimage(Uri output, Bitmap resizeImage, File outPutDir) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(output.getPath()));
            resizeImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            // broadcastFile is called with the newly written file, so it is called before the path
            // is recorded.
            mUtil.broadcastFile(new File(output.getPath()));
            mPhotoPath = output.getPath();
            mUser.PROFILE_PICTURE = mPhotoPath;
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Request codes 1111 to 1120 come from ProfileDataClicked; the edited values return in extras
     * mResult1 to mResult5. Code 10001 is the camera capture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A non-OK result is ignored; an OK result with a null Intent throws inside the try
            // and is only logged.
            if (resultCode == RESULT_OK && data.hasExtra("mResult1")) {
                if (requestCode == 1111) {
                    mUser.FIRSTNAME = data.getStringExtra("mResult1");
                    txt_FirstName.setText(mUser.FIRSTNAME);
                } else if (requestCode == 1112) {
                    mUser.LASTNAME = data.getStringExtra("mResult1");
                    txt_LastName.setText(mUser.LASTNAME);
                } else if (requestCode == 1113) {
                    mUser.SHOPNAME = data.getStringExtra("mResult1");
                    txt_ShopName.setText(mUser.SHOPNAME);
                } else if (requestCode == 1114) {
                    mUser.REG_TYPE = data.getStringExtra("mResult1");
                    mUser.REG_ID = data.getStringExtra("mResult2");
                    txt_Regid.setText(mUser.REG_ID);
                } else if (requestCode == 1115) {
                    mUser.EMAIL = data.getStringExtra("mResult1");
                    txt_Email.setText(mUser.EMAIL);
                } else if (requestCode == 1116) {
                    mUser.MOBILE_NO = data.getStringExtra("mResult1");
                    txt_Mobile.setText(mUser.MOBILE_NO);
                } else if (requestCode == 1117) {
                    mUser.POSTCODE = data.getStringExtra("mResult1");
                    txt_Postcode.setText(mUser.POSTCODE);
                } else if (requestCode == 1118) {
                    mUser.PASSWORD = data.getStringExtra("mResult1");
                } else if (requestCode == 1119) {
                    mUser.ADDRESS = data.getStringExtra("mResult1");
                    mUser.DISTRICT = data.getStringExtra("mResult2");
                    mUser.CITY = data.getStringExtra("mResult3");
                    mUser.STATE = data.getStringExtra("mResult4");
                    mUser.POSTCODE = data.getStringExtra("mResult5");
                    txt_Postcode.setText(mUser.POSTCODE);
                    txt_address.setText(mUser.ADDRESS + " " + mUser.DISTRICT + " " + mUser.CITY + " " + mUser.STATE + " " + mUser.POSTCODE);
                } else if (requestCode == 1120) {
                    // An empty result means no payment was chosen and the list is left unchanged.
                    if (!data.getStringExtra("mResult1").equals("")) {
                        Object_Payment mObject = Object_Payment.ParseStringToObject(data.getStringExtra("mResult1"));
                        Log.d(TAG, "mResult1 : " + mObject.toString());
                        // Only the returned payment type stays marked to pay; unknown types are appended
                        boolean isadd = false;
                        // First pass clears every SetToPay and notes whether the returned DocType
                        // already exists. Example: list [A=Y, B=N] and result B gives A=N, B
                        // marked found.
                        if (mListPayment.size() > 0) {
                            for (int i = 0; i < mListPayment.size(); i++){
                                if (mListPayment.get(i).DocType.equals(mObject.DocType)) {
                                    isadd = true;
                                }
                                mListPayment.get(i).SetToPay = "N";
                            }
                        }
                        // Second pass sets SetToPay to Y on each matching row and copies over the
                        // bank fields; continuing the example, B becomes Y with the new name, ID
                        // and reference. A new DocType is appended as it came back, while every
                        // old row stays N.
                        if (isadd) {
                            for (int j = 0; j < mListPayment.size(); j++){
                                if (mListPayment.get(j).DocType.equals(mObject.DocType)) {
                                    mListPayment.get(j).SetToPay = "Y";
                                    mListPayment.get(j).BankAccountName = mObject.BankAccountName;
                                    mListPayment.get(j).BankID = mObject.BankID;
                                    mListPayment.get(j).RefNumber = mObject.RefNumber;
                                    mListPayment.get(j).DocType = mObject.DocType;
                                    // For DocType "LIN" the account name field also becomes the
                                    // user's LINE_ID.
                                    if (mListPayment.get(j).DocType.equals("LIN")) {
                                        mUser.LINE_ID = mObject.BankAccountName;
                                    }
                                }
                            }
                        } else {
                            mListPayment.add(mObject);
                        }
                    }
                }
            } else if (resultCode == RESULT_OK && requestCode == 10001) {
                // Memory is released on purpose before and after the bitmaps are handled.
                System.gc();
                String mFilePath = mUtil.GetFileName(".jpg");
                Uri mTemp = Uri.parse(mUtil.GetDirectory(mFilePath));
                // The capture intent gives no output Uri, so the camera returns only its small
                // thumbnail in the "data" extra.
                Bitmap mPhoto = (Bitmap) data.getExtras().get("data");
                // Scaled to a fixed 400x400 without keeping the aspect ratio, so a 160x120
                // thumbnail is stretched into a square.
                Bitmap mReSize = Bitmap.createScaledBitmap(mPhoto, 400, 400, true);
                SaveResultimage(mTemp, mReSize, new File(mUtil.GetTempImageDirectory()));
                // Uses whatever mPhotoPath holds after the save, which is the new file if the
                // write worked.
                mUtil.broadcastFile(new File(mPhotoPath));
                mUser.PROFILE_PICTURE = mPhotoPath;
                if (mPhoto != null) {
                    // The original thumbnail is no longer needed once the scaled copy is written.
                    mPhoto.recycle();
                }
                System.gc();
            }
        } catch (Exception e) {
            Log.e(TAG, "onActivityResult : " + e.toString());
        }
    }

    /**
     * Returns a 250x250 ARGB bitmap with the source scaled to fill it and clipped to a circle, or
     * null if drawing throws.
     */
    public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        try {
            int targetWidth = 250;
            int targetHeight = 250;
            Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(targetBitmap);
            Path path = new Path();
            // Center is (249/2, 249/2) = 124.5 and radius is min(250,250)/2 = 125, so the circle
            // touches all four edges.
            path.addCircle((float) (targetWidth - 1) / 2, (float) (targetHeight - 1) / 2, (Math.min(((float) targetWidth), ((float) targetHeight)) / 2), Path.Direction.CCW);
            canvas.clipPath(path);
            // The whole source rectangle is stretched into 250x250, so a non-square source is
            // distorted before clipping.
            canvas.drawBitmap(scaleBitmapImage, new Rect(0, 0, scaleBitmapImage.getWidth(), scaleBitmapImage.getHeight()), new Rect(0, 0, targetWidth, targetHeight), null);
            return targetBitmap;
        } catch (Exception e) {
            Log.e(TAG, "getRoundedShape : " + e.toString());
        }
        return null;
    }

    /**
     * Reads the whole file into memory and returns it as Base64 text; a missing file returns an
     * empty string.
     */
    protected String FileToString64(String FilePath) {
        try {
            String mString = "";
            FileInputStream inputStream = new FileInputStream(FilePath);
            byte[] bytes;
            // Reads in 8192-byte chunks; a 20000-byte file takes reads of 8192, 8192 and 3616
            // bytes.
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            bytes = output.toByteArray();
            mString = Base64.encodeBytes(bytes);
            return mString;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Each row opens the same editor screen; the action string and the request code are the same
     * number, and that number picks the branch in onActivityResult.
     */
    public void ProfileDataClicked(View v) {
        try {
            Intent mIntent = new Intent(EditProfileActivity.this, EditProfileListActivity.class);
            switch (v.getId()) {
                case R.id.layout_firstname:
                    mIntent.setAction(String.valueOf(1111));
                    mIntent.putExtra("mTitle", getString(R.string.edit_mTitle_name));
                    mIntent.putExtra("mHeader", getString(R.string.edit_mHeader_name));
                    mIntent.putExtra("mHint", getString(R.string.edit_mHint_name));
                    mIntent.putExtra("mValue", mUser.FIRSTNAME);
                    startActivityForResult(mIntent, 1111);
                    break;
                case R.id.layout_lastname:
                    mIntent.setAction(String.valueOf(1112));
                    mIntent.putExtra("mTitle", getString(R.string.edit_mTitle_lastname));
                    mIntent.putExtra("mHeader", getString(R.string.edit_mHeader_lastname));
                    mIntent.putExtra("mHint", getString(R.string.edit_mHint_lastname));
                    mIntent.putExtra("mValue", mUser.LASTNAME);
                    startActivityForResult(mIntent, 1112);
                    break;
                case R.id.layout_shopname:
                    mIntent.setAction(String.valueOf(1113));
                    mIntent.putExtra("mTitle", getString(R.string.edit_mTitle_shopname));
                    mIntent.putExtra("mHeader", getString(R.string.edit_mHeader_shopname));
                    mIntent.putExtra("mHint", getString(R.string.edit_mHint_shopname));
                    mIntent.putExtra("mValue", mUser.SHOPNAME);
                    startActivityForResult(mIntent, 1113);
                    break;
                // Sends two current values (type and ID) and reads two back as mResult1 and
                // mResult2.
                case R.id.layout_reg_info:
                    mIntent.setAction(String.valueOf(1114));
                    mIntent.putExtra("mTitle", getString(R.string.edit_mTitle_regid));
                    mIntent.putExtra("mHeader", getString(R.string.edit_mHeader_regid));
                    mIntent.putExtra("mHint", getString(R.string.edit_mHint_regid));
                    mIntent.putExtra("mValue", mUser.REG_TYPE);
                    mIntent.putExtra("mValue2", mUser.REG_ID);
                    startActivityForResult(mIntent, 1114);
                    break;
                case R.id.layout_email:
                    mIntent.setAction(String.valueOf(1115));
                    mIntent.putExtra("mTitle", getString(R.string.edit_mTitle_email));
                    mIntent.putExtra("mHeader", getString(R.string.edit_mHeader_email));
                    mIntent.putExtra("mHint", getString(R.string.edit_mHint_email));
                    mIntent.putExtra("mValue", mUser.EMAIL);
                    startActivityForResult(mIntent, 1115);
                    break;
                case R.id.layout_mobile_tel:
                    mIntent.setAction(String.valueOf(1116));
                    mIntent.putExtra("mTitle", getString(R.string.edit_mTitle_phone));
                    mIntent.putExtra("mHeader", getString(R.string.edit_mHeader_phone));
                    mIntent.putExtra("mHint", getString(R.string.edit_mHint_phone));
                    mIntent.putExtra("mValue", mUser.MOBILE_NO);
                    startActivityForResult(mIntent, 1116);
                    break;
                case R.id.layout_postcode:
                    mIntent.setAction(String.valueOf(1117));
                    mIntent.putExtra("mTitle", getString(R.string.edit_mTitle_postcode));
                    mIntent.putExtra("mHeader", getString(R.string.edit_mHeader_postcode));
                    mIntent.putExtra("mHint", getString(R.string.edit_mHint_postcode));
                    mIntent.putExtra("mValue", mUser.POSTCODE);
                    startActivityForResult(mIntent, 1117);
                    break;
                // Sends five header/hint/value sets, in the order address, district, city, state,
                // postcode, matching mResult1 to mResult5 in the result handler.
                case R.id.layout_address:
                    mIntent.setAction(String.valueOf(1119));
                    mIntent.putExtra("mTitle", getString(R.string.edit_mTitle_address));
                    mIntent.putExtra("mHeader", getString(R.string.edit_mHeader_address));
                    mIntent.putExtra("mHint", getString(R.string.edit_mHint_address));
                    mIntent.putExtra("mHeader2", getString(R.string.edit_mHeader_district));
                    mIntent.putExtra("mHint2", getString(R.string.edit_mHint_district));
                    mIntent.putExtra("mHeader3", getString(R.string.edit_mHeader_city));
                    mIntent.putExtra("mHint3", getString(R.string.edit_mHint_city));
                    mIntent.putExtra("mHeader4", getString(R.string.edit_mHeader_state));
                    mIntent.putExtra("mHint4", getString(R.string.edit_mHint_state));
                    mIntent.putExtra("mHeader5", getString(R.string.edit_mHeader_postcode));
                    mIntent.putExtra("mHint5", getString(R.string.edit_mHint_postcode));
                    mIntent.putExtra("mValue", mUser.ADDRESS);
                    mIntent.putExtra("mValue2", mUser.DISTRICT);
                    mIntent.putExtra("mValue3", mUser.CITY);
                    mIntent.putExtra("mValue4", mUser.STATE);
                    mIntent.putExtra("mValue5", mUser.POSTCODE);
                    startActivityForResult(mIntent, 1119);
                    break;
                // Sends the whole payment list as its toString text; when the list is null the
                // editor gets no mValue extra.
                case R.id.layout_payment_info:
                    mIntent.setAction(String.valueOf(1120));
                    mIntent.putExtra("mTitle", getString(R.string.edit_text_payment_method));
                    mIntent.putExtra("mHeader", getString(R.string.register_text_head_payment));
                    if (mListPayment != null) {
                        mIntent.putExtra("mValue", mListPayment.toString());
                    }
                    startActivityForResult(mIntent, 1120);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "ProfileDataClicked : " + e.toString());
        }
    }

    /**
     * Starts the camera for request code 10001; the result is handled in onActivityResult.
     */
    public void btnTakePhotoClicked(View v) {
        try {
            final Intent mIntent = new Intent();
            mIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            mIntent.putExtra("crop", "true");
            startActivityForResult(mIntent, 10001);
        } catch (Exception e) {
            Log.e(TAG, "btnTakePhotoClicked : " + e.toString());
        }
    }

    /**
     * Opens password change as its own screen; no result comes back to this activity.
     */
    public void PasswordClicked(View v) {
        try {
            Intent mIntent = new Intent(EditProfileActivity.this, UpdatePasswordActivity.class);
            startActivity(mIntent);
        } catch (Exception e) {
            Log.e(TAG, "PasswordClicked : " + e.toString());
        }
    }

    /**
     * Called only from the background thread of AsyncTaskUpdate; returns the raw reply text, which
     * Object_Result parses, or an empty string on any exception.
     */
    private String UpdateDataUser() {
        SoapObject request = new SoapObject("QR_Code", "FnUpdateUserProfile");
        // PROFILE_PICTURE is set to empty on the shared mUser before it is serialized, so the
        // request never carries the local photo path.
        mUser.PROFILE_PICTURE = "";
        request.addProperty("JString", mUser.toString());
        request.addProperty("JPayment", mListPayment.toString());
        try {
            SoapSerializationEnvelope mSoap = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // The dotNet flag is set on the envelope before the call.
            mSoap.dotNet = true;
            mSoap.setOutputSoapObject(request);
            HttpTransportSE mTransportSE = new HttpTransportSE(getString(R.string.soapUrl));
            // The SOAP action is the namespace joined to the method name, matching the request
            // object above.
            mTransportSE.call("QR_Code/FnUpdateUserProfile", mSoap);
            // The reply is read as one primitive whose text is the result string.
            SoapPrimitive mPrimitive = (SoapPrimitive) mSoap.getResponse();
            return mPrimitive.toString();
        } catch (Exception ex) {
            Log.e(TAG, "GetDataUser : " + ex.toString());
            return "";
        }
    }

    /**
     * Downloads the user's payment methods and, on a "Y" reply, replaces the local payment table
     * before the screen is filled.
     */
    private class AsyncTaskGetPayment extends AsyncTask<Void, Void, Void> {
        private String Result;
        private MaterialDialog mDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Result = "";
            mDialog = new MaterialDialog.Builder(EditProfileActivity.this)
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
                // A failed fetch (empty Result), a code other than "Y" or an empty Detail leaves
                // the local payment rows as they were.
                if (!Result.equals("")) {
                    Object_Result mResult = Object_Result.ParseStringToObject(Result);
                    if (mResult.Result.equals("Y")) {
                        if (!mResult.Detail.equals("")) {
                            // Rows are cleared only after a non-empty Detail arrives, then rebuilt
                            // from the parsed list.
                            mDB.ResetPayment();
                            ArrayList<Object_Payment> mList = Object_Payment.ParseStringToArrayList(mResult.Detail);
                            if (mList.size() > 0) {
                                for (int i = 0; i < mList.size(); i++) {
                                    mDB.InsertPayment(mList.get(i));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onPostExecute : " + e.toString());
            } finally {
                // The finally block runs on every path, so the screen is always filled and the
                // dialog always closed.
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                // Fields come from the mUser loaded in onCreate; the registration ID row is not
                // filled here.
                txt_FirstName.setText(mUser.FIRSTNAME);
                txt_LastName.setText(mUser.LASTNAME);
                txt_ShopName.setText(mUser.SHOPNAME);
                txt_Email.setText(mUser.EMAIL);
                txt_Mobile.setText(mUser.MOBILE_NO);
                // Unlike the address result handler, this joined line leaves out the postcode,
                // which has its own row.
                txt_address.setText(mUser.ADDRESS + " " + mUser.DISTRICT + " " + mUser.CITY + " " + mUser.STATE);
                txt_Postcode.setText(mUser.POSTCODE);
                mPayment = new Object_Payment();
                // Reloads the working list from the database, so it reflects the server data when
                // the fetch succeeded and the earlier local rows otherwise.
                mListPayment = mDB.GETPaymentList();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Result = GetPaymentData();
            return null;
        }
    }

    /**
     * Runs on the background thread of AsyncTaskGetPayment and uses the same SOAP setup as
     * UpdateDataUser, sending USERID and APPID; any exception yields an empty string.
     */
    private String GetPaymentData() {
        SoapObject request = new SoapObject("QR_Code", "GetPaymentData");
        request.addProperty("USERID", mUser.USERID);
        request.addProperty("APPID", mUser.APP_ID);
        try {
            SoapSerializationEnvelope mSoap = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            mSoap.dotNet = true;
            mSoap.setOutputSoapObject(request);
            HttpTransportSE mTransportSE = new HttpTransportSE(getString(R.string.soapUrl));
            mTransportSE.call("QR_Code/GetPaymentData", mSoap);
            SoapPrimitive mPrimitive = (SoapPrimitive) mSoap.getResponse();
            return mPrimitive.toString();
        } catch (Exception ex) {
            Log.e(TAG, "GetPaymentData : " + ex.toString());
            return "";
        }
    }
}
