/*
 * Runs the launch screen: it reads an optional deep-link target, checks the installed version
 * against a server minimum, then registers or updates the device user and starts six loads (push
 * token, prefecture list, city list, weather city list, live-stream status and slide flag). Each
 * load ends by setting its own completion flag and calling startMainActivityIfPrepared. That
 * method moves on only when all six flags are set, the activity is not paused, and about one
 * second has passed since onCreate. startMainActivity then picks the next screen, mostly through
 * switchEmergencyEvent, and mIsStarted stops it from launching a screen twice. The step-counting
 * service is also started from onCreate when the device and the user allow it.
 */
package jp.co.dranorix.habapp.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import jp.co.dranorix.habapp.service.StepSensorService;
import jp.co.dranorix.habapp.util.AppVersion;
import jp.co.dranorix.habapp.util.EmergencyEventSwitch;
import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.JSONUtils;
import jp.co.dranorix.habapp.util.StringUtils;
import jp.co.dranorix.habapp.util.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    private static final String TAG = "SplashActivity";
    /**
     * Overrides mForceFlag when the live-stream check reports a live broadcast, and is passed on
     * as the force_slide extra.
     */
    private static final String YOUTUBE_FORCE_FLAG = "3";

    private final boolean showVersionUp = false;
    private final boolean DEBUG = false;

    /**
     * Wall-clock time taken in onCreate; startMainActivityIfPrepared subtracts it to hold the
     * splash for roughly one second.
     */
    private long mStartTime;
    /**
     * Handler and runnable of a pending delayed jump, kept so that onDestroy and a repeated
     * readiness check can cancel it.
     */
    private Handler mHandler;
    private Runnable mRunnable;

    private boolean interruption = false;
    /**
     * True between onPause and onResume; while it is set, readiness checks return early, and
     * onResume runs the check again.
     */
    private boolean mIsPausing = false;

    /**
     * One completion flag per startup step, and startMainActivityIfPrepared proceeds only when all
     * six are true. The pref, city and weather city flags stay false when their step fails. The
     * token, YouTube and slide flags are set on failure too.
     */
    private boolean mHasCompleted_pref = false;
    private boolean mHasCompleted_city = false;
    private boolean mHasCompleted_weatherCity = false;
    private boolean mHasCompleted_token = false;
    private boolean mHasCompleted_youtube = false;
    private boolean mHasCompleted_slide = false;

    /**
     * Set once a next screen has been started, so a later startMainActivity call only finishes
     * this activity.
     */
    private Boolean mIsStarted = false;
    /**
     * Makes showServerErrorDialog show at most one dialog, even when several loads fail.
     */
    private Boolean mHasFailed = false;
    /**
     * Screen target forwarded to MainActivity, taken from the target extra or from a matching
     * deep-link URI; null means no target.
     */
    private String mTarget = null;
    private Boolean mPushTapped = false;

    /**
     * force_slide value handed to the next screen: it starts at 1, is replaced by the raw
     * slide-flag response, and becomes YOUTUBE_FORCE_FLAG during a live broadcast.
     */
    private String mForceFlag = "1";

    /**
     * Set only when the YouTube check returns is_live equal to 1.
     */
    private Boolean isYouTubeLive = false;

    static final String ACTION_PUSH = "10";

    /**
     * Intent extra key that is read here and copied onto the MainActivity intent.
     */
    static final String INTENT_EXTRA_KEY_TARGET = "target";

///////////////////////////////////////////////////////////////////////
// starting

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because requesting a window feature after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_splash);
        ViewUtils.setEdgePaddingFor35(this);

        // Taken before any loading starts, so the minimum display time counts from creation.
        mStartTime = System.currentTimeMillis();

        // Ad SDK setup runs on its own thread so it does not hold up the splash. Its completion
        // callback is empty, and nothing waits on it.
        new Thread(() -> {
            MobileAds.initialize(SplashActivity.this, (initializationStatus) -> {
            });
        }).start();

        Intent intent = getIntent();
        // The target comes first from the extra; the data URI is checked only when that extra is
        // absent.
        if (intent != null) {
            mTarget = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);
            if (mTarget == null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String host = uri.getHost();
                    StringBuilder sb = new StringBuilder("in-app://");
                    if ("message".equals(host) || "prize".equals(host) || "movie".equals(host) || "photo".equals(host)) {
                        sb.append(uri.toString().substring(9));
                        mTarget = sb.toString();
                    }
                }
            }
        }

        SharedPreferences pref = SpAppPref.getPref(this);
        // One-time migration: the flag defaults to true, so on the first run WEATHER is reset to
        // the default point and the flag is cleared. commit writes synchronously.
        boolean version3Setting = pref.getBoolean("VERSION3_SETTING", true);
        if (version3Setting) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("WEATHER", AppModel.WEATHER_POINT_DEFAULT);
            editor.putBoolean("VERSION3_SETTING", false);
            editor.commit();
        }

        ((CustomApplication) getApplicationContext()).setLaunchedApp(true);

        //歩数カウンター
        startStepService();

        // Version check against the server. Every outcome except a required update continues into
        // registerUser, which starts the actual loads.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String version = null;
                HttpManager httpManager = new HttpManager();
                try {
                    version = httpManager.doGet("https://app.example/api/version_info_android.json");
                } catch (IOException e) {
                    // 他でも失敗するためここで出す必要はない
                    Log.e(TAG, StringUtils.convertStackTrace(e), e);
                    version = null;
                }
                return version;
            }

            @Override
            protected void onPostExecute(String version) {
                // A failed fetch shows the error dialog but still continues, so the launch does
                // not depend on the version file.
                if (version == null) {
                    // failed
                    Log.e(TAG, "App Version Failed");
                    showServerErrorDialog();
                    //アプリバージョンの取得に失敗しても続行
                    registerUser();
                    return;
                }

                try {
                    String update_url = "";
                    String title = "";
                    String message = "";
                    String buttonText = "";

                    JSONObject json = new JSONObject(version);

                    // A missing or negative required_version is treated like a failed fetch.
                    int reqVersion = json.optInt("required_version", -1);
                    if (reqVersion < 0) {
                        // 必要バージョンが取れなければ通信エラーにする
                        showServerErrorDialog();
                        //アプリバージョンの取得に失敗しても続行
                        registerUser();
                        return;
                    }
                    // Version code of the installed package, compared with required_version below.
                    int appVer = AppVersion.getVersionCode(getApplication());
                    // Example: installed code 41 and required 42 shows the update announcement.
                    // registerUser is not called on this path, so loading stops here, and the
                    // dialog alone decides what happens next.
                    if (appVer < reqVersion) {
                        // new version
                        update_url = json.optString("update_url", "");
                        // optString with a null fallback returns null for an absent key and the
                        // text null for a JSON null value; showUpdateAnnounce handles both.
                        title = json.optString("title", null);
                        message = json.optString("message", null);
                        buttonText =  json.optString("btn_text", null);
                        showUpdateAnnounce(update_url, title, message, buttonText);
                    } else {
                        //アプリが最新のバージョンであったらユーザー登録！
                        registerUser();
                    }
                } catch (JSONException e) {
                    // Malformed JSON takes the same path as a failed fetch: error dialog, then
                    // registerUser.
                    Log.e(TAG, e.getStackTrace().toString(), e);
                    // failed
                    showServerErrorDialog();
                    //アプリバージョンの取得に失敗しても続行
                    registerUser();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the update notice, using built-in default texts for the title, message and button when
     * they are null or the text null. Pressing the button finishes the splash, and so does
     * cancelling; the button first opens update_url when it is non-empty. The loads never start on
     * this path.
     */
    private void showUpdateAnnounce(final String update_url, String title, String message, String buttonText) {

        if (title == null || title.equals("null")) {
            title = "アップデートのお知らせ";
        }

        if (message == null || message.equals("null")) {
            message = "最新バージョンのアプリが公開されています。アプリをアップデートしてください。";
        }

        if (buttonText == null || buttonText.equals("null")) {
            buttonText = "OK";
        }

        // Checked after the defaults are filled in, so no dialog is shown for an activity that is
        // already closing.
        if (isFinishing()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    // An empty update_url just closes the splash; otherwise the link is opened
                    // first.
                    if(!update_url.equals("")) {
                        Uri uri = Uri.parse(update_url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivitySafely(intent);
                    }
                    finish();
            }
        });
        // Dismissing the dialog with BACK closes the splash as well, rather than leaving it stuck.
        builder.setOnCancelListener(dialog -> finish());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Starts the intent and swallows ActivityNotFoundException, which a malformed or unhandled URL
     * raises, so the dialog can still finish the activity.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // 壊れたURLにより例外が発生
        }
        return false;
    }

    /**
     * サーバーエラーダイアログ
     */
    private void showServerErrorDialog() {
        // The flag is set before the isFinishing check, so a failure while the activity is
        // finishing also suppresses later dialogs.
        if (mHasFailed) {
            return;
        }
        mHasFailed = true;
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so OK is the only way out. OK calls startMainActivity
        // directly, without looking at the completion flags.
        dialog.setCancelable(false);
        dialog.setTitle("エラー");
        dialog.setMessage("通信に失敗しました");
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startMainActivity();
            }
        });
        dialog.create().show();
    }

    /**
     * ユーザー登録
     */
    private void registerUser() {
        // An empty rnb_id means the device has no server user yet, so a new one is registered.
        // Otherwise the saved app and OS versions decide whether an update call is needed. All
        // three paths end in the same six calls, in the same order.
        SharedPreferences sp = SpAppPref.getPref(this);
        String uuid = sp.getString("rnb_id", "");
        if (uuid.equals("")) {
            // IDが読み込めなかった場合はユーザーを登録
            final String newUuid = UUID.randomUUID().toString();
            final int appVersion = AppVersion.getVersionCode(getApplication());
            final String osVersion = Build.VERSION.RELEASE;
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    HashMap<String, String> jsonPost = new HashMap<>();
                    jsonPost.put("id", newUuid);
                    jsonPost.put("type", "2");
                    jsonPost.put("app_version", String.valueOf(appVersion));
                    jsonPost.put("os_version", osVersion);
                    HttpManager httpManager = new HttpManager();
                    String user = null;
                    try {
                        user = httpManager.doPost("https://app.example/api/interface/user/reg_user.php", jsonPost, "UTF-8");
                    } catch (IOException e) {
                        // 他でも失敗するためここで出す必要はない
                        user = null;
                    }
                    return user;
                }

                @Override
                protected void onPostExecute(String data) {
                    try {
                        // A null response, caused by an IOException in doInBackground, makes the
                        // JSONObject constructor throw the NullPointerException caught below.
                        JSONObject json = new JSONObject(data);
                        // getInt throws JSONException when result is absent, which takes the
                        // finish path.
                        int result = json.getInt("result");
                        // A negative result, an empty key or unparsable JSON closes the splash
                        // without starting any screen or load.
                        if (result < 0) {
                            Log.e(TAG, "device_add json result error");
                            finish();
                            return;
                        }
                        String key = json.optString("key", "");
                        if (key == null || key.equals("")) {
                            Log.e(TAG, "device_add json key error");
                            finish();
                            return;
                        }
                        // Id, key and the versions that were sent are saved together, so the next
                        // launch takes the else branch and compares against these versions.
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("rnb_id", newUuid);
                        edit.putString("rnb_key", key);
                        edit.putInt("APP_VERSION",appVersion);
                        edit.putString("OS_VERSION",osVersion);
                        edit.commit();

                    } catch (JSONException e) {
                        Log.e(TAG, "device_add json error", e);
                        finish();
                        return;
                    } catch (NullPointerException e) {
                        // オフラインなど
                        interruption = true;
                    }
                    // Reached on success and on a null response, so an offline launch still runs
                    // all loads, and each of them then fails on its own.
                    requestFCMToken();
                    loadPrefData();
                    loadCityData();
                    loadWeatherCityData();
                    checkYouTube();
                    checkSlideForceFlag();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            //SharedPreferencesにバージョンがあればバージョンアップの確認を行う。
            //rnb_keyを使ってバージョンアップの処理を行う

            int verAppSaved = sp.getInt("APP_VERSION", -1);
            int verAppCurrent = AppVersion.getVersionCode(getApplication());
            String verOsSaved = sp.getString("OS_VERSION", "-1.-1.-1");
            String verOsCurrent = Build.VERSION.RELEASE;

            // An update is needed when either saved version is missing (-1, or the -1.-1.-1
            // sentinel), the app code grew, or the OS release string changed. Example: saved 40
            // and current 41 triggers it; saved 41 and current 40 does not, unless the OS changed.
            if (verAppSaved == -1 || verAppCurrent > verAppSaved || "-1.-1.-1".equals(verOsSaved) || !verOsSaved.equals(verOsCurrent)) {
                // The saved key is sent together with the saved id in the update call; an empty
                // key is sent as it is.
                final String userKey = sp.getString("rnb_key", "");
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        HashMap<String, String> jsonPost = new HashMap<>();
                        jsonPost.put("id", uuid);
                        jsonPost.put("key", userKey);
                        jsonPost.put("app_version", Integer.toString(verAppCurrent));
                        jsonPost.put("os_version", verOsCurrent);
                        HttpManager httpManager = new HttpManager();
                        String user = null;
                        try {
                            user = httpManager.doPost("https://app.example/api/interface/user/upd_user.php", jsonPost, "UTF-8");
                        } catch (IOException e) {
                            user = null;
                        }
                        return user;
                    }

                    @Override
                    protected void onPostExecute(String data) {
                        try {
                            JSONObject json = new JSONObject(data);
                            int result = json.getInt("result");
                            // A negative result or bad JSON closes the splash. The stored versions
                            // are refreshed only after a non-negative result, so any other outcome
                            // repeats the update on the next launch.
                            if (result < 0) {
                                Log.e(TAG, "device_upd json result error");
                                finish();
                                return;
                            }

                            SharedPreferences.Editor edit = sp.edit();
                            edit.putInt("APP_VERSION",verAppCurrent);
                            edit.putString("OS_VERSION",verOsCurrent);
                            edit.commit();

                        } catch (JSONException e) {
                            Log.e(TAG, "device_upd json error", e);
                            finish();
                            return;
                        } catch (NullPointerException e) {
                            interruption = true;
                        }
                        requestFCMToken();
                        loadPrefData();
                        loadCityData();
                        loadWeatherCityData();
                        checkYouTube();
                        checkSlideForceFlag();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {

                // Versions match, so the loads start at once without a server call.
                requestFCMToken();
                loadPrefData();
                loadCityData();
                loadWeatherCityData();
                checkYouTube();
                checkSlideForceFlag();
            }
        }
    }

    private void requestFCMToken() {
        final SharedPreferences sp = SpAppPref.getPref(this);
        String old_token = sp.getString("PUSH_TOKEN", "");
        // A stored token skips the server call entirely. sendTokenData saves the token only once
        // the server accepted it, so a failed send is tried again on the next launch.
        if (!"".equals(old_token)) {
            // すでにトークンが保存されている
            mHasCompleted_token = true;
            startMainActivityIfPrepared();
        } else {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            // A failed token request counts as complete so that the launch is not
                            // blocked. Nothing is saved, so the next launch asks again.
                            if (!task.isSuccessful()) {
                                mHasCompleted_token = true;
                                startMainActivityIfPrepared();
                                return;
                            }
                            // Get new Instance ID token
                            String token = task.getResult().getToken();

                            // Completion for this path is set inside sendTokenData, once the
                            // upload ends.
                            sendTokenData(token);
                        }
                    });
        }
    }

    /**
     * FCMトークンと各種設定をサーバーに登録
     *
     * @param token
     */
    private void sendTokenData(final String token) {
        // Collects the push status, the warning city and the per-feature push settings into one
        // JSON object, each falling back to its default when unset.
        final SharedPreferences pref = SpAppPref.getPref(getApplicationContext());
        JSONObject json = new JSONObject();
        try {
            String status = pref.getString("PUSH_STATUS", "1");
            json.put("token", token);
            json.put("status", status);
            String warningCity = pref.getString("WARNING", AppModel.WEATHER_POINT_DEFAULT);
            json.put("citycode", warningCity);
            //Push設定
            json.put("asaichi_push", pref.getBoolean("PUSH_TEIJI", true));
            json.put("asaichi_sun", pref.getBoolean("TEIJI_SUN", true));
            json.put("asaichi_mon", pref.getBoolean("TEIJI_MON", true));
            json.put("asaichi_tue", pref.getBoolean("TEIJI_TUE", true));
            json.put("asaichi_wed", pref.getBoolean("TEIJI_WED", true));
            json.put("asaichi_thu", pref.getBoolean("TEIJI_THU", true));
            json.put("asaichi_fri", pref.getBoolean("TEIJI_FRI", true));
            json.put("asaichi_sat", pref.getBoolean("TEIJI_SAT", true));
            json.put("asaichi_time", pref.getInt("TEIJI_TIME", 0));
            json.put("torishimari_push", pref.getBoolean("PUSH_TORISHIMARI", true));
            json.put("news_push", pref.getBoolean("PUSH_NEWS", true));
            //番組
            json.put("program_push", pref.getBoolean("PUSH_PROGRAM", true));
            //お知らせ
            json.put("notice_push", pref.getBoolean("PUSH_NOTICE", true));

        } catch (JSONException e) {
            // If building the JSON fails, the token step is marked done without any upload.
            e.printStackTrace();
            mHasCompleted_token = true;
            startMainActivityIfPrepared();
            return;
        }
        // Id and key written by registerUser, read here on the main thread and captured for the
        // background call.
        final String user_id = pref.getString("rnb_id", "");
        final String user_key = pref.getString("rnb_key", "");

        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {

                HashMap<String, String> jsonPost = new HashMap<String, String>();
                jsonPost.put("user_id", user_id);
                jsonPost.put("user_key", user_key);
                // params[0] is the JSON text passed to executeOnExecutor below.
                jsonPost.put("data", params[0]);
                HttpManager httpManager = new HttpManager();
                String result = null;
                try {
                    result = httpManager.doPost("https://app.example/api/interface/user/reg_android_token.php", jsonPost,
                            "UTF-8");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String data) {
                // The token is kept only when the server accepted it (a non-negative result).
                try {
                    // A null body or a missing result skips saving; a JSONException is only
                    // logged, and completion still follows.
                    if (data != null && new JSONObject(data).getInt("result") >= 0) {
                        SharedPreferences.Editor ed = pref.edit();
                        ed.putString("PUSH_TOKEN", token);
                        ed.commit();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                // Completion is set whatever the upload result, so push registration never blocks
                // the launch.
                mHasCompleted_token = true;
                startMainActivityIfPrepared();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json.toString());

    }

    /**
     * 都道府県取得
     */
    private void loadPrefData() {
        // Fetches the prefecture list and stores [code, name] pairs in the shared model, skipping
        // entries without a prefcode.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                HttpManager httpManager = new HttpManager();
                try {
                    result = httpManager.doGet("https://app.example/api/interface/get_pref_list.php");
                } catch (IOException e) {
                    // 他でも失敗するためここで出す必要はない
                    Log.e(TAG, StringUtils.convertStackTrace(e), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    // failed
                    Log.e(TAG, "Pref Data Error");
                    // On failure the completion flag stays false, so the launch continues only
                    // through the error dialog's OK button.
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONArray array = new JSONArray(result);
                    ArrayList<String[]> prefList = new ArrayList<String[]>();
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject json = (JSONObject) array.get(i);
                        String prefcode = JSONUtils.optString(json, "prefcode", "");
                        if (prefcode.equals("")) {
                            continue;
                        }
                        String prefname = JSONUtils.optString(json, "prefname", "");
                        prefList.add(new String[]{prefcode, prefname});
                    }
                    ((CustomApplication) getApplicationContext()).getModel().setPrefList(prefList);
                } catch (JSONException e) {
                    Log.e(TAG, StringUtils.convertStackTrace(e));
                    showServerErrorDialog();
                    return;
                }
                mHasCompleted_pref = true;
                startMainActivityIfPrepared();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 地域データ取得
     */
    private void loadCityData() {
        // Fetches all cities once and groups them under each main prefecture code.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                HttpManager httpManager = new HttpManager();
                try {
                    result = httpManager.doGet("https://app.example/api/interface/get_city_list.php");
                } catch (IOException e) {
                    // 他でも失敗するためここで出す必要はない
                    Log.e(TAG, StringUtils.convertStackTrace(e), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    // failed
                    Log.e(TAG, "City Data Error");
                    // Failure handling matches the prefecture load: the flag stays false and the
                    // error dialog is the way forward.
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONArray array = new JSONArray(result);
                    ArrayList<String[]> cityList = new ArrayList<String[]>();
                    int length = array.length();
                    // For each key of MAIN_PREF_CODE_INFO the whole array is scanned again and a
                    // fresh list is stored, so every key gets a list, possibly an empty one. A
                    // city belongs to a prefecture when the first two characters of its citycode
                    // equal the key; for example, citycode 13101 goes to key 13.
                    for (String pref : AppModel.MAIN_PREF_CODE_INFO.keySet()) {
                        cityList = new ArrayList<String[]>();
                        for (int i = 0; i < length; i++) {
                            JSONObject json = (JSONObject) array.get(i);
                            String citycode = JSONUtils.optString(json, "citycode", "");
                            if (citycode.equals("")) {
                                continue;
                            }
                            String cityname = JSONUtils.optString(json, "cityname", "");
                            if (pref.equals(citycode.substring(0, 2))) {
                                cityList.add(new String[]{citycode, cityname});
                            }
                        }
                        ((CustomApplication) getApplicationContext()).getModel().setCityList(pref, cityList);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, StringUtils.convertStackTrace(e));
                    showServerErrorDialog();
                    return;
                }
                mHasCompleted_city = true;
                startMainActivityIfPrepared();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 天気地域データ取得と都道府県との紐付け
     */
    private void loadWeatherCityData() {
        // Same grouping as loadCityData, but the lists go to setWeatherCityList, and failures show
        // the error dialog without logging.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                HttpManager httpManager = new HttpManager();
                try {
                    result = httpManager.doGet("https://app.example/api/interface/weather/get_weather_city_list.php");
                } catch (IOException e) {
                    // 他でも失敗するためここで出す必要はない
                    Log.e(TAG, e.getMessage(), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray array = new JSONArray(result);
                    ArrayList<String[]> cityList = new ArrayList<String[]>();
                    int length = array.length();
                    for (String pref : AppModel.MAIN_PREF_CODE_INFO.keySet()) {
                        cityList = new ArrayList<String[]>();
                        for (int i = 0; i < length; i++) {
                            JSONObject json = (JSONObject) array.get(i);
                            String citycode = JSONUtils.optString(json, "citycode", "");
                            if (citycode.equals("")) {
                                continue;
                            }
                            String cityname = JSONUtils.optString(json, "cityname", "");
                            if (pref.equals(citycode.substring(0, 2))) {
                                cityList.add(new String[]{citycode, cityname});
                            }
                        }
                        ((CustomApplication) getApplicationContext()).getModel().setWeatherCityList(pref, cityList);
                    }

                } catch (JSONException e) {
                    showServerErrorDialog();
                    return;
                }
                mHasCompleted_weatherCity = true;
                startMainActivityIfPrepared();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * YouTubeの番組変更の有無
     */
    private void checkYouTube() {
        // Any failure, on the network or in the JSON, still marks this step complete and leaves
        // isYouTubeLive false.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                HttpManager httpManager = new HttpManager();
                try {
                    result = httpManager.doGet("https://app.example/api/interface/youtube/get_youtube_list.php");
                } catch (IOException e) {
                    // 他でも失敗するためここで出す必要はない
                    Log.e(TAG, e.getMessage(), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    mHasCompleted_youtube = true;
                    startMainActivityIfPrepared();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // Only is_live equal to 1 counts; an absent key or any other value leaves the
                    // flag unchanged.
                    int isLive = json.optInt("is_live", 0);
                    if (isLive == 1) {
                        //生放送中
                        isYouTubeLive = true;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                mHasCompleted_youtube = true;
                startMainActivityIfPrepared();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * スライドフラグ確認
     */
    private void checkSlideForceFlag() {
        // Stores the response body unparsed as mForceFlag. On failure the default stays, and
        // either way the step completes.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                HttpManager httpManager = new HttpManager();
                try {
                    result = httpManager.doGet("https://app.example/api/interface/slide_flag/get_force_flag.php");
                } catch (IOException e) {
                    // 他でも失敗するためここで出す必要はない
                    Log.e(TAG, e.getMessage(), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    mHasCompleted_slide = true;
                    startMainActivityIfPrepared();
                    return;
                }
                mForceFlag = result;
                mHasCompleted_slide = true;
                startMainActivityIfPrepared();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Called after each step finishes and from onResume; only a call that finds all six flags set
     * does anything.
     */
    private void startMainActivityIfPrepared() {
        // While paused, the jump is skipped. onResume calls this again, so a step that finished in
        // the background is not lost.
        if (mIsPausing) {
            //移行中はスルー
            return;
        }
        if (mHasCompleted_pref && mHasCompleted_city &&
                mHasCompleted_weatherCity && mHasCompleted_token &&
                mHasCompleted_youtube && mHasCompleted_slide) {

            // A live broadcast overrides whatever the slide check returned.
            if (isYouTubeLive) {
                //強制
                mForceFlag = YOUTUBE_FORCE_FLAG;
            }

            long duration = System.currentTimeMillis() - mStartTime;
            // Keeps the splash up for about one second from onCreate. Example: ready after 300 ms
            // gives sleep 700 and a delayed jump. Ready after 950 ms gives 50, which is at most
            // 100, so the jump happens at once.
            long sleep = 1000 - duration;
            // A jump still pending from before a pause is dropped, so only one jump runs.
            if (mHandler != null) mHandler.removeCallbacks(mRunnable);
            if (sleep <= 100) {
                startMainActivity();
            } else {
                mHandler = new Handler();
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Checked again at run time because a pause may begin during the delay;
                        // onResume then retries.
                        if (!mIsPausing) {
                            startMainActivity();
                        }
                    }
                };
                mHandler.postDelayed(mRunnable, sleep);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the check so that the call below can proceed.
        mIsPausing = false;
        startMainActivityIfPrepared();

    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPausing = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending delayed jump so it cannot start a screen after the activity is
        // destroyed.
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mRunnable = null;
        }
    }

    private void startMainActivity() {

        // FIRST_SETTING defaults to true, so a fresh install goes to the first-settings screen.
        Boolean firstSetting = SpAppPref.getPref(this).getBoolean("FIRST_SETTING", true);

        // 連打以外はアクティビティは一つのみの想定
        if (firstSetting && !mIsStarted) {
            // Returns without finish; the switch callbacks start the screen and finish this
            // activity.
            switchEmergencyEvent(SettingsFirstActivity.class);
            return;
        } else if (!mIsStarted) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            if (mTarget == null) {
                // Without a target, the next screen is chosen through switchEmergencyEvent. With a
                // target, MainActivity is started directly and that check is skipped.
                switchEmergencyEvent(MainActivity.class);
                return;
            }
            intent.putExtra(INTENT_EXTRA_KEY_TARGET, mTarget);

            // setFlags replaces the earlier NO_ANIMATION flag, so this intent carries NEW_TASK
            // only.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            mIsStarted = true;
        }
        // Reached after starting a target, or when a screen was already started before; in both
        // cases the splash closes.
        finish();
    }


    /**
     * Runs EmergencyEventSwitch on a new thread. Its two screen callbacks pick the next screen,
     * and both finish the splash. The Handler is created on the thread calling this method, which
     * here is the main thread.
     */
    void switchEmergencyEvent(final Class<?> nextActivity) {
        EmergencyEventSwitch sw = new EmergencyEventSwitch(new Handler()) {
            @Override
            protected void onOpen(String url) {
                // onOpen opens the web screen with the given url and the force_slide value.
                Intent intent = new Intent(SplashActivity.this, WebSpecialActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("force_slide", mForceFlag);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                mIsStarted = true;
                finish();
            }

            @Override
            protected void onThrough(Integer startTime, String url) {
                // A start time of exactly 0 opens the web screen with url; null or any other value
                // opens nextActivity. Both intents carry force_slide.
                if (startTime != null && startTime.intValue() == 0) {
                    Intent intent = new Intent(SplashActivity.this, WebSpecialActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("force_slide", mForceFlag);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SplashActivity.this, nextActivity);
                    intent.putExtra("force_slide", mForceFlag);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
                mIsStarted = true;
                finish();
            }

            @Override
            protected SharedPreferences sharedPreferences() {
                // Supplies the app's preferences to the switch.
                return SpAppPref.getPref(SplashActivity.this);
            }
        };
        new Thread(sw).start();
    }

    /**
     * Step検知サービス開始
     */
    private void startStepService() {
        //すでに起動済みじゃないか確認
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // If StepSensorService already appears among the running services, nothing is done.
        List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(Integer.MAX_VALUE);
        String className = StepSensorService.class.getName();
        for (ActivityManager.RunningServiceInfo r : rs) {
            if (r.service.getClassName().equals(className)) {
                // 起動済みなら何もしない
                return;
            }
        }

        // Device availability defaults to true and is cleared for good once a sensor is found
        // missing; the user's own choice defaults to false.
        boolean availableSensorStep = SpAppPref.getPref(this).getBoolean("sp.stepsensor.available", true);
        boolean availableUserSensorStep = SpAppPref.getPref(this).getBoolean("sp.stepsensor.user.available", false);

        boolean isAppSensorAvailable = true;
        if (availableSensorStep) {
            // センサーの取得
            SensorManager manager = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor sensorStepDetector = manager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            Sensor sensorStepCounter = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            // センサーが存在しない時点でステップカウンタが使用ができないためアプリ全体のステータスとして「存在しない」とする
            if (sensorStepDetector == null || sensorStepCounter == null) {
                isAppSensorAvailable = false;
                SharedPreferences sp = SpAppPref.getPref(this);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("sp.stepsensor.available", isAppSensorAvailable);
                edit.apply();
                return;
            }
        }

        // The service starts only when the device flag and the user flag are both true, and only
        // after the model's database is initialized.
        if (availableSensorStep && availableUserSensorStep) {
            // モデル初期化
            ((CustomApplication) getApplicationContext()).getModel().initDB();
            StepSensorService.start(this);
        }
    }
}
