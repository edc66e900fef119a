/*
 * Drives the coupon, gacha and event screens under Robolectric, reaching each one from a link on
 * the notification history page and then walking through its QR scan screen. fromNoticeHistory
 * starts NotificationHistoryActivity, follows a link in its WebView and returns the intent that
 * link launched. start builds the target screen from that intent, and answer feeds a scan result
 * back to the QR activity. Shared preferences written at the top of each test supply the user id
 * and profile values that appear in the loaded URLs. Started intents are read with nextStarted in
 * the order the screens launched them, so the assertions must follow that same order.
 */
package jp.co.dranorix.habapp.main;

import static jp.co.dranorix.habapp.main.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import jp.co.dranorix.habapp.StubServerRule;

/** Coupons, gacha and events, with their QR scans. */
@RunWith(RobolectricTestRunner.class)
public class QrJobsTest {

    /**
     * Because this is a JUnit rule field, the stub server is set up before each test method and
     * torn down after it.
     */
    @Rule public StubServerRule stub = new StubServerRule();

    /** The intent a link of the notice history's page starts. */
    private static Intent fromNoticeHistory(String link) {
        // The history screen needs no extras, so it gets an empty intent; only the activity
        // started by following the link matters here.
        follow(frameWebView(start(NotificationHistoryActivity.class, new Intent())), link);
        return nextStarted();
    }

    private static <T extends Activity> T start(Class<T> c, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and WebView
        // exist before the test touches them.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Answers the scan the QR screen started (with the library's scanner) with text, null = cancel; waits out its delay. */
    private static void answer(Activity qr, String text) {
        // The QR screen launches the scanner for a result as soon as it is created, and the shadow
        // records that request so the test can reply to it.
        ShadowActivity.IntentForResult r = shadowOf(qr).getNextStartedActivityForResult();
        assertEquals(MyCaptureActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, r.requestCode);
        // The same launch also shows up as the next started activity; reading it here means a
        // later nextStarted sees the screen the scan opens rather than the scanner.
        assertEquals(r.intent, nextStarted());
        // A null text is replied as RESULT_CANCELED with no data; any other text goes back as
        // RESULT_OK with scanned(text) as the data.
        shadowOf(qr).receiveResult(r.intent, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                text == null ? null : scanned(text));
        // Advancing the paused main looper one second runs any work the QR screen posted with a
        // delay, so its finish or its next scan has happened before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void couponQrCodeOpensTheCouponPage() throws Exception {
        // rnb_id becomes user_id in the coupon URLs, while CITY_CODE, SEX and BIRTHDATE feed the
        // form JSON checked below.
        prefs().edit().putString("rnb_id", "u1").putString("CITY_CODE", "17201").putString("SEX", "2")
                .putString("BIRTHDATE", "19851201").commit();
        WebView wv = frameWebView(start(WebCouponActivity.class, fromNoticeHistory("in-app://coupon/")));
        assertEquals(SpAppURL.COUPON_TOP + "?user_id=u1", loaded(wv));
        // The JSON takes its keys from the page (citycode, sex, birthday) and its values from the
        // preferences written above.
        assertEquals("{\"citycode\":\"17201\",\"sex\":\"2\",\"birthday\":\"19851201\"}", bridge(wv).setCouponFormDataJson());
        // Calling onPageStarted directly with the coupon list URL is what triggers the
        // hab_coupon_list log checked next.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, "https://ap.station.example/api/coupon/coupon_list.php", null);
        assertTrue(logged("hab_coupon_list"));

        // The coupon_no query value is passed on as the checkNo extra, so coupon_no=12 arrives as
        // "12".
        assertTrue(follow(wv, "in-app://qr-reader?coupon_no=12"));
        assertTrue(logged("hab_coupon_qr"));
        Intent qrIntent = nextStarted();
        assertEquals("12", qrIntent.getStringExtra("checkNo"));
        QrActivity qr = start(QrActivity.class, qrIntent);
        // a code of another kind scans again; a coupon code opens its page
        answer(qr, "HabGetEventNo:900");
        assertFalse(qr.isFinishing());
        answer(qr, "HabGetCouponNo:A123");
        assertTrue(qr.isFinishing());
        WebView got = frameWebView(start(WebCouponActivity.class, nextStarted()));
        // The part after HabGetCouponNo: becomes get_no, so A123 gives get_no=A123, followed by
        // the stored user id.
        assertEquals(SpAppURL.COUPON_GET + "?get_no=A123&user_id=u1", loaded(got));
        // This assertion expects follow to return false for the check-event URL, unlike the in-app
        // routes above.
        assertFalse(follow(got, SpAppURL.COUPON_CHECK_EVENT + "?user_id=u1"));

        // cancelling the scan closes the QR screen
        QrActivity cancelled = start(QrActivity.class, qrIntent);
        answer(cancelled, null);
        assertTrue(cancelled.isFinishing());
        // After a cancel nothing else is started: the only intent, the scanner launch, was already
        // read inside answer.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // phone numbers dial; other sites open outside
        assertTrue(follow(got, "tel://0761000000"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel://0761000000", dial.getDataString());
        assertTrue(follow(got, "https://www.shop.example/"));
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        // a number with a "+" reaches the page as scanned
        QrActivity plus = start(QrActivity.class, qrIntent);
        answer(plus, "HabGetCouponNo:2+1");
        // Uri.getQueryParameter turns a raw "+" into a space, so reading back "2+1" shows the
        // scanned text was encoded before it went into the URL.
        assertEquals("2+1", Uri.parse(nextStarted().getStringExtra("INTENT_ACTION_EXTRA_URL")).getQueryParameter("get_no"));

        // on a device with no dialer (a tablet) a phone number does nothing
        shadowOf(app()).checkActivities(true);
        assertTrue(follow(got, "tel://0761000000"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void gachaQrCodeOpensTheCodeCheckPage() throws Exception {
        // Only rnb_id is needed here; it is sent as uuid in the gacha URLs.
        prefs().edit().putString("rnb_id", "u1").commit();
        WebGachaActivity gacha = start(WebGachaActivity.class, fromNoticeHistory("in-app://gacha_top/"));
        WebView wv = gacha.findViewById(R.id.webView);
        assertEquals("https://ap.broadcaster.example/api/gacha/gacha_top.php?uuid=u1", loaded(wv));
        assertTrue(follow(wv, "in-app://gacha-qr/"));
        assertTrue(logged("hab_gacha_qr"));
        // The gacha-qr route opens the scanner screen but leaves the gacha page open behind it.
        assertFalse(gacha.isFinishing());

        QrGachaActivity qr = start(QrGachaActivity.class, nextStarted());
        // A coupon code is the wrong kind here, so the gacha QR screen keeps scanning.
        answer(qr, "HabGetCouponNo:A123");
        assertFalse(qr.isFinishing());
        answer(qr, "HabGetGachaQr:77");
        assertTrue(qr.isFinishing());
        WebView check = start(WebGachaActivity.class, nextStarted()).findViewById(R.id.webView);
        // HabGetGachaQr:77 yields k_id=77 together with type=qr after the user's uuid.
        assertEquals("https://ap.broadcaster.example/api/gacha/code_check.php?uuid=u1&k_id=77&type=qr", loaded(check));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, check.getSettings().getMixedContentMode());
        shadowOf(check).getWebViewClient().onPageStarted(check, loaded(check), null);
        assertTrue(logged("hab_gacha_code_check"));
        // The play URL is expected to return false from follow, unlike the QR route above.
        assertFalse(follow(check, "https://ap.broadcaster.example/api/gacha/gacha_play.php?gacha_id=3&uuid=u1"));

        // a code with a "+" reaches the page as scanned
        QrGachaActivity plus = start(QrGachaActivity.class, new Intent());
        answer(plus, "HabGetGachaQr:7+7");
        // The gacha screens carry the target URL in the "url" extra, not in
        // INTENT_ACTION_EXTRA_URL as the coupon screens do.
        assertEquals("7+7", Uri.parse(nextStarted().getStringExtra("url")).getQueryParameter("k_id"));
    }

    @Test
    public void gachaLinksAndHomeDialog() {
        prefs().edit().putString("rnb_id", "u1").commit();
        // One intent is kept so that several fresh gacha screens can be opened on the same input
        // page further down.
        Intent keyword = fromNoticeHistory("in-app://keyword_gacha/");
        WebGachaActivity gacha = start(WebGachaActivity.class, keyword);
        WebView wv = gacha.findViewById(R.id.webView);
        assertEquals("https://ap.broadcaster.example/api/gacha/input_code.php?uuid=u1", loaded(wv));
        // outside links leave the gacha open
        for (String url : new String[] {"https://www.shop.example/", "https://ap.broadcaster.example/api/gacha/rule.pdf",
                "in-app://link_url/https://www.shop.example/a"}) {
            assertTrue(follow(wv, url));
            // For the link_url route the data is only the address after the prefix, so endsWith
            // covers both the plain links and the wrapped one.
            assertTrue(url.endsWith(nextStarted().getDataString()));
        }
        assertFalse(gacha.isFinishing());

        // close and BACK ask first: cancel stays, OK goes home
        gacha.findViewById(R.id.ic_close).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.gacha_dialog_title), shadowOf(d).getTitle().toString());
        // Cancel must neither close the gacha nor start any screen.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gacha.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Clearing the recorded dialogs makes getLatestAlertDialog return the one BACK opens, not
        // the dialog just cancelled.
        ShadowAlertDialog.reset();
        gacha.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Masking the flags checks only that FLAG_ACTIVITY_CLEAR_TOP is set, whatever other flags
        // the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(gacha.isFinishing());

        // in-app routes open their screen and close the gacha
        WebGachaActivity g2 = start(WebGachaActivity.class, keyword);
        follow(g2.findViewById(R.id.webView), "in-app://web/https://www.other.example/ex");
        Intent web = nextStarted();
        assertEquals("https://www.other.example/ex", web.getStringExtra("url"));
        assertTrue(web.getBooleanExtra("AllAllow", false));
        assertTrue(g2.isFinishing());
        WebGachaActivity g3 = start(WebGachaActivity.class, keyword);
        follow(g3.findViewById(R.id.webView), "in-app://coupon/");
        assertEquals(SpAppURL.COUPON_TOP + "?user_id=u1", nextStarted().getStringExtra("INTENT_ACTION_EXTRA_URL"));
        assertTrue(g3.isFinishing());

        // a movie link waits for its programme lookup; one the server lacks is reported and the gacha stays
        WebGachaActivity g4 = start(WebGachaActivity.class, keyword);
        assertTrue(follow(g4.findViewById(R.id.webView), "in-app://movie/999"));
        assertFalse(g4.isFinishing());
        // The programme lookup for 999 fails, so an error dialog appears instead of a new screen.
        assertEquals(text(R.string.msg_progrm_not_found), message(waitDialog()));

        // with no network: BACK closes the error, and BACK again leaves
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WebGachaActivity offline = start(WebGachaActivity.class, keyword);
        // The first BACK goes to the error dialog and only closes it; the second BACK, on the
        // activity itself, is the one that finishes it.
        waitDialog().onBackPressed();
        back(offline);
        assertTrue(offline.isFinishing());
    }

    @Test
    public void eventQrCodeOpensTheEntryPage() throws Exception {
        // These preferences make up the who query: rnb_id as uuid, PREF_CODE as p, CITY_NAME as
        // cn, SEX as s and BIRTHDATE as b.
        prefs().edit().putString("rnb_id", "u1").putString("PREF_CODE", "16").putString("CITY_NAME", "高岡市")
                .putString("SEX", "1").putString("BIRTHDATE", "19900101").commit();
        // cc is empty because CITY_CODE is not set, and cn is 高岡市 percent-encoded as UTF-8.
        String who = "uuid=u1&p=16&cc=&cn=%E9%AB%98%E5%B2%A1%E5%B8%82&s=1&b=19900101";
        Intent list = fromNoticeHistory("in-app://event/");
        WebView wv = frameWebView(start(WebEventActivity.class, list));
        assertEquals(SpAppURL.URL_FOR_APP + "event_list.php?" + who, loaded(wv));

        assertTrue(follow(wv, "in-app://qr-reader?event_id=5"));
        QrEventActivity qr = start(QrEventActivity.class, nextStarted());
        // A gacha code is the wrong kind here, so the event QR screen scans again.
        answer(qr, "HabGetGachaQr:77");
        assertFalse(qr.isFinishing());
        answer(qr, "HabGetEventNo:900");
        assertTrue(qr.isFinishing());
        WebView entry = frameWebView(start(WebEventActivity.class, nextStarted()));
        // The entry URL adds event_id 5 as id, a fixed type=2, and the scanned number 900.
        assertEquals(SpAppURL.URL_FOR_APP + "event_entry.php?" + who + "&id=5&type=2&number=900", loaded(entry));
        assertFalse(follow(entry, SpAppURL.URL_FOR_APP + "event_entry_confirm.php"));

        // a number with a "+" reaches the page as scanned
        assertTrue(follow(wv, "in-app://qr-reader?event_id=5"));
        QrEventActivity plus = start(QrEventActivity.class, nextStarted());
        answer(plus, "HabGetEventNo:A+12");
        assertEquals("A+12", Uri.parse(nextStarted().getStringExtra("url")).getQueryParameter("number"));

        // in 石川 (17) the list sends the city code instead of the name
        prefs().edit().putString("PREF_CODE", "17").putString("CITY_CODE", "17201").commit();
        // With PREF_CODE 17, cc carries CITY_CODE 17201 and cn is sent empty; the other fields
        // stay in the same order.
        assertTrue(loaded(frameWebView(start(WebEventActivity.class, list))).contains("&p=17&cc=17201&cn=&"));
    }
}
