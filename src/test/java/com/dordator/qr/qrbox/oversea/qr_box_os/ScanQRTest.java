/*
 * Drives the scan screen under Robolectric, from a logged-in main menu's scan tile, and checks
 * what each decoded or typed code leads to: the toast, the on-screen counter, the scans StubServer
 * records, the realtime-database copy, the offline waiting list and the campaign dialog on
 * finishing. Each test opens its own menu with openMenu from MainMenuTest, then feeds text through
 * the reader view or the add-code dialog. Before each test, setUp starts the server and supplies
 * the permissions and location fix the scanner uses. After each test, outstanding calls are
 * drained.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os;

import static com.dordator.qr.qrbox.oversea.qr_box_os.MainMenuTest.openMenu;
import static com.dordator.qr.qrbox.oversea.qr_box_os.MainMenuTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.MainMenuActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.ScanQRActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.ScanQRFormActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.fragment.ScanQRFragment;
import com.dordator.qr.qrbox.oversea.qr_box_os.manager.DatabaseManagement;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_QR;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import qrstub.StubServer;

/** Scanning QR codes from the menu's scan tile; the camera hands codes to the reader view. */
@RunWith(RobolectricTestRunner.class)
public class ScanQRTest {
    /**
     * Prefix the scan screen accepts: tests append a code to it, while text from another host or
     * plain text is ignored, as cameraAnswersUsedCodesAndBadTypesAndIgnoresOtherText shows.
     */
    private static final String URL = "http://qr.vendor.example/index.aspx?id=";

    @Before
    public void setUp() {
        // Started first so the menu's login and the scanner's calls have a server to reach.
        TestHelper.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainMenuTest.SCAN_PERMISSIONS);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location is switched on and a GPS fix is injected; its latitude 13.75 is what the first
        // test expects on the scan the server records.
        shadowOf(locations).setLocationEnabled(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.75);
        fix.setLongitude(100.5);
        // The fix carries both the current wall-clock time and the elapsed-realtime stamp, so it
        // reads as fresh whichever clock its age is measured against.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
    }

    @After
    public void finishCalls() throws Exception {
        TestHelper.finishCalls();
    }

    /**
     * Taps the scan tile, then builds ScanQRActivity from the intent the menu started (via
     * MainMenuTest.started) and runs it through setup so its views exist.
     */
    private static ScanQRActivity scanner(MainMenuActivity menu) throws Exception {
        MainMenuTest.tile(menu, R.string.main_scan_qr).performClick();
        return Robolectric.buildActivity(ScanQRActivity.class, MainMenuTest.started(ScanQRActivity.class)).setup().get();
    }

    /**
     * Builds a 20-character code whose first character is the QR type: nanoTime modulo 10^16 is
     * zero-padded to 19 digits. For type '2' and a remainder of 4711 that is "2", fifteen zeros,
     * then 4711. Reading the clock makes successive codes differ, so a fresh code is not taken for
     * a used one.
     */
    private static String newCode(char type) {
        return type + String.format("%019d", System.nanoTime() % 10_000_000_000_000_000L);
    }

    /**
     * Hands the text to the reader view as if the camera had decoded it; the assertion fails the
     * test if the view does not take it.
     */
    private static void camera(Activity scan, String text) {
        assertTrue(((QRCodeReaderView) scan.findViewById(R.id.qrdecoderview)).decode(text));
    }

    /** Waits for the scanner's count-th toast and returns its text. */
    private static String toast(int count) throws Exception {
        TestHelper.waitFor(() -> ShadowToast.shownToastCount() >= count);
        // Asserting the exact count after waiting for at least that many makes an extra toast fail
        // the test as well.
        assertEquals(count, ShadowToast.shownToastCount());
        // The scanner's toasts use their own layout, so the message is read from the
        // textMessageView inside the toast's view.
        return text(ShadowToast.getLatestToast().getView(), R.id.textMessageView);
    }

    /**
     * True once the server has recorded a scan with exactly this code; used both to wait for a
     * send and to rule one out.
     */
    private static boolean atServer(String code) {
        return StubServer.scans().stream().anyMatch(s -> s.code.equals(code));
    }

    @Test
    public void cameraCodeIsRedeemedCountedAndCopiedToTheRealtimeDatabase() throws Exception {
        // First code: success toast, counter at 1 and made visible, submit button relabelled to
        // finish.
        ScanQRActivity scan = scanner(openMenu("enduser"));
        String code = newCode('2');
        camera(scan, URL + code);
        assertEquals(scan.getString(R.string.scan_text_qr_add_complete), toast(1));
        assertEquals("1", text(scan, R.id.txt_qr_counter));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.txt_qr_counter).getVisibility());
        assertEquals(scan.getString(R.string.finish_scan), text(scan, R.id.btnSubmit));
        // The recorded scan carries the logged-in end user's id and the injected latitude.
        StubServer.Scan atServer = StubServer.scans().stream().filter(s -> s.code.equals(code)).findFirst().get();
        assertEquals("1001", atServer.userId);
        assertEquals(13.75, atServer.lat, 1e-9);
        // The copy is filed under the local date as yyyy-MM-dd, so a code scanned today sits at
        // ObjectQR/1001/<today>/<code>.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(new Date());
        Object_QR copy = (Object_QR) FirebaseDatabase.getInstance().getReference("ObjectQR/1001/" + day + "/" + code).getValue();
        assertEquals("2", copy.QRTYPE);
        assertTrue(copy.SCANDATE, copy.SCANDATE.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        long written = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).parse(copy.SCANDATE).getTime();
        // Parsing with HH means an afternoon time written on a 12-hour clock would read twelve
        // hours early and fall outside the one-minute window.
        assertTrue(copy.SCANDATE, Math.abs(System.currentTimeMillis() - written) < 60000); // a 24-hour clock
        // The third code goes in before the second is answered; finishCalls lets both answers
        // land, and the counter must still reach 3 when answers overlap.
        String second = newCode('2'), third = newCode('3');
        camera(scan, URL + second);
        camera(scan, URL + third); // before the second one's answer
        TestHelper.waitFor(() -> atServer(second) && atServer(third));
        TestHelper.finishCalls();
        assertEquals("3", text(scan, R.id.txt_qr_counter));
    }

    @Test
    public void answerAfterLeavingTheScreenDoesNotCrash() throws Exception {
        // Building the screen by hand keeps the controller, so the activity can be torn down while
        // its first scan is still in flight.
        MainMenuTest.tile(openMenu("enduser"), R.string.main_scan_qr).performClick();
        ActivityController<ScanQRActivity> controller = Robolectric.buildActivity(ScanQRActivity.class, MainMenuTest.started(ScanQRActivity.class)).setup();
        String code = newCode('2');
        camera(controller.get(), URL + code);
        // The answer is delivered after the screen is destroyed; the test needs only that nothing
        // throws and that the scan still reached the server.
        controller.pause().stop().destroy();
        TestHelper.finishCalls();
        assertTrue(atServer(code));
        // A second screen checks the same for the finish button's work, which is still running
        // when that screen is destroyed.
        MainMenuTest.tile(openMenu("enduser"), R.string.main_scan_qr).performClick();
        controller = Robolectric.buildActivity(ScanQRActivity.class, MainMenuTest.started(ScanQRActivity.class)).setup();
        camera(controller.get(), URL + newCode('2'));
        toast(1);
        controller.get().findViewById(R.id.btnSubmit).performClick(); // the campaign check runs while leaving
        controller.pause().stop().destroy();
        TestHelper.finishCalls();
    }

    @Test
    public void cameraAnswersUsedCodesAndBadTypesAndIgnoresOtherText() throws Exception {
        ScanQRActivity scan = scanner(openMenu("enduser"));
        // Server scan count before, to prove none of the four texts below gets sent.
        int scans = StubServer.scans().size();
        camera(scan, URL + "20240115000000000001"); // seeded as scanned already
        assertEquals(scan.getString(R.string.scan_text_qr_add_duplicate), toast(1));
        // A code of type 5 is refused with the fail toast.
        camera(scan, URL + newCode('5'));
        assertEquals(scan.getString(R.string.scan_text_qr_add_fail), toast(2));
        // Another host and plain text give no toast at all: the count stays at 2 with the same
        // last message.
        camera(scan, "http://elsewhere.example/index.aspx?id=" + newCode('2'));
        camera(scan, "just some text");
        assertEquals(scan.getString(R.string.scan_text_qr_add_fail), toast(2));
        assertEquals(scans, StubServer.scans().size());
        // Nothing was counted, so the counter stays hidden.
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.txt_qr_counter).getVisibility());
    }

    /**
     * Opens the add-code dialog, types into edit_qr1 and presses the dialog's own button, which
     * reuses the btn_add_qr id of the screen's button.
     */
    private static void typeCode(Activity scan, String code) {
        scan.findViewById(R.id.btn_add_qr).performClick();
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_qr1)).setText(code);
        dialog.findViewById(R.id.btn_add_qr).performClick();
    }

    @Test
    public void manualCodeIsRedeemedAndRefusedCodesStayInTheDialog() throws Exception {
        ScanQRActivity scan = scanner(openMenu("enduser"));
        String code = newCode('3');
        typeCode(scan, code);
        assertEquals(scan.getString(R.string.scan_text_qr_add_complete), toast(1));
        assertEquals("1", text(scan, R.id.txt_qr_counter));
        assertTrue(atServer(code));
        String refused = newCode('5');
        // A refused typed code shows its message inside the latest dialog's tv_text rather than as
        // a toast, and is not sent.
        typeCode(scan, refused);
        assertEquals(scan.getString(R.string.scan_text_qr_add_fail), text(ShadowDialog.getLatestDialog(), R.id.tv_text));
        TestHelper.waitFor(() -> true);
        // Still one toast: the refusal added none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(atServer(refused));
    }

    /** The older scanner (ScanQRFragment) sends its stored codes in one batch. */
    @Test
    public void olderScannerKeepsTypedCodesAndCodesScannedWhileSending() throws Exception {
        // The older fragment is placed straight over the menu's content, with the shop user logged
        // in.
        MainMenuActivity menu = openMenu("shopuser");
        menu.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ScanQRFragment.newInstance()).commitNow();
        String typed = newCode('2'), scanned = newCode('3');
        typeCode(menu, typed);
        // The dialog reporting the stored code; back leaves it open and only its OK button closes
        // it.
        Dialog added = ShadowAlertDialog.getLatestAlertDialog();
        added.onBackPressed(); // the code is stored on OK
        assertTrue(added.isShowing());
        added.findViewById(R.id.OK).performClick();
        // First send: the typed code goes out as a batch, and a code from another host is scanned
        // while it is being sent.
        menu.findViewById(R.id.btnSendQR).performClick();
        camera(menu, "http://scan.example/index.aspx?id=" + scanned); // while the batch is sent
        // The scanned code must outlive that batch: the second send below still finds it and sends
        // it, leaving the counter at 0.
        TestHelper.waitFor(() -> atServer(typed) && !text(menu, R.id.txt_qr_counter).equals("2"));
        // Scans from the shop user carry company 101.
        assertEquals("101", StubServer.scans().stream().filter(s -> s.code.equals(typed)).findFirst().get().company);
        menu.findViewById(R.id.btnSendQR).performClick();
        TestHelper.waitFor(() -> atServer(scanned) && text(menu, R.id.txt_qr_counter).equals("0"));
        // Rows in the local store for user 1002 that match either code must hold a 24-hour time
        // within a minute of now; other rows are skipped.
        for (Object_QR row : new DatabaseManagement().GetQR("1002")) {
            if (!row.QRCODE.equals(typed) && !row.QRCODE.equals(scanned)) continue;
            long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).parse(row.SCANDATE).getTime();
            assertTrue(row.SCANDATE, row.SCANDATE.matches(".* \\d\\d:\\d\\d:\\d\\d") && Math.abs(System.currentTimeMillis() - at) < 60000);
        }
    }

    @Test
    public void offlineScanIsCountedAndQueued() throws Exception {
        ScanQRActivity scan = scanner(openMenu("enduser"));
        ConnectivityManager connectivity = (ConnectivityManager) scan.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the server unreachable, the scan cannot be sent.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        String code = newCode('2');
        StubServer.setReachable(false);
        // try/finally restores reachability even if the wait fails, so later tests are not left
        // offline.
        try {
            camera(scan, URL + code);
            TestHelper.waitFor(() -> QRBox.getInstance().getQRWaitingList().size() == 1);
        } finally {
            StubServer.setReachable(true);
        }
        // The queued code still counts on screen but never reached the server.
        assertEquals("1", text(scan, R.id.txt_qr_counter));
        assertFalse(atServer(code));
    }

    @Test
    public void finishWithCountedCodesShowsTheCampaignDialog() throws Exception {
        ScanQRActivity scan = scanner(openMenu("enduser"));
        camera(scan, URL + newCode('2'));
        toast(1);
        // With a counted code, finish shows a campaign dialog instead of closing.
        scan.findViewById(R.id.btnSubmit).performClick();
        TestHelper.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog campaign = ShadowDialog.getLatestDialog();
        MainMenuTest.waitForImage(campaign.findViewById(R.id.imageView));
        // The screen stays open until the dialog's own button is pressed.
        assertFalse(scan.isFinishing());
        campaign.findViewById(R.id.btnSubmit).performClick();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void finishClosesWithoutADialogWhenNothingCountedOrNoCampaign() throws Exception {
        MainMenuActivity menu = openMenu("shopuser");
        ScanQRActivity scan = scanner(menu);
        // Remembered so the end can prove that finish opened no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        // Nothing counted: finish closes at once.
        scan.findViewById(R.id.btnSubmit).performClick();
        assertTrue(scan.isFinishing());
        ScanQRActivity again = scanner(menu);
        camera(again, URL + newCode('2'));
        toast(1);
        again.findViewById(R.id.btnSubmit).performClick();
        TestHelper.waitFor(again::isFinishing); // no campaign for Thai shops
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void scanFormSavesTheShopNameForTheScans() throws Exception {
        MainMenuTest.logIn("shopuser");
        // The form is created for 3 codes; on submit it posts a record, finishes with RESULT_OK
        // and toasts the count and shop name.
        ScanQRFormActivity form = Robolectric.buildActivity(ScanQRFormActivity.class,
                ScanQRFormActivity.Companion.create(RuntimeEnvironment.getApplication(), 3)).setup().get();
        ((EditText) form.findViewById(R.id.shopNameEditText)).setText("Corner shop");
        form.findViewById(R.id.submitButton).performClick();
        TestHelper.waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Saved 3 QR codes for Corner shop", ShadowToast.getTextOfLatestToast());
        // The newest record holds the shop user's id 1002, the typed name and the count 3.
        JsonObject saved = StubServer.records().get(StubServer.records().size() - 1);
        assertEquals("1002 Corner shop 3", saved.get("userid").getAsString() + " " + saved.get("shopname").getAsString()
                + " " + saved.get("numberqr").getAsString());
    }
}
