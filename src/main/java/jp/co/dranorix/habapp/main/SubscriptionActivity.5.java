package jp.co.dranorix.habapp.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.dranorix.habapp.adapter.KeyValuePair;
import jp.co.dranorix.habapp.adapter.PairAdapter;
import jp.co.dranorix.habapp.bean.SubscriptionInfoData;
import jp.co.dranorix.habapp.bean.SubscriptionPresentData;
import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.JSONUtils;
import jp.co.dranorix.habapp.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionActivity extends RnbBaseActivity {

    LinearLayout furiganaLayout;
    LinearLayout nicnameLayout;
    private FirebaseAnalytics mFirebaseAnalytics;
    Spinner selectBloodSp;
    Spinner selectCitySp;
    Spinner selectPrefSp;
    /**
     * Each element is {prefcode, prefname} in server order. It is set on the UI thread once the
     * prefecture request succeeds.
     */
    private ArrayList<String[]> mPrefList;
    /**
     * Must be registered before pickFilenameFromGalleryPhoto runs on Q and later.
     */
    ActivityResultLauncher<String> mGetPhotoContent;

    private void pickFilenameFromGalleryPhoto() {
        // ギャラリー起動
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mGetPhotoContent.launch("image/*");
        } else {
            Intent intent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            );
            intent.setType("image/*");
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Fetches the prefecture list, then chains to loadCityData. Any failure shows the server error
     * dialog and stops the chain.
     */
    private void loadPrefData(final Bundle savedInstanceState) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager hm = new HttpManager();
                String ret = null;

                try {
                    ret = hm.doGet("https://api.station.example/api/interface/get_pref_list.php");
                } catch (IOException e) {
                    Log.e("SubscriptionActivity", e.getMessage(), e);
                }

                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                // A null body means the request threw IOException. The error dialog is the only
                // feedback.
                if (result == null) {
                    showServerErrorDialog();
                } else {
                    try {
                        JSONArray dataArray = new JSONArray(result);

                        ArrayList<String[]> prefList = new ArrayList<String[]>();

                        JSONObject dataObject = null;
                        String prefCode = null;
                        String prefName = null;
                        int cnt = dataArray.length();
                        for (int i=0; i<cnt; i++) {
                            dataObject = (JSONObject)dataArray.get(i);
                            prefCode = JSONUtils.optString(
                                dataObject, "prefcode", ""
                            );

                            // Entries without a prefcode are dropped. A missing prefname becomes
                            // "".
                            if (!prefCode.equals("")) {
                                prefName = JSONUtils.optString(dataObject, "prefname", "");
                                prefList.add(new String[] {prefCode, prefName});
                            }
                        }
                        mPrefList = prefList;
                        // Cities load only after the prefecture list is stored, because
                        // createAreaSpinner, reached from loadCityData, reads mPrefList.
                        loadCityData(savedInstanceState);
                    } catch (JSONException e) {
                        showServerErrorDialog();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Groups the cities by prefecture into the app model, then builds the area spinners.
     */
    private void loadCityData(final Bundle savedInstanceState) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager hm = new HttpManager();
                String ret = null;

                try {
                    ret = hm.doGet("https://api.station.example/api/interface/get_city_list.php");
                } catch (IOException e) {
                    Log.e("SubscriptionActivity", e.getMessage(), e);
                }

                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    showServerErrorDialog();
                } else {
                    try {
                        JSONArray dataArray = new JSONArray(result);

                        ArrayList<String[]> cityList;
                        JSONObject dataObject = null;
                        String cityCode = null;
                        String cityName = null;
                        int cnt = dataArray.length();

                        // AppModelデータ化
                        for (String key : AppModel.MAIN_PREF_CODE_INFO.keySet()) {
                            cityList = new ArrayList<String[]>();

                            for (int i=0; i<cnt; i++) {
                                dataObject = (JSONObject)dataArray.get(i);
                                cityCode = JSONUtils.optString(dataObject, "citycode", "");
                                if (!cityCode.equals("")) {
                                    cityName = JSONUtils.optString(dataObject, "cityname", "");
                                    // A city is filed under a prefecture by the first two
                                    // characters of its code, e.g. "05123" goes to key "05". Each
                                    // non-empty citycode must therefore have at least two
                                    // characters.
                                    if (key.equals(cityCode.substring(0, 2))) {
                                        cityList.add(new String[]{cityCode, cityName});
                                    }
                                }

                            }

                            ((CustomApplication)getApplicationContext()).getModel()
                                    .setCityList(key, cityList);
                        }

                        // The city lists are already saved to the model even when the prefecture
                        // list is empty. Only the spinners are skipped.
                        if (mPrefList == null || mPrefList.size() == 0) {
                            showServerErrorDialog();
                            return;
                        }

                        createAreaSpinner(savedInstanceState);
                    } catch (JSONException e) {
                        showServerErrorDialog();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The prefecture choice comes from saved state first, then the stored PREF_CODE, then position
     * 16. The city choice follows whichever prefecture is chosen.
     */
    private void createAreaSpinner(Bundle savedInstanceState) {
        selectPrefSp = (Spinner)findViewById(R.id.subscriptionPrefSp);
        selectCitySp = (Spinner)findViewById(R.id.subscriptionCitySp);

        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);

        // 都道府県データ作成
        if (mPrefList.size() == 0) {
            return;
        }
        String defaultPrefCode = SpAppPref.getPref(SubscriptionActivity.this).getString("PREF_CODE", "");
        for (int i=0; i<mPrefList.size(); i++) {
            adapter.add(new KeyValuePair(mPrefList.get(i)[0], mPrefList.get(i)[1]));
        }
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        selectPrefSp.setAdapter(adapter);

        if (savedInstanceState != null) {
            selectPrefSp.setSelection(savedInstanceState.getInt("SUBSCRIPTION_PREF_CODE"));
        } else {
            if (StringUtils.isEmptyTrm(defaultPrefCode)) {
                // With no saved code the prefecture spinner starts at position 16. The city setup
                // below uses the same position.
                selectPrefSp.setSelection(16);
            } else {
                // Turns the saved prefecture code into a spinner position, e.g. "05" becomes 4.
                // This holds only while mPrefList is ordered by code starting at 1. A non-numeric
                // code throws NumberFormatException.
                int index = Integer.parseInt(defaultPrefCode) - 1;
                selectPrefSp.setSelection(index);
            }
        }

        selectPrefSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (cityAdapterMap.containsKey(position)) {
                    // Clears typed text so a value entered for another prefecture does not linger.
                    cityText.setVisibility(View.GONE);
                    cityText.setText("");
                    // Swap adapters only when the prefecture really changed. setSpinner resets the
                    // city to position 0, and this listener can fire after the restore below, so
                    // an unconditional swap would wipe the restored city.
                    if (!selectCitySp.getAdapter().equals((cityAdapterMap.get(position)))) {
                        setSpinner(selectCitySp, cityAdapterMap.get(position));
                    }
                    findViewById(R.id.ssCitySpParent).setVisibility(View.VISIBLE);
                }else {
                    // A prefecture without a city adapter falls back to the free-text field, with
                    // the spinner reset to its placeholder.
                    findViewById(R.id.ssCitySpParent).setVisibility(View.GONE);
                    selectCitySp.setSelection(0);
                    cityText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        String cityCode = SpAppPref.getPref(SubscriptionActivity.this).getString("CITY_CODE", "");
        KeyValuePair savePair = null;
        for (Map.Entry<String, Integer> prefInfo : AppModel.MAIN_PREF_CODE_INFO.entrySet()) {
            PairAdapter cityAdapter = new PairAdapter(this, R.layout.rnb_spinner);
            // Position 0 of each city adapter is this placeholder, so the first city sits at
            // position 1 and setSpinner's reset lands on the placeholder.
            KeyValuePair blank = new KeyValuePair("", "市町村");
            cityAdapter.add(blank);
            ArrayList<String[]> cityInfo = ((CustomApplication) getApplicationContext())
                    .getModel().getCityList(prefInfo.getKey());
            if (cityInfo != null) {
                for (int i=0; i<cityInfo.size(); i++) {
                    String[] city = cityInfo.get(i);
                    KeyValuePair pair = new KeyValuePair(city[0], city[1]);
                    cityAdapter.add(pair);
                    // Codes are matched across every prefecture. savePair ends as the last match,
                    // or stays null if the saved CITY_CODE is absent.
                    if (pair.getKey().equals(cityCode)) {
                        savePair = pair;
                    }
                }
            }

            cityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
            // Keyed by the Integer value from MAIN_PREF_CODE_INFO, not by the prefecture code. The
            // listener above and the restore below compare that value with prefecture spinner
            // positions.
            cityAdapterMap.put(prefInfo.getValue(), cityAdapter);
        }

        // Without any adapter the city spinner gets no adapter and no listener.
        if (cityAdapterMap.size() == 0) {
            return;
        }

        // 初期表示の都道府県設定
        setSpinner(selectCitySp, cityAdapterMap.get(16));
        // スピナーの動作定義
        selectCitySp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (savedInstanceState != null) {
            // Both saved values are spinner positions, not codes, despite the key names. A missing
            // key reads as 0.
            int pref = savedInstanceState.getInt("SUBSCRIPTION_PREF_CODE");
            int city = savedInstanceState.getInt("SUBSCRIPTION_CITY_CODE");
            if (cityAdapterMap.containsKey(pref)) {
                PairAdapter cityAdapter = cityAdapterMap.get(pref);
                setSpinner(selectCitySp, cityAdapter);
                selectCitySp.setSelection(city);
            }
        } else if (!StringUtils.isEmptyTrm(defaultPrefCode)) {
            int index = Integer.parseInt(defaultPrefCode) - 1;
            // The saved city is restored only for a prefecture that has an adapter. savePair
            // locates it within that adapter.
            if (cityAdapterMap.containsKey(index)) {
                PairAdapter cityAdapter = cityAdapterMap.get(index);
                setSpinner(selectCitySp, cityAdapter);
                int idx = cityAdapter.getPosition(savePair);
                selectCitySp.setSelection(idx);
            }
        }else {
            selectPrefSp.setSelection(16);
        }
    }
    /** スピナー設定 */
    private void setSpinner(Spinner selectSp, PairAdapter adapter) {
        selectSp.setAdapter(adapter);
        // Always resets to position 0, the blank or placeholder entry.
        selectSp.setSelection(0);
    }

    LinearLayout bloodLayout;
    /** 血液型リスト 項目 */
    final String[] BLOOD_LIST;
    /** 血液型リスト ID */
    final String[] BLOOD_LIST_KEY;
    /** 血液型スピナー定義 */
    private void createBloodSp() {
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);
        KeyValuePair blank = new KeyValuePair("", "");
        adapter.add(blank);
        // BLOOD_LIST_KEY must be at least as long as BLOOD_LIST. Entry i lands at position i + 1,
        // after the blank.
        for (int i=0; i<BLOOD_LIST.length; i++) {
            adapter.add(new KeyValuePair(BLOOD_LIST_KEY[i], BLOOD_LIST[i]));
        }
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        selectBloodSp = (Spinner) findViewById(R.id.subscriptionBloodSp);
        selectBloodSp.setAdapter(adapter);
        selectBloodSp.setSelection(0);
        // スピナーの動作定義
        selectBloodSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    Spinner selectSexSp;
    LinearLayout sexLayout;
    /** 性別リスト 項目 */
    final String[] SEX_LIST;
    /** 性別リスト ID */
    final String[] SEX_LIST_KEY;
    /** 性別スピナー定義 */
    private void createSexSp() {
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);
        KeyValuePair blank = new KeyValuePair("", "");
        adapter.add(blank);
        // SEX_LIST_KEY must be at least as long as SEX_LIST. Entry i lands at position i + 1,
        // after the blank.
        for (int i=0; i<SEX_LIST.length; i++) {
            adapter.add(new KeyValuePair(SEX_LIST_KEY[i], SEX_LIST[i]));
        }
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        selectSexSp =(Spinner) findViewById(R.id.subscriptionSexSp);
        selectSexSp.setAdapter(adapter);

        String prefSex = SpAppPref.getPref(this).getString("SEX", "");

        if (!StringUtils.isEmptyTrm(prefSex)) {
            // The saved SEX value is used directly as a position. Since position 0 is blank, a
            // stored "1" selects SEX_LIST[0]. A non-numeric value throws NumberFormatException.
            selectSexSp.setSelection(Integer.parseInt(prefSex));
        } else {
            selectSexSp.setSelection(0);
        }

        // スピナーの動作定義
        selectSexSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    LinearLayout ageLayout;
    Spinner selectAgeSp;
    /** 年齢スピナー定義 */
    private void createAgeSpinner() {
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);
        KeyValuePair blank = new KeyValuePair("", "");
        adapter.add(blank);
        // Positions 1 to 126 hold ages 0 to 125.
        for (int i=0; i<126; i++) {
            String age = String.valueOf(i);
            adapter.add(new KeyValuePair(age, age + "歳"));
        }
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);

        selectAgeSp =(Spinner) findViewById(R.id.subscriptionAgeSp);
        selectAgeSp.setAdapter(adapter);

        String birthdate = SpAppPref.getPref(this).getString("BIRTHDATE", "");

        if (!StringUtils.isEmptyTrm(birthdate)) {
            // Today is taken in the device's default time zone.
            SimpleDateFormat createDate = new SimpleDateFormat("yyyyMMdd");

            int nowDate = Integer.parseInt(createDate.format(new Date()));
            // Subtracting yyyyMMdd values and dividing by 10000 gives completed years. A
            // difference of 239999 gives 23, and 240000, reached on the birthday, gives 24.
            // BIRTHDATE must be an eight-digit yyyyMMdd number.
            int age = (nowDate - Integer.parseInt(birthdate)) / 10000;
            // +1 skips the blank entry at position 0. Only ages 0 to 125 have an entry.
            selectAgeSp.setSelection(age + 1);
        } else {
            selectAgeSp.setSelection(0);
        }

        // スピナーの動作定義
        selectAgeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    AlertDialog.Builder dispHomeDialog;

    /**
     * OK logs the step being left and closes the screen. Cancel only dismisses.
     */
    private void createHomeAlertDialog() {
        dispHomeDialog = new AlertDialog.Builder(this);
        dispHomeDialog.setTitle(R.string.subscription_alert_title_backhome);
        dispHomeDialog.setMessage(R.string.backhome_alert_msg_subscription);
        dispHomeDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //OKがタップされたときの処理を記入
                if (subscriptionContributionLayout.getVisibility() == View.VISIBLE) {
                    Bundle analyticsData = new Bundle();

                    mFirebaseAnalytics.logEvent(
                            "hab_prize_input_prev", analyticsData);
                } else if (subscriptionConfirmLayout.getVisibility() == View.VISIBLE) {
                    Bundle analyticsData = new Bundle();

                    mFirebaseAnalytics.logEvent(
                            "hab_prize_confirm_prev", analyticsData);

                }
                finish();
            }

        });
        dispHomeDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //キャンセルボタンがタップされたときの処理を記入（今回はなし）
            }

        });


        dispHomeDialog.create();
    }

    LinearLayout presentLayout;
    Spinner selectPresentSp;
    private void createPresentSpinner() {
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);
        KeyValuePair blank = new KeyValuePair("", "");
        adapter.add(blank);
        // selectData must be set before this runs. Presents follow the blank entry at position 0.
        List<SubscriptionPresentData> presentList = selectData.getPresent();
        for (int i=0; i<presentList.size(); i++) {
            adapter.add(new KeyValuePair(presentList.get(i).getPresentNo(), presentList.get(i).getPresentName()));
        }
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        selectPresentSp = (Spinner) findViewById(R.id.subscriptionPresentSp);
        selectPresentSp.setAdapter(adapter);
        selectPresentSp.setSelection(0);
        // スピナーの動作定義
        selectPresentSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    LinearLayout photoLayoutParent;
    private void loadThumbImage(String fileName) {
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... Url) {
                try {
                    URL aryURI = new URL("https://api.station.example/api/uploads/prize/" + fileName);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    InputStream is = (InputStream) aryURI.getContent();
                    Bitmap bm = BitmapFactory.decodeStream(is, null, options);
                    is.close();

                    return bm;

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // On any failure the thumbnail block stays hidden, and errors are only printed.
                if (bitmap != null) {
                    LinearLayout cmsThumbLayout = (LinearLayout) findViewById(R.id.prize_cms_thumb_layout);
                    ImageView thumb = (ImageView)  findViewById(R.id.prize_cms_thumb);
                    thumb.setImageBitmap(bitmap);
                    cmsThumbLayout.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    SubscriptionInfoData selectData;// 選択項目
    LinearLayout keywordLayout;
    EditText cityText;
    LinearLayout subscriptionConfirmLayout;
    LinearLayout subscriptionContributionLayout;
    boolean isMailDisp;
    boolean isTelDisp;

    private void setVisible() {
        String desc = selectData.getViewtext();
        String url = selectData.getLink_url();

        // getViewtext and getLink_url must not return null, since equals is called on them
        // directly.
        if (!desc.equals("") || !url.equals("")) {
            if (!desc.equals("")) {
                TextView descriptionText = (TextView)findViewById(R.id.ssDescriptionText);
                descriptionText.setText(desc);
                descriptionText.setVisibility(View.VISIBLE);
            }

            if (!url.equals("")) {
                String label = selectData.getLink_label();
                StringBuilder linkBuilder= new StringBuilder();
                linkBuilder.append("<a href=\"");
                linkBuilder.append(url);
                linkBuilder.append("\">");
                // The label is inserted as HTML, so markup in it is rendered. The url is escaped
                // only when it stands in as the visible text.
                if(label.equals("")) {
                    linkBuilder.append(Html.escapeHtml(url));
                }else{
                    linkBuilder.append(label);
                }
                linkBuilder.append("</a>");
                Spanned spanned ;
                // FROM_HTML_MODE_LEGACY reproduces the behaviour of the single-argument fromHtml
                // used on older releases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    spanned = Html.fromHtml(linkBuilder.toString(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    spanned = Html.fromHtml(linkBuilder.toString());
                }
                TextView linkLink = (TextView)findViewById(R.id.subscriptionLink);
                linkLink.setText(spanned);
                // Without LinkMovementMethod the link is shown but taps do nothing.
                linkLink.setMovementMethod(LinkMovementMethod.getInstance());
                linkLink.setVisibility(View.VISIBLE);
            }

            // The description block appears when either the text or the link is present.
            findViewById(R.id.subscriptionDescriptionLayout).setVisibility(View.VISIBLE);
        }

        String top_img_url = selectData.getTop_img();
        if(!"".equals(top_img_url)){
            loadThumbImage(top_img_url);
        }

        // Address and name are only hidden here. With "1" they keep the visibility they already
        // have, unlike the sections below, which are set both ways.
        if (!"1".equals(selectData.getUse_address())) {
            isAddressDisp = false;
            findViewById(R.id.subscriptionAddress).setVisibility(View.GONE);
        } else {
            isAddressDisp = true;
        }

        if (!"1".equals(selectData.getUse_name())) {
            isNameDisp = false;
            findViewById(R.id.subscriptionName).setVisibility(View.GONE);
        }else{
            isNameDisp = true;
        }

        if("1".equals(selectData.getUse_free_text())){
            TextView freeText = (TextView)findViewById(R.id.subscription_free_text);
            freeText.setVisibility(View.VISIBLE);
            freeText.setText(selectData.getFree_text());
        }

        // Each section is shown only for "1". Any other value, including null, hides it, and the
        // matching isXxxDisp flag mirrors that choice.
        if("1".equals(selectData.getUse_pic())){
            isPhotoDisp = true;
            photoLayoutParent.setVisibility(View.VISIBLE);
        }else{
            isPhotoDisp = false;
            photoLayoutParent.setVisibility(View.GONE);
        }

        if("1".equals(selectData.getUse_keyword())){
            isKeywordDisp = true;
            keywordLayout.setVisibility(View.VISIBLE);
        }else{
            isKeywordDisp = false;
            keywordLayout.setVisibility(View.GONE);
        }

        if("1".equals(selectData.getUse_furigana())){
            isFuriganaDisp = true;
            furiganaLayout.setVisibility(View.VISIBLE);
        }else{
            isFuriganaDisp = false;
            furiganaLayout.setVisibility(View.GONE);
        }

        if("1".equals(selectData.getUse_nickname())){
            isNicnameDisp = true;
            nicnameLayout.setVisibility(View.VISIBLE);
        }else{
            isNicnameDisp = false;
            nicnameLayout.setVisibility(View.GONE);
        }

        if("1".equals(selectData.getUse_mailaddress())){
            isMailDisp = true;
            mailLayout.setVisibility(View.VISIBLE);
        }else{
            isMailDisp = false;
            mailLayout.setVisibility(View.GONE);
        }

        if("1".equals(selectData.getUse_tel())){
            isTelDisp = true;
            phoneLayout.setVisibility(View.VISIBLE);
        }else{
            isTelDisp = false;
            phoneLayout.setVisibility(View.GONE);
        }

        if("1".equals(selectData.getUse_age())){
            isAgeDisp = true;
            ageLayout.setVisibility(View.VISIBLE);
        }else{
            isAgeDisp = false;
            ageLayout.setVisibility(View.GONE);
        }

        if("1".equals(selectData.getUse_sex())){
            isSexDisp = true;
            sexLayout.setVisibility(View.VISIBLE);
        }else{
            isSexDisp = false;
            sexLayout.setVisibility(View.GONE);
        }

        if("1".equals(selectData.getUse_blood())){
            isBloodDisp = true;
            bloodLayout.setVisibility(View.VISIBLE);
        }else{
            isBloodDisp = false;
            bloodLayout.setVisibility(View.GONE);
        }

        if("1".equals(selectData.getUse_present())){
            isPresentDisp = true;
            presentLayout.setVisibility(View.VISIBLE);
        }else{
            isPresentDisp = false;
            presentLayout.setVisibility(View.GONE);
        }

        if("1".equals(selectData.getUse_impression())){
            isImpressionDisp = true;
            impressionLayout.setVisibility(View.VISIBLE);
        }else{
            isImpressionDisp = false;
            impressionLayout.setVisibility(View.GONE);
        }

    }

    LinearLayout mailLayout;
    LinearLayout phoneLayout;
    LinearLayout impressionLayout;

    boolean isImpressionDisp;
    boolean isPresentDisp;
    boolean isBloodDisp;
    boolean isSexDisp;
    boolean isAgeDisp;
    boolean isNameDisp;
    boolean isAddressDisp;
    boolean isKeywordDisp;
    boolean isFuriganaDisp;
    boolean isNicnameDisp;
    boolean isPhotoDisp;

    /**
     * Keyed by prefecture spinner position. Must be non-null before createAreaSpinner runs.
     */
    Map<Integer, PairAdapter> cityAdapterMap;

}
