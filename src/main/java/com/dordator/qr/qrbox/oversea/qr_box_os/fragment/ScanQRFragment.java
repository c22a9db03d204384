/*
 * Runs a camera QR scanner. It accepts only codes whose address part matches one fixed URL and
 * takes the value after "=" in the query. Accepted values that begin with "2" or "3" are recorded
 * in the local database, in an in-memory pending list, and under the user's Firebase node for the
 * current day. Codes can also be typed into a dialog, which applies the same checks plus a
 * 20-character length. The pending list starts with local rows whose SYNCSTATUS is "N" and is sent
 * in one SOAP call from a background task; on a "Y" reply the sent rows are updated locally and
 * dropped from the list. While the fragment is visible, two main-thread loops run every five
 * seconds: one hides the status bar and forgets the last scanned value, the other redraws the GPS
 * icon from location accuracy.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.dordator.qr.qrbox.oversea.qr_box_os.MyContext;
import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox;
import com.dordator.qr.qrbox.oversea.qr_box_os.R;
import com.dordator.qr.qrbox.oversea.qr_box_os.manager.DatabaseManagement;
import com.dordator.qr.qrbox.oversea.qr_box_os.manager.LocationManagement;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_QR;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Result;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_User;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.BeepManager;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.BeepManager_Scan;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.BeepManager_Wrong;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.CheckAuthenticatie;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.IS_SaveLog;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.PointsOverlayView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.hanks.htextview.evaporate.EvaporateTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Receives decoded frames through onQRCodeRead. The TotalScan counter decides whether the hint
 * text or the counter, unit image and send button are shown, and every lifecycle callback below
 * re-applies that choice.
 */
public class ScanQRFragment extends Fragment implements QRCodeReaderView.OnQRCodeReadListener{

    //region Main
    private String TAG = ScanQRFragment.class.getSimpleName();

    /**
     * Takes no arguments; all state is built later in onAttach and onCreateView.
     */
    public static ScanQRFragment newInstance() {
        ScanQRFragment fragment = new ScanQRFragment();
        return fragment;
    }
    //endregion

    //region Data

    private DatabaseManagement mDB;
    /**
     * Current user from the local database; its USERID keys local queries, Firebase paths, log
     * intents and the SOAP request.
     */
    private Object_User mUser;
    /**
     * Codes recorded but not yet confirmed by the server; AsyncSendData sends a copy of it and
     * removes that copy's entries on success.
     */
    private ArrayList<Object_QR> mListQR;
    /**
     * Holds the code built in the manual-entry dialog until the confirmation popup's OK handler
     * inserts it.
     */
    private Object_QR mQR;
    /**
     * Both start at ObjectQR/USERID/yyyy-MM-dd for the day the view was created; the scan path
     * re-resolves mFBDatabase for each insert, while mFBDatabaseSending keeps the creation date.
     */
    private DatabaseReference mFBDatabase,mFBDatabaseSending;
    private FirebaseDatabase mFirebaseInstance;
    /**
     * Supplies mLat and mLon for new records and myLocation for the GPS icon; its listener is set
     * up on create and resume and freed on pause and stop.
     */
    private LocationManagement mLocation;
    /**
     * Replaced by a new Handler on each onResume to run runnableLocation.
     */
    private Handler mLocationHandler;
    //endregion

    //region UISetup
    private QRCodeReaderView qrCodeReaderView;
    private PointsOverlayView pointsOverlayView;
    private TextView resultTextView;
    private CheckBox flashlightCheckBox;
    private CheckBox enableDecodingCheckBox;
    private ImageView img_qr_unit;
    private FloatingActionButton btn_flash,btn_add_qr,btn_gps;
    private FloatingActionMenu btn_resend_qr;
    private Activity mActivity;
    /**
     * Torch state flipped by btn_flash, kept separately from flashlightCheckBox's checked state.
     */
    private boolean IsFlash = false;
    private LinearLayout layout_status;
    private TextView txt_scan_desc,txt_qr_status;
    //endregion
    private EvaporateTextView txt_qr_counter;
    private Button btnSendQR;
    /**
     * Number of codes recorded while this view exists. It is zeroed in onCreateView, so rows
     * loaded into mListQR from the database are not counted, and it is recomputed after a
     * successful send.
     */
    private int TotalScan = 0;
    /**
     * Last accepted value. A repeated read of it is ignored with no sound or message until the
     * onStart loop clears it, so each code beeps at most once per five-second window.
     */
    private String tempScanQR = "";
    /**
     * The three beep managers are created in onAttach, which runs before any frame can be read.
     */
    private BeepManager beep_dup;
    private BeepManager_Scan beep_scan;
    private BeepManager_Wrong beep_wrong;

    /**
     * Private preferences file named by the app_gallery_name string; CallWebserviceSaveQR reads
     * PREF_FCM_TOKEN from it.
     */
    private SharedPreferences SessionManagement;
    private SharedPreferences.Editor mySession;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scanqr, container, false);
        // getActivity() is non-null here because onAttach has already run.
        SessionManagement = getActivity().getSharedPreferences(getResources().getString(R.string.app_gallery_name), Context.MODE_PRIVATE);
        mySession = SessionManagement.edit();
        mDB = new DatabaseManagement();
        mUser = mDB.GetCurrentUser();
        mLocation = new LocationManagement();
        // Starts location updates early so that mLat and mLon are filled before the first scan
        // where possible.
        mLocation.setupLocationListener();
        TotalScan = 0;
        mListQR = new ArrayList<Object_QR>();
        btnSendQR = rootView.findViewById(R.id.btnSendQR);
        txt_qr_counter = rootView.findViewById(R.id.txt_qr_counter);
        txt_qr_status = rootView.findViewById(R.id.txt_qr_status);
        txt_scan_desc = rootView.findViewById(R.id.txt_scan_desc);
        btn_flash = rootView.findViewById(R.id.btn_flash);
        btn_add_qr = rootView.findViewById(R.id.btn_add_qr);
        btn_gps = rootView.findViewById(R.id.btn_gps);
        btn_resend_qr = rootView.findViewById(R.id.btn_resend_qr);
        qrCodeReaderView = rootView.findViewById(R.id.qrdecoderview);
        resultTextView = rootView.findViewById(R.id.result_text_view);
        flashlightCheckBox = rootView.findViewById(R.id.flashlight_checkbox);
        enableDecodingCheckBox = rootView.findViewById(R.id.enable_decoding_checkbox);
        pointsOverlayView = rootView.findViewById(R.id.points_overlay_view);
        layout_status = rootView.findViewById(R.id.layout_status);
        img_qr_unit = rootView.findViewById(R.id.img_qr_unit);
        // Refocuses every 500 ms so codes at different distances come into focus.
        qrCodeReaderView.setAutofocusInterval(500L);
        // Routes every decoded frame to onQRCodeRead of this fragment.
        qrCodeReaderView.setOnQRCodeReadListener(this);
        qrCodeReaderView.setBackCamera();
        flashlightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                qrCodeReaderView.setTorchEnabled(isChecked);
            }
        });
        // Unchecking stops decoding while the camera preview keeps running.
        enableDecodingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                qrCodeReaderView.setQRDecodingEnabled(isChecked);
            }
        });

        qrCodeReaderView.startCamera();



        // The hint shows until the first code is recorded; after that, the counter and unit image
        // take its place. onStart, onResume and onPause repeat this block to keep the views in
        // step with TotalScan.
        if(TotalScan == 0){
            txt_scan_desc.setVisibility(View.VISIBLE);
            txt_qr_counter.setVisibility(View.INVISIBLE);
            img_qr_unit.setVisibility(View.INVISIBLE);
        }
        else{
            txt_scan_desc.setVisibility(View.GONE);
            img_qr_unit.setVisibility(View.VISIBLE);
            txt_qr_counter.setVisibility(View.VISIBLE);
            txt_qr_counter.animateText(String.valueOf(TotalScan));
        }

        btn_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored torch flag and applies it, so each tap alternates on and off
                // starting from off.
                IsFlash = !IsFlash;
                qrCodeReaderView.setTorchEnabled(IsFlash);
            }
        });

        btnSendQR.setVisibility(View.VISIBLE);
        btnSendQR.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                        // Nothing is sent without a connection. With a connection but an empty
                        // pending list, the click does nothing.
                        if(CheckAuthenticatie.CheckInternetStatus()) {
                            if (mListQR.size() > 0) {
                                /*Start Background log service*/
                                Intent serviceIntent = new Intent(getActivity(),IS_SaveLog.class);
                                // Records the send through the IS_SaveLog service, with an empty
                                // logRefID, before the upload task starts.
                                serviceIntent.putExtra("logBy",mUser.USERID);
                                serviceIntent.putExtra("logTable","QR_ScanLog");
                                serviceIntent.putExtra("logAction", "send");
                                serviceIntent.putExtra("logRefID", "");
                                getActivity().startService(serviceIntent);
                                // AsyncSendData copies mListQR in onPreExecute, so codes scanned
                                // while the request runs stay pending for the next send.
                                new AsyncSendData().execute();
                            }
                        }
                        else{
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.login_popup_login_error_head)
                                    .content(R.string.login_popup_internet_desc)
                                    .positiveText(R.string.login_popup_login_button)
                                    .show();
                        }
                }
                catch(Exception e){
                    // Any failure in the click path is only logged; no dialog is shown.
                    Log.e(TAG,"btnSendQRClicked : " + e.toString());
                }
            }
        });

        btn_add_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPopupAddClicked();
            }
        });

        // Rebuilt from the local table, so only rows whose SYNCSTATUS equals "N" are queued for
        // sending.
        mListQR = new ArrayList<Object_QR>();
        ArrayList<Object_QR> listQR = mDB.GetQR(mUser.USERID);
        if(listQR.size() > 0){
            for(int i = 0 ; i < listQR.size() ; ++i){
                if(listQR.get(i).SYNCSTATUS.equals("N")){
                    mListQR.add(listQR.get(i));
                }
            }
            // The resend menu appears, opened and fading, only when unsent rows exist. Its click
            // logs a "resend" and runs the same upload as btnSendQR, but without the internet
            // check.
            if(mListQR.size() > 0){
                btn_resend_qr.setVisibility(View.VISIBLE);
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(MyContext.getInstance().getContext(), R.anim.anim_fade_in_out);
                btn_resend_qr.open(true);
                btn_resend_qr.startAnimation(myFadeInAnimation);
                btn_resend_qr.setOnMenuButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /*Start Background log service*/
                        Intent serviceIntent = new Intent(getActivity(),IS_SaveLog.class);
                        serviceIntent.putExtra("logBy",mUser.USERID);
                        serviceIntent.putExtra("logTable","QR_ScanLog");
                        serviceIntent.putExtra("logAction", "resend");
                        serviceIntent.putExtra("logRefID", "");
                        getActivity().startService(serviceIntent);
                        btn_resend_qr.hideMenu(true);
                        new AsyncSendData().execute();
                    }
                });
            }
            else {
                btn_resend_qr.setVisibility(View.GONE);
            }
        }
        else{
            btn_resend_qr.setVisibility(View.GONE);
        }

        // Locale.UK fixes the digits and calendar used, so the date path segment has the same form
        // whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        String curDate = sdf.format(new Date());

        mFirebaseInstance = FirebaseDatabase.getInstance();
        // One Firebase node per user per day; each code is later written as a child keyed by its
        // value.
        mFBDatabase = mFirebaseInstance.getReference("ObjectQR/" + mUser.USERID + "/" + curDate);
        mFBDatabaseSending = mFirebaseInstance.getReference("ObjectQR/" + mUser.USERID + "/" + curDate);

        // The tag mirrors the drawable shown, so the GPS state can be read back from the view;
        // both start as "off".
        btn_gps.setTag(R.drawable.ic_gps_off_white_36dp);
        // Prompts the user to turn Wi-Fi on if it is disabled when the view is built.
        CheckWifiState();
        btn_gps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        return  rootView;
    }

    /**
     * Runs before onCreateView, so mActivity and the beep managers exist when the first code is
     * read.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so later callbacks can reach the system vibrator through mActivity.
        mActivity = activity;
        beep_dup = new BeepManager(mActivity);
        beep_scan = new BeepManager_Scan(mActivity);
        beep_wrong = new BeepManager_Wrong(mActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // qrCodeReaderView is null only if onCreateView never ran; otherwise the camera stopped in
        // onPause is restarted here.
        if(qrCodeReaderView != null){
            qrCodeReaderView.startCamera();
            if(TotalScan == 0){
                txt_scan_desc.setVisibility(View.VISIBLE);
                txt_qr_counter.setVisibility(View.INVISIBLE);
                img_qr_unit.setVisibility(View.INVISIBLE);
                btnSendQR.setVisibility(View.INVISIBLE);

            }
            else{
                txt_scan_desc.setVisibility(View.GONE);
                img_qr_unit.setVisibility(View.VISIBLE);
                txt_qr_counter.setVisibility(View.VISIBLE);
                txt_qr_counter.animateText(String.valueOf(TotalScan));
                btnSendQR.setVisibility(View.VISIBLE);
            }
        }
        // A new Handler is made on each resume. onPause and onStop remove runnableLocation from
        // whichever handler is current, and the first icon update comes after 5 s.
        mLocationHandler = new Handler();
        mLocationHandler.postDelayed(runnableLocation,handler_delay);
        // Recreates the location manager only if it is missing; otherwise the listener freed in
        // onPause is set up again.
        if(mLocation == null) {
            mLocation = new LocationManagement();
        }
        mLocation.setupLocationListener();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops GPS icon polling and shows "off", since no location is gathered while the fragment
        // is stopped.
        mLocationHandler.removeCallbacks(runnableLocation);
        btn_gps.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_gps_off_white_36dp));
        btn_gps.setTag(R.drawable.ic_gps_off_white_36dp);
        // Frees the location listeners again after onPause; onResume sets them up once more.
        mLocation.freeLocationListeners();
    }

    @Override
    public void onPause() {
        // Cancels the status-reset loop before the fragment leaves the foreground; onStart posts a
        // new one.
        mHandlerUI.removeCallbacks(mRunnableUI);
        super.onPause();
        if(qrCodeReaderView != null){
            // Releases the camera while the fragment is paused; onResume starts it again.
            qrCodeReaderView.stopCamera();
            if(TotalScan == 0){
                txt_scan_desc.setVisibility(View.VISIBLE);
                txt_qr_counter.setVisibility(View.INVISIBLE);
                img_qr_unit.setVisibility(View.INVISIBLE);
                btnSendQR.setVisibility(View.INVISIBLE);
            }
            else{
                txt_scan_desc.setVisibility(View.GONE);
                img_qr_unit.setVisibility(View.VISIBLE);
                txt_qr_counter.setVisibility(View.VISIBLE);
                txt_qr_counter.animateText(String.valueOf(TotalScan));
                btnSendQR.setVisibility(View.VISIBLE);
            }
        }
        // Resets the GPS icon and its tag to "off" because the location listener is freed just
        // after.
        btn_gps.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_gps_off_white_36dp));
        btn_gps.setTag(R.drawable.ic_gps_off_white_36dp);
        if(mLocation != null) {
            mLocation.freeLocationListeners();
        }

        if(mLocationHandler != null) {
            mLocationHandler.removeCallbacks(runnableLocation);
        }
    }

    /**
     * Main-thread handler for the status-reset loop started in onStart.
     */
    Handler mHandlerUI = new Handler();
    /**
     * Always holds the runnable most recently posted to mHandlerUI, so that onPause's
     * removeCallbacks finds it.
     */
    Runnable mRunnableUI;
    /**
     * Delay in milliseconds shared by the status-reset loop and the GPS icon loop; both fire every
     * 5 s.
     */
    int handler_delay = 5000;
    @Override
    public void onStart() {
        // Periodically hides the status bar and forgets the last scanned code
        final Runnable r = new Runnable() {
            // Reposts itself each run, so the loop continues until onPause removes it.
            public void run() {

                // Hides any scan error or duplicate message at most 5 s after it appeared.
                if(layout_status.getVisibility() == View.VISIBLE){
                    layout_status.setVisibility(View.GONE);
                }
                mRunnableUI = this;
                mHandlerUI.postDelayed(mRunnableUI, handler_delay);
                // Clearing the value lets the same code be accepted again after at most five
                // seconds, as long as Duplicate_Check also passes.
                tempScanQR = "";
            }
        };

        mRunnableUI = r;
        // The first run comes 5 s after start, then every 5 s after that.
        mHandlerUI.postDelayed(r,handler_delay);
        super.onStart();
        if(TotalScan == 0){
            txt_scan_desc.setVisibility(View.VISIBLE);
            txt_qr_counter.setVisibility(View.INVISIBLE);
            img_qr_unit.setVisibility(View.INVISIBLE);
            btnSendQR.setVisibility(View.INVISIBLE);
        }
        else{
            txt_scan_desc.setVisibility(View.GONE);
            img_qr_unit.setVisibility(View.VISIBLE);
            txt_qr_counter.setVisibility(View.VISIBLE);
            txt_qr_counter.animateText(String.valueOf(TotalScan));
            btnSendQR.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onQRCodeRead(final String text, PointF[] points) {
        // Only the part before the first '?' is compared, lowercased, so letter case in the
        // address does not matter. For text "X?k=2123", urlPart[0] is "X" and the value taken
        // later is "2123".
        String[] urlPart = text.split("\\?");
        String selURL = urlPart[0].toLowerCase();
        // Draws the detected corner points for every frame, whether or not the code is accepted.
        pointsOverlayView.setPoints(points);
        // Frames with any other address vibrate for 500 ms and show the fail status instead of
        // being recorded.
        if(selURL.toLowerCase().equals("http://scan.example/index.aspx")){
            // Posting to a view runs the checks and view updates on the main thread.
            txt_qr_counter.post(new Runnable() {
                @Override
                public void run() {

                    String[] queryPart = text.split("\\?");
                    // Splits the query on '=' and uses only qrvalue[1]: "k=2123" gives "2123", and
                    // "a=1=2" gives "1" with the rest dropped. Input with no query, or "k=" (which
                    // splits to just "k"), shows the fail status.
                    String[] qrvalue = queryPart.length > 1 ? queryPart[1].split("\\=") : new String[0];
                    if (qrvalue.length < 2) {
                        // The status text is set only while the bar is hidden, so the first
                        // message stays until the five-second loop hides it.
                        if (layout_status.getVisibility() != View.VISIBLE) {
                            layout_status.setVisibility(View.VISIBLE);
                            txt_qr_status.setText(R.string.scan_text_qr_add_fail);
                        }
                        return;
                    }
                    String nValue = qrvalue[1];
                    Log.d(TAG,"Value : " + nValue);


                    // The camera reports the same code on many frames, so a repeat of the last
                    // accepted value returns with no beep or message.
                    if(nValue.equals(tempScanQR)){
                        return;
                    }
                    else {
                        // Proceeds only when Duplicate_Check returns true; a false result shows
                        // the duplicate status.
                        if (mDB.Duplicate_Check(nValue)) {
                            // Only values whose first character is '2' or '3' are recorded, and
                            // that character becomes QRTYPE. Other values show the duplicate
                            // status, not the fail status.
                            if((nValue.startsWith("2")) || (nValue.startsWith("3"))) {
                                // Set before the insert, so even a failed insert suppresses
                                // re-reads of this value until the next reset.
                                tempScanQR = nValue;
                                beep_scan.playBeepSoundAndVibrate();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
                                String curDate = sdf.format(new Date());
                                Object_QR objQR = new Object_QR(); // Save Local
                                objQR.USERID = mUser.USERID;
                                objQR.COMPANY_ID = QRBox.getInstance().getUser().getCOMPANY_ID();
                                objQR.QRCODE = nValue;
                                objQR.QRTYPE = nValue.substring(0, 1);
                                // Coordinates are whatever the location manager last stored,
                                // converted with Double.toString.
                                objQR.LAT = Double.toString(mLocation.mLat);
                                objQR.LONG = Double.toString(mLocation.mLon);
                                objQR.SCANDATE = curDate;
                                // "N" is the status that onCreateView picks up for resending, so a
                                // record that never reaches the server is offered again next time.
                                objQR.SYNCSTATUS = "N";
                                long lngRowID = -1;
                                // Checked again right before adding. If it now returns false,
                                // lngRowID stays -1 and the duplicate status is shown.
                                if (mDB.Duplicate_Check(nValue)) {
                                    mListQR.add(objQR);
                                    lngRowID = mDB.InsertQR(objQR);
                                }

                                // -1 means no row was inserted, so the counter, Firebase and the
                                // views are left untouched.
                                if (lngRowID != -1) {
                                    TotalScan++;
                                    try {
                                        // The date is recomputed for each scan, so the record goes
                                        // under the node for the day of the scan, not the day the
                                        // view was created.
                                        curDate = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(new Date());
                                        mFBDatabase = mFirebaseInstance.getReference("ObjectQR/" + mUser.USERID + "/" + curDate);
                                        // Writes under the code value, so writing the same code
                                        // twice on the same day replaces the first entry. The
                                        // single-value listener that follows only logs.
                                        mFBDatabase.child(objQR.QRCODE).setValue(objQR);

                                        mFBDatabase.child(objQR.QRCODE).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                Log.d(TAG, "Insert QR");
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError error) {
                                                Log.e(TAG, "Failed to insert qr", error.toException());
                                            }
                                        });
                                    } catch (Exception e) {
                                        Log.e(TAG, "Firebase : " + e.toString());
                                    }
                                    if (TotalScan == 0) {
                                        txt_scan_desc.setVisibility(View.VISIBLE);
                                        txt_qr_counter.setVisibility(View.INVISIBLE);
                                        img_qr_unit.setVisibility(View.INVISIBLE);
                                    } else {
                                        txt_scan_desc.setVisibility(View.GONE);
                                        img_qr_unit.setVisibility(View.VISIBLE);
                                        txt_qr_counter.setVisibility(View.VISIBLE);
                                        txt_qr_counter.animateText(String.valueOf(TotalScan));
                                    }
                                    txt_qr_counter.animateText(String.valueOf(TotalScan));
                                    btnSendQR.setVisibility(View.VISIBLE);

                                    // Hides any earlier error message once a code is accepted.
                                    layout_status.setVisibility(View.GONE);
                                } else {
                                    if (layout_status.getVisibility() != View.VISIBLE) {
                                        layout_status.setVisibility(View.VISIBLE);
                                        txt_qr_status.setText(R.string.scan_text_qr_add_duplicate);
                                    }
                                }
                            }
                            else{
                                if (layout_status.getVisibility() != View.VISIBLE) {
                                    layout_status.setVisibility(View.VISIBLE);
                                    txt_qr_status.setText(R.string.scan_text_qr_add_duplicate);
                                }
                            }
                        } else {
                            if (layout_status.getVisibility() != View.VISIBLE) {
                                layout_status.setVisibility(View.VISIBLE);
                                txt_qr_status.setText(R.string.scan_text_qr_add_duplicate);
                            }
                        }
                    }
                }
            });
        }
        else{
            // Uses the Activity saved in onAttach to get the vibrator for the rejected-address
            // signal.
            Vibrator v = (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
            if (layout_status.getVisibility() != View.VISIBLE) {
                layout_status.setVisibility(View.VISIBLE);
                txt_qr_status.setText(R.string.scan_text_qr_add_fail);
            }
        }
    }

    /**
     * Writes qr under mFBDatabaseSending at its QRCODE and attaches a lasting listener. The
     * listener logs and shows a "complete" toast on its first callback with the current data and
     * again on each later change of that child, until it is removed.
     */
    public void ExecFirebaseInsert(Object_QR qr) {

        try {

            mFBDatabaseSending.child(qr.QRCODE).setValue(qr);

            mFBDatabaseSending.child(qr.QRCODE).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    Log.d(TAG, "Firebase getKey : " + dataSnapshot.getKey());
                    Log.d(TAG, "Firebase getChildren : " + dataSnapshot.getChildren());
                    Log.d(TAG, "Firebase getChildrenCount : " + dataSnapshot.getChildrenCount());
                    Log.d(TAG, "Firebase getValue : " + dataSnapshot.getValue());
                    Log.d(TAG, "Firebase getRef : " + dataSnapshot.getRef());
                    Log.d(TAG, "Firebase child : " + dataSnapshot.toString());

                    Toast.makeText(getActivity(),getActivity().getString(R.string.scan_text_qr_add_complete),Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.e(TAG, "Failed to insert qr", error.toException());
                }
            });
        } catch (Exception e) {
            // Failures of the write setup are logged at debug level only.
            Log.d(TAG, " ExecFirebaseInsert : " + e.toString());
        }
    }

    /**
     * Shows a dialog for typing a code by hand. The add button validates the code, then either
     * shows a non-cancelable confirmation whose OK handler stores the code locally, or shows a
     * popup explaining why the code was refused.
     */
    public void btnPopupAddClicked(){
        try {
            final View viewDialog = LayoutInflater.from(getActivity()).inflate(R.layout.add_qr_by_code, null);
            final EditText edit_qr1 = viewDialog.findViewById(R.id.edit_qr1);
            // Inserts a dash after each group of the typed code
            edit_qr1.addTextChangedListener(new TextWatcher() {
                // Text length just before each edit, used to tell typing from deleting.
                int len = 0;

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    len = edit_qr1.getText().toString().length();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String mStr = edit_qr1.getText().toString();
                    // Appends a dash when typing reaches 5, 11 or 17 characters. Five characters
                    // become "AAAAA-" (6), five more reach 11 and get a dash (12), then 17 gives
                    // 18, so 20 code characters end up in four groups of five.
                    if((mStr.length() == 5) || (mStr.length() == 11) || (mStr.length() == 17)) {
                        // len smaller than the new length means a character was added; deleting
                        // back down to 5, 11 or 17 leaves the text alone.
                        if(len < mStr.length()) {
                            edit_qr1.append("-");
                        }
                    }
                }
            });

            ImageButton btn_cancle = viewDialog.findViewById(R.id.btn_cancle);
            Button btn_add_qr = viewDialog.findViewById(R.id.btn_add_qr);
            // The android.app dialog hosts the custom layout; it is dismissed by the add, cancel
            // and popup paths.
            final android.app.AlertDialog ownerDialog = new android.app.AlertDialog.Builder(getActivity()).create();
            ownerDialog.setView(viewDialog);
            ownerDialog.show();

            btn_add_qr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ownerDialog.isShowing()) {
                        ownerDialog.dismiss();
                    }
                    // Dashes, typed or inserted, are removed before checking, so a full entry
                    // gives 20 characters.
                    String sQR = edit_qr1.getText().toString().replace("-","");
                    // Accepted only with exactly 20 characters, a true Duplicate_Check and a
                    // leading '2' or '3'. Any other input takes the else branch and gets a refusal
                    // popup.
                    if((sQR.length() == 20) && (mDB.Duplicate_Check(sQR)) && ((sQR.startsWith("2")) || (sQR.startsWith("3")))) {

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
                        String curDate = sdf.format(new Date());
                        mQR = new Object_QR();
                        mQR.USERID = mUser.USERID;
                        mQR.COMPANY_ID = QRBox.getInstance().getUser().getCOMPANY_ID();
                        mQR.QRCODE = sQR;
                        // The first character becomes QRTYPE, as in the scan path.
                        mQR.QRTYPE = sQR.substring(0, 1);
                        mQR.LAT = Double.toString(mLocation.mLat);
                        mQR.LONG = Double.toString(mLocation.mLon);
                        mQR.SCANDATE = curDate;
                        mQR.SYNCSTATUS = "N";


                        try {
                            if (ownerDialog.isShowing()) {
                                ownerDialog.dismiss();
                            }
                            // The insert and counter update run in the OK handler. The popup
                            // cannot be cancelled, so OK is the only way out of it.
                            View viewDialog = LayoutInflater.from(getActivity()).inflate(R.layout.popup, null);
                            Button btn = viewDialog.findViewById(R.id.OK);
                            TextView txt = viewDialog.findViewById(R.id.tv_text);
                            txt.setText(R.string.scan_text_qr_add_complete);
                            final AlertDialog popupDialog = new AlertDialog.Builder(getActivity()).create();
                            popupDialog.setView(viewDialog);
                            popupDialog.setCancelable(false);
                            popupDialog.show();
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Manual codes go only to the local table and mListQR, not to
                                    // Firebase. They count only when the insert returns a row id
                                    // other than -1.
                                    long lngRowID = mDB.InsertQR(mQR);
                                    if (lngRowID != -1) {
                                        mListQR.add(mQR);
                                        TotalScan++;

                                        if (TotalScan == 0) {
                                            txt_scan_desc.setVisibility(View.VISIBLE);
                                            txt_qr_counter.setVisibility(View.INVISIBLE);
                                            img_qr_unit.setVisibility(View.INVISIBLE);
                                        } else {
                                            txt_scan_desc.setVisibility(View.GONE);
                                            img_qr_unit.setVisibility(View.VISIBLE);
                                            txt_qr_counter.setVisibility(View.VISIBLE);
                                            txt_qr_counter.animateText(String.valueOf(TotalScan));
                                        }
                                        btnSendQR.setVisibility(View.VISIBLE);
                                    }
                                    if (popupDialog.isShowing()) {
                                        popupDialog.dismiss();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "btnPopup1 : " + e.toString());
                        }
                    }
                    else{
                        try {
                            if (ownerDialog.isShowing()) {
                                ownerDialog.dismiss();
                            }
                            View viewDialog = LayoutInflater.from(getActivity()).inflate(R.layout.popup, null);
                            Button btn = viewDialog.findViewById(R.id.OK);
                            TextView txt = viewDialog.findViewById(R.id.tv_text);
                            // Duplicate_Check is asked again to pick the message: a false result
                            // shows the duplicate text; otherwise the length or first character
                            // was wrong and the fail text is shown.
                            if (!mDB.Duplicate_Check(sQR)) {
                                txt.setText(R.string.scan_text_qr_add_duplicate);
                            } else {
                                txt.setText(R.string.scan_text_qr_add_fail);
                            }
                            final AlertDialog popupDialog = new AlertDialog.Builder(getActivity()).create();
                            popupDialog.setView(viewDialog);
                            popupDialog.show();
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(popupDialog.isShowing()) {
                                        popupDialog.dismiss();
                                    }
                                }
                            });
                        }
                        catch(Exception e){
                            Log.e(TAG,"btnPopup1 : " + e.toString());
                        }
                        finally {
                            // Closes the entry dialog even when building the refusal popup throws.
                            if (ownerDialog.isShowing()) {
                                ownerDialog.dismiss();
                            }
                        }
                    }
                }
            });

            btn_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ownerDialog.isShowing()) {
                        ownerDialog.dismiss();
                    }
                }
            });
        }
        catch(Exception e){
            // Any error while building the dialog is logged and no dialog is shown.
            Log.e(TAG,"btnPopup2 : " + e.toString());
        }
    }

    //region Background_Process

    private class AsyncSendData extends AsyncTask<String, Void, Void> {

        /**
         * Raw SOAP reply; it stays empty when the call throws, which onPostExecute treats as an
         * error.
         */
        private String Result;
        private MaterialDialog mDialog;
        /**
         * Copy of mListQR made on the main thread. The background call and the success update use
         * only this copy.
         */
        private ArrayList<Object_QR> mSendList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Result = "";
            // Copying keeps later scans out of this request and out of the removal after success.
            mSendList = new ArrayList<Object_QR>(mListQR);
            // Non-cancelable progress dialog; the finally block in onPostExecute dismisses it
            // whatever the outcome.
            mDialog = new MaterialDialog.Builder(getActivity())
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

                    // The reply is parsed into Object_Result: "Y" means success, "N" shows the
                    // duplicate dialog, "R" or an empty reply shows the error dialog, and any
                    // other value shows nothing.
                    if (!Result.equals("")) {
                        Object_Result mResult = Object_Result.ParseStringToObject(Result);
                        if (mResult.Result.equals("Y")) {
                            for (int i = 0; i < mSendList.size(); i++) {
                                // Each sent row is updated locally using its code, user id and
                                // SID.
                                mDB.UpdateQRFromServer(mSendList.get(i).QRCODE, mSendList.get(i).USERID, mSendList.get(i).SID);
                            }
                            if (mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.scan_success_popup_head)
                                    .content(getString(R.string.scan_success_popup_desc1) + mSendList.size() + getString(R.string.scan_success_popup_desc2))
                                    .positiveText(R.string.scan_success_popup_accept)
                                    .show();
                            // Counts what is left after the send. With 7 pending and 5 sent (2
                            // scanned during the request), TotalScan becomes 2. It is computed
                            // before removeAll, while both lists still hold their original sizes.
                            TotalScan = mListQR.size() - mSendList.size();
                            txt_qr_counter.animateText(String.valueOf(TotalScan));
                            // The copy holds the same objects as mListQR, so removeAll drops
                            // exactly those and keeps codes added during the request.
                            mListQR.removeAll(mSendList);
                            // The send button stays visible only while codes remain pending.
                            btnSendQR.setVisibility(TotalScan > 0 ? View.VISIBLE : View.INVISIBLE);
                        }
                        else if (mResult.Result.equals("N")) {
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.scan_dupplicate_popup_head)
                                    .content(R.string.scan_dupplicate_popup_desc)
                                    .positiveText(R.string.scan_dupplicate_popup_accept)
                                    .show();
                        }
                        else if(mResult.Result.equals("R")){
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.scan_error_popup_head)
                                    .content(R.string.scan_error_popup_desc)
                                    .positiveText(R.string.scan_error_popup_accept)
                                    .show();
                        }
                    }
                    else {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.scan_error_popup_head)
                                .content(R.string.scan_error_popup_desc)
                                .positiveText(R.string.scan_error_popup_accept)
                                .show();
                    }
                }
            catch(Exception e){
                // A parse or dialog failure is only logged; the finally block still closes the
                // progress dialog.
                Log.e(TAG,"onPostExecute : " + e.toString());
            }
            finally {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // The network call runs off the main thread; onPostExecute reads Result after this
            // returns.
            Result = CallWebserviceSaveQR(mSendList);
            return null;
        }
    }

    /**
     * Makes a blocking SOAP 1.1 call to SaveQRProcess in namespace QR_Code at the soapUrl string
     * resource, and returns the reply as text, or an empty string on any failure.
     */
    private String CallWebserviceSaveQR(ArrayList<Object_QR> listQR){

        String SOAP_ACTION = "QR_Code/SaveQRProcess" ;
        String METHOD_NAME = "SaveQRProcess";
        String NAMESPACE = "QR_Code" ;
        String URL = MyContext.getInstance().getString(R.string.soapUrl);
        String results = "";

        SoapObject request = new SoapObject(NAMESPACE , METHOD_NAME);
        // The list is sent as its toString() text, meaning each Object_QR's toString joined in
        // ArrayList's "[a, b]" form.
        String DataToSend = listQR.toString();
        request.addProperty("JString", DataToSend);
        // FCM token from preferences; it is null if none has been stored under PREF_FCM_TOKEN.
        request.addProperty("token", SessionManagement.getString("PREF_FCM_TOKEN",null));
        request.addProperty("userid", mUser.USERID);
        try
        {
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Tells ksoap2 to serialize the request in the style .NET web services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE http_transport_se = new HttpTransportSE(URL);
            http_transport_se.call(SOAP_ACTION, envelope);
            // The reply is cast to SoapPrimitive; any other reply type throws into the catch and
            // leaves results empty.
            SoapPrimitive sResult = (SoapPrimitive) envelope.getResponse();
            results = sResult.toString();
            Log.d("from check sResult", results);

        }
        catch(Exception e)
        {
            Log.e(TAG,"CallWebserviceSaveQR : " + e.toString());
        }
        finally{
            // Returning from finally means every exception ends as the empty string instead of
            // propagating to the task.
            return  results;
        }
    }

    //endregion
    //region SetLocation
    private Runnable runnableLocation = new Runnable() {
        // Maps accuracy to an icon: below 40 shows "fixed", 40 or more shows "not fixed", and no
        // location shows "off". For example, 12.5 gives fixed and 40.0 gives not fixed.
        public void run() {

            if(mLocation != null) {
                Log.i(TAG, "UPDATE GPS UI");
                if(mLocation.myLocation != null) {
                    if (mLocation.myLocation.getAccuracy() >= 40) {
                        btn_gps.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_gps_not_fixed_white_36dp));
                        btn_gps.setTag(R.drawable.ic_gps_not_fixed_white_36dp);
                    } else if (mLocation.myLocation.getAccuracy() < 40) {
                        btn_gps.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_gps_fixed_white_36dp));
                        btn_gps.setTag(R.drawable.ic_gps_fixed_white_36dp);
                    }
                }
                else{
                    btn_gps.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_gps_off_white_36dp));
                    btn_gps.setTag(R.drawable.ic_gps_off_white_36dp);
                }
            }
            else {
                Log.i(TAG, "CANT UPDATE GPS UI");
            }
            // Reposts itself every 5 s on the current handler until onPause or onStop removes it.
            mLocationHandler.postDelayed(this, handler_delay);
        }
    };
    //endregion

    public void CheckWifiState() {

        // When Wi-Fi is off, shows a dialog that cannot be dismissed by tapping outside. Confirm
        // opens the system Wi-Fi settings and cancel just closes it; nothing happens when Wi-Fi is
        // already on.
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.text_wifi_check_header)
                    .content(R.string.text_wifi_check_body)
                    .positiveText(R.string.text_wifi_check_confirm)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Opens the platform Wi-Fi settings screen so the user can switch
                            // Wi-Fi on.
                            Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                            startActivity(i);
                        }
                    })
                    .negativeText(R.string.text_wifi_check_cancel)
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .show();
        }
    }
}
