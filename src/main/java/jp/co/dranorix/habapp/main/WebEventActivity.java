/*
 * Shows event pages in a WebView that is created in code and inserted first into the content
 * frame. onCreate builds the view, wires the close and back buttons, configures the WebView, and
 * loads either the "url" extra or a list URL built from saved preferences. Each link click goes
 * through one routing method: it opens the QR reader screen or the dialer, lets app URLs load in
 * place, or hands anything else to another app. A loading flag set by the page callbacks lets
 * onPause stop an unfinished load, and onDestroy detaches and destroys the WebView.
 */
package jp.co.dranorix.habapp.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * イベント画面
 * 「url」のページ、なければイベント一覧(SpAppURL.EVENT)を開く。
 */
public class WebEventActivity extends RnbBaseActivity {
    static final String TAG = "WebEventActivity";

    static final String INTENT_ACTION_EXTRA_URL = "url";

    /**
     * True between onPageStarted and onPageFinished; only onPause reads it, to decide whether to
     * stop loading.
     */
    private boolean mLoadingPage = false;
    private FrameLayout mMainContents;
    private WebView mWv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_event);

        mMainContents = (FrameLayout) findViewById(R.id.contents_frame);
        // The WebView is built in code and owned by this activity, which lets onDestroy remove it
        // from mMainContents before destroying it.
        mWv = new WebView(this);
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // Root画面に遷移
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rootIntent = new Intent(WebEventActivity.this, MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP removes the activities stacked above MainActivity in the
                // task, so closing returns to the home screen instead of piling a new one on top.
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

        initWebView();

        String url = getIntent().getStringExtra(INTENT_ACTION_EXTRA_URL);
        // Only a missing extra falls back to the event list; an empty string is not treated as
        // missing and is passed to loadUrl as is.
        if (url == null) {
            url = getEventListUrl();
        }
        mWv.loadUrl(url);
    }

    /**
     * イベント一覧のURL(値は QrEventActivity と同じ作り方)
     */
    private String getEventListUrl() {
        SharedPreferences pref = SpAppPref.getPref(this);
        // After this branch, one of cityCode and cityName is always empty. The main prefecture
        // sends its city code; any other prefecture sends its city name, URL-encoded as UTF-8 so
        // non-ASCII names survive in the query.
        String prefCode = pref.getString("PREF_CODE", "");
        String cityCode = "";
        String cityName = "";
        if (AppModel.MAIN_PREF_CODE.equals(prefCode)) {
            cityCode = pref.getString("CITY_CODE", "");
        } else {
            try {
                cityName = URLEncoder.encode(pref.getString("CITY_NAME", ""), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                cityName = "";
            }
        }
        // The six values fill SpAppURL.EVENT's placeholders in this order: user id, prefecture
        // code, city code, city name, sex and birth date. A missing preference becomes an empty
        // string.
        return String.format(SpAppURL.EVENT,
                pref.getString("rnb_id", ""),
                prefCode,
                cityCode,
                cityName,
                pref.getString("SEX", ""),
                pref.getString("BIRTHDATE", ""));
    }

    /**
     * Web view の設定
     */
    private void initWebView() {
        mWv.setWebViewClient(new WebViewClient() {
            // Both overloads route to the same method, so the old string callback and the newer
            // request callback handle links the same way. Returning true cancels the load in this
            // WebView.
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

        WebSettings webViewSettings = mWv.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setBuiltInZoomControls(true);
        webViewSettings.setDisplayZoomControls(false);
        webViewSettings.setLoadWithOverviewMode(true);
        mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    private boolean commonShouldOverrideUrlLoading(String url) {
        // イベント参加QR (in-app://qr-reader?event_id=N)
        if (url.startsWith("in-app://qr-reader")) {
            Intent qrIntent = new Intent(this, QrEventActivity.class);
            // The query parameter is read under the same name as the extra key. Without it,
            // QrEventActivity starts with no id.
            String eventId = Uri.parse(url).getQueryParameter(QrEventActivity.INTENT_ACTION_EXTRA_ID);
            if (eventId != null) {
                qrIntent.putExtra(QrEventActivity.INTENT_ACTION_EXTRA_ID, eventId);
            }
            startActivitySafely(qrIntent);
            return true;
        }

        if (url.startsWith("tel://")) {
            startActivitySafely(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            return true;
        }
        // Returning false lets the WebView load the URL itself. This check comes after the custom
        // schemes, so those are never loaded here.
        if (url.startsWith(SpAppURL.URL_FOR_APP)) {
            return false;
        }

        // Everything else, including http pages outside the app prefix, goes to whatever app
        // handles ACTION_VIEW.
        startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    /*
     * Android バックボタン
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down half of BACK is consumed here; the key-up event still goes to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mWv != null && mWv.canGoBack()) {
                mWv.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Logs instead of crashing when no installed app accepts the intent; the returned false is the
     * same in both outcomes.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mWv.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An unfinished load is stopped before pausing so the page does not keep loading in the
        // background. The flag is cleared only by onPageFinished.
        if (mLoadingPage) {
            mWv.stopLoading();
        }
        mWv.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWv != null) {
            // The WebView is removed from its parent before destroy, then set to null so the back
            // handlers' null checks see it gone.
            mMainContents.removeView(mWv);
            mWv.removeAllViews();
            mWv.destroy();
            mWv = null;
        }
    }
}
