/*
 * Shows the saved push-notification settings from SharedPreferences in a switch, checkboxes and
 * spinners, then on OK writes them back and, when a push token is stored, posts them as JSON to a
 * server. onCreate first checks the network, then builds the prefecture and city spinners, either
 * from the per-prefecture city lists cached in the application model or after fetching and
 * grouping them on a background task. createCitySpinner fills weatherCityAdapterMap, which the
 * prefecture spinner's listener later reads to swap the city list. setSettingData commits the
 * preferences before reading them back into the JSON for uploadTokenData, whose result picks
 * between the error and completion dialogs.
 */
package jp.co.dranorix.habapp.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.dranorix.habapp.adapter.KeyValuePair;
import jp.co.dranorix.habapp.adapter.PairAdapter;
import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsPushActivity extends RnbBaseActivity {

    private final boolean DEBUG = false;
    private final String TAG = "SettingsPushActivity";
    /**
     * Stays null until createCitySpinner runs, which the OK button checks through
     * selectWeatherCitySpinner.
     */
    Switch selectStatusSwitch;
    Spinner selectWeatherPrefSpinner;
    Spinner selectWeatherCitySpinner;

    private CheckBox mCheckBox_push_torishimari;
    private CheckBox mCheckBox_push_news;
    private CheckBox mCheckBox_push_program;
    private CheckBox mCheckBox_push_notice;

    private CheckBox mCheckBox_teiji_push;
    private CheckBox mCheckBox_teiji_sun;
    private CheckBox mCheckBox_teiji_mon;
    private CheckBox mCheckBox_teiji_tue;
    private CheckBox mCheckBox_teiji_wed;
    private CheckBox mCheckBox_teiji_thu;
    private CheckBox mCheckBox_teiji_fri;
    private CheckBox mCheckBox_teiji_sat;
    private Spinner mSpinner_teiji_time;

    /**
     * Lets the prefecture listener skip the first callback Android delivers for the initial
     * selection, so it does not replace the city adapter and reset the city chosen from the saved
     * WARNING value.
     */
    Boolean isFirstCitySet = true;

    /**
     * Empty placeholder set on the city spinner before the adapter of the saved prefecture
     * replaces it.
     */
    PairAdapter cityAdapter;

    /**
     * Maps each prefecture key of MAIN_PREF_NAME_INFO to an adapter of that prefecture's cities;
     * built once in createCitySpinner.
     */
    Map<String, PairAdapter> weatherCityAdapterMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings_push);

        // ネットワークに接続できない場合にはユーザーに通知してActivityを終了する
        if (!AppModel.checkNetwork(this)) {
            // The early return leaves every view unwired, so the dialog's OK, which finishes the
            // activity, is the only way on.
            showServerErrorDialog();
            return;
        }

        // Created before either spinner path so createCitySpinner always has a non-null adapter to
        // set first.
        cityAdapter = new PairAdapter(this, R.layout.rnb_spinner_blue);

        // ヘッダーの戻るボタンの設定
        ImageView btnBack = (ImageView) findViewById(R.id.btnHeaderBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // OKボタンの設定
        findViewById(R.id.settingPushOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the city list has loaded and built the area spinners, the tap is ignored.
                if (selectWeatherCitySpinner == null) return;
                setSettingData();
            }
        });

        // 配信状態のスイッチの設定
        createStatusSwitch();
        
        // 自治体情報を取得してカテゴライズ
        if (!((CustomApplication)getApplicationContext()).getModel().existsWeatherCityList()) {
            loadWeatherCityData();
        }
        else {
            createCitySpinner();
        }
        // 定時配信
        initCheckBox_push_teiji();
        initCheckBox_teiji_sun();
        initCheckBox_teiji_mon();
        initCheckBox_teiji_tue();
        initCheckBox_teiji_wed();
        initCheckBox_teiji_thu();
        initCheckBox_teiji_fri();
        initCheckBox_teiji_sat();
        initSpinner_teiji_time();
        // 取締り
        initCheckBox_push_torishimari();
        // ニュース
        initCheckBox_push_news();
        // 番組
        initCheckBox_push_program();
        // お知らせ
        initCheckBox_push_notice();
    }

    /**
     * Only the positive button finishes the activity; both network failures and server failures
     * end up here.
     */
    private void showServerErrorDialog() {
        // エラーダイアログ
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsPushActivity.this);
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

    private void createStatusSwitch() {

        selectStatusSwitch = (Switch) findViewById(R.id.settingPushStatus);

        // 前回設定に応じてチェックを入れる
        SharedPreferences pref = SpAppPref.getPref(this);
        // The status is stored as the string "1" or "0", and a missing key counts as "1", so a
        // first run shows the switch on.
        if("1".equals(pref.getString("PUSH_STATUS", "1"))) {
            selectStatusSwitch.setChecked(true);
        }
        else {
            selectStatusSwitch.setChecked(false);
        }
    }

    private void loadWeatherCityData() {
        // Fetched once and cached in the application model per prefecture, so later openings of
        // this screen take the createCitySpinner path directly.
        final String CITY_API = "https://ap.station.example/api/interface/weather/get_weather_city_list.php";

        // 先に情報取得をする
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                HttpManager http = new HttpManager();
                String response = null;
                try {
                    // An IOException leaves response null, which onPostExecute turns into the
                    // error dialog.
                    response = http.doGet(CITY_API);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return response;
            }


            @Override
            protected void onPostExecute(String response) {

                // A list arriving after the screen was left is dropped.
                if (isFinishing() || isDestroyed()) return;
                if (null == response) {
                    showServerErrorDialog();
                    return;
                }

                try {
                    // Malformed JSON jumps to the catch below and shows the error dialog;
                    // prefectures stored before the failure stay in the model.
                    JSONArray list = new JSONArray(response);
                    int len = list.length();

                    // MainPrefCodeInfo順にソートする
                    for (String prefCode : AppModel.MAIN_PREF_CODE_INFO.keySet()) {

                        // 先にリストを生成するけど余っても別に良い
                        ArrayList<String[]> cityList = new ArrayList<>();

                        for (int i = 0; i < len; i++) {

                            JSONObject obj = (JSONObject) list.get(i);
                            String citycode = JSONUtils.optString(obj, "citycode", "");

                            // citycodeが入っていなかったらからな情報
                            if (citycode.equals("")) {
                                continue;
                            }

                            String cityname = JSONUtils.optString(obj, "cityname", "");

                            // For example prefCode "33" and citycode "33101" match, so the pair
                            // {"33101", cityname} joins that prefecture's list.
                            if (prefCode.equals(citycode.substring(0, 2))) {
                                cityList.add(new String[]{citycode, cityname});
                            }
                        }

                        ((CustomApplication)getApplicationContext()).getModel().setWeatherCityList(prefCode, cityList);
                    }
                } catch (JSONException e) {
                    showServerErrorDialog();
                    return;
                }

                createCitySpinner();
            }
        };

        // タスク実行(並列)
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void createCitySpinner() {

        // 情報量が多いけど一度にロードして検索して出すようにする
        SharedPreferences pref = SpAppPref.getPref(this);
        // Falls back to AppModel.MAIN_PREF_CODE when nothing was saved.
        String pref_weather = pref.getString("WEATHER_PREF", AppModel.MAIN_PREF_CODE);

        int cnt = 0;
        int pref_selected = 0;

        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner_blue);
        // Spinner positions follow the map's iteration order; pref_selected is the position whose
        // key equals the saved prefecture, e.g. 2 if it is the third entry, and stays 0 when none
        // matches.
        for (Map.Entry<String, String> e : AppModel.MAIN_PREF_NAME_INFO.entrySet()) {
            adapter.add(new KeyValuePair(e.getKey(), e.getValue()));
            if (pref_weather.equals(e.getKey())) {
                pref_selected = cnt;
            }
            ++cnt;
        }
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);

        selectWeatherPrefSpinner = (Spinner)findViewById(R.id.settingPref);
        selectWeatherPrefSpinner.setAdapter(adapter);
        selectWeatherPrefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {

                // Without this skip the first callback would call setSpinner, which selects index
                // 0 and loses city_selected.
                if (isFirstCitySet) {
                    isFirstCitySet = false;
                    return;
                }

                // A prefecture key with no adapter in the map leaves the city spinner showing the
                // previous list.
                String prefCode = ((KeyValuePair) selectWeatherPrefSpinner.getSelectedItem()).getKey();
                if (weatherCityAdapterMap.containsKey(prefCode)) {
                    setSpinner(selectWeatherCitySpinner, weatherCityAdapterMap.get(prefCode));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 自治体情報を生成する
        int city_selected = 0;
        // Defaults to AppModel.WEATHER_POINT_DEFAULT when no city was saved.
        String pref_warning = pref.getString("WARNING", AppModel.WEATHER_POINT_DEFAULT);
        for (Map.Entry<String, String> e : AppModel.MAIN_PREF_NAME_INFO.entrySet()) {
            // cnt restarts for every prefecture, so city_selected holds the saved city's index
            // within its own prefecture's list, not a global index.
            cnt = 0;
            PairAdapter prefCityAdapter = new PairAdapter(this, R.layout.rnb_spinner_blue);
            ArrayList<String[]> cityList = ((CustomApplication)getApplicationContext()).getModel().getWeatherCityList(e.getKey());
            if (cityList != null) {
                for (int i = 0; i < cityList.size(); i++) {
                    String[] item = cityList.get(i);
                    KeyValuePair kv = new KeyValuePair(item[0], item[1]);
                    prefCityAdapter.add(kv);
                    if (kv.getKey().equals(pref_warning)) {
                        city_selected = cnt;
                    }
                    ++cnt;
                }
            }
            prefCityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);
            weatherCityAdapterMap.put(e.getKey(), prefCityAdapter);
        }

        cityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);
        this.selectWeatherCitySpinner = (Spinner)findViewById(R.id.settingCity);
        this.selectWeatherCitySpinner.setAdapter(cityAdapter);
        this.selectWeatherCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        selectWeatherCitySpinner.setAdapter(cityAdapter);

        // マップに存在するのでロード
        PairAdapter cityAdapterTgt = weatherCityAdapterMap.get(pref_weather);
        setSpinner(selectWeatherCitySpinner, cityAdapterTgt);
        selectWeatherPrefSpinner.setSelection(pref_selected);
        selectWeatherCitySpinner.setSelection(city_selected);
    }

    /**
     * Replacing the adapter always resets the selection to the first entry, so a prefecture change
     * starts at its first city.
     */
    private void setSpinner(Spinner spinner, PairAdapter adapter) {
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }


    /**
     * Every checkbox initialiser below follows this pattern: a missing key reads as true, and the
     * key must match the one written in setSettingData.
     */
    private void initCheckBox_push_teiji() {

        mCheckBox_teiji_push = (CheckBox) findViewById(R.id.setting_push_teiji_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean flg = pref.getBoolean("PUSH_TEIJI", true);
        mCheckBox_teiji_push.setChecked(flg);
    }

    /**
     * The day boxes read TEIJI_SUN through TEIJI_SAT; setSettingData writes them back and sends
     * them as asaichi_sun through asaichi_sat.
     */
    private void initCheckBox_teiji_sun() {

        mCheckBox_teiji_sun = (CheckBox)findViewById(R.id.setting_teiji_sun_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean flg = pref.getBoolean("TEIJI_SUN", true);
        mCheckBox_teiji_sun.setChecked(flg);
    }

    private void initCheckBox_teiji_mon() {

        mCheckBox_teiji_mon = (CheckBox)findViewById(R.id.setting_teiji_mon_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean flg = pref.getBoolean("TEIJI_MON", true);
        mCheckBox_teiji_mon.setChecked(flg);
    }

    private void initCheckBox_teiji_tue() {

        mCheckBox_teiji_tue = (CheckBox)findViewById(R.id.setting_teiji_tue_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean flg = pref.getBoolean("TEIJI_TUE", true);
        mCheckBox_teiji_tue.setChecked(flg);
    }

    private void initCheckBox_teiji_wed() {

        mCheckBox_teiji_wed = (CheckBox)findViewById(R.id.setting_teiji_wed_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean flg = pref.getBoolean("TEIJI_WED", true);
        mCheckBox_teiji_wed.setChecked(flg);
    }

    private void initCheckBox_teiji_thu() {

        mCheckBox_teiji_thu = (CheckBox)findViewById(R.id.setting_teiji_thu_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean flg = pref.getBoolean("TEIJI_THU", true);
        mCheckBox_teiji_thu.setChecked(flg);
    }

    private void initCheckBox_teiji_fri() {

        mCheckBox_teiji_fri = (CheckBox)findViewById(R.id.setting_teiji_fri_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean flg = pref.getBoolean("TEIJI_FRI", true);
        mCheckBox_teiji_fri.setChecked(flg);
    }

    private void initCheckBox_teiji_sat() {

        mCheckBox_teiji_sat = (CheckBox)findViewById(R.id.setting_teiji_sat_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean flg = pref.getBoolean("TEIJI_SAT", true);
        mCheckBox_teiji_sat.setChecked(flg);
    }

    private void initSpinner_teiji_time() {

        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner_blue);
        // Each key equals its list position, which initSpinner_teiji_time relies on: "8:00" has
        // key "2", setSettingData stores 2, and the next opening restores position 2.
        adapter.add(new KeyValuePair("0", "7:00"));
        adapter.add(new KeyValuePair("1", "7:30"));
        adapter.add(new KeyValuePair("2", "8:00"));
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);

        mSpinner_teiji_time = (Spinner)findViewById(R.id.setting_teiji_time_sp);
        mSpinner_teiji_time.setAdapter(adapter);
        mSpinner_teiji_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        SharedPreferences pref = SpAppPref.getPref(this);
        // The stored int is used directly as the spinner position, so it must stay between 0 and 2
        // while the list has three entries.
        int selected = pref.getInt("TEIJI_TIME", 0);
        mSpinner_teiji_time.setSelection(selected);
    }

    /**
     * Sent to the server as torishimari_push.
     */
    private void initCheckBox_push_torishimari() {

        mCheckBox_push_torishimari = (CheckBox)findViewById(R.id.setting_push_torishimari_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean flg = pref.getBoolean("PUSH_TORISHIMARI", true);
        mCheckBox_push_torishimari.setChecked(flg);
    }
    
    private void initCheckBox_push_news() {

        mCheckBox_push_news = (CheckBox) findViewById(R.id.setting_push_news_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean flg = pref.getBoolean("PUSH_NEWS", true);
        mCheckBox_push_news.setChecked(flg);
    }

    private void initCheckBox_push_program() {

        mCheckBox_push_program = (CheckBox)findViewById(R.id.setting_push_program_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean flg = pref.getBoolean("PUSH_PROGRAM", true);
        mCheckBox_push_program.setChecked(flg);
    }

    private void initCheckBox_push_notice() {

        mCheckBox_push_notice = (CheckBox) findViewById(R.id.setting_push_notice_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean flg = pref.getBoolean("PUSH_NOTICE", true);
        mCheckBox_push_notice.setChecked(flg);
    }

    /**
     * Runs only from the OK button once the city spinner exists, so every view read below is set.
     */
    private void setSettingData() {

        // 現在の設定を保存する
        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("PUSH_STATUS", (selectStatusSwitch.isChecked() ? "1" : "0"));
        // The prefecture key is saved so createCitySpinner can reselect it on the next opening.
        editor.putString("WEATHER_PREF", ((KeyValuePair)selectWeatherPrefSpinner.getSelectedItem()).getKey());
        KeyValuePair warningKeyValuePair = (KeyValuePair)selectWeatherCitySpinner.getSelectedItem();
        editor.putString("WARNING", warningKeyValuePair.getKey());
        // WARNING and WEATHER both receive the selected city key; only WARNING is read back by
        // this screen and sent as citycode.
        editor.putString("WEATHER", warningKeyValuePair.getKey());
        // Removes the GetWeatherDate entry whenever the settings are saved.
        editor.remove("GetWeatherDate");
        editor.putBoolean("PUSH_TEIJI", mCheckBox_teiji_push.isChecked());
        editor.putBoolean("TEIJI_SUN", mCheckBox_teiji_sun.isChecked());
        editor.putBoolean("TEIJI_MON", mCheckBox_teiji_mon.isChecked());
        editor.putBoolean("TEIJI_TUE", mCheckBox_teiji_tue.isChecked());
        editor.putBoolean("TEIJI_WED", mCheckBox_teiji_wed.isChecked());
        editor.putBoolean("TEIJI_THU", mCheckBox_teiji_thu.isChecked());
        editor.putBoolean("TEIJI_FRI", mCheckBox_teiji_fri.isChecked());
        editor.putBoolean("TEIJI_SAT", mCheckBox_teiji_sat.isChecked());
        // Parses the selected time key, "0" to "2", into the int position that
        // initSpinner_teiji_time restores.
        editor.putInt("TEIJI_TIME", Integer.valueOf(((KeyValuePair)mSpinner_teiji_time.getSelectedItem()).getKey()));
        editor.putBoolean("PUSH_TORISHIMARI", mCheckBox_push_torishimari.isChecked());
        editor.putBoolean("PUSH_NEWS", mCheckBox_push_news.isChecked());
        editor.putBoolean("PUSH_PROGRAM", mCheckBox_push_program.isChecked());
        editor.putBoolean("PUSH_NOTICE", mCheckBox_push_notice.isChecked());
        // commit writes synchronously, so the reads below already see the values just saved.
        editor.commit();

        // 現在登録されているトークンを取り出す
        String token = pref.getString("PUSH_TOKEN", "");

        // Without a token the settings stay only in local storage and the screen closes; with one,
        // it stays open until the upload result dialog appears.
        if(! token.equals("")) {
            // トークンがある場合はJSONのデータを作成します。
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("token", token);
                jsonData.put("status", pref.getString("PUSH_STATUS", "1"));
                jsonData.put("citycode", pref.getString("WARNING", ""));
                // The TEIJI preferences are sent under asaichi_* names, and the time is sent as
                // the int position 0 to 2, not as a clock string.
                jsonData.put("asaichi_push", pref.getBoolean("PUSH_TEIJI", true));
                jsonData.put("asaichi_sun", pref.getBoolean("TEIJI_SUN", true));
                jsonData.put("asaichi_mon", pref.getBoolean("TEIJI_MON", true));
                jsonData.put("asaichi_tue", pref.getBoolean("TEIJI_TUE", true));
                jsonData.put("asaichi_wed", pref.getBoolean("TEIJI_WED", true));
                jsonData.put("asaichi_thu", pref.getBoolean("TEIJI_THU", true));
                jsonData.put("asaichi_fri", pref.getBoolean("TEIJI_FRI", true));
                jsonData.put("asaichi_sat", pref.getBoolean("TEIJI_SAT", true));
                jsonData.put("asaichi_time", pref.getInt("TEIJI_TIME", 0));
                jsonData.put("torishimari_push", pref.getBoolean("PUSH_TORISHIMARI", true));
                jsonData.put("news_push", pref.getBoolean("PUSH_NEWS", true));
                jsonData.put("program_push", pref.getBoolean("PUSH_PROGRAM", true));
                jsonData.put("notice_push", pref.getBoolean("PUSH_NOTICE", true));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // サーバにアップロード
            uploadTokenData(jsonData);

        } else {
            finish();
        }
    }

    /**
     * user_id and user_key are read on the UI thread before the task starts; the JSON string is
     * passed as the task's first parameter.
     */
    private void uploadTokenData(JSONObject settingsJson) {

        SharedPreferences pref = SpAppPref.getPref(this);
        final String user_id = pref.getString("rnb_id", "");
        final String user_key = pref.getString("rnb_key", "");

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {

                HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("user_id", user_id);
                paramMap.put("user_key", user_key);
                // The whole settings JSON travels as one form field named data alongside the two
                // user fields.
                paramMap.put("data", params[0]);

                String url ="https://ap.station.example/api/interface/user/reg_android_token.php";
                String response = null;
                HttpManager http = new HttpManager();
                try {
                    // An IOException leaves response null, which onPostExecute reports with the
                    // error dialog.
                    response = http.doPost(url, paramMap, "UTF-8");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {

                // A result arriving after the activity is finishing or destroyed is ignored, so no
                // dialog is shown on a closed screen.
                if (isFinishing() || isDestroyed()) return;
                // A failed upload shows the network error dialog, whose OK closes the screen. The
                // settings are already committed locally.
                if (null == response) {
                    showServerErrorDialog();
                    return;
                }

                // Any non-null response counts as success; its content is not inspected.
                showCompleteDialog();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, settingsJson.toString());
    }

    /**
     * Unlike the error dialog, its OK only dismisses it and the activity stays open.
     */
    private void showCompleteDialog() {

        // 完了ダイアログ
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsPushActivity.this);
        builder.setMessage("設定情報を保存しました。");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Swallows only the menu key's ACTION_DOWN by returning true; every other key event goes to
     * the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
