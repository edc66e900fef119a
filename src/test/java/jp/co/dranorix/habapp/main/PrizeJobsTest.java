/*
 * Robolectric tests of the prize list page, its link routing and back handling, and the prize
 * check that a gacha page's prize link starts, all served by a stub server rule. Helpers from
 * JobSupport prepare the stub's user and prize data, open the activities, follow links through the
 * WebView client and take the intents the activities start. Intents are compared as strings built
 * by target: a class name relative to the package for screen intents, or the action and URL for
 * view intents. Server answers arrive in the background, so dialogs are awaited and late answers
 * are drained before checks.
 */
package jp.co.dranorix.habapp.main;

import static jp.co.dranorix.habapp.main.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.Period;

import jp.co.dranorix.habapp.StubServerRule;
import jp.co.dranorix.habapp.bean.SubscriptionInfoData;

/** Prize list (SubscriptionListActivity) and prize check (PrizeCheckManager). */
@RunWith(RobolectricTestRunner.class)
public class PrizeJobsTest {

    /**
     * A fresh stub server per test, so user and prize data set in one test do not reach another.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void listPageFromProfileOpensTheChosenPrizeForm() throws Exception {
        // Makes u1 known to the stub, so the list URL carries user_id=u1.
        knownUser(stub);
        // These profile values become the query: s from SEX, a from the birth date, and p and c
        // from the prefecture and city codes.
        SpAppPref.getPref(app()).edit().putString("SEX", "2").putString("BIRTHDATE", "19900401")
                .putString("PREF_CODE", "17").putString("CITY_CODE", "17201").commit();
        SubscriptionListActivity list = prizeList(new Intent(app(), SubscriptionListActivity.class)).get();
        WebView w = web(list, R.id.subscriptionWebView);
        // The age is counted in whole years from the birth date, so the expected URL keeps the
        // lower age until the birthday each year.
        int age = Period.between(LocalDate.of(1990, 4, 1), LocalDate.now()).getYears();
        assertEquals("https://ap.station.example/api/prize_list2.php?is_appli=2&user_id=u1&s=2&a=" + age + "&p=17&c=17201",
                shadowOf(w).getLastLoadedUrl());

        // An in-app prize link is taken over: the prize is fetched and the form starts with it as
        // the serializable extra "data".
        assertTrue(follow(w, "in-app://prize/1"));
        Intent form = nextStarted();
        assertEquals(".main.SubscriptionActivity", target(form));
        SubscriptionInfoData data = (SubscriptionInfoData) form.getSerializableExtra("data");
        assertEquals(1, data.getId());
        assertEquals("番組オリジナルグッズ", data.getTitle());
        assertEquals("B賞 ステッカー", data.getPresent().get(1).getPresentName());
        // survey1 holds a JSON text, parsed here to read its survey_id.
        assertEquals(5, new JSONObject(data.getsurvey1()).getInt("survey_id"));
        assertEquals("prize1.png", data.getTop_img());
    }

    @Test
    public void listRoutesItsLinksAndGoesBackThroughItsHistory() {
        SubscriptionListActivity list = prizeList(new Intent(app(), SubscriptionListActivity.class)).get();
        WebView w = web(list, R.id.subscriptionWebView);
        // Mixed content is never allowed on the list's WebView.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, w.getSettings().getMixedContentMode());
        // A page on the API host stays in the WebView (false).
        assertFalse(follow(w, "https://ap.station.example/api/prize_detail.php?id=1"));
        // A short video link leaves the app through a VIEW intent, while a page on the main site
        // opens in WebViewActivity.
        assertTrue(follow(w, "https://youtu.be/abc"));
        assertEquals("android.intent.action.VIEW https://youtu.be/abc", target(nextStarted()));
        assertTrue(follow(w, "https://www.station.example/event.html"));
        Intent inApp = nextStarted();
        assertEquals(".main.WebViewActivity", target(inApp));
        assertEquals("https://www.station.example/event.html", inApp.getStringExtra("url"));
        // Starting an activity now fails when no activity matches, and an unknown in-app link must
        // then show the toast.
        shadowOf(app()).checkActivities(true);
        assertTrue(follow(w, "in-app://unknown/1"));
        assertEquals("リンクが取得できませんでした", ShadowToast.getTextOfLatestToast());

        // a prize the server does not have
        assertTrue(follow(w, "in-app://prize/99"));
        // The stub has no prize 99, so the fetch fails and the server error dialog is shown.
        assertEquals(app().getString(R.string.alert_message_server_error), message(waitDialog()));

        // BACK steps back through the pages first, then closes the list
        shadowOf(w).pushEntryToHistory(shadowOf(w).getLastLoadedUrl());
        // Two entries give the WebView a page to go back to on the first BACK.
        shadowOf(w).pushEntryToHistory("https://ap.station.example/api/prize_detail.php?id=1");
        back(list);
        // The first BACK calls goBack once and keeps the list open; the second, with no page left
        // behind it, finishes the list.
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(list.isFinishing());
        back(list);
        assertTrue(list.isFinishing());
    }

    @Test
    public void prizeCheckOpensTheHookOrTheFormOrRefuses() throws Exception {
        knownUser(stub);
        // Prize 4 gets a hook_url in the stub, so its check answers with that link rather than the
        // form.
        putPrize(stub, "4", "3", "hook_url", "https://www.example.com/prize/4");

        // Link 3 opens the entry page in WebViewActivity and leaves the gacha page open.
        WebGachaActivity gacha = gachaPrizeLink("3");
        Intent hook = nextStarted();
        assertEquals(".main.WebViewActivity", target(hook));
        assertEquals("https://www.entry-host.example/prize/3", hook.getStringExtra("url"));
        assertFalse(gacha.isFinishing());

        gacha = gachaPrizeLink("4");
        // Link 4 opens its hook URL through a VIEW intent and then finishes the gacha page.
        assertEquals("android.intent.action.VIEW https://www.example.com/prize/4", target(nextStarted()));
        assertTrue(gacha.isFinishing());

        gacha = gachaPrizeLink("1");
        Intent form = nextStarted();
        // Link 1 opens the form with prize 1 and finishes the gacha page.
        assertEquals(".main.SubscriptionActivity", target(form));
        assertEquals(1, ((SubscriptionInfoData) form.getSerializableExtra("data")).getId());
        assertTrue(gacha.isFinishing());

        gacha = gachaPrizeLink("99");
        // The unknown prize 99 shows a failure message and keeps the gacha page.
        assertEquals("応募情報の取得に失敗しました", checkMessage());
        assertFalse(gacha.isFinishing());

        // the user leaves before the answer comes: nothing is shown on the closed screen
        Dialog shown = ShadowDialog.getLatestDialog();
        // The page is finished before the background answer arrives; once the tasks drain, the
        // latest dialog is still the earlier one.
        gachaPrizeLink("99").finish();
        waitForBackgroundTasks();
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void adPageBeforeTheFormIsLeftOnceTheFormOpens() throws Exception {
        knownUser(stub);
        SpAppPref.getPref(app()).edit().putString("SEX", "1").putString("PREF_CODE", "16")
                .putString("CITY_CODE", "16201").commit();
        WebGachaActivity gacha = gachaPrizeLink("2");
        Intent ad = nextStarted();
        assertTrue(gacha.isFinishing());
        // No birth date is stored, so a is empty in the ad URL while s, p and c come from the
        // stored profile.
        assertEquals(SpAppURL.SUBSCRIPTION_KOUKOKU + "?id=2&s=1&a=&p=16&c=16201", ad.getStringExtra("url"));

        // The list is built from the ad intent and loads the ad URL first.
        ActivityController<SubscriptionListActivity> controller = prizeList(ad);
        WebView w = web(controller.get(), R.id.subscriptionWebView);
        assertEquals(ad.getStringExtra("url"), shadowOf(w).getLastLoadedUrl());
        // Robolectric's WebView does not report page starts, so onPageStarted is called by hand
        // with the ad URL.
        shadowOf(w).getWebViewClient().onPageStarted(w, ad.getStringExtra("url"), null);
        assertTrue(follow(w, "in-app://prize/2"));
        Intent form = nextStarted();
        assertEquals(2, ((SubscriptionInfoData) form.getSerializableExtra("data")).getId());
        // the form now covers the list: the ad page must not be shown again on return
        controller.pause().stop();
        // Stopping the list while the form covers it finishes it, so returning from the form does
        // not show the ad again.
        assertTrue(controller.get().isFinishing());
    }
}
