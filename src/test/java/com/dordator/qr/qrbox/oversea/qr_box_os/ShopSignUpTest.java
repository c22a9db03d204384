/*
 * Walks the shop sign-up journey through real activities under Robolectric: the launcher's login
 * screen opens the shop search, a shop row opens the join form, and the create button opens the
 * register form, which may pass through the terms screen. Robolectric starts no activity by
 * itself, so start builds each next screen from the intent its parent asked for. returnResult
 * hands finished screens' results back up the chain to login, which then opens the main menu.
 * Assertions read views, toasts, dialogs and the accounts StubServer holds. setUp starts that
 * server and grants permissions before each test; @After drains outstanding calls.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordator.qr.qrbox.oversea.qr_box_os.activity.MainMenuActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.RegisterFormShopActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.RegisterShopActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.SearchShopActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.TermAndConditionActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Company;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import qrstub.StubServer;

/** Shop sign-up from the login screen: find a shop, join it, or create one. */
@RunWith(RobolectricTestRunner.class)
public class ShopSignUpTest {
    /**
     * The launcher screen from openLogin; sign-up results end here, and on success it starts the
     * main menu.
     */
    private Activity login;
    /**
     * The search screen started from login by openSearch; the join and register screens return
     * their results to it.
     */
    private Activity search;

    @Before
    public void setUp() {
        TestHelper.startServer();
        // Location, phone-state, storage and camera permissions are granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void finishCalls() throws Exception {
        TestHelper.finishCalls();
    }

    @Test
    public void searchListsNearestShopsFiltersAfterASecondAndOpensTheForms() throws Exception {
        openLogin();
        // A fix is injected, and the main looper idled so it is delivered before the search opens;
        // the list then starts with the shop asserted first.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(18.796);
        fix.setLongitude(98.968);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        openSearch();
        RecyclerView list = search.findViewById(R.id.recyclerView);
        TestHelper.waitFor(() -> list.getAdapter().getItemCount() >= 4);
        assertEquals("Chiang Mai Agro Shop", text(row(list, 0), R.id.companyNameTextView));

        ((TextView) search.findViewById(R.id.searchEditText)).setText("Sukhumvit");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(list.getAdapter().getItemCount() >= 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestHelper.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("12 Sukhumvit Rd, Bangkok", text(row(list, 0), R.id.addressTextView));

        // Tapping a row starts the join form with the tapped Company as a parcelable extra, here
        // id 101.
        row(list, 0).performClick();
        Intent form = shadowOf(search).getNextStartedActivity();
        assertEquals(RegisterFormShopActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(Integer.valueOf(101), ((Company) form.getParcelableExtra("extra-company")).getCompanyID());
        search.findViewById(R.id.createStoreButton).performClick();
        assertEquals(RegisterShopActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void joiningAShopWithoutAccountLogsInWithTheNewAccount() throws Exception {
        // This shop has no account yet, so the form asks for email and password.
        Activity form = openForm("Chiang Mai Agro Shop");
        assertEquals("8 Nimman Rd, Chiang Mai", text(form.getWindow().getDecorView(), R.id.addressTextView));
        setText(form, R.id.emailEditText, "agro.shop@example.com");
        setText(form, R.id.passwordEditText, "5678");
        setText(form, R.id.rePasswordEditText, "5678");
        form.findViewById(R.id.joinCampaignButton).performClick();
        // The done dialog shows the new credentials, and the server's account is tied to the
        // shop's company 102 with type TRD.
        Dialog done = dialogShowing("Username: agro.shop@example.com\nPassword: 5678");
        JsonObject account = account("agro.shop@example.com");
        assertEquals(102, account.get("CompanyID").getAsInt());
        assertEquals("TRD", account.get("AccountType").getAsString());

        // Confirming ends the sign-up, and the result carried up makes login sign the new user in.
        accept(done);
        loggedInAs(form, "agro.shop@example.com");
    }

    @Test
    public void shopWithAccountShowsItAndForgotPasswordToastsTheAnswer() throws Exception {
        // A shop that already has an account shows its username instead of the sign-up fields.
        Activity form = openForm("Siam Farm Supply");
        TestHelper.waitFor(() -> form.findViewById(R.id.existingAccountLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.findViewById(R.id.noAccountLayout).getVisibility());
        assertEquals("shopuser", text(form.getWindow().getDecorView(), R.id.existingUserTextView));

        // Forgot password toasts the server's answer and closes the form; handing that result to
        // search closes search too, as cancelled.
        form.findViewById(R.id.forgotPasswordView).performClick();
        TestHelper.waitFor(form::isFinishing);
        assertEquals("The password of shopuser has been sent by SMS", ShadowToast.getTextOfLatestToast());
        returnResult(form, search);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
    }

    @Test
    public void joinFormShowsTheFirstFailedCheckAndSendsNothing() throws Exception {
        Activity form = openForm("Taipei Green Garden");
        // Each row fixes the previous failure and exposes the next check. An empty form asks for
        // the email, and "garden" has the wrong format. A 3-character password fails the length
        // message that 4 characters pass, after which the empty repeat is reported. A mismatched
        // repeat is last.
        Object[][] steps = {
                {R.id.joinCampaignButton, "", R.string.please_fill_email},
                {R.id.emailEditText, "garden", R.string.worng_email_format},
                {R.id.emailEditText, "garden@example.com", R.string.please_fill_password},
                {R.id.passwordEditText, "abc", R.string.register_txtPassword_text},
                {R.id.passwordEditText, "abcd", R.string.register_txtRePassword_text},
                {R.id.rePasswordEditText, "abce", R.string.register_password_not_match}};
        clickThrough(form, R.id.joinCampaignButton, steps);
        // No dialog appeared and no account was created.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(account("garden@example.com"));
    }

    @Test
    public void thaiShopAcceptsTermsRegistersWithTelephoneAndLogsIn() throws Exception {
        Activity reg = openRegister();
        // Thailand switches to the channel radio buttons and a telephone username.
        select(reg, R.id.countrySpinner, "Thailand");
        assertEquals(View.VISIBLE, reg.findViewById(R.id.thaiChannelLayout).getVisibility());
        assertEquals(View.GONE, reg.findViewById(R.id.channelSpinner).getVisibility());
        assertEquals(View.VISIBLE, reg.findViewById(R.id.telephoneUserView).getVisibility());
        assertEquals(View.GONE, reg.findViewById(R.id.emailUserView).getVisibility());
        select(reg, R.id.citySpinner, "Chiang Mai");
        ((CompoundButton) reg.findViewById(R.id.radNDACC)).setChecked(true);
        fill(reg, "Bang Na Farm", "0899990001", "bangna@example.com");
        // A valid Thai form goes to the terms screen first.
        reg.findViewById(R.id.registerButton).performClick();

        TestHelper.waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
        Activity terms = start(reg, TermAndConditionActivity.class);
        View agree = terms.findViewById(R.id.registerButton);
        assertFalse(agree.isEnabled());
        ((CompoundButton) terms.findViewById(R.id.conditionCheckbox)).setChecked(true);
        agree.performClick();
        // The terms result goes back to the register screen, which then creates the account with
        // the telephone as username.
        returnResult(terms, reg);

        Dialog done = dialogShowing("Username: 0899990001\nPassword: pass1");
        JsonObject account = account("0899990001");
        assertEquals("TRD", account.get("AccountType").getAsString());
        // The checked radio button and the chosen city are stored as CHANNEL and STATE.
        assertEquals("nDACC", account.get("CHANNEL").getAsString());
        assertEquals("Chiang Mai", account.get("STATE").getAsString());
        assertEquals("Bang Na Farm", account.get("SHOPNAME").getAsString());
        accept(done);
        loggedInAs(reg, "0899990001");
    }

    @Test
    public void otherCountryNeedsAChannelRegistersByEmailAndRefusesATakenName() throws Exception {
        Activity reg = openRegister();
        // Other countries use the channel spinner and an email username.
        select(reg, R.id.countrySpinner, "Cambodia");
        assertEquals(View.GONE, reg.findViewById(R.id.thaiChannelLayout).getVisibility());
        assertEquals(View.VISIBLE, reg.findViewById(R.id.emailUserView).getVisibility());
        fill(reg, "Mekong Seeds", "012999888", "mekong.seeds@example.com");
        // Channels for the chosen country load after selection, so the test waits for them before
        // registering.
        TestHelper.waitFor(() -> ((Spinner) reg.findViewById(R.id.channelSpinner)).getCount() > 1);
        reg.findViewById(R.id.registerButton).performClick();
        assertEquals(reg.getString(R.string.please_select_channel), ShadowToast.getTextOfLatestToast());

        select(reg, R.id.channelSpinner, "Retailer");
        reg.findViewById(R.id.registerButton).performClick();
        accept(dialogShowing("Username: mekong.seeds@example.com\nPassword: pass1"));
        JsonObject account = account("mekong.seeds@example.com");
        // The channel is stored by name, and the result intent hands the username back for login.
        assertEquals("Retailer", account.get("CHANNEL_NAME").getAsString());
        assertEquals("85", account.get("COUNTRY_ID").getAsString());
        assertEquals("mekong.seeds@example.com", shadowOf(reg).getResultIntent().getStringExtra("USERNAME"));

        // A fresh register screen, built from the same intent and loaded, tries the same email,
        // which is the username here; the server refuses it, so the error dialog shows and the
        // screen stays open.
        Activity again = loaded(Robolectric.buildActivity(RegisterShopActivity.class, reg.getIntent()).setup().get());
        select(again, R.id.countrySpinner, "Cambodia");
        fill(again, "Mekong Seeds 2", "012999777", "mekong.seeds@example.com");
        TestHelper.waitFor(() -> ((Spinner) again.findViewById(R.id.channelSpinner)).getCount() > 1);
        select(again, R.id.channelSpinner, "Dealer");
        again.findViewById(R.id.registerButton).performClick();
        dialogShowing(again.getString(R.string.register_text_error_head));
        assertFalse(again.isFinishing());
    }

    @Test
    public void registerFormShowsTheFirstFailedCheckAndSendsNothing() throws Exception {
        Activity reg = openRegister();
        // With no country the country check fails first; with Thailand but no shop type, a fixed
        // Thai message is toasted.
        reg.findViewById(R.id.registerButton).performClick();
        assertEquals(reg.getString(R.string.please_select_country), ShadowToast.getTextOfLatestToast());
        select(reg, R.id.countrySpinner, "Thailand");
        reg.findViewById(R.id.registerButton).performClick();
        assertEquals("กรุณาเลือกประเภทร้านของคุณ", ShadowToast.getTextOfLatestToast());
        ((CompoundButton) reg.findViewById(R.id.radNDASS)).setChecked(true);
        // From here each row fixes the previous failure. "anan" fails the email check. A
        // 13-character password fails the length check that "abcd" passes, after which the empty
        // repeat and then the mismatch are reported.
        Object[][] steps = {
                {R.id.registerButton, "", R.string.please_fill_shop_name},
                {R.id.shopNameTextView, "Shop", R.string.please_fill_first_name},
                {R.id.firstNameTextView, "Anan", R.string.please_fill_last_name},
                {R.id.lastNameTextView, "Dee", R.string.please_fill_phone_number},
                {R.id.telephoneTextView, "0811111111", R.string.please_fill_email},
                {R.id.emailTextView, "anan", R.string.edit_email_wrong},
                {R.id.emailTextView, "anan@example.com", R.string.please_fill_password},
                {R.id.passwordTextView, "abcdefghijklm", R.string.register_txtPassword_text},
                {R.id.passwordTextView, "abcd", R.string.register_txtRePassword_text},
                {R.id.rePasswordTextView, "abce", R.string.register_password_not_match}};
        clickThrough(reg, R.id.registerButton, steps);
        // No terms screen was started and no dialog shown.
        assertNull(shadowOf(reg).peekNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void lostConnectionLeavesTheListsEmptyAndRegistersNothing() throws Exception {
        Activity reg = openRegister();
        StubServer.setReachable(false);
        try {
            select(reg, R.id.countrySpinner, "Cambodia"); // its channels can't be had
            TestHelper.finishCalls();
            reg.findViewById(R.id.registerButton).performClick();
            // Channels never arrived, so register stops at the channel check.
            assertEquals(reg.getString(R.string.please_select_channel), ShadowToast.getTextOfLatestToast());
            // a new register screen gets neither countries nor states
            Activity again = Robolectric.buildActivity(RegisterShopActivity.class, reg.getIntent()).setup().get();
            // Lets the failing fetches of the new screen end before its spinner is counted.
            TestHelper.finishTasks();
            // A single entry means no countries came from the server.
            assertEquals(1, ((Spinner) again.findViewById(R.id.countrySpinner)).getCount());
        } finally {
            StubServer.setReachable(true);
        }
    }

    // ---- the way through the app ----

    private void openLogin() throws Exception {
        // Finds the launcher activity by querying the package manager for MAIN/LAUNCHER within the
        // app's package, then builds the first match with that intent, so the login class is never
        // named here.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        main.setClassName(RuntimeEnvironment.getApplication(), name);
        login = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
    }

    private void openSearch() {
        login.findViewById(R.id.btn_sign_up_shop).performClick();
        // Consumes the sign-up button's intent to build the search screen.
        search = start(login, SearchShopActivity.class);
    }

    /**
     * Waits for the shop list, then walks the rows until the name matches. The loop has no bound,
     * so the shop must be among the laid-out rows.
     */
    private Activity openForm(String shop) throws Exception {
        openLogin();
        openSearch();
        RecyclerView list = search.findViewById(R.id.recyclerView);
        TestHelper.waitFor(() -> list.getAdapter().getItemCount() >= 4);
        for (int i = 0; ; i++) {
            if (shop.equals(text(row(list, i), R.id.companyNameTextView))) {
                row(list, i).performClick();
                return start(search, RegisterFormShopActivity.class);
            }
        }
    }

    private Activity openRegister() throws Exception {
        openLogin();
        openSearch();
        // Reaches the register screen through the create button, then waits for its lists.
        search.findViewById(R.id.createStoreButton).performClick();
        return loaded(start(search, RegisterShopActivity.class));
    }

    /** Waits for the countries and the states the register screen fetches at its start. */
    private static Activity loaded(Activity reg) throws Exception {
        // More than one entry means the server's countries arrived on top of the spinner's initial
        // entry.
        TestHelper.waitFor(() -> ((Spinner) reg.findViewById(R.id.countrySpinner)).getCount() > 1);
        // the states come from a second SOAP task on the same serial executor: let it finish
        TestHelper.finishTasks();
        return reg;
    }

    /** Starts the activity that {@code from} asked for last, with the intent it built. */
    private static <T extends Activity> T start(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so each started screen is
        // taken once; the class check fails the test if another screen was asked for.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands a finished screen's result to the screen that started it, as the system does. */
    private static void returnResult(Activity child, Activity parent) {
        // Only a finishing child has a result to hand back.
        assertTrue(child.isFinishing());
        // receiveResult calls the parent's onActivityResult with the child's code and data; idling
        // runs whatever that posts.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Passes the sign-up result back through the search screen to the login screen, which logs in. */
    private void loggedInAs(Activity signUp, String username) throws Exception {
        returnResult(signUp, search);
        returnResult(search, login);
        // Login starts the main menu once its login call answers, and QRBox then holds the new
        // user.
        TestHelper.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainMenuActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(username, QRBox.getInstance().getUser().getUSERNAME());
    }

    // ---- what the user does and sees ----

    private static void fill(Activity reg, String shop, String telephone, String email) {
        // Fills every register field with valid values; the password pass1 is entered twice, which
        // the done dialogs later show.
        setText(reg, R.id.shopNameTextView, shop);
        setText(reg, R.id.firstNameTextView, "Anan");
        setText(reg, R.id.lastNameTextView, "Dee");
        setText(reg, R.id.telephoneTextView, telephone);
        setText(reg, R.id.emailTextView, email);
        setText(reg, R.id.passwordTextView, "pass1");
        setText(reg, R.id.rePasswordTextView, "pass1");
    }

    /** Each step types into a field (or nothing), taps the button and expects a toast. */
    private static void clickThrough(Activity activity, int button, Object[][] steps) {
        for (Object[] step : steps) {
            // Typing is skipped when the step names the button itself, so the first step can click
            // an untouched form.
            if ((int) step[0] != button) {
                setText(activity, (int) step[0], (String) step[1]);
            }
            activity.findViewById(button).performClick();
            // Consecutive steps expect different messages, so a stale toast from the previous step
            // cannot pass.
            assertEquals(activity.getString((int) step[2]), ShadowToast.getTextOfLatestToast());
        }
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void select(Activity activity, int id, String item) {
        Spinner spinner = activity.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are matched by String.valueOf, so spinners of model objects match by their
            // toString.
            if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                // Idling 100 ms lets the selection listener run, which can reload dependent lists.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                assertEquals(item, String.valueOf(spinner.getSelectedItem()));
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    private static View row(RecyclerView list, int i) {
        // A RecyclerView creates child views only after measure and layout; a fixed 480 by 4000
        // pixel size creates children for as many rows as fit. getChildAt returns null past the
        // last one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(i);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Dialog dialogShowing(String text) throws Exception {
        // Waits for a showing dialog whose collected text contains the expected string.
        TestHelper.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String texts(View view) {
        // Collects each TextView's text in view order, each followed by a newline. A message split
        // over two consecutive TextViews, such as "Username: x" and "Password: y", still matches
        // "Username: x\nPassword: y".
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static void accept(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JsonObject account(String username) {
        // Linear search of the server's accounts by USERNAME. It returns null when none matches,
        // which assertNull uses to prove nothing was created.
        for (JsonObject a : StubServer.accounts().values()) {
            if (a.get("USERNAME").getAsString().equals(username)) {
                return a;
            }
        }
        return null;
    }
}
