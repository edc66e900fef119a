/*
 * Shows one page in the layout's WebView with JavaScript and DOM storage enabled. The close
 * button, and BACK when there is no history, both go through close(). close() either just finishes
 * or, when this activity is alone in its task, first starts MainActivity with forwarded extras.
 * The WebView follows the activity's resume, pause and destroy.
 */
package jp.co.dranorix.habapp.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 緊急イベント画面
 * 「url」のページを表示する。SplashActivity から開かれて下に何もないときは、閉じると
 * MainActivity を「force_slide」と「from_specific」= true で開く。MainActivity から開かれたときは閉じるだけ。
 */
public class WebSpecialActivity extends RnbBaseActivity {
    static final String INTENT_ACTION_EXTRA_URL = "url";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_special);

        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        webView = (WebView) findViewById(R.id.webView);
        // With a default WebViewClient set, link clicks load inside this WebView instead of
        // opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        String url = getIntent().getStringExtra(INTENT_ACTION_EXTRA_URL);
        // With no "url" extra the page stays blank, and the close paths are the only way out.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * 閉じる。タスクの一番下(Splash が終了済み)ならトップ画面を開く
     */
    private void close() {
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            // The force flag is copied exactly as received, so it is null when the opener did not
            // set it.
            intent.putExtra(MainActivity.INTENT_EXTRA_KEY_FORCE_FLAG, getIntent().getStringExtra(MainActivity.INTENT_EXTRA_KEY_FORCE_FLAG));
            intent.putExtra(MainActivity.INTENT_EXTRA_FROM_SPECIFIC, true);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                close();
            }
            // BACK is consumed in both cases, so the default finish never runs and close() decides
            // what opens next.
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}
