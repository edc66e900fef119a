/*
 * Shows a web page passed in the launching intent inside a WebView built in code. Navigation stays
 * inside the WebView only for the app's own host family; other links are handed to outside apps.
 * onCreate checks the network first, then builds the WebView, runs initWebView (which installs the
 * client from setWebViewClient and the settings from initWebSettings), and only then loads the
 * URL. The JavaScript bridge is attached only when isAppUrl accepts the starting URL. The client
 * logs an analytics event when the page file name changes to one listed in PAGES, tracked in
 * currentPage, and both back controls step through WebView history before closing.
 */
package jp.co.dranorix.habapp.main;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class WebChoiceActivity extends RnbBaseActivity {
    static final String TAG = "WebChoiceActivity";
    static final boolean DEBUG = false;
    static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";
    private WebView mWv;
    private FrameLayout mMainContents;
    private boolean mLoadingPage = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Name of the last page file seen in onPageStarted. It starts empty, so the first listed page
     * loaded logs its event, while repeated starts of the same file (reloads, query changes) log
     * nothing.
     */
    private String currentPage = "";
    /**
     * Maps the last path segment of a loaded page to the analytics event logged for it. It is
     * built once in the static block and wrapped unmodifiable. For example, a load of
     * .../question_prize.php?x=1 yields question_prize.php and logs hab_choice_apply_input.
     */
    private static final Map<String, String> PAGES;
    static {
        Map<String, String> tmp = new HashMap<String, String>();
        tmp.put("question_parent.php", "hab_choice_list");
        tmp.put("question_question.php", "hab_choice_answer_select");
        tmp.put("question_response_confirm.php", "hab_choice_answer_confirm");
        tmp.put("question_response_entry.php", "hab_choice_answer_complete");
        tmp.put("question_response.php", "hab_choice_result");
        tmp.put("contact.php", "hab_choice_notice");
        tmp.put("question_prize.php", "hab_choice_apply_input");
        tmp.put("question_prize_confirm.php", "hab_choice_apply_confirm");
        tmp.put("question_prize_entry.php", "hab_choice_apply_complete");
        PAGES = Collections.unmodifiableMap(tmp);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_choice);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Without a network the activity stops here, so mWv and mMainContents stay null; this is
        // why the lifecycle methods and back handlers null-check mWv. The dialog's OK button
        // closes the activity.
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }

        mMainContents = (FrameLayout) findViewById(R.id.contents_frame);
        // WebViewをコンテナに追加
        mWv = new WebView(this);
        // Index 0 places the WebView beneath any children the layout already put in the frame.
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // Client and settings are applied before loadUrl below, so the very first load already
        // passes through the URL filter and runs with JavaScript on.
        initWebView();

        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
            if (url != null) {
                // The bridge named habapp is exposed only when the starting URL is on the app's
                // host family. The check runs once, on the starting URL, before the first load.
                if (isAppUrl(url)) {
                    // The app's own pages are served over https too; the bridge never gets a plain-http load.
                    url = url.replaceFirst("^http:", "https:");
                    mWv.addJavascriptInterface(new RnbJavascriptInterface(this), "habapp");
                }
                // Clearing the cache before the first load makes the page come from the server
                // rather than a stored copy.
                mWv.clearCache(true);
                mWv.loadUrl(url);
            }
        }


        // Back ボタン
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWv != null && mWv.canGoBack()) {
                    mWv.goBack();
                } else {
                    finish();
                }
            }
        });


        // 画面を閉じる
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWv != null) {
            mWv.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWv != null) {
            // Loading is stopped before pausing, so a half-loaded page does not carry on while the
            // activity is in the background.
            mWv.stopLoading();
            mWv.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // WebViewが残っている場合はすべて破棄
        if (mWv != null) {
            // The WebView is emptied of child views, history and cache, then destroyed. The field
            // is nulled so every later null check on mWv sees it gone.
            mWv.removeAllViews();
            mWv.clearHistory();
            mWv.clearCache(true);
            mWv.destroy();
            mWv = null;
        }
    }

    /**
     * WebViewを初期化
     */
    private void initWebView() {
        // WebViewのイベントリスナーを設定
        setWebViewClient(mWv);

        // WebViewの設定
        WebSettings webViewSettings = mWv.getSettings();
        initWebSettings(webViewSettings);

        // WebViewのスクロールバースタイルを設定
        mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        mWv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });

    }

    /**
     * Both shouldOverrideUrlLoading overloads feed the same filter: the String form is called by
     * older WebView versions and the request form by newer ones. This keeps the navigation rule
     * the same on every API level.
     */
    void setWebViewClient(WebView wv) {
        // WebViewのイベントリスナーを設定
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // WebResourceRequest から toString() で URL 文字列に変換して共通処理へ
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    String pagePath = new URL(url).getPath();
                    String currentPageCandidate = FilenameUtils.getName(pagePath);
                    if (!currentPage.equals(currentPageCandidate)) {
                        if (currentPageCandidate != null) {
                            if (PAGES.containsKey(currentPageCandidate)) {
                                String event_action = PAGES.get(currentPageCandidate);
                                mFirebaseAnalytics.logEvent(event_action, new Bundle());
                            }
                            // currentPage is updated even for names not in PAGES, so a sequence of
                            // A, an unlisted page, then A logs A twice.
                            currentPage = currentPageCandidate;
                        }
                    }
                } catch (MalformedURLException e) {
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });

    }

    void initWebSettings(WebSettings settings) {
        // JavaScrictアクセスを有効にする
        settings.setJavaScriptEnabled(true);

        settings.setUseWideViewPort(true);

        // ズームコントローラ表示
        settings.setBuiltInZoomControls(true);

        // ZOOM率をデフォルトにしたときにDesktopサイトのようなレイアウトにするかの設定
        settings.setLoadWithOverviewMode(true);

        // ドメインストレージへのアクセスを許可
        settings.setDomStorageEnabled(true);

        //WebView自身の描画する画面にズーム処理を持たせるか
        settings.setDisplayZoomControls(false);

        // Never-allow keeps https pages from loading any http subresource.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    /**
     * 指定のIntentを安全に開く。
     * @param intent Intent
     * @return 常に false を返す。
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
        // Only key-down is handled, so each press acts once: the menu key is swallowed, and back
        // steps through WebView history or finishes when there is none. Key-up events fall through
        // to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (mWv != null && mWv.canGoBack()) {
                    mWv.goBack();
                } else {
                    finish();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Show Error Dialog.
     */
    private void showServerErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_message_network_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns true when the WebView must not load the URL itself. Order matters: non-http schemes
     * go to an ACTION_VIEW intent first, then PDF links, and only then does the host rule decide
     * what stays in the WebView; anything else opens externally. So an https link to a .pdf on the
     * app's own host still leaves the WebView.
     */
    private boolean commonShouldOverrideUrlLoading( String url) {
        // http/https 以外は外部アプリで開く
        if (!url.startsWith("http:") &&
                !url.startsWith("https:")) {
            Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivitySafely(intentWeb);
            return true;
        }

        // PDFは外部表示
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        // getFileExtensionFromUrl gives an empty string when it finds no extension, which this
        // check treats as not PDF.
        if (ext != null && ext.contains("pdf")) {
            Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivitySafely(intentWeb);
            return true;
        }

        String host = Uri.parse(url).getHost();
        // The host must match exactly or end with a dot-prefixed suffix, so a host such as
        // otherstation.example is not accepted.
        if ( host != null
                && (host.equals("station.example") || host.endsWith(".station.example")
                || url.startsWith("https://ap.station.example/api/")
        )) {
            return false;
        }
        Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivitySafely(intentWeb);
        return true;
    }

    /**
     * Uses the same host rule as the keep-in-WebView check, but also requires an http or https
     * scheme, so onCreate attaches the bridge only for web URLs on the app's hosts.
     */
    private boolean isAppUrl(String url) {
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        return host != null
                && (host.equals("station.example") || host.endsWith(".station.example")
                || url.startsWith("https://ap.station.example/api/"));
    }

}
