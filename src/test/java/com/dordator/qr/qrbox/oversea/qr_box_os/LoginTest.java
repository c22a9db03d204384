/*
 * Robolectric tests drive LoginActivity from a launcher intent through five areas: the login form,
 * the stored-user shortcut, the country-based sign-up buttons, the prompt shown when location
 * services are off, and the links. setUp starts the test server helper and grants every permission
 * the screen asks for before any activity is built. tearDown finishes the helper's calls and
 * clears the shared geocoder country so no case leaks into the next. CountryGeocoder answers
 * address lookups with a country the test picks, and simulateFix pushes a GPS fix through the
 * shadow LocationManager so the activity reacts to it.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.LoginActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.MainMenuActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.RegisterUserActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.SearchShopActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.WebviewActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.User;
import com.dordator.qr.qrbox.oversea.qr_box_os.manager.DatabaseManagement;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_User;
import com.dordator.qr.qrbox.oversea.qr_box_os.util.IS_SaveLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The login screen's jobs, from the launcher intent, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** The geocoder's answer for every Geocoder (LoginActivity makes one per fix, out of ShadowGeocoder's reach). */
    @Implements(Geocoder.class)
    public static class CountryGeocoder {
        /**
         * Static so the test can set it and every Geocoder instance sees it; null means lookups
         * find nothing, and tearDown resets it to null.
         */
        static String countryCode;

        /**
         * Latitude, longitude and maxResults are ignored, so only countryCode decides the answer:
         * null gives an empty list, and any code gives one English-locale Address carrying that
         * code.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setCountryCode(countryCode);
            return countryCode == null ? new ArrayList<>() : Collections.singletonList(address);
        }
    }

    /**
     * The Robolectric application, used to read its shadow's queued service starts and to reach
     * system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before any activity is built, so LoginActivity sees the server ready and the
        // permissions already granted.
        TestHelper.startServer();
        grantPermissions();
    }

    /** What LoginActivity asks for, granted before. */
    static void grantPermissions() {
        // Granted on the application's shadow, so activities built later see them as held and show
        // no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() throws Exception {
        TestHelper.finishCalls();
        // The field is static, so without this reset a later test's lookups would still return the
        // last country set here.
        CountryGeocoder.countryCode = null;
    }

    /**
     * Builds the controller without running the lifecycle; callers chain setup() to create, start
     * and resume the activity.
     */
    static ActivityController<LoginActivity> launcher(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent);
    }

    static ActivityController<LoginActivity> launcher() {
        // MAIN plus LAUNCHER with an explicit component, the same intent a home screen launch
        // sends.
        return launcher(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LoginActivity.class.getName()));
    }

    static void simulateFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Draining the main looper lets the location callbacks and any work they post run before
        // this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static MaterialDialog latestMaterialDialog() {
        // Casts the latest dialog of any kind, so a plain dialog shown last would throw
        // ClassCastException here.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void logsInWithUserNameAndPassword() throws Exception {
        final LoginActivity login = launcher().setup().get();
        type(login, R.id.txt_UserName, "enduser");
        type(login, R.id.txt_Password, "1234");
        login.findViewById(R.id.btn_login).performClick();
        // The login finishes itself on success, so the check passes once the server's reply has
        // been handled.
        TestHelper.waitFor(login::isFinishing);

        assertEquals("1001", QRBox.getInstance().getUser().getUSERID());
        Object_User row = new DatabaseManagement().GetCurrentUser();
        assertEquals("1001 enduser", row.USERID + " " + row.USERNAME);
        // Takes the first queued service start, which must be the login log service carrying the
        // action and the user id.
        Intent log = shadowOf(app).getNextStartedService();
        assertEquals(IS_SaveLog.class.getName(), log.getComponent().getClassName());
        assertEquals("login", log.getStringExtra("logAction"));
        assertEquals("1001", log.getStringExtra("logBy"));
        assertEquals(MainMenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginFormRefusesEmptyFieldsNoConnectionAndAWrongPassword() throws Exception {
        LoginActivity login = launcher().setup().get();
        View button = login.findViewById(R.id.btn_login);
        // With both fields empty the username toast comes first, so the fields are checked in that
        // order.
        button.performClick();
        assertEquals(login.getString(R.string.txt_username_hint), ShadowToast.getTextOfLatestToast());
        type(login, R.id.txt_UserName, "enduser");
        button.performClick();
        assertEquals(login.getString(R.string.txt_password_hint), ShadowToast.getTextOfLatestToast());

        type(login, R.id.txt_Password, "wrong");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real network can be restored after the offline step.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network reads as offline, so the click shows the no-internet dialog before
        // any request is made.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        button.performClick();
        assertEquals(login.getString(R.string.login_popup_internet_desc), latestMaterialDialog().getContentView().getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        button.performClick();
        // The wrong password is sent to the server and the failure dialog appears later, so the
        // test waits for its title before checking the body.
        TestHelper.waitFor(() -> latestMaterialDialog().getTitleView().getText().toString()
                .equals(login.getString(R.string.login_popup_login_fail_head)));
        assertEquals(login.getString(R.string.login_popup_login_fail_desc), latestMaterialDialog().getContentView().getText().toString());
        // A refused login stores no user and starts no screen.
        assertNull(QRBox.getInstance().getUser());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedUserSkipsTheFormAndPassesTheNotificationFlagOn() {
        // The stored user only needs USERID for the launch to skip the form.
        User user = new User();
        user.setUSERID("1001");
        QRBox.getInstance().setUser(user);
        // LoginActivity.create(app, true) builds an intent carrying the flag, which the screen
        // must copy onto the menu intent as "extra-notification".
        LoginActivity login = launcher(LoginActivity.create(app, true)).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("extra-notification", false));
        assertTrue(login.isFinishing());
    }

    @Test
    public void signUpButtonsFollowTheCampaignsOfTheCountry() throws Exception {
        ActivityController<LoginActivity> controller = launcher().setup();
        LoginActivity login = controller.get();
        // Taiwan runs a user campaign only, Cambodia a shop one, Thailand both; US is not listed.
        String[][] cases = {{"TW", "user"}, {"US", "both"}, {"KH", "shop"}, {"TH", "both"}};
        for (String[] c : cases) {
            CountryGeocoder.countryCode = c[0];
            // Each case cycles pause and resume before feeding a fix, so the screen handles a
            // fresh fix under the new country.
            controller.pause().resume();
            // The coordinates do not matter, since CountryGeocoder ignores them and only
            // countryCode picks the result.
            simulateFix(15.0, 101.0);
            // Traced: "user" gives user=true, shop=false; "shop" gives false, true; "both" shows
            // both buttons.
            boolean user = !c[1].equals("shop");
            boolean shop = !c[1].equals("user");
            TestHelper.waitFor(() -> login.findViewById(R.id.btn_sign_up).isShown() == user
                    && login.findViewById(R.id.btn_sign_up_shop).isShown() == shop);
        }
    }

    @Test
    public void locationServicesOffAskToOpenTheSettings() {
        // Switched off before setup so the launch itself finds location services disabled.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        LoginActivity login = launcher().setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(login.getString(R.string.txt_warn_permission_a_location_service),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the positive button's click posts before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(login).getNextStartedActivity().getAction());
    }

    @Test
    public void linksAndSignUpButtonsOpenTheirScreens() {
        LoginActivity login = launcher().setup().get();
        login.findViewById(R.id.btn_forget_password).performClick();
        Intent forgot = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals("https://service.example/Forgetpass_os.aspx", forgot.getDataString());

        ArrayList<View> more = new ArrayList<>();
        // The "more detail" view is found by its text, not an id; get(0) throws if no view shows
        // that text.
        login.getWindow().getDecorView().findViewsWithText(more, login.getString(R.string.login_more_detail), View.FIND_VIEWS_WITH_TEXT);
        more.get(0).performClick();
        assertEquals(WebviewActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        login.findViewById(R.id.btn_sign_up).performClick();
        IntentForResult user = shadowOf(login).getNextStartedActivityForResult();
        // Class name and request code are compared as one string, so a failure shows both; each
        // sign-up button must use request code 10001.
        assertEquals(RegisterUserActivity.class.getName() + " 10001", user.intent.getComponent().getClassName() + " " + user.requestCode);
        login.findViewById(R.id.btn_sign_up_shop).performClick();
        IntentForResult shop = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(SearchShopActivity.class.getName() + " 10001", shop.intent.getComponent().getClassName() + " " + shop.requestCode);
    }
}
