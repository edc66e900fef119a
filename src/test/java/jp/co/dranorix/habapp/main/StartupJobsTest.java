/*
 * Robolectric tests that start SplashActivity the way the launcher or a deep link would, against a
 * StubServerRule whose data directory acts as the server. Each test first shapes what the server
 * answers, using helpers such as write, knownUser and register, and then launches the splash. It
 * then checks three things: the next started intent, which describe flattens to a string of target
 * and extras; the preferences the app saved; and the JSON files the server stored. Dialog tests
 * wait for the dialog and press its button, then check where the app goes next.
 */
package jp.co.dranorix.habapp.main;

import static jp.co.dranorix.habapp.main.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.time.Duration;

import jp.co.dranorix.habapp.StubServerRule;

/** Start-up (SplashActivity) and the deep link, from the launcher intent on. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own rule
     * object.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void freshInstallRegistersLoadsListsAndOpensFirstSettings() throws Exception {
        // The clock runs from the launch until the next activity has started, so the elapsed time
        // includes how long the splash stays on screen.
        long t0 = System.currentTimeMillis();
        SplashActivity splash = splash(launcher());
        Intent next = nextStarted();
        long elapsed = System.currentTimeMillis() - t0;

        assertEquals(".main.SettingsFirstActivity force_slide=1", describe(next));
        assertTrue(splash.isFinishing());
        // about a second at least: under 100 ms left it goes at once
        assertTrue("shown " + elapsed + " ms", elapsed >= 900);
        // The server keeps users under the rnb_id that the app saved, so the key the server stored
        // must equal the key the app kept locally.
        JsonObject user = stored(stub, "users.json").getAsJsonObject(pref("rnb_id"));
        assertEquals(user.get("key").getAsString(), pref("rnb_key"));
        // The push token reaches the server under the same user id, and the app keeps the same
        // token locally.
        JsonObject token = stored(stub, "tokens.json").getAsJsonObject(pref("rnb_id"));
        assertEquals(pref("PUSH_TOKEN"), token.get("token").getAsString());
        assertEquals("1720100", token.get("citycode").getAsString());

        AppModel model = ((CustomApplication) app()).getModel();
        // The lists that came from the server stay in the application's model: the prefecture
        // count, the first city for code 17, a code prefix shared by every city under 16, and the
        // weather cities for 18.
        assertEquals(47, model.getPrefList().size());
        assertEquals("金沢市", model.getCityList("17").get(0)[1]);
        assertTrue(model.getCityList("16").stream().allMatch(c -> c[0].startsWith("16")));
        assertEquals(3, model.getWeatherCityList("18").size());
    }

    @Test
    public void knownUserIsUpdatedAndGoesHomeWithTheSlideFlag() throws Exception {
        knownUser(stub);
        // An older stored version makes this launch report the app's own version. Both the server
        // record and the preference then read 50.
        SpAppPref.getPref(app()).edit().putInt("APP_VERSION", 49).commit();
        // The server's force flag comes back unchanged as the force_slide extra on the home
        // intent.
        write(stub, "force_flag.txt", "4");

        assertEquals(".main.MainActivity force_slide=4", describe(start(launcher())));
        assertEquals("50", stored(stub, "users.json").getAsJsonObject("u1").get("app_version").getAsString());
        assertEquals(50, SpAppPref.getPref(app()).getInt("APP_VERSION", 0));
    }

    @Test
    public void pushTokenIsKeptOnlyOnceTheServerTookIt() throws Exception {
        knownUser(stub);
        // With no stored token and a server that does not know the user, the token is sent but not
        // kept. The preference then reads as empty.
        prefs().edit().remove("PUSH_TOKEN").commit();
        write(stub, "users.json", "{}"); // the server does not know the user
        assertEquals(".main.MainActivity force_slide=1", describe(start(launcher())));
        assertEquals("", pref("PUSH_TOKEN"));

        // next launch, the user known: the token is sent again, and kept
        register(stub);
        assertEquals(".main.MainActivity force_slide=1", describe(start(launcher())));
        assertFalse(pref("PUSH_TOKEN").isEmpty());
        assertEquals(pref("PUSH_TOKEN"), stored(stub, "tokens.json").getAsJsonObject("u1").get("token").getAsString());
    }

    @Test
    public void updateRejectedByTheServerClosesTheSplash() throws Exception {
        knownUser(stub);
        // The wrong key makes the server refuse the update. OS_VERSION still holding its planted
        // value afterwards shows that the refused update wrote nothing locally.
        SpAppPref.getPref(app()).edit().putString("rnb_key", "wrong").putString("OS_VERSION", "1.0").commit();

        SplashActivity splash = splash(launcher());
        waitFor(splash::isFinishing);
        // No activity starts: the splash just finishes.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("1.0", pref("OS_VERSION"));
    }

    @Test
    public void outdatedAppShowsOnlyTheUpdateDialog() throws Exception {
        // A required_version of 51 is above the 50 the other tests show the app reports, so the
        // update dialog appears.
        write(stub, "version_info_android.json", "{\"required_version\":51,\"update_url\":\"market://details?id=x\","
                + "\"title\":\"更新\",\"message\":\"新版です\",\"btn_text\":\"更新する\"}");
        SplashActivity splash = splash(launcher());

        AlertDialog d = waitDialog();
        assertEquals("更新 新版です 更新する", shadowOf(d).getTitle() + " " + message(d) + " "
                + d.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The real sleep and two seconds of looper time give background work and the splash delay
        // time to run. No started activity and no users.json then show that the dialog holds back
        // both navigation and registration.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(Files.exists(stub.getDataDir().resolve("users.json")));

        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("android.intent.action.VIEW market://details?id=x", describe(nextStarted()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void youTubeLiveForcesTheYouTubeSlide() throws Exception {
        knownUser(stub);
        // A live stream in the YouTube list wins over the server's force flag: 2 becomes
        // force_slide=3.
        write(stub, "force_flag.txt", "2");
        write(stub, "youtube_list.json", "{\"is_live\":1,\"play_list\":[]}");

        assertEquals(".main.MainActivity force_slide=3", describe(start(launcher())));
    }

    @Test
    public void emergencyEventOpensTheSpecialPageOnce() throws Exception {
        knownUser(stub);
        // The event JSON is left open so that the test can close it with either start_time value.
        String event = "{\"event_id\":\"7\",\"url\":\"https://ap.station.example/s.html\",\"button_text\":\"特設\",\"next_date\":\"\",";
        write(stub, "emerge_event.json", event + "\"start_time\":1}");
        String special = ".main.WebSpecialActivity force_slide=1 url=https://ap.station.example/s.html";
        assertEquals(special, describe(start(launcher())));

        // once seen: start_time 1 goes home, start_time 0 opens the page again
        assertEquals(".main.MainActivity force_slide=1", describe(start(launcher())));
        write(stub, "emerge_event.json", event + "\"start_time\":0}");
        assertEquals(special, describe(start(launcher())));
    }

    @Test
    public void serverFailureShowsTheErrorDialogWhoseOkGoesOn() throws Exception {
        // An empty update_url and an unparseable prefecture list make the list load fail after the
        // version check.
        write(stub, "version_info_android.json", "{\"update_url\":\"\"}");
        write(stub, "pref_list.json", "not json");
        SplashActivity splash = splash(launcher());

        AlertDialog d = waitDialog();
        assertEquals("エラー 通信に失敗しました", shadowOf(d).getTitle() + " " + message(d));
        assertFalse(shadowOf(d).isCancelable());
        // the failed version check still lets registration run
        waitFor(() -> !pref("rnb_id").isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());

        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK button continues to the first settings screen. Only the target is compared, so
        // the extras are not checked.
        assertEquals(".main.SettingsFirstActivity", target(nextStarted()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deepLinkHandsItsTargetToHomeWhichOpensIt() throws Exception {
        knownUser(stub);
        // The deep link is aimed straight at SplashActivity, as the system would deliver it.
        Intent home = start(new Intent(Intent.ACTION_VIEW, Uri.parse("in-app://message/101")).setClass(app(), SplashActivity.class));
        assertEquals(".main.MainActivity target=in-app://message/101", describe(home));
        // The flags must be exactly NEW_TASK, with no other bit set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());

        // Building MainActivity with the intent the splash passed on shows that home reads the
        // target extra and opens the message screen.
        Robolectric.buildActivity(MainActivity.class, home).setup();
        assertEquals(".main.MessageActivity", target(nextStarted()));
    }
}
