/*
 * Hosts coupon pages in a WebView built in code, sending most links a page tries to follow to
 * another activity or app. onCreate wires the header buttons, runs initWebView, then loads the
 * intent's URL, attaching the habapp JavaScript bridge only when isAppUrl accepts it. The
 * WebViewClient logs a fixed analytics event per coupon page and keeps mLoadingPage true between
 * page start and finish; the back key and onPause read it to stop a load in progress. Image
 * uploads go through the chrome client, and the Uri[] callback it stores is completed later in
 * onActivityResult with the picked content URI.
 */
package jp.co.dranorix.habapp.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

public class WebCouponActivity extends RnbBaseActivity {
    static final boolean DEBUG = false;
    static final String TAG = "WebCouponActivity";

    private boolean mLoadingPage = false;
    /**
     * Pending single-Uri callback from the openFileChooser overloads. When a new one arrives, the
     * old one is first answered with null before it is replaced.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser. It is cleared in onActivityResult once answered,
     * and completed with null if a second chooser opens first.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private FrameLayout mMainContents;
    private WebView mWv;
    /**
     * Request code shared by both chooser paths; onActivityResult uses it to recognise the
     * chooser's result.
     */
    private static final int FILECHOOSER_REQUEST_CODE = 1;
    private static final String TYPE_IMAGE = "image/*";
    static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_coupon);

        mMainContents = (FrameLayout)findViewById(R.id.contents_frame);
        mWv = new WebView(this);
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));


        // Root画面に遷移
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rootIntent = new Intent(WebCouponActivity.this, MainActivity.class);
                // フラグを添えてインテント
                rootIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(rootIntent);
                finish();
            }
        });
        // WebView の前画面に戻れるとき
        ImageView btn_back = findViewById(R.id.btnHeaderBack);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWv != null && mWv.canGoBack()) {
                    mWv.goBack();
                } else {
                    finish();
                }
            }
        });

        Intent intent = getIntent();
        // initWebView runs before loadUrl below, so the first load already uses the client, the
        // chrome client and the settings.
        initWebView();

        if (intent != null) {
            String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
            if (url != null) {
                // Unlike the choice screen, the bridge here needs an https scheme, and the URL is
                // loaded exactly as received.
                if (isAppUrl(url)) {
                    mWv.addJavascriptInterface(new RnbJavascriptInterface(this), "habapp");
                }
                mWv.loadUrl(url);
            }
        }
    }

    /*
     * Android バックボタン
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For back, a page still loading is cancelled first; only when nothing is loading does the
        // key step back in history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mLoadingPage) {
                mWv.stopLoading();
                return true;
            } else if (mWv != null && mWv.canGoBack()) {
                mWv.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWv.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a load in progress is stopped; the WebView is then paused either way.
        if (mLoadingPage && mWv != null) {
            mWv.stopLoading();
        }
        mWv.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mWv != null) {
            // The WebView is detached from its container before destroy, and the field is nulled
            // so later null checks see it gone.
            mMainContents.removeView(mWv);
            mWv.removeAllViews();
            mWv.destroy();
            mWv = null;
        }
    }

    /**
     * Web view の設定
     */
    private void initWebView() {
        // WebViewのイベントリスナーを設定
        mWv.setWebViewClient(new WebViewClient() {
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
                // Matching is by substring in this order, so the first listed path found anywhere
                // in the URL wins. /new_coupon_check.php does not contain /coupon_check.php
                // because of the leading slash, so each gets its own event. Unlike the choice
                // screen, every page start logs, including reloads.
                if (url.contains("/coupon_list.php")) {
                    mFirebaseAnalytics.logEvent("hab_coupon_list", new Bundle());
                } else if (url.contains("/coupon_check.php")) {
                    mFirebaseAnalytics.logEvent("hab_coupon_detail", new Bundle());
                } else if (url.contains("/coupon_no_input.php")) {
                    mFirebaseAnalytics.logEvent("hab_coupon_no_input", new Bundle());
                } else if (url.contains("/new_coupon_get.php")) {
                    mFirebaseAnalytics.logEvent("hab_coupon_get", new Bundle());
                } else if (url.contains("/new_coupon_check.php")) {
                    mFirebaseAnalytics.logEvent("hab_coupon_use", new Bundle());
                } else if (url.contains("/coupon_event_list.php")) {
                    mFirebaseAnalytics.logEvent("hab_coupon_event_list", new Bundle());
                } else if (url.contains("/coupon_event_check.php")) {
                    mFirebaseAnalytics.logEvent("hab_coupon_event_detail", new Bundle());
                }
                // Set on every page start and cleared in onPageFinished.
                mLoadingPage = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoadingPage = false;
            }
        });

        // WebViewの設定 最初から全部のオプションの設定
        WebSettings webViewSettings = mWv.getSettings();

        // JavaScrictアクセスを有効にする
        webViewSettings.setJavaScriptEnabled(true);

        webViewSettings.setUseWideViewPort(true);

        //WebView自身の描画する画面にズーム処理を持たせるか
        // ズームコントローラ表示
        webViewSettings.setBuiltInZoomControls(true);
        webViewSettings.setDisplayZoomControls(false);

        // ZOOM率をデフォルトにしたときにDesktopサイトのようなレイアウトにするかの設定
        webViewSettings.setLoadWithOverviewMode(true);

        // WebViewのスクロールバースタイルを設定
        mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        mWv.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            // Has no @Override. The two-argument form passes an empty capture string to the
            // three-argument one.
            public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
                openFileChooser(uploadMsg, acceptType, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

                // An earlier pending callback is answered with null before being replaced, so its
                // page request is not left open.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = uploadMsg;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(TYPE_IMAGE);

                startActivityForResult(i, FILECHOOSER_REQUEST_CODE);

            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams){
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(TYPE_IMAGE);
                startActivityForResult(i, FILECHOOSER_REQUEST_CODE);

                // Returning true tells the WebView the chooser is handled here, and that the
                // callback will be answered later in onActivityResult.
                return true;
            }
        });
    }

    private boolean commonShouldOverrideUrlLoading( String url) {
        Log.v("webcouponurl", url);

        if (url.startsWith("in-app://qr-reader")) {
            mFirebaseAnalytics.logEvent("hab_coupon_qr", new Bundle());
            Intent qrIntent = new Intent(this, QrActivity.class);
            String checkNo = Uri.parse(url).getQueryParameter("coupon_no");
            if (checkNo != null) {
                qrIntent.putExtra("checkNo", checkNo);
            }
            startActivitySafely(qrIntent);
            return true;
        }

        if (url.startsWith("tel://")) {
            Uri number = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_DIAL, number);
            startActivitySafely(intent);
            return true;
        }
        if (url.startsWith("https://ap.station.example/api/")) {
            return false;
        }

        Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivitySafely(intentWeb);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the chooser request code is handled here.
        if(requestCode == FILECHOOSER_REQUEST_CODE) {

            // With no pending callback, the result is passed to super unchanged.
            if (mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }

            Uri[] results = null;

            // A cancelled or empty pick sends null, which the WebView takes as no file chosen. A
            // successful pick sends a one-element array holding the picked URI.
            if (resultCode == RESULT_OK) {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }

            mFilePathCallback.onReceiveValue(results);
            // Clearing after answering lets the next onShowFileChooser store a fresh callback
            // without answering this one a second time.
            mFilePathCallback = null;

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
            // Back key-downs are consumed here, stepping back in history or finishing the
            // activity, and the menu key is swallowed. Key-up events reach the default handling.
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
     * Launch failures are logged instead of thrown. None of the callers in this class read the
     * false result.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebCouponActivity", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        return "https".equalsIgnoreCase(uri.getScheme())
                && host != null
                && (host.equals("station.example") || host.endsWith(".station.example"));
    }
}
