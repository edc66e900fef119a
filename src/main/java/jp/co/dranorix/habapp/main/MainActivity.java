/*
 * Drives the home screen: a wrap-around pager of weather, news, YouTube and ichioshi pages, a
 * flipping telop ticker filled from the server, four slide-in menus over a gray scrim, three ad
 * slots, and the routing of push and telop links to other screens. onCreate wires the views and
 * listeners and reads the page to open from the launch intent into mForceFlag. The page fragments
 * and measured view heights are only used in onWindowFocusChanged, which sizes the pager, selects
 * the start page and loads ads once per instance. Each onResume refreshes the telop (throttled to
 * once per ten minutes after a load), the notice badge, the required-version check and the
 * emergency-event thread. Links from pushes, onNewIntent and telop taps all go through tryOpen;
 * network calls run in AsyncTasks whose onPostExecute updates views on the main thread.
 */
package jp.co.dranorix.habapp.main;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.dranorix.habapp.adapter.TopPageAdapter;
import jp.co.dranorix.habapp.bean.TelopData;
import jp.co.dranorix.habapp.fragment.TopIchioshiFragment;
import jp.co.dranorix.habapp.fragment.TopNewsFragment;
import jp.co.dranorix.habapp.fragment.TopWeatherFragment;
import jp.co.dranorix.habapp.fragment.TopYouTubeFragment;
import jp.co.dranorix.habapp.util.AppVersion;
import jp.co.dranorix.habapp.util.EmergencyEventSwitch;
import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.HttpTaskSendDailyStep;
import jp.co.dranorix.habapp.util.LandscapeFrameLayout;
import jp.co.dranorix.habapp.util.PrizeCheckManager;
import jp.co.dranorix.habapp.util.StringUtils;
import jp.co.dranorix.habapp.util.TopViewPager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends RnbBaseFragmentActivity {
    /**
     * onWindowFocusChanged also handles "3" (YouTube, pager position 3) and "4" (ichioshi,
     * position 4), and every handled value is reset to "0" once used. onCreate replaces this
     * initial value with the launch intent's extra, or "1" when the extra is absent.
     */
    private String mForceFlag = "1"; // 強制スライド情報 0:通常 1:天気予報 2:ニュース
    static final String INTENT_EXTRA_KEY_FORCE_FLAG = "force_slide";

    /**
     * target carries a link string for tryOpen, is_youtube_live forces the YouTube page, and
     * from_specific marks a launch from the special screen so the next emergency check does not
     * auto-open it again.
     */
    static final String INTENT_EXTRA_KEY_TARGET = "target";
    static final String INTENT_EXTRA_KEY_IS_YOUTUBE_LIVE = "is_youtube_live";
    static final String INTENT_EXTRA_FROM_SPECIFIC = "from_specific";

    private final boolean DEBUG = false;
    private final String TAG = "MainActivity";

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Pixel size of the default display, read in onCreate; dispSizeY is the starting height for
     * the pager sizing in onWindowFocusChanged.
     */
    int dispSizeX, dispSizeY, doMoveDistanceY;

    /**
     * Which slide-in menu is open. Each opener sets its flag and each close method clears it; the
     * scrim's touch handler reads them to decide which menu to close.
     */
    Boolean isTopVisible = false, isLeftVisible = false, isRightVisible = false, isBottomVisible = false;

    /**
     * Guards the one-time sizing, page selection and ad loading in onWindowFocusChanged; that
     * block clears it whatever the focus value was, so it runs once per activity instance.
     */
    Boolean isFirstLayout = true; // 最初のレイアウト配置を開始

    /**
     * Assigned only from the fragment manager, in onWindowFocusChanged and in the pager listener
     * on position 3, so it is null until then and each caller checks it before use.
     */
    TopYouTubeFragment youTubeFragment;

    View grayView;

    LinearLayout leftMenuLayout, rightMenuLayout, bottomMenuLayout, topMenuLayout;

    /**
     * Created on the main thread in onCreate; setEmergeButton posts through it so the button is
     * changed on the thread that owns the view, whichever thread calls that callback.
     */
    private Handler mEmergeButtonHandler;

    private TextView mEmergeTextButton;

    String mUserId;

    /**
     * Set when a special screen is opened or when this activity was launched from one; onResume
     * consumes it and runs that one emergency check with opening disallowed.
     */
    private boolean mOpenedSpecific;

    TopViewPager topPager;
    TopPageAdapter topPageAdapter;

    /**
     * Pixels per dp: dp values are multiplied by it for layout sizes and pixel sizes divided by it
     * for ad sizes.
     */
    float density; // 解像度
    DisplayMetrics metrics;

    ViewFlipper flipperView;
    /**
     * Rebuilt on each successful telop fetch in response order, so index i matches flipper child
     * i.
     */
    List<TelopData> telopList;
    GestureDetector telopGesture;
    /**
     * thumbCount counts items of the current fetch whose thumb_file is not blank; loadedThumbCount
     * rises once per cache hit or finished download, and when the two are equal thumbMap is
     * written to the thumbnail cache.
     */
    private int thumbCount, loadedThumbCount; // サムネイル画像取得数、読み込み済み数
    /**
     * Maps a thumbnail file name to its Base64 PNG text; it is what gets serialized into the
     * ThumbJSON cache.
     */
    private Map<String, String> thumbMap; // サムネイルデータ

    /**
     * Set after the first successful fetch in this instance; only then does getTelopData apply its
     * ten-minute throttle, so a new instance always fetches once.
     */
    Boolean hasLoadTelop = false; // テロップをロードしてあるか

    /**
     * Rebuilds the "android:switcher:<viewId>:<itemId>" tag so findFragmentByTag can reach a page
     * fragment the adapter has already added; if none with that tag is attached the lookup returns
     * null.
     */
    private String makeFragmentName(TopPageAdapter adapter, int viewId, int index) {
        return "android:switcher:" + viewId + ":" + adapter.getItemId(index);
    }

    /**
     * The first-layout work lives here instead of onCreate because it reads getHeight() of the
     * telop and footer and, through loadAdMob, the ad frame sizes, which need the views to have
     * been laid out.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // 最初のレイアウトセットが完了したら初期化
        if (isFirstLayout) {
            LinearLayout footerLayout = (LinearLayout) findViewById(R.id.homeBottonAndAdArea);
            FrameLayout telopLayout = (FrameLayout) findViewById(R.id.telopParent);

            // Starts from the display height; on newer platforms the system bars are taken off
            // below.
            int viewHeight = dispSizeY;

            // API 35 以上
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM && hasFocus) {
                //システムバーの高さを取得
                findViewById(R.id.main);
                WindowInsetsCompat windowInset = ViewCompat.getRootWindowInsets(findViewById(R.id.main));
                // getRootWindowInsets gives null for a view that is not attached, and then the
                // height stays unadjusted.
                if (windowInset != null) {
                    Insets insets = windowInset.getInsets(WindowInsetsCompat.Type.systemBars());
                    viewHeight -= (insets.top + insets.bottom);
                }
            }

            //レイアウトサイズを補正
            int centerAdmobHeight = 25;
            // These constants are dp values; each is multiplied by density for pixels, e.g. the 51
            // dp header at density 3.0 is 153 px.
            int uiHeaderHeight = 51;
            int viewPagerMargin = 10;
            int emergePadding = 10;
            int pagingHeight = 22;
            int footerFixHeightPlus = 20;

            // Half the usable height minus the 25 dp center banner; at density 3.0 and 2400 px
            // usable height this is 1200 − 75 = 1125 px.
            int viewPagerHeight = (viewHeight / 2) - (int) Math.round(density * centerAdmobHeight);
            int scale_emerge_padding = Math.round(density * emergePadding);
            int scale_header_height = Math.round(density * uiHeaderHeight);
            int scale_paging_height = Math.round(density * pagingHeight);
            int footerAdjustHeight = Math.round(density * footerFixHeightPlus);
            // Everything around the pager: header, paging dots, emergency padding, measured telop
            // and footer heights, plus a 20 dp allowance.
            int footerFixHeight = scale_header_height + scale_paging_height + scale_emerge_padding +
                    telopLayout.getHeight() + footerLayout.getHeight() + footerAdjustHeight;

            // Space left for the pager once that fixed content is taken away.
            int viewPageHeight = viewHeight - footerFixHeight;

            // Pager positions used throughout: 1 weather, 2 news, 3 YouTube, 4 ichioshi.
            String weatherTag = makeFragmentName(topPageAdapter, topPager.getId(), 1);
            TopWeatherFragment weatherFragment = (TopWeatherFragment) getSupportFragmentManager().findFragmentByTag(weatherTag);
            weatherFragment.selectedFragment();

            String newsTag = makeFragmentName(topPageAdapter, topPager.getId(), 2);
            TopNewsFragment newsFragment = (TopNewsFragment) getSupportFragmentManager().findFragmentByTag(newsTag);

            String youTubeTag = makeFragmentName(topPageAdapter, topPager.getId(), 3);
            youTubeFragment = (TopYouTubeFragment) getSupportFragmentManager().findFragmentByTag(youTubeTag);
            // ViewPager Frame Layout・・・横向き時に拡大表示させる枠
            youTubeFragment.mFrameLayout = (LandscapeFrameLayout) findViewById(R.id.video_parent_frame);

            String ichioshiTag = makeFragmentName(topPageAdapter, topPager.getId(), 4);
            TopIchioshiFragment ichioshiFragment = (TopIchioshiFragment) getSupportFragmentManager().findFragmentByTag(ichioshiTag);


            // The height rule below yields viewPageHeight unless the half-screen height is larger
            // by at most 30 dp. Example at density 3.0, 2400 px usable, telop 200 px, footer 300
            // px: footerFixHeight = 153 + 66 + 30 + 200 + 300 + 60 = 809, viewPageHeight = 1591,
            // and since 1125 is not greater than 1591 the pager gets 1591.
            ViewGroup.LayoutParams params = topPager.getLayoutParams();

            //ViewPagerの設定
            if (viewPagerHeight > viewPageHeight + (30 * density)) {
                // With a 500 px telop and 800 px footer, viewPageHeight is 791 and 1125 > 791 +
                // 90, so the pager is held to 791 and the weather and news pages switch to their
                // minimum display.
                params.height = viewPageHeight;
                if (weatherFragment != null) weatherFragment.setMinimumDisp();
                if (newsFragment != null) newsFragment.setMinimumDisp();
            } else {
                // Within the 30 dp band the half-screen height is used, so the pager never gets
                // less than the remaining space.
                if (viewPagerHeight > viewPageHeight) {
                    //画面にあった標準サイズ
                    params.height = viewPagerHeight;
                } else {
                    //画面で最小のサイズ
                    params.height = viewPageHeight;
                }
            }

            TextView paging1, paging2, paging3, paging4;
            paging1 = (TextView) findViewById(R.id.home_paging1);
            paging2 = (TextView) findViewById(R.id.home_paging2);
            paging3 = (TextView) findViewById(R.id.home_paging3);
            paging4 = (TextView) findViewById(R.id.home_paging4);

            int paging_blue = ContextCompat.getColor(this, R.color.rnb_text_blue);
            int paging_gray = ContextCompat.getColor(this, R.color.home_paging_gray);

            // The computed height takes effect only once the params are set back on the pager.
            topPager.setLayoutParams(params);

            // "3" mirrors what the pager listener does on position 3: jump without animation,
            // select the video page, color its dot and hide the center banner. Any other value,
            // "0" included, stops playback and shows the banner; only "1", "2" and "4" also move
            // the pager.
            if (mForceFlag.equals("3")) {
                mForceFlag = "0";
                topPager.setCurrentItem(3, false);
                if (youTubeFragment != null) {
                    youTubeFragment.selectedFragment();
                }
                paging1.setTextColor(paging_gray);
                paging2.setTextColor(paging_gray);
                paging3.setTextColor(paging_blue);
                paging4.setTextColor(paging_gray);
                findViewById(R.id.centerAdmobParent).setVisibility(View.INVISIBLE);
            } else {
                // 画面切り替え時に youtube 再生を停止
                if (youTubeFragment != null) {
                    youTubeFragment.stopMovie();
                }

                findViewById(R.id.centerAdmobParent).setVisibility(View.VISIBLE);
                // 強制移動・・・天気予報
                if (mForceFlag.equals("1")) {
                    mForceFlag = "0";
                    topPager.setCurrentItem(1, false);
                    if (weatherFragment != null) {
                        weatherFragment.selectedFragment();
                    }
                    paging1.setTextColor(paging_blue);
                    paging2.setTextColor(paging_gray);
                    paging3.setTextColor(paging_gray);
                    paging4.setTextColor(paging_gray);
                } else if (mForceFlag.equals("2")) {
                    // 強制移動・・・ニュース
                    mForceFlag = "0";
                    topPager.setCurrentItem(2, false);
                    if (newsFragment != null) {
                        newsFragment.selectedFragment();
                    }
                    paging1.setTextColor(paging_gray);
                    paging2.setTextColor(paging_blue);
                    paging3.setTextColor(paging_gray);
                    paging4.setTextColor(paging_gray);
                } else if (mForceFlag.equals("4")) {
                    // 強制移動・・・いちおし
                    mForceFlag = "0";
                    topPager.setCurrentItem(4, false);
                    if (ichioshiFragment != null) {
                        ichioshiFragment.selectedFragment();
                    }
                    paging1.setTextColor(paging_gray);
                    paging2.setTextColor(paging_gray);
                    paging3.setTextColor(paging_gray);
                    paging4.setTextColor(paging_blue);

                }

            }

            // Cleared before the ads load so this whole block never runs again for this instance.
            isFirstLayout = false;

            // AdMob読み込み
            loadAdMob();
        }

    }

    /**
     * Adds an AdView to each of the right, left and center ad frames, sized from the frame's
     * measured pixels converted to dp; a 900×750 px frame at density 3.0 requests a 300×250 ad. It
     * is called from the first-layout block, since an unmeasured frame would give a zero size. The
     * side frames use the rectangle unit id and the center one the banner unit id.
     */
    private void loadAdMob() {
        // AdMob読み込み
        FrameLayout admobLayout = (FrameLayout) findViewById(R.id.rightAdmobParent);
        AdView adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_app_unit_home_rectangle)); // AdMobのリアルの広告位置のID
        adView.setAdSize(new AdSize((int) (admobLayout.getWidth() / density), (int) (admobLayout.getHeight() / density)));
        admobLayout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());

        admobLayout = (FrameLayout) findViewById(R.id.leftAdmobParent);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_app_unit_home_rectangle)); // AdMobのリアルの広告位置のID
        adView.setAdSize(new AdSize((int) (admobLayout.getWidth() / density), (int) (admobLayout.getHeight() / density)));
        admobLayout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());

        admobLayout = (FrameLayout) findViewById(R.id.centerAdmobParent);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_app_unit_home_banner)); // AdMobのリアルの広告位置のID
        adView.setAdSize(new AdSize((int) (admobLayout.getWidth() / density), (int) (admobLayout.getHeight() / density)));
        admobLayout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Builds the home screen once: notification channel, start page, telop gestures, pager
     * listener, menus and their buttons. It ends by opening the launch intent's target link on a
     * fresh start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // requestWindowFeature has to come before setContentView; the framework rejects it once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

        mEmergeButtonHandler = new Handler();
        mEmergeTextButton = (TextView) findViewById(R.id.emerge_text_btn);

        if (getIntent().getBooleanExtra(INTENT_EXTRA_FROM_SPECIFIC, false)) {
            setSpecificOpened();
        }

        // 通知チャンネルの作成: Android O 以降
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel is created only when none with this id exists yet, and badges are turned
            // off for it.
            String channelId = getString(R.string.push_channel_id);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            NotificationChannel channel =
                    notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                // The user-visible name of the channel.
                CharSequence name = getString(R.string.channel_name);
                NotificationChannel mChannel =
                        new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        // PUSH
        Intent intent = getIntent();
        // 設置されていなければ天気予報へ
        mForceFlag = intent.getStringExtra(INTENT_EXTRA_KEY_FORCE_FLAG);
        // No force_slide extra means the weather page.
        if (mForceFlag == null) mForceFlag = "1";
        // The notice history and the gacha page ask for the YouTube slide with this extra.
        if (intent.getBooleanExtra(INTENT_EXTRA_KEY_IS_YOUTUBE_LIVE, false)) mForceFlag = "3";
        // 外部からのIntent
        intent.removeExtra(INTENT_EXTRA_KEY_FORCE_FLAG);



        // プリファレンスの取得
        SharedPreferences prefs = SpAppPref.getPref(this);
        // 保存データの読み込み
        mUserId = prefs.getString("rnb_id", "");

        // Starts false so the first telop swipe is accepted.
        isTelopSliding = false;

        density = getResources().getDisplayMetrics().density;

        // Kept for its scaledDensity, which pads the empty-telop placeholder in getTelopData.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Attached only to the out-animations of swipes and arrow taps. While one runs, further
        // swipes are ignored; when it ends, the right-in/left-out pair is put back so automatic
        // flipping keeps moving forward even after a backward swipe.
        telopListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                isTelopSliding = true;
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                isTelopSliding = false;
                flipperView.setInAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_right_in));
                flipperView.setOutAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_left_out));
            }
        };

        // Turns horizontal drags on the telop into single-step flips; getTelopData routes the
        // flipper's touches here.
        telopGesture = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1,MotionEvent e2, float distanceX,float distanceY) {

                // distanceX is the previous X minus the current X, so a finger moving left gives a
                // positive value and shows the next item. A step must exceed 20 px and no swipe
                // animation may be running, so a long drag flips once and further flips wait for
                // the animation's end.
                if (!isTelopSliding && Math.abs(distanceX) > 20) {
                    // Stopping and then restarting flipping around the manual step restarts the
                    // auto-flip interval from this moment.
                    flipperView.stopFlipping();

                    if (distanceX > 0) {
                        Animation rightIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_right_in);
                        rightIn.setFillBefore(true);
                        flipperView.setInAnimation(rightIn);
                        Animation leftOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_left_out);
                        leftOut.setFillBefore(true);
                        leftOut.setAnimationListener(telopListener);
                        flipperView.setOutAnimation(leftOut);
                        flipperView.showNext();
                    } else {
                        Animation leftIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_left_in);
                        leftIn.setFillBefore(true);
                        flipperView.setInAnimation(leftIn);
                        Animation rightOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_right_out);
                        rightOut.setFillBefore(true);
                        rightOut.setAnimationListener(telopListener);
                        flipperView.setOutAnimation(rightOut);
                        flipperView.showPrevious();
                    }

                    flipperView.startFlipping();
                }

                // Every scroll is reported as handled, including those under the threshold.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                return true;
            }

        });

        // Same backward step as a rightward swipe, but arrow taps skip the isTelopSliding check,
        // so a tap during a swipe animation flips at once.
        findViewById(R.id.telop_arrow_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipperView.stopFlipping();
                Animation leftIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_left_in);
                leftIn.setFillBefore(true);
                flipperView.setInAnimation(leftIn);
                Animation rightOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_right_out);
                rightOut.setFillBefore(true);
                rightOut.setAnimationListener(telopListener);
                flipperView.setOutAnimation(rightOut);
                flipperView.showPrevious();
                flipperView.startFlipping();
            }
        });

        findViewById(R.id.telop_arrow_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipperView.stopFlipping();
                Animation rightIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_right_in);
                rightIn.setFillBefore(true);
                flipperView.setInAnimation(rightIn);
                Animation leftOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_left_out);
                leftOut.setFillBefore(true);
                leftOut.setAnimationListener(telopListener);
                flipperView.setOutAnimation(leftOut);
                flipperView.showNext();
                flipperView.startFlipping();
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        dispSizeX = p.x;
        dispSizeY = p.y;

        // 15 % of the display height, e.g. 360 px on a 2400 px display.
        doMoveDistanceY = (int)(dispSizeY * 0.15);

        // The pager listener below captures these and recolors them when a page settles: the
        // current page's dot turns blue and the rest gray.
        TextView paging1, paging2, paging3, paging4;
        paging1 = (TextView) findViewById(R.id.home_paging1);
        paging2 = (TextView) findViewById(R.id.home_paging2);
        paging3 = (TextView) findViewById(R.id.home_paging3);
        paging4 = (TextView) findViewById(R.id.home_paging4);

        int paging_blue = ContextCompat.getColor(this, R.color.rnb_text_blue);
        int paging_gray = ContextCompat.getColor(this, R.color.home_paging_gray);

        // ページ作成
        topPager = (TopViewPager) findViewById(R.id.mainPager);
        topPageAdapter = new TopPageAdapter(getSupportFragmentManager());
        topPager.setAdapter(topPageAdapter);
        // Pages within five positions of the current one stay attached, so all six positions keep
        // their fragments and the findFragmentByTag lookups can reach them.
        topPager.setOffscreenPageLimit(5);
        // 10 dp gap between pages, converted to pixels.
        topPager.setPageMargin((int) (10 * density));

        topPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // The logic below runs only after a swipe has fully settled, so the wrap-around
                // jumps never fight a drag that is still in progress.
                if (state == ViewPager.SCROLL_STATE_IDLE) {

                    // Position 3 hides the center banner; any other position stops playback first
                    // and shows the banner again.
                    int selectedPagerNo = topPager.getCurrentItem();
                    if(selectedPagerNo == 3){
                        findViewById(R.id.centerAdmobParent).setVisibility(View.INVISIBLE);
                    }else{
                        // 動画の停止
                        if (youTubeFragment != null) youTubeFragment.stopMovie();
                        findViewById(R.id.centerAdmobParent).setVisibility(View.VISIBLE);
                    }

                    // Positions 0 and 5 are wrap-around ends: 0 jumps to 4 and 5 jumps to 1, both
                    // without animation, so going back from weather lands on ichioshi and going
                    // forward from ichioshi lands on weather. The banner step above already ran
                    // for 0 or 5 and left the banner visible, which also suits 4 and 1.
                    if ( selectedPagerNo== 0) { // 先頭ページ：５ページ目に移す

                        topPager.setCurrentItem(4, false);

                        String ichioshiTag = makeFragmentName(topPageAdapter, topPager.getId(), 4);
                        TopIchioshiFragment ichioshiFragment = (TopIchioshiFragment) getSupportFragmentManager().findFragmentByTag(ichioshiTag);
                        if (null != ichioshiFragment) {
                            ichioshiFragment.selectedFragment();
                        }

                        paging1.setTextColor(paging_gray);
                        paging2.setTextColor(paging_gray);
                        paging3.setTextColor(paging_gray);
                        paging4.setTextColor(paging_blue);

                    } else if (selectedPagerNo == 1) { // ２ページ目

                        // Every branch looks its fragment up again by tag and calls
                        // selectedFragment on it; a null lookup only skips that call, and the dots
                        // are recolored regardless.
                        String weatherTag = makeFragmentName(topPageAdapter, topPager.getId(), 1);
                        TopWeatherFragment weatherFragment = (TopWeatherFragment) getSupportFragmentManager().findFragmentByTag(weatherTag);
                        if (null != weatherFragment) {
                            weatherFragment.selectedFragment();
                        }

                        paging1.setTextColor(paging_blue);
                        paging2.setTextColor(paging_gray);
                        paging3.setTextColor(paging_gray);
                        paging4.setTextColor(paging_gray);

                    } else if (selectedPagerNo == 2) { // ３ページ目

                        String newsTag = makeFragmentName(topPageAdapter, topPager.getId(), 2);
                        TopNewsFragment newsFragment = (TopNewsFragment) getSupportFragmentManager().findFragmentByTag(newsTag);
                        if (null != newsFragment) {
                            newsFragment.selectedFragment();
                        }

                        paging1.setTextColor(paging_gray);
                        paging2.setTextColor(paging_blue);
                        paging3.setTextColor(paging_gray);
                        paging4.setTextColor(paging_gray);

                    } else if (selectedPagerNo == 3) { // ４ページ目

                        String youTubeTag = makeFragmentName(topPageAdapter, topPager.getId(), 3);
                        // The field is refreshed here so the stopMovie calls elsewhere reach the
                        // current YouTube fragment.
                        youTubeFragment = (TopYouTubeFragment) getSupportFragmentManager().findFragmentByTag(youTubeTag);
                        if (null != youTubeFragment) {
                            youTubeFragment.selectedFragment();
                        }

                        paging1.setTextColor(paging_gray);
                        paging2.setTextColor(paging_gray);
                        paging3.setTextColor(paging_blue);
                        paging4.setTextColor(paging_gray);

                    } else if (selectedPagerNo == 4 ) { // ５ページ目

                        String ichioshiTag = makeFragmentName(topPageAdapter, topPager.getId(), 4);
                        TopIchioshiFragment ichioshiFragment = (TopIchioshiFragment) getSupportFragmentManager().findFragmentByTag(ichioshiTag);
                        if (null != ichioshiFragment) {
                            ichioshiFragment.selectedFragment();
                        }

                        paging1.setTextColor(paging_gray);
                        paging2.setTextColor(paging_gray);
                        paging3.setTextColor(paging_gray);
                        paging4.setTextColor(paging_blue);

                    } else if (selectedPagerNo == 5) { // ６ページ目
                        // 先頭ページに移す
                        topPager.setCurrentItem(1, false);

                        String weatherTag = makeFragmentName(topPageAdapter, topPager.getId(), 1);
                        TopWeatherFragment weatherFragment = (TopWeatherFragment) getSupportFragmentManager().findFragmentByTag(weatherTag);
                        if (null != weatherFragment) {
                            weatherFragment.selectedFragment();
                        }

                        paging1.setTextColor(paging_blue);
                        paging2.setTextColor(paging_gray);
                        paging3.setTextColor(paging_gray);
                        paging4.setTextColor(paging_gray);
                    }
                }
            }

        });

        leftMenuLayout = (LinearLayout)findViewById(R.id.leftLayout);
        rightMenuLayout = (LinearLayout)findViewById(R.id.rightLayout);
        bottomMenuLayout = (LinearLayout)findViewById(R.id.bottomLayout);
        topMenuLayout = (LinearLayout)findViewById(R.id.topLayout);

        // Each menu panel consumes every touch, so touches inside a panel go no further to the
        // views beneath it.
        findViewById(R.id.leftMain).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.rightMain).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.bottomMain).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.topMain).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        grayView = findViewById(R.id.grayView);
        grayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only one menu is closed per touch, checked in the order top, left, right,
                // bottom. The handler returns true even when no flag is set, so scrim touches
                // never pass through.
                if(isTopVisible || isLeftVisible || isRightVisible || isBottomVisible){
                    if(isTopVisible){
                        closeTopMenu(true);
                    }else if(isLeftVisible){
                        closeLeftMenu(true);
                    }else if(isRightVisible){
                        closeRightMenu(true);
                    }else{
                        closeBottomMenu(true);
                    }
                }
                return true;
            }
        });

        ImageView homeBtnViewing = (ImageView)findViewById(R.id.home_btn_viewing);
        final ImageView midTvTopBtn = (ImageView)findViewById(R.id.topBtn3);
        final ImageView kanazawayaBottomBtn = (ImageView)findViewById(R.id.bottomBtn1);
        ImageView pedometerBottomBtn = (ImageView)findViewById(R.id.bottomBtn5);


        //上部メニュー発動、「見る」ボタン
        homeBtnViewing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The top menu slides down from one own height above its place over 300 ms while
                // the scrim fades in. fillAfter is false because both views are made VISIBLE at
                // their final place right after the animations start.
                TranslateAnimation showAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
                showAction.setDuration(300);
                showAction.setRepeatCount(0);
                showAction.setFillAfter(false);
                topMenuLayout.startAnimation(showAction);
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(300);
                fadeIn.setFillAfter(false);
                grayView.startAnimation(fadeIn);
                grayView.setVisibility(View.VISIBLE);
                topMenuLayout.setVisibility(View.VISIBLE);
                isTopVisible = true;

            }
        });
        //上部メニュー戻るボタン
        ImageView backTopBtn = (ImageView)findViewById(R.id.slideBackTopBtn);
        backTopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTopMenu(true);
            }
        });


        //左側メニュー発動、送信のボタン
        ImageView sendBtn = (ImageView)findViewById(R.id.home_btn_send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The left menu slides in from one own width to the left; otherwise the same as
                // the top menu.
                TranslateAnimation showAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                showAction.setDuration(300);
                showAction.setRepeatCount(0);
                showAction.setFillAfter(false);
                leftMenuLayout.startAnimation(showAction);
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(300);
                fadeIn.setFillAfter(false);
                grayView.startAnimation(fadeIn);
                grayView.setVisibility(View.VISIBLE);
                leftMenuLayout.setVisibility(View.VISIBLE);
                isLeftVisible = true;

            }
        });
        //左側メニュー戻るボタン
        ImageView backLeftBtn = (ImageView)findViewById(R.id.slideBackLeftBtn);
        backLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLeftMenu(true);
            }
        });


        //右側メニュー発動、知るのボタン
        ImageView knowBtn = (ImageView)findViewById(R.id.home_btn_know);
        knowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The right menu slides in from one own width to the right.
                TranslateAnimation showAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                showAction.setDuration(300);
                showAction.setRepeatCount(0);
                showAction.setFillAfter(false);
                rightMenuLayout.startAnimation(showAction);
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(300);
                fadeIn.setFillAfter(false);
                grayView.startAnimation(fadeIn);
                grayView.setVisibility(View.VISIBLE);
                rightMenuLayout.setVisibility(View.VISIBLE);
                isRightVisible = true;

            }
        });
        //右側メニュー戻るボタン
        ImageView backRightBtn = (ImageView)findViewById(R.id.slideBackRightBtn);
        backRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRightMenu(true);
            }
        });


        //下部メニュー発動、遊ぶのボタン
        ImageView playBtn = (ImageView)findViewById(R.id.home_btn_play);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The bottom menu slides up from one own height below its place.
                TranslateAnimation showAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                showAction.setDuration(300);
                showAction.setRepeatCount(0);
                showAction.setFillAfter(false);
                bottomMenuLayout.startAnimation(showAction);
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(300);
                fadeIn.setFillAfter(false);
                grayView.startAnimation(fadeIn);
                grayView.setVisibility(View.VISIBLE);
                bottomMenuLayout.setVisibility(View.VISIBLE);
                isBottomVisible = true;

            }
        });
        //下部メニュー戻るボタン
        final ImageView backBottomBtn = (ImageView)findViewById(R.id.slideBackBottomBtn);
        backBottomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBottomMenu(true);
            }
        });


        //上部メニューボタン群ついに設定
        ImageView hobunewsTopBtn = (ImageView)findViewById(R.id.topBtn2);
        hobunewsTopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every menu item follows the same order: log an Analytics event with an empty
                // bundle, start the target screen, then close its menu with false, so the menu is
                // hidden one second later without animation.
                mFirebaseAnalytics.logEvent("hab_fumufumu", new Bundle());
                Intent i = new Intent(MainActivity.this, WebViewActivity.class);
                i.putExtra("url", "https://www.tv-station.example/fumufumu/");
                MainActivity.this.startActivity(i);
                closeTopMenu(false);
            }
        });
        midTvTopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_mid_tv", new Bundle());
                // Items that leave the app build an ACTION_VIEW intent and let the system choose
                // the app that handles the link.
                Uri uri = Uri.parse("https://youtube.com/playlist?list=PLifVGdqsTJWh8XOj1shtSlU5F3Re0W6lk&si=s8QMLfBt0sCLnVuZ");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                closeTopMenu(false);
            }
        });

        ImageView hapyonTopBtn = (ImageView)findViewById(R.id.topBtn4);
        hapyonTopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_announcer_blog", new Bundle());
                Intent i = new Intent(MainActivity.this, WebViewActivity.class);
                i.putExtra("url", "https://www.tv-station.example/announcer/?appli=APP");
                MainActivity.this.startActivity(i);
                closeTopMenu(false);
            }
        });
        ImageView liveTopBtn = (ImageView)findViewById(R.id.topBtn5);
        liveTopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_live", new Bundle());
                startLive();
                closeTopMenu(false);
            }
        });
        ImageView newsTopBtn = (ImageView)findViewById(R.id.topBtn6);
        newsTopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_news", new Bundle());
                startNews();
                closeTopMenu(false);
            }
        });
        ImageView youtubeTopBtn = (ImageView)findViewById(R.id.topBtn7);
        youtubeTopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_youtube", new Bundle());
                Uri uri = Uri.parse("https://www.youtube.com/channel/UCt6LB-BvEmDm-oWbe_TO7mw");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                closeTopMenu(false);
            }
        });
        ImageView kshSchoolTopBtn = (ImageView)findViewById(R.id.topBtn8);
        kshSchoolTopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_highschool", new Bundle());
                Intent i = new Intent(MainActivity.this, WebViewActivity.class);
                String url = "https://www.tv-station.example/yakyu/app-movie/";
                i.putExtra("url", url);
                MainActivity.this.startActivity(i);
                closeTopMenu(false);
            }
        });
        ImageView kshOutsideTopBtn = (ImageView)findViewById(R.id.topBtn9);
        kshOutsideTopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_koshien", new Bundle());
                Intent i = new Intent(MainActivity.this, WebViewActivity.class);
                String url = "https://www.tv-station.example/yakyu/app/?view=ojdpuupmbc";
                i.putExtra("url", url);
                MainActivity.this.startActivity(i);
                closeTopMenu(false);
            }
        });

        //左メニューボタン群ついに設定
        ImageView movieLeftBtn = (ImageView)findViewById(R.id.leftBtn1);
        movieLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_movie", new Bundle());
                startMovie();
                closeLeftMenu(false);
            }
        });
        ImageView photoLeftBtn = (ImageView)findViewById(R.id.leftBtn2);
        photoLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_photo", new Bundle());
                startPhoto();
                closeLeftMenu(false);
            }
        });
        ImageView messageLeftBtn = (ImageView)findViewById(R.id.leftBtn3);
        messageLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_message", new Bundle());
                startMessage();
                closeLeftMenu(false);
            }
        });
        ImageView prizeLeftBtn = (ImageView)findViewById(R.id.leftBtn4);
        prizeLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_prize", new Bundle());
                startPrize();
                closeLeftMenu(false);
            }
        });

        //右メニューボタン群
        ImageView liveCameraRightBtn = (ImageView)findViewById(R.id.rightBtn1);
        liveCameraRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_ishikawa_live_camera", new Bundle());
                startIshikawaLive();
                closeRightMenu(false);
            }
        });
        ImageView bosaiRightBtn = (ImageView)findViewById(R.id.rightBtn2);
        bosaiRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_disaster", new Bundle());
                startBosai();
                closeRightMenu(false);
            }
        });
        ImageView trafficRightBtn = (ImageView)findViewById(R.id.rightBtn3);
        trafficRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_traffic", new Bundle());
                startTraffic();
                closeRightMenu(false);
            }
        });
        ImageView snsRightBtn = (ImageView)findViewById(R.id.rightBtn4);
        snsRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_sns", new Bundle());
                startSNS();
                closeRightMenu(false);
            }
        });

        //下部メニューボタン群ついに設定
        kanazawayaBottomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_kanazawaya", new Bundle());
                Uri uri = Uri.parse("http://www.shop.example/");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                closeBottomMenu(false);
            }
        });
        ImageView kanazawabiyoriBtn = (ImageView)findViewById(R.id.bottomBtn2);
        kanazawabiyoriBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_kanazawabiyori", new Bundle());
                Uri uri = Uri.parse("https://www.magazine.example/");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                closeBottomMenu(false);
            }
        });
        ImageView horoscopeBottomBtn = (ImageView)findViewById(R.id.bottomBtn4);
        horoscopeBottomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_horoscope", new Bundle());
                startHoroscope();
                closeBottomMenu(false);
            }
        });
        pedometerBottomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_pedometer", new Bundle());
                startStep();
                closeBottomMenu(false);
            }
        });
        findViewById(R.id.bottomBtn6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_samurai", new Bundle());
                Uri uri = Uri.parse("https://team.example/");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                closeBottomMenu(false);
            }
        });

        //設定ボタン
        ImageView settingBtn = (ImageView)findViewById(R.id.mainSettings);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
        //お知らせボタン
        ImageView oshiraseBtn = (ImageView)findViewById(R.id.mainOshirase);
        oshiraseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //お知らせ取得数リセット
                findViewById(R.id.oshirase_badge).setVisibility(View.GONE); // Badge リセット
                // The notice screen opens on its info tab; the badge was hidden just before.
                Intent intent = new Intent(MainActivity.this, NotificationHistoryActivity.class);
                Bundle params = new Bundle();
                mFirebaseAnalytics.logEvent("hab_badge", params);
                intent.putExtra("tab", "info");
                startActivity(intent);
            }
        });

        // The arrow and gesture listeners above use flipperView only when the telop is touched,
        // which happens after this assignment.
        flipperView = (ViewFlipper) findViewById(R.id.flipper);

        // Only on a fresh start: after a restore (savedInstanceState non-null) the target link is
        // not opened again.
        if (savedInstanceState == null) {
            final Intent launchIntent = getIntent();
            if (launchIntent != null) {
                final String strTarget = launchIntent.getStringExtra(INTENT_EXTRA_KEY_TARGET);
                if (strTarget != null) {
                    // At this point youTubeFragment is still null, because only onWindowFocusChanged
                    // assigns it. So the home_youtube branch in tryOpen does nothing on a cold
                    // start. The switch to the YouTube page happens through mForceFlag "3" when
                    // the first layout pass runs.
                    if ("in-app://home_youtube/".equals(strTarget)) {
                        // 強制移動・・・ライブ放送
                        mForceFlag = "3";
                    }

                    // intent is the getIntent() result read near the top of onCreate, the same
                    // object as launchIntent.
                    checkPushNotification(intent);
                }
            }
        }
    }

    /**
     * Runs when this existing activity receives a new intent; only its target link is acted on,
     * and force_slide is not read. setIntent is not called, so getIntent() keeps returning the
     * original launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;

        // 外部からのIntent
        final String strTarget = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);
        if (strTarget == null) return;

        checkPushNotification(intent);
    }

    //PUSHからの画面起動処理
    private void checkPushNotification(final Intent intent) {
        final String strTarget = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);
        tryOpen(strTarget);
    }

    // PUSH・テロップのリンク先を開く
    private void tryOpen(final String url) {
        if (url == null || url.isEmpty()) return;

        if (url.startsWith("in-app://")) {
            if (url.startsWith("in-app://web/")) {
                //web内遷移
                String openUrl = url.substring(13);
                Intent i = new Intent(MainActivity.this, WebViewActivity.class);
                i.putExtra("url", openUrl);
                startActivity(i);
            } else if (url.startsWith("in-app://movie/")) {
                //リクエスト動画・写真
                startMovie();
            } else if (url.startsWith("in-app://movie?id=")) {
                String openMovie = url.substring(18);
                if (openMovie.isEmpty()) {
                    startMovie();
                } else {
                    moveMoviePage(openMovie, false);
                }
            } else if (url.startsWith("in-app://photo/")) {
                startPhoto();
            } else if (url.startsWith("in-app://photo?id=")) {
                // Same 18-character prefix length as the movie form; the looked-up program opens
                // in photo mode.
                String openPhoto = url.substring(18);
                if (openPhoto.isEmpty()) {
                    startPhoto();
                } else {
                    moveMoviePage(openPhoto, true);
                }
            } else if (url.startsWith("in-app://message/")) {
                startMessage();
            } else if (url.startsWith("in-app://message?id=")) {
                String openMessage = url.substring(20);
                if (openMessage.isEmpty()) {
                    startMessage();
                } else {
                    moveMessagePage(openMessage);
                }
            } else if (url.startsWith("in-app://prize/")) {
                String openDrawId = url.substring(15);
                if (openDrawId.isEmpty()) {
                    startPrize();
                } else {
                    openSubscriptionFromTelop(openDrawId);
                }
            } else if (url.startsWith("in-app://prize?id=")) {
                String openDrawId = url.substring(18);
                if (openDrawId.isEmpty()) {
                    startPrize();
                } else {
                    openSubscriptionFromTelop(openDrawId);
                }
            } else if (url.startsWith("in-app://news/")) {
                startNews();
            } else if (url.startsWith("in-app://bousai/")) {
                startBosai();
            } else if (url.startsWith("in-app://traffic/")) {
                startTraffic();
            } else if (url.startsWith("in-app://sns/")) {
                startSNS();
            } else if (url.startsWith("in-app://weather/")) {
                startWeather();
            } else if (url.startsWith("in-app://history/") || url.startsWith("in-app://new_history/")) {
                // Both history prefixes open the notice screen on its push tab.
                Intent intent = new Intent(MainActivity.this, NotificationHistoryActivity.class);
                intent.putExtra("tab", "push");
                startActivity(intent);
            } else if (url.startsWith("in-app://coupon/")) {
                startCoupon();
            } else if (url.startsWith("in-app://question/")) {
                Intent i = new Intent(MainActivity.this, WebChoiceActivity.class);
                // The question page is built from the shared app base URL, not from the link text.
                i.putExtra(WebChoiceActivity.INTENT_ACTION_EXTRA_URL, SpAppURL.URL_FOR_APP + "question_parent.php");
                startActivity(i);
            } else if (url.startsWith("in-app://horoscope/")) {
                startHoroscope();
            } else if (url.startsWith("in-app://event/")) {
                startEvent();
            } else if (url.startsWith("in-app://home_youtube/")) {
                // ライブ放送
                if(youTubeFragment != null){

                    // Acts only when the YouTube fragment is already known; on a cold start
                    // mForceFlag "3" does this instead. Here the pager scrolls with animation, the
                    // video is stopped and reselected, and the pager listener runs its own
                    // position-3 handling when the scroll settles.
                    TextView paging1, paging2, paging3, paging4;
                    paging1 = (TextView) findViewById(R.id.home_paging1);
                    paging2 = (TextView) findViewById(R.id.home_paging2);
                    paging3 = (TextView) findViewById(R.id.home_paging3);
                    paging4 = (TextView) findViewById(R.id.home_paging4);

                    int paging_blue = ContextCompat.getColor(this, R.color.rnb_text_blue);
                    int paging_gray = ContextCompat.getColor(this, R.color.home_paging_gray);

                    topPager.setCurrentItem(3, true);

                    youTubeFragment.stopMovie();
                    youTubeFragment.selectedFragment();

                    findViewById(R.id.centerAdmobParent).setVisibility(View.INVISIBLE);

                    paging1.setTextColor(paging_gray);
                    paging2.setTextColor(paging_gray);
                    paging3.setTextColor(paging_blue);
                    paging4.setTextColor(paging_gray);

                }

            } else if (url.startsWith("in-app://information/")) {
                Intent i = new Intent(MainActivity.this, NotificationHistoryActivity.class);
                i.putExtra("tab", "info");
                MainActivity.this.startActivity(i);
            } else if (url.startsWith("in-app://pedometer/")) {
                startStep();
            } else if (url.startsWith("in-app://gacha_top/")) {
                startGachaTop();
            } else if (url.startsWith("in-app://qr_gacha/")) {
                startQrGacha();
            } else if (url.startsWith("in-app://keyword_gacha/")) {
                startKeywordGacha();
            }
        } else {
            //外部ブラウザ遷移
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(i);
        }
    }

    /**
     * true (back button or scrim tap): the menu slides out over 300 ms and the scrim fades over
     * 500 ms, with both set GONE right after their animations start. false (after starting another
     * screen): no animation, and the hide runs one second later on a new Handler on the calling
     * thread, so isLeftVisible stays true in between.
     */
    private void closeLeftMenu(Boolean isMenuTap){
        if(isMenuTap){
            TranslateAnimation hideAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            hideAction.setDuration(300);
            hideAction.setRepeatCount(0);
            hideAction.setFillAfter(false);
            leftMenuLayout.startAnimation(hideAction);
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(500);
            fadeOut.setFillAfter(false);
            grayView.startAnimation(fadeOut);
            grayView.setVisibility(View.GONE);
            leftMenuLayout.setVisibility(View.GONE);
            isLeftVisible = false;
        }else{
            Handler hd = new Handler();
            hd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    grayView.setVisibility(View.GONE);
                    leftMenuLayout.setVisibility(View.GONE);
                    isLeftVisible = false;
                }
            }, 1000);
        }


    }

    /**
     * Same as closeLeftMenu, sliding out one own width to the right.
     */
    private void closeRightMenu(Boolean isMenuTap){
        if(isMenuTap){
            TranslateAnimation hideAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            hideAction.setDuration(300);
            hideAction.setRepeatCount(0);
            hideAction.setFillAfter(false);
            rightMenuLayout.startAnimation(hideAction);
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(500);
            fadeOut.setFillAfter(false);
            grayView.startAnimation(fadeOut);
            grayView.setVisibility(View.GONE);
            rightMenuLayout.setVisibility(View.GONE);
            isRightVisible = false;
        }else{
            Handler hd = new Handler();
            hd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    grayView.setVisibility(View.GONE);
                    rightMenuLayout.setVisibility(View.GONE);
                    isRightVisible = false;
                }
            }, 1000);

        }
    }

    /**
     * Same as closeLeftMenu, sliding up by one own height.
     */
    private void closeTopMenu(Boolean isMenuTap){
        if(isMenuTap){
            TranslateAnimation hideAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
            hideAction.setDuration(300);
            hideAction.setRepeatCount(0);
            hideAction.setFillAfter(false);
            topMenuLayout.startAnimation(hideAction);
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(500);
            fadeOut.setFillAfter(false);
            grayView.startAnimation(fadeOut);
            grayView.setVisibility(View.GONE);
            topMenuLayout.setVisibility(View.GONE);
            isTopVisible = false;
        }else{
            Handler hd = new Handler();
            hd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    grayView.setVisibility(View.GONE);
                    topMenuLayout.setVisibility(View.GONE);
                    isTopVisible = false;
                }
            }, 1000);
        }
    }

    /**
     * Same as closeLeftMenu, sliding down by one own height.
     */
    private void closeBottomMenu(Boolean isMenuTap){
        if(isMenuTap){
            TranslateAnimation hideAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            hideAction.setDuration(300);
            hideAction.setRepeatCount(0);
            hideAction.setFillAfter(false);
            bottomMenuLayout.startAnimation(hideAction);
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(500);
            fadeOut.setFillAfter(false);
            grayView.startAnimation(fadeOut);
            grayView.setVisibility(View.GONE);
            bottomMenuLayout.setVisibility(View.GONE);
            isBottomVisible = false;
        }else{
            Handler hd = new Handler();
            hd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    grayView.setVisibility(View.GONE);
                    bottomMenuLayout.setVisibility(View.GONE);
                    isBottomVisible = false;
                }
            }, 1000);
        }

    }

    /**
     * 最終タップ時刻から最新のお知らせを取得する
     */
    private void getOshiraseCount(){
        // プリファレンスの取得
        SharedPreferences prefs = SpAppPref.getPref(this);
        // 保存データの読み込み
        String mapUrl = "https://ap.tv-station.example/api/interface/information/get_count.php?date=";
        // Milliseconds of the last notice tap; 0 means no tap was recorded, and the request then
        // goes out with an empty date value.
        Long lastTapDate = prefs.getLong("TapOshiraseDate", 0);
        if (lastTapDate != 0L) {
            // 最終タップ時刻を取得済み 最終タップ以降の最新のお知らせを取得
            Date oshiraseDate = new Date(lastTapDate);
            // Letters are pattern fields and the other characters are literal, so the output is
            // date, the literal %20 (an encoded space), then time, ready for the query string.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss", Locale.US);
            mapUrl = "https://ap.tv-station.example/api/interface/information/get_count.php?date="+formatter.format(oshiraseDate);
        }
        final String linkUrl = mapUrl;

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                String returnBody = null;
                HttpManager httpManager = new HttpManager();
                try {
                    returnBody = httpManager.doGet(linkUrl);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return returnBody;
            }

            @Override
            protected void onPostExecute(String result) {
                // A failed request leaves the badge as it was.
                if(result == null){
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);

                    int cnt_int = json.getInt("count");
                    TextView oshiraseBadge = (TextView)findViewById(R.id.oshirase_badge);

                    // 0 hides the badge, 1 to 99 show the number (7 shows "7"), and anything above
                    // shows "99+" (150 shows "99+"). A response without count throws and only
                    // logs.
                    if(cnt_int == 0){
                        oshiraseBadge.setVisibility(View.GONE); // Badge リセット
                    }else{
                        if(cnt_int > 99){
                            oshiraseBadge.setVisibility(View.VISIBLE); // Badge Visible
                            oshiraseBadge.setText("99+");
                        }else{
                            oshiraseBadge.setVisibility(View.VISIBLE); // Badge Visible
                            oshiraseBadge.setText(cnt_int+"");
                        }
                    }

                }
                catch(JSONException e) {
                    Log.e(TAG, e.getMessage(), e);

                }
            }
        };

        // Runs on the shared thread pool, in parallel with the telop and version requests started
        // from the same onResume.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * startActivityを安全に呼び出す.
     */
    boolean startActivitySafely(Intent intent){
        // Only ActivityNotFoundException is caught, so an intent nothing can handle is silently
        // dropped.
        try{
            startActivity(intent);
        }catch(ActivityNotFoundException e){
            // android market を呼ぶ等の処理はなし.
        }
        return false;
    }

    /**
     * Daily steps are sent only when the sensor flag (default true) and the user's opt-in (default
     * false) are both set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean isStepAvailable = pref.getBoolean("sp.stepsensor.available", true);
        boolean isStepUserAvailable= pref.getBoolean("sp.stepsensor.user.available", false);
        if (isStepAvailable && isStepUserAvailable){
            HttpTaskSendDailyStep stepTask = new HttpTaskSendDailyStep(getApplicationContext(), this);
            stepTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Runs on every return to the screen: telop (throttled), badge count, version check, a display
     * event, and one emergency-event thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.getTelopData();
        this.getOshiraseCount();
        Bundle params = new Bundle();
        checkAppVersionUp();
        mFirebaseAnalytics.logEvent("hab_disp_top", params);

        // 緊急イベントの取得
        if (mOpenedSpecific) {
            // The flag is consumed here, so only the first resume after a special screen passes
            // false to the emergency check; later resumes allow opening again.
            mOpenedSpecific = false;
            // 特設画面から戻ってきている場合
            getEmergencyEventThread(false).start();
        }else{
            getEmergencyEventThread().start();
        }


    }

    // バージョンチェック
    private void checkAppVersionUp(){
        // Any failure (no response, bad JSON, missing or negative required_version) shows the
        // network error dialog, and since this runs on every resume the dialog can appear again
        // each time.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                String returnBody = null;
                HttpManager httpManager = new HttpManager();
                try {
                    returnBody = httpManager.doGet("https://ap.tv-station.example/api/version_info_android.json");
                } catch (IOException e) {
                    Log.e(TAG, StringUtils.convertStackTrace(e), e);
                }
                return returnBody;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    Log.e(TAG, "App Version Failed");
                    showServerErrorDialog();
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        // -1 stands for a missing key, which the next check turns into the error
                        // dialog.
                        int appVersionCode = json.optInt("required_version", -1);
                        if (appVersionCode < 0) {
                            showServerErrorDialog();
                            return;
                        }

                        // An update is announced only when the installed code is below the
                        // required one: installed 118 and required 120 shows the dialog, while 120
                        // or above does nothing.
                        if (AppVersion.getVersionCode(MainActivity.this.getApplication()) < appVersionCode) {
                            String updateUrl = json.optString("update_url", "");
                            String title = json.optString("title", null);
                            String message = json.optString("message", null);
                            String buttonText = json.optString("btn_text", null);
                            showUpdateAnnounce(updateUrl, title, message, buttonText);
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, e.getStackTrace().toString(), e);
                        showServerErrorDialog();
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * optString with a null fallback gives the text "null" when the JSON value is null, so both
     * that and a real null fall back to the built-in texts.
     */
    private void showUpdateAnnounce(final String updateUrl, String title, String message, String buttonText) {
        if (title == null || title.equals("null")) {
            title =  "アップデートのお知らせ";
        }
        if (message == null || message.equals("null")) {
            message = "最新バージョンのアプリが公開されています。アプリをアップデートしてください。";
        }
        if (buttonText == null || buttonText.equals("null")) {
            buttonText = "OK";
        }

        // A finishing activity gets no dialog.
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(
                buttonText,
                new DialogInterface.OnClickListener() {
                    // The dialog cannot be cancelled, so this button is the only way out: it opens
                    // the update URL when one was given, then finish() closes this activity either
                    // way.
                    public void onClick(DialogInterface dialog, int which) {
                        if(!updateUrl.equals("")){
                            //更新先を開く
                            Uri uri = Uri.parse(updateUrl);
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            startActivitySafely(i);
                        }
                        finish();
                    }
                });


        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Normal path: the emergency check may open the special screen itself.
     */
    private Thread getEmergencyEventThread() {
        return getEmergencyEventThread(true);
    }

    /**
     * The switch gets a Handler made on the calling thread (the main thread when called from
     * onResume) and the open permission. onOpen opens the special screen and marks it opened,
     * onThrough does nothing, setEmergeButton shows or hides the text button, and
     * sharedPreferences gives the app's preference store.
     */
    private Thread getEmergencyEventThread(final boolean openAllowed) {
        return new Thread(new EmergencyEventSwitch(new Handler(), openAllowed) {
            @Override
            protected void onOpen(String url) {
                Intent intent = new Intent(MainActivity.this, WebSpecialActivity.class);
                intent.putExtra("url", url);
                setSpecificOpened();
                startActivity(intent);
            }

            @Override
            protected void onThrough(Integer emergencyIntentValue, String hashedIp) {
            }

            @Override
            protected void setEmergeButton(final String url, final String btnText) {
                mEmergeButtonHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty URL or empty label hides the button; otherwise it shows the
                        // label.
                        if ("".equals(url) || "".equals(btnText)) {
                            mEmergeTextButton.setVisibility(View.GONE);
                        } else {
                            mEmergeTextButton.setVisibility(View.VISIBLE);
                            mEmergeTextButton.setText(btnText);
                            // The listener is replaced on each call, so a tap always opens the URL
                            // from the most recent call and marks the special screen opened.
                            mEmergeTextButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(MainActivity.this, WebSpecialActivity.class);
                                    intent.putExtra("url", url);
                                    setSpecificOpened();
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            protected SharedPreferences sharedPreferences() {
                return SpAppPref.getPref(MainActivity.this);
            }

        });
    }

    /**
     * Fetches the telop list and rebuilds the flipper from it, using cached Base64 thumbnails
     * where possible and downloading the rest through loadThumbImage. The ten-minute throttle
     * applies only once this instance has loaded the list before.
     */
    private void getTelopData(){

        // プリファレンスの取得
        final SharedPreferences prefs = SpAppPref.getPref(this);

        // ローカルデータを使用する場合
        if(hasLoadTelop){
            // 保存データの読み込み
            Long lTime = prefs.getLong("GetTelopDate", 0);
            // Example: a fetch saved five minutes ago is after the cutoff "now minus ten minutes",
            // so the method returns and the current telop stays; after eleven minutes it fetches
            // again.
            if (lTime != 0L)
            {
                Date getTime = new Date(lTime);
                Date dtm = new Date();

                Calendar calNew = Calendar.getInstance();
                calNew.setTime(dtm);
                calNew.add(Calendar.MINUTE, -10);

                if (getTime.after(calNew.getTime()))
                {
                    return; // => 10分以内に2回アクセスさせない
                }
            }
        }

        // 初期化
        thumbCount = 0;
        // Counters and map start fresh for each fetch, so a save compares only this fetch's
        // thumbnails.
        loadedThumbCount = 0;
        // Downloads put into it from their worker threads, so access is synchronised.
        thumbMap = Collections.synchronizedMap(new HashMap<String, String>());

        // データの取得
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                String returnBody = null;
                HttpManager httpManager = new HttpManager();
                try {
                    returnBody = httpManager.doGet("https://ap.tv-station.example/api/interface/info_msg/get_list2.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return returnBody;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    return;
                }
                // Only a successful response sets the flag and the timestamp, so a failed fetch
                // does not start a new ten-minute wait.
                hasLoadTelop = true;// データ取得済みフラグを立てる
                // 日時を保存
                Date dt = new Date();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("GetTelopDate", dt.getTime());
                editor.apply();

                // Json
                try {
                    JSONArray jsonArray = new JSONArray(result);

                    telopList = new ArrayList<>();

                    // thumb_json
                    final SharedPreferences thumb = getSharedPreferences("ThumbData", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor thumb_editor = thumb.edit();
                    // The thumbnail cache is one JSON object of file name to Base64 PNG; when
                    // nothing is stored it falls back to a small literal object so parsing
                    // succeeds.
                    final JSONObject thumbObject = new JSONObject(thumb.getString("ThumbJSON", "{\"\":\"\"}"));

                    //サムネイル件数を取得
                    int jsonArrayCount = jsonArray.length();
                    for(int index =0; index< jsonArrayCount; index++) {
                        JSONObject obj = jsonArray.getJSONObject(index);
                        TelopData tempData = new TelopData();
                        tempData.setId(obj.optString("id"));
                        // message is read with getString, so an item without it throws and ends
                        // the whole update in the catch below before the flipper is touched.
                        tempData.setMessage(obj.getString("message"));
                        tempData.setLinkUrl(obj.optString("link_url"));
                        tempData.setThumbFile(obj.optString("thumb_file"));

                        // thumbCount counts items whose thumb_file is not blank; it is the target
                        // that loadedThumbCount must reach before the cache is written.
                        if(!StringUtils.isEmptyTrm(obj.optString("thumb_file"))) {
                          thumbCount += 1;
                        }

                        telopList.add(tempData);
                    }

                    // The flipper is cleared and rebuilt in list order, which keeps child index i
                    // equal to telopList index i for the click handler.
                    flipperView.removeAllViews();
                    if (telopList.size() > 0) {
                        LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.this);
                        for (int i = 0; i < telopList.size(); i++) {
                            LinearLayout telopLayout = (LinearLayout)layoutInflater.inflate(R.layout.home_telop, flipperView, false);
                            TextView telopText = (TextView)telopLayout.findViewById(R.id.homeTelopText);
                            telopText.setText(telopList.get(i).getMessage());
                            String thumb_file_name = telopList.get(i).getThumbFile();
                            ImageView thumb_imageview = telopLayout.findViewById(R.id.homeTelopThumb);

                            if(thumb_file_name!=null && !thumb_file_name.isEmpty()) {
                                // A cache hit is decoded and shown at once and copied into
                                // thumbMap; a miss starts a download that fills the same ImageView
                                // later.
                                String thumb_image = thumbObject.optString(thumb_file_name);
                                if (!thumb_image.isEmpty()) {
                                    // 保存済みのサムネイルを使用
                                    byte[] decodedString = Base64.decode(thumb_image, Base64.DEFAULT);
                                    Bitmap out = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                    thumb_imageview.setImageBitmap(out);
                                    thumbMap.put(thumb_file_name, thumb_image);

                                    loadedThumbCount += 1;

                                    // The saved JSON comes from thumbMap alone, so it holds only
                                    // the current list's thumbnails and entries for files no
                                    // longer listed drop out. With three thumbnails, two cached
                                    // and one downloaded, the count reaches three only when the
                                    // download finishes, and that save happens in loadThumbImage.
                                    if(thumbCount == loadedThumbCount){
                                        Gson gson = new Gson();

                                        String json = gson.toJson(thumbMap);
                                        thumb_editor.putString("ThumbJSON", json);
                                        thumb_editor.apply();

                                    }

                                } else {
                                    loadThumbImage(thumb_imageview, thumb_file_name);
                                }
                            }
                            flipperView.addView(telopLayout);
                        }
                        // A single item does not flip; two or more flip automatically.
                        if (telopList.size() <= 1) {
                            flipperView.setAutoStart(false);
                            flipperView.stopFlipping();
                        } else {
                            flipperView.setAutoStart(true);
                            flipperView.startFlipping();
                        }
                        flipperView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The modulo keeps the index inside telopList, which has one entry
                                // per child.
                                int i = flipperView.getDisplayedChild() % telopList.size();
                                String id = telopList.get(i).getId();
                                String url = telopList.get(i).getLinkUrl();
                                String message = telopList.get(i).getMessage();

                                // Items with an empty link do nothing when tapped; others log the
                                // id and link, then go through tryOpen.
                                if (url != null && !"".equals(url)) {
                                    Bundle params = new Bundle();
                                    params.putString("id", id);
                                    params.putString("url", url);
                                    mFirebaseAnalytics.logEvent("hab_telop", params);

                                    tryOpen(url);
                                }
                            }
                        });
                    } else {
                        // With no items, a blank three-line text keeps the telop area at its usual
                        // height; padding is 10 and 5 scaled pixels.
                        TextView emptyTelop = new TextView(MainActivity.this);
                        emptyTelop.setPadding((int) (10 * metrics.scaledDensity), 0, (int) (5 * metrics.scaledDensity), 0);
                        emptyTelop.setText("\n\n\n");
                        emptyTelop.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        emptyTelop.setLines(3);
                        flipperView.addView(emptyTelop);
                    }

                    // Set in both branches, so drags on the telop always go to telopGesture, and
                    // its result decides whether the touch counts as handled.
                    flipperView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return telopGesture.onTouchEvent(event);
                        }
                    });

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads one thumbnail, shows it, and adds its Base64 PNG to thumbMap. It starts with
     * execute(), which uses AsyncTask's serial executor, so downloads run one at a time on a
     * single background thread.
     */
    private void loadThumbImage(final ImageView imageView, final String fileName){
            new AsyncTask<String, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(String... urls) {
                    Bitmap src = null;

                    try {
                        URL u = new URL("https://ap.tv-station.example/api/uploads/info_msg/" + fileName);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        InputStream is = (InputStream) u.getContent();
                        // decodeStream gives null when the data is not an image; that case is
                        // handled below.
                        src = BitmapFactory.decodeStream(is, null, options);
                        is.close();


                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }

                    // 画像として読めなかった場合
                    if (src == null) {
                        return null;
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();


                    // Re-encoded as PNG so every cached entry has the same format; PNG compression
                    // ignores the quality argument.
                    src.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] bytes = baos.toByteArray();

                    String imgStr = Base64.encodeToString(bytes, Base64.DEFAULT);

                    // Written from the worker thread, which the synchronized map in getTelopData
                    // allows.
                    thumbMap.put(fileName, imgStr);

                    return src;
                }

                @Override
                protected void onPostExecute(Bitmap image) {
                    super.onPostExecute(image);
                    // Counted even when the download failed, so the save check can still be
                    // reached; a failed file has no map entry and is downloaded again on a later
                    // load.
                    loadedThumbCount += 1;
                    // If the activity is finishing or lacks window focus at this moment, nothing
                    // is shown or saved by this call, though the count has already advanced.
                    if(!isFinishing() && hasWindowFocus()) {
                        if (image != null) {
                            imageView.setImageBitmap(image);
                        }

                        if (thumbCount == loadedThumbCount) {
                            Gson gson = new Gson();

                            String json = gson.toJson(thumbMap);

                            SharedPreferences thumb = getSharedPreferences("ThumbData", Context.MODE_PRIVATE);
                            SharedPreferences.Editor thumb_editor = thumb.edit();
                            thumb_editor.putString("ThumbJSON", json);
                            thumb_editor.apply();
                        }
                    }
                }
            }.execute();

    }

    /**
     * Passes the saved user id (empty when none) and the prize id to PrizeCheckManager on the
     * thread pool.
     */
    public void openSubscriptionFromTelop(final String prizeId) {
        final SharedPreferences prefs = SpAppPref.getPref(this);
        String rnbId = prefs.getString("rnb_id", "");
        new PrizeCheckManager(this, rnbId, prizeId, false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Plain one-button message; the button only dismisses it.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * The menu key is consumed on key-down; every other key and every key-up event goes to the
     * default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN )
        {
            switch( event.getKeyCode() ){
                case KeyEvent.KEYCODE_MENU:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    //動画一覧
    void startMovie(){
        // MovieActivity serves both lists; photo_flag false selects movies.
        Intent intent = new Intent(MainActivity.this, MovieActivity.class);
        intent.putExtra("photo_flag", false);
        startActivity(intent);
    }

    /**
     * Loads the program list and opens MovieActivity on the entry whose id matches. A failed
     * request, a parse error and no match each end in a message dialog.
     */
    private void moveMoviePage(final String programId, final boolean isPhoto) {
        String requestUrl = "https://ap.tv-station.example/api/interface/contribution/get_program_list.php";
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                String returnBody = null;
                HttpManager httpManager = new HttpManager();
                try {
                    returnBody = httpManager.doGet(requestUrl);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return returnBody;
            }

            @Override
            protected void onPostExecute(String result) {
                if(result == null) {
                    showMessageDialog("番組情報の取得に失敗しました");
                } else {
                    try {
                        JSONArray array = new JSONArray(result);
                        int length = array.length();
                        // A linear scan for the first entry whose sys_program_id equals the id as
                        // a string, so "07" does not match "7". An entry without that key throws
                        // and ends in the failure dialog.
                        for(int i = 0; i < length; i++) {
                            JSONObject item = (JSONObject) array.get(i);
                            String target = item.getString("sys_program_id");
                            if (target.equals(programId)) {
                                Intent intent = new Intent(MainActivity.this, MovieActivity.class);
                                intent.putExtra("program_id", target);
                                intent.putExtra("photo_flag", isPhoto);
                                startActivity(intent);
                                return;
                            }
                        }

                        showMessageDialog("番組が見つかりませんでした");
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        showMessageDialog("番組情報の取得に失敗しました");
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //写真一覧
    void startPhoto(){
        // photo_flag true selects the photo list in the same activity.
        Intent intent = new Intent(MainActivity.this, MovieActivity.class);
        intent.putExtra("photo_flag", true);
        startActivity(intent);
    }

    //メッセージ一覧
    void startMessage(){
        Intent intent = new Intent(MainActivity.this, MessageActivity.class);
        startActivity(intent);
    }

    /**
     * Same lookup as moveMoviePage, using the message program list and opening MessageActivity.
     */
    private void moveMessagePage(final String programId) {
        String requestUrl = "https://ap.tv-station.example/api/interface/msg/get_program_list.php";
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                String returnBody = null;
                HttpManager httpManager = new HttpManager();
                try {
                    returnBody = httpManager.doGet(requestUrl);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return returnBody;
            }

            @Override
            protected void onPostExecute(String result) {
                if(result == null) {
                    showMessageDialog("番組情報の取得に失敗しました");
                } else {
                    try {
                        JSONArray array = new JSONArray(result);
                        int length = array.length();
                        for(int i = 0; i < length; i++) {
                            JSONObject item = (JSONObject) array.get(i);
                            String target = item.getString("sys_program_id");
                            if (target.equals(programId)) {
                                Intent intent = new Intent(MainActivity.this, MessageActivity.class);
                                intent.putExtra("program_id", target);
                                startActivity(intent);
                                return;
                            }
                        }

                        showMessageDialog("番組が見つかりませんでした");
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        showMessageDialog("番組情報の取得に失敗しました");
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //予約一覧
    void startPrize(){
        Intent intent = new Intent(MainActivity.this, SubscriptionListActivity.class);
        startActivity(intent);
    }

    //ニュース
    void startNews(){
        Intent i = new Intent(MainActivity.this, WebViewActivity.class);
        i.putExtra("url", "https://www.tv-station.example/news/?appli=APP");
        startActivity(i);
    }

    //ライブ放送
    void startLive(){
        Intent i = new Intent(MainActivity.this, WebViewActivity.class);
        i.putExtra("url", "https://ap.tv-station.example/api/hab_live.php");
        startActivity(i);
    }

    //いしかわライブカメラ
    void startIshikawaLive(){
        Intent i = new Intent(MainActivity.this, WebViewActivity.class);
        i.putExtra("url", "https://ap.tv-station.example/api/ishikawa_live.php");
        startActivity(i);
    }

    //防災システム
    void startBosai(){
        Uri uri = Uri.parse("https://pref-ishikawa.my.salesforce-sites.com/");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    //交通情報
    void startTraffic(){
        Intent i = new Intent(MainActivity.this, WebViewActivity.class);
        i.putExtra("url", "https://ap.tv-station.example/api/traffic_list.php");
        startActivity(i);
    }

    //SNS一覧
    void startSNS(){
        Intent i = new Intent(MainActivity.this, WebViewActivity.class);
        i.putExtra("url", "https://ap.tv-station.example/api/sns_list.php");
        startActivity(i);
    }

    //星占い
    void startHoroscope(){
        // Without a saved constellation code, "01" is sent.
        Intent i = new Intent(MainActivity.this, WebViewActivity.class);
        // プリファレンスの取得
        SharedPreferences prefs = SpAppPref.getPref(this);
        // 保存データの読み込み
        String constellationCode = prefs.getString("CONSTELLATION_CODE", "01");
        i.putExtra("url", "https://ap.tv-station.example/api/horoscope.php?type=" + constellationCode);
        startActivity(i);
    }

    //天気予報
    void startWeather(){
        Intent i = new Intent(MainActivity.this, WebWeatherActivity.class);
        startActivity(i);
    }

    //クーポン
    void startCoupon(){
        Intent i = new Intent(MainActivity.this, WebCouponActivity.class);
        // プリファレンスの取得
        SharedPreferences prefs = SpAppPref.getPref(this);
        // 保存データの読み込み
        String uuid = prefs.getString("rnb_id", "");
        // The saved user id (empty when none) goes into the coupon URL's user_id parameter.
        i.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.COUPON_TOP + "?user_id=" + uuid);
        startActivity(i);
    }

    //イベント
    void startEvent(){
        Intent i = new Intent(MainActivity.this, WebEventActivity.class);
        startActivity(i);
    }

    //歩数
    void startStep(){
        Intent i = new Intent(MainActivity.this, WebHosuuActivity.class);
        SharedPreferences prefs = SpAppPref.getPref(this);
        String uuid = prefs.getString("rnb_id", "");
        // The saved user id goes into the uuid parameter; an unset id sends an empty value.
        i.putExtra("url", "https://ap.walkapp.example/api/pedometer/pedometer_steps.php?uuid=" + uuid);
        startActivity(i);
    }

    //ガチャ
    void startGachaTop(){
        Intent i = new Intent(MainActivity.this, WebGachaActivity.class);
        SharedPreferences prefs = SpAppPref.getPref(this);
        String uuid = prefs.getString("rnb_id", "");
        // Same user id parameter as the pedometer page.
        i.putExtra("url", "https://ap.broadcaster.example/api/gacha/gacha_top.php?uuid=" + uuid);
        startActivity(i);
    }

    //QRコードチェック
    void startQrGacha(){
        Intent i = new Intent(MainActivity.this, QrGachaActivity.class);
        startActivity(i);
    }

    //合言葉入力
    void startKeywordGacha(){
        Intent i = new Intent(MainActivity.this, WebGachaActivity.class);
        SharedPreferences prefs = SpAppPref.getPref(this);
        String uuid = prefs.getString("rnb_id", "");
        i.putExtra("url", "https://ap.broadcaster.example/api/gacha/input_code.php?uuid=" + uuid);
        startActivity(i);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Generic network error with an OK button; nothing is shown when the activity is finishing.
     */
    private void showServerErrorDialog() {
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_message_network_error);
        builder.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.create().show();
    }

    /**
     * Set true when a swipe or arrow out-animation starts and false when it ends; only onScroll
     * reads it.
     */
    private boolean isTelopSliding;
    Animation.AnimationListener telopListener;

    // 特設画面が開かれた場合、バックキーでの復帰時に再度特設画面を開く必要はない
    void setSpecificOpened() {
        // Read and cleared only in onResume.
        mOpenedSpecific = true;
    }

}
