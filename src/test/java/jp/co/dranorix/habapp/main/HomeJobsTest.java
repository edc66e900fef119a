/*
 * Drives the home screen MainActivity under Robolectric against a local server that StubServerRule
 * starts fresh for each test, with knownUser applied before each one. Each test builds the
 * activity through home, finds views and pager pages, and checks slides, ads, telop, notice badge,
 * version check, emergency event, slide-in menus and link routing. Most checks compare describe()
 * of the next started intent with an expected string. Server replies are varied by writing JSON
 * through write and then building or resuming the activity again.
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
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.dranorix.habapp.StubServerRule;

/** The home screen (MainActivity and its slides), started as the first-run settings start it. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Prefixes of the expected intent descriptions: API and TV begin URLs, WEB is the in-app web
     * screen with its url extra, and VIEW is a plain ACTION_VIEW intent.
     */
    private static final String API = "https://ap.tv-station.example/api/";
    private static final String TV = "https://www.tv-station.example/";
    private static final String WEB = ".main.WebViewActivity url=";
    private static final String VIEW = "android.intent.action.VIEW ";

    /**
     * The rule starts the server before each test and deletes its data folder afterwards, so files
     * written in one test don't carry into the next.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Both are replaced on every home call; view, page, open and resume act on the activity built
     * last.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity main;

    @Before
    public void user() throws Exception {
        knownUser(stub);
    }

    private void home(Intent intent) {
        // setup runs create, start and resume; windowFocusChanged(true) then reports window focus,
        // as a device does once the window is shown.
        ctl = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
        main = ctl.get();
    }

    private void home(String forceSlide) {
        // The force_slide extra carries the slide number as a string, 1 to 4, and the first test
        // checks that it becomes the pager's item.
        home(new Intent(app(), MainActivity.class).putExtra("force_slide", forceSlide));
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) main.findViewById(id);
    }

    private View page(int item) {
        // This tag is the one FragmentPagerAdapter gives its fragments; a page not yet created
        // gives null, and getView then throws NullPointerException.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainPager + ":" + item).getView();
    }

    private int item() {
        return ((ViewPager) view(R.id.mainPager)).getCurrentItem();
    }

    private boolean dotIsBlue(int n) {
        // Index 0 is filler so that n matches dot numbers 1 to 4; a dot counts as current when its
        // text color equals rnb_text_blue.
        int id = new int[]{0, R.id.home_paging1, R.id.home_paging2, R.id.home_paging3, R.id.home_paging4}[n];
        return ((TextView) view(id)).getCurrentTextColor() == ContextCompat.getColor(main, R.color.rnb_text_blue);
    }

    private void open(String target) {
        // newIntent delivers the target to the running activity through onNewIntent instead of
        // building a new one, so the pager state is kept between links.
        ctl.newIntent(new Intent(app(), MainActivity.class).putExtra("target", target));
    }

    private void resume() {
        // A pause and a resume without recreating views, so references taken earlier stay valid;
        // the tests use it to make the screen load again on resume.
        ctl.pause().resume();
    }

    /** A swipe to item that settles (the scroller runs on the looper's clock). */
    private void swipeTo(int item) {
        ViewPager pager = view(R.id.mainPager);
        // With smooth set the pager starts a scroll instead of jumping straight to the item.
        pager.setCurrentItem(item, true);
        // Twenty 50 ms steps cover one second; computeScroll is called by hand because nothing
        // draws the pager here, and the final idle runs what the settled page posts.
        for (int i = 0; i < 20; i++) {
            idle(50);
            pager.computeScroll();
        }
        idle(0);
    }

    // ---- pager, slides and ads

    @Test
    public void startSlideFollowsForceSlideAndIsYouTubeLive() {
        // Each slide number from 1 to 4 must become the pager's item and turn its dot blue.
        for (int n = 1; n <= 4; n++) {
            home(String.valueOf(n));
            assertEquals(n, item());
            assertTrue(dotIsBlue(n));
        }
        // Without force_slide the first slide, item 1, is shown.
        home(new Intent(app(), MainActivity.class));
        assertEquals(1, item());
        // as the notice history and the gacha page ask for the YouTube slide
        home(new Intent(app(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("is_youtube_live", true));
        assertEquals(3, item());
        // The center ad container is invisible while the YouTube slide is shown.
        assertEquals(View.INVISIBLE, view(R.id.centerAdmobParent).getVisibility());
    }

    @Test
    public void pagerWrapsAroundAndAdContainersGetTheirAds() {
        home("1");
        // Each of the three ad containers holds an AdView as its first child once setup is done.
        for (int id : new int[]{R.id.leftAdmobParent, R.id.rightAdmobParent, R.id.centerAdmobParent}) {
            assertTrue(((ViewGroup) view(id)).getChildAt(0) instanceof AdView);
        }
        // Items 0 and 5 are edge copies: settling on 0 lands on item 4 and settling on 5 lands on
        // item 1, so the four slides cycle.
        swipeTo(0);
        assertEquals(4, item());
        assertTrue(dotIsBlue(4));
        swipeTo(5);
        assertEquals(1, item());
        assertTrue(dotIsBlue(1));
        swipeTo(3);
        assertTrue(dotIsBlue(3));
        // The center ad is invisible on slide 3 and visible again on slide 2.
        assertEquals(View.INVISIBLE, view(R.id.centerAdmobParent).getVisibility());
        swipeTo(2);
        assertTrue(dotIsBlue(2));
        assertEquals(View.VISIBLE, view(R.id.centerAdmobParent).getVisibility());
    }

    @Test
    public void weatherSlideShowsDataIconsAndWarningsAndOpensTheDetail() throws Exception {
        home("1");
        View w = page(1);
        // The page is looked up once and its views are read again after the weather data arrives.
        waitFor(() -> text(w, R.id.home_content_title).equals("金沢の天気"));
        // Joins today's weather text, maximum temperature, minimum difference and tomorrow's rain
        // chance from the server's default weather data.
        assertEquals("雪 23 [-1] 50%", text(w, R.id.todayWeatherText) + " " + text(w, R.id.todayWeatherMaxTempText) + " "
                + text(w, R.id.todayWeatherMinDiffText) + " " + text(w, R.id.tomorrowWeatherRain));
        assertTrue(w.findViewById(R.id.todayWeatherParent).getContentDescription().toString().contains("天気は雪、最高気温は23度"));
        assertEquals(R.drawable.weather_snowy, shadowOf(((ImageView) w.findViewById(R.id.todayWeatherIcon)).getDrawable()).getCreatedFromResId());
        ViewGroup labels = w.findViewById(R.id.warningLabelParent);
        // Three warning labels are shown, the third being the wind advisory, and the alarm
        // background becomes visible.
        assertEquals(3, labels.getChildCount());
        assertEquals("強風注意報", ((TextView) labels.getChildAt(2)).getText().toString());
        assertEquals(View.VISIBLE, w.findViewById(R.id.alarmBgImage).getVisibility());

        w.findViewById(R.id.todayWeatherParent).performClick();
        // The detail URL ends with the same id that keys the weather JSON written below.
        assertEquals(".main.WebWeatherActivity isToday=1 url=" + SpAppURL.WEATHER_DETAIL_PAGE + "1720100", describe(nextStarted()));
        w.findViewById(R.id.tomorrowWeatherParent).performClick();
        // The tomorrow panel opens the same screen with isToday=0.
        assertTrue(describe(nextStarted()).contains("isToday=0"));
        assertTrue(logged("hab_top_weather"));

        // a special alarm outranks the rest; missing values show as "--"
        write(stub, "weather.json", "{\"1720100\":{\"cityname\":\"金沢\",\"special_alarm\":\"大雪特別警報\",\"warning\":\"なだれ注意報\"}}");
        home("1");
        View w2 = page(1);
        // With one special alarm and one warning, two labels remain and the special-alarm
        // background is visible.
        waitFor(() -> ((ViewGroup) w2.findViewById(R.id.warningLabelParent)).getChildCount() == 2);
        assertEquals(View.VISIBLE, w2.findViewById(R.id.spAlarmBgImage).getVisibility());
        // The data has no weather text, so the field shows "--".
        assertEquals("--", text(w2, R.id.todayWeatherText));
    }

    @Test
    public void newsSlideShowsThreeItemsWithThumbnailsAndLinks() {
        home("2");
        View n = page(2);
        // Waits for the last thumbnail to hold a decoded bitmap before the texts are read.
        waitFor(() -> ((ImageView) n.findViewById(R.id.homeNewsThumbnail3)).getDrawable() instanceof BitmapDrawable);
        assertEquals("金沢で桜が満開に 週末は各地でイベント", text(n, R.id.homeNewsText1) + " " + text(n, R.id.homeNewsText3));

        n.findViewById(R.id.homeNews2).performClick();
        // A news item opens its link with ACTION_VIEW, while the bottom link opens the in-app web
        // screen with appli=STATION.
        assertEquals(VIEW + "https://www.broadcaster.example/news/2", describe(nextStarted()));
        n.findViewById(R.id.homeNewsBottomLinkText).performClick();
        assertEquals(WEB + "https://www.broadcaster.example/news/?appli=STATION", describe(nextStarted()));
    }

    @Test
    public void youTubeSlideListsVideosWithNextAndShowsLive() throws Exception {
        home("3");
        View y = page(3);
        // Next steps through the list and wraps: from the first video, three taps come back to it,
        // so the default list has three videos.
        waitFor(() -> text(y, R.id.homeYouTubeTitle).equals("ニュース特集 1"));
        assertEquals("おすすめ動画", text(y, R.id.home_content_title));
        View next = y.findViewById(R.id.homeYouTubeNext);
        next.performClick();
        assertEquals("ニュース特集 2", text(y, R.id.homeYouTubeTitle));
        next.performClick();
        next.performClick();
        assertEquals("ニュース特集 1", text(y, R.id.homeYouTubeTitle));

        // a stream page's playlist link goes to a player app instead of into the page
        WebView stream = y.findViewById(R.id.homeJstreamWebView);
        // A true result means the WebView does not load the playlist itself; it goes out as an
        // ACTION_VIEW intent instead.
        assertTrue(follow(stream, "https://stream.example/live/index.m3u8"));
        assertEquals(VIEW + "https://stream.example/live/index.m3u8", describe(nextStarted()));

        // With is_live set to 1, the title shows the live marker, the first video plays and Next
        // is hidden.
        write(stub, "youtube_list.json", "{\"is_live\":1,\"play_list\":[{\"youtube_id\":\"l1\",\"title\":\"生中継\"},{\"youtube_id\":\"v2\",\"title\":\"別\"}]}");
        home("3");
        View y2 = page(3);
        waitFor(() -> text(y2, R.id.homeYouTubeTitle).equals("生中継"));
        assertEquals("●LIVE", text(y2, R.id.home_content_title));
        assertEquals(View.GONE, y2.findViewById(R.id.homeYouTubeNext).getVisibility());
    }

    @Test
    public void picksSlideLoadsItsPageRoutesLinksAndOffersTheBridge() {
        // The stored full name should reach the form data that the bridge hands to the page.
        SpAppPref.getPref(app()).edit().putString("FULL_NAME", "山田太郎").commit();
        home("4");
        WebView web = view(R.id.homeIchioshiWebview);
        // The slide's page URL is checked right after setup, with no wait.
        assertEquals("https://ap.broadcaster.example/api/ichioshi_slide.php", shadowOf(web).getLastLoadedUrl());

        // The page reaches the bridge under the name habapp.
        RnbJavascriptInterface bridge = (RnbJavascriptInterface) shadowOf(web).getJavascriptInterface("habapp");
        bridge.ichioshiTouchEvent("12", "https://ap.broadcaster.example/pick/12");
        assertTrue(logged("hab_top_ichioshi_touch", "id=12"));
        assertTrue(bridge.setFormDataJson().contains("\"name\":\"山田太郎\""));

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://ap.broadcaster.example/api/ichioshi_slide.php?p=2"));
        assertTrue(client.shouldOverrideUrlLoading(web, "in-app://web/https://www.broadcaster.example/pick/1"));
        assertEquals(WEB + "https://www.broadcaster.example/pick/1", describe(nextStarted()));
        client.shouldOverrideUrlLoading(web, "in-app://web/https://other.example/x");
        assertEquals(VIEW + "https://other.example/x", describe(nextStarted()));
    }

    // ---- telop, badge, version check, emergency event

    @Test
    public void telopLoadsFlipsSwipesAndOpensItsLinkOnTap() throws Exception {
        home("1");
        ViewFlipper flipper = view(R.id.flipper);
        // The default telop list gives three children, and flipping starts by itself.
        waitFor(() -> flipper.getChildCount() == 3);
        assertEquals("プレゼント応募受付中", text(flipper.getChildAt(1), R.id.homeTelopText));
        assertTrue(flipper.isFlipping());

        // a resume within ten minutes does not reload, a later one does
        write(stub, "info_msg.json", "[{\"id\":\"4\",\"message\":\"新着\",\"link_url\":\"in-app://message/101\",\"thumb_file\":\"telop1.png\"},"
                + "{\"id\":\"5\",\"message\":\"リンクなし\",\"link_url\":\"\",\"thumb_file\":\"\"}]");
        // This resume is within ten minutes of the first load, so after 500 ms the old three
        // children are still there.
        resume();
        idle(500);
        assertEquals(3, flipper.getChildCount());
        // Moving GetTelopDate back eleven minutes passes the ten-minute limit, so the next resume
        // fetches the two new items.
        SpAppPref.getPref(app()).edit().putLong("GetTelopDate", System.currentTimeMillis() - 11 * 60000).commit();
        resume();
        waitFor(() -> flipper.getChildCount() == 2 && ((ImageView) flipper.getChildAt(0).findViewById(R.id.homeTelopThumb)).getDrawable() != null);
        assertEquals("新着", text(flipper.getChildAt(0), R.id.homeTelopText));
        // The thumbnail file name is also kept in the ThumbData preferences.
        assertTrue(main.getSharedPreferences("ThumbData", 0).getString("ThumbJSON", "").contains("telop1.png"));

        flipper.setDisplayedChild(0);
        // Each arrow moves the flipper by one child, forward or back.
        view(R.id.telop_arrow_right).performClick();
        assertEquals(1, flipper.getDisplayedChild());
        view(R.id.telop_arrow_left).performClick();
        assertEquals(0, flipper.getDisplayedChild());
        // A drag from x 300 to x 150, 150 px to the left, shows the next child.
        flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 150, 10, 0));
        assertEquals(1, flipper.getDisplayedChild());

        flipper.setDisplayedChild(0);
        // Tapping a telop with a link opens its screen and logs its id and url; the second telop
        // has an empty link and starts nothing.
        flipper.performClick();
        assertEquals(".main.MessageActivity", describe(nextStarted()));
        assertTrue(logged("hab_telop", "id=4", "url=in-app://message/101"));
        flipper.setDisplayedChild(1);
        flipper.performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());

        write(stub, "info_msg.json", "[]");
        home("1");
        ViewFlipper empty = view(R.id.flipper);
        waitFor(() -> empty.getChildCount() == 1);
        // An empty list leaves a single text child made of three line breaks.
        assertEquals("\n\n\n", ((TextView) empty.getChildAt(0)).getText().toString());
    }

    @Test
    public void noticeBadgeCountsAndItsTapOpensTheHistory() throws Exception {
        home("1");
        TextView badge = view(R.id.oshirase_badge);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // The default information list gives a count of 3.
        assertEquals("3", badge.getText().toString());
        view(R.id.mainOshirase).performClick();
        // The tap hides the badge, opens the history on its info tab and logs hab_badge.
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(".main.NotificationHistoryActivity tab=info", describe(nextStarted()));
        assertTrue(logged("hab_badge"));

        // 121 items in all, each dated later than now, so every one counts as new and the badge
        // caps at "99+".
        StringBuilder many = new StringBuilder("[{\"date\":\"2030-01-01 00:00:00\"}");
        for (int i = 0; i < 120; i++) {
            many.append(",{\"date\":\"2030-01-01 00:00:00\"}");
        }
        write(stub, "information.json", many.append("]").toString());
        resume();
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("99+", badge.getText().toString());
        // nothing newer than the last tap
        SpAppPref.getPref(app()).edit().putLong("TapOshiraseDate", System.currentTimeMillis() + 86400000L * 365 * 20).commit();
        resume();
        waitFor(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void versionCheckOnResumeBlocksAnOutdatedAppAndReportsFailures() throws Exception {
        // The required version is above the installed one, so the update dialog appears on the
        // first resume.
        write(stub, "version_info_android.json", "{\"required_version\":51,\"update_url\":\"market://details?id=x\"}");
        home("1");
        AlertDialog d = waitDialog();
        assertEquals("最新バージョンのアプリが公開されています。アプリをアップデートしてください。", message(d));
        // The dialog can't be cancelled; its button opens the update link and finishes the
        // activity.
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(VIEW + "market://details?id=x", describe(nextStarted()));
        assertTrue(main.isFinishing());

        // A version that isn't a number counts as a failed check and shows the network error
        // message.
        write(stub, "version_info_android.json", "{\"required_version\":\"x\"}");
        home("1");
        assertEquals(main.getString(R.string.alert_message_network_error), message(waitDialog()));
    }

    private void event(String id, String text) throws Exception {
        // Writes one event with a fixed start_time and an empty next_date; an empty id means there
        // is no event.
        write(stub, "emerge_event.json", "{\"event_id\":\"" + id + "\",\"url\":\"https://ap.station.example/s" + id
                + "\",\"button_text\":\"" + text + "\",\"start_time\":1,\"next_date\":\"\"}");
    }

    @Test
    public void emergencyEventOpensTheSpecialPageAndShowsItsButton() throws Exception {
        event("7", "特設");
        // On the first build an active event opens the special page at once and shows a button
        // with the event's text.
        home("1");
        String special = ".main.WebSpecialActivity url=https://ap.station.example/s";
        assertEquals(special + "7", describe(nextStarted()));
        TextView button = view(R.id.emerge_text_btn);
        assertEquals("特設", button.getText().toString());
        button.performClick();
        assertEquals(special + "7", describe(nextStarted()));

        // back from the special page a new event is not opened at once, only on a later resume
        event("8", "特設2");
        resume();
        waitFor(() -> button.getText().toString().equals("特設2"));
        // The first resume after returning only updates the button text; the second one opens
        // event 8.
        assertNull(shadowOf(app()).getNextStartedActivity());
        resume();
        assertEquals(special + "8", describe(nextStarted()));

        event("", "");
        resume();
        // An empty event id hides the button.
        waitFor(() -> button.getVisibility() == View.GONE);

        // started by the special page itself
        event("9", "特設9");
        // from_specific marks a start from the special page, so the event only updates the button
        // and is not opened again.
        home(new Intent(app(), MainActivity.class).putExtra("from_specific", true));
        waitFor(() -> ((TextView) view(R.id.emerge_text_btn)).getText().toString().equals("特設9"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    // ---- menus and links

    @Test
    public void menusSlideInAndEachButtonStartsItsTarget() {
        home("1");
        // Each row holds the button that opens a menu, the menu layout and the menu's back button.
        int[][] menus = {{R.id.home_btn_viewing, R.id.topLayout, R.id.slideBackTopBtn}, {R.id.home_btn_send, R.id.leftLayout, R.id.slideBackLeftBtn},
                {R.id.home_btn_know, R.id.rightLayout, R.id.slideBackRightBtn}, {R.id.home_btn_play, R.id.bottomLayout, R.id.slideBackBottomBtn}};
        // Each row gives the menu's index in menus, a button inside it and the expected
        // description of the intent it starts.
        Object[][] rows = {
                {0, R.id.topBtn2, WEB + TV + "fumufumu/"},
                {0, R.id.topBtn3, VIEW + "https://youtube.com/playlist?list=PLifVGdqsTJWh8XOj1shtSlU5F3Re0W6lk&si=s8QMLfBt0sCLnVuZ"},
                {0, R.id.topBtn4, WEB + TV + "announcer/?appli=APP"},
                {0, R.id.topBtn5, WEB + API + "hab_live.php"},
                {0, R.id.topBtn6, WEB + TV + "news/?appli=APP"},
                {0, R.id.topBtn7, VIEW + "https://www.youtube.com/channel/UCt6LB-BvEmDm-oWbe_TO7mw"},
                {0, R.id.topBtn8, WEB + TV + "yakyu/app-movie/"},
                {0, R.id.topBtn9, WEB + TV + "yakyu/app/?view=ojdpuupmbc"},
                {1, R.id.leftBtn1, ".main.MovieActivity photo_flag=false"},
                {1, R.id.leftBtn2, ".main.MovieActivity photo_flag=true"},
                {1, R.id.leftBtn3, ".main.MessageActivity"},
                {1, R.id.leftBtn4, ".main.SubscriptionListActivity"},
                {2, R.id.rightBtn1, WEB + API + "ishikawa_live.php"},
                {2, R.id.rightBtn2, VIEW + "https://pref-ishikawa.my.salesforce-sites.com/"},
                {2, R.id.rightBtn3, WEB + API + "traffic_list.php"},
                {2, R.id.rightBtn4, WEB + API + "sns_list.php"},
                {3, R.id.bottomBtn1, VIEW + "http://www.shop.example/"},
                {3, R.id.bottomBtn2, VIEW + "https://www.magazine.example/"},
                {3, R.id.bottomBtn4, WEB + API + "horoscope.php?type=01"},
                {3, R.id.bottomBtn5, ".main.WebHosuuActivity url=https://ap.walkapp.example/api/pedometer/pedometer_steps.php?uuid=u1"},
                {3, R.id.bottomBtn6, VIEW + "https://team.example/"},
        };
        View gray = view(R.id.grayView);
        for (Object[] r : rows) {
            int[] menu = menus[(Integer) r[0]];
            // Opening a menu shows its layout and the gray cover; a button inside starts its
            // target, and a second later both are hidden.
            view(menu[0]).performClick();
            assertEquals(View.VISIBLE, view(menu[1]).getVisibility());
            assertEquals(View.VISIBLE, gray.getVisibility());
            view((Integer) r[1]).performClick();
            assertEquals(r[2], describe(shadowOf(app()).getNextStartedActivity()));
            // One second on the looper's clock lets the menu finish closing before the GONE
            // checks.
            idle(1000);
            assertEquals(View.GONE, view(menu[1]).getVisibility());
            assertEquals(View.GONE, gray.getVisibility());
        }
        // The fumufumu and samurai buttons also log events.
        assertTrue(logged("hab_fumufumu") && logged("hab_samurai"));

        // the back button and a touch on the gray cover close a menu at once
        for (int[] menu : menus) {
            view(menu[0]).performClick();
            view(menu[2]).performClick();
            assertEquals(View.GONE, view(menu[1]).getVisibility());
            view(menu[0]).performClick();
            gray.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            assertEquals(View.GONE, view(menu[1]).getVisibility());
            assertEquals(View.GONE, gray.getVisibility());
        }
        view(R.id.mainSettings).performClick();
        // The settings button on the home screen opens SettingsActivity directly, outside the
        // menus.
        assertEquals(".main.SettingsActivity", describe(shadowOf(app()).getNextStartedActivity()));
    }

    @Test
    public void eachInAppLinkOpensItsScreen() throws Exception {
        home("1");
        String[][] rows = {
                {"in-app://web/https://ap.station.example/p.html", WEB + "https://ap.station.example/p.html"},
                {"in-app://movie/201", ".main.MovieActivity photo_flag=false"},
                {"in-app://movie?id=", ".main.MovieActivity photo_flag=false"},
                {"in-app://movie?id=201", ".main.MovieActivity photo_flag=false program_id=201"},
                {"in-app://photo/", ".main.MovieActivity photo_flag=true"},
                {"in-app://photo?id=202", ".main.MovieActivity photo_flag=true program_id=202"},
                {"in-app://message/", ".main.MessageActivity"},
                {"in-app://message?id=102", ".main.MessageActivity program_id=102"},
                {"in-app://prize/", ".main.SubscriptionListActivity"},
                {"in-app://prize?id=", ".main.SubscriptionListActivity"},
                {"in-app://prize/1", ".main.SubscriptionActivity data"},
                {"in-app://news/", WEB + TV + "news/?appli=APP"},
                {"in-app://bousai/", VIEW + "https://pref-ishikawa.my.salesforce-sites.com/"},
                {"in-app://traffic/", WEB + API + "traffic_list.php"},
                {"in-app://sns/", WEB + API + "sns_list.php"},
                {"in-app://weather/", ".main.WebWeatherActivity"},
                {"in-app://history/", ".main.NotificationHistoryActivity tab=push"},
                {"in-app://new_history/", ".main.NotificationHistoryActivity tab=push"},
                {"in-app://coupon/", ".main.WebCouponActivity INTENT_ACTION_EXTRA_URL=" + SpAppURL.COUPON_TOP + "?user_id=u1"},
                {"in-app://horoscope/", WEB + API + "horoscope.php?type=01"},
                {"in-app://event/", ".main.WebEventActivity"},
                {"in-app://information/", ".main.NotificationHistoryActivity tab=info"},
                {"in-app://pedometer/", ".main.WebHosuuActivity url=https://ap.walkapp.example/api/pedometer/pedometer_steps.php?uuid=u1"},
                {"in-app://gacha_top/", ".main.WebGachaActivity url=https://ap.broadcaster.example/api/gacha/gacha_top.php?uuid=u1"},
                {"in-app://qr_gacha/", ".main.QrGachaActivity"},
                {"in-app://keyword_gacha/", ".main.WebGachaActivity url=https://ap.broadcaster.example/api/gacha/input_code.php?uuid=u1"},
                {"https://www.example.com/x", VIEW + "https://www.example.com/x"},
        };
        for (String[] r : rows) {
            open(r[0]);
            // The link itself is the failure message, so a failure names its row.
            assertEquals(r[0], r[1], describe(nextStarted()));
        }
        // An unknown in-app host starts nothing, and home_youtube only moves the pager to slide 3.
        open("in-app://unknown/");
        assertNull(shadowOf(app()).getNextStartedActivity());
        open("in-app://home_youtube/");
        assertEquals(3, item());
        assertTrue(dotIsBlue(3));

        // An id missing from the program list shows a not-found dialog; an empty program list
        // reply shows a fetch-failure dialog instead.
        open("in-app://movie?id=999");
        assertEquals("番組が見つかりませんでした", message(waitDialog()));
        write(stub, "msg_program_list.json", "{}");
        open("in-app://message?id=101");
        waitFor(() -> message(waitDialog()).equals("番組情報の取得に失敗しました"));
    }

    @Test
    public void questionLinkOpensTheQuestionnaireList() {
        home("1");
        open("in-app://question/");
        Intent i = nextStarted();
        String list = SpAppURL.URL_FOR_APP + "question_parent.php";
        assertEquals(".main.WebChoiceActivity INTENT_ACTION_EXTRA_URL=" + list, describe(i));
        // The started WebChoiceActivity is built from that same intent, and its WebView must load
        // the list URL.
        assertEquals(list, loaded(frameWebView(Robolectric.buildActivity(WebChoiceActivity.class, i).setup().get())));
    }
}
