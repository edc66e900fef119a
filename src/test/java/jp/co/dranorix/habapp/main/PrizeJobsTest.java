package jp.co.dranorix.habapp.main;

import static jp.co.dranorix.habapp.main.StartupJobsTest.app;
import static jp.co.dranorix.habapp.main.StartupJobsTest.knownUser;
import static jp.co.dranorix.habapp.main.StartupJobsTest.message;
import static jp.co.dranorix.habapp.main.StartupJobsTest.nextStarted;
import static jp.co.dranorix.habapp.main.StartupJobsTest.target;
import static jp.co.dranorix.habapp.main.StartupJobsTest.waitDialog;
import static jp.co.dranorix.habapp.main.StartupJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.Period;

import jp.co.dranorix.habapp.StubServerRule;
import jp.co.dranorix.habapp.bean.SubscriptionInfoData;

/** Prize list (SubscriptionListActivity) and prize check (PrizeCheckManager). */
@RunWith(RobolectricTestRunner.class)
public class PrizeJobsTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    // ---- helpers shared with SubscriptionFormJobsTest

    /** Gives the stand-in prize newId: seed prize baseId with the given keys (text values) replaced. */
    static void putPrize(StubServerRule stub, String newId, String baseId, String... keyValues) throws Exception {
        Path own = stub.getDataDir().resolve("prizes.json");
        Path file = Files.exists(own) ? own : Paths.get(System.getProperty("stubserver.seed"), "prizes.json");
        JsonObject prizes = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        JsonObject prize = prizes.getAsJsonObject(baseId).deepCopy();
        prize.addProperty("id", newId);
        for (int i = 0; i < keyValues.length; i += 2) {
            prize.addProperty(keyValues[i], keyValues[i + 1]);
        }
        prizes.add(newId, prize);
        Files.writeString(own, prizes.toString());
    }

    static WebView web(Activity a, int id) {
        return a.findViewById(id);
    }

    /** A link tapped in the page of a WebView: what its WebViewClient answers. */
    @SuppressWarnings("deprecation")
    static boolean tap(WebView w, String url) {
        return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
    }

    /** The prize list as the home menu opens it (MainActivity.startPrize). */
    static ActivityController<SubscriptionListActivity> prizeList(Intent intent) {
        return Robolectric.buildActivity(SubscriptionListActivity.class, intent).setup();
    }

    /** The intent the prize list builds for in-app://prize/&lt;id&gt;, opening the entry form. */
    static Intent formIntent(String prizeId) {
        SubscriptionListActivity list = prizeList(new Intent(app(), SubscriptionListActivity.class)).get();
        tap(web(list, R.id.subscriptionWebView), "in-app://prize/" + prizeId);
        return nextStarted();
    }

    /** in-app://prize/&lt;id&gt; tapped on a gacha page: the prize check runs (closing the page once something opens). */
    static WebGachaActivity gachaPrizeLink(String prizeId) {
        Intent i = new Intent(app(), WebGachaActivity.class).putExtra("url", SpAppURL.URL_GACHA_TOP + "u1");
        WebGachaActivity gacha = Robolectric.buildActivity(WebGachaActivity.class, i).setup().get();
        tap(web(gacha, R.id.webView), "in-app://prize/" + prizeId);
        return gacha;
    }

    /** The message of the (androidx) dialog the prize check shows. */
    static String checkMessage() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    // ---- jobs

    @Test
    public void listPageFromProfileOpensTheChosenPrizeForm() throws Exception {
        knownUser(stub);
        SpAppPref.getPref(app()).edit().putString("SEX", "2").putString("BIRTHDATE", "19900401")
                .putString("PREF_CODE", "17").putString("CITY_CODE", "17201").commit();
        SubscriptionListActivity list = prizeList(new Intent(app(), SubscriptionListActivity.class)).get();
        WebView w = web(list, R.id.subscriptionWebView);
        int age = Period.between(LocalDate.of(1990, 4, 1), LocalDate.now()).getYears();
        assertEquals("https://ap.station.example/api/prize_list2.php?is_appli=2&user_id=u1&s=2&a=" + age + "&p=17&c=17201",
                shadowOf(w).getLastLoadedUrl());

        assertTrue(tap(w, "in-app://prize/1"));
        Intent form = nextStarted();
        assertEquals(".main.SubscriptionActivity", target(form));
        SubscriptionInfoData data = (SubscriptionInfoData) form.getSerializableExtra("data");
        assertEquals(1, data.getId());
        assertEquals("番組オリジナルグッズ", data.getTitle());
        assertEquals("B賞 ステッカー", data.getPresent().get(1).getPresentName());
        assertEquals(5, new JSONObject(data.getsurvey1()).getInt("survey_id"));
        assertEquals("prize1.png", data.getTop_img());
    }

    @Test
    public void listRoutesItsLinksAndGoesBackThroughItsHistory() {
        SubscriptionListActivity list = prizeList(new Intent(app(), SubscriptionListActivity.class)).get();
        WebView w = web(list, R.id.subscriptionWebView);
        assertFalse(tap(w, "https://ap.station.example/api/prize_detail.php?id=1"));
        assertTrue(tap(w, "https://youtu.be/abc"));
        assertEquals("android.intent.action.VIEW https://youtu.be/abc", target(nextStarted()));
        assertTrue(tap(w, "https://www.station.example/event.html"));
        Intent inApp = nextStarted();
        assertEquals(".main.WebViewActivity", target(inApp));
        assertEquals("https://www.station.example/event.html", inApp.getStringExtra("url"));
        shadowOf(app()).checkActivities(true);
        assertTrue(tap(w, "in-app://unknown/1"));
        assertEquals("リンクが取得できませんでした", ShadowToast.getTextOfLatestToast());

        // a prize the server does not have
        assertTrue(tap(w, "in-app://prize/99"));
        assertEquals(app().getString(R.string.alert_message_server_error), message(waitDialog()));

        // BACK steps back through the pages first, then closes the list
        shadowOf(w).pushEntryToHistory(shadowOf(w).getLastLoadedUrl());
        shadowOf(w).pushEntryToHistory("https://ap.station.example/api/prize_detail.php?id=1");
        back(list);
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(list.isFinishing());
        back(list);
        assertTrue(list.isFinishing());
    }

    @Test
    public void prizeCheckOpensTheHookOrTheFormOrRefuses() throws Exception {
        knownUser(stub);
        putPrize(stub, "4", "3", "hook_url", "https://www.example.com/prize/4");

        WebGachaActivity gacha = gachaPrizeLink("3");
        Intent hook = nextStarted();
        assertEquals(".main.WebViewActivity", target(hook));
        assertEquals("https://www.entry-host.example/prize/3", hook.getStringExtra("url"));
        assertFalse(gacha.isFinishing());

        gacha = gachaPrizeLink("4");
        assertEquals("android.intent.action.VIEW https://www.example.com/prize/4", target(nextStarted()));
        assertTrue(gacha.isFinishing());

        gacha = gachaPrizeLink("1");
        Intent form = nextStarted();
        assertEquals(".main.SubscriptionActivity", target(form));
        assertEquals(1, ((SubscriptionInfoData) form.getSerializableExtra("data")).getId());
        assertTrue(gacha.isFinishing());

        gacha = gachaPrizeLink("99");
        assertEquals("応募情報の取得に失敗しました", checkMessage());
        assertFalse(gacha.isFinishing());
    }

    @Test
    public void adPageBeforeTheFormIsLeftOnceTheFormOpens() throws Exception {
        knownUser(stub);
        SpAppPref.getPref(app()).edit().putString("SEX", "1").putString("PREF_CODE", "16")
                .putString("CITY_CODE", "16201").commit();
        WebGachaActivity gacha = gachaPrizeLink("2");
        Intent ad = nextStarted();
        assertTrue(gacha.isFinishing());
        assertEquals(SpAppURL.SUBSCRIPTION_KOUKOKU + "?id=2&s=1&a=&p=16&c=16201", ad.getStringExtra("url"));

        ActivityController<SubscriptionListActivity> controller = prizeList(ad);
        WebView w = web(controller.get(), R.id.subscriptionWebView);
        assertEquals(ad.getStringExtra("url"), shadowOf(w).getLastLoadedUrl());
        shadowOf(w).getWebViewClient().onPageStarted(w, ad.getStringExtra("url"), null);
        assertTrue(tap(w, "in-app://prize/2"));
        Intent form = nextStarted();
        assertEquals(2, ((SubscriptionInfoData) form.getSerializableExtra("data")).getId());
        // the form now covers the list: the ad page must not be shown again on return
        controller.pause().stop();
        assertTrue(controller.get().isFinishing());
    }
}
