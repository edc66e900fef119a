/*
 * Runs the first-run settings screen, a two-page form that collects profile, home address, weather
 * area and push schedule choices. onCreate first checks the network and asks for notification
 * permission. It then fills the area spinners, either from lists already held in the application
 * model or by fetching the prefecture list and then, in parallel, the city and weather-area lists.
 * Each fetch rebuilds its spinners once it has parsed. The OK button needs both area spinners to
 * exist, checks any mail address, and writes everything to shared preferences through
 * setSettingData. setSettingData also posts the push settings to the server when a push token is
 * stored, and then MainActivity is started. The back key asks for confirmation before the screen
 * closes.
 */
package jp.co.dranorix.habapp.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.dranorix.habapp.adapter.KeyValuePair;
import jp.co.dranorix.habapp.adapter.PairAdapter;
import jp.co.dranorix.habapp.util.AppVersion;
import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.JSONUtils;
import jp.co.dranorix.habapp.util.StringUtils;
import jp.co.dranorix.habapp.util.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初回起動時の設定画面
 */
public class SettingsFirstActivity extends Activity {

    private final boolean DEBUG = false;
    /**
     * Log tag used by the three list loaders and by the token upload when an IOException is
     * caught.
     */
    private final String TAG = "SettingsFirstActivity";

    /**
     * Bound in onCreate; setSettingData reads their text. For birthDateText the saved date comes
     * from the dialog's picker, not from this text.
     */
    EditText nameText, contributionNameText, zipcodeText, cityText, townText, roomText, mailText, telText, birthDateText;
    /**
     * selectCitySpinner and selectAddrCitySpinner stay null until createWeatherAreaSpinner and
     * createAddrAreaSpinner run, and the OK handler relies on that null check.
     */
    Spinner selectPrefSpinner, selectAddrPrefSpinner, selectAddrCitySpinner,
            selectCitySpinner, selectSexSpinner, selectConstellationSpinner;
    /**
     * Weather-city adapters keyed by the prefecture code string taken from MAIN_PREF_NAME_INFO
     * keys; looked up by the key of the item selected in selectPrefSpinner.
     */
    Map<String, PairAdapter> weatherCityAdapterMap = new HashMap<>();
    /**
     * Address-city adapters keyed by the Integer values of MAIN_PREF_CODE_INFO, compared against
     * the position chosen in selectAddrPrefSpinner. A value must therefore equal that prefecture's
     * position in mPrefList for its cities to show.
     */
    Map<Integer, PairAdapter> addrCityAdapterMap = new HashMap<>();
    /**
     * Its DatePicker holds the chosen birth date that setSettingData formats and saves.
     */
    DatePickerDialog birthDateDialog;
    /**
     * Built in createHomeAlertDialog and shown on the back key. If onCreate returned early for
     * lack of network, it is still null and the back key falls through to the default handling.
     */
    AlertDialog.Builder dispHomeDialog;
    boolean isFirstSetCity;
    /**
     * Built by createInputErrAlertDialog from the inputErrMsg field, so that field must be set
     * before the builder is made.
     */
    AlertDialog.Builder inputErrDialog;
    String inputErrMsg;

    /**
     * Each box is loaded from a boolean preference in its init method and written back under the
     * same key in setSettingData.
     */
    private CheckBox mCheckBox_teiji_push;
    private CheckBox mCheckBox_teiji_sun;
    private CheckBox mCheckBox_teiji_mon;
    private CheckBox mCheckBox_teiji_tue;
    private CheckBox mCheckBox_teiji_wed;
    private CheckBox mCheckBox_teiji_thu;
    private CheckBox mCheckBox_teiji_fri;
    private CheckBox mCheckBox_teiji_sat;
    /**
     * Item keys "0" to "2" match the item positions, so the stored TEIJI_TIME works both as a
     * position and as a key.
     */
    private Spinner mSpinner_teiji_time;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings_first);

        // エッジtoエッジの対応
        ViewUtils.setEdgePaddingFor35(this);

        // Without a network the error dialog's OK finishes the activity. Returning here leaves
        // every view unbound and every dialog unbuilt.
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }

        // The permission check runs before any list is loaded, so the system prompt can appear
        // while the lists download.
        checkNotificationPermission();

        // getStringExtra returns null when the extra is absent, which replaces the field's default
        // "1". The value is passed unchanged to MainActivity.
        mForceFlag = getIntent().getStringExtra("force_slide");
        // The first-run screen offers no header back button; leaving goes through the back key
        // dialog.
        findViewById(R.id.btnHeaderBack).setVisibility(View.GONE);

        isFirstSetCity = true;

        nameText = (EditText) findViewById(R.id.settingFirstNameEdit);
        contributionNameText = (EditText) findViewById(R.id.settingFirstContributionNameEdit);
        zipcodeText = (EditText) findViewById(R.id.settingFirstZipcodeEdit);
        cityText = (EditText) findViewById(R.id.settingFirstAddrCity);
        townText = (EditText) findViewById(R.id.settingFirstAddrTownEdit);
        roomText = (EditText) findViewById(R.id.settingFirstAddrRoomEdit);
        mailText = (EditText) findViewById(R.id.settingFirstMailEdit);
        telText = (EditText) findViewById(R.id.settingFirstTelEdit);
        birthDateText = (EditText) findViewById(R.id.settingFirstBirthDateEdit);

        // 次へボタン
        ImageView reg_nextBtn = (ImageView) findViewById(R.id.settingFirstPushNext);
        // Moves from the first page of the form to the second. The scroll to 0,0 makes the second
        // page start at its top instead of keeping the first page's scroll offset.
        reg_nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.settingFirstLayou1).setVisibility(View.GONE);
                findViewById(R.id.settingFirstLayou2).setVisibility(View.VISIBLE);
                ScrollView scrollView = (ScrollView) findViewById(R.id.settingFirstScrollView);
                scrollView.scrollTo(0, 0);
            }
        });

        ImageView reg_okBtn = (ImageView) findViewById(R.id.settingFirstPushOK);
        reg_okBtn.setOnClickListener(new View.OnClickListener() {	// 登録ボタンクリック
            @Override
            public void onClick(View v) {
                // Until both lists have loaded and built the area spinners, the tap is ignored.
                if (selectCitySpinner == null || selectAddrCitySpinner == null) return;
                // This local builder shadows the field of the same name. Its text is copied into
                // the field below because createInputErrAlertDialog reads the field.
                StringBuilder inputErrMsg = new StringBuilder();
                // メールのエラーチェック
                if (!StringUtils.isEmptyTrm(mailText.getText().toString())) {
                    if (StringUtils.isInvalidMailAddress(mailText.getText().toString())) {
                        inputErrMsg.append(getString(R.string.mail_error));
                        SettingsFirstActivity.this.inputErrMsg = inputErrMsg.toString();
                        createInputErrAlertDialog();
                        inputErrDialog.show();
                        return;
                    }
                }
                // Preferences are written before MainActivity starts, so that screen can read the
                // new values.
                setSettingData();	// 設定値を保存

                // メイン画面へ
                Intent intent = new Intent(getApplication(), MainActivity.class);
                // finish after starting MainActivity removes this screen from the back stack, so
                // back from the main screen cannot return here.
                intent.putExtra("force_slide", mForceFlag);
                startActivity(intent);
                finish();
            }
        });

        // The cached list may be null. Every later use of mPrefList is guarded against both null
        // and empty.
        // 都道府県リストを取得
        mPrefList = ((CustomApplication)getApplicationContext()).getModel().getPrefList();

        // 都道府県リストが無い場合はサーバーから取得
        if(mPrefList == null || mPrefList.size() == 0) {
            // loadPrefData chains the city and weather loads after it sets mPrefList, because both
            // of their handlers need a non-empty mPrefList.
            loadPrefData();
        } else {
            // When the model already holds the city lists, the spinners are rebuilt without a
            // network call. The same choice is made separately for the weather lists below.
            if (((CustomApplication)getApplicationContext()).getModel().existsCityList()) {
                // アプリ内容保持の場合、スピナーの再構築
                createAddrAreaSpinner();
            } else {
                loadCityData();
            }
            if (((CustomApplication)getApplicationContext()).getModel().existsWeatherCityList()) {
                // 天気地域リスト保持の場合、スピナーの再構築
                createWeatherAreaSpinner();
            } else {
                loadWeatherCityData();
            }
        }

        // 現在日付を取得
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1 when shown. For example, a March date gives 2
        // here and is displayed as month 3.
        int birthYear = calendar.get(Calendar.YEAR);
        int birthMonth = calendar.get(Calendar.MONTH);
        int birthDay = calendar.get(Calendar.DAY_OF_MONTH);
        // TextViewの値を現在日付にする
        birthDateText.setText(birthYear + "年" + (birthMonth + 1) + "月" + birthDay + "日");
        // 日付選択ダイアログの作成
        birthDateDialog= new DatePickerDialog(this, android.R.style.Theme_Holo_Light,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // TextViewの値を設定した日付にする
                        birthDateText.setText(year + "年" + (month + 1) + "月" + day + "日");
                    }
                }, birthYear, birthMonth, birthDay);
        // 日付選択ダイアログ
        birthDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 日付選択ダイアログを表示
                birthDateDialog.show();
            }
        });

        // These spinners use fixed items, so they are built at once and do not wait for the
        // network loads.
        createSexSpinner();
        createConstellationList();

        // Built before any back key press can reach onKeyDown, so that handler finds the dialog
        // set.
        createHomeAlertDialog();


        // 定時レポ
        initCheckBox_push_teiji();
        initCheckBox_teiji_sun();
        initCheckBox_teiji_mon();
        initCheckBox_teiji_tue();
        initCheckBox_teiji_wed();
        initCheckBox_teiji_thu();
        initCheckBox_teiji_fri();
        initCheckBox_teiji_sat();
        initSpinner_teiji_time();

    }

    /**
     * Shared failure path for no network, a failed fetch, a JSON parse error and an empty
     * prefecture list. Its OK button finishes the activity.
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
        builder.create().show();
    }

    /**
     * Rows of {prefcode, prefname} in server order. The position of a row is also its position in
     * selectAddrPrefSpinner.
     */
    private ArrayList<String[]> mPrefList = new ArrayList<>();

    private String[] mPointNames = null;
    private String[] mPointCodes = null;

    /**
     * Default before onCreate replaces it with the intent extra.
     */
    private String mForceFlag = "1";

    // 都道府県一覧をサーバーから取得
    private void loadPrefData() {
        // THREAD_POOL_EXECUTOR lets this and the later list loads run in parallel rather than one
        // after another on AsyncTask's serial default.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String resultJson = null;
                // 都道府県リストの取得
                HttpManager httpManager = new HttpManager();
                try {
                    // On IOException the error is logged and null is returned, which onPostExecute
                    // turns into the error dialog.
                    resultJson = httpManager.doGet("https://api.broadcaster.example/api/interface/get_pref_list.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return resultJson;
            }

            @Override
            protected void onPostExecute(String resultJson) {
                // A list arriving after the screen was left is dropped.
                if (isFinishing() || isDestroyed()) return;
                // A null result means the GET threw; the screen cannot be filled without
                // prefectures.
                if(resultJson == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    // Entries with an empty or missing prefcode are dropped. For example,
                    // [{"prefcode":"","prefname":"x"}] yields an empty list, which the later
                    // handlers then treat as a failure.
                    JSONArray jsonArray = new JSONArray(resultJson);
                    ArrayList<String[]> tmpList = new ArrayList<>();
                    for(int ii = 0, len = jsonArray.length(); ii < len; ii++) {
                        JSONObject prefObj = (JSONObject) jsonArray.get(ii);
                        String prefCode = JSONUtils.optString(prefObj, "prefcode", "");
                        if(prefCode.equals("") == false) {
                            String prefName = JSONUtils.optString(prefObj, "prefname", "");
                            String[] info = {prefCode, prefName};
                            tmpList.add(info);
                        }
                    }
                    // The field is replaced only after the whole array has parsed, so a
                    // JSONException leaves the earlier list in place.
                    mPrefList = tmpList;

                    // Both loads start only now, when mPrefList is filled, because their handlers
                    // check it before building spinners.
                    loadCityData();
                    loadWeatherCityData();

                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 都市一覧をサーバーから都道府県ごとに取得
    private void loadCityData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String resultJson = null;
                // 都市リストの取得
                HttpManager httpManager = new HttpManager();
                try {
                    resultJson = httpManager.doGet("https://api.broadcaster.example/api/interface/get_city_list.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return resultJson;
            }

            @Override
            protected void onPostExecute(String resultJson) {
                // Results arriving after the screen is finishing or destroyed are dropped rather
                // than touching its views.
                if (isFinishing() || isDestroyed()) return;
                if(resultJson == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray jsonArray = new JSONArray(resultJson);

                    // Each prefecture code in MAIN_PREF_CODE_INFO gets one pass over the whole
                    // array, keeping cities whose citycode starts with that code. For example,
                    // prefCode "33" keeps "33202" and skips "34101", so the work is keys times
                    // entries.
                    int len = jsonArray.length();
                    for (String prefCode : AppModel.MAIN_PREF_CODE_INFO.keySet()){
                        ArrayList<String[]> tmpList = new ArrayList<>();
                        for (int ii = 0; ii < len; ii++) {
                            JSONObject cityObj = (JSONObject) jsonArray.get(ii);
                            String cityCode = JSONUtils.optString(cityObj, "citycode", "");
                            if(cityCode.equals("") == false) {
                                String cityName = JSONUtils.optString(cityObj, "cityname", "");
                                if (prefCode.equals(cityCode.substring(0, 2))) {
                                    String[] info = {cityCode, cityName};
                                    tmpList.add(info);
                                }
                            }
                        }
                        // 都市リストを保存
                        ((CustomApplication)getApplicationContext()).getModel().setCityList(prefCode, tmpList);
                    }

                    // The city lists are stored even when there are no prefectures, but no spinner
                    // is built and the error dialog is shown.
                    if(mPrefList == null || mPrefList.size() == 0) {
                        showServerErrorDialog();
                        return;
                    }
                    // Building the spinner sets selectAddrCitySpinner, which is one of the two
                    // fields the OK button waits for.
                    createAddrAreaSpinner();
                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 天気地域一覧をサーバーから都道府県ごとに取得
    private void loadWeatherCityData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String resultJson = null;
                // 天気地域リストの取得
                HttpManager httpManager = new HttpManager();
                try {
                    resultJson = httpManager.doGet("https://api.broadcaster.example/api/interface/weather/get_weather_city_list.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return resultJson;
            }

            @Override
            protected void onPostExecute(String resultJson) {
                if (isFinishing() || isDestroyed()) return;
                if(resultJson == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray jsonArray = new JSONArray(resultJson);

                    int len = jsonArray.length();
                    // Same per-prefecture filter as the city list, taking the first two characters
                    // of each citycode, but stored as weather-area lists.
                    for (String prefCode : AppModel.MAIN_PREF_CODE_INFO.keySet()){
                        ArrayList<String[]> tmpList = new ArrayList<>();
                        for (int ii = 0; ii < len; ii++) {
                            JSONObject cityObj = (JSONObject) jsonArray.get(ii);
                            String cityCode = JSONUtils.optString(cityObj, "citycode", "");
                            if(cityCode.equals("") == false) {
                                String cityName = JSONUtils.optString(cityObj, "cityname", "");
                                if (prefCode.equals(cityCode.substring(0, 2))) {
                                    String[] info = {cityCode, cityName};
                                    tmpList.add(info);
                                }
                            }
                        }
                        // 都市リストを保存
                        ((CustomApplication)getApplicationContext()).getModel().setWeatherCityList(prefCode, tmpList);
                    }

                    if(mPrefList == null || mPrefList.size() == 0) {
                        showServerErrorDialog();
                        return;
                    }
                    // Sets selectCitySpinner, the other field the OK button waits for.
                    createWeatherAreaSpinner();
                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the address prefecture spinner and one city adapter per entry of MAIN_PREF_CODE_INFO,
     * then selects MAIN_PREF_POS and its first real city.
     */
    private void createAddrAreaSpinner() {
        PairAdapter tmpAdapter = new PairAdapter(this, R.layout.rnb_spinner);
        // Adapter order follows mPrefList, so spinner position and list index match.
        for(int jj = 0; jj < mPrefList.size(); jj++) {
            KeyValuePair pair = new KeyValuePair(mPrefList.get(jj)[0], mPrefList.get(jj)[1]);
            tmpAdapter.add(pair);
        }
        tmpAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);

        selectAddrPrefSpinner = (Spinner) findViewById(R.id.settingFirstAddrPrefSp);
        selectAddrPrefSpinner.setAdapter(tmpAdapter);
        selectAddrPrefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PairAdapter adapter;
                // Prefectures with a city adapter show the city spinner and hide and clear the
                // free-text city. Any other prefecture hides the spinner, moves it to the
                // placeholder at index 0 and shows the text field, whose text setSettingData then
                // saves as CITY_NAME.
                if (addrCityAdapterMap.containsKey(position)) {
                    adapter = addrCityAdapterMap.get(position);
                    cityText.setVisibility(View.GONE);
                    cityText.setText("");
                    // setSpinner would reset the selection to 0, so it is skipped when the adapter
                    // is unchanged. This keeps a selection already made, such as the index 1 set
                    // at the end of this method.
                    if (!selectAddrCitySpinner.getAdapter().equals(adapter)) {
                        setSpinner(selectAddrCitySpinner, adapter);
                    }
                    findViewById(R.id.settingFirstAddrCitySpParent).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.settingFirstAddrCitySpParent).setVisibility(View.GONE);
                    selectAddrCitySpinner.setSelection(0);
                    cityText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        PairAdapter adapter;
        for(Map.Entry<String, Integer> entry : AppModel.MAIN_PREF_CODE_INFO.entrySet()) {
            adapter = new PairAdapter(this, R.layout.rnb_spinner);
            // Index 0 of every city adapter is a placeholder with an empty key. setSettingData
            // reads an empty key as no city chosen and saves the typed city name instead.
            KeyValuePair pair = new KeyValuePair("", "市町村");
            adapter.add(pair);
            ArrayList<String[]> cityList = ((CustomApplication)getApplicationContext()).getModel().getCityList(entry.getKey());
            if(cityList != null) {
                String[] cityInfo;
                for (int jj = 0; jj < cityList.size(); jj++) {
                    cityInfo = cityList.get(jj);
                    pair = new KeyValuePair(cityInfo[0], cityInfo[1]);
                    adapter.add(pair);
                }
            }
            adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
            // Keyed by the integer value, which the pref spinner listener matches against the
            // selected position.
            addrCityAdapterMap.put(entry.getValue(), adapter);
        }

        selectAddrCitySpinner = (Spinner) findViewById(R.id.settingFirstAddrCitySp);
        // This initial adapter must be the one for MAIN_PREF_POS, because the pref spinner is set to
        // that position at the end of this method. If the map has no such key, a null adapter is set.
        setSpinner(selectAddrCitySpinner, addrCityAdapterMap.get(AppModel.MAIN_PREF_POS));
        selectAddrCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Selecting MAIN_PREF_POS and then index 1 makes the first real city after the placeholder
        // the default.
        selectAddrPrefSpinner.setSelection(AppModel.MAIN_PREF_POS);
        selectAddrCitySpinner.setSelection(1);
    }

    /**
     * Swaps the adapter and moves the selection to the first item. For address adapters that is
     * the placeholder; for weather adapters it is the first area.
     */
    private void setSpinner(Spinner spinner, PairAdapter adapter) {
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }

    // 天気用地域スピナーを作成
    private void createWeatherAreaSpinner() {
        // Weather prefecture items come from MAIN_PREF_NAME_INFO, with the code as key and the
        // name as value, in that map's iteration order.
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner_blue);
        for(Map.Entry<String, String> entry : AppModel.MAIN_PREF_NAME_INFO.entrySet()) {
            KeyValuePair pair = new KeyValuePair(entry.getKey(), entry.getValue());
            adapter.add(pair);
        }
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);

        selectPrefSpinner = (Spinner) findViewById(R.id.settingFirstPref);
        selectPrefSpinner.setAdapter(adapter);
        selectPrefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PairAdapter adapter;
                // The lookup uses the selected item's key, not the position as the address
                // listener does.
                String prefCode = ((KeyValuePair) selectPrefSpinner.getSelectedItem()).getKey();
                if (weatherCityAdapterMap.containsKey(prefCode)) {
                    adapter = weatherCityAdapterMap.get(prefCode);
                    // Each prefecture change replaces the adapter, so the area selection goes back
                    // to index 0, the first real area.
                    setSpinner(selectCitySpinner, adapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        PairAdapter weatherAdapter;
        for(Map.Entry<String, String> entry : AppModel.MAIN_PREF_NAME_INFO.entrySet()) {
            // Unlike the address adapters, these have no placeholder, so index 0 is a real area
            // whose key setSettingData saves.
            weatherAdapter = new PairAdapter(this, R.layout.rnb_spinner_blue);
            ArrayList<String[]> cityList = ((CustomApplication)getApplicationContext()).getModel().getWeatherCityList(entry.getKey());
            if(cityList != null) {
                String[] cityInfo;
                for (int jj = 0; jj < cityList.size(); jj++) {
                    cityInfo = cityList.get(jj);
                    KeyValuePair pair = new KeyValuePair(cityInfo[0], cityInfo[1]);
                    weatherAdapter.add(pair);
                }
            }
            weatherAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);
            weatherCityAdapterMap.put(entry.getKey(), weatherAdapter);
        }

        selectCitySpinner = (Spinner) findViewById(R.id.settingFirstCity);
        // The pref spinner starts at position 0. When its listener fires for that selection, this
        // adapter is replaced by the one for the selected key. If MAIN_PREF_CODE is missing from the
        // map, a null adapter is set here first.
        setSpinner(selectCitySpinner, weatherCityAdapterMap.get(AppModel.MAIN_PREF_CODE));
        selectCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // 性別選択スピナーを作成
    private void createSexSpinner() {
        // The first item has an empty key and label, so an untouched spinner saves SEX as an empty
        // string. The other keys are "1" to "3".
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);
        adapter.add(new KeyValuePair("", ""));
        adapter.add(new KeyValuePair("1", "男性"));
        adapter.add(new KeyValuePair("2", "女性"));
        adapter.add(new KeyValuePair("3", "その他"));
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);

        selectSexSpinner = (Spinner) findViewById(R.id.settingFirstSexSp);
        selectSexSpinner.setAdapter(adapter);
        selectSexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        selectSexSpinner.setSelection(0);
    }

    private void createConstellationList() {
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner_blue);
        // Placeholder with an empty key, followed by keys "1" upward matching CONSTELLATION index
        // plus one. For example, index 2 gets key "3", which setSettingData saves as "03".
        adapter.add(new KeyValuePair("", "星座"));
        for (int i=0; i<AppModel.CONSTELLATION.length; i++) {
            adapter.add(new KeyValuePair(String.valueOf(i + 1), AppModel.CONSTELLATION[i]));
        }
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);

        selectConstellationSpinner = (Spinner) findViewById(R.id.firstSettingConstellation);
        selectConstellationSpinner.setAdapter(adapter);
        selectConstellationSpinner.setSelection(0);
        selectConstellationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * OK finishes the activity and cancel only closes the dialog. The builder is kept, and show on
     * it in onKeyDown makes a new dialog each time.
     */
    private void createHomeAlertDialog() {
        dispHomeDialog = new AlertDialog.Builder(this);
        dispHomeDialog.setTitle(R.string.alert_title_warning);
        dispHomeDialog.setMessage(R.string.backhome_alert_msg_settings);
        dispHomeDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dispHomeDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dispHomeDialog.create();
    }

    // 通知許可の確認
    private void checkNotificationPermission(){
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU) on. Older
        // versions skip the request.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // 通知許可をユーザーに求める
                // 確認ダイアログがここで出る
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initCheckBox_push_teiji() {
        mCheckBox_teiji_push = (CheckBox)findViewById(R.id.setting_push_teiji_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        // A missing key reads as true, so a new install starts with this box checked. The day
        // boxes below follow the same pattern.
        boolean isCheck = pref.getBoolean("PUSH_TEIJI", true);
        mCheckBox_teiji_push.setChecked(isCheck);
    }

    private void initCheckBox_teiji_sun() {
        mCheckBox_teiji_sun = (CheckBox)findViewById(R.id.setting_teiji_sun_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean isCheck = pref.getBoolean("TEIJI_SUN", true);
        mCheckBox_teiji_sun.setChecked(isCheck);
    }

    private void initCheckBox_teiji_mon() {
        mCheckBox_teiji_mon = (CheckBox)findViewById(R.id.setting_teiji_mon_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean isCheck = pref.getBoolean("TEIJI_MON", true);
        mCheckBox_teiji_mon.setChecked(isCheck);
    }

    private void initCheckBox_teiji_tue() {
        mCheckBox_teiji_tue = (CheckBox)findViewById(R.id.setting_teiji_tue_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean isCheck = pref.getBoolean("TEIJI_TUE", true);
        mCheckBox_teiji_tue.setChecked(isCheck);
    }

    private void initCheckBox_teiji_wed() {
        mCheckBox_teiji_wed = (CheckBox)findViewById(R.id.setting_teiji_wed_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean isCheck = pref.getBoolean("TEIJI_WED", true);
        mCheckBox_teiji_wed.setChecked(isCheck);
    }

    private void initCheckBox_teiji_thu() {
        mCheckBox_teiji_thu = (CheckBox)findViewById(R.id.setting_teiji_thu_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean isCheck = pref.getBoolean("TEIJI_THU", true);
        mCheckBox_teiji_thu.setChecked(isCheck);
    }

    private void initCheckBox_teiji_fri() {
        mCheckBox_teiji_fri = (CheckBox)findViewById(R.id.setting_teiji_fri_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean isCheck = pref.getBoolean("TEIJI_FRI", true);
        mCheckBox_teiji_fri.setChecked(isCheck);
    }

    private void initCheckBox_teiji_sat() {
        mCheckBox_teiji_sat = (CheckBox)findViewById(R.id.setting_teiji_sat_cb);
        SharedPreferences pref = SpAppPref.getPref(this);
        boolean isCheck = pref.getBoolean("TEIJI_SAT", true);
        mCheckBox_teiji_sat.setChecked(isCheck);
    }

    private void initSpinner_teiji_time() {
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner_blue);
        adapter.add(new KeyValuePair("0", "7:00"));
        adapter.add(new KeyValuePair("1", "7:30"));
        adapter.add(new KeyValuePair("2", "8:00"));
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);

        mSpinner_teiji_time = (Spinner) findViewById(R.id.setting_teiji_time_sp);
        mSpinner_teiji_time.setAdapter(adapter);
        mSpinner_teiji_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SharedPreferences pref = SpAppPref.getPref(this);
        // A missing key gives 0, the first time item. The stored value is used directly as a
        // position because keys and positions match.
        int time = pref.getInt("TEIJI_TIME", 0);
        mSpinner_teiji_time.setSelection(time);
    }

    private void createInputErrAlertDialog() {
        // setMessage takes the field's current text, which the OK handler has just set.
        inputErrDialog = new AlertDialog.Builder(this);
        inputErrDialog.setMessage(inputErrMsg);
        inputErrDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        inputErrDialog.create();
    }

    // 初回時の設定値を保存
    private void setSettingData() {
        // Writes every form value in one editor and commits. It then re-reads part of them to
        // build the push settings payload.
        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = pref.edit();
        // Push receipt is stored as on, "1", for every first-run save.
        editor.putString("PUSH_STATUS", "1");	// プッシュ受信

        KeyValuePair pair = (KeyValuePair) selectPrefSpinner.getSelectedItem();
        String prefCode = pair.getKey();
        editor.putString("WEATHER_PREF", prefCode);	// 都道府県
        // The one weather-area key is stored under both WARNING and WEATHER, and WARNING is later
        // sent as the payload's citycode.
        pair = (KeyValuePair) selectCitySpinner.getSelectedItem();
        editor.putString("WARNING", pair.getKey());	// 警報
        editor.putString("WEATHER", pair.getKey());	// 天気

        // 定時レポ関連
        editor.putBoolean("PUSH_TEIJI", mCheckBox_teiji_push.isChecked());
        editor.putBoolean("TEIJI_SUN", mCheckBox_teiji_sun.isChecked());
        editor.putBoolean("TEIJI_MON", mCheckBox_teiji_mon.isChecked());
        editor.putBoolean("TEIJI_TUE", mCheckBox_teiji_tue.isChecked());
        editor.putBoolean("TEIJI_WED", mCheckBox_teiji_wed.isChecked());
        editor.putBoolean("TEIJI_THU", mCheckBox_teiji_thu.isChecked());
        editor.putBoolean("TEIJI_FRI", mCheckBox_teiji_fri.isChecked());
        editor.putBoolean("TEIJI_SAT", mCheckBox_teiji_sat.isChecked());
        // The selected key is "0", "1" or "2", so it parses to the same int as the spinner
        // position.
        editor.putInt("TEIJI_TIME", Integer.valueOf(((KeyValuePair)mSpinner_teiji_time.getSelectedItem()).getKey()));

        editor.putString("FULL_NAME", nameText.getText().toString());
        editor.putString("CONTRIBUTION_NAME", contributionNameText.getText().toString());
        editor.putString("MAIL_ADDRESS", mailText.getText().toString());
        editor.putString("TEL_NUMBER", telText.getText().toString());

        editor.putString("ZIP_CODE", zipcodeText.getText().toString());
        KeyValuePair addrPrefPair = (KeyValuePair) selectAddrPrefSpinner.getSelectedItem();
        String addrPrefCode = addrPrefPair.getKey();
        // An empty prefecture key stores empty code and name together, so the two values stay
        // consistent.
        if (StringUtils.isEmptyTrm(addrPrefCode)) {
            editor.putString("PREF_CODE","");
            editor.putString("PREF_NAME","");
        } else {
            editor.putString("PREF_CODE", addrPrefCode);
            editor.putString("PREF_NAME", addrPrefPair.getValue());
        }
        KeyValuePair addrCityPair = (KeyValuePair) selectAddrCitySpinner.getSelectedItem();
        String addrCityCode = addrCityPair.getKey();
        // The placeholder, or a prefecture without a city spinner, stores an empty CITY_CODE and
        // takes CITY_NAME from the free-text field.
        if (StringUtils.isEmptyTrm(addrCityCode)) {
            editor.putString("CITY_CODE","");
            editor.putString("CITY_NAME", cityText.getText().toString());

        } else {
            editor.putString("CITY_CODE", addrCityCode);
            editor.putString("CITY_NAME", addrCityPair.getValue());
        }
        editor.putString("TOWN", townText.getText().toString());
        editor.putString("ROOM", roomText.getText().toString());

        editor.putString("SEX", ((KeyValuePair) selectSexSpinner.getSelectedItem()).getKey());

        // Builds yyyyMMdd from the picker. The month is zero-based, so 1990, month 2 and day 5
        // give "19900305".
        DatePicker datePicker = birthDateDialog.getDatePicker();
        String birthDate = "";
        birthDate += String.valueOf(datePicker.getYear());
        birthDate += String.format("%1$02d", datePicker.getMonth() + 1);
        birthDate += String.format("%1$02d", datePicker.getDayOfMonth());
        String constellation = ((KeyValuePair) selectConstellationSpinner.getSelectedItem()).getKey();
        if (StringUtils.isEmptyTrm(constellation)) {
            editor.putString("CONSTELLATION_CODE","");
        } else {
            int constellationInt = Integer.parseInt(constellation);
            // Locale.US keeps the zero-padded code in ASCII digits whatever the device locale.
            constellation = String.format(Locale.US, "%1$02d", constellationInt);
            editor.putString("CONSTELLATION_CODE",constellation);
        }
        editor.putString("BIRTHDATE",birthDate);
        editor.putBoolean("FIRST_SETTING", false);
        editor.putInt("OPENED_APP_VERSION", AppVersion.getVersionCode(getApplication()));
        // commit writes synchronously, so the reads below and MainActivity see the saved values.
        editor.commit();

        // プッシュトークンがあれば設定内容をサーバーへ送信
        String pushToken = pref.getString("PUSH_TOKEN", "");
        if(pushToken.equals("") == false) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Values are read back from preferences. The torishimari, news, program and notice
                // flags are not set on this screen and default to true when absent.
                jsonObject.put("token", pushToken);
                jsonObject.put("status", pref.getString("PUSH_STATUS", "1"));
                jsonObject.put("citycode", pref.getString("WARNING", ""));
                jsonObject.put("asaichi_push", pref.getBoolean("PUSH_TEIJI", true));
                jsonObject.put("asaichi_sun", pref.getBoolean("TEIJI_SUN", true));
                jsonObject.put("asaichi_mon", pref.getBoolean("TEIJI_MON", true));
                jsonObject.put("asaichi_tue", pref.getBoolean("TEIJI_TUE", true));
                jsonObject.put("asaichi_wed", pref.getBoolean("TEIJI_WED", true));
                jsonObject.put("asaichi_thu", pref.getBoolean("TEIJI_THU", true));
                jsonObject.put("asaichi_fri", pref.getBoolean("TEIJI_FRI", true));
                jsonObject.put("asaichi_sat", pref.getBoolean("TEIJI_SAT", true));
                jsonObject.put("asaichi_time", pref.getInt("TEIJI_TIME", 0));
                jsonObject.put("torishimari_push", pref.getBoolean("PUSH_TORISHIMARI", true));
                jsonObject.put("news_push", pref.getBoolean("PUSH_NEWS", true));
                jsonObject.put("program_push", pref.getBoolean("PUSH_PROGRAM", true));
                jsonObject.put("notice_push", pref.getBoolean("PUSH_NOTICE", true));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            uploadTokenData(jsonObject);
        }
    }

    private void uploadTokenData(JSONObject settingsJson) {
        // The user id and key are read on the UI thread and captured as finals for the background
        // task. They default to empty strings when missing.
        final SharedPreferences pref = SpAppPref.getPref(this);
        final String user_id = pref.getString("rnb_id", "");
        final String user_key = pref.getString("rnb_key", "");
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("user_id", user_id);
                paramMap.put("user_key", user_key);
                // The settings JSON is passed as the task parameter and sent as the form field
                // "data" alongside the user id and key.
                paramMap.put("data", params[0]);
                String resultJson = null;
                // プッシュトークンの登録
                HttpManager httpManager = new HttpManager();
                try {
                    // The POST result is only logged on IOException. onPostExecute does nothing,
                    // so the screen does not wait for it and can finish while the post is still
                    // running.
                    resultJson = httpManager.doPost("https://api.broadcaster.example/api/interface/user/reg_android_token.php", paramMap, "UTF-8");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return resultJson;
            }

            @Override
            protected void onPostExecute(String resultJson) {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, settingsJson.toString());
    }

    // キー押下の取得
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the confirmation dialog and returns true to consume the key. Any other key
        // returns false without calling super.
        switch (keyCode) {
            // BACKキー
            case KeyEvent.KEYCODE_BACK:
                if (dispHomeDialog == null) {
                    return super.onKeyDown(keyCode, event);
                } else {
                    dispHomeDialog.show();
                }
                return true;
            default:
                return false;
        }
    }

    // MENUキーの取得
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // MENU presses are consumed on ACTION_DOWN; all other events go to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // MENUキー
                case KeyEvent.KEYCODE_MENU:
                    return true;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }
}
