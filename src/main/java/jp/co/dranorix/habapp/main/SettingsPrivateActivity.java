/*
 * Lets the user edit personal profile settings (name, posting name, address, mail, phone, sex,
 * birth date and constellation) kept in SharedPreferences through SpAppPref. onCreate wires the
 * inputs, then builds the address spinners from prefecture and city lists cached in the
 * application model, fetching whichever is missing over HTTP in background tasks: prefectures
 * first, then cities, then the spinners. The create*Spinner methods and readData fill the widgets
 * from saved values. The OK button checks the mail address and writes every field back in
 * setSettingData. Saved codes map to spinner positions by arithmetic, so list orders must match
 * their codes.
 */
package jp.co.dranorix.habapp.main;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.dranorix.habapp.adapter.KeyValuePair;
import jp.co.dranorix.habapp.adapter.PairAdapter;
import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.JSONUtils;
import jp.co.dranorix.habapp.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsPrivateActivity extends RnbBaseActivity {
    private final boolean DEBUG = false;
    final private String TAG = SettingsPrivateActivity.class.getSimpleName();

    EditText nameText;
    EditText contributionNameText;
    EditText zipcodeText;
    EditText townText;
    EditText roomText;
    EditText mailText;
    EditText telText;
    EditText birthDateText;
    EditText cityText;

    Spinner selectAddrPrefSpinner = null;
    Spinner selectAddrCitySpinner = null;
    Spinner selectSexSpinner = null;
    Spinner selectConstellationSpinner = null;

    DatePickerDialog birthDateDialog;

    /**
     * Maps a prefecture spinner position, taken from the values of AppModel.MAIN_PREF_CODE_INFO,
     * to that prefecture's city adapter. Each adapter starts with a 市町村 placeholder whose key is
     * empty, so position 0 in any city spinner means no city was chosen.
     */
    Map <Integer, PairAdapter> addrCityAdapterMap = new HashMap<>();

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The error text and its dialog builder are shared between the OK handler and
     * createInputErrAlertDialog, so the message must be set before the builder is made.
     */
    String inputErrMsg;
    AlertDialog.Builder inputErrDialog;

    /**
     * Prefecture rows as {prefcode, prefname}, taken from the application model or, after
     * loadPrefData, from the server response.
     */
    private ArrayList<String[]> mPrefList=new ArrayList<String[]>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        requestWindowFeature( Window.FEATURE_NO_TITLE ) ;
        setContentView(R.layout.activity_settings_private);

        // Without a network the screen stops here, before any listener or field is set up; the
        // error dialog's OK button then closes the activity.
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }

        ImageView back = (ImageView)findViewById(R.id.btnHeaderBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //入力フィールド設定
        nameText = (EditText)findViewById(R.id.settingNameEdit);
        contributionNameText = (EditText)findViewById(R.id.settingContributionNameEdit);
        zipcodeText = (EditText)findViewById(R.id.settingZipcodeEdit);
        cityText = (EditText)findViewById(R.id.settingAddrCityText);
        townText = (EditText)findViewById(R.id.settingAddrTownEdit);
        roomText = (EditText)findViewById(R.id.settingAddrRoomEdit);
        mailText = (EditText)findViewById(R.id.settingMailEdit);
        telText = (EditText)findViewById(R.id.settingTelEdit);

        birthDateText = (EditText)findViewById(R.id.birthDateEdit);

        //現在年月日
        final Calendar now = Calendar.getInstance();
        // BIRTHDATE is saved as eight digits, yyyyMMdd, by setSettingData. For "19850307" the
        // substrings give year 1985, month index 2 (Calendar months start at 0) and day 7, shown
        // as 1985年3月7日. With no saved value, both the text and the dialog start at today's date.
        String strBirthDate = SpAppPref.getPref(this).getString("BIRTHDATE", "");
        int iBirthYear = now.get(Calendar.YEAR);
        int iBirthMonth = now.get(Calendar.MONTH);
        int iBirthDay = now.get(Calendar.DAY_OF_MONTH);
        if (!StringUtils.isEmptyTrm(strBirthDate) && strBirthDate.length() > 4) {
            iBirthYear = Integer.parseInt(strBirthDate.substring(0, 4));
            iBirthMonth = Integer.parseInt(strBirthDate.substring(4, 6)) - 1;
            iBirthDay = Integer.parseInt(strBirthDate.substring(6, 8));
        }

        //生年月日表示用EditTextへ表示
        birthDateText.setText(iBirthYear + "年" + (iBirthMonth + 1) + "月" + iBirthDay + "日");

        //生年月日用DatePickerDialog
        birthDateDialog = new DatePickerDialog(this,
                android.R.style.Theme_Holo_Light,
                new DatePickerDialog.OnDateSetListener(){
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        //生年月日表示EditTextに表示
                        birthDateText.setText(year + "年" + (monthOfYear + 1) + "月" + dayOfMonth +"日");
                    }
                }
                ,iBirthYear, iBirthMonth, iBirthDay);

        //生年月日を表常用EditTextにクリックイベントを設置
        birthDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //生年月日ダイアログを表示
                birthDateDialog.show();
            }
        });

        //OKクリックリスナー設定
        findViewById(R.id.settingPrivateOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the lists have loaded and built the address spinners, the tap is ignored.
                if (selectAddrCitySpinner == null) return;
                //Mailのフォーマットチェック
                StringBuilder errMsg = new StringBuilder();

                // The format check runs only when the field is not blank, so an empty mail address
                // is accepted and saved as empty.
                if (!StringUtils.isEmptyTrm(mailText.getText().toString()) &&
                        StringUtils.isInvalidMailAddress(mailText.getText().toString())) {
                    inputErrMsg = errMsg.append(getString(R.string.mail_error)).toString();
                    //入力エラー通知
                    createInputErrAlertDialog();
                    inputErrDialog.show();
                }
                else {
                    //入力エラー無し
                    //入力項目の保存処理
                    setSettingData();
                    // Saving happens before this confirmation appears; its OK button does nothing
                    // further, and the screen stays open for more edits.
                    showCompleteDialog();
                }
            }
        });


        //性別選択肢
        createSexSpinner();

        //都道府県リスト表示
        mPrefList = ((CustomApplication)getApplicationContext()).getModel().getPrefList();
        // Both lists are cached in the application model, so a later visit builds the spinners
        // without any request. A missing prefecture list triggers loadPrefData, which chains into
        // loadCityData.
        if (mPrefList != null && mPrefList.size() != 0) {
            //既に都道府県リストを取得している時
            if (((CustomApplication)getApplicationContext()).getModel().existsCityList())
                //既に市区町村・村リストを取得している時
                createAddrAreaSpinner();
            else
                //市区町村・村リストを取得
                loadCityData();
        } else
            //都道府県リストを取得
            loadPrefData();

        //星座
        createConstellationList();

        //データの復元
        readData();

    }

    /**
     * 設定が完了したことAlertDialog
     */
    private void showCompleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
     * ネットワークエラーダイアログ表示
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
     * Fetches the prefecture list on the thread pool and parses it on the UI thread in
     * onPostExecute. On success the list goes into mPrefList and the city list is fetched next. A
     * JSON parse failure ends in the network error dialog, which closes the screen.
     */
    private void loadPrefData() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager hm = new HttpManager();
                String response = null;
                try {
                    response = hm.doGet("https://app-server.example/api/interface/get_pref_list.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                // A list arriving after the screen was left is dropped.
                if (isFinishing() || isDestroyed()) return;
                // A null response means the request threw an IOException, which doInBackground
                // only logs.
                if (response == null) {
                    showServerErrorDialog();
                } else {
                    try {
                        JSONArray jarray = new JSONArray(response);
                        ArrayList<String[]> pAry = new ArrayList<String[]>();
                        for (int i = 0, size = jarray.length(); i < size; i++) {
                            JSONObject objJson = (JSONObject) jarray.get(i);

                            //データ取得
                            String prefcode = JSONUtils.optString(objJson, "prefcode", "");
                            // Rows lacking a prefcode are skipped; a row with a missing prefname
                            // is kept with an empty name.
                            if (prefcode.equals("")) continue;
                            String prefname = JSONUtils.optString(objJson, "prefname", "");

                            pAry.add(new String[]{prefcode, prefname});
                        }
                        // Here the list is kept only in this field, and loadCityData checks it
                        // before building the spinners.
                        mPrefList = pAry;
                        loadCityData();
                        return;
                    } catch (JSONException e) {
                    }

                    //エラー
                    showServerErrorDialog();
                }
            }

        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Fetches every city in one response, splits the cities per prefecture into the application
     * model, then builds the address spinners on the UI thread.
     */
    private void loadCityData() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager hm = new HttpManager();
                String response = null;
                try {
                    response = hm.doGet("https://app-server.example/api/interface/get_city_list.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (isFinishing() || isDestroyed()) return;
                if (response == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray jarray = new JSONArray(response);
                    int size = jarray.length();

                    // 都道府県ごとに市区町村リストを作成
                    for (String key : AppModel.MAIN_PREF_CODE_INFO.keySet()) {
                        ArrayList<String[]> cityList = new ArrayList<>();
                        for (int i = 0; i < size; i++) {
                            JSONObject objJson = (JSONObject) jarray.get(i);

                            //データ取得
                            String citycode = JSONUtils.optString(objJson, "citycode", "");
                            if (citycode.equals("")) continue;
                            String cityname = JSONUtils.optString(objJson, "cityname", "");
                            if (key.equals(citycode.substring(0, 2))) {
                                cityList.add(new String[]{citycode, cityname});
                            }
                        }
                        ((CustomApplication) getApplicationContext()).getModel().setCityList(key, cityList);
                    }
                } catch (JSONException e) {
                    //エラー
                    showServerErrorDialog();
                    return;
                }

                // This runs after the city lists are stored. A missing prefecture list therefore
                // still leaves the cities cached, but it shows the error dialog instead of the
                // spinners.
                if (mPrefList == null || mPrefList.size() == 0) {
                    //エラー
                    showServerErrorDialog();
                    return;
                }
                createAddrAreaSpinner();
            }

        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the prefecture spinner from mPrefList and one city adapter per entry in
     * MAIN_PREF_CODE_INFO, then restores the saved PREF_CODE and CITY_CODE. A prefecture that has
     * a city adapter shows the city spinner; any other prefecture hides it and shows the free-text
     * city field instead.
     */
    private void createAddrAreaSpinner() {
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);

        for (int i = 0; i < mPrefList.size(); i++)
            adapter.add(new KeyValuePair(mPrefList.get(i)[0],mPrefList.get(i)[1]));

        final LinearLayout citySpParent = (LinearLayout)findViewById(R.id.settingAddrCitySpParent);
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        selectAddrPrefSpinner = (Spinner)findViewById(R.id.settingAddrPrefSp);
        selectAddrPrefSpinner.setAdapter(adapter);
        selectAddrPrefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (addrCityAdapterMap.containsKey(position)) {
                    // Clearing the free-text city means that a name typed under another prefecture
                    // is not saved once a listed city applies.
                    cityText.setVisibility(View.GONE);
                    cityText.setText("");
                    // Skips the reset when this prefecture's adapter is already attached, so the
                    // restored city is not wiped back to position 0 when this listener fires after
                    // setSelection(prefPos).
                    if (!selectAddrCitySpinner.getAdapter().equals(addrCityAdapterMap.get(position)))
                        setSpinner(selectAddrCitySpinner, addrCityAdapterMap.get(position));
                    citySpParent.setVisibility(View.VISIBLE);
                }
                else {
                    // Resetting the city spinner to its empty-key placeholder makes setSettingData
                    // take CITY_NAME from the free-text field.
                    citySpParent.setVisibility(View.GONE);
                    selectAddrCitySpinner.setSelection(0);
                    cityText.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        KeyValuePair selectedItem = null;
        String selectedCityCode = SpAppPref.getPref(this).getString("CITY_CODE","");

        //都道府県
        for (Map.Entry<String, Integer> e : AppModel.MAIN_PREF_CODE_INFO.entrySet()) {
            PairAdapter adp = new PairAdapter(this, R.layout.rnb_spinner);
            adp.add(new KeyValuePair("", "市町村"));
            ArrayList<String[]> cityList = ((CustomApplication)getApplicationContext()).getModel().getCityList(e.getKey());
            if (cityList != null) {
                for (int i = 0; i < cityList.size(); i++) {
                    String[] strArray = cityList.get(i);
                    KeyValuePair kvp = new KeyValuePair(strArray[0],strArray[1]);
                    adp.add(kvp);

                    // Searches every prefecture's cities for the saved CITY_CODE; the match is
                    // selected below, once its prefecture's adapter is set.
                    if (kvp.getKey().equals(selectedCityCode))
                        selectedItem = kvp;
                }
            }
            adp.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
            addrCityAdapterMap.put(e.getValue(), adp);
        }
        selectAddrCitySpinner = (Spinner)findViewById(R.id.settingAddrCitySp);
        // With no entries in MAIN_PREF_CODE_INFO there is no city adapter, so the saved prefecture
        // and city selections are not restored.
        if (addrCityAdapterMap.size() == 0)
            return;

        // MAIN_PREF_POS is the default both for the city adapter here and for the prefecture
        // selection below, so the two start out matched.
        setSpinner(selectAddrCitySpinner, addrCityAdapterMap.get(AppModel.MAIN_PREF_POS));
        selectAddrCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A saved prefecture code maps to a spinner position by subtracting one, so code 13
        // selects position 12; this requires mPrefList to be in code order starting at 1. The city
        // spinner is set before the prefecture, which the adapter check in the prefecture listener
        // depends on.
        String prefCode = SpAppPref.getPref(this).getString("PREF_CODE","");
        if (!StringUtils.isEmptyTrm(prefCode)) {
            int prefPos = Integer.parseInt(prefCode) - 1;
            if (addrCityAdapterMap.containsKey(prefPos)) {
                PairAdapter adp = addrCityAdapterMap.get(prefPos);
                setSpinner(selectAddrCitySpinner, adp);
                // selectedItem was searched across all prefectures; here its position is looked up
                // in the saved prefecture's adapter.
                int cityPos = adp.getPosition(selectedItem);
                selectAddrCitySpinner.setSelection(cityPos);
            }
            selectAddrPrefSpinner.setSelection(prefPos);
        } else selectAddrPrefSpinner.setSelection(AppModel.MAIN_PREF_POS);
    }

    /**
     * Attaching an adapter always resets the city to position 0, the 市町村 placeholder.
     */
    private void setSpinner(Spinner selectCitySpinner, PairAdapter cityAdapter) {
        selectCitySpinner.setAdapter(cityAdapter);
        selectCitySpinner.setSelection(0);
    }

    private void createSexSpinner() {
        // Index 0 is blank, and the keys "1" to "3" equal spinner positions. This lets a saved SEX
        // value be passed straight to setSelection below; for example, "2" selects 女性.
        String spinner_items[] = { "","男性","女性","その他"};

        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);
        adapter.add(new KeyValuePair("", ""));
        for (int i = 1; i < spinner_items.length; i++)
            adapter.add(new KeyValuePair(String.valueOf(i), spinner_items[i]));

        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);

        selectSexSpinner = (Spinner)findViewById(R.id.settingSexSp);
        selectSexSpinner.setAdapter(adapter);
        selectSexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With no saved SEX, the blank entry at position 0 stays selected, and setSettingData
        // saves it back as an empty key.
        String strSex = SpAppPref.getPref(this).getString("SEX", "");
        if (StringUtils.isEmptyTrm(strSex))
            selectSexSpinner.setSelection(0);
        else
            selectSexSpinner.setSelection(Integer.parseInt(strSex));
    }

    /**
     * 星座リストの作成
     */
    private void createConstellationList() {

        // Position 0 is the 星座 placeholder with an empty key, and entry i of
        // AppModel.CONSTELLATION gets key i+1, so each key equals its spinner position.
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner_blue);

        adapter.add(new KeyValuePair("", "星座"));
        for (int i = 0; i < AppModel.CONSTELLATION.length; i++)
            adapter.add(new KeyValuePair(String.valueOf(i+1), AppModel.CONSTELLATION[i]));

        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);

        selectConstellationSpinner = (Spinner)findViewById(R.id.settingConstellation);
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

    private void readData() {
        SharedPreferences pref = SpAppPref.getPref(this);
        nameText.setText(pref.getString("FULL_NAME", ""));
        contributionNameText.setText(pref.getString("CONTRIBUTION_NAME", ""));
        zipcodeText.setText(pref.getString("ZIP_CODE", ""));
        // For prefectures that have a city list, the prefecture spinner listener clears and hides
        // this field. The saved CITY_NAME therefore stays visible only for prefectures entered as
        // free text.
        cityText.setText(pref.getString("CITY_NAME", ""));
        townText.setText(pref.getString("TOWN", ""));
        roomText.setText(pref.getString("ROOM", ""));
        mailText.setText(pref.getString("MAIL_ADDRESS", ""));
        telText.setText(pref.getString("TEL_NUMBER", ""));

        // setSettingData pads the code to two digits, so 3 is stored as "03"; parsing gives back
        // 3, the spinner position of that constellation. This needs createConstellationList to
        // have run first, which onCreate does.
        String constellationCode = pref.getString("CONSTELLATION_CODE", "");

        if (!StringUtils.isEmptyTrm(constellationCode))
            selectConstellationSpinner.setSelection(Integer.parseInt(constellationCode));
    }

    /**
     * The dialog created here is discarded; the caller's show() on the builder creates and shows a
     * fresh one with the message set here.
     */
    private void createInputErrAlertDialog() {
        inputErrDialog = new AlertDialog.Builder(this);

        inputErrDialog.setMessage(inputErrMsg);
        inputErrDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        inputErrDialog.create();
    }

    /**
     * Writes every field through one editor and commits synchronously on the UI thread. Spinner
     * values are stored as their keys, with names stored alongside for address items. A selection
     * with an empty key stores empty codes.
     */
    private void setSettingData() {

        SharedPreferences.Editor editor = SpAppPref.getPref(this).edit();

        editor.putString("ZIP_CODE", zipcodeText.getText().toString());

        // The prefecture spinner must exist at this point. The OK handler's null check on the city
        // spinner covers this, since createAddrAreaSpinner sets both.
        KeyValuePair prefPair = (KeyValuePair)selectAddrPrefSpinner.getSelectedItem();
        String itemKey = prefPair.getKey();
        if (StringUtils.isEmptyTrm(itemKey)) {
            editor.putString("PREF_CODE", "");
            editor.putString("PREF_NAME", "");
        }
        else {
            editor.putString("PREF_CODE", itemKey);
            editor.putString("PREF_NAME", prefPair.getValue());
        }

        KeyValuePair cityPair = (KeyValuePair)selectAddrCitySpinner.getSelectedItem();
        itemKey = cityPair.getKey();
        // With the placeholder city selected, the free-text city name is stored with an empty
        // CITY_CODE.
        if (StringUtils.isEmptyTrm(itemKey)) {
            editor.putString("CITY_CODE", "");
            editor.putString("CITY_NAME", cityText.getText().toString());
        }
        else {
            editor.putString("CITY_CODE", itemKey);
            editor.putString("CITY_NAME", cityPair.getValue());
        }

        editor.putString("TOWN", townText.getText().toString());
        editor.putString("ROOM", roomText.getText().toString());

        editor.putString("FULL_NAME", nameText.getText().toString());
        editor.putString("CONTRIBUTION_NAME", contributionNameText.getText().toString());
        editor.putString("MAIL_ADDRESS", mailText.getText().toString());
        editor.putString("TEL_NUMBER", telText.getText().toString());
        editor.putString("SEX", ((KeyValuePair) selectSexSpinner.getSelectedItem()).getKey());

        // DatePicker months are zero-based, so March 7, 1985 gives 1985, "03" and "07", stored as
        // "19850307", the form that onCreate parses.
        DatePicker dp = birthDateDialog.getDatePicker();
        editor.putString("BIRTHDATE",
                String.valueOf(dp.getYear())
                        + String.format(Locale.US, "%1$02d", dp.getMonth()+1)
                        + String.format(Locale.US, "%1$02d", dp.getDayOfMonth()));

        String constellationCode = ((KeyValuePair)selectConstellationSpinner.getSelectedItem()).getKey();
        if (StringUtils.isEmptyTrm(constellationCode)) {
            editor.putString("CONSTELLATION_CODE", "");
        }
        else  {
            editor.putString("CONSTELLATION_CODE",
                    String.format(Locale.US, "%1$02d", Integer.parseInt(constellationCode)));
        }
        //初期設定終了フラグ
        editor.putBoolean("FIRST_SETTING", false);

        editor.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * MENUキーによるOptionMenuの表示を無効化する
     *
     * @param event キーイベント
     * @return 処理結果
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the MENU key's down event is consumed, which keeps the options menu from opening;
        // every other key and action goes to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MENU:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
