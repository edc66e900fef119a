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
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dranorix.habapp.bean.SubscriptionInfoData;
import jp.co.dranorix.habapp.bean.SubscriptionPresentData;
import jp.co.dranorix.habapp.util.HttpManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionListActivity extends RnbBaseActivity {

    private final boolean DEBUG = false;
    /**
     * Log tag for the IOException in the prize fetch.
     */
    private final String TAG = "SubscriptionListAct";

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * True while the page most recently started is under SUBSCRIPTION_KOUKOKU. It is set in
     * onPageStarted and read in onStop.
     */
    private boolean isKoukokuPage = false;

    /**
     * Stays null when onCreate returns early because there is no network, and is set to null again
     * in onDestroy. That is why the key and lifecycle methods check it first.
     */
    private WebView webView;

    /**
     * Set after this screen launches SubscriptionActivity or an outside app from the last branch,
     * and cleared in onResume. onStop therefore sees it only on the stop that such a launch
     * caused.
     */
    private boolean isNewActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Must come before setContentView. Requesting a window feature after content has been
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_subscription_list);

        // Checked before any view is wired, so on failure webView stays null and the dialog's OK
        // closes the screen.
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }

        ImageView btnBack = (ImageView) findViewById(R.id.btnHeaderBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mFirebaseAnalytics.logEvent("hab_prize_select", new Bundle());

        webView = (WebView) findViewById(R.id.subscriptionWebView);
        // Wide viewport, overview mode and the smallest initial scale open the page zoomed out to
        // its full width. Built-in zoom lets the user enlarge it.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setInitialScale(1);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVisibility(View.VISIBLE);

        // Both overloads are overridden because older platform versions call only the String form
        // and newer ones call the WebResourceRequest form. Both lead to one routing method.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs on every page start, so the flag follows the current top-level page. A
                // prefix test means the ad page still matches when it carries a query string.
                if (url.startsWith(SpAppURL.SUBSCRIPTION_KOUKOKU)) {
                    isKoukokuPage = true;
                } else {
                    isKoukokuPage = false;
                }
            }
        });

        // An explicit url extra takes priority and skips the user-data address entirely. A null
        // extra falls through.
        Intent intent = getIntent();
        String url;
        if (intent != null) {
            url = intent.getStringExtra("url");
            if (url != null) {
                webView.loadUrl(url);
                return;
            }
        }

        // Missing preferences become empty strings, so the formatted address carries empty
        // parameters instead of failing.
        SharedPreferences pref = SpAppPref.getPref(this);
        String userId = pref.getString("rnb_id", "");
        String sex = pref.getString("SEX", "");
        String prefCode = pref.getString("PREF_CODE", "");
        String cityCode = pref.getString("CITY_CODE", "");

        // A negative age means unknown here and is sent as an empty a= value. For example, age 34
        // gives a=34, and age -1 gives a=.
        int age = AppModel.getAge(this);
        String ageStr = "";
        if(age >= 0) {
            ageStr = String.valueOf(age);
        }

        // Five arguments fill the five %s slots in the order user_id, s, a, p, c, and go in
        // without URL encoding. For example, u1, 1, 34, 17, 17201 gives
        // ...?is_appli=2&user_id=u1&s=1&a=34&p=17&c=17201.
        url = String.format(SpAppURL.SUBSCRIPTION_LIST, userId, sex, ageStr, prefCode, cityCode);

        webView.loadUrl(url);
    }

    /**
     * Used only for the missing-network case in onCreate. OK closes the screen because nothing has
     * been loaded.
     */
    private void showServerErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.alert_message_network_error);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alert.create().show();
    }

    /**
     * Returns false to let the WebView load the URL itself, or true when this method has dealt
     * with it. The branches are tested in order, so the server prefix is matched before any host
     * check.
     */
    private boolean commonShouldOverrideUrlLoading(WebView view, String url) {

        // This is a literal copy of URL_FOR_APP, not the constant, so the two must be changed
        // together.
        if (url.startsWith("https://ap.station.example/api/")) {
            return false;
        } else if (url.startsWith("https://www.youtube.com/") || url.startsWith("https://youtu.be/")) {

            // Handed to whatever app handles the link. isNewActivity is not set on this path, so
            // onStop does not step back from the ad page for it.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            return true;
        } else if (url.startsWith("in-app://prize/")) {
            view.stopLoading();
            final String prizeId = url.substring(url.lastIndexOf("/") + 1, url.length());
            // The request runs on a background thread, and onPostExecute handles the result on the
            // main thread, where dialogs and startActivity can be called.
            AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... params) {

                    Map<String, String> query = new HashMap<String, String>();

                    HttpManager manager = new HttpManager();

                    String result = null;
                    // The id is appended, unencoded, to SUBSCRIPTION_DATA, which ends in id=.
                    String url = SpAppURL.SUBSCRIPTION_DATA + prizeId;
                    try {
                        // An IOException is logged and leaves result null. onPostExecute turns
                        // that into the server error dialog.
                        result = manager.doGet(url);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(String postExecuteResult) {

                    if (null == postExecuteResult) {
                        showServerErrorDialog2();
                        return;
                    }

                    try {
                        // getString throws JSONException for any missing key, so a single absent
                        // field below sends the whole response to the error dialog. Only use_gacha
                        // and gacha_id use opt calls with defaults. A JSON null comes back from
                        // getString as the text "null".
                        JSONObject json = new JSONObject(postExecuteResult);

                        SubscriptionInfoData subscriptionData = new SubscriptionInfoData();
                        // The id arrives as text and is parsed here. A non-numeric value raises
                        // NumberFormatException, which is not a JSONException.
                        subscriptionData.setId(Integer.parseInt(json.getString("id")));
                        subscriptionData.setViewtext(json.getString("viewtext"));
                        subscriptionData.setLink_label(json.getString("link_label"));
                        subscriptionData.setLink_url(json.getString("link_url"));
                        subscriptionData.setTitle(json.getString("title"));
                        subscriptionData.setUse_address(json.getString("use_address"));
                        subscriptionData.setUse_name(json.getString("use_name"));
                        subscriptionData.setUse_pic(json.getString("use_pic"));
                        subscriptionData.setUse_furigana(json.getString("use_furigana"));
                        subscriptionData.setUse_nickname(json.getString("use_nickname"));
                        subscriptionData.setUse_age(json.getString("use_age"));
                        subscriptionData.setUse_sex(json.getString("use_sex"));
                        subscriptionData.setUse_mailaddress(json.getString("use_mailaddress"));
                        subscriptionData.setUse_tel(json.getString("use_tel"));
                        subscriptionData.setUse_blood(json.getString("use_blood"));
                        subscriptionData.setUse_keyword(json.getString("use_keyword"));
                        subscriptionData.setUse_present(json.getString("use_present"));
                        subscriptionData.setUse_impression(json.getString("use_impression"));
                        subscriptionData.setUse_survey(json.getString("use_survey"));

                        subscriptionData.setSurvey_title(json.getString("survey_title"));
                        subscriptionData.setRequire_address(json.getString("require_address"));
                        subscriptionData.setRequire_name(json.getString("require_name"));
                        subscriptionData.setRequire_pic(json.getString("require_pic"));
                        subscriptionData.setRequire_furigana(json.getString("require_furigana"));
                        subscriptionData.setRequire_nickname(json.getString("require_nickname"));
                        subscriptionData.setRequire_age(json.getString("require_age"));
                        subscriptionData.setRequire_sex(json.getString("require_sex"));
                        subscriptionData.setRequire_mailaddress(json.getString("require_mailaddress"));
                        subscriptionData.setRequire_tel(json.getString("require_tel"));
                        subscriptionData.setRequire_blood(json.getString("require_blood"));
                        subscriptionData.setRequire_keyword(json.getString("require_keyword"));
                        subscriptionData.setRequire_present(json.getString("require_present"));
                        subscriptionData.setRequire_impression(json.getString("require_impression"));
                        subscriptionData.setRequire_survey(json.getString("require_survey"));
                        subscriptionData.setPresent_name(json.getString("present_name"));

                        List<SubscriptionPresentData> presentList = new ArrayList<>();
                        // present may be an array, null or empty. getString turns an array into
                        // its JSON text, which new JSONArray parses back. For example,
                        // [{"present_no":"1","present_name":"A"}] yields one entry, while null or
                        // "" leaves the list empty, never null.
                        if (!("null".equals(json.getString("present")) || "".equals(json.getString("present")))) {
                            JSONArray presentAry = new JSONArray(json.getString("present"));
                            for (int i = 0; i < presentAry.length(); i++) {
                                JSONObject present = presentAry.getJSONObject(i);
                                SubscriptionPresentData presentData = new SubscriptionPresentData();
                                presentData.setPresentNo(present.getString("present_no"));
                                presentData.setPresentName(present.getString("present_name"));
                                presentList.add(presentData);
                            }
                        }


                        subscriptionData.setImpression_title(json.getString("impression_title"));
                        subscriptionData.setPresent(presentList);
                        subscriptionData.setSurvey1(json.getString("survey1"));
                        subscriptionData.setSurvey2(json.getString("survey2"));
                        subscriptionData.setSurvey3(json.getString("survey3"));
                        subscriptionData.setSurvey4(json.getString("survey4"));
                        subscriptionData.setSurvey5(json.getString("survey5"));
                        subscriptionData.setSurvey6(json.getString("survey6"));
                        subscriptionData.setSurvey7(json.getString("survey7"));
                        subscriptionData.setSurvey8(json.getString("survey8"));
                        subscriptionData.setSurvey9(json.getString("survey9"));
                        subscriptionData.setSurvey10(json.getString("survey10"));

                        subscriptionData.setUse_koukoku(json.getString("use_koukoku"));
                        subscriptionData.setKoukoku_timing(json.getString("koukoku_timing"));
                        subscriptionData.setIs_admob_koukoku(json.getString("is_admob_koukoku"));

                        // A JSON null arrives as "null", and in that case top_img is left unset.
                        String prizeTopImage = json.getString("app_img_filename1");
                        if (!"null".equals(prizeTopImage)) {
                            subscriptionData.setTop_img(prizeTopImage);
                        }

                        subscriptionData.setUse_free_text(json.getString("use_free_text"));
                        subscriptionData.setFree_text(json.getString("free_text"));

                        // opt calls let a response without gacha fields pass: a missing use_gacha
                        // becomes an empty string and a missing gacha_id becomes 0.
                        subscriptionData.setUse_gacha(json.optString("use_gacha", ""));
                        subscriptionData.setGacha_Id(json.optInt("gacha_id", 0));

                        // The bean travels as an intent extra, which putExtra accepts only for
                        // Serializable or Parcelable types.
                        Intent intent = new Intent(SubscriptionListActivity.this, SubscriptionActivity.class);
                        intent.putExtra("data", subscriptionData);
                        startActivity(intent);
                        // Set after the launch so that onStop can step back from the ad page.
                        isNewActivity = true;
                    } catch (JSONException e) {
                        showServerErrorDialog2();
                    }
                }
            };
            // The thread pool executor lets this fetch run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor. Returning true keeps the WebView
            // from loading the in-app scheme.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else {

            // URL解析
            Uri uri = Uri.parse(url);
            // Links without a host, such as mailto: or tel:, skip this test and go to an outside
            // app.
            String host = uri.getHost();
            if (host != null && (host.contains(SpAppURL.DOMAIN) || host.contains(SpAppURL.FIX_DOMAIN))) {
                // Opens in WebViewActivity through the url extra. isNewActivity is not set on this
                // path.
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
                return true;
            }

            // Any remaining link, including other schemes, goes to an outside app. If no app can
            // take it, a short toast says the link could not be opened.
            uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
                isNewActivity = true;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "リンクが取得できませんでした", Toast.LENGTH_SHORT).show();
            }
            // In every outcome of this branch, the WebView stays on its current page.
            view.stopLoading();
            return true;
        }
    }

    /**
     * Unlike showServerErrorDialog, OK here only closes the dialog and the list stays open. The
     * isFinishing check stops a late fetch from showing a dialog on a closing screen.
     */
    private void showServerErrorDialog2() {
        if (isFinishing()) return;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.alert_title_error);
        alert.setMessage(R.string.alert_message_server_error);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.create().show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Menu key presses are consumed on key down and never reach the base class. Every other
        // key passes through.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MENU:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first stops any load, then steps back through the WebView history. Only when there
        // is no history, or no WebView, does the default back close the screen.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (webView != null) {
                    webView.stopLoading();
                }
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                break;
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
        // Clearing the flag on return means onStop acts only on the stop caused by the latest
        // launch.
        isNewActivity = false;
        if (null != webView) webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != webView) webView.stopLoading();
        // Pauses the view while the screen is hidden. onResume resumes it.
        if (null != webView) webView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // For example, the user goes from the list to the ad page, and a prize link there starts
        // SubscriptionActivity. Both flags are true, so the view goes back to the list, which is
        // what the user sees on return. With no history to go back to, the screen closes instead.
        if (isKoukokuPage && isNewActivity) {
            if (webView != null) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    isNewActivity = false;
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != webView) {
            // Detaches child views before destroy. Setting the field to null makes the checks
            // above skip the view afterwards.
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }
}
