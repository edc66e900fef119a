/*
 * Robolectric tests that drive the pedometer screens, the step sensor service, the splash start-up
 * check and the daily upload of step totals, all against a stub server rule. setUp clears the step
 * database helper singleton so each test opens a fresh database, and it stores the user id u1 and
 * key k1 that the page URLs and the upload carry. Page behaviour is driven through the WebView
 * shadow: route hands a link to the page's WebViewClient and records the resulting load in the
 * shadow history so back navigation can be checked, while jsIF returns the JavaScript interface
 * whose answers the page reads. Work done off the main thread is awaited with waitFor and
 * waitForBackgroundTasks before files or preferences are checked.
 */
package jp.co.dranorix.habapp.main;

import static jp.co.dranorix.habapp.main.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.co.dranorix.habapp.StubServerRule;
import jp.co.dranorix.habapp.service.StepSensorService;
import jp.co.dranorix.habapp.util.EnpDb;
import jp.co.dranorix.habapp.util.MySQLiteOpenHelper;

/** The pedometer: its pages, turning it on and off, counting, and the daily upload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PedometerJobsTest.ShadowHistoryWebView.class)
public class PedometerJobsTest {

    /** Robolectric's WebView keeps a history but can't tell whether it can move n steps in it. */
    @Implements(WebView.class)
    public static class ShadowHistoryWebView extends ShadowWebView {
        /**
         * Answers from the shadow's recorded history. The target index is the current index plus
         * steps, and it must fall inside the list. Example: with 3 entries and current index 2,
         * steps -3 gives -1 and false, while steps -2 gives 0 and true.
         */
        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            WebBackForwardList list = copyBackForwardList();
            int index = list.getCurrentIndex() + steps;
            return index >= 0 && index < list.getSize();
        }
    }

    private static final String PAGES = "https://ap.walkapp.example/api/pedometer/";
    /**
     * The first page the home menu, the settings button and the in-app link must all open; its
     * uuid matches the rnb_id stored in setUp.
     */
    private static final String STEPS_PAGE = PAGES + "pedometer_steps.php?uuid=u1";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), subtracted from now to put step
     * logs on earlier dates.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Serves the pedometer and upload calls; its data directory is where the tests look for the
     * uploaded steps.json.
     */
    @Rule public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The step database helper is a process-wide singleton: give each test its own database.
        Field single = MySQLiteOpenHelper.class.getDeclaredField("sSingleton");
        single.setAccessible(true);
        // The previous test's helper is closed before the field is nulled, so its connection is
        // released and the next access has to create a new helper on a new database.
        if (single.get(null) != null) {
            ((MySQLiteOpenHelper) single.get(null)).close();
            single.set(null, null);
        }
        // commit rather than apply, so the id and key are already stored when the activities built
        // in the test read them.
        SpAppPref.getPref(app).edit().putString("rnb_id", "u1").putString("rnb_key", "k1").commit();
    }

    // ---- pages

    @Test
    public void homeMenuOpensStepsPageWithItsRoutesBackAndClose() {
        // setup() runs create, start and resume, so the bottom buttons exist and can be clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottomBtn5).performClick();
        // Robolectric only queues started intents; the test builds the steps page from this intent
        // itself.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(WebHosuuActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(STEPS_PAGE, opened.getStringExtra("url"));

        WebHosuuActivity page = Robolectric.buildActivity(WebHosuuActivity.class, opened).setup().get();
        assertFalse(page.isFinishing());
        ShadowWebView web = shadowOf(page.webView);
        // loadUrl does not add to Robolectric's WebView history, so the first page is pushed by
        // hand; getUrl and the back steps below read this history.
        web.pushEntryToHistory(STEPS_PAGE);

        // route asserts that each link is taken over by the client. Setting, campaign list and
        // history get the uuid appended, while the ranking route passes its own query on instead.
        assertEquals(PAGES + "pedometer_setting.php?uuid=u1", route(page, "habapp://pedometer_setting"));
        assertEquals(PAGES + "pedometer_campaign_list.php?uuid=u1", route(page, "habapp://pedometer_campaign_list"));
        assertEquals(PAGES + "pedometer_history.php?uuid=u1", route(page, "habapp://pedometer_history"));
        assertEquals(PAGES + "pedometer_ranking.php?type=week", route(page, "habapp://pedometer_ranking?type=week"));
        // The ranking page moves on to another ranking page by itself.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(page.webView, PAGES + "pedometer_ranking.php?type=month"));
        // A load the client lets through is left to the WebView, which in Robolectric records
        // nothing, so the month ranking is pushed by hand.
        web.pushEntryToHistory(PAGES + "pedometer_ranking.php?type=month");

        // Back from a ranking page returns to the page that opened the ranking; then step by step.
        page.findViewById(R.id.btnHeaderBack).performClick();
        // History is now steps, setting, campaign list, history, week ranking, month ranking: one
        // header back lands on history and skips both ranking entries.
        assertEquals(PAGES + "pedometer_history.php?uuid=u1", page.webView.getUrl());
        // The hardware back key moves one entry, from history to campaign list.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(PAGES + "pedometer_campaign_list.php?uuid=u1", page.webView.getUrl());
        // A ranking page not opened by its route goes back to the first page.
        web.pushEntryToHistory(PAGES + "pedometer_ranking.php?type=day");
        page.findViewById(R.id.btnHeaderBack).performClick();
        // The day ranking follows campaign list with no ranking route before it, so the header
        // back returns all the way to STEPS_PAGE.
        assertEquals(STEPS_PAGE, page.webView.getUrl());

        page.findViewById(R.id.ic_close).performClick();
        Intent home = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The flags are compared exactly, so the home intent must carry CLEAR_TOP and SINGLE_TOP
        // and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
        assertTrue(page.isFinishing());
    }

    @Test
    public void settingsAndInAppLinkOpenTheStepsPage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.hosuukeiBtn).performClick();
        // Checks that the started intent targets the steps page, that the page it builds stays
        // open and that it shows STEPS_PAGE.
        assertStepsPageStays(shadowOf(settings).getNextStartedActivity());

        Intent web = new Intent(app, WebViewActivity.class).putExtra("url", "https://ap.station.example/api/sns_list.php");
        WebViewActivity webActivity = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        WebView view = webActivity.findViewById(R.id.webView);
        // true means WebViewActivity takes over the in-app link instead of loading it, and starts
        // the steps page in its place.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "in-app://pedometer/"));
        assertStepsPageStays(shadowOf(webActivity).getNextStartedActivity());
    }

    @Test
    public void stepsPageSendsOtherPagesOutAndFailsWithoutNetwork() {
        // The sensor permission is granted here, unlike in the permission test, so the page starts
        // with the permission already in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // A first page that is not one of the pedometer pages goes to the browser.
        Intent other = new Intent(app, WebHosuuActivity.class).putExtra("url", "https://www.example.com/a.html");
        WebHosuuActivity refused = Robolectric.buildActivity(WebHosuuActivity.class, other).setup().get();
        // A first page outside the pedometer pages finishes the activity at once and passes its
        // URL as the data of another intent.
        assertTrue(refused.isFinishing());
        assertEquals("https://www.example.com/a.html", shadowOf(refused).getNextStartedActivity().getDataString());

        WebHosuuActivity page = openStepsPage();
        WebView view = page.webView;
        ShadowWebView web = shadowOf(view);
        // A PDF under the pedometer base and a page on another host are both taken over and opened
        // by an intent carrying the URL as data.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, PAGES + "rules.pdf"));
        assertEquals(PAGES + "rules.pdf", shadowOf(page).getNextStartedActivity().getDataString());
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://shop.example/"));
        assertEquals("https://shop.example/", shadowOf(page).getNextStartedActivity().getDataString());
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(view, PAGES + "pedometer_nickname.php"));
        // An ordinary pedometer page loads in the WebView: false is returned and the empty queue
        // shows no intent was started.
        assertNull(shadowOf(page).getNextStartedActivity());

        // No network: the error dialog, whose OK closes the page.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The activity is built only after the network is removed, so the check made during its
        // setup sees no connection.
        WebHosuuActivity offline = Robolectric.buildActivity(WebHosuuActivity.class,
                new Intent(app, WebHosuuActivity.class).putExtra("url", STEPS_PAGE)).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_message_network_error), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the OK click posted to the main looper before the activity is checked for
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.isFinishing());
    }

    @Test
    public void pageAsksForAndReportsTheSensorPermission() {
        // Opening the page already requests ACTIVITY_RECOGNITION, as read from the last permission
        // request.
        WebHosuuActivity page = openStepsPage();
        RnbHosuuJavascriptInterface js = jsIF(page);
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION,
                shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        // The check reads the current grant on each call: 0 before grantPermissions and 1 after
        // it, with the same interface object.
        assertEquals(0, js.checkSensorPermission());
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        assertEquals(1, js.checkSensorPermission());
    }

    // ---- on and off

    @Test
    public void turningOnAndOffFromItsPage() {
        // db() also initialises the database through the app model, which setUp left without a
        // helper.
        EnpDb db = db();
        long now = System.currentTimeMillis();
        // Yesterday holds 300 steps and today 40; the fourth value rises with the steps (1300,
        // then 1340).
        db.addStepLog(now - DAY, ymd(now - DAY), 300, 1300);
        db.addStepLog(now, ymd(now), 40, 1340);

        WebHosuuActivity page = openStepsPage();
        RnbHosuuJavascriptInterface js = jsIF(page);
        // With the user setting still off, opening the page starts no service.
        assertNull(shadowOf(app).getNextStartedService());      // off by default
        assertEquals(0, js.getIsPedometerEnabled());

        // route already asserts that the link is taken over; the URL it returns only has to exist.
        assertTrue(route(page, "habapp://isPedometerEnabled=true") != null);
        assertTrue(SpAppPref.getPref(app).getBoolean("sp.stepsensor.user.available", false));
        assertEquals(1, js.getIsPedometerEnabled());
        // stepsOn sums all of yesterday from 00:00:00 to 23:59:59 and now finds 0, while today's
        // 40 remains.
        assertEquals(0, stepsOn(db, now - DAY));                 // yesterday's log cleared
        assertEquals(40, js.getTodayStep());                     // today's kept
        // Both latest values read -1 rather than the default 0 passed in, which shows that turning
        // on wrote them.
        assertEquals(-1L, db.readUtilityTable(EnpDb.KEY_LATEST_STEP, 0));
        assertEquals(-1L, db.readUtilityTable(EnpDb.KEY_LATEST_TIME, 0));
        // Turning on writes the user preference and starts StepSensorService.
        assertEquals(StepSensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Turning off writes false and stops the same service, read from the stopped-service
        // queue.
        route(page, "habapp://isPedometerEnabled=false");
        assertFalse(SpAppPref.getPref(app).getBoolean("sp.stepsensor.user.available", true));
        assertEquals(StepSensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // On a device marked without the sensors, turning it on starts nothing.
        SpAppPref.getPref(app).edit().putBoolean("sp.stepsensor.available", false).commit();
        // sp.stepsensor.available is false, so the same route that started the service before now
        // leaves the queue empty.
        route(page, "habapp://isPedometerEnabled=true");
        assertNull(shadowOf(app).getNextStartedService());
    }

    // ---- counting

    @Test
    public void sensorEventsAddUpToTodaysStepsOnThePage() {
        // A step counter is added so the service built below can register for its events.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        WebHosuuActivity page = openStepsPage();
        route(page, "habapp://isPedometerEnabled=true");
        // The intent started by turning the pedometer on is reused to create the service.
        Intent start = shadowOf(app).getNextStartedService();

        // Yesterday the service counted 4000 → 4050 (the service takes the time from the system clock).
        EnpDb db = db();
        long yesterday = System.currentTimeMillis() - DAY;
        // The two logs place yesterday at a counter of 4000, then 4050, so yesterday's total is
        // 50.
        db.addStepLog(yesterday, ymd(yesterday), 0, 4000);
        db.addStepLog(yesterday + 1000, ymd(yesterday), 50, 4050);

        // create() alone is enough for the service to register its listener with the sensor
        // manager.
        ServiceController<StepSensorService> service = Robolectric.buildService(StepSensorService.class, start).create();
        for (float counter : new float[]{4060, 4090, 7}) {      // the last after a reboot reset the counter
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)).setValues(new float[]{counter}).build());
        }
        // From the last counter of 4050, 4060 adds 10 and 4090 adds 30; 7 is below 4090 and counts
        // as 7 since the reset, so today shows 47.
        assertEquals(10 + 30 + 7, jsIF(page).getTodayStep());
        // readDailySteps returns totals keyed by date; yesterday's total is still 50, so the new
        // events went to today only.
        assertEquals(Long.valueOf(50), db.readDailySteps(null, ymd(System.currentTimeMillis())).get(ymd(yesterday)));

        service.destroy();
        // Destroying the service removes its sensor listener.
        assertFalse(shadowOf(sensors).hasListener(service.get()));
    }

    @Test
    public void serviceStopsOnADeviceWithoutStepCounter() {
        // No step counter was added to the sensor manager in this test, so the service stops
        // itself during create.
        ServiceController<StepSensorService> service = Robolectric.buildService(StepSensorService.class).create();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    // ---- start-up

    @Test
    public void splashStartsServiceOnlyWithSensorsAndUserOn() {
        // No sensors: marked missing, and the page is told so.
        SpAppPref.getPref(app).edit().putBoolean("sp.stepsensor.user.available", true).commit();
        // The sensor check runs in the splash's create, so later lifecycle steps are not needed.
        Robolectric.buildActivity(SplashActivity.class).create();
        assertFalse(SpAppPref.getPref(app).getBoolean("sp.stepsensor.available", true));
        assertNull(shadowOf(app).getNextStartedService());
        // The page reports the missing sensors through the interface with 0.
        assertEquals(0, jsIF(openStepsPage()).getIsPedometerSensorAvailable());

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both a step counter and a step detector are added before the next splash start.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        // The availability flag is set back to true because the previous splash start wrote false;
        // only the user setting is off now.
        SpAppPref.getPref(app).edit().putBoolean("sp.stepsensor.available", true)
                .putBoolean("sp.stepsensor.user.available", false).commit();
        Robolectric.buildActivity(SplashActivity.class).create();
        // The sensors are present, but with the user setting off no service starts.
        assertNull(shadowOf(app).getNextStartedService());

        SpAppPref.getPref(app).edit().putBoolean("sp.stepsensor.user.available", true).commit();
        Robolectric.buildActivity(SplashActivity.class).create();
        // With the sensors present and the user setting on, the splash starts the service.
        assertEquals(StepSensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, jsIF(openStepsPage()).getIsPedometerSensorAvailable());
    }

    // ---- daily upload

    @Test
    public void mainStartSendsTheUnsentDaysOncePerDay() throws Exception {
        // registerUser registers u1 with the stub and then keeps k1, the same key setUp stored, so
        // the server accepts the upload.
        registerUser("k1");
        SpAppPref.getPref(app).edit().putBoolean("sp.stepsensor.user.available", true).commit();
        long now = System.currentTimeMillis();
        EnpDb db = db();
        // Three days of logs: 120 steps two days ago, 340 yesterday and 55 today.
        db.addStepLog(now - 2 * DAY, ymd(now - 2 * DAY), 120, 120);
        db.addStepLog(now - DAY, ymd(now - DAY), 340, 460);
        db.addStepLog(now, ymd(now), 55, 515);

        Path sent = stub.getDataDir().resolve("steps.json");
        // Starting the main screen sends the unsent days in the background.
        Robolectric.buildActivity(MainActivity.class).create().start();
        // The sent date is written only after an upload completes, so its appearance means
        // steps.json is ready to read.
        waitFor(() -> SpAppPref.getPref(app).getString("sp.sports.step.send", null) != null);
        // The uploaded JSON is keyed by user id, and under it each date maps to that day's total.
        JsonObject mine = JsonParser.parseString(Files.readString(sent)).getAsJsonObject().getAsJsonObject("u1");
        assertEquals(2, mine.size());                            // today is not sent yet
        assertEquals(120, mine.get(ymd(now - 2 * DAY)).getAsLong());
        assertEquals(340, mine.get(ymd(now - DAY)).getAsLong());
        // The last sent day is stored as yesterday, which is what makes the next start on the same
        // day send nothing.
        assertEquals(ymd(now - DAY), SpAppPref.getPref(app).getString("sp.sports.step.send", null));

        // Started again the same day: nothing left to send.
        Files.delete(sent);
        // The sent date already covers yesterday, so this start writes no new steps.json.
        Robolectric.buildActivity(MainActivity.class).create().start();
        waitForBackgroundTasks();
        assertFalse(Files.exists(sent));
    }

    @Test
    public void dailyUploadSkippedWhenOffAndKeptForRetryWhenRefused() throws Exception {
        // The app keeps a key that differs from the one the stub registered, so the stub refuses
        // the upload.
        registerUser("other-key");
        db().addStepLog(System.currentTimeMillis() - DAY, ymd(System.currentTimeMillis() - DAY), 77, 77);
        Path sent = stub.getDataDir().resolve("steps.json");

        Robolectric.buildActivity(MainActivity.class).create().start();   // the user has it off
        waitForBackgroundTasks();
        // Yesterday has steps, but with the user setting off nothing is uploaded.
        assertFalse(Files.exists(sent));

        SpAppPref.getPref(app).edit().putBoolean("sp.stepsensor.user.available", true).commit();
        Robolectric.buildActivity(MainActivity.class).create().start();   // the server refuses the key
        waitForBackgroundTasks();
        assertFalse(Files.exists(sent));
        // A refused upload writes no file and leaves the sent date unset, so the same days remain
        // to be sent on a later start.
        assertNull(SpAppPref.getPref(app).getString("sp.sports.step.send", null));
    }

    // ---- helpers

    private WebHosuuActivity openStepsPage() {
        // Every test opens the steps page through STEPS_PAGE, which is also what the home and
        // settings paths must produce.
        Intent intent = new Intent(app, WebHosuuActivity.class).putExtra("url", STEPS_PAGE);
        return Robolectric.buildActivity(WebHosuuActivity.class, intent).setup().get();
    }

    private void assertStepsPageStays(Intent opened) {
        assertEquals(WebHosuuActivity.class.getName(), opened.getComponent().getClassName());
        // The intent is built into a real page to show that it neither finishes nor loads another
        // URL.
        WebHosuuActivity page = Robolectric.buildActivity(WebHosuuActivity.class, opened).setup().get();
        assertFalse(page.isFinishing());
        assertEquals(STEPS_PAGE, page.webView.getUrl());
    }

    /** Follows a link as the page would and returns the URL the page then shows. */
    private String route(WebHosuuActivity page, String url) {
        ShadowWebView web = shadowOf(page.webView);
        // Only a new load is pushed into the history; a link that loads nothing, or the same URL
        // again, leaves the history and the current URL unchanged.
        String before = web.getLastLoadedUrl();
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(page.webView, url));
        if (web.getLastLoadedUrl() != null && !web.getLastLoadedUrl().equals(before)) {
            web.pushEntryToHistory(web.getLastLoadedUrl());     // the load done, as a WebView keeps it
        }
        // getUrl reads the current entry of the shadow history, which is why a new load is pushed
        // into it first.
        return page.webView.getUrl();
    }

    private static RnbHosuuJavascriptInterface jsIF(WebHosuuActivity page) {
        // The page registers its interface under the name jsIF; the tests call its methods
        // directly as page script would.
        return (RnbHosuuJavascriptInterface) shadowOf(page.webView).getJavascriptInterface("jsIF");
    }

    private static EnpDb db() {
        // initDB runs before mDb is read, so the database exists even though setUp cleared the
        // helper.
        CustomApplication.getInstance().getModel().initDB();
        return CustomApplication.getInstance().getModel().mDb;
    }

    private static long stepsOn(EnpDb db, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Calendar months start at 0, so 1 is added to give 1 to 12 for sumTotalStepSpan.
        int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DATE);
        return db.sumTotalStepSpan(y, m, d, 0, 0, 0, y, m, d, 23, 59, 59);
    }

    private static String ymd(long time) {
        // Locale.US keeps the digits ASCII; the date uses the default time zone, which is how the
        // tests key logs and expected totals.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(time);
    }

    private void registerUser(String keyInApp) throws Exception {
        register(stub);
        // The key is replaced after registration, so a key other than k1 makes the stub refuse the
        // later upload.
        SpAppPref.getPref(app).edit().putString("rnb_key", keyInApp).commit();
    }
}
