/*
 * Tests of MainMenuActivity reached through the real start of the app: logIn fills and submits the
 * login form and returns the menu intent it started, and open builds the menu from that intent and
 * waits until the tile grid has children. The tests then read the header, tiles, unread badge,
 * banners, push topics, the push notification path and the resend service. Server data comes from
 * StubServer's account map and recorded scans, and QRBox holds the stored user, the read
 * notification ids and the waiting QR list across screens. A test that edits a stub account
 * restores it in finally, and finishCalls runs after every test.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordator.qr.qrbox.oversea.qr_box_os.activity.LoginActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.MainMenuActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.NotificationsActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.ScanQRActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.events.ReceivedNotificationEvent;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.QRWaiting;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.User;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator;
import com.dordator.qr.qrbox.oversea.qr_box_os.services.QRMessagingService;
import com.dordator.qr.qrbox.oversea.qr_box_os.services.ResendQRService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.otto.Bus;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

import qrstub.StubServer;

/** The main menu and push messages, from the app's start (log in, then the menu). */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * The permissions the scan tile requests, in the order the request is expected to list them;
     * index 5 is CAMERA.
     */
    static final String[] SCAN_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    @Before
    public void setUp() {
        // Unlike LoginTest, nothing is granted here; tests that need the permissions grant them
        // themselves.
        TestHelper.startServer();
    }

    @After
    public void finishCalls() throws Exception {
        TestHelper.finishCalls();
    }

    static Activity launchApp() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        // setup() runs the full lifecycle, so a stored user can move the screen on to the menu
        // during this call.
        return Robolectric.buildActivity(LoginActivity.class, main).setup().get();
    }

    /** Logs in on the launcher screen and returns the intent the login starts the menu with. */
    static Intent logIn(String username) throws Exception {
        Activity login = launchApp();
        ((EditText) login.findViewById(R.id.txt_UserName)).setText(username);
        ((EditText) login.findViewById(R.id.txt_Password)).setText("1234");
        login.findViewById(R.id.btn_login).performClick();
        // The click's reply is asynchronous, so this waits until the menu's intent is queued.
        return started(MainMenuActivity.class);
    }

    /** The next intent started for this screen, passing over others (the system's permission prompt). */
    static Intent started(Class<?> screen) throws Exception {
        // The application-level shadow sees starts from every activity, including the login screen
        // and the system permission prompt.
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        TestHelper.waitFor(() -> {
            Intent next = shadow.peekNextStartedActivity();
            // Any queued intent that is not the wanted screen, including one with no component
            // such as the permission request, is consumed and the wait goes on. The condition is
            // true only once the head of the queue is the wanted screen, which the return then
            // takes.
            if (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(screen.getName()))) {
                shadow.getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        return shadow.getNextStartedActivity();
    }

    /** Picasso hands its results on with a delayed message, so the clock must move while waiting. */
    static void waitForImage(ImageView image) throws Exception {
        TestHelper.waitFor(() -> {
            // Each poll moves the clock 100 ms so the delayed delivery can fire.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return image.getDrawable() != null;
        });
    }

    static ActivityController<MainMenuActivity> open(Intent intent) throws Exception {
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class, intent).setup();
        RecyclerView tiles = controller.get().findViewById(R.id.recyclerView);
        // Tiles arrive from the server asynchronously, so zero children means they are not yet
        // bound.
        TestHelper.waitFor(() -> tiles.getChildCount() > 0);
        return controller;
    }

    static MainMenuActivity openMenu(String username) throws Exception {
        return open(logIn(username)).get();
    }

    /**
     * Only laid-out children are searched, so a tile scrolled out of view is not found and an
     * AssertionError naming the title is thrown.
     */
    static View tile(Activity menu, int title) {
        ViewGroup tiles = menu.findViewById(R.id.recyclerView);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if (menu.getString(title).equals(text(tiles.getChildAt(i), R.id.titleTextView))) return tiles.getChildAt(i);
        }
        throw new AssertionError("no tile " + menu.getString(title));
    }

    static String text(Object view, int id) {
        // Activities and dialogs are searched with their own findViewById; anything else is cast
        // to View, so another type throws ClassCastException.
        View found = view instanceof Activity ? ((Activity) view).findViewById(id)
                : view instanceof Dialog ? ((Dialog) view).findViewById(id) : ((View) view).findViewById(id);
        return ((TextView) found).getText().toString();
    }

    @Test
    public void headerShowsShopNameAndDealerChannel() throws Exception {
        MainMenuActivity menu = openMenu("shopuser");
        assertEquals("Siam Farm Supply", text(menu, R.id.usernameView));
        // The dealer channel is shown through the channel label format, not as the raw server
        // value.
        assertEquals(menu.getString(R.string.home_channel_label, menu.getString(R.string.channel_dealer)), text(menu, R.id.channelTextView));
    }

    @Test
    public void getMeRefreshesTheUserOnOpenAndOnResume() throws Exception {
        Intent intent = logIn("shopuser");
        // The test edits the stub's account object for id 1002 and expects the menu's later
        // fetches to return the edited values.
        JsonObject account = StubServer.accounts().get("1002");
        try {
            account.addProperty("SHOPNAME", "Siam Farm Supply 2");
            // Opened after the edit, so the fetch made on open must already show the new shop
            // name.
            ActivityController<MainMenuActivity> controller = open(intent);
            TestHelper.waitFor(() -> text(controller.get(), R.id.usernameView).equals("Siam Farm Supply 2"));
            account.addProperty("CHANNEL_NAME", "Sub-dealer"); // a channel name other than "Dealer" is shown as it is
            // Resuming must fetch the account again, or the new channel would never appear.
            controller.pause().resume();
            TestHelper.waitFor(() -> text(controller.get(), R.id.channelTextView).equals("Channel: Sub-dealer"));
        } finally {
            // The account map is shared by every test, so the original values go back even when an
            // assertion fails.
            account.addProperty("SHOPNAME", "Siam Farm Supply");
            account.addProperty("CHANNEL_NAME", "Dealer");
        }
    }

    @Test
    public void userUnknownToTheServerIsLoggedOutToLogin() throws Exception {
        User gone = new User();
        // Id 9999 has no stub account, so the menu's fetch for it cannot succeed.
        gone.setUSERID("9999");
        gone.setAccountType("END");
        QRBox.getInstance().setUser(gone);
        launchApp();
        // With a user stored, the launch skips the form and starts the menu, which is then built
        // from that very intent.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, started(MainMenuActivity.class)).setup().get();
        TestHelper.waitFor(menu::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertNull(QRBox.getInstance().getUser());
    }

    @Test
    public void shopLocationsAndPromotionBanners() throws Exception {
        MainMenuActivity menu = openMenu("shopuser");
        // Shop locations load asynchronously after the menu opens, so they stay null until the
        // reply arrives.
        TestHelper.waitFor(() -> QRBox.getInstance().getShopLocations() != null);
        assertEquals("Siam Farm Supply", QRBox.getInstance().getShopLocations().get(0).getName());
        ss.com.bannerslider.views.BannerSlider slider = menu.findViewById(R.id.banner_slider1);
        waitForImage((ImageView) slider.getChildAt(0));
        assertEquals(10000, slider.getInterval()); // two promotions: the general one and the dealers' one
        slider.performClick();
        assertTrue(shadowOf(menu).getNextStartedActivity().getDataString().endsWith("/static/promo-rice.html"));
    }

    @Test
    public void tilesComeFromTheServerAndOpenTheirScreens() throws Exception {
        // Granted before opening, so the scan tile starts its screen straight away instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SCAN_PERMISSIONS);
        MainMenuActivity menu = openMenu("enduser");
        ShadowActivity shadow = shadowOf(menu);
        int[] titles = {R.string.main_scan_qr, R.string.main_redeem, R.string.main_activity, R.string.main_notifications,
                R.string.main_my_qr, R.string.main_line_at};
        int[] icons = {R.drawable.icon_home_qr, R.drawable.icon_home_redeem, R.drawable.icon_home_activity,
                R.drawable.icon_home_notification, R.drawable.icon_home_myqr, R.drawable.icon_home_chat};
        String[] opens = {".activity.ScanQRActivity", ".activity.SummaryActivity", ".activity.HistoryTabActivity",
                ".activity.NotificationsActivity", ".activity.MyQRCodeActivity", "/static/line-chat.html"};
        // The three arrays pair by index; index 5 opens a page with no component, so its data URI
        // ending in /static/line-chat.html is checked instead of a class name.
        for (int i = 0; i < titles.length; i++) {
            View tile = tile(menu, titles[i]);
            assertEquals(View.VISIBLE, tile.getVisibility());
            assertEquals(icons[i], shadowOf(((ImageView) tile.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
            tile.performClick();
            Intent next = shadow.getNextStartedActivity();
            // String.valueOf turns a null URI into "null", so the assertion fails with the
            // expected suffix as its message.
            assertTrue(opens[i], String.valueOf(next.getComponent() != null ? next.getComponent().getShortClassName() : next.getData()).endsWith(opens[i]));
        }
        String forResult = "";
        // Drains the for-result queue; entries with request code -1 add nothing, so only the
        // notifications tile's start with code 213 is left in the string.
        for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; ) {
            forResult += r.requestCode == -1 ? "" : r.requestCode + " " + r.intent.getComponent().getShortClassName();
        }
        assertEquals("213 .activity.NotificationsActivity", forResult);
        RecyclerView grid = menu.findViewById(R.id.recyclerView);
        // Position 6 is a seventh tile past the six checked; scrolling lays it out so tile() can
        // find it among the children.
        grid.scrollToPosition(6);
        TestHelper.waitFor(() -> grid.findViewHolderForAdapterPosition(6) != null);
        assertEquals(View.GONE, tile(menu, R.string.main_video_call).getVisibility());
    }

    @Test
    public void scanTileAsksForMissingPermissionsFirst() throws Exception {
        MainMenuActivity menu = openMenu("enduser");
        tile(menu, R.string.main_scan_qr).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
        assertEquals(20007, request.requestCode);
        assertEquals(Arrays.asList(SCAN_PERMISSIONS), Arrays.asList(request.requestedPermissions));
        int[] grants = new int[SCAN_PERMISSIONS.length];
        // An int array starts at 0, which is PERMISSION_GRANTED, so only the camera is denied
        // here.
        grants[5] = PackageManager.PERMISSION_DENIED;
        menu.onRequestPermissionsResult(20007, SCAN_PERMISSIONS, grants);
        // After a denial, only the system's permission prompt may be started, never the scan
        // screen.
        for (Intent next; (next = shadowOf(menu).getNextStartedActivity()) != null; ) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next.getAction()); // only the system's prompt
        }
        // An all-zero array grants every permission, so the scan screen must start.
        menu.onRequestPermissionsResult(20007, SCAN_PERMISSIONS, new int[SCAN_PERMISSIONS.length]);
        assertEquals(ScanQRActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationsTileCountsUnreadAndRefreshesOnEvent() throws Exception {
        MainMenuActivity menu = openMenu("enduser");
        TestHelper.waitFor(() -> badge(menu).equals("2")); // "Talk to an expert" and "Welcome" for Thai end users
        // Marking notification "3" as read and posting the event must recount the badge from 2 to
        // 1.
        QRBox.getInstance().setReadedNotification(new HashSet<>(Arrays.asList("3")));
        ServiceLocator.getInstance().getService(Bus.class).post(new ReceivedNotificationEvent());
        TestHelper.waitFor(() -> badge(menu).equals("1"));
    }

    private static String badge(Activity menu) {
        TextView badge = tile(menu, R.string.main_notifications).findViewById(R.id.indicatorView);
        // A hidden badge reads as an empty string, so "0" and hidden stay distinguishable.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    @Test
    public void shopUserSubscribesTheShopTopics() throws Exception {
        openMenu("shopuser");
        // A shop user is subscribed to four topics: all, its channel, its shop and its own user
        // id.
        assertEquals(new HashSet<>(Arrays.asList("66-all", "66-channel-1", "66-shop-101", "66-userId-1002")),
                FirebaseMessaging.getInstance().getTopics());
    }

    @Test
    public void endUserGetsTheEndUserLabelAndUserTopics() throws Exception {
        MainMenuActivity menu = openMenu("enduser");
        assertEquals(menu.getString(R.string.home_channel_label, menu.getString(R.string.channel_end_user)), text(menu, R.id.channelTextView));
        // An end user gets two topics: the user-wide one and its own user id.
        assertEquals(new HashSet<>(Arrays.asList("66-user-all", "66-userId-1001")), FirebaseMessaging.getInstance().getTopics());
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheNotifications() throws Exception {
        logIn("enduser");
        QRMessagingService service = Robolectric.setupService(QRMessagingService.class);
        service.onNewToken("device-token-1");
        service.onMessageReceived(new RemoteMessage(null, "Dealer bonus", "Double points"));
        Context app = RuntimeEnvironment.getApplication();
        // The new token is stored in the preferences named by app_gallery_name under
        // PREF_FCM_TOKEN.
        assertEquals("device-token-1", app.getSharedPreferences(app.getString(R.string.app_gallery_name), 0).getString("PREF_FCM_TOKEN", null));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Dealer bonus", shown.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent is replayed into LoginActivity; with the user logged
        // in, it goes straight to the menu with the notification flag set.
        Robolectric.buildActivity(LoginActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();
        Intent menuIntent = started(MainMenuActivity.class);
        assertTrue(menuIntent.getBooleanExtra("extra-notification", false));
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
        // A menu opened with the flag must go on to the notifications screen.
        assertEquals(NotificationsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resendServiceStartsOnOpenAndSendsWaitingScans() throws Exception {
        Intent intent = logIn("enduser");
        // A "3" then the remainder of nanoTime modulo 10^16, zero-padded to 19 digits, gives 20
        // characters; a remainder of 123 gives "3" plus sixteen zeros and "123", so each run's
        // code can be matched on its own in the stub's scans.
        String code = "3" + String.format("%019d", System.nanoTime() % 10_000_000_000_000_000L);
        QRBox.getInstance().addQRWaitingList(new Gson().toJson(QRWaiting.create(code, "3", 13.75, 100.5)));
        MainMenuActivity menu = open(intent).get();
        Intent service;
        do { // the login started its log service first
            service = shadowOf(menu).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(ResendQRService.class.getName()));
        // Starts the service with the captured intent, flags 0 and start id 1.
        Robolectric.buildService(ResendQRService.class, service).create().startCommand(0, 1);
        // The waiting list empties once the queued scan has been sent.
        TestHelper.waitFor(() -> QRBox.getInstance().getQRWaitingList().isEmpty());
        assertTrue(StubServer.scans().stream().anyMatch(s -> s.code.equals(code) && s.userId.equals("1001")));
    }

    @Test
    public void withNoStoredUserTheMenuGoesToLogin() throws Exception {
        // Clears the stored user so the menu has none when it starts.
        QRBox.getInstance().logout();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class,
                MainMenuActivity.Companion.create(RuntimeEnvironment.getApplication(), false)).setup().get();
        assertTrue(menu.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefreshShowsTheTilesAgainOnTheHolderThatHidTheVideoCall() throws Exception {
        ActivityController<MainMenuActivity> controller = open(logIn("enduser"));
        RecyclerView grid = controller.get().findViewById(R.id.recyclerView);
        grid.scrollToPosition(6);
        TestHelper.waitFor(() -> grid.findViewHolderForAdapterPosition(6) != null);
        // The calls made while opening are finished first, so the observer below counts only the
        // refresh's changes.
        TestHelper.finishCalls();
        // A one-element array lets the anonymous observer change the count, which a plain local
        // would not allow.
        int[] refreshes = {0};
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        controller.pause().resume(); // the tiles and the unread count come again
        // The refresh must notify twice, once for the tiles and once for the unread count, and
        // leave no layout pending before the children are read.
        TestHelper.waitFor(() -> refreshes[0] == 2 && !grid.isLayoutRequested());
        for (int i = 0; i < grid.getChildCount(); i++) {
            boolean video = controller.get().getString(R.string.main_video_call).equals(text(grid.getChildAt(i), R.id.titleTextView));
            // After the refresh, a reused holder that once hid the video call must show every
            // other tile as VISIBLE and keep only the video call GONE.
            assertEquals(video ? View.GONE : View.VISIBLE, grid.getChildAt(i).getVisibility());
        }
    }
}
