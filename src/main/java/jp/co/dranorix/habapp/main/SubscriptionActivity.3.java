package jp.co.dranorix.habapp.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import jp.co.dranorix.habapp.adapter.KeyValuePair;
import jp.co.dranorix.habapp.adapter.PairAdapter;
import jp.co.dranorix.habapp.bean.SubscriptionInfoData;
import jp.co.dranorix.habapp.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

// Input, confirmation and completion screens of a prize subscription.
public class SubscriptionActivity extends RnbBaseActivity {
    // インテントで受け取った応募情報
    SubscriptionInfoData selectData;
    
    // 入力エラー表示用のダイアログ
    AlertDialog.Builder subscriptionErrDialog;
    
    // ダイアログのエラーメッセージ用の変数
    String errMsg;
    
    // 応募入力画面／応募確認画面／応募完了画面
    LinearLayout subscriptionContributionLayout;
    LinearLayout subscriptionConfirmLayout;
    LinearLayout subscriptionEndLayout;
    ScrollView scrollView;
    
    // アンケート表示領域
    LinearLayout customSurveyImputBase;
    LinearLayout customSurveyConfirmBase;
    
    // 表示切替用レイアウト
    LinearLayout photoLayoutParent;
    LinearLayout photoLayout2;
    LinearLayout photoLayout3;
    LinearLayout keywordLayout;
    LinearLayout nicnameLayout;
    LinearLayout mailLayout;
    LinearLayout phoneLayout;
    LinearLayout ageLayout;
    LinearLayout sexLayout;
    LinearLayout bloodLayout;
    LinearLayout presentLayout;
    LinearLayout impressionLayout;
    LinearLayout descriptionLayout;
    LinearLayout furiganaLayout;
    
    TextView presentText;
    TextView presentConfirmText;
    String presentName;
    
    // 入力欄
    EditText mailText;
    EditText nameText;
    EditText furiganaText;
    EditText nicnameText;
    EditText zipcodeText;
    EditText cityText;
    EditText townText;
    EditText roomText;
    EditText keywordText;
    EditText impressionText;
    EditText phoneText;
    
    // 選択肢
    Spinner selectPrefSp;
    Spinner selectCitySp;
    Spinner selectAgeSp;
    Spinner selectBloodSp;
    Spinner selectSexSp;
    Spinner selectPresentSp;
    
    // 選択された都道府県・市区町村
    KeyValuePair prefPairSelect;
    KeyValuePair cityPairSelect;
    
    // 写真ボタンサムネイル
    ImageView photoImg;
    ImageView photoImg2;
    ImageView photoImg3;
    LinearLayout thumbLayout;
    
    // 写真のタイトル・説明
    EditText ssPhotoTitleText;
    EditText ssPhotoTitleText2;
    EditText ssPhotoTitleText3;
    EditText ssPhotoNoteText;
    EditText ssPhotoNoteText2;
    EditText ssPhotoNoteText3;
    
    // 入力値
    String mailData;
    String nameData;
    String zipData;
    String townData;
    String roomData;
    String cityData;
    
    // 表示/非表示切替用
    boolean isAddressDisp;
    boolean isNameDisp;
    boolean isKeywordDisp;
    boolean isImpressionDisp;
    boolean isFuriganaDisp;
    boolean isNicnameDisp;
    boolean isMailDisp;
    boolean isTelDisp;
    boolean isAgeDisp;
    boolean isSexDisp;
    boolean isBloodDisp;
    boolean isPresentDisp;
    boolean isPhotoDisp;
    
    // 必須/任意切替用
    boolean isAddresReq;
    boolean isNameReq;
    boolean isKeywordReq;
    boolean isImpressionReq;
    boolean isFuriganaReq;
    boolean isNicnameReq;
    boolean isMailReq;
    boolean isTelReq;
    boolean isAgeReq;
    boolean isSexReq;
    boolean isBloodReq;
    boolean isPresentReq;
    boolean isPhotoReq;
    
    boolean isFirstSetCity;
    boolean isErrr;
    
    // 都道府県リスト
    private ArrayList<String[]> mPrefList;
    
    // アダプタ
    PairAdapter categoryAdapter;
    PairAdapter keywordAdapter;
    PairAdapter dayAdapter;
    
    // 画面サイズ
    DisplayMetrics metrics;
    float mDensity;
    int windowWidth;
    int windowHeight;
    /**
     * Slot (1 to 3) of the last pressed photo button. It is saved and restored across recreation.
     */
    int selectedPhotoButtonNo;
    String photoFilePath;
    String photoFilePath2;
    String photoFilePath3;
    Uri photoFileUri;
    Uri photoFileUri2;
    Uri photoFileUri3;
    /**
     * Whether photo slots 2 and 3 were opened by the add buttons. They are saved and restored
     * across recreation.
     */
    private boolean isDispFileSelect2;
    private boolean isDispFileSelect3;
    
    // ダイアログ
    AlertDialog.Builder dispHomeDialog;
    
    // 広告関連
    private String mUseKoukoku;
    private String mKoukokuTiming;
    private String mIsAdmobKoukoku;
    /**
     * Once true, the in-house ad is skipped on later Next presses.
     */
    private boolean hasKoukokuFinished;
    private InterstitialAd mInterstitialAd;
    
    /**
     * True once the slot's survey JSON parsed. The matching mSurveyHash stays null for absent or
     * unparsable surveys.
     */
    private boolean mUseSurvey1;
    private boolean mUseSurvey2;
    private boolean mUseSurvey3;
    private boolean mUseSurvey4;
    private boolean mUseSurvey5;
    private boolean mUseSurvey6;
    private boolean mUseSurvey7;
    private boolean mUseSurvey8;
    private boolean mUseSurvey9;
    private boolean mUseSurvey10;
    
    private HashMap<String, Object> mSurveyHash1;
    private HashMap<String, Object> mSurveyHash2;
    private HashMap<String, Object> mSurveyHash3;
    private HashMap<String, Object> mSurveyHash4;
    private HashMap<String, Object> mSurveyHash5;
    private HashMap<String, Object> mSurveyHash6;
    private HashMap<String, Object> mSurveyHash7;
    private HashMap<String, Object> mSurveyHash8;
    private HashMap<String, Object> mSurveyHash9;
    private HashMap<String, Object> mSurveyHash10;
    
    private boolean use_pic;
    
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the photo selection and screen flags are read here, before any view exists. Field
        // contents are restored at the very end of onCreate by setValueBySavedInstance, once the
        // views are built.
        if (savedInstanceState != null) {
            // Tells which photo slot (1 to 3) the pending picker result belongs to, so a result
            // delivered after recreation still lands in the right slot.
            selectedPhotoButtonNo = savedInstanceState.getInt("SUBSCRIPTION_SELECT_BTN_NO");
            photoFilePath = savedInstanceState.getString("SUBSCRIPTION_PHOTO_PATH1");
            photoFilePath2 = savedInstanceState.getString("SUBSCRIPTION_PHOTO_PATH2");
            photoFilePath3 = savedInstanceState.getString("SUBSCRIPTION_PHOTO_PATH3");
            String file_uri = savedInstanceState.getString("SUBSCRIPTION_FILE1_URI");
            // URIs are saved as strings and parsed back. A missing key leaves the field null
            // rather than holding an empty Uri.
            if (file_uri != null) {
                photoFileUri = Uri.parse(file_uri);
            }
            String file_uri2 = savedInstanceState.getString("SUBSCRIPTION_ILE2_URI");
            if (file_uri2 != null) {
                photoFileUri2 = Uri.parse(file_uri2);
            }
            String file_uri3 = savedInstanceState.getString("PSUBSCRIPTION_FILE3_URI");
            if (file_uri3 != null) {
                photoFileUri3 = Uri.parse(file_uri3);
            }
            // Keeps the in-house ad from reopening on every Next after a rotation. It defaults to
            // false when the key is absent.
            hasKoukokuFinished = savedInstanceState.getBoolean("SUBSCRIPTION_HAS_KOUKOKU_FINISHED", false);
            isDispFileSelect2 = savedInstanceState.getBoolean("SUBSCRIPTION_FILE_LAYOUT_DISP2", false);
            isDispFileSelect3 = savedInstanceState.getBoolean("SUBSCRIPTION_FILE_LAYOUT_DISP3", false);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // アクショバー非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.activity_subscription);
        
        // ネットワーク接続チェック
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }
        
        // 表示内容の準備・設定
        
        Intent intent = getIntent();
        // Every later step dereferences selectData without a null check, so the intent must carry
        // a SubscriptionInfoData under "data".
        selectData = (SubscriptionInfoData)intent.getSerializableExtra("data");
        
        // 画面サイズ取得
        metrics = new DisplayMetrics();
        // windowWidth and windowHeight take the xdpi and ydpi densities truncated to int (for
        // example 420.7 becomes 420), not pixel sizes.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mDensity = metrics.density;
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float tmp_value = metrics.xdpi;
        windowWidth=(int)tmp_value;
        tmp_value = metrics.ydpi;
        windowHeight=(int)tmp_value;
        
        // フラグの初期設定
        isFirstSetCity = true;
        isErrr = false;
        
        // 画面レイアウトの切替準備
        scrollView = (ScrollView)findViewById(R.id.subscriptionScrollView);
        subscriptionContributionLayout = (LinearLayout)findViewById(R.id.includeSubscriptionContribution);
        subscriptionConfirmLayout = (LinearLayout)findViewById(R.id.includeSubscriptionConfirm);
        subscriptionEndLayout = (LinearLayout)findViewById(R.id.includeSubscriptionEnd);
        // 応募入力画面を表示、応募確認画面／応募完了画面を非表示にする
        subscriptionContributionLayout.setVisibility(View.VISIBLE);
        subscriptionConfirmLayout.setVisibility(View.GONE);
        subscriptionEndLayout.setVisibility(View.GONE);
        
        customSurveyImputBase = (LinearLayout)findViewById(R.id.customSurveyImputBase);
        customSurveyConfirmBase = (LinearLayout)findViewById(R.id.customSurveyConfirmBase);
        
        // Surveys are built only when use_survey is "1". An empty string skips a slot. Invalid
        // JSON is logged and leaves that slot's hash null, and the validation and confirm loops
        // skip null hashes.
        if ("1".equals(selectData.getUse_survey())) {
            String survey1 = selectData.getsurvey1();
            if (!"".equals(survey1)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey1);
                    // The flag is set before makeSurveyArea runs, so if that call throws
                    // JSONException the flag stays true while the hash stays null.
                    mUseSurvey1 = true;
                    mSurveyHash1 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER1");
                } catch (JSONException e) {
                    Log.e("SubscriptionActivity", e.getMessage());
                }
            }
            String survey2 = selectData.getsurvey2();
            if (!"".equals(survey2)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey2);
                    mUseSurvey2 = true;
                    mSurveyHash2 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER2");
                } catch (JSONException e) {
                    Log.e("SubscriptionActivity", e.getMessage());
                }
            }
            String survey3 = selectData.getsurvey3();
            if (!"".equals(survey3)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey3);
                    mUseSurvey3 = true;
                    mSurveyHash3 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER3");
                } catch (JSONException e) {
                    Log.e("SubscriptionActivity", e.getMessage());
                }
            }
            
            String survey4 = selectData.getsurvey4();
            if (!"".equals(survey4)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey4);
                    mUseSurvey4 = true;
                    mSurveyHash4 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER4");
                } catch (JSONException e) {
                    Log.e("SubscriptionActivity", e.getMessage());
                }
            }
            
            String survey5 = selectData.getsurvey5();
            if (!"".equals(survey5)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey5);
                    mUseSurvey5 = true;
                    mSurveyHash5 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER5");
                } catch (JSONException e) {
                    Log.e("SubscriptionActivity", e.getMessage());
                }
            }
            
            String survey6 = selectData.getsurvey6();
            if (!"".equals(survey6)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey6);
                    mUseSurvey6 = true;
                    mSurveyHash6 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER6");
                } catch (JSONException e) {
                    Log.e("SubscriptionActivity", e.getMessage());
                }
            }
            
            String survey7 = selectData.getsurvey7();
            if (!"".equals(survey7)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey7);
                    mUseSurvey7 = true;
                    mSurveyHash7 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER7");
                } catch (JSONException e) {
                    Log.e("SubscriptionActivity", e.getMessage());
                }
            }
            String survey8 = selectData.getsurvey8();
            if (!"".equals(survey8)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey8);
                    mUseSurvey8 = true;
                    mSurveyHash8 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER8");
                } catch (JSONException e) {
                    Log.e("SubscriptionActivity", e.getMessage());
                }
            }
            String survey9 = selectData.getsurvey9();
            if (!"".equals(survey9)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey9);
                    mUseSurvey9 = true;
                    mSurveyHash9 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER9");
                } catch (JSONException e) {
                    Log.e("SubscriptionActivity", e.getMessage());
                }
            }
            String survey10 = selectData.getsurvey10();
            if (!"".equals(survey10)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey10);
                    mUseSurvey10 = true;
                    mSurveyHash10 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER10");
                } catch (JSONException e) {
                    Log.e("SubscriptionActivity", e.getMessage());
                }
            }
            
            // Visibility of both the input and confirm survey areas follows survey 1 alone.
            if (mUseSurvey1) {
                customSurveyImputBase.setVisibility(View.VISIBLE);
                customSurveyConfirmBase.setVisibility(View.VISIBLE);
            }
        }
        
        // アダプタ作成
        categoryAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        keywordAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        dayAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        
        // 表示切替用レイアウト取得
        photoLayoutParent = (LinearLayout)findViewById(R.id.photoLayoutParent);
        photoLayout2 = (LinearLayout)findViewById(R.id.photoLayout2);
        photoLayout3 = (LinearLayout)findViewById(R.id.photoLayout3);
        keywordLayout = (LinearLayout)findViewById(R.id.subscriptionKeyword);
        nicnameLayout = (LinearLayout)findViewById(R.id.subscriptionNicname);
        mailLayout = (LinearLayout)findViewById(R.id.subscriptionMail);
        phoneLayout = (LinearLayout)findViewById(R.id.subscriptionPhone);
        ageLayout = (LinearLayout)findViewById(R.id.subscriptionAge);
        sexLayout = (LinearLayout)findViewById(R.id.subscriptionSex);
        bloodLayout = (LinearLayout)findViewById(R.id.subscriptionBlood);
        presentLayout = (LinearLayout)findViewById(R.id.subscriptionPresent);
        impressionLayout = (LinearLayout)findViewById(R.id.subscriptionImpressionLayout);
        descriptionLayout = (LinearLayout)findViewById(R.id.subscriptionDescriptionLayout);
        furiganaLayout = (LinearLayout)findViewById(R.id.subscriptionFurigana);
        presentText = (TextView)findViewById(R.id.ssPresentText);
        presentConfirmText = (TextView)findViewById(R.id.ssConfirmPresentText);
        ssPhotoNoteText = (EditText)findViewById(R.id.ssPhotoNoteText);
        ssPhotoNoteText2 = (EditText)findViewById(R.id.ssPhotoNoteText2);
        ssPhotoNoteText3 = (EditText)findViewById(R.id.ssPhotoNoteText3);
        ssPhotoTitleText = (EditText)findViewById(R.id.ssPhotoTitleText);
        ssPhotoTitleText2 = (EditText)findViewById(R.id.photoTitleText2);
        ssPhotoTitleText3 = (EditText)findViewById(R.id.photoTitleText3);
        
        // 項目の表示/非表示、及び必須/任意の切替設定
        setVisible();
        setRequire();
        
        // 保存済みのユーザー情報を入力欄にセットする
        SharedPreferences pref = SpAppPref.getPref(this);
        mailText = (EditText)findViewById(R.id.subscriptionMailEdit);
        // Mail, phone and nickname are prefilled from the stored profile only when shown. Name and
        // address fields are always prefilled.
        if (isMailDisp) {
            mailText.setText(pref.getString("MAIL_ADDRESS", ""));
        }
        nameText = (EditText)findViewById(R.id.subscriptionNameKanjiEdit);
        nameText.setText(pref.getString("FULL_NAME", ""));
        zipcodeText = (EditText)findViewById(R.id.subscriptionZipcodeEdit);
        zipcodeText.setText(pref.getString("ZIP_CODE", ""));
        cityText = (EditText)findViewById(R.id.subscriptionCityText);
        cityText.setText(pref.getString("CITY_NAME", ""));
        // The free-text city field starts hidden. Its text is used only when the chosen prefecture
        // is not a key of MAIN_PREF_CODE_INFO.
        cityText.setVisibility(View.GONE);
        townText = (EditText)findViewById(R.id.subscriptionTownEdit);
        townText.setText(pref.getString("TOWN", ""));
        roomText = (EditText)findViewById(R.id.subscriptionRoomEdit);
        roomText.setText(pref.getString("ROOM", ""));
        keywordText = (EditText)findViewById(R.id.subscriptionKeywordEdit);
        impressionText = (EditText)findViewById(R.id.subscriptionImpressionEdit);
        phoneText = (EditText)findViewById(R.id.subscriptionPhoneEdit);
        if (isTelDisp) {
            phoneText.setText(pref.getString("TEL_NUMBER", ""));
        }
        nicnameText = (EditText)findViewById(R.id.subscriptionNicnameEdit);
        if (isNicnameDisp) {
            nicnameText.setText(pref.getString("CONTRIBUTION_NAME", ""));
        }
        furiganaText = (EditText)findViewById(R.id.subscriptionFuriganaEdit);
        
        ImageView nextButton = (ImageView)findViewById(R.id.subscription_next);
        // Reads every input, collects all validation messages into one dialog, and only with no
        // errors fills the confirm screen and switches to it.
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // キーボード非表示
                hideKeyboard();
                
                // くじ名保存
                String winName = selectData.getTitle();
                // メアド保存
                mailData = mailText.getText().toString();
                
                // 氏名保存
                nameData = nameText.getText().toString();
                
                // フリガナ保存
                String furiganaData = furiganaText.getText().toString();
                
                // ニックネーム保存
                String nicnameData = nicnameText.getText().toString();
                // 郵便番号保存
                zipData = zipcodeText.getText().toString();
                // 都道府県保存
                prefPairSelect = (KeyValuePair) selectPrefSp.getSelectedItem();
                String prefData = prefPairSelect.getValue();
                // 市区町村をリセット
                cityData = "";
                // 選択された市区町村を取得
                cityPairSelect = (KeyValuePair) selectCitySp.getSelectedItem();
                // Prefectures listed in MAIN_PREF_CODE_INFO take the city from the spinner; any
                // other prefecture takes it from the free-text field.
                if (AppModel.MAIN_PREF_CODE_INFO.containsKey(prefPairSelect.getKey())) {
                   cityData = cityPairSelect.getValue();
                } else {
                    cityData = cityText.getText().toString();
                }
                
                // 市区町村以降
                townData = townText.getText().toString();
                roomData = roomText.getText().toString();
                
                // キーワード保存
                String keywordData = keywordText.getText().toString();
                //血液型保存
                KeyValuePair pair = (KeyValuePair) selectBloodSp.getSelectedItem();
                String bloodData = pair.getValue();
                //年齢保存
                pair = (KeyValuePair) selectAgeSp.getSelectedItem();
                String ageData = pair.getValue();
                
                // 応募の動機・参加の目的
                String impressionData = impressionText.getText().toString();
                // 電話番号
                String phoneData = phoneText.getText().toString();
                
                //性別保存
                pair = (KeyValuePair) selectSexSp.getSelectedItem();
                String sexData = pair.getValue();
                
                // プレゼント
                pair = (KeyValuePair) selectPresentSp.getSelectedItem();
                String presentData = pair.getValue();
                
                StringBuilder sb = new StringBuilder();
                
                // Address checks run only when the address is both shown and required. Messages
                // are joined with "\r\n" placed only between entries, so two errors give "A\r\nB"
                // with no leading or trailing break.
                if (isAddressDisp && isAddresReq) {
                    if (StringUtils.isEmptyTrm(zipData)) {
                        if (sb.length() > 0) sb.append("\r\n");
                        sb.append(getString(R.string.subscription_postal_code_error));
                    }
                    // A city value equal to this label counts as no city chosen.
                    if ("市町村".equals(cityData)) {
                        if (sb.length() > 0) sb.append("\r\n");
                        sb.append(getString(R.string.unselected_city_error));
                    }
                    if (StringUtils.isEmptyTrm(cityData)) {
                        if (sb.length() > 0) sb.append("\r\n");
                        sb.append(getString(R.string.not_input_city_error));
                    }
                    if (StringUtils.isEmptyTrm(townData)) {
                        if (sb.length() > 0) sb.append("\r\n");
                        sb.append(getString(R.string.subscription_town_error));
                    }
                }
                
                // 氏名
                if (isNameDisp && isNameReq && StringUtils.isEmptyTrm(nameData)) {
                    if (sb.length() > 0) sb.append("\r\n");
                    sb.append(getString(R.string.subscription_name_error));
                }
                // フリガナ
                if (isFuriganaDisp && isFuriganaReq && StringUtils.isEmptyTrm(furiganaData)) {
                    if (sb.length() > 0) sb.append("\r\n");
                    sb.append(getString(R.string.subscription_not_input_furigana_error));
                }
                // ニックネーム
                if (isNicnameDisp && isNicnameReq && StringUtils.isEmptyTrm(nicnameData)) {
                    if (sb.length() > 0) sb.append("\r\n");
                    sb.append(getString(R.string.subscription_nickname_error));
                }
                // 年齢
                if (isAgeDisp && isAgeReq && StringUtils.isEmptyTrm(ageData)) {
                    if (sb.length() > 0) sb.append("\r\n");
                    sb.append(getString(R.string.subscription_age_error));
                }
                // 性別
                if (isSexDisp && isSexReq && StringUtils.isEmptyTrm(sexData)) {
                    if (sb.length() > 0) sb.append("\r\n");
                    sb.append(getString(R.string.subscription_sex_error));
                }
                // メールアドレス
                if (isMailDisp && isMailReq && StringUtils.isEmptyTrm(mailData)) {
                    // １．入力必須の時は未入力チェックを行う
                    if (sb.length() > 0) sb.append("\r\n");
                    sb.append(getString(R.string.not_input_mail_error));
                } else if (isMailDisp && !StringUtils.isEmptyTrm(mailData) && StringUtils.isInvalidMailAddress(mailData)) {
                    // ２．未入力チェックがOKの状態で、入力している文字列がメールアドレスとして正しい形式でなければエラー
                    if (sb.length() > 0) sb.append("\r\n");
                    sb.append(getString(R.string.mail_error));
                }
                // 電話番号
                if (isTelDisp && isTelReq && StringUtils.isEmptyTrm(phoneData)) {
                    if (sb.length() > 0) sb.append("\r\n");
                    sb.append(getString(R.string.subscription_phone_error));
                }
                // 血液型
                if (isBloodDisp && isBloodReq && StringUtils.isEmptyTrm(bloodData)) {
                    if (sb.length() > 0) sb.append("\r\n");
                    sb.append(getString(R.string.subscription_blood_type_error));
                }
                // キーワード
                if (isKeywordDisp && isKeywordReq && StringUtils.isEmptyTrm(keywordData)) {
                    if (sb.length() > 0) sb.append("\r\n");
                    sb.append(getString(R.string.subscription_keyword_error));
                }
                // プレゼント
                if (isPresentDisp && isPresentReq && StringUtils.isEmptyTrm(presentData)) {
                    // The message is built from presentName, so the prompt names whatever label
                    // the present field uses.
                    if (sb.length() > 0) sb.append("\r\n");
                    sb.append(presentName + "を選択してください。");
                }
                // ここから各種アンケート
                HashMap<String, Object> surveyHash = null;
                // Slots 1 to 10 map to mSurveyHash1..10. Absent or unparsable surveys have null
                // hashes and are skipped.
                for (int i = 1; i < 11; i++) {
                    if (i == 1) {
                        surveyHash = mSurveyHash1;
                    } else if (i == 2) {
                        surveyHash = mSurveyHash2;
                    } else if (i == 3) {
                        surveyHash = mSurveyHash3;
                    } else if (i == 4) {
                        surveyHash = mSurveyHash4;
                    } else if (i == 5) {
                        surveyHash = mSurveyHash5;
                    } else if (i == 6) {
                        surveyHash = mSurveyHash6;
                    } else if (i == 7) {
                        surveyHash = mSurveyHash7;
                    } else if (i == 8) {
                        surveyHash = mSurveyHash8;
                    } else if (i == 9) {
                        surveyHash = mSurveyHash9;
                    } else {
                        surveyHash = mSurveyHash10;
                    }
                    if (surveyHash == null) {
                        continue;
                    }
                    // makeSurveyArea must store require_flg and survey_type as Integer. A missing
                    // key fails on unboxing here.
                    int require_flg = (int)surveyHash.get("require_flg");
                    int survey_type = (int)surveyHash.get("survey_type");
                    String survey_text = (String)surveyHash.get("survey_text");
                    
                    if (require_flg == 1) {
                        // 必須の場合のみチェックする
                        if (survey_type == 0 || survey_type == 1) {
                            EditText editText = (EditText)surveyHash.get("editText");
                            String answerText = editText.getText().toString();
                            if (StringUtils.isEmptyTrm(answerText)) {
                                if (sb.length() > 0) sb.append("\r\n");
                                sb.append(survey_text + "を入力してください。");
                            }
                        } else if (survey_type == 2) {
                            RadioGroup radioGroup = (RadioGroup) surveyHash.get("radioGroup");
                            int id = radioGroup.getCheckedRadioButtonId();
                            if (id == -1) {
                                if (sb.length() > 0) sb.append("\r\n");
                                sb.append(survey_text + "を選択してください。");
                            }   
                        } else if (survey_type == 3) {
                            // True while no box is checked, so the message is added only when
                            // every box is unchecked. An empty list also counts as unanswered.
                            boolean allcheck = true;
                            ArrayList<CheckBox> checkBoxList = (ArrayList<CheckBox>) AppModel.autoCast(surveyHash.get("checkBoxList"));
                            for (CheckBox check_box : checkBoxList) {
                                boolean checked = check_box.isChecked();
                                if (checked) {
                                    allcheck = false;
                                    break;
                                }
                            }
                            if (allcheck) {
                                if (sb.length() > 0) sb.append("\r\n");
                                sb.append(survey_text + "を選択してください。");
                            }   
                        } else if (survey_type == 4) {
                            final Spinner sp = (Spinner)surveyHash.get("survey_sp");
                            final TextView tv = (TextView)surveyHash.get("survey_sp_confirm");
                            KeyValuePair keyValuePair = (KeyValuePair)sp.getSelectedItem();
                            // The confirm text is written here during validation as well, showing
                            // the value even for an empty key. The confirm loop below replaces it
                            // with "" when the key is empty.
                            tv.setText(keyValuePair.getValue());
                            
                            // Both an empty and a null key count as no selection.
                            if ("".equals(keyValuePair.getKey()) || keyValuePair.getKey() == null) {
                                if (sb.length() > 0) sb.append("\r\n");
                                sb.append(survey_text + "を選択してください。");
                            }   
                        }
                    }
                }
                
                // 応募の動機・参加の目的
                if (isImpressionDisp && isImpressionReq && StringUtils.isEmptyTrm(impressionData)) {
                    if (sb.length() > 0) sb.append("\r\n");
                    String impression_title = selectData.getImpression_title();
                    if (impression_title == null || impression_title.isEmpty()) {
                        sb.append(getString(R.string.subscription_impression_error));
                    } else {
                        sb.append(impression_title + getString(R.string.subscription_require_error));
                    }
                }
                // 選択された写真
                if (isPhotoDisp && isPhotoReq && StringUtils.isEmptyTrm(photoFilePath) && StringUtils.isEmptyTrm(photoFilePath2) && StringUtils.isEmptyTrm(photoFilePath3)) {
                    if (sb.length() > 0) sb.append("\r\n");
                    sb.append(getString(R.string.subscription_photograph_error));
                }
                
                if (sb.length() > 0) {
                    // ダイアログ表示
                    errMsg = sb.toString();
                    createSubscriptionAlertDialog();
                    subscriptionErrDialog.show();
                } else {
                    // 必須チェックが済んだら次の画面へ
                    // 選択された写真のファイルパスとサムネイルの値を確認画面にセットする
                    if (isPhotoDisp) {
                        LinearLayout thumLayoutConf = (LinearLayout)findViewById(R.id.ssConfirmPhotoThumbLayout);
                        if (!StringUtils.isEmptyTrm(photoFilePath)) {
                            ImageView photoImgConf = (ImageView)findViewById(R.id.ssConfirmPhotoImage);
                            Drawable drawable = photoImg.getDrawable();
                            photoImgConf.setImageDrawable(drawable);
                            thumLayoutConf.setVisibility(View.VISIBLE);
                            
                            // 選択された写真のタイトルを確認画面にセットする
                            TextView photoTitleText = (TextView)findViewById(R.id.ssConfirmPhotoTitle);
                            photoTitleText.setText(ssPhotoTitleText.getText().toString());
                            
                        } else {
                            thumLayoutConf.setVisibility(View.GONE);
                        }
                        LinearLayout thumLayoutConf2 = (LinearLayout)findViewById(R.id.ssConfirmPhotoThumbLayout2);
                        if (!StringUtils.isEmptyTrm(photoFilePath2)) {
                            ImageView photoImgConf2 = (ImageView)findViewById(R.id.ssConfirmPhotoImage2);
                            Drawable drawable2 = photoImg2.getDrawable();
                            photoImgConf2.setImageDrawable(drawable2);
                            thumLayoutConf2.setVisibility(View.VISIBLE);
                            
                            // 選択された写真のタイトルを確認画面にセットする
                            TextView photoTitleText2 = (TextView)findViewById(R.id.ssConfirmPhotoTitle2);
                            photoTitleText2.setText(ssPhotoTitleText2.getText().toString());
                            
                        } else {
                            thumLayoutConf2.setVisibility(View.GONE);
                        }
                        LinearLayout thumLayoutConf3 = (LinearLayout)findViewById(R.id.ssConfirmPhotoThumbLayout3);
                        if (!StringUtils.isEmptyTrm(photoFilePath3)) {
                            ImageView photoImgConf3 = (ImageView)findViewById(R.id.ssConfirmPhotoImage3);
                            Drawable drawable3 = photoImg3.getDrawable();
                            photoImgConf3.setImageDrawable(drawable3);
                            thumLayoutConf3.setVisibility(View.VISIBLE);
                            
                            // 選択された写真のタイトルを確認画面にセットする
                            TextView photoTitleText3 = (TextView)findViewById(R.id.ssConfirmPhotoTitle3);
                            photoTitleText3.setText(ssPhotoTitleText3.getText().toString());
                            
                        } else {
                            thumLayoutConf3.setVisibility(View.GONE);
                        }
                    }
                    
                    
                    // くじ名を確認画面にセットする
                    TextView winNameText = (TextView)findViewById(R.id.ssConfirmCampaign);
                    winNameText.setText(winName);
                    // メアドを確認画面にセットする
                    TextView mailText = (TextView)findViewById(R.id.ssConfirmMail);
                    mailText.setText(mailData);
                    LinearLayout confMailLayout = (LinearLayout)findViewById(R.id.ssConfirmMailLayout);
                    
                    // 電話番号を確認画面にセットする
                    TextView phoneText = (TextView)findViewById(R.id.ssConfirmPhone);
                    phoneText.setText(phoneData);
                    LinearLayout confPhoneLayout = (LinearLayout)findViewById(R.id.ssConfirmPhoneLayout);
                    
                    // 氏名を確認画面にセットする
                    TextView nameText = (TextView)findViewById(R.id.ssConfirmKanji);
                    nameText.setText(nameData);
                    TextView furiText = (TextView)findViewById(R.id.ssConfirmFurigana);
                    furiText.setText(furiganaData);
                    LinearLayout confFuriganaLayout = (LinearLayout)findViewById(R.id.ssConfirmFuriganaLayout);
                        
                    
                    // 郵便番号を確認画面にセットする
                    TextView zipText = (TextView)findViewById(R.id.ssConfirmZipcode);
                    zipText.setText(zipData);
                    // 住所を確認画面にセットする
                    TextView addrText = (TextView)findViewById(R.id.ssConfirmAddr);
                    // Prefecture, city and town are joined without separators and the room goes on
                    // a second line. For example "A", "B", "C", "D" gives "AB C" without the
                    // space, that is "ABC", then "\nD". An empty room leaves a trailing line
                    // break.
                    addrText.setText(prefData + cityData + townData + "\n" + roomData);
                    
                    // キーワードを確認画面にセットする
                    TextView keyText = (TextView)findViewById(R.id.ssConfirmKeyword);
                    keyText.setText(keywordData);
                    LinearLayout confKeywordLayout = (LinearLayout)findViewById(R.id.ssConfirmKeywordLayout);

                    // 血液型を確認画面にセットする
                    TextView bloodtypeText = (TextView)findViewById(R.id.ssConfirmBlood);
                    bloodtypeText.setText(bloodData);
                    LinearLayout confKbloodLayout = (LinearLayout)findViewById(R.id.ssConfirmBloodLayout);
                    
                    // 年齢を確認画面にセットする
                    TextView ageText = (TextView)findViewById(R.id.ssConfirmAge);
                    ageText.setText(ageData);
                    LinearLayout confAgeLayout = (LinearLayout)findViewById(R.id.ssConfirmAgeLayout);
                    
                    
                    // 応募の動機を確認画面にセットする
                    TextView impressionText = (TextView)findViewById(R.id.ssConfirmImpression);
                    impressionText.setText(impressionData);
                    LinearLayout confImpressionLayout = (LinearLayout)findViewById(R.id.ssConfirmImpressionLayout);
                    
                    // ニックネームを確認画面にセットする
                    TextView nicnameText = (TextView)findViewById(R.id.ssConfirmNicname);
                    nicnameText.setText(nicnameData);
                    LinearLayout confNicnameLayout = (LinearLayout)findViewById(R.id.ssConfirmNicnameLayout);
                    
                    // 性別を確認画面にセットする
                    TextView sexText = (TextView)findViewById(R.id.ssConfirmSex);
                    sexText.setText(sexData);
                    LinearLayout confSexLayout = (LinearLayout)findViewById(R.id.ssConfirmSexLayout);
                    
                    // プレゼントを確認画面にセットする
                    TextView presentText = (TextView)findViewById(R.id.ssConfirmPresent);
                    presentText.setText(presentData);
                    LinearLayout confPresentLayout = (LinearLayout)findViewById(R.id.ssConfirmPresentLayout);
                    
                    // ここから各種アンケート
                    for (int i = 1; i < 11; i++) {
                        if (i == 1) {
                            surveyHash = mSurveyHash1;
                        } else if (i == 2) {
                            surveyHash = mSurveyHash2;
                        } else if (i == 3) {
                            surveyHash = mSurveyHash3;
                        } else if (i == 4) {
                            surveyHash = mSurveyHash4;
                        } else if (i == 5) {
                            surveyHash = mSurveyHash5;
                        } else if (i == 6) {
                            surveyHash = mSurveyHash6;
                        } else if (i == 7) {
                            surveyHash = mSurveyHash7;
                        } else if (i == 8) {
                            surveyHash = mSurveyHash8;
                        } else if (i == 9) {
                            surveyHash = mSurveyHash9;
                        } else {
                            surveyHash = mSurveyHash10;
                        }
                        
                        if (surveyHash == null) {
                            continue;
                        }
                        
                        int survey_type = (int)surveyHash.get("survey_type");
                        if (survey_type == 0 || survey_type == 1) {
                            EditText editText = (EditText)surveyHash.get("editText");
                            TextView confirmEditText = (TextView)surveyHash.get("confirmEditText");
                            confirmEditText.setText(editText.getText().toString());
                        } else if (survey_type == 2) {
                            RadioGroup radioGroup = (RadioGroup) surveyHash.get("radioGroup");
                            int radioId = radioGroup.getCheckedRadioButtonId();
                            int ansNo = -1;
                            if (radioId != -1) {
                                // The checked button is looked up by id across the whole activity,
                                // and its tag must be an Integer answer number.
                                RadioButton checkedRb = (RadioButton)findViewById(radioId);
                                ansNo = (int)checkedRb.getTag();
                            }
                            
                            // Only the confirm row whose key equals the checked answer stays
                            // visible. With nothing checked ansNo is -1 and every row is hidden.
                            HashMap<Integer, TextView> surveyAnswerTextViewHash =
                                    (HashMap<Integer, TextView>)AppModel.autoCast(surveyHash.get("radioButtons_confirm"));
                            Set<Integer> keySet = surveyAnswerTextViewHash.keySet();
                            for (Integer key : keySet) {
                                TextView editText = (TextView)surveyAnswerTextViewHash.get(key);
                                // key unboxes here because ansNo is an int, so this compares
                                // values, not Integer identity.
                                if (key == ansNo) {
                                    editText.setVisibility(View.VISIBLE);
                                } else {
                                    editText.setVisibility(View.GONE);
                                }                                
                            }
                        } else if (survey_type == 3) {
                            ArrayList<CheckBox> checkBoxList = (ArrayList<CheckBox>) AppModel.autoCast(surveyHash.get("checkBoxList"));
                            ArrayList<TextView> confirmTextViewList = (ArrayList<TextView>) AppModel.autoCast(surveyHash.get("checkBoxList_confirm"));
                            // Maps each checkbox tag to its checked state. Every confirm TextView
                            // tag must appear as a checkbox tag, or the unboxing below throws.
                            HashMap<Integer, Boolean> answerIndexHash = new HashMap<Integer, Boolean>();
                            for (CheckBox checkBox : checkBoxList) {
                                int ansNo = (int)checkBox.getTag();
                                boolean checked = checkBox.isChecked();
                                if (checked) {
                                    answerIndexHash.put(ansNo, true);
                                } else {
                                    answerIndexHash.put(ansNo, false);
                                }
                            }
                            
                            for (TextView textView : confirmTextViewList) {
                                int ans_no = (int)textView.getTag();
                                boolean checked = answerIndexHash.get(ans_no);
                                if (checked) {
                                    textView.setVisibility(View.VISIBLE);
                                } else {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        } else if (survey_type == 4) {
                            final Spinner sp = (Spinner)surveyHash.get("survey_sp");
                            final TextView tv = (TextView)surveyHash.get("survey_sp_confirm");
                            KeyValuePair keyValuePair = (KeyValuePair)sp.getSelectedItem();
                            
                            if ("".equals(keyValuePair.getKey())) {
                                tv.setText("");
                            } else {
                                tv.setText(keyValuePair.getValue());
                            }
                        }
                    }
                    
                    // 表示する項目のみを確認画面に表示するための処理
                    if (!isAddressDisp) {
                        View addrLayout = findViewById(R.id.ssConfirmAddressLayout);
                        addrLayout.setVisibility(View.GONE);
                    }
                    
                    if (!isNameDisp) {
                        View nameLayout = findViewById(R.id.ssConfirmNameLayout);
                        nameLayout.setVisibility(View.GONE);
                    }                    
                    if (isKeywordDisp) {
                        confKeywordLayout.setVisibility(View.VISIBLE);
                    } else {
                        confKeywordLayout.setVisibility(View.GONE);
                    }
                    if (isFuriganaDisp) {
                        confFuriganaLayout.setVisibility(View.VISIBLE);
                    } else {
                        confFuriganaLayout.setVisibility(View.GONE);
                    }
                    if (isNicnameDisp) {
                        confNicnameLayout.setVisibility(View.VISIBLE);
                    } else {
                        confNicnameLayout.setVisibility(View.GONE);
                    }
                    if (isMailDisp) {
                        confMailLayout.setVisibility(View.VISIBLE);
                    } else {
                        confMailLayout.setVisibility(View.GONE);
                    }
                    if (isTelDisp) {
                        confPhoneLayout.setVisibility(View.VISIBLE);
                    } else {
                        confPhoneLayout.setVisibility(View.GONE);
                    }
                    if (isAgeDisp) {
                        confAgeLayout.setVisibility(View.VISIBLE);
                    } else {
                        confAgeLayout.setVisibility(View.GONE);
                    }
                    if (isSexDisp) {
                        confSexLayout.setVisibility(View.VISIBLE);
                    } else {
                        confSexLayout.setVisibility(View.GONE);
                    }
                    if (isBloodDisp) {
                        confKbloodLayout.setVisibility(View.VISIBLE);
                    } else {
                        confKbloodLayout.setVisibility(View.GONE);
                    }
                    if (isPresentDisp) {
                        confPresentLayout.setVisibility(View.VISIBLE);
                    } else {
                        confPresentLayout.setVisibility(View.GONE);
                    }
                    if (isImpressionDisp) {
                        confImpressionLayout.setVisibility(View.VISIBLE);
                    } else {
                        confImpressionLayout.setVisibility(View.GONE);
                    }
                    
                    // 広告
                    if ("1".equals(mUseKoukoku) && "0".equals(mKoukokuTiming) && !hasKoukokuFinished) {
                        Intent i = new Intent(SubscriptionActivity.this, WebViewActivity.class);
                        SharedPreferences pref = SpAppPref.getPref(SubscriptionActivity.this);
                        String ageStr = "";
                    	// Sex defaults to the stored profile value. When the campaign asks for
                    	// sex, the spinner's key replaces it.
                    	String sexStr = pref.getString("SEX", "");
                        if ("1".equals(selectData.getUse_sex())) {
                        	if (selectSexSp != null) {
                        		pair = (KeyValuePair) selectSexSp.getSelectedItem();
                        		sexStr = pair.getKey();
                            } else {
                                sexStr = "";
                            }
                        } 
                        // Age is the spinner key when asked. Otherwise it is the stored age when
                        // non-negative, and "" when AppModel.getAge returns a negative value.
                        if ("1".equals(selectData.getUse_age())) {
                        	if (selectAgeSp != null) {
                        		pair = (KeyValuePair) selectAgeSp.getSelectedItem();
                        		ageStr = pair.getKey();
                            } else {
                                ageStr = "";
                            }
                        } else {
                            // 年齢の入力をユーザーに求めない場合は、既存の年齢を取得
                            int age = AppModel.getAge(SubscriptionActivity.this);
                            if (age >= 0) {
                                ageStr = String.valueOf(age); 
                            } else {
                                ageStr = "";
                            }
                        }
                        
                        // Stored prefecture and city codes are the defaults. With use_address "1"
                        // the chosen prefecture always replaces its code, but the city code is
                        // replaced only while the city spinner is shown.
                        String pref_code = pref.getString("PREF_CODE", "");
                        String city_code = pref.getString("CITY_CODE", "");
                        // 管理画面にて住所を利用するとなっている場合は、実際に選択された都道府県・市区町村を格納する
                        if ("1".equals(selectData.getUse_address())) {
                            pref_code = prefPairSelect.getKey();
                            if (selectCitySp.getVisibility() == View.VISIBLE) {
                                city_code = cityPairSelect.getKey();
                            }
                        }
                        
                        // Query keys: id is the campaign, s is sex, a is age, p is prefecture
                        // code, c is city code. For example id 12, sex "1", age "30", pref "13"
                        // and no city give "?id=12&s=1&a=30&p=13&c=".
                        String url = "https://ap.prize-app.example/api/prize_koukoku.php" + String.format("?id=%s&s=%s&a=%s&p=%s&c=%s", selectData.getId(), sexStr, ageStr, pref_code, city_code);
                        i.putExtra("url", url);
                        startActivityForResult(i, 10);
                    }
                    
                    mFirebaseAnalytics.logEvent("hab_prize_input_next", new Bundle());
                    
                    subscriptionContributionLayout.setVisibility(View.GONE);
                    subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                    // The confirm screen is inside the same ScrollView, so without this it would
                    // open at the input screen's scroll position.
                    scrollView.scrollTo(0, 0);
                }
            }
        });
        ImageView modifyButton = (ImageView)findViewById(R.id.subscription_modify);
        modifyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mFirebaseAnalytics.logEvent("hab_prize_confirm_edit", new Bundle());

                // キーボード非表示
                hideKeyboard();
                
                // Going back only swaps layouts. Every input keeps its value, and the next Next
                // rebuilds the confirm screen from scratch.
                subscriptionConfirmLayout.setVisibility(View.GONE);
                subscriptionContributionLayout.setVisibility(View.VISIBLE);
            }
        });
        ImageView fixButton = (ImageView)findViewById(R.id.subscription_fix);
        fixButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mFirebaseAnalytics.logEvent("hab_prize_confirm_next", new Bundle());

                // キーボード非表示
                hideKeyboard();
                
                // 応募完了画面へ切り替え
                subscriptionConfirmLayout.setVisibility(View.GONE);
                // The completion screen appears before the upload starts, and the header back
                // button is hidden so the user cannot return to the form while it runs.
                subscriptionEndLayout.setVisibility(View.VISIBLE);
                
                // ヘッダの戻るボタンを非表示にする
                findViewById(R.id.btnHeaderBack).setVisibility(View.GONE);
                
                // アップロード処理開始
                JSONObject json_data = getSubscriptionData();
                uploadSubscriptionData(json_data, use_pic);
            }
        });
        ImageView subscriptionEndListBtn = (ImageView)findViewById(R.id.subscriptionEndListBtn);
        subscriptionEndListBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ImageView subscriptionEndBtn = (ImageView)findViewById(R.id.subscriptionEndBtn);
        subscriptionEndBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // メイン画面へ移動
                Intent intent2 = new Intent(SubscriptionActivity.this, MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity and closes the activities above it
                // instead of stacking a new one.
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
                finish();
            }
        });
        
        // 写真関連の処理
        photoImg = (ImageView)findViewById(R.id.ssImage);
        thumbLayout = (LinearLayout)findViewById(R.id.ssThumbLayout);
        thumbLayout.setVisibility(View.GONE);
        ImageView photoBtn = (ImageView)findViewById(R.id.ssBtnPhotoSelect);
        photoBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Permission is checked before the picker opens. The slot number is what routes
                // the chosen file to the first, second or third thumbnail.
                selectedPhotoButtonNo = 1;
                checkStoragePermission();
            }
        });

        photoImg2 = (ImageView)findViewById(R.id.ssImage2);
        ImageView photoBtn2 = (ImageView)findViewById(R.id.ssBtnPhotoSelect2);
        photoBtn2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selectedPhotoButtonNo = 2;
                checkStoragePermission();
            }
        });

        photoImg3 = (ImageView)findViewById(R.id.ssImage3);
        ImageView photoBtn3 = (ImageView)findViewById(R.id.ssBtnPhotoSelect3);
        photoBtn3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selectedPhotoButtonNo = 3;
                checkStoragePermission();
            }
        });

        // ３枚目まで写真を追加できるようにする
        TextView addPhotoButton2 = (TextView)findViewById(R.id.addPhotoButton2);
        // Slots open one after another. Button 1 reveals slot 2 and button 2, and button 2 reveals
        // slot 3. The flags are saved so opened slots survive recreation.
        findViewById(R.id.addPhotoButton1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDispFileSelect2 = true;
                v.setVisibility(View.GONE);
                findViewById(R.id.photoLayout2).setVisibility(View.VISIBLE);
                addPhotoButton2.setVisibility(View.VISIBLE);
            }
        });
        addPhotoButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDispFileSelect3 = true;
                v.setVisibility(View.GONE);
                findViewById(R.id.photoLayout3).setVisibility(View.VISIBLE);
            }
        });

        // 都道府県リストを取得
        mPrefList = ((CustomApplication) this.getApplicationContext()).getModel().getPrefList();
        if (mPrefList == null || mPrefList.size() == 0) {
            loadPrefData(savedInstanceState);
        } else {
            // 自治市一覧を取得
            if (((CustomApplication) this.getApplicationContext()).getModel().existsCityList()) {
                createAreaSpinner(savedInstanceState);
            } else {
                loadCityData(savedInstanceState);
            }
        }

        createBloodSp();
        createSexSp();
        createAgeSpinner();
                
        // ダイアログを作成
        createHomeAlertDialog();

        // ラベルにくじ名を表示
        TextView campaignName = (TextView)findViewById(R.id.subscriptionDisp);
        campaignName.setText(selectData.getTitle());
        
        String viewtext = selectData.getViewtext();
        if (StringUtils.isEmptyTrm(viewtext)) {
            descriptionLayout.setVisibility(View.GONE);
        } else {
            TextView descriptionText = (TextView)findViewById(R.id.ssDescriptionText);
            descriptionText.setText(viewtext);
            final TextView linkText = (TextView) findViewById(R.id.subscriptionLink);
            // The link is hidden when its URL or label is empty or is the literal text "null".
            if(StringUtils.isEmptyTrm(selectData.getLink_url()) || "null".equals(selectData.getLink_url().toString()) || StringUtils.isEmptyTrm(selectData.getLink_label()) || "null".equals(selectData.getLink_label().toString())){
                linkText.setVisibility(View.GONE);
            }else{
                StringBuilder builder = new StringBuilder();
                builder.append("<a href=\"");
                builder.append(selectData.getLink_url());
                builder.append("\">");
                builder.append(selectData.getLink_label());
                builder.append("</a>");
                // FROM_HTML_MODE_LEGACY exists from API 24. Older devices use the single-argument
                // fromHtml.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    linkText.setText(Html.fromHtml(builder.toString(),Html.FROM_HTML_MODE_LEGACY));
                } else {
                    linkText.setText(Html.fromHtml(builder.toString()));
                }
                // Without LinkMovementMethod the anchor would render but not respond to taps.
                linkText.setMovementMethod(LinkMovementMethod.getInstance());
                linkText.setVisibility(View.VISIBLE);
            }
        }
        
        // プレゼント選択肢を作成
        createPresentSpinner();
        
        // 「ホームへ戻る」ボタンの実装。
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispHomeDialog.show();
            }
        });
        
        // These fields are read after the Next listener was created. That works because the
        // listener reads them at click time, not at creation.
        mUseKoukoku = selectData.getUse_koukoku();
        mKoukokuTiming = selectData.getKoukoku_timing();
        mIsAdmobKoukoku = selectData.getIs_admob_koukoku();
        
        // AdMob timing "2" runs only on a fresh start, so a recreated screen does not show the
        // entry ad again. Timing "3" loads on every creation and shows the ad area, but this
        // callback only stores the loaded ad and never shows it.
        if ("1".equals(mUseKoukoku) && "1".equals(mIsAdmobKoukoku)) {
            if ((savedInstanceState == null && "2".equals(mKoukokuTiming)) || "3".equals(mKoukokuTiming))  {
                if ("2".equals(mKoukokuTiming)) {
                    // With timing "2" the input screen stays hidden until the ad closes, fails to
                    // show or fails to load. Each of those callbacks must make it visible again,
                    // or the user is left with an empty screen.
                    subscriptionContributionLayout.setVisibility(View.GONE);
                } else {
                    findViewById(R.id.subscription_koukoku_admob).setVisibility(View.VISIBLE);
                }
                
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(this, getString(R.string.admob_app_unit_fullscreen),
                        adRequest, new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                mInterstitialAd = interstitialAd;
                                if ("2".equals(mKoukokuTiming)) {
                                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            // Dropping the reference after dismissal means the
                                            // same ad object is never shown twice.
                                            mInterstitialAd = null;
                                            subscriptionContributionLayout.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                            mInterstitialAd = null;
                                            subscriptionContributionLayout.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    mInterstitialAd.show(SubscriptionActivity.this);
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                super.onAdFailedToLoad(adError);
                                mInterstitialAd = null;
                                subscriptionContributionLayout.setVisibility(View.VISIBLE);
                            }
                        });
            }
        } else if ("1".equals(mUseKoukoku) && "0".equals(mKoukokuTiming)) {
            ((TextView) findViewById(R.id.subscription_koukoku)).setVisibility(View.VISIBLE);
        } 

        // Saved values are restored last, after every view, spinner and prefill exists, so they
        // overwrite the stored profile values put into the fields above.
        if (savedInstanceState != null) {
            setValueBySavedInstance(savedInstanceState);
        }
    }
}
