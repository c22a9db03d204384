/*
 * Drives the app's profile and settings screens under Robolectric against a shared stub server,
 * starting each flow from a real login so the app singleton holds a user. Each test moves between
 * screens by clicking views and dialog buttons. Robolectric only records started activities, so
 * the test builds the next screen from the recorded intent and hands results back by hand. Server
 * replies arrive asynchronously and are awaited with TestHelper.waitFor on a visible effect, such
 * as an activity finishing or a dialog title. Accounts are snapshotted before each test and put
 * back after it, so password changes, edits and withdrawals do not reach other test classes.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.EditProfileActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.EditProfileListActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.LoginActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.MainMenuActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.MyBookingActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.OtherMenuActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.SettingActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.UpdatePasswordActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import qrstub.StubServer;

/** Profile, password, language, logout and withdrawal, from the login screen on. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {
    /**
     * Account id to a deep copy of that account, taken before the test. The LinkedHashMap keeps
     * the stub's iteration order.
     */
    private final Map<String, JsonObject> before = new LinkedHashMap<>();

    @Before
    public void setUp() {
        TestHelper.startServer();
        // Deep copies are needed because tests change the stored JsonObjects in place. For
        // example, a profile save rewrites REG_TYPE on account 1001, and a plain reference would
        // follow that edit.
        StubServer.accounts().forEach((id, a) -> before.put(id, a.deepCopy()));
    }

    /** Other test classes share the server: its accounts go back to what they were. */
    @After
    public void restoreAccounts() throws Exception {
        // Settles outstanding calls first, so the restore below comes after whatever they do to
        // the accounts.
        TestHelper.finishCalls();
        // Each copy is put back under its id. This also re-adds accounts a test removed, such as
        // the withdrawn 1003 or the 1001 deleted to provoke a save error.
        before.forEach(StubServer.accounts()::put);
    }

    // ---- OtherMenuActivity (main menu's settings item) ----

    @Test
    public void othersOpenBookingsAndChangeTheLanguage() throws Exception {
        MainMenuActivity main = login("enduser", "1234").get();
        OtherMenuActivity others = openOthers(main);
        others.findViewById(R.id.myBookingView).performClick();
        // Robolectric records the started intent instead of launching it, so only the target class
        // name is checked.
        assertEquals(MyBookingActivity.class.getName(), shadowOf(others).getNextStartedActivity().getComponent().getClassName());

        others.findViewById(R.id.languegeView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // 한국어
        // Item 1 switches the app-wide locale to Korean.
        assertEquals("ko", QRBox.getInstance().getLocale().getLanguage());
        assertTrue(others.isFinishing());
        // The language choice finishes the others screen with a result. That result is fed to the
        // main menu, which opened the screen for a result.
        shadowOf(main).receiveResult(others.getIntent(), shadowOf(others).getResultCode(), null);
        assertTrue(main.isFinishing());
        // The main menu finishes and restarts itself. Building the restarted menu checks that its
        // resources now use Korean.
        MainMenuActivity again = Robolectric.buildActivity(MainMenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("ko", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void othersLogOutLeavesTheSubscribedTopics() throws Exception {
        for (String user : new String[]{"enduser", "shopuser"}) {
            ActivityController<MainMenuActivity> main = login(user, "1234");
            // Login subscribes the user to push topics: 4 for shopuser and 2 for enduser.
            assertEquals(user.equals("shopuser") ? 4 : 2, FirebaseMessaging.getInstance().getTopics().size());
            OtherMenuActivity others = openOthers(main.get());
            others.findViewById(R.id.logoutButton).performClick();
            // Logout asks first through a MaterialDialog.
            confirm();
            assertTrue(FirebaseMessaging.getInstance().getTopics().isEmpty());
            assertNull(QRBox.getInstance().getUser());
            assertTrue(others.isFinishing());
            // After logout, the menu notices the missing user only on resume and then starts
            // LoginActivity.
            main.pause().resume();
            assertEquals(LoginActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // ---- SettingActivity (nothing starts it: started directly) ----

    @Test
    public void settingsShowTheVersionAndSaveTheLanguage() throws Exception {
        login("enduser", "1234");
        // French is set first so the spinner must open on it.
        QRBox.getInstance().setLocale(new Locale("fr", ""));
        SettingActivity setting = start(SettingActivity.class);
        TextView version = setting.findViewById(R.id.versionView);
        assertEquals("Version 1.0 (build 1)", version.getText().toString());
        Spinner languages = setting.findViewById(R.id.sp_language);
        assertEquals("Français (French)", languages.getSelectedItem().toString());
        // Position 3 is expected to save as simplified Chinese.
        languages.setSelection(3);
        ((ViewGroup) version.getParent()).getChildAt(2).performClick(); // Save
        confirm();
        assertEquals(Locale.SIMPLIFIED_CHINESE, QRBox.getInstance().getLocale());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        assertTrue(setting.isFinishing());
    }

    @Test
    public void settingsLogOut() throws Exception {
        login("enduser", "1234");
        SettingActivity setting = start(SettingActivity.class);
        // enduser gets no withdraw button; only khuser's account shows it.
        assertEquals(View.GONE, setting.findViewById(R.id.withDrawButton).getVisibility());
        setting.findViewById(R.id.btnLogout).performClick();
        confirm();
        assertNull(QRBox.getInstance().getUser());
        // The user is cleared at once, but the screen finishes later, after the server answers.
        TestHelper.waitFor(setting::isFinishing);
        assertTrue(FirebaseMessaging.getInstance().getTopics().isEmpty());
    }

    @Test
    public void settingsWithdrawACambodianAccount() throws Exception {
        login("khuser", "1234");
        SettingActivity setting = start(SettingActivity.class);
        assertEquals(View.VISIBLE, setting.findViewById(R.id.withDrawButton).getVisibility());
        setting.findViewById(R.id.withDrawButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHelper.waitFor(setting::isFinishing);
        assertEquals(setting.getString(R.string.withdraw_success), ShadowToast.getTextOfLatestToast());
        // khuser's account 1003 is deleted from the stub. restoreAccounts puts it back.
        assertFalse(StubServer.accounts().containsKey("1003"));
        assertNull(QRBox.getInstance().getUser());
        assertTrue(FirebaseMessaging.getInstance().getTopics().isEmpty());
    }

    // ---- EditProfileActivity (nothing starts it: started directly) ----

    @Test
    public void profileShowsTheLoginProfileAndEachRowEditsItsField() throws Exception {
        EditProfileActivity edit = openProfile("enduser");
        assertEquals("Jaidee", text(edit, R.id.txt_lastname));
        assertEquals("0812345678", text(edit, R.id.txt_mobile));
        // Each row lists the layout to tap, the request code its editor's intent action must
        // equal, and the text view showing the result. A 0 marks rows whose editor is only opened,
        // not filled.
        int[][] rows = {{R.id.layout_firstname, 1111, R.id.txt_firstname}, {R.id.layout_lastname, 1112, R.id.txt_lastname},
                {R.id.layout_shopname, 1113, R.id.txt_shopname}, {R.id.layout_reg_info, 1114, 0},
                {R.id.layout_email, 1115, R.id.txt_email}, {R.id.layout_mobile_tel, 1116, R.id.txt_mobile},
                {R.id.layout_postcode, 1117, R.id.txt_postcode}, {R.id.layout_address, 1119, R.id.txt_address},
                {R.id.layout_payment_info, 1120, 0}};
        // Parallel to rows. The empty strings belong to the skipped registration and payment rows.
        String[] values = {"Somsak", "Dee", "Somchai Farm", "", "somchai@example.com", "0899999999", "10200", "9 Silom", ""};
        for (int i = 0; i < rows.length; i++) {
            EditProfileListActivity list = open(edit, rows[i][0]);
            assertEquals(String.valueOf(rows[i][1]), list.getIntent().getAction());
            if (rows[i][2] == 0) continue;
            ((EditText) list.findViewById(R.id.edittext_ref1)).setText(values[i]);
            handBack(edit, list);
            // startsWith, because a row may show more than the typed value: the address row
            // appends place names and the postcode.
            assertTrue(text(edit, rows[i][2]).startsWith(values[i]));
        }
        // The typed address, the stored place names and the postcode 10200 entered earlier, joined
        // on one line.
        assertEquals("9 Silom  Bangkok Bangkok 10200", text(edit, R.id.txt_address));
    }

    @Test
    public void profilePhotoIsTakenByTheCameraApp() throws Exception {
        EditProfileActivity edit = openProfile("enduser");
        edit.findViewById(R.id.img_profile).performClick();
        // Tapping the photo asks a camera app for a result with the image-capture action.
        ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // Camera apps return their thumbnail as the "data" extra, so a 160x120 bitmap stands in
        // for one.
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        // Exactly one jpg is expected in the app's folder on external storage.
        File[] photos = new File(Environment.getExternalStorageDirectory(), "Double A QR").listFiles((d, n) -> n.endsWith(".jpg"));
        assertEquals(1, photos.length);
        // The 160-wide thumbnail is stored 400 pixels wide, so it is scaled before saving.
        assertEquals(400, BitmapFactory.decodeFile(photos[0].getPath()).getWidth());
    }

    @Test
    public void profileSaveSendsRegistrationAndPayment() throws Exception {
        EditProfileActivity edit = openProfile("enduser");
        EditProfileListActivity reg = open(edit, R.id.layout_reg_info);
        // Identity position 1 is saved as REG_TYPE TAX, with the number typed into ref2.
        select(reg, R.id.sp_identity, 1);
        ((EditText) reg.findViewById(R.id.edittext_ref2)).setText("0105551234567");
        handBack(edit, reg);
        EditProfileListActivity pay = open(edit, R.id.layout_payment_info);
        select(pay, R.id.sp_payment_method, 1); // LINE: the stored LINE payment comes back
        assertEquals("somchai.line", text(pay, R.id.edittext_ref3));
        ((EditText) pay.findViewById(R.id.edittext_ref2)).setText("somchai");
        handBack(edit, pay);
        // Saving the profile goes through a confirmation dialog.
        save(edit);
        TestHelper.waitFor(edit::isFinishing);
        assertEquals(edit.getString(R.string.edit_success), ShadowToast.getTextOfLatestToast());
        // Account 1001 is enduser's. The mobile number is the stored one, since only registration
        // and payment changed.
        JsonObject account = StubServer.accounts().get("1001");
        assertEquals("TAX/0105551234567/0812345678", account.get("REG_TYPE").getAsString() + "/"
                + account.get("REG_ID").getAsString() + "/" + account.get("MOBILE_NO").getAsString());
        // The profile is reopened so the payment list comes from the server's answer, not from the
        // editor's result.
        String payments = open(openProfileAgain(), R.id.layout_payment_info).getIntent().getStringExtra("mValue");
        // The message shows the whole payment list when the entry is missing.
        assertTrue(payments, payments.contains("DocType:'LIN', RefNumber:'somchai.line', BankID:'', BankAccountName:'somchai', DocPath:'', SetToPay:'Y'"));
    }

    @Test
    public void profileSaveShowsTheRefusals() throws Exception {
        EditProfileActivity edit = openProfile("enduser");
        EditProfileListActivity email = open(edit, R.id.layout_email);
        ((EditText) email.findViewById(R.id.edittext_ref1)).setText("shop@example.com"); // shopuser's
        handBack(edit, email);
        save(edit);
        // The server refuses an email held by another account, and the profile shows the duplicate
        // dialog.
        TestHelper.waitFor(() -> titleOfLatestDialog().equals(edit.getString(R.string.edit_accout_dupplicate_head)));
        StubServer.accounts().remove("1001"); // withdrawn meanwhile
        save(edit);
        // With the account gone, the next save gets the general error dialog, and the profile
        // stays open.
        TestHelper.waitFor(() -> titleOfLatestDialog().equals(edit.getString(R.string.edit_error)));
        assertFalse(edit.isFinishing());
    }

    // ---- EditProfileListActivity (opened by the profile rows) ----

    @Test
    public void editorsCheckEmailMobileAndRegistration() throws Exception {
        EditProfileActivity edit = openProfile("enduser");
        EditProfileListActivity email = open(edit, R.id.layout_email);
        EditText ref1 = email.findViewById(R.id.edittext_ref1);
        // A lone space counts as empty. An address ending at @ fails the format check.
        for (String[] c : new String[][]{{" ", edit.getString(R.string.edit_require)}, {"somchai@", edit.getString(R.string.edit_email_wrong)}}) {
            ref1.setText(c[0]);
            saveEditor(email);
            // getError is a CharSequence. String.valueOf turns a missing error into "null", so the
            // assert fails instead of throwing.
            assertEquals(c[1], String.valueOf(ref1.getError()));
        }
        EditProfileListActivity mobile = open(edit, R.id.layout_mobile_tel);
        ((EditText) mobile.findViewById(R.id.edittext_ref1)).setText("");
        // An empty mobile number is refused.
        saveEditor(mobile);
        EditProfileListActivity reg = open(edit, R.id.layout_reg_info);
        // The second field is hidden until an identity type is picked.
        assertEquals(View.GONE, reg.findViewById(R.id.layout_ref2).getVisibility());
        select(reg, R.id.sp_identity, 2);
        // Position 2 relabels the second field for a personal id. Saving with it empty is refused.
        assertEquals(edit.getString(R.string.edit_text_pid_head), text(reg, R.id.txt_ref2));
        saveEditor(reg);
        // None of the three editors finished, so every save above was refused.
        for (Activity a : new Activity[]{email, mobile, reg}) assertFalse(a.isFinishing());
    }

    @Test
    public void paymentEditorOpensOnTheStoredBankAndNeedsTheFieldsOfItsMethod() throws Exception {
        EditProfileListActivity pay = open(openProfile("shopuser"), R.id.layout_payment_info);
        Spinner banks = pay.findViewById(R.id.sp_banktransfer);
        assertEquals("Bank transfer", ((Spinner) pay.findViewById(R.id.sp_payment_method)).getSelectedItem());
        assertEquals("ธนาคารกรุงเทพ", banks.getSelectedItem()); // the server's BankID 1
        // ref3 holds the account name and ref4 the account number.
        assertEquals("Siam Farm Supply 123-4-56789-0", text(pay, R.id.edittext_ref3) + " " + text(pay, R.id.edittext_ref4));
        select(pay, R.id.sp_payment_method, 0);
        saveEditor(pay); // no method chosen
        select(pay, R.id.sp_payment_method, 2); // TrueMoney needs its number
        // TrueMoney with no number is refused like the empty method.
        saveEditor(pay);
        select(pay, R.id.sp_payment_method, 9); // the stored bank account comes back
        assertEquals("Siam Farm Supply", text(pay, R.id.edittext_ref3));
        for (int i = 0; i < banks.getCount(); i++) {
            // The bank is picked by its label, not by a fixed position.
            if (banks.getItemAtPosition(i).equals("ธนาคารกสิกรไทย")) select(pay, R.id.sp_banktransfer, i);
        }
        ((EditText) pay.findViewById(R.id.edittext_ref4)).setText("");
        // An empty account number is refused, so the editor stays open.
        saveEditor(pay);
        assertFalse(pay.isFinishing());
        ((EditText) pay.findViewById(R.id.edittext_ref4)).setText("987-6-54321-0");
        saveEditor(pay);
        // With a number filled in, the save passes and the editor finishes with its result.
        assertTrue(pay.isFinishing());
        // The result string carries the new number and the new bank's id 2, and keeps the stored
        // account name.
        assertEquals("{APPID:'3', DocumentID:'0', DocType:'BAC', RefNumber:'987-6-54321-0', BankID:'2', BankAccountName:'Siam Farm Supply', DocPath:'', SetToPay:'Y'}",
                shadowOf(pay).getResultIntent().getStringExtra("mResult1"));
    }

    // ---- UpdatePasswordActivity (the profile's password row) ----

    @Test
    public void passwordIsCheckedChangedAndTakenByTheNextLogin() throws Exception {
        EditProfileActivity edit = openProfile("enduser");
        edit.findViewById(R.id.layout_password).performClick();
        UpdatePasswordActivity change = Robolectric.buildActivity(UpdatePasswordActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        EditText password = change.findViewById(R.id.txt_password), again = change.findViewById(R.id.txt_password_re);
        // The confirm button is found by position among the password fields' siblings.
        View confirm = ((ViewGroup) password.getParent()).getChildAt(4);
        // Services started before this screen are cleared, so the check in the loop only sees
        // those started by its clicks.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Each case gives the password, its repeat and the error expected on the first field. The
        // too-short case sets no error on that field but is still refused.
        String[][] refused = {{"", "", "This field is required"}, {"123", "123", null}, {"abcd", "abce", "Passwords do not match."}};
        for (String[] c : refused) {
            password.setText(c[0]);
            again.setText(c[1]);
            confirm.performClick();
            assertEquals(c[2], password.getError() == null ? null : password.getError().toString());
            assertNull(shadowOf(change).getNextStartedService()); // no change_password log: nothing sent
        }
        password.setText("abcd");
        again.setText("abcd");
        confirm.performClick();
        // A matching pair is sent, and the screen finishes once the server accepts it.
        TestHelper.waitFor(change::isFinishing);
        assertEquals(change.getString(R.string.edit_password_success), ShadowToast.getTextOfLatestToast());

        QRBox.getInstance().logout();
        LoginActivity old = loginScreen("enduser", "1234");
        // The old password is now refused by the login screen.
        TestHelper.waitFor(() -> titleOfLatestDialog().equals(old.getString(R.string.login_popup_login_fail_head)));
        // login waits for the login screen to finish, so this passes only if the new password
        // works.
        login("enduser", "abcd");
    }

    // ---- helpers ----

    private static LoginActivity loginScreen(String username, String password) {
        // A launcher intent starts LoginActivity the way the app is opened.
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        ((EditText) login.findViewById(R.id.txt_UserName)).setText(username);
        ((EditText) login.findViewById(R.id.txt_Password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logs in at the app's start and opens the main menu it goes on to. */
    private static ActivityController<MainMenuActivity> login(String username, String password) throws Exception {
        LoginActivity login = loginScreen(username, password);
        // The login screen finishes only once the server accepts the credentials.
        TestHelper.waitFor(login::isFinishing);
        ActivityController<MainMenuActivity> main = Robolectric.buildActivity(MainMenuActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        // The menu's own user refresh has answered (it stores the shop locations next).
        TestHelper.waitFor(() -> QRBox.getInstance().getShopLocations() != null);
        return main;
    }

    private static OtherMenuActivity openOthers(MainMenuActivity main) {
        // The settings item is clicked on the action bar menu, and the screen it started for a
        // result is then built.
        shadowOf(main).clickMenuItem(R.id.action_setting);
        return Robolectric.buildActivity(OtherMenuActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    private static <T extends Activity> T start(Class<T> screen) {
        // Builds a screen from a plain explicit intent, for screens no shown flow starts.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static EditProfileActivity openProfile(String username) throws Exception {
        login(username, "1234");
        return openProfileAgain();
    }

    private static EditProfileActivity openProfileAgain() throws Exception {
        EditProfileActivity edit = start(EditProfileActivity.class);
        // The first name is filled only after the profile load has answered.
        TestHelper.waitFor(() -> text(edit, R.id.txt_firstname).length() > 0);
        return edit;
    }

    /** Taps a profile row and opens the editor it asked for. */
    private static EditProfileListActivity open(EditProfileActivity edit, int row) throws Exception {
        edit.findViewById(row).performClick();
        ShadowActivity.IntentForResult next = shadowOf(edit).peekNextStartedActivityForResult();
        // The row's editor is started with its request code also written as the intent action.
        assertEquals(Integer.parseInt(next.intent.getAction()), next.requestCode);
        EditProfileListActivity list = Robolectric.buildActivity(EditProfileListActivity.class, next.intent).setup().get();
        // The payment editor first loads the server's banks behind its waiting dialog.
        TestHelper.waitFor(() -> !titleOfLatestDialog().equals(list.getString(R.string.txt_dialog_waiting_head)));
        return list;
    }

    /** Saves an editor and hands its result to the profile. */
    private static void handBack(EditProfileActivity edit, EditProfileListActivity list) {
        saveEditor(list);
        // A refused save would leave the editor open. The hand-back assumes the save passed.
        assertTrue(list.isFinishing());
        // The editor's own intent and its result reach the profile as if it had returned normally.
        shadowOf(edit).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private static void saveEditor(EditProfileListActivity list) {
        // The editor's save button sits in the custom view of its support action bar.
        list.getSupportActionBar().getCustomView().findViewById(R.id.btnSaveEdit).performClick();
    }

    private static void save(EditProfileActivity edit) {
        edit.getSupportActionBar().getCustomView().findViewById(R.id.btnSaveEdit).performClick();
        confirm();
    }

    private static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // Running the main looper delivers the spinner's selection callback, so the form updates
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static String titleOfLatestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives an empty string unless a MaterialDialog is showing, so the waits keep polling
        // until the expected dialog appears.
        return d instanceof MaterialDialog && d.isShowing() ? ((MaterialDialog) d).getTitleView().getText().toString() : "";
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
