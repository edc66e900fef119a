package jp.co.dranorix.habapp.main;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.PrizeCheckManager;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebGachaActivity extends RnbBaseActivity {

    static final boolean DEBUG = false;

    static final String INTENT_EXTRA_KEY_RETUN_FLAG = "ReturnFlag";

    /**
     * Intent extra key holding the first URL to load.
     */
    static final String INTENT_ACTION_EXTRA_URL = "url";

    WebView webView;
    /**
     * File name of the last page seen by onPageStarted. It starts empty so the first named page is
     * always considered new. It is updated for every name, so going gacha_top.php, then an
     * unlisted page, then gacha_top.php again logs the top event twice.
     */
    String currentPage = "";

    /**
     * Builder for the leave-to-home dialog. It stays null if onCreate returns at the network
     * check, which is why dispatchKeyEvent tests it before use.
     */
    AlertDialog.Builder dispHomeDialog;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Window features must be requested before content is set, so this call has to stay above
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);

        // On no network the dialog's OK finishes the activity, and the return skips all WebView
        // setup. webView then stays null, so the lifecycle methods below check for null before
        // using it.
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }

        String url = getIntent().getStringExtra(INTENT_ACTION_EXTRA_URL);

        View btnHeaderBack = findViewById(R.id.btnHeaderBack);
        // The header back button is hidden, leaving the close icon and the back key as the ways
        // out, both through the home dialog.
        btnHeaderBack.setVisibility(View.GONE);
        View buttonHome = findViewById(R.id.ic_close);
        buttonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks can only arrive after onCreate finishes, and by then
                // createHomeAlertDialog has run, so the builder is set.
                dispHomeDialog.show();
            }
        });

        createHomeAlertDialog();

        webView = (WebView) findViewById(R.id.webView);
        // With this mode an https page cannot load http sub-resources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts see RnbJavascriptInterface as the global "habapp". This works only because
        // JavaScript is enabled on the line above.
        webView.addJavascriptInterface(new RnbJavascriptInterface(this), "habapp");
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.getSettings().setDomStorageEnabled(true);
        // The cache is preferred over the network, but clearCache(true) just below empties it
        // (disk files included) before the first load. Only later loads in this session can be
        // served from cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.clearCache(true);
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            // String-based callback used on older platforms; the request-based overload below is
            // used from API 24. Both delegate to the same handler, so routing is identical on
            // every version.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
                return commonShouldOverrideUrlLoading(urlString);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    String name = FilenameUtils.getName((new URL(url)).getPath());
                    // Logs only when the page name differs from the previous one, so reloads or
                    // repeated starts of the same page are not counted twice.
                    if (!currentPage.equals(name) && name != null) {
                        if (name.equals("gacha_play.php")) {
                            Bundle bundle = new Bundle();
                            mFirebaseAnalytics.logEvent("hab_gacha_play", bundle);
                        } else if (name.equals("gacha_top.php")) {
                            Bundle bundle = new Bundle();
                            mFirebaseAnalytics.logEvent("hab_gacha_top", bundle);
                        } else if (name.equals("gacha_description.php")) {
                            Bundle bundle = new Bundle();
                            mFirebaseAnalytics.logEvent("hab_gacha_description", bundle);
                        }else if (name.equals("gacha_log.php")) {
                            Bundle bundle = new Bundle();
                            mFirebaseAnalytics.logEvent("hab_gacha_log", bundle);
                        }else if (name.equals("input_code.php")) {
                            Bundle bundle = new Bundle();
                            mFirebaseAnalytics.logEvent("hab_gacha_input_code", bundle);
                        }else if (name.equals("code_check.php")) {
                            Bundle bundle = new Bundle();
                            mFirebaseAnalytics.logEvent("hab_gacha_code_check", bundle);
                        }else if (name.equals("ex_app.php")) {
                            Bundle bundle = new Bundle();
                            mFirebaseAnalytics.logEvent("hab_gacha_ex_app", bundle);
                        }else if (name.equals("ex_conf.php")) {
                            Bundle bundle = new Bundle();
                            mFirebaseAnalytics.logEvent("hab_gacha_ex_comp", bundle);
                        }else if (name.equals("gacha_disp_result.php")) {
                            Bundle bundle = new Bundle();
                            mFirebaseAnalytics.logEvent("hab_gacha_disp_result", bundle);
                        }
                        // Recorded for every new name, including pages that log no event.
                        currentPage = name;
                    }
                } catch (MalformedURLException e) {
                }
            }
        });

        webView.setVisibility(View.VISIBLE);
    }

    private boolean commonShouldOverrideUrlLoading(String urlString) {
        if (urlString.startsWith("in-app://")) {
            // By default this screen is closed after an in-app route. Movie and prize links with
            // an id set this to true so the activity survives their background work. moveMoviePage
            // finishes it itself on success. Branches that return early (photo, message, gacha-qr,
            // link_url) also leave it open.
            Boolean keepOpen = false;

            if (urlString.startsWith("in-app://web/")) {
                // webViewで任意のページを開く

                String url = urlString.substring(13);
                Intent intent = new Intent(WebGachaActivity.this, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("AllAllow", true);
                startActivity(intent);
            } else if (urlString.startsWith("in-app://movie/")) {
                // ムービーの画面を開く

                String programId = urlString.substring(15);
                if (programId.isEmpty()) {
                    startMovie();
                } else {
                    keepOpen = true;
                    moveMoviePage(programId, false);
                }
            } else if (urlString.startsWith("in-app://photo/")) {
                // 写真の画面を開く

                String programId = urlString.substring(15);
                if (programId.isEmpty()) {
                    startPhoto();
                } else {
                    moveMoviePage(programId, true);
                }
                // Returning here skips the finish below, so this screen stays under the photo
                // screen.
                return true;
            } else if (urlString.startsWith("in-app://message/")) {
                // メッセージの画面を開く

                String programId = urlString.substring(17);
                if (programId.isEmpty()) {
                    startMessage();
                } else {
                    moveMessagePage(programId);
                }
                return true;
            } else if (urlString.startsWith("in-app://prize/")) {
                // プレゼントの画面を開く

                String programId = urlString.substring(15);
                if (programId.isEmpty()) {
                    startPrize();
                } else {
                    keepOpen = true;
                    openSubscriptionFromTelop(programId);
                }
            } else if (urlString.startsWith("in-app://news/")) {
                // ニュースの画面を開く

                startNews();
            } else if (urlString.startsWith("in-app://bousai/")) {
                // 防災情報の画面を開く

                startBosai();
            } else if (urlString.startsWith("in-app://traffic/")) {
                // 交通情報の画面を開く

                startTraffic();
            } else if (urlString.startsWith("in-app://sns/")) {
                // SNSの画面を開く

                startSNS();
            } else if (urlString.startsWith("in-app://weather/")) {
                // 天気予報の画面を開く

                startWeather();
            } else if (urlString.startsWith("in-app://history/")) {
                // 配信履歴のリストを開く

                Intent intent = new Intent(WebGachaActivity.this, NotificationHistoryActivity.class);
                intent.putExtra("tab", "push");
                startActivity(intent);
            } else if (urlString.startsWith("in-app://coupon/")) {
                // クーポンの画面を開く

                startCoupon();
            } else if (urlString.startsWith("in-app://horoscope/")) {
                // 星占いの画面を開く

                startHoroscope();
            } else if (urlString.startsWith("in-app://event/")) {
                // イベントの画面を開く

                startEvent();
            } else if (urlString.startsWith("in-app://home_youtube/")) {
                // YouTube LIVEの画面を開く

                Intent intent = new Intent(WebGachaActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_youtube_live", true);
                startActivity(intent);
            } else if (urlString.startsWith("in-app://information/")) {
                // お知らせの画面を開く

                Intent intent = new Intent(WebGachaActivity.this, NotificationHistoryActivity.class);
                intent.putExtra("tab", "info");
                startActivity(intent);
            } else if (urlString.startsWith("in-app://pedometer/")) {
                // 歩数の画面を開く

                startStep();
            } else if (urlString.startsWith("in-app://gacha-qr/")) {
                // This screen stays open under the QR screen. The analytics event is logged even
                // if no activity could be started.
                startActivitySafely(new Intent(WebGachaActivity.this, QrGachaActivity.class));
                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("hab_gacha_qr", bundle);
                return true;
            } else if (urlString.startsWith("in-app://link_url/")) {
                String url = urlString.substring(18);
                Uri uri = Uri.parse(url);
                startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }

            if (!keepOpen) {
                finish();
            }
            return true;
        } else if (urlString.startsWith("http:") || urlString.startsWith("https:")) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(urlString);
            if (ext != null && ext.contains("pdf")) {
                Uri uri = Uri.parse(urlString);
                startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            } else {
                // API以外のURLは外部ブラウザを起動
                Uri uri = Uri.parse(urlString);
                // Only pages under this API prefix stay inside the WebView (falling through to
                // return false); any other http(s) link leaves for the browser.
                if (!urlString.startsWith("https://ap.broadcaster.example/api/")) {
                    startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                    return true;
                }
            }
        } else {
            // http(s)以外のスキームは外部アプリで開く
            Uri uri = Uri.parse(urlString);
            // Non-http schemes such as tel: or mailto: go to an external app; with no handler the
            // error is only logged.
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        return false;

    }

    /**
     * startActivity
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {


        // Only key-down events are intercepted. The menu key is swallowed. Back shows the home
        // dialog instead of stepping back through WebView history. When the dialog was never built
        // (network failure path), back gets the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && dispHomeDialog != null) {
                dispHomeDialog.show();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Network error dialog: OK closes this activity, leaving nothing usable behind.
     */
    private void showServerErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_message_network_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The finishing check keeps async callbacks from moveMoviePage or moveMessagePage from showing
     * a dialog on a closing activity. OK only dismisses.
     */
    private void showErrorDialog(int messageId) {
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("エラー");
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Builds the dialog once. Positive returns to MainActivity with CLEAR_TOP, so an existing
     * instance comes forward and the activities above it are removed, then this one finishes.
     * Negative just dismisses.
     */
    private void createHomeAlertDialog() {
        dispHomeDialog = new AlertDialog.Builder(this);
        dispHomeDialog.setTitle(R.string.gacha_dialog_title);
        dispHomeDialog.setMessage(R.string.gacha_dialog_msg);
        dispHomeDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(WebGachaActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        dispHomeDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The created dialog is discarded. Each show() on the builder creates and shows a fresh
        // dialog.
        dispHomeDialog.create();
    }


    /**
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();

        // webView is null after the early network-failure return or after onDestroy.
        if (null != webView) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView together with the activity, and onResume resumes it.
        if (null != webView) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Tears the WebView down and clears its history and cache. Nulling the field keeps the
        // guarded lifecycle methods from touching a destroyed view.
        super.onDestroy();
        if (null != webView) {
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Opens the movie list rather than photos, and closes this screen.
     */
    void startMovie() {
        Intent intent = new Intent(this, MovieActivity.class);
        intent.putExtra("photo_flag", false);
        startActivity(intent);
        finish();
    }

    /**
     * Fetches the program list on the thread pool, then on the main thread finds the entry whose
     * "sys_program_id" equals movieId exactly. The first match opens MovieActivity with that id
     * and the photo flag, then finishes this screen. No match shows the not-found dialog. A failed
     * fetch (null result) or bad JSON shows the program error dialog. An entry without
     * "sys_program_id" throws JSONException, which ends the whole search with the error dialog.
     */
    private void moveMoviePage(final String movieId, final boolean isPhoto) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                HttpManager httpManager = new HttpManager();
                try {
                    result = httpManager.doGet("https://ap.broadcaster.example/api/interface/contribution/get_program_list.php");
                } catch (IOException e) {
                    Log.e("RnbBaseActivity", e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    showErrorDialog(R.string.msg_program_error);
                    return;
                }
                try {
                    JSONArray list = new JSONArray(result);

                    for (int i = 0, len_i = list.length(); i < len_i; i++) {
                        JSONObject obj = (JSONObject) list.get(i);
                        final String programId = obj.getString("sys_program_id");

                        if (programId.equals(movieId)) {
                            Intent intent = new Intent(WebGachaActivity.this, MovieActivity.class);
                            intent.putExtra("program_id", programId);
                            intent.putExtra("photo_flag", isPhoto);
                            startActivity(intent);

                            finish();

                            return;
                        }
                    }

                    showErrorDialog(R.string.msg_progrm_not_found);
                } catch (JSONException e) {
                    Log.e("RnbBaseActivity", e.getMessage(), e);
                    showErrorDialog(R.string.msg_program_error);
                }
            }
        };
        // Runs on the thread pool, so it does not queue behind other AsyncTasks on the default
        // serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Unlike startMovie, this does not finish this screen.
     */
    void startPhoto() {
        Intent intent = new Intent(this, MovieActivity.class);
        intent.putExtra("photo_flag", true);
        startActivity(intent);
    }

    void startMessage() {
        Intent intent = new Intent(this, MessageActivity.class);
        startActivity(intent);
    }

    /**
     * Same lookup as moveMoviePage but against the message program list. A match opens
     * MessageActivity without finishing, so this screen stays underneath.
     */
    private void moveMessagePage(final String messageId) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                HttpManager httpManager = new HttpManager();
                try {
                    result = httpManager.doGet("https://ap.broadcaster.example/api/interface/msg/get_program_list.php");
                } catch (IOException e) {
                    Log.e("RnbBaseActivity", e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    showErrorDialog(R.string.msg_program_error);
                    return;
                }
                try {
                    JSONArray list = new JSONArray(result);

                    for (int i = 0, len_i = list.length(); i < len_i; i++) {
                        JSONObject obj = (JSONObject) list.get(i);
                        final String programId = obj.getString("sys_program_id");

                        if (programId.equals(messageId)) {
                            Intent intent = new Intent(WebGachaActivity.this, MessageActivity.class);
                            intent.putExtra("program_id", programId);
                            startActivity(intent);
                            return;
                        }
                    }

                    showErrorDialog(R.string.msg_progrm_not_found);
                } catch (JSONException e) {
                    Log.e("RnbBaseActivity", e.getMessage(), e);
                    showErrorDialog(R.string.msg_program_error);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    void startPrize() {
        Intent intent = new Intent(this, SubscriptionListActivity.class);
        startActivity(intent);
    }

    public void openSubscriptionFromTelop(String programId) {
        // The stored id defaults to empty when none is saved. The lookup is passed to
        // PrizeCheckManager on the thread pool with this activity as its context, which is why the
        // prize branch keeps this screen open.
        String rnbId = SpAppPref.getPref(this).getString("rnb_id", "");
        new PrizeCheckManager(this, rnbId, programId, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * News and the other simple launchers below leave closing this screen to
     * commonShouldOverrideUrlLoading.
     */
    void startNews() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "https://www.broadcaster.example/news/?appli=APP");
        startActivity(intent);
    }

    void startBosai() {
        Uri uri = Uri.parse("https://pref-ishikawa.my.salesforce-sites.com/");
        // Opens in an external browser through plain startActivity, not startActivitySafely.
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    void startTraffic() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "https://ap.broadcaster.example/api/traffic_list.php");
        startActivity(intent);
    }

    void startSNS() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "https://ap.broadcaster.example/api/sns_list.php");
        startActivity(intent);
    }

    void startWeather() {
        Intent intent = new Intent(this, WebWeatherActivity.class);
        startActivity(intent);
    }

    /**
     * The URL goes under the literal key "INTENT_ACTION_EXTRA_URL", not "url" as in the other
     * launchers. With no stored id the query ends in "user_id=".
     */
    void startCoupon() {
        Intent intent = new Intent(this, WebCouponActivity.class);
        String deviceId = SpAppPref.getPref(this).getString("rnb_id", "");
        String url  = SpAppURL.COUPON_TOP + "?user_id=" + deviceId;
        intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
        startActivity(intent);
    }

    void startHoroscope() {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The stored constellation code is appended as-is; when unset the request ends in "type=".
        String type = SpAppPref.getPref(this).getString("CONSTELLATION_CODE", "");
        intent.putExtra("url", "https://ap.broadcaster.example/api/horoscope.php?type=" + type);
        startActivity(intent);
    }

    void startEvent() {
        Intent intent = new Intent(this, WebEventActivity.class);
        startActivity(intent);
    }

    void startStep() {
        Intent intent = new Intent(this, WebHosuuActivity.class);
        // The stored id is sent as the uuid parameter, and it is empty if none is saved.
        String deviceId = SpAppPref.getPref(this).getString("rnb_id", "");
        intent.putExtra("url", "https://ap.walkapp.example/api/pedometer/pedometer_steps.php?uuid=" + deviceId);
        startActivity(intent);
    }
}
