/*
 * Robolectric tests of the messaging service and the activities its notifications open. onNewToken
 * stores a changed token and posts it together with the user's push settings to the stub, which
 * writes tokens.json keyed by user id; without a registered user, or with the token unchanged,
 * nothing is sent. onMessageReceived turns data messages into notifications, taking the title and
 * target from a JSON "data" field or from flat keys, with ids taken from LAST_NOTIFICATION_ID.
 * Each tap leads through the splash to MainActivity with a "target" extra, and a video push passes
 * first through a dialog activity when the app is running.
 */
package jp.co.dranorix.habapp.main;

import static jp.co.dranorix.habapp.main.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import jp.co.dranorix.habapp.StubServerRule;

/** Push jobs: the token upload and the notifications of data messages, with their taps. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @Rule public StubServerRule stub = new StubServerRule();

    private final CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
    /**
     * The preferences are read live, so values the service writes in the background show up in
     * later asserts.
     */
    private final SharedPreferences prefs = SpAppPref.getPref(app);

    @Test
    public void newTokenIsStoredAndSentWithTheSettings() throws Exception {
        register(stub);
        // The settings are stored before the token arrives so they travel with it. TEIJI_FRI false
        // is sent as asaichi_fri false, while days not stored are sent as true.
        prefs.edit().putString("PUSH_STATUS", "0").putString("WARNING", "1820100").putBoolean("TEIJI_FRI", false)
                .putInt("TEIJI_TIME", 2).putBoolean("PUSH_NOTICE", false).commit();
        SpAppMessagingService service = Robolectric.buildService(SpAppMessagingService.class).create().get();
        Path tokens = stub.getDataDir().resolve("tokens.json");

        // The service does the upload in the background, so the file is awaited rather than read
        // at once.
        service.onNewToken("tok-A");
        waitFor(() -> Files.exists(tokens));
        service.onNewToken("tok-B");
        // The file already exists after tok-A, so the wait is for its content to carry tok-B.
        waitFor(() -> read(tokens).contains("tok-B"));

        assertEquals("tok-B", prefs.getString("PUSH_TOKEN", null));
        JSONObject sent = new JSONObject(read(tokens)).getJSONObject("u1");
        assertEquals("tok-B", sent.getString("token"));
        assertEquals("0", sent.getString("status"));
        assertEquals("1820100", sent.getString("citycode"));
        assertFalse(sent.getBoolean("asaichi_fri"));
        // asaichi_mon is true with nothing stored for Monday, as is news_push below.
        assertTrue(sent.getBoolean("asaichi_mon"));
        assertEquals(2, sent.getInt("asaichi_time"));
        assertFalse(sent.getBoolean("notice_push"));
        assertTrue(sent.getBoolean("news_push"));
    }

    @Test
    public void tokenSendKeepsTheStoredReceiveTimes() throws Exception {
        register(stub);
        prefs.edit().putString("PUSH_START_TIME", "7:00").putString("PUSH_END_TIME", "22:00").commit();
        SpAppMessagingService service = Robolectric.buildService(SpAppMessagingService.class).create().get();
        service.onNewToken("tok-A");
        waitFor(() -> Files.exists(stub.getDataDir().resolve("tokens.json")));
        waitForBackgroundTasks();

        // PUSH_STATUS was never set in this test; it reads "1" only because the service wrote it
        // back after sending.
        assertEquals("1", prefs.getString("PUSH_STATUS", null)); // the write-back has run
        // The stored receive times stay as they were after the write-back.
        assertEquals("7:00 22:00", prefs.getString("PUSH_START_TIME", null) + " " + prefs.getString("PUSH_END_TIME", null));
    }

    @Test
    public void tokenIsNotSentWithoutUserNorWhenUnchanged() throws Exception {
        SpAppMessagingService service = Robolectric.buildService(SpAppMessagingService.class).create().get();
        service.onNewToken("tok-A");
        waitForBackgroundTasks();
        // With no registered user the token is neither sent nor kept.
        assertFalse(prefs.contains("PUSH_TOKEN")); // not kept, so the splash sends it after registering
        assertFalse(prefs.contains("PUSH_STATUS")); // written back only after a send

        register(stub);
        prefs.edit().putString("PUSH_TOKEN", "tok-A").commit();
        // The user is now registered, but the token equals the stored one, so no tokens.json is
        // written.
        service.onNewToken("tok-A");
        waitForBackgroundTasks();
        assertFalse(Files.exists(stub.getDataDir().resolve("tokens.json")));
    }

    @Test
    public void messagesBecomeNotificationsWhoseTapOpensTargetThroughSplash() throws Exception {
        register(stub);
        prefs.edit().putBoolean("FIRST_SETTING", false).putString("PUSH_TOKEN", "tok-A").commit();
        SpAppMessagingService service = Robolectric.buildService(SpAppMessagingService.class).create().get();
        // The title and url come from the JSON in "data", and the long message becomes the big
        // text.
        service.onMessageReceived(push("message", "今夜の特集番組のお知らせです。ぜひご覧ください。",
                "data", "{\"title\":\"番組のお知らせ\",\"url\":\"in-app://history/\"}"));
        // With an empty title the app name is used, and the url key gives the target directly.
        service.onMessageReceived(push("message", "号外", "title", "", "url", "in-app://web/https://www.example.jp/a"));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.channel_name),
                nm.getNotificationChannel(app.getString(R.string.push_channel_id)).getName().toString());
        // With no id stored, the first notification gets id 2 and the second id 3.
        Notification first = shadowOf(nm).getNotification(2);
        assertEquals("番組のお知らせ", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("今夜の特集番組のお知らせです。ぜひご覧ください。", first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Notification second = shadowOf(nm).getNotification(3);
        assertEquals(app.getString(R.string.app_name), second.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("号外", second.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The short message is set as plain text only, with no big text.
        assertNull(second.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        assertEquals("in-app://web/https://www.example.jp/a", tapIntent(second).getStringExtra("target"));

        // Every tap is first routed to the splash, not straight to the target.
        Intent tap = tapIntent(first);
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        Intent main = throughSplash(tap);
        assertEquals("in-app://history/", main.getStringExtra("target"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent history = shadowOf(home).getNextStartedActivity();
        // MainActivity acts on the history target by opening NotificationHistoryActivity on its
        // push tab.
        assertEquals(NotificationHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("push", history.getStringExtra("tab"));
    }

    @Test
    public void badDataGivesAppNameAndNoTargetAndIdsWrapAfter99() {
        prefs.edit().putInt("LAST_NOTIFICATION_ID", 99).commit();
        SpAppMessagingService service = Robolectric.buildService(SpAppMessagingService.class).create().get();
        // The "data" value is cut off and is not valid JSON: the title falls back to the app name
        // and the target to an empty string.
        service.onMessageReceived(push("message", "本文", "data", "{\"title\":"));

        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("本文", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = tapIntent(n);
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("", tap.getStringExtra("target"));
        // A stored id of 99 makes this notification id 2, and 2 is stored as the last id.
        assertEquals(2, prefs.getInt("LAST_NOTIFICATION_ID", 0));
    }

    @Test
    public void youtubePushAsksFirstWhenAppRunsThenOpensYouTubeSlide() throws Exception {
        register(stub);
        prefs.edit().putBoolean("FIRST_SETTING", false).putString("PUSH_TOKEN", "tok-A").commit();
        SpAppMessagingService service = Robolectric.buildService(SpAppMessagingService.class).create().get();
        service.onMessageReceived(push("message", "ライブ配信中", "url", "in-app://home_youtube/"));
        Intent tap = tapIntent(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));
        // A video target makes the tap open DialogMessagingActivity instead of the splash.
        assertEquals(DialogMessagingActivity.class.getName(), tap.getComponent().getClassName());

        // app not running: straight to the splash with the target
        Intent next = startedBy(Robolectric.buildActivity(DialogMessagingActivity.class, tap).setup().get());
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("in-app://home_youtube/", next.getStringExtra("target"));

        // app running: the question, "no" closes it
        app.setLaunchedApp(true);
        CallPushDialogActivity ask = Robolectric.buildActivity(CallPushDialogActivity.class,
                startedBy(Robolectric.buildActivity(DialogMessagingActivity.class, tap).setup().get())).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("HABアプリで動画を視聴しますか？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // "No" only finishes the question; nothing is started.
        assertTrue(ask.isFinishing());
        assertNull(shadowOf(ask).getNextStartedActivity());

        // "yes" restarts through the splash onto the YouTube slide
        ask = Robolectric.buildActivity(CallPushDialogActivity.class,
                startedBy(Robolectric.buildActivity(DialogMessagingActivity.class, tap).setup().get())).setup().get();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent splash = shadowOf(ask).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // "Yes" restarts the app in a new task through the splash, with exactly these two flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, splash.getFlags());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, throughSplash(splash)).setup()
                .windowFocusChanged(true).get();
        idle();
        assertEquals(3, ((ViewPager) home.findViewById(R.id.mainPager)).getCurrentItem());
    }

    // ---- helpers

    /** A data message as the push host delivers it. */
    private static RemoteMessage push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Keys and values alternate, so an odd count would read past the end and throw.
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    private static Intent tapIntent(Notification n) {
        assertNotNull(n);
        // The notification's PendingIntent keeps the intent it was made with, which is what a tap
        // would send.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static Intent startedBy(Activity act) {
        // The activity must have finished after starting its successor, so each hop leaves nothing
        // behind.
        assertTrue(act.isFinishing());
        return shadowOf(act).getNextStartedActivity();
    }

    /** Starts the splash with the tap's intent and returns the MainActivity intent it starts. */
    private static Intent throughSplash(Intent tap) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // The splash finishes only after its own background work, so the test waits for it.
        waitFor(splash::isFinishing);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    private static String read(Path p) {
        try {
            return Files.readString(p);
        } catch (IOException e) {
            // The IOException is wrapped so read can be called inside the waitFor conditions.
            throw new UncheckedIOException(e);
        }
    }
}
