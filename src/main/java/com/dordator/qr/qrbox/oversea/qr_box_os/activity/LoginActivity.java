/*
 * Shows a login screen that signs the user in against a remote API and, alongside, uses the device
 * location to decide which sign-up buttons to show. On creation it wires the buttons and, on API
 * 23 and up, asks for runtime permissions. If QRBox already holds a user, it goes straight to the
 * main menu. A location, either cached in QRBox or a fresh one-time fix from LocationService,
 * flows into fetchCampaign. There a Geocoder country code is mapped to a numeric id, campaigns are
 * fetched for that id, and their register types pick the visible sign-up buttons. A successful
 * login is stored in QRBox and the local database before the main menu opens and this activity
 * finishes.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox;
import com.dordator.qr.qrbox.oversea.qr_box_os.R;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.http.MainThreadCallback;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.location.LocationService;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Campaign;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Campaigns;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.User;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator;
import com.dordator.qr.qrbox.oversea.qr_box_os.manager.DatabaseManagement;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_User;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.CheckAuthenticatie;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.IS_SaveLog;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.LocationUtils;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.NotificationHelper;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AbstractActivity {
    /**
     * Intent extra key that onCreate reads back and forwards to the main menu when a user is
     * already held by QRBox.
     */
    private static final String EXTRA_NOTIFICATION = "extra-notification";
    private TextView btn_forget_password;
    private TextView btn_login;
    private View btn_sign_up;
    private View buttonLayout;
    /**
     * Pending login request, kept so that a new login attempt cancels the previous one before
     * sending.
     */
    private Call<User> callUser;
    /**
     * Pending campaign lookup; each new lookup cancels it, and onDestroy cancels it too.
     */
    private Call<Campaigns> campaignCall;
    /**
     * Built once on first need in refreshLocation and reused on later calls, so repeated resumes
     * do not stack new dialogs.
     */
    private AlertDialog locationDialog;
    private LocationService locationService;
    private DatabaseManagement mDB;
    /**
     * Progress dialog built on first use, then shown and hidden for each login rather than
     * rebuilt.
     */
    private MaterialDialog mDialog;
    private View shopSignUpButton;
    private EditText txt_Password;
    private EditText txt_UserName;
    private String TAG = LoginActivity.class.getSimpleName();

    /**
     * The notification flag travels in the intent and only matters when onCreate finds an existing
     * user and forwards it to the main menu.
     */
    public static Intent create(Context context, boolean notification) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_NOTIFICATION, notification);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_page);
        this.txt_UserName = findViewById(R.id.txt_UserName);
        this.txt_Password = findViewById(R.id.txt_Password);
        this.btn_login = findViewById(R.id.btn_login);
        this.btn_forget_password = findViewById(R.id.btn_forget_password);
        this.btn_sign_up = findViewById(R.id.btn_sign_up);
        this.buttonLayout = findViewById(R.id.buttonLayout);
        this.shopSignUpButton = findViewById(R.id.btn_sign_up_shop);
        // Shop sign-up and user sign-up both use request code 10001, so onActivityResult treats
        // the credentials either screen returns the same way.
        this.shopSignUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, SearchShopActivity.class);
                LoginActivity.this.startActivityForResult(intent, 10001);
            }
        });
        // The helper instance is not kept; only its constructor runs here.
        new NotificationHelper(this);
        this.mDB = new DatabaseManagement();
        // Runtime permissions exist only from API 23, so older devices skip the request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CheckAndRequestPermission();
        }
        this.btn_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Connectivity is checked before the fields. Without a connection only an error
                // dialog appears. With one, an empty username is reported before an empty
                // password, so each tap shows at most one toast.
                if (CheckAuthenticatie.CheckInternetStatus()) {
                    if (LoginActivity.this.txt_UserName.getText().toString().equals("")) {
                        Toast.makeText(LoginActivity.this, R.string.txt_username_hint, Toast.LENGTH_SHORT).show();
                    } else if (LoginActivity.this.txt_Password.getText().toString().equals("")) {
                        Toast.makeText(LoginActivity.this, R.string.txt_password_hint, Toast.LENGTH_SHORT).show();
                    } else {
                        LoginActivity.this.loginWithUsername();
                    }
                } else {
                    new MaterialDialog.Builder(LoginActivity.this).title(R.string.login_popup_login_error_head).content(R.string.login_popup_internet_desc).positiveText(R.string.login_popup_login_button).show();
                }
            }
        });
        this.btn_forget_password.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://service.example/Forgetpass_os.aspx"));
                LoginActivity.this.startActivity(intent);
            }
        });
        this.btn_sign_up.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterUserActivity.class);
                LoginActivity.this.startActivityForResult(intent, 10001);
            }
        });
        // When a user is already held, the main menu starts and this activity finishes, but the
        // rest of onCreate still runs, so the location service is still created and a campaign
        // lookup may still begin.
        if (QRBox.getInstance().getUser() != null) {
            Intent intent = MainMenuActivity.Companion.create(this, getIntent().getBooleanExtra(EXTRA_NOTIFICATION, false));
            startActivity(intent);
            finish();
        }
        this.locationService = new LocationService(this, null);
        // A cached location gives an immediate campaign lookup before any fresh fix arrives.
        if (QRBox.getInstance().getLastLocation() != null) {
            fetchCampaign(QRBox.getInstance().getLastLocation());
        }
        // A fresh fix is requested here only when both location permissions are already granted;
        // otherwise onRequestPermissionsResult starts it after the user grants.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            refreshLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, for example after the user comes back from location
        // settings, so the dialog is shown again or a new fix is taken.
        refreshLocation();
    }

    /**
     * With location services off, this shows the blocking dialog and returns without requesting a
     * location; with them on, it asks LocationService for one fix and passes it to fetchCampaign.
     */
    private void refreshLocation() {
        if (!LocationUtils.isLocationEnabled(this)) {
            // An existing dialog is dismissed and then shown again below, so one instance is
            // reused.
            if (this.locationDialog != null) {
                this.locationDialog.dismiss();
            } else {
                // The dialog is not cancelable, so the only way out of it is the button that opens
                // the location settings screen.
                this.locationDialog = new AlertDialog.Builder(this).setMessage(R.string.txt_warn_permission_a_location_service).setPositiveButton(R.string.text_open_setting, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        LoginActivity.this.startActivity(settingsIntent);
                    }
                }).setCancelable(false).create();
            }
            this.locationDialog.show();
            return;
        }
        this.locationService.oneTimeRequest(new LocationService.OnReceiveUpdateLocation() {

            @Override
            public void onLocationUpdate(Location location) {
                LoginActivity.this.fetchCampaign(location);
            }
        });
    }

    /**
     * A null location leaves the buttons as they are. When no entry of the country_code array
     * matches the geocoded country, getCountryCode gives -1 and all sign-up buttons are shown
     * instead of making a request.
     */
    public void fetchCampaign(Location location) {
        if (location != null) {
            String countryName = getCountryName(location);
            int countryCode = getCountryCode(countryName);
            if (countryCode != -1) {
                getCampaignByCountryId(countryCode);
            } else {
                displayAllRegister();
            }
        }
    }

    // Each entry is split on "-@-": index 0 holds the numeric id, index 2 the country code to match.
    private int getCountryCode(String country) {
        // The first matching entry wins. An entry with fewer than three parts throws
        // ArrayIndexOutOfBoundsException, and a non-numeric first part throws
        // NumberFormatException; neither is caught here.
        for (String line : getResources().getStringArray(R.array.country_code)) {
            String[] values = line.split("-@-");
            if (values[2].equals(country)) {
                return Integer.parseInt(values[0]);
            }
        }
        return -1;
    }

    private void getCampaignByCountryId(int id) {
        // Cancelling the earlier call means only the latest lookup's response should drive the
        // button visibility.
        if (this.campaignCall != null) {
            this.campaignCall.cancel();
        }
        this.campaignCall = getApiClient().getAlertPopupCampaign(id);
        this.campaignCall.enqueue(new MainThreadCallback<Campaigns>(this) {

            @Override
            public void onSuccess(Campaigns campaignResponse) {
                // A null or empty campaign list falls back to showing every sign-up button rather
                // than hiding them all.
                if (campaignResponse == null || campaignResponse.size() < 1) {
                    LoginActivity.this.displayAllRegister();
                    return;
                }
                // Collects one register type per campaign, duplicates included, for showRegister
                // to match against.
                ArrayList<String> typeList = new ArrayList<>();
                Iterator<Campaign> it = campaignResponse.iterator();
                while (it.hasNext()) {
                    typeList.add(it.next().getRegisterType());
                }
                LoginActivity.this.showRegister(typeList);
            }

            @Override
            public void onFailure(Call<Campaigns> call, Throwable t) {
                super.onFailure(call, t);
            }
        });
    }

    /**
     * Shows the container and both buttons; used whenever the country or its campaigns cannot be
     * determined.
     */
    private void displayAllRegister() {
        this.buttonLayout.setVisibility(View.VISIBLE);
        this.shopSignUpButton.setVisibility(View.VISIBLE);
        this.btn_sign_up.setVisibility(View.VISIBLE);
    }

    /**
     * An isCampaign value of "Y" sets the lucky-draw flag in QRBox and opens CampaignActivity with
     * the campaign image URL, unless the activity is finishing. Any other value shows all sign-up
     * buttons.
     */
    private void shouldShowCampaign(Campaign campaign) {
        if (campaign.getIsCampaign().equals("Y")) {
            QRBox.getInstance().setLuckyDraw(true);
            if (!isFinishing()) {
                startActivity(CampaignActivity.Companion.create(this, campaign.getImageURL()));
                return;
            }
            return;
        }
        displayAllRegister();
    }

    private void showRegister(List<String> types) {
        // A button stays visible only when the list holds a type matching it: "TRD" shows shop
        // sign-up and "END" shows user sign-up, so ["TRD","END"] shows both.
        if (types.contains("TRD")) {
            this.buttonLayout.setVisibility(View.VISIBLE);
            this.shopSignUpButton.setVisibility(View.VISIBLE);
        } else {
            this.shopSignUpButton.setVisibility(View.GONE);
        }
        if (types.contains("END")) {
            this.buttonLayout.setVisibility(View.VISIBLE);
            this.btn_sign_up.setVisibility(View.VISIBLE);
        } else {
            this.btn_sign_up.setVisibility(View.GONE);
        }
        // The container follows the two buttons. For example, a list of ["XYZ"] hides both buttons
        // and then the container too.
        if (this.btn_sign_up.getVisibility() == View.VISIBLE || this.shopSignUpButton.getVisibility() == View.VISIBLE) {
            this.buttonLayout.setVisibility(View.VISIBLE);
        } else {
            this.buttonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the first geocoder match's country code, not its country name. It returns an empty
     * string for a null location, a latitude or longitude of exactly zero, no address, or any
     * exception. A point on the equator or the prime meridian therefore also counts as unknown.
     */
    private String getCountryName(Location currentLocation) {
        try {
            Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
            if (currentLocation == null || currentLocation.getLatitude() == 0.0d || currentLocation.getLongitude() == 0.0d) {
                return "";
            }
            try {
                // Asks for at most one address; Geocoder.getFromLocation blocks the calling thread
                // until it answers or throws IOException.
                List<Address> addresses = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
                if (addresses == null || addresses.equals("") || addresses.equals("{}") || addresses.size() <= 0) {
                    Log.e(this.TAG, "No Address returned!");
                    return "";
                }
                Address returnedAddress = addresses.get(0);
                Log.d(this.TAG, returnedAddress.toString());
                returnedAddress.getCountryName();
                StringBuilder strReturnedAddress = new StringBuilder("");
                for (int i = 0; i < returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                return returnedAddress.getCountryCode();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(this.TAG, "Cannot get Address!");
                return "";
            }
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK with data, the USERNAME and PASSWORD extras fill the fields and login
        // starts at once. This skips the internet and empty-field checks that the login button
        // performs.
        if (requestCode == 10001 && resultCode == RESULT_OK && data != null) {
            this.txt_UserName.setText(data.getStringExtra("USERNAME"));
            this.txt_Password.setText(data.getStringExtra("PASSWORD"));
            loginWithUsername();
        }
    }

    /**
     * Cancels any earlier request, shows the progress dialog and sends both fields. A successful
     * response stores the user in QRBox and passes its Gson JSON, using the Gson from
     * ServiceLocator, to onLoginSuccess. A non-success status or a transport failure shows the
     * login-failed dialog, and the progress dialog is hidden in every outcome.
     */
    private void loginWithUsername() {
        if (this.callUser != null) {
            this.callUser.cancel();
            this.callUser = null;
        }
        showDialogProgress();
        this.callUser = getApiClient().login(this.txt_UserName.getText().toString(), this.txt_Password.getText().toString());
        this.callUser.enqueue(new Callback<User>() {

            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful()) {
                    User user = response.body();
                    QRBox.getInstance().setUser(user);
                    // onLoginSuccess receives the JSON string, not the User object, because it
                    // parses it into an Object_User for the local database.
                    LoginActivity.this.onLoginSuccess(ServiceLocator.getInstance().getService(Gson.class).toJson(user));
                } else {
                    new MaterialDialog.Builder(LoginActivity.this).title(R.string.login_popup_login_fail_head).content(R.string.login_popup_login_fail_desc).positiveText(R.string.login_popup_login_button).show();
                }
                LoginActivity.this.hideDialogProgress();
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                LoginActivity.this.hideDialogProgress();
                new MaterialDialog.Builder(LoginActivity.this).title(R.string.login_popup_login_fail_head).content(R.string.login_popup_login_fail_desc).positiveText(R.string.login_popup_login_button).show();
            }
        });
    }

    /**
     * Because the dialog is not cancelable, it stays up until hideDialogProgress. hide keeps the
     * instance for reuse, while onDestroy dismisses it.
     */
    private void showDialogProgress() {
        if (this.mDialog == null) {
            this.mDialog = new MaterialDialog.Builder(this).title(R.string.txt_dialog_waiting_head).content(R.string.txt_dialog_waiting_desc).progress(true, 0).cancelable(false).build();
        }
        this.mDialog.show();
    }

    private void hideDialogProgress() {
        if (this.mDialog != null) {
            this.mDialog.hide();
        }
    }

    /**
     * Parses the JSON into Object_User and calls ResetPayment. When InsertUserToDevice does not
     * return -1, it starts the IS_SaveLog service and then opens the main menu and finishes. Any
     * exception is only logged, which leaves the user on this screen with the progress dialog
     * already hidden.
     */
    private void onLoginSuccess(String result) {
        try {
            Object_User user = Object_User.ParseStringToJSONObject(result);
            if (user != null) {
                this.mDB.InsertUserToDevice(user);
                this.mDB.ResetPayment();
                if (this.mDB.InsertUserToDevice(user) != -1) {
                    // The log entry uses the user id as both the author and the reference id,
                    // together with the table name and the action "login".
                    Intent intent_log = new Intent(this, IS_SaveLog.class);
                    intent_log.putExtra("logBy", user.USERID);
                    intent_log.putExtra("logTable", "MKT_CustomerAccount");
                    intent_log.putExtra("logAction", "login");
                    intent_log.putExtra("logRefID", user.USERID);
                    startService(intent_log);
                    // This start passes no notification extra, unlike the route onCreate takes for
                    // an existing user.
                    startActivity(new Intent(this, MainMenuActivity.class));
                    finish();
                }
            }
        } catch (Exception ex) {
            Log.e(this.TAG, "onPostExecute : " + ex.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // 20007 is the request code used by CheckAndRequestPermission. Only the first
            // permission of that request is looked at. An empty grantResults throws and ends in
            // the catch below.
            if (requestCode != 20007) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Once the user grants location, one fix is requested and passed to fetchCampaign,
                // the same path refreshLocation uses.
                this.locationService.oneTimeRequest(new LocationService.OnReceiveUpdateLocation() {

                    @Override
                    public void onLocationUpdate(Location location) {
                        LoginActivity.this.fetchCampaign(location);
                    }
                });
            }
        } catch (Exception ex) {
            Log.e(this.TAG, "onRequestPermissionsResult : " + ex.toString());
        }
    }

    /**
     * Collects every one of six permissions that is not yet granted into permissionsList, and a
     * reason text for each one addPermission flags into permissionsNeeded. If any reasons exist, a
     * confirmation dialog lists them, and the request goes out only when the user accepts.
     * Otherwise any missing permissions are requested directly. Both paths use code 20007, which
     * onRequestPermissionsResult checks.
     */
    protected void CheckAndRequestPermission() {
        try {
            final List<String> permissionsList = new ArrayList<>();
            List<String> permissionsNeeded = new ArrayList<>();
            if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionsNeeded.add(getString(R.string.txt_permission_req_location));
            }
            if (!addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                permissionsNeeded.add(getString(R.string.txt_permission_req_location));
            }
            if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE)) {
                permissionsNeeded.add(getString(R.string.txt_permission_req_phone));
            }
            if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionsNeeded.add(getString(R.string.txt_permission_req_storage));
            }
            if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissionsNeeded.add(getString(R.string.txt_permission_req_storage));
            }
            if (!addPermission(permissionsList, Manifest.permission.CAMERA)) {
                permissionsNeeded.add(getString(R.string.txt_permission_req_camera));
            }
            if (permissionsList.size() > 0) {
                if (permissionsNeeded.size() > 0) {
                    // Reasons are joined with ", " after the header text. Fine and coarse location
                    // each add the same location text, so if both are flagged that text appears
                    // twice.
                    String message = getString(R.string.txt_permission_req_header) + permissionsNeeded.get(0);
                    for (int i = 1; i < permissionsNeeded.size(); i++) {
                        message = message + ", " + permissionsNeeded.get(i);
                    }
                    showMessageOKCancel(message, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                LoginActivity.this.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 20007);
                            }
                        }
                    });
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 20007);
                }
            }
        } catch (Exception ex) {
            Log.e(this.TAG, "CheckAndRequestPermission : " + ex.toString());
        }
    }

    /**
     * The positive button runs okListener. The negative button has no listener and only closes the
     * dialog, so no permission request is made in that case.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.text_logout_confirm_yes, okListener).setNegativeButton(R.string.text_logout_confirm_no, null).create().show();
    }

    /**
     * Returns true for a permission that is already granted, without adding it. Otherwise it adds
     * the permission and returns false only when the system says a rationale should be shown. On a
     * first request, and after the user has chosen not to be asked again, that check is false, so
     * such permissions are requested without a reason text.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        permissionsList.add(permission);
        return !ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    public void btnFacebookLoginClicked(View view) {
    }

    public void btnMoreDetailClicked(View view) {
        try {
            // Any failure to start the screen, such as an ActivityNotFoundException, is logged and
            // otherwise ignored.
            startActivity(new Intent(this, WebviewActivity.class));
        } catch (Exception ex) {
            Log.e(this.TAG, "btnMoreDetailClicked : " + ex.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // Stops location updates and any pending campaign request and dismisses the progress dialog
        // before the activity goes away.
        if (this.locationService != null) {
            this.locationService.stop();
        }
        if (this.campaignCall != null) {
            this.campaignCall.cancel();
        }
        if (this.mDialog != null) {
            this.mDialog.dismiss();
        }
        super.onDestroy();
    }
}
