/*
 * Drives the main menu's tiles end to end against StubServer. mainMenu stores an account from the
 * stub and starts the launcher, which forwards to MainMenuActivity; the menu's controller is kept
 * in menu. openTile clicks a tile by its label and builds the activity the click recorded. Tests
 * read the built screens through row, text and texts, which wait for or join the shown TextViews.
 * Some tests add rows to the stub's shared lists or make it unreachable, and undo this in finally
 * blocks or in finishCalls, because later tests see the same stub data.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordator.qr.qrbox.oversea.qr_box_os.activity.HistoryActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.HistoryTabActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.MainMenuActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.MyQRCodeActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.NotificationsActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.activity.SummaryActivity;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.api.ApiClient;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.User;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator;
import com.dordator.qr.qrbox.oversea.qr_box_os.adapter.Adapter_History;
import com.dordator.qr.qrbox.oversea.qr_box_os.fragment.HistoryLandingFragment;
import com.dordator.qr.qrbox.oversea.qr_box_os.fragment.RewardFragment;
import com.dordator.qr.qrbox.oversea.qr_box_os.fragment.ScreenSlidePageFragment;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_QR;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import qrstub.StubServer;

/** History, rewards, notifications, redeem summary and my QR codes, from the main menu's tiles. */
@RunWith(RobolectricTestRunner.class)
public class HistoryNotificationsTest {

    /**
     * Set by mainMenu, so tests can pause, resume or read the started intents of the last menu
     * built.
     */
    private ActivityController<MainMenuActivity> menu;

    @Before
    public void setUp() {
        // Runs before every test, so anything a previous test changed in the stub must already be
        // undone.
        TestHelper.startServer();
    }

    @After
    public void finishCalls() throws Exception {
        // Restored before waiting, so pending calls and the next test find the stub reachable even
        // if a test stopped while it was cut off.
        StubServer.setReachable(true);
        TestHelper.finishCalls();
    }

    @Test
    public void rewardsTabShowsGroupTotalsAndItsHistoryButtonFiltersTheHistoryTab() throws Exception {
        HistoryTabActivity tabs = openTile(mainMenu("1001"), R.string.main_activity, HistoryTabActivity.class);
        TabLayout tabLayout = tabs.findViewById(R.id.tabLayout);
        assertEquals(2, tabLayout.getTabCount());
        // The tab titles come from each tab's custom view and are compared with the app's own
        // text.
        assertEquals("แต้มสะสม", texts(tabLayout.getTabAt(0).getCustomView()));
        assertEquals("ประวัติการทำรายการ", texts(tabLayout.getTabAt(1).getCustomView()));

        RecyclerView rewards = tabs.findViewById(R.id.recyclerView);
        View paper = row(rewards, "Paper bag points");
        assertEquals("Points from QR codes on paper bags", text(paper, R.id.descriptionTextView));
        // The paper total must equal the stub's count of this user's type 2 scans over all dates
        // (null date).
        assertEquals(String.valueOf(scansOf("1001", null, "2")), text(paper, R.id.totalTextView));
        assertEquals("points", text(paper, R.id.unitTextView));

        // The history page's view already exists here, before its tab is selected.
        View landing = fragment(tabs, HistoryLandingFragment.class).getView();
        RecyclerView cards = landing.findViewById(R.id.pageView);
        // Waits for the landing page's first cards, here one titled Paper, before the button
        // changes the group.
        row(cards, "Paper");
        // The Box reward's history button must switch the pager to index 1, set the group field
        // and reload the cards for that group alone.
        row(rewards, "Box points").findViewById(R.id.historyButton).performClick();
        assertEquals(1, ((ViewPager) tabs.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("Box", text(landing, R.id.groupTextView));
        // The reload answers asynchronously, so waitFor polls until a single card starting with
        // Box is shown.
        TestHelper.waitFor(() -> cards.getChildCount() == 1 && texts(cards.getChildAt(0)).startsWith("Box"));
    }

    @Test
    public void historySearchShowsThePickedGroupAndDateAndOpensThatDay() throws Exception {
        HistoryTabActivity tabs = openTile(mainMenu("1001"), R.string.main_activity, HistoryTabActivity.class);
        ((TabLayout) tabs.findViewById(R.id.tabLayout)).getTabAt(1).select();
        View landing = fragment(tabs, HistoryLandingFragment.class).getView();
        RecyclerView cards = landing.findViewById(R.id.pageView);
        row(cards, "Paper");

        landing.findViewById(R.id.groupTextView).performClick();
        // The group field opens an AlertDialog list; clicking position 1 picks the second group,
        // Box.
        ListView groups = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        groups.performItemClick(null, 1, 1);
        assertEquals("Box", text(landing, R.id.groupTextView));

        landing.findViewById(R.id.dateTextView).performClick();
        // The date picker is a platform Fragment tagged date-picker, so it is looked up through
        // getFragmentManager, not the support manager.
        TestHelper.waitFor(() -> tabs.getFragmentManager().findFragmentByTag("date-picker") != null);
        DatePickerDialog picker = (DatePickerDialog) tabs.getFragmentManager().findFragmentByTag("date-picker");
        // The month is passed zero-based as Calendar.JANUARY, while the field below shows it as
        // 01.
        picker.onDayOfMonthSelected(2024, Calendar.JANUARY, 16);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        assertEquals("2024-01-16", text(landing, R.id.dateTextView));

        landing.findViewById(R.id.searchButton).performClick();
        // The card's joined texts must be exactly the group, the picked day and 1.
        TestHelper.waitFor(() -> cards.getChildCount() == 1 && texts(cards.getChildAt(0)).equals("Box|2024-01-16|1"));
        cards.getChildAt(0).performClick();
        // Clicking the card starts HistoryActivity, with the group id as a string extra (Box is 2)
        // and the day as a serialized Date.
        Intent day = shadowOf(tabs).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), day.getComponent().getClassName());
        assertEquals("2", day.getStringExtra("group-id"));
        assertEquals("2024-01-16", day("yyyy-MM-dd", (Date) day.getSerializableExtra("date")));
    }

    @Test
    public void dayHistoryListsTheGroupsScansAndAppendsTheNextPageAtTheLastRowAfterAFailedOne() throws Exception {
        Activity main = mainMenu("1003");
        ApiClient api = ServiceLocator.getInstance().getService(ApiClient.class);
        for (int i = 0; i < 25; i++) {
            // Makes a 20-character code: 2 followed by 19 zero-padded digits. nanoTime modulo
            // 10^16 times 100 stays below 10^18 and so fits in 19 digits, and adding i keeps the
            // 25 codes apart from each other.
            String code = String.format("2%019d", System.nanoTime() % 10000000000000000L * 100 + i);
            // Sent straight through ApiClient with fixed type, location and flags and an empty
            // device id; each body must report code 200.
            assertEquals(200, api.redeemCode(code, "2", 11.5, 104.9, "3", "", "", "N", "").execute().body().getCode());
        }
        // The stub may already hold other scans of user 1003 for today, so the expected total is
        // counted from the stub instead of assumed to be 25.
        int recorded = scansOf("1003", today(), "2");
        HistoryTabActivity tabs = openTile(main, R.string.main_activity, HistoryTabActivity.class);
        RecyclerView cards = fragment(tabs, HistoryLandingFragment.class).getView().findViewById(R.id.pageView);
        row(cards, "Paper").performClick();

        HistoryActivity history = open(tabs, HistoryActivity.class);
        assertEquals("Paper", history.getSupportActionBar().getTitle());
        assertEquals("Date: " + day("dd MMM yyyy", new Date()), text(history.getWindow().getDecorView(), R.id.dateView));
        RecyclerView rows = history.findViewById(R.id.pageView);
        // The first page holds 20 rows.
        TestHelper.waitFor(() -> rows.getAdapter().getItemCount() == 20);
        View first = rows.getChildAt(0);
        // Line A shows the whole 20-character code.
        assertEquals(20, text(first, R.id.lineAView).length());
        assertEquals("Paper", text(first, R.id.lineCView));
        // The page request made at row 19 fails; scrolling back to that row must ask again.
        failThePageAtRow19ThenScrollBackToIt(rows);
        // The second page brings the list to at most 40 rows, or to the stub's count when it holds
        // fewer scans for the day.
        TestHelper.waitFor(() -> rows.getAdapter().getItemCount() == Math.min(40, recorded));
    }

    @Test
    public void remadeTabsShowEachRewardAndGroupOnceAndTheLandingPagesOnFromTheLastRow() throws Exception {
        JsonArray groups = StubServer.rows("groups");
        // Adds groups 3 to 21, 19 more to the stub's two. The total of 21 is one more than a page,
        // so the landing list needs a second page.
        for (int i = 3; i <= 21; i++) groups.add(new Gson().fromJson("{id: " + i + ", searchGroupName: 'G" + i + "', qrType: 'g" + i + "'}", JsonObject.class));
        try {
            HistoryTabActivity tabs = openTile(mainMenu("1001"), R.string.main_activity, HistoryTabActivity.class);
            Fragment reward = fragment(tabs, RewardFragment.class), landing = fragment(tabs, HistoryLandingFragment.class);
            row(tabs.findViewById(R.id.recyclerView), "Paper bag points");
            // The reward page is remade once and the landing page twice by detach and attach,
            // rebuilding their views while answers may still arrive; the counts below must still
            // show each row once.
            for (Fragment f : new Fragment[] {reward, landing, landing}) {
                tabs.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
                tabs.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
            }
            // Left detached while its group list answers, so the answer lands with no view.
            tabs.getSupportFragmentManager().beginTransaction().detach(landing).commitNow();
            TestHelper.finishCalls(); // the group list lands on a fragment without a view
            // 21 is the stub's two groups plus the 19 added, each shown once despite the remakes.
            assertEquals(21, ((RecyclerView) reward.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
            tabs.getSupportFragmentManager().beginTransaction().attach(landing).commitNow();
            TestHelper.finishCalls();
            landing.getView().findViewById(R.id.groupTextView).performClick();
            assertEquals(21, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());

            // Reloads the cards with an empty argument. The first page stops at 20 of the 21
            // groups, and scrolling to the last row must fetch the one left.
            tabs.displayHistory("");
            RecyclerView cards = landing.getView().findViewById(R.id.pageView);
            TestHelper.waitFor(() -> cards.getAdapter().getItemCount() == 20);
            cards.scrollToPosition(19);
            TestHelper.waitFor(() -> cards.getAdapter().getItemCount() == 21);
        } finally {
            // Waits out calls before the trim below, which returns the stub to its first two
            // groups.
            TestHelper.finishCalls();
            while (groups.size() > 2) groups.remove(2);
        }
    }

    @Test
    public void notificationsPageOnAgainAfterAFailedPage() throws Exception {
        JsonArray rows = StubServer.rows("notifications");
        // Adds 21 rows to the stub's notifications. For user 1003 the first page then shows 20,
        // and the next page brings the list to 22.
        for (int i = 0; i < 21; i++) rows.add(new Gson().fromJson("{countryId: 85, accountType: 'END', id: " + (100 + i) + ", title: 'N" + i + "', description: '', sendDate: '2024-03-01T09:00:00', isZoom: 'N'}", JsonObject.class));
        try {
            // This tile starts its screen for a result, so the intent is read from
            // getNextStartedActivityForResult.
            tile(mainMenu("1003"), R.string.main_notifications).performClick();
            NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class,
                    shadowOf(menu.get()).getNextStartedActivityForResult().intent).setup().get();
            RecyclerView list = notifications.findViewById(R.id.pageView);
            TestHelper.waitFor(() -> list.getAdapter().getItemCount() == 20);
            failThePageAtRow19ThenScrollBackToIt(list);
            TestHelper.waitFor(() -> list.getAdapter().getItemCount() == 22);
        } finally {
            // Waits out calls, then trims the stub back to its first four notifications.
            TestHelper.finishCalls();
            while (rows.size() > 4) rows.remove(4);
        }
    }

    /** Row 19 asks for the next page while the server can't be reached; then the list goes to the top and back to row 19. */
    private static void failThePageAtRow19ThenScrollBackToIt(RecyclerView list) throws Exception {
        // Made unreachable before the scroll, so the page request that row 19 triggers fails.
        StubServer.setReachable(false);
        list.scrollToPosition(19);
        // Row 19 being laid out means its page request has been made.
        TestHelper.waitFor(() -> list.getLayoutManager().findViewByPosition(19) != null);
        // The failed call finishes before the stub comes back, so it really fails.
        TestHelper.finishCalls();
        StubServer.setReachable(true);
        // Going to the top and back rebinds row 19, which must request the page again after the
        // failure.
        list.scrollToPosition(0);
        TestHelper.waitFor(() -> list.getLayoutManager().findViewByPosition(0) != null);
        list.scrollToPosition(19);
    }

    @Test
    public void historyRowsShowAfternoonScansInTwentyFourHourTime() {
        Object_QR qr = new Object_QR();
        qr.QRCODE = "20240115000000000001";
        qr.SCANDATE = "2024-01-15 13:05:00";
        Object_QR noon = new Object_QR();
        noon.QRCODE = qr.QRCODE;
        // 12:30 shows 12 under either clock, while 13:05 would show 01 under a 12-hour pattern;
        // together they pin the 24-hour format.
        noon.SCANDATE = "2024-01-15 12:30:00";
        // getView with a null convertView inflates a fresh row for each position.
        Adapter_History adapter = new Adapter_History(RuntimeEnvironment.getApplication(), new ArrayList<>(java.util.Arrays.asList(qr, noon)));
        assertEquals("13:05:00", text(adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication())), R.id.txt_time));
        assertEquals("12:30:00", text(adapter.getView(1, null, new FrameLayout(RuntimeEnvironment.getApplication())), R.id.txt_time));
    }

    @Test
    public void slidePageShowsItsBanner() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                ScreenSlidePageFragment.newInstance(StubServer.BASE + "/static/promo-rice.png", "")).commitNow();
        // Passes once MainMenuTest.waitForImage sees the banner's image view filled.
        MainMenuTest.waitForImage(host.findViewById(R.id.img_banner));
    }

    @Test
    public void notificationsAreKeptAsReadAndAZoomOneStartsTheCallFromTheMenu() throws Exception {
        MainMenuActivity main = mainMenu("1001");
        View tile = tile(main, R.string.main_notifications);
        // The tile's unread badge must read 2 and be visible before the screen opens.
        TestHelper.waitFor(() -> "2".equals(text(tile, R.id.indicatorView)) && tile.findViewById(R.id.indicatorView).isShown());
        tile.performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NotificationsActivity.class.getName(), started.intent.getComponent().getClassName());
        // Paused while the notifications screen is in front, as on a device, so the resume below
        // runs the menu's resume step again.
        menu.pause();
        NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class, started.intent).setup().get();
        RecyclerView rows = notifications.findViewById(R.id.pageView);
        View zoom = row(rows, "Talk to an expert");
        assertEquals("Talk to an expert|Start a video call with our crop expert.|2024-02-01 10:30:00", texts(zoom));
        row(rows, "Welcome");
        // Showing rows 1 and 3 stores their ids as read in QRBox.
        assertTrue(QRBox.getInstance().getReadedNotification().containsAll(java.util.Arrays.asList("1", "3")));

        // A zoom notification finishes its screen with RESULT_OK instead of opening anything else.
        zoom.performClick();
        assertTrue(notifications.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(notifications).getResultCode());
        // The result is handed back to the menu by hand; the menu must then request a permission
        // with request code 1113.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(1113, shadowOf(main).getLastRequestedPermission().requestCode);
        menu.resume();
        // With both unread notifications now read, the badge must hide.
        TestHelper.waitFor(() -> !tile(main, R.string.main_notifications).findViewById(R.id.indicatorView).isShown());
    }

    @Test
    public void redeemSummaryLoadsTheFirstCampaignPageWithTheUsersToken() throws Exception {
        SummaryActivity summary = openTile(mainMenu("1001"), R.string.main_redeem, SummaryActivity.class);
        WebView web = summary.findViewById(R.id.mWebview);
        TestHelper.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The key query parameter is the standard padded Base64 of the text 1001:11.
        assertEquals("http://127.0.0.1:18089/static/summary.html?key="
                + Base64.getEncoder().encodeToString("1001:11".getBytes("UTF-8")), shadowOf(web).getLastLoadedUrl());
        // The latest dialog must be closed once the page has been asked for.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void myQRCodesListsScanDaysAndADaysCodes() throws Exception {
        MyQRCodeActivity myQR = openTile(mainMenu("1001"), R.string.main_my_qr, MyQRCodeActivity.class);
        // The activity's content root is the ListView of days itself.
        ListView days = (ListView) ((ViewGroup) myQR.findViewById(android.R.id.content)).getChildAt(0);
        // Waits for at least two days, the number checked below.
        TestHelper.waitFor(() -> days.getAdapter().getCount() >= 2);
        int at = -1;
        for (int i = 0; i < days.getAdapter().getCount(); i++) {
            String shown = texts(days.getAdapter().getView(i, null, days));
            // The Box day is checked wherever it appears; only the Paper day's position is kept
            // for the click.
            if (shown.startsWith("2024-01-16")) assertEquals("2024-01-16|Box x 1", shown);
            if (shown.startsWith("2024-01-15")) at = i;
        }
        // If no row starts with the Paper day, at stays -1 and this getView fails the test.
        assertEquals("2024-01-15|Paper x 2", texts(days.getAdapter().getView(at, null, days)));
        days.performItemClick(null, at, at);
        TestHelper.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("2024-01-15", text(dialog.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
        ListView codes = dialog.getListView();
        assertEquals(2, codes.getAdapter().getCount());
        // The codes are listed newest first, each followed by two spaces and its HH:mm time.
        assertEquals("20240115000000000002  09:12", codes.getAdapter().getItem(0));
        assertEquals("20240115000000000001  09:10", codes.getAdapter().getItem(1));
    }

    // ---- the app's start, tiles and screens ----

    /** The stored user as a login leaves it, the launcher, then the main menu it starts. */
    private MainMenuActivity mainMenu(String userId) throws Exception {
        // The account is stored as a login would store it, so the launcher forwards to the menu
        // instead of showing its form.
        QRBox.getInstance().setUser(new Gson().fromJson(StubServer.accounts().get(userId), User.class));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity login = Robolectric.buildActivity(launcher, main.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        // Robolectric only records started intents; the menu is built from the one recorded.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup();
        return menu.get();
    }

    private static <T extends Activity> T openTile(Activity main, int label, Class<T> screen) throws Exception {
        tile(main, label).performClick();
        // Builds the screen from the intent that the tile click recorded.
        return open(main, screen);
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails at once if the click started a different screen.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static View tile(Activity main, int label) throws Exception {
        // Tiles are rows of the menu's recyclerView whose title is the label's string in the app's
        // current language.
        return row(main.findViewById(R.id.recyclerView), main.getString(label));
    }

    /** Waits for the list row whose titleTextView shows this text. */
    private static View row(RecyclerView list, String title) throws Exception {
        // A one-slot array lets the lambda hand back its result, since captured locals must be
        // effectively final.
        View[] found = new View[1];
        TestHelper.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // When several rows share the title, the last one wins.
                if (title.equals(text(list.getChildAt(i), R.id.titleTextView))) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        // Fails the test instead of returning null.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String text(View view, int id) {
        TextView t = view.findViewById(id);
        // A missing id fails at once with an assertion rather than a NullPointerException later.
        assertNotNull(t);
        return t.getText().toString();
    }

    /** The shown texts under a view, joined by "|". */
    private static String texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return String.join("|", out);
    }

    private static void collect(View view, List<String> out) {
        // Hidden subtrees are left out, so texts holds only what a user sees.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are skipped, so "|" separates only real texts.
        if (view instanceof TextView && ((TextView) view).length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static int scansOf(String user, String date, String type) {
        int n = 0;
        for (StubServer.Scan s : StubServer.scans()) {
            // A null date counts scans of every day.
            if (s.userId.equals(user) && s.type.equals(type) && (date == null || s.date.equals(date))) n++;
        }
        return n;
    }

    private static String today() {
        return day("yyyy-MM-dd", new Date());
    }

    private static String day(String pattern, Date date) {
        // Locale.ENGLISH keeps English month abbreviations and ASCII digits in the expected
        // strings.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }
}
