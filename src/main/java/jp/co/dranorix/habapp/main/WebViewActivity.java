package jp.co.dranorix.habapp.main;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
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

import java.io.IOException;

import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.PrizeCheckManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリ内ブラウザ
 * 「url」のページを開く。「AllAllow」が true ならすべての http(s) リンクをこの WebView 内で開く。
 * startActivityForResult で開かれたとき(懸賞の広告ページ)は、in-app://prize/ へ進んだら RESULT_OK、
 * 戻る・閉じるで終わったら RESULT_CANCELED を返す。
 */
public class WebViewActivity extends RnbBaseActivity {
    static final String TAG = "WebViewActivity";

    static final String INTENT_ACTION_EXTRA_URL = "url";
    static final String INTENT_EXTRA_KEY_ALL_ALLOW = "AllAllow";

    private WebView webView;
    private boolean mLoadingPage = false;
    /**
     * Read once in onCreate. When true, every http or https link loads here, whatever its host or
     * file type.
     */
    private boolean mAllAllow;
    // 最初に開いたページのホスト。同じホストのリンクはこの WebView 内で開く
    private String mFirstHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);

        String url = getIntent().getStringExtra(INTENT_ACTION_EXTRA_URL);
        mAllAllow = getIntent().getBooleanExtra(INTENT_EXTRA_KEY_ALL_ALLOW, false);

        // WebView の前画面に戻れるときは戻る
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        // Root画面に遷移。結果待ちで開かれたときは呼び出し元へ戻るだけ
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCallingActivity is non-null only when this activity was started with
                // startActivityForResult. In that case closing keeps the default RESULT_CANCELED
                // and returns to the caller instead of opening the home screen.
                if (getCallingActivity() == null) {
                    Intent rootIntent = new Intent(WebViewActivity.this, MainActivity.class);
                    rootIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(rootIntent);
                }
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.webView);
        initWebView();

        if (url != null) {
            // Uri.getHost gives null for a URL without a host; then only SpAppURL.DOMAIN and its
            // subdomains count as inside.
            mFirstHost = Uri.parse(url).getHost();
            // The "habapp" JavaScript bridge is attached only when the starting URL is https on
            // SpAppURL.DOMAIN or a subdomain. It is added before loadUrl so that the first page
            // sees it.
            if (isAppUrl(url)) {
                webView.addJavascriptInterface(new RnbJavascriptInterface(this), "habapp");
            }
            webView.loadUrl(url);
        }
    }

    /**
     * Web view の設定
     */
    private void initWebView() {
        webView.setWebViewClient(new WebViewClient() {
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
                mLoadingPage = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoadingPage = false;
            }
        });
        // Setting a WebChromeClient makes JavaScript alert and confirm dialogs show; without one,
        // the WebView drops them.
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Under MIXED_CONTENT_NEVER_ALLOW, an https page cannot load http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    private boolean commonShouldOverrideUrlLoading(String url) {
        if (url.startsWith("in-app://")) {
            openInApp(url);
            return true;
        }
        // Schemes other than in-app, http and https skip this block and go straight to another
        // app.
        if (url.startsWith("http:") || url.startsWith("https:")) {
            if (mAllAllow) {
                return false;
            }
            // For example, a link on the first page's host ending in ".pdf" gives ext "pdf" and is
            // sent to another app, while the same host ending in ".html" stays in this WebView.
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            String host = Uri.parse(url).getHost();
            // The "." prefix means a host that merely ends with the domain's text, with no dot
            // before it, does not count as inside.
            boolean inside = host != null
                    && (host.equals(mFirstHost) || host.equals(SpAppURL.DOMAIN) || host.endsWith("." + SpAppURL.DOMAIN));
            if (inside && (ext == null || !ext.contains("pdf"))) {
                return false;
            }
        }
        // 上記以外は外部アプリで開く
        startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    /**
     * in-app:// のリンク先を開く(知らないものは何もしない)
     */
    private void openInApp(String url) {
        if (url.startsWith("in-app://prize/")) {
            String prizeId = url.substring(15);
            // When started for a result, this path ends the activity with RESULT_OK whatever the
            // id is; the id is used only otherwise.
            if (getCallingActivity() != null) {
                // 懸賞の広告ページを見終えた
                setResult(RESULT_OK);
                finish();
            } else if (prizeId.isEmpty()) {
                startActivity(new Intent(this, SubscriptionListActivity.class));
            } else {
                // The prize id is passed as unparsed text. THREAD_POOL_EXECUTOR keeps the check
                // from waiting behind other AsyncTasks on the default serial executor.
                new PrizeCheckManager(this, getRnbId(), prizeId, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (url.startsWith("in-app://web/")) {
            startWebView(url.substring(13));
        } else if (url.startsWith("in-app://movie/") || url.startsWith("in-app://photo/")) {
            boolean isPhoto = url.startsWith("in-app://photo/");
            // "movie/" and "photo/" have the same length, so one substring serves both; photo_flag
            // tells MovieActivity which one was asked for.
            String programId = url.substring(15);
            Intent intent = new Intent(this, MovieActivity.class);
            intent.putExtra("photo_flag", isPhoto);
            if (programId.isEmpty()) {
                startActivity(intent);
            } else {
                // With an id, MovieActivity opens only after openProgramPage finds that id in the
                // program list.
                openProgramPage(SpAppURL.PROGRAM_MOVIE, programId, intent);
            }
        } else if (url.startsWith("in-app://message/")) {
            String programId = url.substring(17);
            Intent intent = new Intent(this, MessageActivity.class);
            if (programId.isEmpty()) {
                startActivity(intent);
            } else {
                openProgramPage(SpAppURL.PROGRAM_MESSAGE, programId, intent);
            }
        } else if (url.startsWith("in-app://news/")) {
            startWebView(SpAppURL.NEWS);
        } else if (url.startsWith("in-app://bousai/")) {
            startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(SpAppURL.BOSAI)));
        } else if (url.startsWith("in-app://traffic/")) {
            startWebView(SpAppURL.TRAFFIC);
        } else if (url.startsWith("in-app://sns/")) {
            startWebView(SpAppURL.SNS);
        } else if (url.startsWith("in-app://weather/")) {
            startActivity(new Intent(this, WebWeatherActivity.class));
        } else if (url.startsWith("in-app://history/")) {
            Intent intent = new Intent(this, NotificationHistoryActivity.class);
            intent.putExtra("tab", "push");
            startActivity(intent);
        } else if (url.startsWith("in-app://information/")) {
            Intent intent = new Intent(this, NotificationHistoryActivity.class);
            intent.putExtra("tab", "info");
            startActivity(intent);
        } else if (url.startsWith("in-app://coupon/")) {
            Intent intent = new Intent(this, WebCouponActivity.class);
            intent.putExtra(WebCouponActivity.INTENT_ACTION_EXTRA_URL, SpAppURL.COUPON_TOP + "?user_id=" + getRnbId());
            startActivity(intent);
        } else if (url.startsWith("in-app://horoscope/")) {
            startWebView(SpAppURL.HOROSCOPE + SpAppPref.getPref(this).getString("CONSTELLATION_CODE", ""));
        } else if (url.startsWith("in-app://event/")) {
            startActivity(new Intent(this, WebEventActivity.class));
        } else if (url.startsWith("in-app://home_youtube/")) {
            // MainActivity が target を見て YouTube LIVE に切り替える
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP delivers this intent to an existing MainActivity
            // instead of creating a new one, and removes the activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(MainActivity.INTENT_EXTRA_KEY_TARGET, url);
            startActivity(intent);
        } else if (url.startsWith("in-app://pedometer/")) {
            Intent intent = new Intent(this, WebHosuuActivity.class);
            intent.putExtra("url", "https://ap.walkapp.example/api/pedometer/pedometer_steps.php?uuid=" + getRnbId());
            startActivity(intent);
        } else if (url.startsWith("in-app://gacha_top/")) {
            startGacha("https://ap.broadcaster.example/api/gacha/gacha_top.php?uuid=" + getRnbId());
        } else if (url.startsWith("in-app://qr_gacha/")) {
            startActivity(new Intent(this, QrGachaActivity.class));
        } else if (url.startsWith("in-app://keyword_gacha/")) {
            // An in-app path that matches none of these branches does nothing.
            startGacha("https://ap.broadcaster.example/api/gacha/input_code.php?uuid=" + getRnbId());
        }
    }

    private String getRnbId() {
        // Returns "" when no id is saved, and that empty value is appended to the URLs as is.
        return SpAppPref.getPref(this).getString("rnb_id", "");
    }

    private void startWebView(String url) {
        // The nested WebViewActivity opens without AllAllow, so it applies the host rules of its
        // own first page.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(INTENT_ACTION_EXTRA_URL, url);
        startActivity(intent);
    }

    private void startGacha(String url) {
        Intent intent = new Intent(this, WebGachaActivity.class);
        intent.putExtra(WebGachaActivity.INTENT_ACTION_EXTRA_URL, url);
        startActivity(intent);
    }

    /**
     * 番組一覧に programId があれば、その program_id を付けて intent を開く
     */
    private void openProgramPage(final String listUrl, final String programId, final Intent intent) {
        // The fetch runs off the main thread; onPostExecute runs on the main thread, where dialogs
        // and startActivity are allowed.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return new HttpManager().doGet(listUrl);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // A null result means the GET threw an IOException.
                if (result == null) {
                    showErrorDialog(R.string.msg_program_error);
                    return;
                }
                try {
                    JSONArray list = new JSONArray(result);
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject obj = list.getJSONObject(i);
                        // A linear scan compares each entry's sys_program_id text with programId:
                        // "12" matches "12" but not "012". getString throws when the key is
                        // missing, which ends the scan and shows the general error dialog.
                        if (programId.equals(obj.getString("sys_program_id"))) {
                            intent.putExtra("program_id", programId);
                            startActivity(intent);
                            return;
                        }
                    }
                    // Reached only after every entry has been checked without a match.
                    showErrorDialog(R.string.msg_progrm_not_found);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showErrorDialog(R.string.msg_program_error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showErrorDialog(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("エラー");
        builder.setMessage(messageId);
        // The listener does nothing; the dialog closes itself when OK is tapped.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.create().show();
    }

    /*
     * Android バックボタン: 読み込み中は止め、戻れるページがあれば戻る。なければ終了(RESULT_CANCELED)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null) {
            // While a page is loading, the first BACK only stops the load; a later BACK walks back
            // through the history.
            if (mLoadingPage) {
                webView.stopLoading();
                return true;
            } else if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        // With no history left, the default BACK handling finishes the activity.
        return super.onKeyDown(keyCode, event);
    }

    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // The scheme is compared case-insensitively, and the host must equal the domain or end
        // with "." followed by it.
        return "https".equalsIgnoreCase(uri.getScheme())
                && host != null
                && (host.equals(SpAppURL.DOMAIN) || host.endsWith("." + SpAppURL.DOMAIN));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            if (mLoadingPage) {
                webView.stopLoading();
            }
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.stopLoading();
            // The client is cleared before destroy so that no late page callback reaches this
            // finishing activity.
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }
}
