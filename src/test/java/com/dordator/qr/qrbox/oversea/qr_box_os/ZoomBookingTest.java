/*
 * Robolectric tests that drive the app's video-call booking flows against StubServer, from the
 * main-menu tile or a notification, through the location fix and the busy-room dialog, to
 * ZoomBookingActivity and the MyBooking list. setUp starts the server, grants location permissions
 * and turns GPS on in the shadow LocationManager. Each test walks from screen to screen by taking
 * the started intent with started() and building that activity with open(). Because the UI answers
 * asynchronously, tests wait through row(), dialogSaying() and deliverFix(). The ApiClient field
 * lets a test act as another user against the same server, for example filling every room or
 * booking a slot first.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dordator.qr.qrbox.oversea.qr_box_os.activity.LoginActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.MainMenuActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.MyBookingActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.NotificationsActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.OtherMenuActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.ZoomBookingActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.api.ApiClient;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.User;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import qrstub.StubServer;

/** Zoom video call booking, from the main menu (zoom list, zoom notification) and "my booking". */
@RunWith(RobolectricTestRunner.class)
public class ZoomBookingTest {

    /**
     * Shadow-controlled location manager; tests switch location services off and on through it to
     * reach the location-services dialog.
     */
    private LocationManager locations;
    /**
     * Client taken from the app's ServiceLocator, so calls made here reach the same StubServer as
     * the screens do, as if from another phone.
     */
    private ApiClient api;

    @Before
    public void setUp() {
        TestHelper.startServer();
        // Grants both the fine and the coarse location permission to the application before any
        // screen asks for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        // GPS has to be enabled as well as location in general, or deliverFix's simulated GPS fix
        // would not be reported.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        api = ServiceLocator.getInstance().getService(ApiClient.class);
    }

    @After
    public void finishCalls() throws Exception {
        // JUnit runs this after every test, including failed ones.
        TestHelper.finishCalls();
    }

    @Test
    public void zoomNotificationTakesAFixThenABusyRoomOffersBooking() throws Exception {
        thaiRoomsInUse();
        MainMenuActivity menu = mainMenu("1001");
        tile(menu, R.string.main_notifications).performClick();
        Intent list = started(NotificationsActivity.class.getName());
        NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class, list).setup().get();
        row(notifications.findViewById(R.id.pageView), R.id.titleTextView, "Talk to an expert").performClick();
        assertTrue(notifications.isFinishing());
        // Robolectric does not carry a result between these separately built activities, so the
        // notification screen's result code is handed to the menu by hand, with null data.
        shadowOf(menu).receiveResult(list, shadowOf(notifications).getResultCode(), null);

        deliverFix();
        // The positive button of the busy-room dialog leads on to the booking screen, which the
        // next line waits for.
        dialogSaying(menu.getString(R.string.zoom_booking_label)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(ZoomBookingActivity.class.getName());
    }

    @Test
    public void zoomListAsksForLocationServicesAndToastsWhenTheServerCannotBeReached() throws Exception {
        MainMenuActivity menu = mainMenu("1001");
        shadowOf(locations).setLocationEnabled(false);
        zoomList(menu, 0);
        dialogSaying(menu.getString(R.string.txt_warn_permission_a_location_service))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With location off, the dialog's OK must open the system location settings by action
        // rather than by class name.
        started(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        shadowOf(locations).setLocationEnabled(true);
        // Reachability is static server state, so the finally block turns it back on even if the
        // wait fails, keeping later tests unaffected.
        StubServer.setReachable(false);
        try {
            zoomList(menu, 0);
            deliverFix();
            TestHelper.waitFor(() -> ("Zoom meeting room currently unavailable, please try again in a couple of minutes.")
                    .equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StubServer.setReachable(true);
        }
    }

    @Test
    public void bookingListsTheFreeSlotsOfThePickedDateAndBooksTheOneSelected() throws Exception {
        ZoomBookingActivity booking = openBooking();
        booking.findViewById(R.id.dateTextView).performClick();
        TestHelper.waitFor(() -> booking.getFragmentManager().findFragmentByTag("date-picker") != null);
        DatePickerDialog picker = (DatePickerDialog) booking.getFragmentManager().findFragmentByTag("date-picker");
        // Months are zero-based here: month 4 is May, so the date shows as 2031-05-20 on the next
        // lines.
        picker.onDayOfMonthSelected(2031, 4, 20);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        assertEquals("2031-05-20", ((TextView) booking.findViewById(R.id.dateTextView)).getText().toString());

        RecyclerView slots = booking.findViewById(R.id.recyclerView);
        // The stub server offers four slots for that date; rows are looked up by their text, not
        // by position.
        TestHelper.waitFor(() -> slots.getAdapter().getItemCount() == 4);
        View second = row(slots, R.id.textView, "09:30-10:00");
        View third = row(slots, R.id.textView, "10:00-10:30");
        second.performClick();
        // Clicking the third row after the second must move the single selection, which the wait
        // checks on both radio buttons.
        third.performClick();
        TestHelper.waitFor(() -> ((RadioButton) third.findViewById(R.id.radioButton)).isChecked()
                && !((RadioButton) second.findViewById(R.id.radioButton)).isChecked());

        booking.findViewById(R.id.confirmButton).performClick();
        dialogSaying("Completed !").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHelper.waitFor(booking::isFinishing);
        JsonObject booked = StubServer.bookings().get(StubServer.bookings().size() - 1);
        // DurationID is read without getAsString, so a JSON number prints as 3; a JSON string
        // would print with quotes and fail. Slot IDs follow list order, so the third row,
        // 10:00-10:30, is ID 3.
        assertEquals("1001|2031-05-20|3|10:00-10:30", booked.get("CustomerAccID").getAsString() + "|"
                + booked.get("BookingDate").getAsString() + "|" + booked.get("DurationID") + "|" + booked.get("BookingTime").getAsString());
    }

    @Test
    public void aSlotTakenMeanwhileIsRefusedSilentlyAndCancelCloses() throws Exception {
        ZoomBookingActivity booking = openBooking();
        // The screen opens on today's date, formatted the same way as the date text view.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        assertEquals(today, ((TextView) booking.findViewById(R.id.dateTextView)).getText().toString());
        RecyclerView slots = booking.findViewById(R.id.recyclerView);
        TestHelper.waitFor(() -> slots.getChildCount() > 0);
        slots.getChildAt(0).performClick();
        // Another phone books the same time first.
        int id = api.getBookingSlots("1002", today).execute().body().get(0).getDurationID();
        assertEquals(200, api.confirmBooking("1002", id).execute().body().getCode());
        // The number of bookings and the latest dialog are recorded now, so the checks after
        // confirming can show that nothing was added and no dialog appeared.
        int held = StubServer.bookings().size();
        Dialog before = ShadowDialog.getLatestDialog();

        booking.findViewById(R.id.confirmButton).performClick();
        OkHttpClient http = ServiceLocator.getInstance().getService(OkHttpClient.class);
        // Waits until OkHttp has no running calls, then idles the main looper so the response
        // callbacks have run before the assertions.
        TestHelper.waitFor(() -> http.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(held, StubServer.bookings().size());
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(booking.isFinishing());
        booking.findViewById(R.id.cancelButton).performClick();
        assertTrue(booking.isFinishing());
    }

    @Test
    public void myBookingListsTheUsersBookingsAndARowStartsTheCall() throws Exception {
        // Another booking is made first through the API: duration 2 is the 09:30-10:00 slot, which
        // the row below must show.
        api.getBookingSlots("1003", "2031-06-01").execute();
        assertEquals(200, api.confirmBooking("1003", 2).execute().body().getCode());
        MainMenuActivity menu = mainMenu("1003");
        shadowOf(menu).clickMenuItem(R.id.action_setting);
        OtherMenuActivity others = open(OtherMenuActivity.class);
        others.findViewById(R.id.myBookingView).performClick();
        MyBookingActivity mine = open(MyBookingActivity.class);

        // The label text includes two spaces before the colon, and the match is exact.
        View row = row(mine.findViewById(R.id.recyclerView), R.id.dateTextView, "Date  : 2031-06-01");
        assertEquals("Time  : 09:30-10:00", ((TextView) row.findViewById(R.id.timeTextView)).getText().toString());
        row.performClick();
        deliverFix();
        // Cambodia has no video room: the call is offered as a booking.
        dialogSaying(mine.getString(R.string.zoom_booking_label));
    }

    @Test
    public void aFreeRoomStartsTheCallAndKeepsItsReport() throws Exception {
        // Closing every earlier report means the check below can only match a report that this
        // test's call opened.
        StubServer.reports().values().forEach(r -> r.addProperty("open", "N")); // earlier calls ended
        MainMenuActivity menu = mainMenu("1001");
        zoomList(menu, 0);
        deliverFix();
        // The menu's progress layout appearing is taken as the sign that the call has started.
        TestHelper.waitFor(() -> menu.findViewById(R.id.progressLayout).getVisibility() == View.VISIBLE);
        assertTrue(StubServer.reports().values().stream().anyMatch(r -> r.get("CustomerAccID").getAsString().equals("1001")
                && r.get("open").getAsString().equals("Y")));
    }

    /** Other phones in Thailand take every video room there. */
    private void thaiRoomsInUse() throws Exception {
        // Each call that reports "Y" takes one room, and the empty loop ends at the first answer
        // that is not "Y", when no room is left.
        while ("Y".equals(api.startZoom("3", "66", "1002", "13.7367", "100.56").execute().body().getIsAvailable())) {
        }
    }

    /** The booking screen, as the busy-room dialog's OK opens it. */
    private ZoomBookingActivity openBooking() throws Exception {
        thaiRoomsInUse();
        MainMenuActivity menu = mainMenu("1001");
        zoomList(menu, 0);
        deliverFix();
        dialogSaying(menu.getString(R.string.zoom_booking_label)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Builds the booking screen from the intent that the dialog's OK started.
        return open(ZoomBookingActivity.class);
    }

    /** The main menu, reached from the launcher with the user stored as after a login. */
    static MainMenuActivity mainMenu(String userId) throws Exception {
        return mainMenuController(userId).get();
    }

    static ActivityController<MainMenuActivity> mainMenuController(String userId) throws Exception {
        // The user is read from the stub server's account JSON and stored before the login screen
        // starts, so the launcher start is expected to forward straight to the main menu.
        QRBox.getInstance().setUser(new Gson().fromJson(StubServer.accounts().get(userId), User.class));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(LoginActivity.class, launch).setup();
        // Waits for the MainMenuActivity intent that the login screen started and sets the menu up
        // with it.
        return Robolectric.buildActivity(MainMenuActivity.class, started(MainMenuActivity.class.getName())).setup();
    }

    /** The video call tile (hidden, as the code has it) opens the zoom list; item 0 starts the call. */
    static void zoomList(MainMenuActivity menu, int item) throws Exception {
        tile(menu, R.string.main_video_call).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /**
     * Needs an intent for this class to have been started; otherwise the wait in started() does
     * not succeed.
     */
    static <T extends Activity> T open(Class<T> screen) throws Exception {
        return Robolectric.buildActivity(screen, started(screen.getName())).setup().get();
    }

    /** The next intent started for this screen class or action, passing over others (the permission prompt). */
    static Intent started(String name) throws Exception {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        // A one-element array holds the match, because a lambda can only capture effectively final
        // locals.
        Intent[] found = new Intent[1];
        TestHelper.waitFor(() -> {
            // Matching intents are taken off the shared queue and discarded. The loop stops at the
            // first match, so intents started after it stay queued for the next call.
            for (Intent next; found[0] == null && (next = shadow.getNextStartedActivity()) != null; ) {
                // && binds tighter than ||: an intent matches by its action, or by the class name
                // of a component that is not null.
                if (name.equals(next.getAction()) || next.getComponent() != null && name.equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static View tile(Activity menu, int label) throws Exception {
        return row(menu.findViewById(R.id.recyclerView), R.id.titleTextView, menu.getString(label));
    }

    /** Waits for the list row whose view {@code id} shows this text. */
    private static View row(RecyclerView list, int id, String text) throws Exception {
        View[] found = new View[1];
        // Counts scroll attempts across polls, so each poll that finds nothing brings the next
        // position into view.
        int[] scroll = {0};
        TestHelper.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(id);
                // If several visible rows show the text, the last one wins.
                if (t != null && text.equals(t.getText().toString())) found[0] = list.getChildAt(i);
            }
            if (found[0] == null && list.getAdapter().getItemCount() > 0) {
                // The modulo wraps around the list: with 4 items, polls scroll to positions 0, 1,
                // 2, 3, 0 and so on until the row is laid out.
                list.scrollToPosition(scroll[0]++ % list.getAdapter().getItemCount()); // rows below the screen
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The device's fix, given while the app waits for one (SmartLocation hands on to LocationManager). */
    static void deliverFix() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Dialog detecting = ShadowDialog.getLatestDialog();
        // Precondition: the caller has just triggered the location wait, so the latest dialog is
        // the showing progress dialog.
        assertTrue(detecting instanceof ProgressDialog && detecting.isShowing());
        TestHelper.waitFor(() -> {
            // A fresh fix is simulated on every poll until the dialog closes, so a fix sent before
            // the app starts listening is followed by more.
            shadowOf(locations).simulateLocation(fix());
            return !detecting.isShowing();
        });
    }

    static Location fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.7563);
        fix.setLongitude(100.5018);
        // Location time starts at 0, so the fix is stamped with the current clock.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** Waits for a shown dialog with this message. */
    private static AlertDialog dialogSaying(String message) throws Exception {
        TestHelper.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a showing AlertDialog counts, and its message is read from the platform message
            // view; anything else keeps the wait going.
            TextView text = d instanceof AlertDialog && d.isShowing() ? d.findViewById(android.R.id.message) : null;
            return text != null && message.equals(text.getText().toString());
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void myBookingSaysSoWhenTheBookingsCannotBeLoaded() throws Exception {
        MainMenuActivity menu = mainMenu("1003");
        shadowOf(menu).clickMenuItem(R.id.action_setting);
        OtherMenuActivity others = open(OtherMenuActivity.class);
        others.findViewById(R.id.myBookingView).performClick();
        StubServer.setReachable(false);
        try {
            MyBookingActivity mine = open(MyBookingActivity.class);
            TestHelper.waitFor(() -> mine.getString(R.string.scan_error_popup_desc).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StubServer.setReachable(true);
        }
    }

    @Test
    public void leavingTheMenuWhileItWaitsForAFixClosesTheWaitingDialog() throws Exception {
        ActivityController<MainMenuActivity> menu = mainMenuController("1001");
        zoomList(menu.get(), 0);
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
        // Taking the menu through its lifecycle to destroy must dismiss the progress dialog; the
        // controller from mainMenuController is needed for this.
        menu.pause().stop().destroy();
        assertFalse(waiting.isShowing());
    }
}
