package jp.co.dranorix.habapp.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import jp.co.dranorix.habapp.service.StepSensorService;
import jp.co.dranorix.habapp.util.EnpDb;
import jp.co.dranorix.habapp.util.PrizeCheckManager;

import org.apache.commons.io.FilenameUtils;

public class WebHosuuActivity extends RnbBaseActivity {

  /**
   * Intent extra key read in onCreate for the first page to show.
   */
  static final String INTENT_ACTION_EXTRA_URL = "url";

  /**
   * Request code for the ACTIVITY_RECOGNITION permission request.
   */
  private static final int REQUEST_PERMISSIONS_REQUEST_CODE_SENSOR = 1;


  /**
   * Stays null when onCreate returns early and is set back to null in onDestroy, so every later
   * use checks for null first.
   */
  WebView webView;
  /**
   * Root page for back navigation: once the WebView is showing this URL again, goBack finishes the
   * activity.
   */
  private String firstPageUrl = "";
  private int backPageIndex = -1;

  private FirebaseAnalytics mFirebaseAnalytics;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.activity_web_hosuu);

    // Returns before webView is assigned, so the lifecycle methods skip the WebView and the
    // dialog's OK button finishes the activity.
    if (!AppModel.checkNetwork(this)) {
      // メッセージ表示
      showServerErrorDialog();
      return;
    }

    // Back button on header
      findViewById(R.id.btnHeaderBack)
              .setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      goBack();
                  }
              });

    // Close button
    final Activity activity = this;
    findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // CLEAR_TOP together with SINGLE_TOP brings back an existing MainActivity and removes the
        // activities above it, instead of stacking a new instance.
        final Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        finish();
      }
    });

    Intent intent = getIntent();

    firstPageUrl = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);

    // API以外のページは外部アプリで表示する。
    if (firstPageUrl == null || !firstPageUrl.startsWith("https://ap.walkapp.example/api/")) {
      if (firstPageUrl != null && (firstPageUrl.startsWith("http:") || firstPageUrl.startsWith("https:"))) {
        startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(firstPageUrl)));
      }
      finish();
      return;
    }

    webView = (WebView) findViewById(R.id.webView);
    // Subresources loaded over plain http are blocked on these https pages.
    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

    webView.getSettings().setJavaScriptEnabled(true);
    // Page scripts can reach this object as window.jsIF.
    webView.addJavascriptInterface(new RnbHosuuJavascriptInterface(this), "jsIF");
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setDisplayZoomControls(false);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

    // The cache is emptied just before the first load, so LOAD_CACHE_ELSE_NETWORK still fetches
    // that first page from the network.
    webView.clearCache(true);

    webView.loadUrl(firstPageUrl);

    // One analytics event per known start page, chosen by URL prefix; other API pages log nothing
    // here.
    if (firstPageUrl.startsWith("https://ap.walkapp.example/api/pedometer/pedometer_steps.php")) {
      mFirebaseAnalytics.logEvent("hab_pedometer_steps", new Bundle());
    } else if (firstPageUrl.startsWith("https://ap.walkapp.example/api/pedometer/pedometer_campaign_list.php")) {
      mFirebaseAnalytics.logEvent("hab_pedometer_campaign_list", new Bundle());
    } else if (firstPageUrl.startsWith("https://ap.walkapp.example/api/pedometer/pedometer_campaign_detail.php")) {
      mFirebaseAnalytics.logEvent("hab_pedometer_campaign_detail", new Bundle());
    }

    // ChromeClient　コンフィグ
    webView.setWebChromeClient(new WebChromeClient() {
    });

    // WebClient コンフィグ
    webView.setWebViewClient(new WebViewClient() {

      // URL表示ハンドラ(return true = アプリで処理).  Java独自処理判定(custom-url)、外部アプリ起動判定
      @TargetApi(Build.VERSION_CODES.N)
      @SuppressWarnings("deprecation")
      @Override
      public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        // Older overload; both overloads hand the URL to the same handler, and returning true
        // stops the WebView from loading it.
        return commonShouldOverrideUrlLoading(url);
      }

      // URL表示ハンドラ(return true = アプリで処理).  Java独自処理判定(custom-url)、外部アプリ起動判定
      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override
      public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {
        return commonShouldOverrideUrlLoading(request.getUrl().toString());
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
      }

    });

    webView.setVisibility(View.VISIBLE);

  /*
   * センサーのパーミッションが許可されていない場合はダイアログを表示
   */
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Only checked on Android 10 and later, where activity recognition is a runtime permission.
      boolean ok = checkSensorPermissions();
      if (!ok) {
        requestSensorPermissions();
      }
    }

  }

  /**
   * Checks run in order: no WebView or the root page closes the activity; the ranking page jumps
   * back to the saved index or reloads the root; any other page uses normal back history, or
   * reloads the root when there is none.
   */
  private void goBack() {
      if (webView == null) {
          finish();
          return;
      }

      final String loadedUrl = webView.getUrl();
      if (loadedUrl == null || loadedUrl.equals(firstPageUrl)) {
          finish();
          return;
      }

      if (loadedUrl.startsWith("https://ap.walkapp.example/api/pedometer/pedometer_ranking.php")) {
          if (backPageIndex >= 0) {
              int index = webView.copyBackForwardList().getCurrentIndex();
              // Example: ranking opened from index 2 and now at index 5 gives back = -3, which
              // skips the pages visited inside the ranking.
              int back = backPageIndex - index;
              if (webView.canGoBackOrForward(back)) {
                  webView.goBackOrForward(back);
                  backPageIndex = -1;
                  return;
              }

              // Cleared even when the jump is not possible, so a stale index is not reused later.
              backPageIndex = -1;
          }

          webView.loadUrl(firstPageUrl);
          return ;
      }

      if (webView.canGoBack()) {
          webView.goBack();
      } else {
          webView.loadUrl(firstPageUrl);
      }
  }

  /**
   * Returns false only for http(s) API pages that are not PDFs, which the WebView then loads
   * itself; every other URL is handled here and returns true.
   */
  private boolean commonShouldOverrideUrlLoading(String url) {
    // Matched exactly, so any query on the link is ignored and the target gets the stored uuid
    // instead.
    if ("habapp://pedometer_setting".equals(url)) {
      webView.loadUrl(addQueryOnCustomUrl("https://ap.walkapp.example/api/pedometer/pedometer_setting.php"));
      mFirebaseAnalytics.logEvent("hab_pedometer_setting", new Bundle());
      return true;
    }

    if ("habapp://pedometer_campaign_list".equals(url)) {
      webView.loadUrl(addQueryOnCustomUrl("https://ap.walkapp.example/api/pedometer/pedometer_campaign_list.php"));
      mFirebaseAnalytics.logEvent("hab_pedometer_campaign_list", new Bundle());
      return true;
    }

    if (url.startsWith("habapp://pedometer_ranking")) {
      backPageIndex = webView.copyBackForwardList().getCurrentIndex();

      final Uri parsedUrl = Uri.parse(url);
      final String query = parsedUrl.getQuery();

      final String loadUrl;
      if (query == null || query.length() == 0) {
        loadUrl = "https://ap.walkapp.example/api/pedometer/pedometer_ranking.php";
      } else {
        loadUrl = "https://ap.walkapp.example/api/pedometer/pedometer_ranking.php?" + query;
      }

      webView.loadUrl(loadUrl);
      mFirebaseAnalytics.logEvent("hab_pedometer_ranking", new Bundle());
      return true;
    }

    // Prefix match, but any query on the link is dropped and replaced by the uuid query.
    if (url.startsWith("habapp://pedometer_history")) {
      webView.loadUrl(addQueryOnCustomUrl("https://ap.walkapp.example/api/pedometer/pedometer_history.php"));
      mFirebaseAnalytics.logEvent("hab_pedometer_history", new Bundle());
      return true;
    }

    // アプリ設定画面へ遷移
    if ("habapp://osSettingPrivacy".equals(url)) {
      // Opens the system details screen for this app's package.
      String uriString = "package:" + getPackageName();
      startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(uriString)));
      return true;
    }

    // 懸賞テロップ
    if (url.startsWith("in-app://prize/")) {
      String campaignId = url.substring(15);
      if (campaignId.isEmpty()) return true;
      openSubscriptionFromTelop(campaignId);
      return true;
    }

    // WEB
    if (url.startsWith("in-app://web/")) {
      String baseUrl = url.substring(13);
      Uri uri = Uri.parse(baseUrl);
      if (uri == null) return true;

      String host = uri.getHost();
      // Hosts containing walkapp.example open in the app's other WebView screen; any other host
      // goes to an external app.
      if (host != null && (host.contains("walkapp.example") || url.startsWith("https://ap.walkapp.example/api/"))) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", baseUrl);
        startActivity(intent);
      } else {
        startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
      }
      return true;
    }

    // OutWEB
    if (url.startsWith("out-app://web/")) {
      String baseUrl = url.substring(14);
      Uri uri = Uri.parse(baseUrl);
      if (uri == null) return true;

      startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
      return true;
    }

    // 歩数計のサービス起動停止

    if ("habapp://isPedometerEnabled=true".equals(url)) {
      // ユーザー設定を保存
      SharedPreferences.Editor editor = SpAppPref.getPref(this).edit();
      // Saved before the service starts, because startStepService only starts it while this flag
      // is true.
      editor.putBoolean("sp.stepsensor.user.available", true);
      editor.apply();

      CustomApplication app = CustomApplication.getInstance();
      app.getModel().initDB();

      // 前日の歩数ログを削除
      EnpDb db = app.getModel().mDb;
      // Yesterday's date; Calendar.MONTH is zero-based, hence +1. On 1 January this deletes the
      // log for 31 December of the previous year.
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.DATE, -1);
      db.deleteSmartStepLog(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));

      // 最終歩数・時刻を初期化
      db.writeUtilityTable("LATEST_STEP", -1L);
      // Both stored values, the last step count and the last time, are reset to -1 before the
      // service starts.
      db.writeUtilityTable("LATEST_TIME", -1L);

      // Does nothing if the service is already running, so an active service is not restarted.
      startStepService();
      return true;

    } else if ("habapp://isPedometerEnabled=false".equals(url)) {
      // ユーザー設定を保存
      SharedPreferences.Editor editor = SpAppPref.getPref(this).edit();
      editor.putBoolean("sp.stepsensor.user.available", false);
      editor.apply();

      // Stops the service through the application context; clearing the flag also keeps onResume
      // from starting it again.
      Intent intent = new Intent(CustomApplication.getInstance(), StepSensorService.class);
      CustomApplication.getInstance().stopService(intent);
      return true;
    }

    if (url.startsWith("http:") || url.startsWith("https:")) {
      // PDFは外部アプリで表示する。
      String ext = MimeTypeMap.getFileExtensionFromUrl(url);
      // Any extension containing "pdf" is sent to an external viewer, because the WebView does not
      // display it.
      if (ext != null && ext.contains("pdf")) {
        Uri uri = Uri.parse(url);
        startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
        return true;
      }

      // API以外のページは外部アプリで表示する。
      if (!url.startsWith("https://ap.walkapp.example/api/")) {
        Uri uri = Uri.parse(url);
        startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
        return true;
      }

      // Only logs analytics for two API page names; a malformed URL is printed and the page still
      // loads.
      try {
        URL pageUrl = new URL(url);
        String name = FilenameUtils.getName(pageUrl.getPath());
        if (name != null) {
          if (name.equals("pedometer_campaign_detail.php")) {
            mFirebaseAnalytics.logEvent("hab_pedometer_campaign_detail", new Bundle());
          } else if (name.equals("pedometer_nickname.php")) {
            mFirebaseAnalytics.logEvent("hab_pedometer_nickname", new Bundle());
          }
        }
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }

      return false;
    }

    // アプリ独自のスキームへリダイレクトさせる
    Uri uri = Uri.parse(url);
    // Any other scheme, such as tel: or market:, goes to whichever app handles it; if none does,
    // startActivitySafely logs the error and nothing else happens.
    startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
    return true;
  }

  /**
   * Appends "?uuid=" plus the stored id, so the base must not already contain a query; a missing
   * id gives "…?uuid=" with an empty value, and the id is not URL-encoded.
   */
  private String addQueryOnCustomUrl(String _baseUrl) {
    StringBuilder url = new StringBuilder();
    SharedPreferences pref = SpAppPref.getPref(this);

    String uuid = pref.getString("rnb_id", "");

    url.append(_baseUrl);
    url.append("?");
    url.append("uuid=");
    url.append(uuid);

    return url.toString();
  }

  private boolean checkSensorPermissions() {
    int state = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION);
    return (state == PackageManager.PERMISSION_GRANTED);
  }

  private void requestSensorPermissions() {
    ActivityCompat.requestPermissions(
            this,
            new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
            REQUEST_PERMISSIONS_REQUEST_CODE_SENSOR
    );
  }

  /**
   * Shows a message with an OK button that only closes the dialog.
   */
  private void showMessageDialog(String msg){
    AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
    alertDlgBuilder.setMessage(msg);
    alertDlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dlg, int which) {
      }
    });
    alertDlgBuilder.create().show();
  }

  public void openSubscriptionFromTelop(String _prizeId) {
    SharedPreferences pref = SpAppPref.getPref(this);
    String rnbId = pref.getString("rnb_id", "");
    boolean richMenuProc = false;

    // richMenuProc is passed as false; the task runs on the thread-pool executor, so it can run
    // alongside other AsyncTasks.
    PrizeCheckManager p = new PrizeCheckManager(this, rnbId, _prizeId, richMenuProc);
    p.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Swallows ActivityNotFoundException and always returns false, whether or not an activity was
   * started.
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
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Only key-down events are consumed: Menu is ignored and Back goes through goBack;
        // everything else reaches the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                // メニューキーを無効化
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                goBack();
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
   * OK closes the activity, since no page was set up after the network check failed.
   */
  private void showServerErrorDialog() {
    AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);

    alertDlgBuilder.setMessage(R.string.alert_message_network_error);

    alertDlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dlg, int which) {
        finish();
      }
    });

    alertDlgBuilder.create().show();
  }

  @Override
  public void onResume() {
    super.onResume();
      // webView is null when onCreate stopped early, so nothing is resumed or started in that
      // case.
      if (webView != null) {
      webView.onResume();

      startStepService();

      // Reloads the current page each time the activity returns to the foreground.
      webView.reload();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (webView != null) {
      // Stops any load in progress before pausing the WebView's timers and scripts.
      webView.stopLoading();
      webView.onPause();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (webView != null) {
      // Child views, history and cache are cleared before destroy; the field is then set to null
      // so the other methods' null checks skip it.
      webView.removeAllViews();
      webView.clearHistory();
      webView.clearCache(true);
      webView.destroy();
      webView = null;
    }
  }

  private void startStepService() {
    // サービスが起動していない場合、サービスを起動する
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    // On newer Android versions this lists only the caller's own services, which is enough to find
    // StepSensorService.
    List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
    String serviceClass = StepSensorService.class.getName();

    boolean isRunning = false;
    for (ActivityManager.RunningServiceInfo info : services) {
      if (info.service.getClassName().equals(serviceClass)) {
        isRunning = true;
        break;
      }
    }

    if (isRunning) return;

    SharedPreferences pref = SpAppPref.getPref(this);
    boolean available = pref.getBoolean("sp.stepsensor.available", true);

    boolean userAvailable = pref.getBoolean("sp.stepsensor.user.available", false);
    if (available && userAvailable) {
      CustomApplication app = (CustomApplication) this.getApplicationContext();
      app.getModel().initDB();
      StepSensorService.start(this);
    }

  }

}
