package jp.co.dranorix.habapp.main;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Date;

import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.PrizeCheckManager;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お知らせ・プッシュ通知履歴画面
 */
public class NotificationHistoryActivity extends RnbBaseActivity {

    static final boolean DEBUG = false;

    static final String TAG = "NotificationHistoryAct";
    /**
     * Intent extra naming the tab to show. This class itself passes "push" or "info", and a
     * missing extra falls back to "info".
     */
    static final String INTENT_ACTION_EXTRA_TAB = "tab";

    private FirebaseAnalytics mFirebaseAnalytics;
    private FrameLayout mainFrame;
    private WebView webView;
    /**
     * True between onPageStarted and onPageFinished. The Back key and onPause read it to stop a
     * load still in progress.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_notification_history);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // ネットワーク接続を確認
        if (!AppModel.checkNetwork(this)) {
            // Without a network the method returns here, so webView and mainFrame stay null. The
            // dialog's OK button closes the screen, and the null checks in onResume, onPause and
            // onDestroy cover this path.
            showServerErrorDialog();
            return;
        }

        final ImageView btngoback = (ImageView) this.findViewById(R.id.btnHeaderBack);
        btngoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NotificationHistoryActivity.this, MainActivity.class);
                // CLEAR_TOP closes the screens above an existing MainActivity in this task instead
                // of stacking another copy, so close returns to home rather than to the previous
                // screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        String tab = null;
        Intent intent = getIntent();
        if(intent != null) {
            tab = intent.getStringExtra(INTENT_ACTION_EXTRA_TAB);
            // Any tab other than "push", including a missing extra, counts as opening the notice
            // list, so the current time in epoch milliseconds is stored under TapOshiraseDate.
            if (!"push".equals(tab)) {
                Date notice = new Date(); //お知らせリストをタップした日時を保存
                SharedPreferences sp = SpAppPref.getPref(this);
                SharedPreferences.Editor ed = sp.edit();
                ed.putLong("TapOshiraseDate", notice.getTime());
                ed.apply();
            }
        }

        // A null intent or a missing extra falls back to the notice tab. The timestamp step above
        // has already treated that case as a non-push tab.
        if(tab == null) tab = "info";

        mainFrame = (FrameLayout) findViewById(R.id.contents_frame);

        // The WebView is created here and added at index 0 of the frame, beneath any views the
        // layout already placed there. initWebView must run before loadUrl so that the link
        // handler and JavaScript setting apply to the first page.
        webView = new WebView(this);
        mainFrame.addView(webView, 0, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        initWebView();

        SharedPreferences pref = SpAppPref.getPref(this);
        // An empty string is sent when no push token has been saved. For example, token abc and
        // tab push give the query type=2&token=abc&tab=push.
        String token = pref.getString("PUSH_TOKEN", "");
        String url = "https://api.broadcaster.example/api/push_history3.php?type=2&token="+token+"&tab="+tab;
        webView.loadUrl(url);
    }

    /**
     * KEYDOWN
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first cancels a page that is still loading, then walks back through the WebView
        // history. Only when neither applies does the default handling close the screen.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // バックキーのイベント
            if (isLoading) {
                webView.stopLoading();
                return true;
            } else if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onResume(){
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a load still running before webView.onPause pauses the WebView itself.
        if (isLoading) {
            if (webView != null) {
                webView.stopLoading();
            }
        }
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Detaches the WebView from the frame and clears its clients before destroy(), so its
        // callbacks no longer point at this activity. Setting the field to null marks it as
        // released.
        if (webView != null) {
            mainFrame.removeView(webView);
            webView.removeAllViews();
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }

    private void initWebView() {
        // Both shouldOverrideUrlLoading overloads, the older String one and the newer request one,
        // pass the URL string to the same handler, so routing is the same on every API level.
        webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // These two callbacks are the only places that write isLoading.
                isLoading = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                isLoading = false;
            }
        });

        WebSettings webSettings = webView.getSettings();
        // JavaScript is on for the history page. Wide viewport with overview mode fits the page
        // width to the screen, and zoom controls stay off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    private boolean commonShouldOverrideUrlLoading(String url) {
        // Server API pages return false so the WebView loads them itself. For example,
        // info_detail.php?id=12 logs hab_badge_list_select with id 12, while an empty or missing
        // id logs nothing.
        if (url.startsWith("https://api.broadcaster.example/api/")) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                // getName takes the last path segment, so only a file named exactly
                // info_detail.php triggers the event.
                String fileName = FilenameUtils.getName(uri.getPath());
                if ("info_detail.php".equals(fileName)) {
                    String id = uri.getQueryParameter("id");
                    if(id != null && !"".equals(id)) {
                        Bundle param = new Bundle();
                        param.putString("id", id);
                        mFirebaseAnalytics.logEvent("hab_badge_list_select", param);
                    }
                }
            }
            return false;
        }
        if (url.startsWith("in-app://")) {
            if (url.startsWith("in-app://web/")) {
                String newUrl = url.substring(13);
                Intent intent = new Intent(NotificationHistoryActivity.this, WebViewActivity.class);
                intent.putExtra("url", newUrl);
                startActivity(intent);
                return true;
            }
            if (url.startsWith("in-app://movie/")) {
                String programId = url.substring(15);
                if (programId.isEmpty()) {
                    startMovie();
                } else {
                    moveMoviePage(programId, false);
                }
                return true;
            }
            if (url.startsWith("in-app://photo/")) {
                String programId = url.substring(15);
                if (programId.isEmpty()) {
                    startPhoto();
                } else {
                    moveMoviePage(programId, true);
                }
                return true;
            }
            if (url.startsWith("in-app://message/")) {
                String programId = url.substring(17);
                if (programId.isEmpty()) {
                    startMessage();
                } else {
                    moveMessagePage(programId);
                }
                return true;
            }
            if (url.startsWith("in-app://prize/")) {
                String prizeId = url.substring(15);
                if (prizeId.isEmpty()) {
                    startPrize();
                } else {
                    // A prize id goes to the background prize check rather than straight to a
                    // screen.
                    openSubscriptionFromTelop(prizeId);
                }
                return true;
            }
            if (url.startsWith("in-app://news/")) {
                startNews();
                return true;
            }
            if (url.startsWith("in-app://bousai/")) {
                startBosai();
                return true;
            }
            if (url.startsWith("in-app://traffic/")) {
                startTraffic();
                return true;
            }
            if (url.startsWith("in-app://sns/")) {
                startSNS();
                return true;
            }
            if (url.startsWith("in-app://weather/")) {
                startWeather();
                return true;
            }
            if (url.startsWith("in-app://history/")) {
                // The history and information routes open a new copy of this screen on the push or
                // notice tab. The information route also refreshes the notice timestamp in the new
                // copy's onCreate.
                Intent intent = new Intent(this, NotificationHistoryActivity.class);
                intent.putExtra(INTENT_ACTION_EXTRA_TAB, "push");
                startActivity(intent);
                return true;
            }
            if (url.startsWith("in-app://coupon/")) {
                startCoupon();
                return true;
            }
            if (url.startsWith("in-app://horoscope/")) {
                startHoroscope();
                return true;
            }
            if (url.startsWith("in-app://event/")) {
                startEvent();
                return true;
            }
            if (url.startsWith("in-app://home_youtube/")) {
                // Returns to the existing main screen with is_youtube_live set, using the same
                // CLEAR_TOP behaviour as the close button.
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_youtube_live", true);
                startActivity(intent);
                return true;
            }
            if (url.startsWith("in-app://information/")) {
                Intent intent = new Intent(this, NotificationHistoryActivity.class);
                intent.putExtra(INTENT_ACTION_EXTRA_TAB, "info");
                startActivity(intent);
                return true;
            }
            if (url.startsWith("in-app://pedometer/")) {
                startStep();
                return true;
            }
            if (url.startsWith("in-app://gacha_top/")) {
                startGachaTop();
                return true;
            }
            if (url.startsWith("in-app://qr_gacha/")) {
                startQrGacha();
                return true;
            }
            if (url.startsWith("in-app://keyword_gacha/")) {
                startKeywordGacha();
                return true;
            }
        } else {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (startActivitySafely(intent)) {
                return true;
            }
        }

        return true;
    }

    /**
     * Catches ActivityNotFoundException, so a URL that no installed app can handle is only logged
     * instead of crashing the screen.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Unable to start. intent=" + intent, e);
        }
        return false;
    }

    /**
     * サーバー接続エラーダイアログ
     */
    private void showServerErrorDialog() {
        // Used only from onCreate when there is no network. OK finishes the screen because no page
        // was set up.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("ネットワークに接続出来ません。 電波の良いところで再度試してください。");
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Takes a string resource id. OK only dismisses the dialog and leaves the history page open.
     */
    private void showErrorDialog(int r) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("エラー");
        builder.setMessage(r);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * 懸賞画面
     * @param prizeId  懸賞のID
     */
    public void openSubscriptionFromTelop(String prizeId) {
        // The stored user id, empty if none, and the prize id go to PrizeCheckManager, which runs
        // on the shared thread pool.
        SharedPreferences sp = SpAppPref.getPref(this);
        String id = sp.getString("rnb_id", "");

        PrizeCheckManager prizeCheckManager = new PrizeCheckManager(this, id, prizeId, false);
        prizeCheckManager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * ショッツ画面
     */
    void startMovie() {
        Intent intent = new Intent(this, MovieActivity.class);
        // photo_flag false selects the movie list. startPhoto opens the same screen with true.
        intent.putExtra("photo_flag", false);
        startActivity(intent);
    }

    /**
     * ドットフォト・詳細画面
     * @param id 投稿ID
     * @param photoFlg 写真かどうか(true=ドットフォト/false=ショッツ)
     *
     */
    private void moveMoviePage(String id, boolean photoFlg) {

        // The program list is fetched off the main thread and the id is checked against it in
        // onPostExecute on the main thread. The detail screen opens only for a program that
        // appears in the list.
        class GetProgramListAsyncTask extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String json = null;
                try {
                    String url = "https://api.broadcaster.example/api/interface/contribution/get_program_list.php";
                    // On IOException json stays null, and onPostExecute shows the load error
                    // dialog for that.
                    json = httpManager.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return json;
            }

            @Override
            protected void onPostExecute(String result) {
                String programId = null;
                if (result == null) {
                    showErrorDialog(R.string.msg_program_error);
                    return;
                }
                try {
                    // A body that is not a JSON array, or an entry without sys_program_id, throws
                    // JSONException and shows the load error dialog.
                    JSONArray jsonArray = new JSONArray(result);
                    int count = jsonArray.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject program = (JSONObject) jsonArray.get(i);
                        programId = program.getString("sys_program_id");
                        // Matching is exact string equality. For example, list ids 10 and 42 with
                        // id 42 skip the first entry and open program 42 with the given photo
                        // flag. If nothing matches, the not-found dialog is shown.
                        if (!programId.equals(id)) continue;
                        Intent intent = new Intent(NotificationHistoryActivity.this, MovieActivity.class);
                        intent.putExtra("program_id", programId);
                        intent.putExtra("photo_flag", photoFlg);
                        startActivity(intent);
                        return;
                    }
                    showErrorDialog(R.string.msg_progrm_not_found);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showErrorDialog(R.string.msg_program_error);
                }
            }
        }

        // Uses the thread pool executor instead of the default serial one, so the request does not
        // queue behind other AsyncTasks.
        new GetProgramListAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * ドットフォト・一覧画面
     */
    void startPhoto() {
        Intent intent = new Intent(this, MovieActivity.class);
        intent.putExtra("photo_flag", true);
        startActivity(intent);
    }

    /**
     * みんなのメッセージ・一覧画面
     */
    void startMessage() {
        Intent intent = new Intent(this, MessageActivity.class);
        startActivity(intent);
    }

    /**
     * みんなのメッセージ・詳細画面
     * @param id 投稿ID
     *
     */
    private void moveMessagePage(String id) {

        // Same flow as moveMoviePage, but it uses the message program list and opens
        // MessageActivity on a match.
        class GetProgramListAsyncTask extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String json = null;
                try {
                    String url = "https://api.broadcaster.example/api/interface/msg/get_program_list.php";
                    // A null result after IOException leads to the load error dialog in
                    // onPostExecute.
                    json = httpManager.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return json;
            }

            @Override
            protected void onPostExecute(String result) {
                String programId = null;
                if (result == null) {
                    showErrorDialog(R.string.msg_program_error);
                    return;
                }
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    int count = jsonArray.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject program = (JSONObject) jsonArray.get(i);
                        programId = program.getString("sys_program_id");
                        // Exact string match on sys_program_id. If no entry matches, the not-found
                        // dialog is shown.
                        if (!programId.equals(id)) continue;
                        Intent intent = new Intent(NotificationHistoryActivity.this, MessageActivity.class);
                        intent.putExtra("program_id", programId);
                        startActivity(intent);
                        return;
                    }
                    showErrorDialog(R.string.msg_progrm_not_found);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showErrorDialog(R.string.msg_program_error);
                }
            }
        }

        // Also uses the thread pool executor, like the movie lookup.
        new GetProgramListAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 懸賞一覧画面
     */
    void startPrize() {
        Intent intent = new Intent(this, SubscriptionListActivity.class);
        startActivity(intent);
    }

    /**
     * ニュース
     */
    void startNews() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "https://www.broadcaster.example/news/?appli=HAB");
        startActivity(intent);
    }

    /**
     * 交通情報
     */
    void startTraffic() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "https://api.broadcaster.example/api/traffic_list.php");
        startActivity(intent);
    }

    /**
     * SNSリスト
     */
    void startSNS() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "https://api.broadcaster.example/api/sns_list.php");
        startActivity(intent);
    }

    /**
     * 星占い
     */
    void startHoroscope() {
        SharedPreferences pref = SpAppPref.getPref(this);
        // The saved constellation code becomes the type parameter and is sent empty when none is
        // saved.
        String sign = pref.getString("CONSTELLATION_CODE", "");
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "https://api.broadcaster.example/api/horoscope.php?type=" + sign);
        startActivity(intent);
    }

    /**
     * 天気予報
     */
    void startWeather() {
        Intent intent = new Intent(this, WebWeatherActivity.class);
        startActivity(intent);
    }

    /**
     * クーポン
     */
    void startCoupon() {
        Intent intent = new Intent(this, WebCouponActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        StringBuilder url = new StringBuilder();
        // The coupon top URL carries the stored user id, empty if none, as user_id.
        url.append(SpAppURL.COUPON_TOP);
        url.append("?user_id=");
        url.append(pref.getString("rnb_id", ""));
        intent.putExtra("INTENT_ACTION_EXTRA_URL", url.toString());
        startActivity(intent);
    }

    /**
     * 防災情報
     */
    void startBosai() {
        // Hands the disaster information page to an outside app through ACTION_VIEW rather than an
        // in-app WebView.
        String url = "https://pref-ishikawa.my.salesforce-sites.com/";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * イベントリスト
     */
    void startEvent() {
        Intent intent = new Intent(this, WebEventActivity.class);
        startActivity(intent);
    }

    /**
     * 歩数
     */
    void startStep() {
        Intent intent = new Intent(this, WebHosuuActivity.class);
        StringBuilder url = new StringBuilder();
        // The pedometer page takes the stored user id as uuid, empty if none, like the two gacha
        // pages below.
        url.append("https://ap.walkapp.example/api/pedometer/pedometer_steps.php");
        url.append("?uuid=");
        SharedPreferences pref = SpAppPref.getPref(this);
        url.append(pref.getString("rnb_id", ""));
        intent.putExtra("url", url.toString());
        startActivity(intent);
    }

    /**
     * ガチャ
     */
    void startGachaTop() {
        Intent intent = new Intent(this, WebGachaActivity.class);
        StringBuilder url = new StringBuilder();
        url.append("https://ap.broadcaster.example/api/gacha/gacha_top.php");
        url.append("?uuid=");
        SharedPreferences pref = SpAppPref.getPref(this);
        url.append(pref.getString("rnb_id", ""));
        intent.putExtra("url", url.toString());
        startActivity(intent);
    }

    /**
     * QRガチャ
     */
    void startQrGacha() {
        // QR gacha opens its own screen with no URL or user id passed.
        Intent intent = new Intent(this, QrGachaActivity.class);
        startActivity(intent);
    }

    /**
     * キーワードガチャ
     */
    void startKeywordGacha() {
        Intent intent = new Intent(this, WebGachaActivity.class);
        StringBuilder url = new StringBuilder();
        url.append("https://ap.broadcaster.example/api/gacha/input_code.php");
        url.append("?uuid=");
        SharedPreferences pref = SpAppPref.getPref(this);
        url.append(pref.getString("rnb_id", ""));
        intent.putExtra("url", url.toString());
        startActivity(intent);
    }
}
