/*
 * Each test builds an activity under Robolectric, takes the WebView it holds and asserts on the
 * URL it loaded, on how its client answers a link, and on the JSON the habapp bridge returns.
 * Preferences are written and committed before an activity is built, so the values are stored
 * before the activity starts. Shared helpers come from JobSupport. The intent a click starts is
 * read with nextStarted right after that click. The StubServerRule field gives the data directory
 * that one test overwrites to make a list load fail.
 */
package jp.co.dranorix.habapp.main;

import static jp.co.dranorix.habapp.main.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;

import jp.co.dranorix.habapp.StubServerRule;
import jp.co.dranorix.habapp.adapter.KeyValuePair;

/** In-app web pages, weather detail, questionnaire and the habapp JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesJobsTest {

    /**
     * JUnit needs a rule field to be public; its data directory is written by the point-list
     * failure test.
     */
    @Rule public StubServerRule stub = new StubServerRule();

    /**
     * setup() takes the activity through create, start and resume with the given intent, so the
     * page named by the intent's url extra has been asked for before the view is returned.
     */
    private static WebView webViewOf(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().findViewById(R.id.webView);
    }

    @Test
    public void homeMenusAndSettingsOpenTheirPagesInApp() throws Exception {
        // Stored before MainActivity is built; the horoscope button's page is expected to carry
        // this code as its type parameter, here type=05.
        prefs().edit().putString("CONSTELLATION_CODE", "05").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // buttons and pages are parallel arrays: the click on buttons[i] must open pages[i], so a
        // new button needs its page at the same index.
        int[] buttons = {R.id.topBtn5, R.id.rightBtn1, R.id.topBtn6, R.id.rightBtn3, R.id.rightBtn4, R.id.bottomBtn4};
        String[] pages = {"https://ap.tv-station.example/api/hab_live.php", "https://ap.tv-station.example/api/ishikawa_live.php",
                "https://www.tv-station.example/news/?appli=APP", "https://ap.tv-station.example/api/traffic_list.php",
                "https://ap.tv-station.example/api/sns_list.php", "https://ap.tv-station.example/api/horoscope.php?type=05"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(pages[i], loaded(webViewOf(nextStarted())));
        }
        // The settings screen's policy button is expected to open its page in the same
        // WebViewActivity.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.policyBtn).performClick();
        assertEquals("https://api.station.example/api/terms_of_service.php", loaded(webViewOf(nextStarted())));

        // the picks slide's page reports a touch through the bridge
        bridge(main.findViewById(R.id.homeIchioshiWebview)).ichioshiTouchEvent("7", "https://ap.station.example/api/p7.php");
        // The touch should be recorded under this analytics event name.
        assertTrue(logged("hab_top_ichioshi_touch"));
    }

    @Test
    public void webViewLinkRules() throws Exception {
        WebView wv = webViewOf(new Intent().putExtra("url", "https://ap.tv-station.example/api/traffic_list.php"));
        // A page on the ap.tv-station host gets no bridge, while the station page opened with
        // AllAllow below gets one.
        assertNull(bridge(wv));
        // the first page's host and the station's hosts stay in; a PDF, other sites and schemes go out
        assertFalse(follow(wv, "https://ap.tv-station.example/api/traffic_detail.php?id=1"));
        assertFalse(follow(wv, "https://www.station.example/news/1.html"));
        // Links that stay in the view start no activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
        for (String url : new String[] {"https://ap.tv-station.example/api/map.pdf", "https://www.other.example/", "mailto:a@b.example"}) {
            assertTrue(url, follow(wv, url));
            assertEquals(url, nextStarted().getDataString());
        }
        assertTrue(follow(wv, "in-app://web/https://www.other.example/cp/"));
        assertEquals("https://www.other.example/cp/", nextStarted().getStringExtra("url"));

        // AllAllow (from the gacha) keeps every site in; the station's pages get the bridge
        WebView all = webViewOf(new Intent().putExtra("url", "https://ap.station.example/api/ex.php").putExtra("AllAllow", true));
        assertFalse(follow(all, "https://www.other.example/"));
        assertNotNull(bridge(all));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, all.getSettings().getMixedContentMode());
    }

    @Test
    public void weatherDetailShowsStoredPointAndPickersReloadIt() throws Exception {
        // The stored WEATHER code becomes the page's citycode, and the tomorrow tile asks for
        // isToday=0.
        prefs().edit().putString("WEATHER", "1720300").putString("WARNING", "1720300").putString("WEATHER_PREF", "17").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tomorrowWeatherParent).performClick();
        WebWeatherActivity w = Robolectric.buildActivity(WebWeatherActivity.class, nextStarted()).setup().get();
        WebView wv = w.findViewById(R.id.webView);
        assertEquals("https://ap.station.example/api/weather_detail.php?citycode=1720300&isToday=0", loaded(wv));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, wv.getSettings().getMixedContentMode());
        assertFalse(follow(wv, "https://ap.station.example/api/weather_detail.php?citycode=1720100&isToday=1"));
        assertTrue(follow(wv, "https://www.other.example/"));
        assertEquals("https://www.other.example/", nextStarted().getDataString());

        Spinner prefSp = w.findViewById(R.id.webWeatherPrefSp);
        Spinner citySp = w.findViewById(R.id.webWeatherAreaSp);
        TextView title = w.findViewById(R.id.webWeatherAreaText);
        // The point list loads in the background, so the spinner is polled until it holds more
        // than one entry.
        waitFor(() -> citySp.getCount() > 1);
        // Before any pick, the selected point is the stored WEATHER code.
        assertEquals("1720300", ((KeyValuePair) citySp.getSelectedItem()).getKey());

        // pick 富山 (16): the city picker shows its points; pick its second: the page reloads
        int toyama = 0;
        while (!"16".equals(((KeyValuePair) prefSp.getItemAtPosition(toyama)).getKey())) toyama++;
        pick(prefSp, toyama);
        assertEquals(View.VISIBLE, citySp.getVisibility());
        // Picking a prefecture swaps the pickers: the city spinner shows and the prefecture
        // spinner hides, and the title asks for a city.
        assertEquals(View.INVISIBLE, prefSp.getVisibility());
        assertEquals("市町村▽", title.getText().toString());
        pick(citySp, 1);
        // The second point listed for the picked prefecture replaces the citycode while isToday
        // stays 0, and the title returns to the prefecture prompt.
        assertEquals("https://ap.station.example/api/weather_detail.php?citycode=1620200&isToday=0", loaded(wv));
        assertEquals("都道府県▽", title.getText().toString());
    }

    /**
     * Sends a touch-down before changing the selection, as a user's pick would, then idles the
     * main looper so work posted by the change runs before the caller asserts.
     */
    private static void pick(Spinner sp, int position) {
        long t = SystemClock.uptimeMillis();
        sp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        sp.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void weatherPointListFailureShowsErrorAndCloses() throws Exception {
        // Writing markup in place of the point list makes its parse fail, which must end in the
        // network-error dialog.
        Files.writeString(stub.getDataDir().resolve("weather_city_list.json"), "<html>");
        WebWeatherActivity w = Robolectric.buildActivity(WebWeatherActivity.class).setup().get();
        AlertDialog d = waitDialog();
        assertEquals(text(R.string.alert_message_network_error), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's work run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(w.isFinishing());
    }

    @Test
    public void questionnaireLogsPagesKeepsStationLinksAndFillsForms() throws Exception {
        prefs().edit().putString("MAIL_ADDRESS", "a@b.example").putString("TEL_NUMBER", "0761000000")
                .putString("BIRTHDATE", "19850704").putString("ZIP_CODE", "9200000").putString("FULL_NAME", "羽部 花子").commit();
        String top = "https://ap.station.example/api/question_parent.php";
        WebView wv = frameWebView(Robolectric.buildActivity(WebChoiceActivity.class,
                new Intent().putExtra("INTENT_ACTION_EXTRA_URL", top)).setup().get());
        assertEquals(top, loaded(wv));
        // The client's onPageStarted is called directly for the list page and a question page;
        // each start is expected to log its own event.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, top, null);
        shadowOf(wv).getWebViewClient().onPageStarted(wv, "https://ap.station.example/api/question_question.php?id=3", null);
        assertTrue(logged("hab_choice_list"));
        assertTrue(logged("hab_choice_answer_select"));

        assertFalse(follow(wv, "https://ap.station.example/api/question_response.php?id=3"));
        // Both the ap.station.example and bare station.example hosts stay in the questionnaire
        // view, while PDFs, other sites and tel: links go out.
        assertFalse(follow(wv, "https://station.example/contact.php"));
        for (String url : new String[] {"https://ap.station.example/api/rules.pdf", "https://www.other.example/", "tel:0761000000"}) {
            assertTrue(url, follow(wv, url));
            assertEquals(url, nextStarted().getDataString());
        }

        // its forms are filled from the stored profile
        JSONObject q = new JSONObject(bridge(wv).setQuestionFormDataJson());
        assertEquals("a@b.example", q.getString("mailaddress"));
        // No CITY_CODE is stored in this test, and the form is expected to carry this fixed value.
        assertEquals("9999999", q.getString("citycode"));
        // The age field is whole years divided by ten, so a person of 40 gets "4" and one of 39
        // gets "3".
        assertEquals(String.valueOf(Period.between(LocalDate.of(1985, 7, 4), LocalDate.now()).getYears() / 10), q.getString("age"));
        JSONObject p = new JSONObject(bridge(wv).setQuestionPrizeFormDataJson());
        assertEquals("9200000", p.getString("zip"));
        assertEquals("0761000000", p.getString("tel"));
        assertEquals("羽部 花子", p.getString("name"));

        // a questionnaire on another site gets no bridge
        assertNull(bridge(frameWebView(Robolectric.buildActivity(WebChoiceActivity.class,
                new Intent().putExtra("INTENT_ACTION_EXTRA_URL", "https://www.other.example/q.php")).setup().get())));

        // the station's page given by an http address loads over https, and no page mixes in plain-http parts
        WebView plain = frameWebView(Robolectric.buildActivity(WebChoiceActivity.class,
                new Intent().putExtra("INTENT_ACTION_EXTRA_URL", "http://ap.station.example/api/question_parent.php")).setup().get());
        // Given an http address on the station host, the view is expected to load the https form
        // of it.
        assertEquals(top, loaded(plain));
        assertNotNull(bridge(plain));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, wv.getSettings().getMixedContentMode());
    }

    @Test
    public void bridgeFillsPrizeFormsFromTheStoredProfile() throws Exception {
        prefs().edit().putString("CITY_NAME", "金沢市").putString("CITY_CODE", "17201").putString("BIRTHDATE", "20000105").commit();
        RnbJavascriptInterface b = bridge(webViewOf(new Intent().putExtra("url", "https://ap.station.example/api/prize_list2.php")));
        JSONObject f = new JSONObject(b.setFormDataJson());
        // The three fields are joined in one string so a single assert checks them all.
        assertEquals("金沢市/17201/20000105", f.getString("commoncityname") + "/" + f.getString("citycode") + "/" + f.getString("birthday"));
        JSONObject u = new JSONObject(b.setUserDataJson());
        // 20000105 splits into year, month and day without leading zeros, giving 2000/1/5.
        assertEquals("2000/1/5", u.getString("birthdate_y") + "/" + u.getString("birthdate_m") + "/" + u.getString("birthdate_d"));
        // Unlike the questionnaire form, this age is the full number of years.
        assertEquals(String.valueOf(Period.between(LocalDate.of(2000, 1, 5), LocalDate.now()).getYears()), u.getString("age"));

        // no birth date stored: the date and age fields stay empty
        prefs().edit().remove("BIRTHDATE").commit();
        u = new JSONObject(b.setUserDataJson());
        // Both the date fields and age are empty strings, so their concatenation is empty.
        assertEquals("", u.getString("birthdate_y") + u.getString("age"));
        // The questionnaire form's age is empty too when no birth date is stored.
        assertEquals("", new JSONObject(b.setQuestionFormDataJson()).getString("age"));
    }
}
