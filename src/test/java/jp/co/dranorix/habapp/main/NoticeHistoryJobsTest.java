/*
 * Robolectric tests for NotificationHistoryActivity, the notice and push history shown in a
 * WebView. history builds the screen and returns its frame WebView. follow feeds a URL to that
 * WebView and reports whether the screen handled it itself (true) or let it load in place (false).
 * The tests then read the loaded URL, the intents started and their extras, the analytics log and
 * the dialogs shown. They cover tab choice and the unread timestamp, link routing, and programme
 * lookups backed by the stub's lists.
 */
package jp.co.dranorix.habapp.main;

import static jp.co.dranorix.habapp.main.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;

import jp.co.dranorix.habapp.StubServerRule;

/** The notice and push history: tabs, unread mark, in-app:// routes, programme lookups. */
@RunWith(RobolectricTestRunner.class)
public class NoticeHistoryJobsTest {

    /**
     * Serves the programme lists. One test overwrites msg_program_list.json in its data directory
     * to serve a broken list.
     */
    @Rule public StubServerRule stub = new StubServerRule();

    /**
     * The screen's content is a WebView inside a frame; the tests drive it through that view.
     */
    private static WebView history(Intent intent) {
        return frameWebView(Robolectric.buildActivity(NotificationHistoryActivity.class, intent).setup().get());
    }

    @Test
    public void homeNoticeButtonOpensInfoTabAndMarksItRead_historyLinkOpensPushTab() throws Exception {
        // The push token is put into the history URL's token parameter.
        prefs().edit().putString("PUSH_TOKEN", "tok123").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainOshirase).performClick();
        // Taken after the tap but before the screen is built, so the stored TapOshiraseDate must
        // be at least this value if the info tab writes it.
        long before = System.currentTimeMillis();
        WebView info = history(nextStarted());
        assertEquals("https://api.broadcaster.example/api/push_history3.php?type=2&token=tok123&tab=info", loaded(info));
        assertTrue(prefs().getLong("TapOshiraseDate", 0) >= before);

        // the push tab leaves the unread mark alone
        prefs().edit().remove("TapOshiraseDate").commit();
        assertTrue(follow(info, "in-app://history/"));
        NotificationHistoryActivity push = Robolectric.buildActivity(NotificationHistoryActivity.class, nextStarted()).setup().get();
        // The history link opens the push tab, which must leave TapOshiraseDate unset.
        assertTrue(loaded(frameWebView(push)).endsWith("&tab=push"));
        assertFalse(prefs().contains("TapOshiraseDate"));

        // Close starts MainActivity and finishes the history screen.
        push.findViewById(R.id.ic_close).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(push.isFinishing());
    }

    @Test
    public void pageLinksOpenTheirScreens() throws Exception {
        // rnb_id supplies the user_id and uuid parameters below, and CONSTELLATION_CODE the
        // horoscope type=05.
        prefs().edit().putString("rnb_id", "u1").putString("CONSTELLATION_CODE", "05").commit();
        WebView wv = history(new Intent());
        String[][] routes = { // link, screen, extra, value
                {"in-app://web/https://www.station.example/sp/", "WebViewActivity", "url", "https://www.station.example/sp/"},
                {"in-app://news/", "WebViewActivity", "url", "https://www.broadcaster.example/news/?appli=HAB"},
                {"in-app://traffic/", "WebViewActivity", "url", "https://api.broadcaster.example/api/traffic_list.php"},
                {"in-app://sns/", "WebViewActivity", "url", "https://api.broadcaster.example/api/sns_list.php"},
                {"in-app://horoscope/", "WebViewActivity", "url", "https://api.broadcaster.example/api/horoscope.php?type=05"},
                {"in-app://coupon/", "WebCouponActivity", "INTENT_ACTION_EXTRA_URL", SpAppURL.COUPON_TOP + "?user_id=u1"},
                {"in-app://pedometer/", "WebHosuuActivity", "url", "https://ap.walkapp.example/api/pedometer/pedometer_steps.php?uuid=u1"},
                {"in-app://gacha_top/", "WebGachaActivity", "url", "https://ap.broadcaster.example/api/gacha/gacha_top.php?uuid=u1"},
                {"in-app://keyword_gacha/", "WebGachaActivity", "url", "https://ap.broadcaster.example/api/gacha/input_code.php?uuid=u1"},
                {"in-app://weather/", "WebWeatherActivity"}, {"in-app://event/", "WebEventActivity"},
                {"in-app://qr_gacha/", "QrGachaActivity"}, {"in-app://message/", "MessageActivity"},
                {"in-app://prize/", "SubscriptionListActivity"}, {"in-app://home_youtube/", "MainActivity"},
                {"in-app://information/", "NotificationHistoryActivity", "tab", "info"},
                {"in-app://movie/", "MovieActivity", "photo_flag", "false"},
                {"in-app://photo/", "MovieActivity", "photo_flag", "true"},
        };
        // Rows with two entries check only the target screen.
        for (String[] r : routes) {
            assertTrue(r[0], follow(wv, r[0]));
            Intent i = nextStarted();
            assertEquals(r[0], "jp.co.dranorix.habapp.main." + r[1], i.getComponent().getClassName());
            if (r.length > 2) {
                assertEquals(r[0], r[3], String.valueOf(i.getExtras().get(r[2])));
            }
            // Each link must start exactly one screen.
            assertNull(r[0], shadowOf(app()).getNextStartedActivity());
        }
        // bousai and other sites open outside; an unknown in-app:// link does nothing
        assertTrue(follow(wv, "in-app://bousai/"));
        // The disaster link leaves the app for an external address; an ordinary outside URL goes
        // out as ACTION_VIEW.
        assertEquals("https://pref-ishikawa.my.salesforce-sites.com/", nextStarted().getDataString());
        assertTrue(follow(wv, "https://www.other.example/page"));
        Intent out = nextStarted();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://www.other.example/page", out.getDataString());
        // Handled, so nothing loads in the WebView, yet nothing starts either.
        assertTrue(follow(wv, "in-app://nothing/"));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // the list's own pages load in place; a notice's detail is logged with its id
        assertFalse(follow(wv, "https://api.broadcaster.example/api/info_detail.php?id=42"));
        // The detail page's id is logged as hab_badge_list_select {id=42}.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("hab_badge_list_select {id=42}")));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void prizeLinkChecksThePrizeThenOpensItsPage() throws Exception {
        // Registration lets the prize check pass, and the prize page URL then ends with the link's
        // own path, /prize/3.
        register(stub);
        assertTrue(follow(history(new Intent()), "in-app://prize/3"));
        Intent got = nextStarted();
        assertEquals(WebViewActivity.class.getName(), got.getComponent().getClassName());
        assertEquals("https://www.entry-host.example/prize/3", got.getStringExtra("url"));
    }

    @Test
    public void programmeLinksOpenTheProgrammeScreen() throws Exception {
        // Programme links pass the last path segment as program_id; photo_flag is true only for
        // photo links.
        WebView wv = history(new Intent().putExtra("tab", "push"));
        String[][] links = {{"in-app://movie/202", "MovieActivity", "false"}, {"in-app://photo/203", "MovieActivity", "true"},
                {"in-app://message/102", "MessageActivity", "false"}};
        for (String[] l : links) {
            follow(wv, l[0]);
            Intent got = nextStarted();
            assertEquals("jp.co.dranorix.habapp.main." + l[1], got.getComponent().getClassName());
            assertEquals(l[0].substring(l[0].lastIndexOf('/') + 1), got.getStringExtra("program_id"));
            assertEquals(Boolean.parseBoolean(l[2]), got.getBooleanExtra("photo_flag", false));
        }
    }

    @Test
    public void programmeLookupErrorsShowDialogs() throws Exception {
        // a movie programme the list lacks
        WebView wv = history(new Intent().putExtra("tab", "push"));
        follow(wv, "in-app://movie/999");
        // An unknown movie programme gives an error dialog with title "エラー" and the not-found
        // message.
        AlertDialog d = waitDialog();
        assertEquals(text(R.string.msg_progrm_not_found), shadowOf(d).getMessage().toString());
        assertEquals("エラー", shadowOf(d).getTitle().toString());

        // a message programme list the server sends broken
        ShadowAlertDialog.reset();
        // An entry with no id makes the message lookup fail with msg_program_error, and no screen
        // starts.
        Files.writeString(stub.getDataDir().resolve("msg_program_list.json"), "[{\"name\":\"no id\"}]");
        follow(wv, "in-app://message/101");
        assertEquals(text(R.string.msg_program_error), shadowOf(waitDialog()).getMessage().toString());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
