/*
 * Runs a QR scanning screen where the camera reader and a manual-entry dialog both feed codes that
 * begin with 2 or 3 into scanQRCode. That method skips repeats, beeps and sends each new code to
 * the redeem API along with the last known location. A code the server accepts is counted, shown
 * on the counter and written to a Firebase node under the user and day, while a send that fails
 * offline is counted and queued as JSON in QRBox instead. The camera starts on resume only once
 * camera and location permissions are held and location services are on. The submit button stops
 * the camera, then either closes the activity when nothing succeeded or asks the API for a
 * campaign condition that decides between a dialog and closing.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.dordator.qr.qrbox.oversea.qr_box_os.MyContext;
import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox;
import com.dordator.qr.qrbox.oversea.qr_box_os.R;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.api.ApiClient;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.http.MainThreadCallback;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.location.LocationService;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.QRWaiting;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Status;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.TermAndCondition;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.TermAndConditions;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.User;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_QR;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.BeepManager_Scan;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.ConnectionUtils;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.ManualCodeDialog;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.PhoneUtils;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.PointsOverlayView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.hanks.htextview.evaporate.EvaporateTextView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScannerFragment extends Fragment implements QRCodeReaderView.OnQRCodeReadListener,
        LocationService.OnReceiveUpdateLocation {

    private static final int RC_CAMERA_AND_LOCATION = 1234;
    /**
     * Only onActivityResult checks this code, and a RESULT_OK answer to it closes the host
     * activity.
     */
    private static final int REQUEST_FORM = 1345;

    private String TAG = ScanQRFragment.class.getSimpleName();

    private PointsOverlayView pointsOverlayView;
    private QRCodeReaderView qrCodeReaderView;
    private AlertDialog locationDialog;
    private View addButton;

    private EvaporateTextView scanCounter;
    private TextView submitButton;
    private TextView alertTextView;
    private Toast alertMessage;

    /**
     * Every code passed to scanQRCode, added before the server answers, so a repeat read is
     * ignored while the first request is still pending and also after it failed.
     */
    private List<String> scanned = new ArrayList<>();
    /**
     * Codes the server accepted with 200, plus codes queued while offline; its size drives the
     * counter and decides whether submit closes the screen or checks the condition.
     */
    private List<String> success = new ArrayList<>();

    private ManualCodeDialog manualCodeDialog;

    private BeepManager_Scan beep_scan;

    /**
     * Latest fix from LocationService; it is null until the first update, and in that case 0 is
     * sent for both latitude and longitude.
     */
    private Location location;
    private LocationService locationService;

    /**
     * Holds only the newest redeem call; a new scan replaces it without cancelling the earlier
     * one.
     */
    private Call<Status> redeemTask;
    /**
     * Kept so checkCondition can cancel a pending check before it starts another.
     */
    private Call<TermAndConditions> conditionCall;

    //Firebase
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFBDatabase;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        pointsOverlayView  = view.findViewById(R.id.points_overlay_view);
        qrCodeReaderView = view.findViewById(R.id.qrdecoderview);
        scanCounter = view.findViewById(R.id.txt_qr_counter);
        addButton = view.findViewById(R.id.btn_add_qr);
        submitButton = view.findViewById(R.id.btnSubmit);

        // Refocuses every 500 ms; the camera itself is started only in
        // methodRequiresTwoPermission.
        qrCodeReaderView.setAutofocusInterval(500L);
        qrCodeReaderView.setOnQRCodeReadListener(this);
        qrCodeReaderView.setBackCamera();

        addButton.setOnClickListener(new OnAddButtonClickListener());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assumes QRBox already holds a user, whose id forms the first segment of the Firebase
        // path.
        String userId = QRBox.getInstance().getUser().getUSERID();

        mFirebaseInstance = FirebaseDatabase.getInstance();
        // A fixed locale keeps the date digits and format the same on every device, so this path
        // matches the day paths that saveQRCodeToFirebase builds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        String sDate = sdf.format(new Date());
        // The path is set here by user and day; each scan sets it again for the day it is made.
        mFBDatabase = mFirebaseInstance.getReference("ObjectQR/" + userId+ "/" + sDate);

        beep_scan = new BeepManager_Scan(getActivity());
        // Updates arrive through onLocationUpdate until onDestroyView stops the service.
        locationService = new LocationService(getActivity(), this);
        locationService.start();

        manualCodeDialog = new ManualCodeDialog(getContext());
        manualCodeDialog.setOnSubmitQRCode(new OnManualQRCodeSubmitListener());

        submitButton.setOnClickListener(new OnSubmitClickListener());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks are required; any other request code or a cancelled result leaves the screen
        // open.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_FORM) {
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is built once and reused, so this hides a prompt left showing before the user
        // went to settings; methodRequiresTwoPermission shows it again if location is still off.
        openRequestLocation().dismiss();
        methodRequiresTwoPermission();
    }

    @Override
    public void onPause() {
        // Releases the camera whenever the screen leaves the foreground; onResume restarts it
        // through the permission check.
        qrCodeReaderView.stopCamera();
        super.onPause();
    }

    @AfterPermissionGranted(RC_CAMERA_AND_LOCATION)
    private void methodRequiresTwoPermission() {
        // All three permissions must be held before the camera starts, and any one missing
        // triggers a request for the whole set.
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            if (isLocationEnabled(getActivity())) {
                qrCodeReaderView.startCamera();
            } else {
                openRequestLocation().show();
            }
        } else {
            // The result comes back through onRequestPermissionsResult, which hands it to
            // EasyPermissions so this method reruns once everything is granted.
            EasyPermissions.requestPermissions(this, getString(R.string.camera_and_location_rationale),
                    RC_CAMERA_AND_LOCATION, perms);
        }
    }

    /**
     * Lazily builds a single non-cancelable dialog whose button opens the system location
     * settings; callers show or dismiss this same instance.
     */
    private AlertDialog openRequestLocation() {
        if (locationDialog == null) {
            locationDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.txt_warn_permission_a_location_service)
                    .setPositiveButton(R.string.text_open_setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setCancelable(false)
                    .create();
        }
        return locationDialog;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * On KitKat and later, any location mode other than off counts as enabled and a missing
     * setting counts as disabled; on older versions, any non-empty list of allowed providers
     * counts as enabled.
     */
    public boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return !TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }
    }


    /**
     * Reached only from the submit button, and only when at least one code succeeded.
     */
    private void checkCondition(){
        if(conditionCall != null){
            conditionCall.cancel();
        }
        User user = QRBox.getInstance().getUser();
        conditionCall = getApiClient().checkCondition(user.getCountryId(), user.getAccountType());
        conditionCall.enqueue(new MainThreadCallback<TermAndConditions>(getActivity()) {
            @Override
            public void onSuccess(TermAndConditions data) {
                // An answer that arrives after the screen is gone has nothing left to close.
                if (!isAdded()) return;
                // Only the first entry is used; a null or empty reply closes the activity, and so
                // does a first entry whose result is anything but exactly Y.
                if(data != null && data.size() >= 1){
                    TermAndCondition term = data.get(0);
                    if(term.getResult().equals("Y")) {
                        showCampaignDialog(term);
                    }
                    else {
                        ScannerFragment.this.getActivity().finish();
                    }
                }
                else {
                    ScannerFragment.this.getActivity().finish();
                }
            }
        });
    }

    /**
     * Shows a non-cancelable dialog with the campaign image loaded by Picasso from the term's URL;
     * its only exit is the button, which closes the activity.
     */
    private void showCampaignDialog(TermAndCondition term){
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.view_dialog_campaign, null, false);
        Picasso.with(getActivity()).load(term.getImageScanURL()).into((ImageView) dialogView.findViewById(R.id.imageView));
        dialogView.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // The outline is drawn for every read, whether or not the text turns out to be a usable
        // code.
        pointsOverlayView.setPoints(points);
        try{
            // The text before the first ? must equal the fixed URL, ignoring case, and any other
            // text is silently ignored. For a read like URL?x=21234, the value after the first =
            // (21234) is the code and its first character (2) is the type.
            String qResult = text.split("\\?")[0];
            if(qResult.toLowerCase().equals("http://qr.vendor.example/index.aspx")){
                String qrcode = text.split("\\?")[1].split("\\=")[1];
                String qrtype = qrcode.substring(0, 1);
                if (qrcode.startsWith("2") || qrcode.startsWith("3")) {
                    scanQRCode(qrcode, qrtype);
                }
                else {
                    displayStatus(getString(R.string.scan_text_qr_add_fail), false);
                }
            }
        }
        catch (Exception ex){
            // A matching URL with no query or no = raises an index exception that lands here and
            // is only logged.
            Log.e("Error",ex.getMessage());

        }
    }

    @Override
    public void onLocationUpdate(Location location) {
        this.location = location;
    }

    private class OnAddButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            manualCodeDialog.show();
        }
    }

    private class OnManualQRCodeSubmitListener implements ManualCodeDialog.OnSubmitQRCode{

        @Override
        public void onSubmit(String code) {
            // Unlike camera reads, a rejected manual code is reported in a dialog rather than a
            // toast, and an already scanned code is dropped with no message.
            String qrtype = code.substring(0, 1);
            if (!scanned.contains(code)) {
                if (code.startsWith("2") || code.startsWith("3")) {
                    scanQRCode(code, qrtype);
                }
                else {
                    displayStatus(getString(R.string.scan_text_qr_add_fail), true);
                }
            }
        }
    }

    private class OnSubmitClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // The camera is stopped before either branch, so after a condition check the reader
            // stays off until the next resume.
            qrCodeReaderView.stopCamera();
            if(success.size() == 0){
                getActivity().finish();
            }
            else {
                checkCondition();
            }
        }
    }


    /**
     * Marking the code as scanned before the request means each code gets one beep and one redeem
     * attempt per screen, even when that attempt fails.
     */
    private void scanQRCode(String qrCode, String qrType){
        if (!scanned.contains(qrCode)) {
            beep_scan.playBeepSoundAndVibrate();
            scanned.add(qrCode);
            redeemCode(qrCode, qrType);
        }
    }


    private void redeemCode(final String qrCode, final String qrType) {

        Log.d("MAMA", qrCode + "/" + qrType);
        Log.d("MAMA",  String.valueOf(this.location != null ? this.location.getLatitude() : 0));
        Log.d("MAMA",  String.valueOf(this.location != null ? this.location.getLongitude() : 0));
        Log.d("MAMA", "3");

        String phoneimei = "";

        // From Android O onward, the literal NO is sent in place of the device identifier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            phoneimei = "NO";
        else
            phoneimei = PhoneUtils.getPhoneIMEI(getContext());

        // The trailing arguments 3, two empty strings and N are the same for every scan.
        redeemTask = getApiClient().redeemCode(qrCode, qrType, this.location != null ? this.location.getLatitude() : 0, this.location != null ? this.location.getLongitude() : 0,
                               "3", "", "", "N", phoneimei);
        redeemTask.enqueue(new Callback<Status>() {
            @Override
            public void onResponse(Call<Status> call, Response<Status> response) {
                // An unsuccessful HTTP status or an empty body shows no message and leaves the
                // code marked as scanned but uncounted.
                if (response.isSuccessful()) {
                    Status userState = response.body();
                    if (userState != null) {

                        // Any code other than 200 is reported to the user as a duplicate.
                        if (userState.getCode() == 200) {
                            Log.d("MAMA", "Moo");
                            addScanQr(qrCode);

                            // Only server-accepted codes get a Firebase record; codes queued while
                            // offline do not.
                            saveQRCodeToFirebase(qrCode, qrType);

                            // A reply that arrives after the screen is gone is recorded without a message.
                            if (isAdded()) displayStatus(getString(R.string.scan_text_qr_add_complete), false);
                        } else {
                            Log.d("MAMA", "Mod");
                            if (isAdded()) displayStatus(getString(R.string.scan_text_qr_add_duplicate), false);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Status> call, Throwable t) {
                // Clears the outline drawn by onQRCodeRead.
                pointsOverlayView.clear();
                // The code is counted and queued as JSON for a later send only when the device is
                // offline. A failure while online leaves it uncounted.
                if (!ConnectionUtils.isOnline(MyContext.getInstance().getContext())) {
                    addScanQr(qrCode);
                    QRWaiting qrWaiting = QRWaiting.create(qrCode, qrType,
                            location != null ? location.getLatitude() : 0,
                            location != null ? location.getLongitude() : 0);
                    QRBox.getInstance().addQRWaitingList(getGson().toJson(qrWaiting));
                }
            }
        });
    }

    /**
     * beDialog selects a dialog with an OK button. Otherwise a single custom centred toast is
     * built lazily and reused, so each new status replaces the text of that same toast.
     */
    private void displayStatus(String status, boolean beDialog){
        if(beDialog){
            new AlertDialog.Builder(getContext())
                    .setTitle(status)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        else {
            if (alertMessage == null) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.view_alert_message, null, false);
                alertTextView = view.findViewById(R.id.textMessageView);
                alertMessage = new Toast(getContext());
                alertMessage.setView(view);
                alertMessage.setDuration(Toast.LENGTH_SHORT);
                alertMessage.setGravity(Gravity.CENTER, 0, 0);
            }
            alertTextView.setText(status);
            alertMessage.show();
        }
    }


    private void addScanQr(String qrCode) {
        success.add(qrCode);
        // The size check always holds right after an add. The first success switches the submit
        // text and reveals the counter, which then animates to the new total, for example 3 after
        // the third code.
        if(success.size() > 0){
            submitButton.setText(R.string.finish_scan);
            scanCounter.setVisibility(View.VISIBLE);
            scanCounter.animateText(String.valueOf(success.size()));
        }
    }

    private void saveQRCodeToFirebase(String qrCode, String qrType){
        // The full timestamp is stored as SCANDATE, and its first 10 characters (the yyyy-MM-dd
        // part) choose the day node, so a scan after midnight is filed under the new day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        String sDate = sdf.format(new Date());
        mFBDatabase = mFirebaseInstance.getReference("ObjectQR/" + QRBox.getInstance().getUser().getUSERID() + "/" + sDate.substring(0, 10));

        Object_QR objNewQR = new Object_QR();
        objNewQR.USERID = QRBox.getInstance().getUser().getUSERID();
        objNewQR.COMPANY_ID = QRBox.getInstance().getUser().getCOMPANY_ID();
        objNewQR.QRCODE = qrCode;
        objNewQR.QRTYPE = qrType;
        objNewQR.LAT = Double.toString(location != null ? location.getLatitude() : 0.0);
        objNewQR.LONG = Double.toString(location != null ? location.getLongitude() : 0.0);
        objNewQR.SCANDATE = sDate;
        objNewQR.SYNCSTATUS = "N";
        // Each record is a child keyed by the code itself, so writing the same code again on the
        // same day replaces the earlier record; SYNCSTATUS starts as N.
        mFBDatabase.child(objNewQR.QRCODE).setValue(objNewQR);
        // The listener logs the node once and is then dropped.
        mFBDatabase.child(objNewQR.QRCODE).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "Insert QR");

            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "Failed to insert qr", error.toException());
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The null check covers a view destroyed before onActivityCreated ran.
        if(locationService != null) {
            locationService.stop();
        }
        super.onDestroyView();
    }



    /**
     * Both services are looked up in ServiceLocator on every call rather than being held in
     * fields.
     */
    private ApiClient getApiClient(){
        return ServiceLocator.getInstance().getService(ApiClient.class);
    }

    private Gson getGson(){
        return ServiceLocator.getInstance().getService(Gson.class);
    }


}
