/*
 * Robolectric tests that drive user sign-up against the in-JVM stub server, through the login
 * screen, the terms screen and an older registration form. openUserSignUp taps sign-up on a fresh
 * LoginActivity, keeps that screen and its for-result request in the login and signUp fields, and
 * builds RegisterUserActivity from the request once the country list has loaded. fillPerson then
 * fills the form and taps register, and each screen's result is handed back by hand with
 * receiveResult, as Android would deliver it. Before each test the server is started and
 * permissions granted, and after each test the outstanding HTTP calls are drained.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os;

import static com.dordator.qr.qrbox.oversea.qr_box_os.LoginTest.simulateFix;
import static com.dordator.qr.qrbox.oversea.qr_box_os.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.LoginActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.MainMenuActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.RegisterActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.RegisterUserActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.TermAndConditionActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import qrstub.StubServer;

/** User sign-up from the login screen, its terms, and the older sign-up form. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * Positions in the country spinner, where position 0 is the prompt, so the lost-connection
     * test counts only 1 entry; the Taiwan sign-up is stored with COUNTRY_ID 886.
     */
    private static final int THAILAND = 1, TAIWAN = 2, CAMBODIA = 3;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openUserSignUp and read later to hand the sign-up result back to the login screen.
     */
    private LoginActivity login;
    /**
     * The request the login screen started for RegisterUserActivity; its intent both builds the
     * form and routes the form's result back to login.
     */
    private IntentForResult signUp;

    @Before
    public void setUp() {
        TestHelper.startServer();
        // Grants whatever permissions LoginTest's helper grants, so each screen starts as if the
        // user had already allowed them.
        LoginTest.grantPermissions();
    }

    @After
    public void finishCalls() throws Exception {
        // Waits until no OkHttp call is running or queued, so a late answer cannot reach a screen
        // while the next test sets up.
        TestHelper.finishCalls();
    }

    private RegisterUserActivity openUserSignUp() throws Exception {
        login = LoginTest.launcher().setup().get();
        login.findViewById(R.id.btn_sign_up).performClick();
        // The getNext call consumes the recorded request, so it can be read only once per tap.
        signUp = shadowOf(login).getNextStartedActivityForResult();
        RegisterUserActivity form = Robolectric.buildActivity(RegisterUserActivity.class, signUp.intent).setup().get();
        Spinner countries = form.findViewById(R.id.countrySpinner);
        // A count of 5 means the country list has arrived from the server; a setSelection made
        // before then would have no matching position.
        TestHelper.waitFor(() -> countries.getCount() == 5);
        return form;
    }

    /**
     * Fills every field the checks in the Taiwan test ask for, with matching four-digit passwords,
     * then taps register. It returns the same form so a caller can chain.
     */
    private static RegisterUserActivity fillPerson(RegisterUserActivity form, int country, String email) {
        ((Spinner) form.findViewById(R.id.countrySpinner)).setSelection(country);
        type(form, R.id.firstNameTextView, "Anong");
        type(form, R.id.lastNameTextView, "Srisuk");
        type(form, R.id.telephoneTextView, "0891112222");
        type(form, R.id.emailTextView, email);
        type(form, R.id.passwordTextView, "1234");
        type(form, R.id.rePasswordTextView, "1234");
        form.findViewById(R.id.registerButton).performClick();
        return form;
    }

    /**
     * Returns "" rather than null when no dialog exists or the dialog has no message view, so
     * waitFor conditions can call equals on the result directly.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static void waitForSuccess(Activity form, String email) throws Exception {
        // The success text is formatted with the e-mail and the password "1234", so it matches
        // only a form filled by fillPerson or by the Taiwan steps.
        TestHelper.waitFor(() -> dialogMessage().equals(form.getString(R.string.register_success_body_pop, email, "1234")));
    }

    private static JsonObject account(String username) {
        // findFirst().get() throws when no stored account has that USERNAME, which fails the
        // calling test.
        return StubServer.accounts().values().stream().filter(a -> a.get("USERNAME").getAsString().equals(username)).findFirst().get();
    }

    @Test
    public void signUpWithoutALocationPermissionAsksForItBeforeListening() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The form is built straight from a plain Intent, without going through the login screen.
        RegisterUserActivity form = Robolectric.buildActivity(RegisterUserActivity.class, new Intent(app, RegisterUserActivity.class)).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        // A phone refuses location updates without the permission (SecurityException).
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void userSignsUpAfterAcceptingTheTermsAndIsLoggedIn() throws Exception {
        // nanoTime keeps each user name distinct from accounts the stub server already holds.
        String email = "anong" + System.nanoTime() + "@example.com";
        RegisterUserActivity form = fillPerson(openUserSignUp(), THAILAND, email);
        // The terms screen is started only after the register tap has been processed, so the test
        // idles the looper until the request appears.
        TestHelper.waitFor(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        IntentForResult terms = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(TermAndConditionActivity.class.getName(), terms.intent.getComponent().getClassName());

        TermAndConditionActivity accept = Robolectric.buildActivity(TermAndConditionActivity.class, terms.intent).setup().get();
        CheckBox box = accept.findViewById(R.id.conditionCheckbox);
        TextView agree = accept.findViewById(R.id.registerButton);
        // The agree button follows the checkbox both ways: disabled, enabled, disabled again, then
        // enabled for the real tap.
        assertFalse(agree.isEnabled());
        box.setChecked(true);
        assertTrue(agree.isEnabled());
        box.setChecked(false);
        assertFalse(agree.isEnabled());
        box.setChecked(true);
        agree.performClick();
        assertTrue(accept.isFinishing());
        // Passes the terms screen's own result code and intent back, so the form goes on to
        // register only if the terms screen really accepted.
        shadowOf(form).receiveResult(terms.intent, shadowOf(accept).getResultCode(), shadowOf(accept).getResultIntent());

        waitForSuccess(form, email);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHelper.waitFor(form::isFinishing);
        // The form finishes with RESULT_OK and puts the new credentials in the USERNAME and
        // PASSWORD extras for the login screen.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        assertEquals(email + " 1234", result.getStringExtra("USERNAME") + " " + result.getStringExtra("PASSWORD"));

        // Handing those credentials to the login screen makes it log in, which finishes it, stores
        // the user on the QRBox singleton and starts the main menu.
        shadowOf(login).receiveResult(signUp.intent, Activity.RESULT_OK, result);
        TestHelper.waitFor(login::isFinishing);
        assertEquals(email, QRBox.getInstance().getUser().getUSERNAME());
        assertEquals(MainMenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userSignUpAnswersEveryCheckThenRegistersATaiwanOrganisationWithoutTerms() throws Exception {
        RegisterUserActivity form = openUserSignUp();
        String email = "formosa" + System.nanoTime() + "@example.com";
        // With nothing selected, the country check is the first to refuse.
        form.findViewById(R.id.registerButton).performClick();
        assertEquals(form.getString(R.string.please_select_country), ShadowToast.getTextOfLatestToast());
        ((Spinner) form.findViewById(R.id.countrySpinner)).setSelection(TAIWAN);
        ((RadioButton) form.findViewById(R.id.organizationRadioButton)).setChecked(true);
        // The government code field becomes visible once the organisation option is chosen.
        assertTrue(form.findViewById(R.id.govCodeTextView).isShown());
        // Each check's toast, then the field that mends it.
        Object[] steps = {
                R.string.please_fill_gov, R.id.govCodeTextView, "53012345",
                R.string.please_fill_shop_name, R.id.shopNameTextView, "Formosa Farm",
                R.string.please_fill_first_name, R.id.firstNameTextView, "Mei",
                R.string.please_fill_last_name, R.id.lastNameTextView, "Lin",
                R.string.please_fill_phone_number, R.id.telephoneTextView, "0912345678",
                R.string.please_fill_email, R.id.emailTextView, "mei@",
                R.string.worng_email_format, R.id.emailTextView, email,
                R.string.please_fill_password, R.id.passwordTextView, "123",
                R.string.register_txtPassword_text, R.id.passwordTextView, "1234",
                R.string.register_txtRePassword_text, R.id.rePasswordTextView, "12345",
                R.string.register_password_not_match, R.id.rePasswordTextView, "1234"};
        // Steps by 3 because each triplet covers one tap: expected toast, field to mend, text to
        // type.
        for (int i = 0; i < steps.length; i += 3) {
            form.findViewById(R.id.registerButton).performClick();
            assertEquals(form.getString((Integer) steps[i]), ShadowToast.getTextOfLatestToast());
            type(form, (Integer) steps[i + 1], (String) steps[i + 2]);
        }
        // Clearing the toasts lets the assertNull below prove that the final tap raised no check.
        ShadowToast.reset();
        form.findViewById(R.id.registerButton).performClick();
        waitForSuccess(form, email);
        assertNull(ShadowToast.getLatestToast());
        // For Taiwan no terms screen is started; registration goes straight to the success dialog.
        assertNull(shadowOf(form).getNextStartedActivityForResult());
        JsonObject a = account(email);
        // Joins the three stored fields so that one comparison checks the country code, the
        // government code and the shop name.
        assertEquals("886 53012345 Formosa Farm", a.get("COUNTRY_ID").getAsString() + " "
                + a.get("GovernmentCode").getAsString() + " " + a.get("SHOPNAME").getAsString());
    }

    @Test
    public void takenUserNameIsRefusedWithTheServersDetail() throws Exception {
        String email = "sokun" + System.nanoTime() + "@example.com";
        // The first sign-up has to succeed before the second one can meet a taken name; this
        // Cambodia path shows no terms screen.
        waitForSuccess(fillPerson(openUserSignUp(), CAMBODIA, email), email);
        // openUserSignUp builds a new login screen and form, replacing both the login and signUp
        // fields.
        RegisterUserActivity again = fillPerson(openUserSignUp(), CAMBODIA, email);
        TestHelper.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog refusal = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(again.getString(R.string.register_text_error_head), refusal.getTitleView().getText().toString());
        // The refusal's content is the server's own detail text, not a string from the app's
        // resources.
        assertEquals("The username " + email + " is already registered", refusal.getContentView().getText().toString());
        // After the refusal the form stays open, so the user can change the name.
        assertFalse(again.isFinishing());
    }

    @Test
    public void lostConnectionLeavesOnlyTheCountryPromptAndFailsTheSignUpWithItsText() throws Exception {
        RegisterUserActivity form = fillPerson(openUserSignUp(), THAILAND, "nid" + System.nanoTime() + "@example.com");
        TestHelper.waitFor(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        IntentForResult terms = shadowOf(form).getNextStartedActivityForResult();
        // The server is cut off after the terms screen has started and before its result arrives,
        // so the registration call itself fails.
        StubServer.setReachable(false);
        try {
            shadowOf(form).receiveResult(terms.intent, Activity.RESULT_OK, new Intent()); // terms accepted
            TestHelper.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
            assertEquals(form.getString(R.string.register_text_error_desc),
                    ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
            // A new form built from the same request, while the server is still unreachable, tries
            // to load the countries.
            RegisterUserActivity offline = Robolectric.buildActivity(RegisterUserActivity.class, signUp.intent).setup().get();
            // The country list is loaded on the AsyncTask serial executor, and it has to finish
            // before the spinner can be counted.
            TestHelper.finishTasks();
            assertEquals(1, ((Spinner) offline.findViewById(R.id.countrySpinner)).getCount());
        } finally {
            // Restores reachability even when an assertion fails, so later tests see a working
            // server.
            StubServer.setReachable(true);
        }
    }

    /**
     * Builds the older form and fills every field it checks: the same text goes into first name,
     * last name, shop name and postcode, then a city and the radButSS radio are chosen. The
     * location is left out so that callers decide whether to supply one.
     */
    private RegisterActivity openOlderForm(String mobile) throws Exception {
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class, new Intent(app, RegisterActivity.class)).setup().get();
        TestHelper.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the bank list is in
        // One text serves all four fields because the checks exercised here only require them to
        // be non-empty.
        for (int id : new int[]{R.id.txtFirstName, R.id.txtLastName, R.id.txt_ShopName, R.id.txt_postcode}) {
            type(form, id, "Khon Kaen Farm 40000");
        }
        type(form, R.id.txt_Mobile, mobile);
        type(form, R.id.txt_Password, "1234");
        ((Spinner) form.findViewById(R.id.spinnerCity)).setSelection(1);
        ((RadioButton) form.findViewById(R.id.radButSS)).setChecked(true);
        return form;
    }

    @Test
    public void olderFormRegistersThenRefusesTheSameNumber() throws Exception {
        // Gives a mobile number of at most 10 digits that differs from run to run; for example a
        // nanoTime of 123456789012345 leaves 89012345, giving "0889012345". Leading zeros of the
        // remainder are dropped, which shortens the number.
        String mobile = "08" + (System.nanoTime() % 100000000);
        RegisterActivity form = openOlderForm(mobile);
        Spinner banks = form.findViewById(R.id.sp_banktransfer);
        // The first three bank names, in the order the loaded list gives them.
        assertEquals("ธนาคารกรุงเทพ ธนาคารกสิกรไทย ธนาคารไทยพาณิชย์",
                banks.getItemAtPosition(0) + " " + banks.getItemAtPosition(1) + " " + banks.getItemAtPosition(2));
        // Supplies a location; without it the older form sends nothing, as the last test shows.
        simulateFix(16.43, 102.83);
        form.findViewById(R.id.btn_register).performClick();
        TestHelper.waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        // The older form uses the mobile number as the user name.
        assertEquals(mobile + " 1234", result.getStringExtra("USERNAME") + " " + result.getStringExtra("PASSWORD"));
        // The stored CITY must be city_list entry 1, the same position selected in openOlderForm.
        assertEquals("nDACC " + app.getResources().getStringArray(R.array.city_list)[1],
                account(mobile).get("CHANNEL").getAsString() + " " + account(mobile).get("CITY").getAsString());

        RegisterActivity again = openOlderForm(mobile);
        simulateFix(16.43, 102.83);
        again.findViewById(R.id.btn_register).performClick();
        // The second registration with the same number ends in a dialog titled with
        // register_text_duplicate_desc.
        TestHelper.waitFor(() -> ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()
                .equals(again.getString(R.string.register_text_duplicate_desc)));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming that dialog starts a view of the server's password page and closes the form.
        assertEquals("https://api.example/Forgetpass_os.aspx", shadowOf(again).getNextStartedActivity().getDataString());
        assertTrue(again.isFinishing());
    }

    @Test
    public void olderFormNeedsAConnectionEveryFieldAndAFix() throws Exception {
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class, new Intent(app, RegisterActivity.class)).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the register tap shows the login error dialog at once, before
        // any field is checked.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        form.findViewById(R.id.btn_register).performClick();
        // No waitFor is needed here because the dialog is shown synchronously on the tap.
        MaterialDialog offline = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.login_popup_login_error_head), offline.getTitleView().getText().toString());

        // The saved network info is put back so that the remaining taps reach the field checks.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        type(form, R.id.txt_Email, "somchai@mail");
        form.findViewById(R.id.btn_register).performClick();
        // Every empty required field gets register_text_require as its error, so all of them are
        // checked in one tap rather than stopping at the first.
        for (int id : new int[]{R.id.txtFirstName, R.id.txt_Mobile, R.id.txt_Password, R.id.txt_ShopName, R.id.txt_postcode}) {
            assertEquals(form.getString(R.string.register_text_require), String.valueOf(((EditText) form.findViewById(id)).getError()));
        }
        assertTrue(((EditText) form.findViewById(R.id.txt_Email)).getError() != null);
        // The shop-type toast appears because no radio button has been chosen on this form.
        assertEquals("กรุณาเลือกประเภทร้านของคุณ", ShadowToast.getTextOfLatestToast());

        // Every field right but no location fix yet: nothing is sent.
        RegisterActivity noFix = openOlderForm("0899999999");
        // The latest dialog is the one openOlderForm waited on; if the same object is still latest
        // after the tap, no new dialog was raised.
        Dialog bankList = ShadowDialog.getLatestDialog();
        noFix.findViewById(R.id.btn_register).performClick();
        assertSame(bankList, ShadowDialog.getLatestDialog());
        assertFalse(noFix.isFinishing());
    }
}
