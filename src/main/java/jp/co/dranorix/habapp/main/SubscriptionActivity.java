/*
 * Runs one prize-entry screen from the SubscriptionInfoData passed in the "data" extra, moving the
 * user from an input form to a confirmation view and then to a sending and completion view.
 * onCreate wires the views and reads the flags into the isXxxDisp and isXxxReq fields through
 * setVisible and setRequire. It builds up to ten survey questions with makeSurveyArea and starts
 * the prefecture and city list loads, which finish later in createAreaSpinner. The next button
 * validates against those flags and fills the confirmation view, and the fix button hands
 * getSubscriptionData's JSON to uploadSubscriptionData, which chains the photo copies and uploads.
 * setCompleted and checkAndMoveGachaPage then finish the flow, with optional in-house or AdMob ads
 * placed before or after entry.
 */
package jp.co.dranorix.habapp.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.dranorix.habapp.adapter.KeyValuePair;
import jp.co.dranorix.habapp.adapter.PairAdapter;
import jp.co.dranorix.habapp.bean.SubscriptionInfoData;
import jp.co.dranorix.habapp.bean.SubscriptionPresentData;
import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.JSONUtils;
import jp.co.dranorix.habapp.util.MyMimeTypeUtils;
import jp.co.dranorix.habapp.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry form for one selected item. Each input group is shown, saved and restored only when its
 * use flag in selectData is "1".
 * One screen holds both the subscription form and its confirmation view and switches between them
 * by visibility.
 */
public class SubscriptionActivity extends RnbBaseActivity {

    /**
     * Key of the intent extra that carries the SubscriptionInfoData. onCreate reads the literal
     * "data" rather than this constant, so the two must stay equal.
     */
    public static final String INTENT_ACTION_EXTRA_PRIZE = "data";
    
    private final boolean DEBUG = false;
    private final String TAG = "SubscriptionActivity";

    /**
     * Request code for the pre-Android-10 gallery pick started in pickFilenameFromGalleryPhoto.
     * onActivityResult only decodes a photo when the result carries this code.
     */
    final int REQUEST_PICK_FILENAME_SELECT_PHOTO = 3;
    /**
     * Request code for the in-house ad WebViewActivity started from the next button.
     * onActivityResult handles this code first and returns without reaching the photo handling.
     */
    final int REQUEST_KOUKOKU_CODE = 10;

    /** 血液型の表示名と送信キー */
    final String[] BLOOD_LIST = new String[]{"A型", "B型", "AB型", "O型"};
    /**
     * Parallel to BLOOD_LIST by index. createBloodSp pairs entry i of each array, so both arrays
     * must keep the same length and order. The key is what getSubscriptionData sends as "blood".
     */
    final String[] BLOOD_LIST_KEY = new String[]{"A", "B", "AB", "O"};
    /** 性別の表示名と送信キー */
    final String[] SEX_LIST = new String[]{"男性", "女性", "その他"};
    /**
     * Parallel to SEX_LIST. createSexSp puts a blank entry at position 0 and then uses a saved SEX
     * key directly as a spinner position, so key "2" selects position 2, which is the second
     * label. Keys must stay equal to their 1-based positions for that restore to land on the right
     * label.
     */
    final String[] SEX_LIST_KEY = new String[]{"1", "2", "3"};
    
    /** 受信データ-表示非表示-表示 */
    final String VISIBLE = "1";
    /** 受信データ-必須の区別-必須 */
    final String REQUIRE = "1";

    /** 個人情報に用いるEditText */
    EditText furiganaText,nameText,nicnameText,zipcodeText,townText,roomText,mailText,cityText,phoneText,impressionText,keywordText;
    /** 個人情報に用いるLinearLayout */
    LinearLayout mailLayout,furiganaLayout,phoneLayout,nicnameLayout,ageLayout,bloodLayout,sexLayout,thumbLayout,descriptionLayout,impressionLayout,keywordLayout;
    /**
     * Input-form group for the present choice. setVisible hides it unless use_present is "1".
     */
    LinearLayout presentLayout;
    /**
     * Rows for photo slots 2 and 3 and the parent of all three slots. Slots 2 and 3 start hidden
     * and are opened by the add-photo buttons or restored in onResume.
     */
    LinearLayout photoLayout2,photoLayout3,photoLayoutParent;
    /**
     * The three screens that share this activity. The buttons and upload callbacks switch between
     * them by visibility, and normally only one is visible at a time.
     */
    LinearLayout subscriptionConfirmLayout,subscriptionContributionLayout,subscriptionEndLayout;
    /** プレゼントの名前TextView */
    TextView presentText;
    /**
     * Label for the present on the confirmation view. setRequire fills the same view by id with
     * presentName.
     */
    TextView presentConfirmText;
    /** プレゼントの選択Spinner */
    Spinner selectPresentSp;
    /** 現在指定しているプレゼントの名前 */
    String presentName;
    /** 氏名・住所等については通常のString型で保持 */
    String nameData,roomData,mailData,cityData,townData,zipData;
    //カスタマイズアンケート用	
    LinearLayout customSurveyImputBase;
    /**
     * Receives a confirmation copy of every survey question. makeSurveyArea adds one block here
     * for each block it adds to customSurveyImputBase, so the question order is the same in both.
     */
    LinearLayout customSurveyConfirmBase;
    
    /**
     * Display density, used only by makeSurveyArea to turn a 10dp survey margin into pixels.
     */
    float mDensity;
    DisplayMetrics metrics;
    /**
     * Hold the display's ydpi and xdpi truncated to int. The thumbnail decoders divide image
     * dimensions by these values minus 60 to choose a sample size.
     */
    int windowHeight;
    int windowWidth;
    
    /** 年齢用・血液型用のスピナー */
    Spinner selectAgeSp,selectBloodSp;
    /**
     * Sex spinner built in createSexSp. Its key is sent as "sex" and saved as SEX.
     */
    Spinner selectSexSp;

    PairAdapter categoryAdapter;
    PairAdapter dayAdapter;
    PairAdapter keywordAdapter;
    /**
     * City adapters keyed by prefecture spinner position, which is the Integer value in
     * AppModel.MAIN_PREF_CODE_INFO. The prefecture listener shows the city spinner only for
     * positions found here and falls back to the free-text city field for all others.
     */
    Map<Integer, PairAdapter> cityAdapterMap = new HashMap<>();

    /**
     * Home-return builder, made once in createHomeAlertDialog and shown by the header back button
     * and the hardware back key.
     */
    AlertDialog.Builder dispHomeDialog;
    /**
     * Rebuilt on every failed validation so that it shows the current errMsg.
     */
    AlertDialog.Builder subscriptionErrDialog;
    String errMsg;
    boolean isError;
    boolean isFirstSetCity;
    
    /** 表示非表示項目受信データ-性別選択;アイテム1-表示非表示-表示 */
    boolean isSexDisp;
    /** 表示非表示項目受信データ-性別選択;アイテム2-必須の区別-必須 */
    boolean isSexReq;
    /** 表示非表示項目受信データ-血液型;アイテム1-表示非表示-表示 */
    boolean isBloodDisp;
    /** 表示非表示項目受信データ-血液型;アイテム2-必須の区別-必須 */
    boolean isBloodReq;
    /** 表示非表示項目受信データ-住所;アイテム1-表示非表示-表示 */
    boolean isAddressDisp;
    /** 表示非表示項目受信データ-住所;アイテム2-必須の区別-必須 */
    boolean isAddresReq;
    /** 表示非表示項目受信データ-Eメール;アイテム1-表示非表示-表示 */
    boolean isMailDisp;
    /** 表示非表示項目受信データ-Eメール;アイテム2-必須の区別-必須 */
    boolean isMailReq;
    /** 表示非表示項目受信データ-年齢;アイテム１-表示非表示-表示 */
    boolean isAgeDisp;
    /** 表示非表示項目受信データ-年齢;アイテム2-必須の区別-必須 */
    boolean isAgeReq;
    /** 表示非表示項目受信データ-写真;アイテム1-表示非表示-表示 */
    boolean isPhotoDisp;
    /** 表示非表示項目受信データ-写真;アイテム2-必須の区別-必須 */
    boolean isPhotoReq;
    /** 表示非表示項目受信データ-一言メッセージ;アイテム1-表示非表示-表示 */
    boolean isImpressionDisp;
    /** 表示非表示項目受信データ-一言メッセージ;アイテム2-必須の区別-必須 */
    boolean isImpressionReq;
    /** 表示非表示項目受信データ-キーワード;アイテム1-表示非表示-表示 */
    boolean isKeywordDisp;
    /** 表示非表示項目受信データ-キーワード;アイテム2-必須の区別-必須 */
    boolean isKeywordReq;
    
    /** 表示非表示項目受信データ-名前;アイテム1-表示非表示-表示 */
    boolean isNameDisp;
    /** 表示非表示項目受信データ-名前;アイテム2-必須の区別-必須 */
    boolean isNameReq;
    /** 表示非表示項目受信データ-ふりがな;アイテム1-表示非表示-表示 */
    boolean isFuriganaDisp;
    /** 表示非表示項目受信データ-ふりがな;アイテム2-必須の区別-必須 */
    boolean isFuriganaReq;
    /** 表示非表示項目受信データ-ニックネーム;アイテム1-表示非表示-表示 */
    boolean isNicnameDisp;
    /** 表示非表示項目受信データ-ニックネーム;アイテム2-必須の区別-必須 */
    boolean isNicnameReq;
    /** 表示非表示項目受信データ-電話番号;アイテム1-表示非表示-表示 */
    boolean isTelDisp;
    /** 表示非表示項目受信データ-電話番号;アイテム2-必須の区別-必須 */
    boolean isTelReq;
    /** 表示非表示項目受信データ-プレゼント;アイテム1-表示非表示-表示 */
    boolean isPresentDisp;
    /** 表示非表示項目受信データ-プレゼント;アイテム2-必須の区別-必須 */
    boolean isPresentReq;
    
    /** 画像1に付加された注釈 */
	EditText ssPhotoNoteText;
    /** 画像2に付加された注釈 */
	EditText ssPhotoNoteText2;
    /** 画像3に付加された注釈 */
	EditText ssPhotoNoteText3;
    /** 画像1のタイトル */
	EditText ssPhotoTitleText;
    /** 画像2のタイトル */
	EditText ssPhotoTitleText2;
    /** 画像3のタイトル */
	EditText ssPhotoTitleText3;
	/**
	 * Photo slot (1 to 3) that the next picker result fills. It is set by the slot's button before
	 * the permission check and saved in onSaveInstanceState, because the picker result can arrive
	 * after the activity has been recreated.
	 */
	int selectedPhotoButtonNo;

    /** 画像1〜3のファイルパス・URI・表示用ImageView */
    String photoFilePath,photoFilePath2,photoFilePath3;
    /**
     * Cache-directory copies written by saveTempPhoto and read by uploadPhoto. Each is set only
     * once the entry upload has returned a detail name.
     */
    String photoFilePathTmp,photoFilePathTmp2,photoFilePathTmp3;
    /**
     * Content URIs from the picker. reCreateThumb2 and saveTempPhoto read them on Android 10 and
     * later, where the path fields hold only a display file name.
     */
    Uri photoFileUri,photoFileUri2,photoFileUri3;
    ImageView photoImg,photoImg2,photoImg3;
    /**
     * Pending-upload flags, one per slot. uploadSubscriptionData sets a flag for every filled slot
     * before any upload starts, and uploadPhoto clears its own flag. setCompleted runs once all
     * three are false.
     */
    boolean uploading1,uploading2,uploading3;
    /**
     * Set by getSubscriptionData to show whether any slot holds a photo, then passed to
     * uploadSubscriptionData.
     */
    private boolean use_pic;
    /**
     * Show whether the empty rows for slots 2 and 3 were opened. They are saved across recreation
     * so that onResume can reopen the rows even when no photo was chosen.
     */
    private boolean isDispFileSelect2 = false;
    private boolean isDispFileSelect3 = false;
    
    /** 編集用EditTextエリアのScrollView */
    ScrollView scrollView;
    
    /** 都道府県選択のスピナー */
    Spinner selectPrefSp;
    /** 市区町村選択のスピナー */
    Spinner selectCitySp;
    /** 選択された都道府県・市区町村の値(KeyValue) */
    KeyValuePair prefPairSelect,cityPairSelect;
    /** 都道府県・市区町村のリスト(都道府県配列 KeyValue配列)  */
    private ArrayList<String[]> mPrefList = new ArrayList<String[]>();

    /**
     * Placeholder until onCreate replaces it with the intent extra. Most methods read its getters
     * without a null check.
     */
    SubscriptionInfoData selectData = new SubscriptionInfoData();

    /**
     * Receives the screen-step events (input next, confirm edit and next, back, end).
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    
    /** ADMOB表示時点-設定値（取得した時点の）*/
    private String mKoukokuTiming;
    /** ADMOB表示-利用するかどうか */
    private String mUseKoukoku;
    /** ADMOB表示時点-応募の前*/
    private final String ADMOB_TIMING_BEFORE = "2";
    /** ADMOB表示時点-応募の後*/
    private final String ADMOB_TIMING_AFTER = "3";
    /** ADMOB表示終了フラグ */
    private boolean hasKoukokuFinished = false;
	/** ADMOB広告-応募時広告*/
    private String mIsAdmobKoukoku;
    /**
     * AdMob interstitial once loaded. It is null before loading, after a load failure and after
     * the ad has been dismissed or has failed to show. For timing "3" it is held until
     * setCompleted.
     */
    private InterstitialAd mInterstitialAd = null;

    /**
     * One map per survey question, built by makeSurveyArea. Keys are require_flg, survey_type,
     * survey_text and survey_id, plus the widgets for that type. A map is null when the question
     * is unused, has no choices or failed to build.
     */
    private HashMap<String,Object> mSurveyHash1;
    private HashMap<String,Object> mSurveyHash2;
    private HashMap<String,Object> mSurveyHash3;
    private HashMap<String,Object> mSurveyHash4;
    private HashMap<String,Object> mSurveyHash5;
    private HashMap<String,Object> mSurveyHash6;
    private HashMap<String,Object> mSurveyHash7;
    private HashMap<String,Object> mSurveyHash8;
    private HashMap<String,Object> mSurveyHash9;
    private HashMap<String,Object> mSurveyHash10;
    /**
     * Set true once the question's JSON parses, even when makeSurveyArea then returns null.
     * onSaveInstanceState therefore checks both the flag and the map.
     */
    private boolean mUseSurvey1=false;
    private boolean mUseSurvey2=false;
    private boolean mUseSurvey3=false;
    private boolean mUseSurvey4=false;
    private boolean mUseSurvey5=false;
    private boolean mUseSurvey6=false;
    private boolean mUseSurvey7=false;
    private boolean mUseSurvey8=false;
    private boolean mUseSurvey9=false;
    private boolean mUseSurvey10=false;

    /** 写真選択（フォトピッカー） */
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> selectPhoto(uri));
    /** 写真選択（コンテンツ取得） */
    ActivityResultLauncher<String> mGetPhotoContent =
            registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    // Both launchers end in selectPhoto. checkStoragePermission uses the photo
                    // picker on API 33 and later, and pickFilenameFromGalleryPhoto uses GetContent
                    // on API 29 to 32. A cancelled pick delivers null, which selectPhoto ignores.
                    SubscriptionActivity.this.selectPhoto(uri);
                }
            });
    
    /**
     * Builds the whole screen. It restores photo and ad state first, then aborts with a dialog
     * when there is no network. It then reads the entry data, builds surveys, fixed spinners,
     * dialogs and the description, starts area loading, sets up the AdMob timing, and finally
     * restores the saved field values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Photo and ad state is restored before the views exist because onResume and
        // onSaveInstanceState read these fields directly. Each key must match the one written in
        // onSaveInstanceState character for character.
        if (savedInstanceState != null) {
            selectedPhotoButtonNo = savedInstanceState.getInt("SUBSCRIPTION_SELECT_BTN_NO");
            photoFilePath = savedInstanceState.getString("SUBSCRIPTION_PHOTO_PATH1");
            photoFilePath2 = savedInstanceState.getString("SUBSCRIPTION_PHOTO_PATH2");
            photoFilePath3 = savedInstanceState.getString("SUBSCRIPTION_PHOTO_PATH3");
            String file_uri = savedInstanceState.getString("SUBSCRIPTION_FILE1_URI");
            if (file_uri != null) {
                photoFileUri = Uri.parse(file_uri);
            }
            // Key spelled exactly as onSaveInstanceState writes it. Changing only one side would
            // lose slot 2's URI on recreation.
            String file_uri2 = savedInstanceState.getString("SUBSCRIPTION_ILE2_URI");
            if (file_uri2 != null) {
                photoFileUri2 = Uri.parse(file_uri2);
            }
            String file_uri3 = savedInstanceState.getString("PSUBSCRIPTION_FILE3_URI");
            if (file_uri3 != null) {
                photoFileUri3 = Uri.parse(file_uri3);
            }
            // Restored so that a finished in-house ad is not launched again by the next button
            // after recreation.
            hasKoukokuFinished = savedInstanceState.getBoolean("SUBSCRIPTION_HAS_KOUKOKU_FINISHED", false);
            isDispFileSelect2 = savedInstanceState.getBoolean("SUBSCRIPTION_FILE_LAYOUT_DISP2", false);
            isDispFileSelect3 = savedInstanceState.getBoolean("SUBSCRIPTION_FILE_LAYOUT_DISP3", false);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // アクショバー非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Must follow requestWindowFeature, because Android rejects feature requests once content
        // has been set.
        setContentView(R.layout.activity_subscription);
        
        // ネットワーク接続チェック
        if (!AppModel.checkNetwork(this)) {
            // No listener or spinner is wired after this return. The dialog's OK finishes the
            // activity, and dispatchKeyEvent checks for the still-null end layout.
            showServerErrorDialog();
            return;
        }
        
        // 表示内容の準備・設定
        
        Intent intent = getIntent();
        // A missing extra leaves selectData null, and the getter calls that follow would fail, so
        // callers must always supply it.
        selectData = (SubscriptionInfoData)intent.getSerializableExtra("data");
        
        // 画面サイズ取得
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The density is read before the dpi values because makeSurveyArea, called a few lines
        // further down, needs it for its margins.
        mDensity = metrics.density;
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // xdpi and ydpi are dots per inch. The thumbnail code treats these values minus 60 as its
        // target box.
        windowWidth=(int)metrics.xdpi;
        windowHeight=(int)metrics.ydpi;
        
        // フラグの初期設定
        isFirstSetCity = true;
        // Reset for each creation, since none of these flags is saved in the Bundle.
        isError = false;
        
        // 画面レイアウトの切替準備
        scrollView = (ScrollView)findViewById(R.id.subscriptionScrollView);
        // The three screens are fetched before any survey or button code, because those handlers
        // switch them.
        subscriptionContributionLayout = (LinearLayout)findViewById(R.id.includeSubscriptionContribution);
        subscriptionConfirmLayout = (LinearLayout)findViewById(R.id.includeSubscriptionConfirm);
        subscriptionEndLayout = (LinearLayout)findViewById(R.id.includeSubscriptionEnd);
        // 応募入力画面を表示、応募確認画面／応募完了画面を非表示にする
        subscriptionContributionLayout.setVisibility(View.VISIBLE);
        subscriptionConfirmLayout.setVisibility(View.GONE);
        subscriptionEndLayout.setVisibility(View.GONE);
        
        // The survey containers must be found before makeSurveyArea runs, because it adds views to
        // both.
        customSurveyImputBase = (LinearLayout)findViewById(R.id.customSurveyImputBase);
        customSurveyConfirmBase = (LinearLayout)findViewById(R.id.customSurveyConfirmBase);
        
        // Questions are considered only when use_survey is exactly "1". Each non-empty question
        // string is parsed and built in order 1 to 10, so that order is their order on screen.
        if ("1".equals(selectData.getUse_survey())) {
            String survey1 = selectData.getsurvey1();
            if (!"".equals(survey1)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey1);
                    // The flag is set only after the JSON parses. A JSONException skips this
                    // question and leaves both the flag and the map at their defaults.
                    mUseSurvey1 = true;
                    // The Bundle key passed here is the one onSaveInstanceState writes this
                    // question's answer under, so the answer comes back inside makeSurveyArea.
                    mSurveyHash1 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER1");
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            String survey2 = selectData.getsurvey2();
            if (!"".equals(survey2)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey2);
                    mUseSurvey2 = true;
                    mSurveyHash2 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER2");
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            String survey3 = selectData.getsurvey3();
            if (!"".equals(survey3)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey3);
                    mUseSurvey3 = true;
                    mSurveyHash3 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER3");
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            
            String survey4 = selectData.getsurvey4();
            if (!"".equals(survey4)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey4);
                    mUseSurvey4 = true;
                    mSurveyHash4 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER4");
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            
            String survey5 = selectData.getsurvey5();
            if (!"".equals(survey5)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey5);
                    mUseSurvey5 = true;
                    mSurveyHash5 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER5");
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            
            String survey6 = selectData.getsurvey6();
            if (!"".equals(survey6)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey6);
                    mUseSurvey6 = true;
                    mSurveyHash6 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER6");
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            
            String survey7 = selectData.getsurvey7();
            if (!"".equals(survey7)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey7);
                    mUseSurvey7 = true;
                    mSurveyHash7 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER7");
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            String survey8 = selectData.getsurvey8();
            if (!"".equals(survey8)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey8);
                    mUseSurvey8 = true;
                    mSurveyHash8 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER8");
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            String survey9 = selectData.getsurvey9();
            if (!"".equals(survey9)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey9);
                    mUseSurvey9 = true;
                    mSurveyHash9 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER9");
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            String survey10 = selectData.getsurvey10();
            if (!"".equals(survey10)) {
                try {
                    JSONObject surveyJson = new JSONObject(survey10);
                    mUseSurvey10 = true;
                    mSurveyHash10 = makeSurveyArea(surveyJson, savedInstanceState, "SUBSCRIPTION_SURVEY_ANSWER10");
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            
            // Both survey containers are shown together so that the input and confirmation views
            // list the same questions.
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
        // setVisible, just above, and setRequire both need the layouts found above. The flags they
        // set are read by validation, the confirmation view and the restore code, so both calls
        // must come before any of those.
        setRequire();
        
        // 保存済みのユーザー情報を入力欄にセットする
        SharedPreferences pref = SpAppPref.getPref(this);
        mailText = (EditText)findViewById(R.id.subscriptionMailEdit);
        // Saved mail is prefilled only when the mail group is shown. A hidden group's field stays
        // empty, and getSubscriptionData still sends it as "".
        if (isMailDisp) {
            mailText.setText(pref.getString("MAIL_ADDRESS", ""));
        }
        nameText = (EditText)findViewById(R.id.subscriptionNameKanjiEdit);
        // Name, zip code, city, town and room are prefilled from preferences whether or not their
        // groups are shown.
        nameText.setText(pref.getString("FULL_NAME", ""));
        zipcodeText = (EditText)findViewById(R.id.subscriptionZipcodeEdit);
        zipcodeText.setText(pref.getString("ZIP_CODE", ""));
        cityText = (EditText)findViewById(R.id.subscriptionCityText);
        cityText.setText(pref.getString("CITY_NAME", ""));
        // The free-text city field starts hidden. The prefecture listener shows it only for
        // prefectures without a city adapter.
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
        // Handles the next step. It reads every field, collects error lines for shown, required
        // and empty groups and required surveys, then either shows them in one dialog or copies
        // all values into the confirmation view. It also hides unused rows there, may launch the
        // in-house ad, and switches to confirmation.
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // キーボード非表示
                hideKeyboard();
                // Ignored until the area lists have loaded.
                if (selectPrefSp == null) {
                    return;
                }
                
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
                // Holds the prefecture display name. The key is the code, which
                // getSubscriptionData and the ad query use.
                String prefData = prefPairSelect.getValue();
                // 市区町村をリセット
                cityData = "";
                // 選択された市区町村を取得
                cityPairSelect = (KeyValuePair) selectCitySp.getSelectedItem();
                // A city comes from the spinner only for prefectures whose key is in
                // MAIN_PREF_CODE_INFO, and otherwise from the free-text field. getSubscriptionData
                // makes the same choice with MAIN_PREF_NAME_INFO, so both maps need matching keys
                // for the confirmation and the sent data to agree.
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
                // Holds the display label, used only for the required check and the confirmation
                // view. The blank first entry gives "", which counts as unselected.
                // getSubscriptionData sends the key instead.
                String bloodData = pair.getValue();
                //年齢保存
                pair = (KeyValuePair) selectAgeSp.getSelectedItem();
                // Holds the label with its unit suffix, for example "30歳". The blank first entry
                // yields "".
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
                // Holds the present's display name. The present number is the key that
                // getSubscriptionData sends.
                String presentData = pair.getValue();
                
                // Collects one message per failed check, joined by CRLF, in the order the checks
                // run. An empty builder after all checks means the form passes.
                StringBuilder sb = new StringBuilder();
                
                // Address checks apply only when the group is both shown and required. An optional
                // address passes even when it is completely empty.
                if (isAddressDisp && isAddresReq) {
                    if (StringUtils.isEmptyTrm(zipData)) {
                        if (sb.length() > 0) sb.append("\r\n");
                        sb.append(getString(R.string.subscription_postal_code_error));
                    }
                    // "市町村" is the label of the blank first entry that createAreaSpinner puts in
                    // every city adapter, so this catches a city spinner left unselected.
                    if ("市町村".equals(cityData)) {
                        if (sb.length() > 0) sb.append("\r\n");
                        sb.append(getString(R.string.unselected_city_error));
                    }
                    // Catches an empty free-text city, which is used for prefectures without a
                    // city list.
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
                    if (sb.length() > 0) sb.append("\r\n");
                    sb.append(presentName + "を選択してください。");
                }
                // ここから各種アンケート
                HashMap<String, Object> surveyHash = null;
                // Walks questions 1 to 10 by index. A null map (unused, choice-less or failed) is
                // skipped, so only built questions are checked.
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
                    // Both values were stored boxed by makeSurveyArea and are unboxed here. Types
                    // 0 and 1 are single- and multi-line text, 2 is radio, 3 is checkbox and 4 is
                    // a spinner.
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
                            // -1 is RadioGroup's value when no button is checked.
                            if (id == -1) {
                                if (sb.length() > 0) sb.append("\r\n");
                                sb.append(survey_text + "を選択してください。");
                            }   
                        } else if (survey_type == 3) {
                            // Stays true until a checked box is found. It is the failure condition
                            // for a required multi-select.
                            boolean allcheck = true;
                            ArrayList<CheckBox> checkBoxList = AppModel.autoCast(surveyHash.get("checkBoxList"));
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
                            // Writes the chosen label into the confirmation view during
                            // validation. The confirmation loop below sets it again, writing ""
                            // for the blank entry.
                            tv.setText(keyValuePair.getValue());
                            
                            // The blank first entry added by makeSurveyArea has key "", so an
                            // untouched spinner fails here.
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
                    // A custom impression title from the entry data replaces the default message
                    // text.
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
                
                // The dialog is rebuilt with the new message before each show, because the builder
                // fixes the message when setMessage is called.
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
                    // The campaign title appears on the confirmation view whatever the display
                    // flags are.
                    winNameText.setText(winName);
                    // メアドを確認画面にセットする
                    TextView mailText = (TextView)findViewById(R.id.ssConfirmMail);
                    mailText.setText(mailData);
                    // Row layouts are fetched here so the visibility block below can show or hide
                    // them by the display flags.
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
                    // Prefecture, city and town are joined with no separator and the room goes on
                    // its own line, so an empty room leaves a trailing blank line.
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
                        // The text answer is copied as it stands. An empty answer leaves the
                        // confirmation value blank.
                        if (survey_type == 0 || survey_type == 1) {
                            EditText editText = (EditText)surveyHash.get("editText");
                            TextView confirmEditText = (TextView)surveyHash.get("confirmEditText");
                            confirmEditText.setText(editText.getText().toString());
                        } else if (survey_type == 2) {
                            RadioGroup radioGroup = (RadioGroup) surveyHash.get("radioGroup");
                            int radioId = radioGroup.getCheckedRadioButtonId();
                            int ansNo = -1;
                            if (radioId != -1) {
                                RadioButton checkedRb = (RadioButton)findViewById(radioId);
                                // Each option's tag is its question_id. The button is found by the
                                // id generateViewId gave it, so the lookup only works for buttons
                                // attached to this activity's view tree.
                                ansNo = (int)checkedRb.getTag();
                            }
                            
                            HashMap<Integer, TextView> surveyAnswerTextViewHash =
                                    AppModel.autoCast(surveyHash.get("radioButtons_confirm"));
                            Set<Integer> keySet = surveyAnswerTextViewHash.keySet();
                            for (Integer key : keySet) {
                                TextView editText = surveyAnswerTextViewHash.get(key);
                                // Only the chosen option's confirmation row stays visible. With
                                // nothing checked, ansNo stays -1 and no option row stays visible.
                                if (key == ansNo) {
                                    editText.setVisibility(View.VISIBLE);
                                } else {
                                    editText.setVisibility(View.GONE);
                                }                                
                            }
                        } else if (survey_type == 3) {
                            ArrayList<CheckBox> checkBoxList = AppModel.autoCast(surveyHash.get("checkBoxList"));
                            ArrayList<TextView> confirmTextViewList = AppModel.autoCast(surveyHash.get("checkBoxList_confirm"));
                            // Maps question_id to checked state. Confirmation rows carry the same
                            // tags, so each row is shown exactly when its box is checked.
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
                                // Every confirmation TextView was created next to a checkbox with
                                // the same tag in makeSurveyArea, so the lookup always finds a
                                // value to unbox.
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
                            
                            // The blank entry shows as an empty value rather than its prompt
                            // label.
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
                    // Every other row is set both ways from its display flag on each pass, so a
                    // repeated trip to confirmation stays consistent.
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
                    	// Sex starts from the saved SEX key. When the sex group is in use, the
                    	// current spinner key replaces it, and the blank entry gives "".
                    	String sexStr = pref.getString("SEX", "");
                        if ("1".equals(selectData.getUse_sex())) {
                        	if (selectSexSp != null) {
                        		pair = (KeyValuePair) selectSexSp.getSelectedItem();
                        		sexStr = pair.getKey();
                            } else {
                                sexStr = "";
                            }
                        } 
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
                        
                        // Saved codes are the fallback. With the address group in use, the live
                        // prefecture key is used instead, and the live city key only while the
                        // city spinner is visible.
                        String pref_code = pref.getString("PREF_CODE", "");
                        String city_code = pref.getString("CITY_CODE", "");
                        // 管理画面にて住所を利用するとなっている場合は、実際に選択された都道府県・市区町村を格納する
                        if ("1".equals(selectData.getUse_address())) {
                            pref_code = prefPairSelect.getKey();
                            if (selectCitySp.getVisibility() == View.VISIBLE) {
                                city_code = cityPairSelect.getKey();
                            }
                        }
                        
                        // The five values are inserted with String.format without encoding, as id,
                        // s (sex), a (age), p (prefecture) and c (city). For example, id 12 with
                        // sex "2" and age "30" gives "?id=12&s=2&a=30&p=…&c=…".
                        String url = "https://ap.prize-app.example/api/prize_koukoku.php" + String.format("?id=%s&s=%s&a=%s&p=%s&c=%s", selectData.getId(), sexStr, ageStr, pref_code, city_code);
                        i.putExtra("url", url);
                        startActivityForResult(i, REQUEST_KOUKOKU_CODE);
                    }
                    
                    mFirebaseAnalytics.logEvent("hab_prize_input_next", new Bundle());
                    
                    subscriptionContributionLayout.setVisibility(View.GONE);
                    subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                    // Scrolls back to the top so the confirmation view opens at its heading rather
                    // than at the form's scroll position.
                    scrollView.scrollTo(0, 0);
                }
            }
        });
        ImageView modifyButton = (ImageView)findViewById(R.id.subscription_modify);
        // Returns to the form. Input survives because the form views were only hidden.
        modifyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mFirebaseAnalytics.logEvent("hab_prize_confirm_edit", new Bundle());

                // キーボード非表示
                hideKeyboard();
                
                subscriptionConfirmLayout.setVisibility(View.GONE);
                subscriptionContributionLayout.setVisibility(View.VISIBLE);
            }
        });
        ImageView fixButton = (ImageView)findViewById(R.id.subscription_fix);
        // Confirms the entry. It shows the end layout at once as the sending state and hides the
        // header back button. Any upload failure switches back to confirmation with an error
        // dialog.
        fixButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mFirebaseAnalytics.logEvent("hab_prize_confirm_next", new Bundle());

                // キーボード非表示
                hideKeyboard();
                
                // 応募完了画面へ切り替え
                subscriptionConfirmLayout.setVisibility(View.GONE);
                subscriptionEndLayout.setVisibility(View.VISIBLE);
                
                // ヘッダの戻るボタンを非表示にする
                findViewById(R.id.btnHeaderBack).setVisibility(View.GONE);
                
                // アップロード処理開始
                JSONObject json_data = getSubscriptionData();
                // getSubscriptionData must run first because it sets use_pic, whose value is
                // passed here.
                uploadSubscriptionData(json_data, use_pic);
            }
        });
        ImageView subscriptionEndListBtn = (ImageView)findViewById(R.id.subscriptionEndListBtn);
        subscriptionEndListBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Closes only this activity, returning to whatever screen opened it.
                finish();
            }
        });
        ImageView subscriptionEndBtn = (ImageView)findViewById(R.id.subscriptionEndBtn);
        subscriptionEndBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // メイン画面へ移動
                Intent intent2 = new Intent(SubscriptionActivity.this, MainActivity.class);
                // CLEAR_TOP removes any activities above an existing MainActivity, so the user
                // lands on the main screen rather than on another stacked copy.
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
                finish();
            }
        });
        
        // 写真関連の処理
        photoImg = (ImageView)findViewById(R.id.ssImage);
        thumbLayout = (LinearLayout)findViewById(R.id.ssThumbLayout);
        // Slot 1's thumbnail row stays hidden until a photo has been decoded into it.
        thumbLayout.setVisibility(View.GONE);
        ImageView photoBtn = (ImageView)findViewById(R.id.ssBtnPhotoSelect);
        photoBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The slot is recorded before the permission and picker flow, because the result
                // callback reads this field to decide where the photo goes.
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
        // The first add button reveals slot 2 and the second add button. The second reveals slot
        // 3, so at most three slots ever appear. Each flag is saved for recreation.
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
        // The prefecture list is cached in the application model. With no prefecture list, both
        // lists load in sequence. With prefectures but no cities, only cities load. With both, the
        // spinners are built immediately. selectPrefSp stays null until one of these paths
        // finishes.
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

        // The fixed spinners must exist before setValueBySavedInstance runs at the end of
        // onCreate, because it sets their positions.
        createBloodSp();
        createSexSp();
        createAgeSpinner();
                
        // ダイアログを作成
        createHomeAlertDialog();

        // ラベルにくじ名を表示
        TextView campaignName = (TextView)findViewById(R.id.subscriptionDisp);
        campaignName.setText(selectData.getTitle());
        
        String viewtext = selectData.getViewtext();
        // Runs after setVisible, so these rules win. The description block is hidden when the text
        // is blank, and the link is hidden unless both the URL and the label are non-blank and not
        // the text "null".
        if (StringUtils.isEmptyTrm(viewtext)) {
            descriptionLayout.setVisibility(View.GONE);
        } else {
            TextView descriptionText = (TextView)findViewById(R.id.ssDescriptionText);
            descriptionText.setText(viewtext);
            final TextView linkText = (TextView) findViewById(R.id.subscriptionLink);
            if(StringUtils.isEmptyTrm(selectData.getLink_url()) || "null".equals(selectData.getLink_url()) || StringUtils.isEmptyTrm(selectData.getLink_label()) || "null".equals(selectData.getLink_label())){
                linkText.setVisibility(View.GONE);
            }else{
                StringBuilder builder = new StringBuilder();
                // The anchor is built by plain concatenation, and Html.fromHtml turns it into a
                // clickable span.
                builder.append("<a href=\"");
                builder.append(selectData.getLink_url());
                builder.append("\">");
                builder.append(selectData.getLink_label());
                builder.append("</a>");
                // API 24 and later use the flag overload. Older releases only have the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    linkText.setText(Html.fromHtml(builder.toString(),Html.FROM_HTML_MODE_LEGACY));
                } else {
                    linkText.setText(Html.fromHtml(builder.toString()));
                }
                // Without LinkMovementMethod the span is drawn but taps do not open it.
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
                // Asks before leaving, since leaving discards the form.
                dispHomeDialog.show();
            }
        });
        
        mUseKoukoku = selectData.getUse_koukoku();
        mKoukokuTiming = selectData.getKoukoku_timing();
        mIsAdmobKoukoku = selectData.getIs_admob_koukoku();
        
        // AdMob runs when ads are on and the AdMob flag is "1". Timing "2" (before entry) loads
        // only on a fresh start and hides the form until the ad closes or fails. Timing "3" (after
        // entry) loads on every creation and shows its view, and the ad waits for setCompleted.
        if ("1".equals(mUseKoukoku) && "1".equals(mIsAdmobKoukoku)) {
            if ((savedInstanceState == null && ADMOB_TIMING_BEFORE.equals(mKoukokuTiming)) || ADMOB_TIMING_AFTER.equals(mKoukokuTiming))  {
                if (ADMOB_TIMING_BEFORE.equals(mKoukokuTiming)) {
                    subscriptionContributionLayout.setVisibility(View.GONE);
                } else {
                    findViewById(R.id.subscription_koukoku_admob).setVisibility(View.VISIBLE);
                }
                
                AdRequest adRequest = new AdRequest.Builder().build();
                // Loading is asynchronous and the callbacks arrive on the main thread, so they can
                // change views directly.
                InterstitialAd.load(this, getString(R.string.admob_app_unit_fullscreen),
                        adRequest, new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                mInterstitialAd = interstitialAd;
                                // Only the before-entry timing shows the ad on load. For the
                                // after-entry timing the loaded ad is kept until setCompleted.
                                if (ADMOB_TIMING_BEFORE.equals(mKoukokuTiming)) {
                                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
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
                                // On a failed load the form comes back, and for timing "3"
                                // setCompleted sees null and goes straight on.
                                mInterstitialAd = null;
                                subscriptionContributionLayout.setVisibility(View.VISIBLE);
                            }
                        });
            }
        } else if ("1".equals(mUseKoukoku) && "0".equals(mKoukokuTiming)) {
            ((TextView) findViewById(R.id.subscription_koukoku)).setVisibility(View.VISIBLE);
        } 

        if (savedInstanceState != null) {
            // Runs last because it sets the fixed spinners' positions. Area spinners restore
            // themselves in createAreaSpinner, since their data may arrive later.
            setValueBySavedInstance(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /*********************************
     * [LC] onResume
     ********************************/
    @Override
    protected void onResume() {
        // Rebuilds any thumbnail that is lost after recreation. Below Android 10 it decodes from
        // the stored file path. From 10 on it decodes from the stored URI, because the path field
        // then holds only a display name.
        super.onResume();
        // 選択済みの写真のサムネイルが非表示なら再生成（Android 10以降はUriから再生成）
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
            if ( photoFilePath != null ) {
                // A hidden thumbnail row means slot 1 has not been drawn in this activity instance
                // yet, so it is decoded again.
                if ( findViewById(R.id.ssThumbLayout).getVisibility() == View.GONE )
                    reCreateThumb(photoFilePath, 1);
            }
            if ( photoFilePath2 != null ) {
                // Slot 2's row being hidden marks a fresh instance. The add buttons are rearranged
                // to match the state of a row opened by hand.
                if ( findViewById(R.id.photoLayout2).getVisibility() == View.GONE ) {
                    reCreateThumb(photoFilePath2, 2);
                    findViewById(R.id.addPhotoButton1).setVisibility(View.GONE);
                    findViewById(R.id.photoLayout2).setVisibility(View.VISIBLE);
                    findViewById(R.id.addPhotoButton2).setVisibility(View.VISIBLE);
                }
            }
            if ( photoFilePath3 != null ) {
                if ( findViewById(R.id.photoLayout3).getVisibility() == View.GONE ) {
                    reCreateThumb(photoFilePath3, 3);
                    findViewById(R.id.addPhotoButton2).setVisibility(View.GONE);
                    findViewById(R.id.photoLayout3).setVisibility(View.VISIBLE);
                }
            }
        } else {
            if ( photoFilePath != null ) {
                if ( findViewById(R.id.ssThumbLayout).getVisibility() == View.GONE )
                    reCreateThumb2(1);
            }
            if ( photoFilePath2 != null ) {
                if ( findViewById(R.id.photoLayout2).getVisibility() == View.GONE ) {
                    reCreateThumb2(2);
                    findViewById(R.id.addPhotoButton1).setVisibility(View.GONE);
                    findViewById(R.id.photoLayout2).setVisibility(View.VISIBLE);
                    findViewById(R.id.addPhotoButton2).setVisibility(View.VISIBLE);
                }
            }
            if ( photoFilePath3 != null ) {
                if ( findViewById(R.id.photoLayout3).getVisibility() == View.GONE ) {
                    reCreateThumb2(3);
                    findViewById(R.id.addPhotoButton2).setVisibility(View.GONE);
                    findViewById(R.id.photoLayout3).setVisibility(View.VISIBLE);
                }
            }
        }

        // 空だったレイアウトを表示する
        if (isDispFileSelect2) {
            findViewById(R.id.photoLayout2).setVisibility(View.VISIBLE);
            findViewById(R.id.addPhotoButton1).setVisibility(View.GONE);
            findViewById(R.id.addPhotoButton2).setVisibility(View.VISIBLE);
        }
        if (isDispFileSelect3) {
            findViewById(R.id.photoLayout3).setVisibility(View.VISIBLE);
            findViewById(R.id.addPhotoButton2).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves each group only when its use flag is "1", mirroring setValueBySavedInstance.
        // Spinners are saved as positions and texts as strings, and survey answers use
        // per-question keys that makeSurveyArea reads back.
        super.onSaveInstanceState(outState);
        //入力情報の保存

        outState.putBoolean("SUBSCRIPTION_HAS_KOUKOKU_FINISHED", hasKoukokuFinished);

        //フォトレイアウトの表示状態を保存
        outState.putBoolean("SUBSCRIPTION_FILE_LAYOUT_DISP2",isDispFileSelect2);
        outState.putBoolean("SUBSCRIPTION_FILE_LAYOUT_DISP3",isDispFileSelect3);

        //郵便番号
        if(selectData.getUse_address().equals("1")){
            outState.putString("SUBSCRIPTION_ZIP_CODE",zipcodeText.getText().toString());
            // The spinner positions are saved only once the area lists have loaded.
            if (selectPrefSp != null) {
                // Saved as positions, not codes. createAreaSpinner reads them back against the
                // same adapters, which are rebuilt in the same order.
                outState.putInt("SUBSCRIPTION_PREF_CODE",selectPrefSp.getSelectedItemPosition());
                outState.putInt("SUBSCRIPTION_CITY_CODE",selectCitySp.getSelectedItemPosition());
            }
            // City, town and room text are saved even when the city spinner is in use, so a
            // free-text city survives too.
            outState.putString("SUBSCRIPTION_CITY_TEXT",cityText.getText().toString());
            outState.putString("SUBSCRIPTION_TOWN_TEXT",townText.getText().toString());
            outState.putString("SUBSCRIPTION_ROOM_TEXT",roomText.getText().toString());
        }
        //お名前
        if(selectData.getUse_name().equals("1")){
            outState.putString("SUBSCRIPTION_USER_NAME",nameText.getText().toString());
        }
        //お名前(ふりがな)
        if(selectData.getUse_furigana().equals("1")){
            outState.putString("SUBSCRIPTION_USER_NAME_KANA",furiganaText.getText().toString());
        }
        //ニックネーム
        if(selectData.getUse_nickname().equals("1")) {
            outState.putString("SUBSCRIPTION_NICK_NAME",nicnameText.getText().toString());
        }
        //年齢
        if(selectData.getUse_age().equals("1")){
            // The age position overrides the birthdate-derived default on restore.
            outState.putInt("SUBSCRIPTION_AGE",selectAgeSp.getSelectedItemPosition());
        }
        //性別
        if(selectData.getUse_sex().equals("1")) {
            outState.putInt("SUBSCRIPTION_SEX",selectSexSp.getSelectedItemPosition());
        }
        //メールアドレス
        if(selectData.getUse_mailaddress().equals("1")) {
            outState.putString("SUBSCRIPTION_MAIL_ADDR",mailText.getText().toString());
        }
        //電話番号
        if(selectData.getUse_tel().equals("1")){
            outState.putString("SUBSCRIPTION_TEL",phoneText.getText().toString());
        }
        //血液型
        if(selectData.getUse_blood().equals("1")) {
            outState.putInt("SUBSCRIPTION_BLOOD",selectBloodSp.getSelectedItemPosition());
        }
        //キーワード
        if(selectData.getUse_keyword().equals("1")) {
            outState.putString("SUBSCRIPTION_KEYWORD",keywordText.getText().toString());
        }
        //プレゼント
        if(selectData.getUse_present().equals("1")) {
            outState.putInt("SUBSCRIPTION_PRESENT",selectPresentSp.getSelectedItemPosition());
        }
        //感想
        if(selectData.getUse_impression().equals("1")) {
            outState.putString("SUBSCRIPTION_INPUT_SUBSCRIPTION",impressionText.getText().toString());
        }

        // 添付画像1・2･3
        if(selectData.getUse_pic().equals("1")) {
            // The slot number and both photo forms (path and URI) are saved, because a picker
            // result may arrive after recreation and onResume needs them for thumbnails.
            outState.putInt("SUBSCRIPTION_SELECT_BTN_NO", selectedPhotoButtonNo);
            outState.putString("SUBSCRIPTION_PHOTO_PATH1", photoFilePath);
            outState.putString("SUBSCRIPTION_PHOTO_PATH2", photoFilePath2);
            outState.putString("SUBSCRIPTION_PHOTO_PATH3", photoFilePath3);

            // URIs are stored as strings and parsed back in onCreate.
            if (photoFileUri != null) {
                outState.putString("SUBSCRIPTION_FILE1_URI", photoFileUri.toString()) ;
            }
            if (photoFileUri2 != null) {
                outState.putString("SUBSCRIPTION_ILE2_URI", photoFileUri2.toString()) ;
            }
            if (photoFileUri3 != null) {
                outState.putString("PSUBSCRIPTION_FILE3_URI", photoFileUri3.toString()) ;
            }
        }

        //アンケート
        if(selectData.getUse_survey().equals("1")) {
            // Each in-use, built question is saved under SUBSCRIPTION_SURVEY_ANSWERn, with the
            // stored type depending on the question: a string for text, an int for radio, an int
            // list for checkboxes and a string key for spinners.
            for (int i = 1; i < 11; i++) {
                // アンケート質問情報クラス
                HashMap<String, Object> surveyHash = null;
                // 保存キー
                String saveSurveyKey = "";

                // 各アンケート設問情報を取得
                if (i == 1) {
                    // アンケートを使っている場合のみアンケートに答えを判定
                    if (!this.mUseSurvey1) continue;
                    surveyHash = this.mSurveyHash1;
                    saveSurveyKey = "SUBSCRIPTION_SURVEY_ANSWER1";
                } else if (i == 2) {
                    // アンケートを使っている場合のみアンケートに答えを判定
                    if (!this.mUseSurvey2) continue;
                    surveyHash = this.mSurveyHash2;
                    saveSurveyKey = "SUBSCRIPTION_SURVEY_ANSWER2";
                } else if (i == 3) {
                    // アンケートを使っている場合のみアンケートに答えを判定
                    if (!this.mUseSurvey3) continue;
                    surveyHash = this.mSurveyHash3;
                    saveSurveyKey = "SUBSCRIPTION_SURVEY_ANSWER3";
                } else if (i == 4) {
                    // アンケートを使っている場合のみアンケートに答えを判定
                    if (!this.mUseSurvey4) continue;
                    surveyHash = this.mSurveyHash4;
                    saveSurveyKey = "SUBSCRIPTION_SURVEY_ANSWER4";
                } else if (i == 5) {
                    // アンケートを使っている場合のみアンケートに答えを判定
                    if (!this.mUseSurvey5) continue;
                    surveyHash = this.mSurveyHash5;
                    saveSurveyKey = "SUBSCRIPTION_SURVEY_ANSWER5";
                } else if (i == 6) {
                    // アンケートを使っている場合のみアンケートに答えを判定
                    if (!this.mUseSurvey6) continue;
                    surveyHash = this.mSurveyHash6;
                    saveSurveyKey = "SUBSCRIPTION_SURVEY_ANSWER6";
                } else if (i == 7) {
                    // アンケートを使っている場合のみアンケートに答えを判定
                    if (!this.mUseSurvey7) continue;
                    surveyHash = this.mSurveyHash7;
                    saveSurveyKey = "SUBSCRIPTION_SURVEY_ANSWER7";
                } else if (i == 8) {
                    // アンケートを使っている場合のみアンケートに答えを判定
                    if (!this.mUseSurvey8) continue;
                    surveyHash = this.mSurveyHash8;
                    saveSurveyKey = "SUBSCRIPTION_SURVEY_ANSWER8";
                } else if (i == 9) {
                    // アンケートを使っている場合のみアンケートに答えを判定
                    if (!this.mUseSurvey9) continue;
                    surveyHash = this.mSurveyHash9;
                    saveSurveyKey = "SUBSCRIPTION_SURVEY_ANSWER9";
                } else {
                    // アンケートを使っている場合のみアンケートに答えを判定
                    if (!this.mUseSurvey10) continue;
                    surveyHash = this.mSurveyHash10;
                    saveSurveyKey = "SUBSCRIPTION_SURVEY_ANSWER10";
                }

                if (surveyHash == null) continue;
                // 質問情報のタイプ取得 0,1=テキスト入力
                int surveyType = (Integer) surveyHash.get("survey_type");

                if ((surveyType == 0) || (surveyType == 1)) {

                    EditText surveyText = (EditText) surveyHash.get("editText");
                    // Empty text is saved too, and makeSurveyArea simply sets it back.
                    outState.putString(saveSurveyKey, surveyText.getText().toString());

                } else if (surveyType == 2) {

                    // 質問情報のタイプ 2 = 単一選択の場合

                    // 肢リストのラジオグループを取得
                    RadioGroup surveyRadioGroup;
                    surveyRadioGroup = (RadioGroup) surveyHash.get("radioGroup");

                    // 選択された肢を取得
                    int rbId = surveyRadioGroup.getCheckedRadioButtonId();

                    // 肢の選択があった場合のみ
                    if (rbId != -1) {
                        RadioButton checkedRb = (RadioButton) findViewById(rbId);
                        // The saved value is the option's question_id tag, not the view id, since
                        // generated view ids differ after recreation.
                        int answerId = (Integer) checkedRb.getTag();
                        // Nothing is stored when no option is checked.
                        outState.putInt(saveSurveyKey, answerId);
                    }

                } else if (surveyType == 3) {
                    // 質問情報のタイプ 3 = 複数選択の場合
                    ArrayList<CheckBox> checkBoxList = AppModel.autoCast(surveyHash.get("checkBoxList"));

                    Integer answerId;
                    ArrayList<Integer> answerIdList = new ArrayList<Integer>(); //選択された答えIdの配列
                    for (CheckBox checkBox : checkBoxList) {
                        answerId = (Integer) checkBox.getTag();

                        if (checkBox.isChecked()) {
                            answerIdList.add(answerId);
                        }
                    }
                    // The checked question_ids are saved, possibly as an empty list.
                    // makeSurveyArea checks every box whose tag is in the list.
                    outState.putIntegerArrayList(saveSurveyKey, answerIdList);

                } else if (surveyType == 4) {
                    // 質問情報のタイプ 4 = セレクトボックスの場合
                    Spinner spinner = (Spinner) surveyHash.get("survey_sp");

                    // 回答があれば保存
                    KeyValuePair keyValue = (KeyValuePair) spinner.getSelectedItem();
                    // The blank entry is not saved, so makeSurveyArea falls back to position 0.
                    if (!"".equals(keyValue.getKey())) {
                        outState.putString(saveSurveyKey, keyValue.getKey());
                    }
                }
            }
        }
    }

//保存したデータの復元
    public void setValueBySavedInstance(Bundle savedInstanceState) {
        //郵便番号
        if(selectData.getUse_address().equals("1")){
            // Restores the text fields and fixed spinners written by onSaveInstanceState, under
            // the same use flags. Address spinner positions and survey answers are restored by
            // createAreaSpinner and makeSurveyArea instead.
            zipcodeText.setText(savedInstanceState.getString("SUBSCRIPTION_ZIP_CODE"));
            cityText.setText(savedInstanceState.getString("SUBSCRIPTION_CITY_TEXT"));
            townText.setText(savedInstanceState.getString("SUBSCRIPTION_TOWN_TEXT"));
            roomText.setText(savedInstanceState.getString("SUBSCRIPTION_ROOM_TEXT"));
        }
        //お名前
        if(selectData.getUse_name().equals("1")){
            nameText.setText(savedInstanceState.getString("SUBSCRIPTION_USER_NAME"));
        }
        //お名前(ふりがな)
        if(selectData.getUse_furigana().equals("1")){
            furiganaText.setText(savedInstanceState.getString("SUBSCRIPTION_USER_NAME_KANA"));
        }
        //ニックネーム
        if(selectData.getUse_nickname().equals("1")) {
            nicnameText.setText(savedInstanceState.getString("SUBSCRIPTION_NICK_NAME"));
        }
        //年齢
        if(selectData.getUse_age().equals("1")){
            // The positions come back exactly as saved, so the adapters must be built with the
            // same entries in the same order as before.
            selectAgeSp.setSelection(savedInstanceState.getInt("SUBSCRIPTION_AGE"));
        }
        //性別
        if(selectData.getUse_sex().equals("1")) {
            selectSexSp.setSelection(savedInstanceState.getInt("SUBSCRIPTION_SEX"));
        }
        //メールアドレス
        if(selectData.getUse_mailaddress().equals("1")) {
            mailText.setText(savedInstanceState.getString("SUBSCRIPTION_MAIL_ADDR"));
        }
        //電話番号
        if(selectData.getUse_tel().equals("1")){
            phoneText.setText(savedInstanceState.getString("SUBSCRIPTION_TEL"));
        }
        //血液型
        if(selectData.getUse_blood().equals("1")) {
            selectBloodSp.setSelection(savedInstanceState.getInt("SUBSCRIPTION_BLOOD"));
        }
        //キーワード
        if(selectData.getUse_keyword().equals("1")) {
            keywordText.setText(savedInstanceState.getString("SUBSCRIPTION_KEYWORD"));
        }
        //プレゼント
        if(selectData.getUse_present().equals("1")) {
            selectPresentSp.setSelection(savedInstanceState.getInt("SUBSCRIPTION_PRESENT"));
        }
        //感想
        if(selectData.getUse_impression().equals("1")) {
            impressionText.setText(savedInstanceState.getString("SUBSCRIPTION_INPUT_SUBSCRIPTION"));
        }
    }

    /*
     * オーバーライドメソッド
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        //広告または写真選択アプリで帰ってきた場合
        if (requestCode == REQUEST_KOUKOKU_CODE) {
            // The ad request never reaches super or the photo handling below.
            if(resultCode == RESULT_OK) {
                // RESULT_OK marks the in-house ad as done so the next button will not launch it
                // again. If the form is visible at this point, the activity was recreated while
                // the ad ran, and afterRecreateByKoukoku rebuilds the confirmation view.
                hasKoukokuFinished=true;
                if(subscriptionContributionLayout.getVisibility()==View.VISIBLE) {
                    afterRecreateByKoukoku();
                }
            }
            else if(resultCode == RESULT_CANCELED) {
                //キャンセルの場合には
                subscriptionConfirmLayout.setVisibility(View.GONE);
                subscriptionContributionLayout.setVisibility(View.VISIBLE);
            }
            return;
        }
        // Below Android 10 the gallery result arrives here. The code below turns it into a file
        // path and decodes a thumbnail for the chosen slot.
        super.onActivityResult(requestCode, resultCode,data);
        /*
         *選択した画像のパスを取り出す
         */
        // 返ってきたのが画像で、かつ、RESULT_OKだったら
        Bitmap bmp=null;
        try{
            bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), null);
        }catch (IOException e ){
            return;
        }catch (Exception e ){
            if(data==null){
                return;
            }
        }
        if (requestCode == REQUEST_PICK_FILENAME_SELECT_PHOTO && resultCode == RESULT_OK && (data != null || bmp.getByteCount() != 0)) {
            String path="";
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor= null;
            if (data == null && bmp.getByteCount()!=0) {
                cursor = getContentResolver().query(null, filePathColumn, null, null, null);
            }
            else {
                Uri uri = data.getData();
                cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            }
            // The DATA column gives a file system path, which both decodeFile here and
            // saveTempPhoto later read.
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(filePathColumn[0]);
            if (selectedPhotoButtonNo == 1) {
                photoFilePath = path = cursor.getString(column_index);
            } else if (selectedPhotoButtonNo == 2) {
                photoFilePath2 = path = cursor.getString(column_index);
            } else if (selectedPhotoButtonNo == 3) {
                photoFilePath3 = path = cursor.getString(column_index);
            }
            cursor.close();
            //サイズの確認
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opt);
            Bitmap image = null;
            // Ratios of image size to the target box, where the box is the dpi values minus 60.
            float x = (opt.outWidth / (float) (windowWidth - 60));
            float y = (opt.outHeight / (float) (windowHeight - 60));
            // Downsampling happens only when both ratios exceed 2. A wide but short image is
            // decoded at full size.
            if (x > 2 && y > 2) {
                BitmapFactory.Options opt2 = new BitmapFactory.Options();
                int i = 2;
//1/2, 1/4, 1/8　画像の縮小
                float minRatio = x > y ? y : x;
                int maxsize = (int) Math.floor(minRatio);
                // Picks the largest power of two not above the smaller ratio, rounded down. For x
                // = 5.3 and y = 9.0 the ratio rounds down to 5, the loop sets 2 and then 4, and
                // stops at 8, so the image is decoded at a quarter size.
                while (i <= maxsize) {
                    opt2.inSampleSize = i;
                    i *= 2;
                }
//小さくして読み込み
                image = BitmapFactory.decodeFile(path, opt2);
                Log.v("image", "Sample Size: 1/" + opt2.inSampleSize);
            } else {
                //しょうふくしない
                image = BitmapFactory.decodeFile(path);
            }
            // The chosen slot's hint text is hidden and its thumbnail row shown, so a filled slot
            // looks different from an empty one.
            if(selectedPhotoButtonNo == 1) {
                ssPhotoNoteText.setVisibility(View.GONE);
                photoImg.setImageBitmap(image);
                findViewById(R.id.ssThumbLayout).setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 2) {
                ssPhotoNoteText2.setVisibility(View.GONE);
                photoImg2.setImageBitmap(image);
                findViewById(R.id.ssThumbLayout2).setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 3) {
                ssPhotoNoteText3.setVisibility(View.GONE);
                photoImg3.setImageBitmap(image);
                findViewById(R.id.ssThumbLayout3).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Request code 0 comes from checkStoragePermission. On grant the gallery opens, and a denial
     * does nothing, so the user has to tap again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
    		String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case 0:
                if ((grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
                    // permissionの許可が貰えたので、画像選択画面に遷移して画像選択へ。
                    pickFilenameFromGalleryPhoto();
                }
                break;
            default:
                break;
        }
    }

    /**
     * While the end layout is visible every key press is consumed, so back cannot leave during
     * sending or completion. The menu key is always consumed, and back otherwise opens the home
     * dialog.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // After onCreate returned early without network, keys behave as usual.
        if (subscriptionEndLayout == null) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_MENU
            		|| subscriptionEndLayout.getVisibility() == View.VISIBLE) {
                return true;
            }else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                //戻るのボタンが押下された場合のイベント♪
                dispHomeDialog.show();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Shows the description and link when either is present, and starts the top-image download. It
     * then sets each isXxxDisp flag and hides the groups whose use flag is not exactly "1".
     * onCreate later applies its own description and link rules.
     */
    private void setVisible() {
        String desc = selectData.getViewtext();
        String url = selectData.getLink_url();

        // The description container is shown when either text is set, so a link can appear without
        // a description.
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
                // With no label, the escaped URL itself becomes the link text.
                if(label.equals("")) {
                    linkBuilder.append(Html.escapeHtml(url));
                }else{
                    linkBuilder.append(label);
                }
                linkBuilder.append("</a>");
                Spanned spanned ;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    spanned = Html.fromHtml(linkBuilder.toString(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    spanned = Html.fromHtml(linkBuilder.toString());
                }
                TextView linkLink = (TextView)findViewById(R.id.subscriptionLink);
                linkLink.setText(spanned);
                linkLink.setMovementMethod(LinkMovementMethod.getInstance());
                linkLink.setVisibility(View.VISIBLE);
            }

            findViewById(R.id.subscriptionDescriptionLayout).setVisibility(View.VISIBLE);
        }

        String top_img_url = selectData.getTop_img();
        // The image loads in the background, and its row appears only if decoding succeeds.
        if(!"".equals(top_img_url)){
            loadThumbImage(top_img_url);
        }

        // Anything but "1", including null, hides the group and clears its flag.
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

        // Free text is only shown here and is never hidden again by this method.
        if("1".equals(selectData.getUse_free_text())){
            TextView freeText = (TextView)findViewById(R.id.subscription_free_text);
            freeText.setVisibility(View.VISIBLE);
            freeText.setText(selectData.getFree_text());
        }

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

    /**
     * 応募情報の必須設定により必須マークの表示を切り替える。
     */
    private void setRequire() {
        // Reads each require flag and sets the form's required marks to match. The address and
        // name marks are only hidden, never shown, and rely on the layout's default. The present
        // and impression titles are set on both the form and the confirmation view.
        isAddresReq = "1".equals(selectData.getRequire_address());
        if (!isAddresReq) {
            // 郵便番号＆住所の必須マークを非表示
            findViewById(R.id.ssZipCodeHissu).setVisibility(View.GONE);
            findViewById(R.id.ssAddressHissu).setVisibility(View.GONE);
        }

        isNameReq = "1".equals(selectData.getRequire_name());
        if (!isNameReq) {
            findViewById(R.id.ssNameHissu).setVisibility(View.GONE);
        }

        isPhotoReq = "1".equals(selectData.getRequire_pic());
        ImageView ssPhotoHissu = (ImageView) findViewById(R.id.ssPhotoHissu);
        if (isPhotoReq) {
            ssPhotoHissu.setVisibility(View.VISIBLE);
        } else {
            ssPhotoHissu.setVisibility(View.GONE);
        }

        isKeywordReq = "1".equals(selectData.getRequire_keyword());
        ImageView ssKeywordHissu = (ImageView) findViewById(R.id.ssKeywordHissu);
        if (isKeywordReq) {
            ssKeywordHissu.setVisibility(View.VISIBLE);
        } else {
            ssKeywordHissu.setVisibility(View.GONE);
        }

        isFuriganaReq = "1".equals(selectData.getRequire_furigana());
        ImageView ssFuriganaHissu = (ImageView) findViewById(R.id.ssFuriganaHissu);
        if (isFuriganaReq) {
            ssFuriganaHissu.setVisibility(View.VISIBLE);
        } else {
            ssFuriganaHissu.setVisibility(View.GONE);
        }

        isNicnameReq = "1".equals(selectData.getRequire_nickname());
        ImageView ssNicNameHissu = (ImageView) findViewById(R.id.ssNicNameHissu);
        if (isNicnameReq) {
            ssNicNameHissu.setVisibility(View.VISIBLE);
        } else {
            ssNicNameHissu.setVisibility(View.GONE);
        }

        isMailReq = "1".equals(selectData.getRequire_mailaddress());
        ImageView ssMailHissu = (ImageView) findViewById(R.id.ssMailHissu);
        if (isMailReq) {
            ssMailHissu.setVisibility(View.VISIBLE);
        } else {
            ssMailHissu.setVisibility(View.GONE);
        }

        isTelReq = "1".equals(selectData.getRequire_tel());
        ImageView ssTelHissu = (ImageView) findViewById(R.id.ssTelHissu);
        if (isTelReq) {
            ssTelHissu.setVisibility(View.VISIBLE);
        } else {
            ssTelHissu.setVisibility(View.GONE);
        }

        isAgeReq = "1".equals(selectData.getRequire_age());
        ImageView ssAgeHissu = (ImageView) findViewById(R.id.ssAgeHissu);
        if (isAgeReq) {
            ssAgeHissu.setVisibility(View.VISIBLE);
        } else {
            ssAgeHissu.setVisibility(View.GONE);
        }

        isSexReq = "1".equals(selectData.getRequire_sex());
        ImageView ssSexHissu = (ImageView) findViewById(R.id.ssSexHissu);
        if (isSexReq) {
            ssSexHissu.setVisibility(View.VISIBLE);
        } else {
            ssSexHissu.setVisibility(View.GONE);
        }

        isBloodReq = "1".equals(selectData.getRequire_blood());
        ImageView ssBloodHissu = (ImageView) findViewById(R.id.ssBloodHissu);
        if (isBloodReq) {
            ssBloodHissu.setVisibility(View.VISIBLE);
        } else {
            ssBloodHissu.setVisibility(View.GONE);
        }

        isPresentReq = "1".equals(selectData.getRequire_present());
        ImageView ssPresentHissu = (ImageView) findViewById(R.id.ssPresentHissu);
        // Kept in a field because the required-present error message is built from it.
        presentName = selectData.getPresent_name();
        TextView ssPresentText = (TextView) findViewById(R.id.ssPresentText);
        if (isPresentReq) {
            ssPresentHissu.setVisibility(View.VISIBLE);
        } else {
            ssPresentHissu.setVisibility(View.GONE);
        }
        ssPresentText.setText(presentName);

        TextView ssConfirmPresentText = (TextView) findViewById(R.id.ssConfirmPresentText);
        ssConfirmPresentText.setText(presentName);

        isImpressionReq = "1".equals(selectData.getRequire_impression());
        ImageView ssImpressionHissu = (ImageView) findViewById(R.id.ssImpressionHissu);
        String impressionTitle = selectData.getImpression_title();
        TextView ssImpressionText = (TextView) findViewById(R.id.ssImpressionText);
        if (isImpressionReq) {
            ssImpressionHissu.setVisibility(View.VISIBLE);
        } else {
            ssImpressionHissu.setVisibility(View.GONE);
        }
        ssImpressionText.setText(impressionTitle);

        TextView ssConfirmImpressionTitle = (TextView) findViewById(R.id.ssConfirmImpressionTitle);
        ssConfirmImpressionTitle.setText(impressionTitle);
    }

    /**
     * Downloads the entry's top image in the background. The file name is appended as-is to a
     * fixed base path. An IOException returns null, and the thumbnail row then stays hidden.
     */
    private void loadThumbImage(String fileName) {
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... Url) {
                try {
                    URL imageUrl = new URL("https://api.station.example/api/uploads/prize/" + fileName);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    // URL.getContent returns a stream for image responses. The stream is decoded
                    // once and then closed.
                    InputStream is = (InputStream) imageUrl.getContent();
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
                // Runs on the main thread, so the views can be changed directly.
                if (bitmap != null) {
                    LinearLayout cmsThumbLayout = (LinearLayout) findViewById(R.id.prize_cms_thumb_layout);
                    ImageView thumb = (ImageView)  findViewById(R.id.prize_cms_thumb);
                    thumb.setImageBitmap(bitmap);
                    cmsThumbLayout.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * アンケート質問部分を作成して返す
     * @param qObj 質問の形式のJSONObject
     * @param state 状態保持
     * @param baseName 編集項目につける名前の基本形部分
     * @return 生成した部品をまとめたHashMap（選択肢がない場合やエラー時はnull）
     */
	private HashMap<String,Object> makeSurveyArea(JSONObject qObj,Bundle state,String baseName) {
		// The margin in pixels is the ceiling of 10 times the density. At density 2.75 this is
		// 27.5, rounded up to 28.
		double margin = Math.ceil(mDensity * 10f);
		
		try {

			LayoutInflater inflater = LayoutInflater.from(this);

			// The layout is inflated against the container for its layout params but not attached.
			// It is only added once the question is known to be usable, so a choice-less question
			// adds nothing to either container.
			LinearLayout baseParent = (LinearLayout) inflater.inflate(R.layout.survey_parent, customSurveyImputBase, false);
				
			// Missing fields take these defaults: not required, type 0 (single-line text), empty
			// title and id 0.
			int surveyRequire_flg = qObj.optInt("require_flg", 0);
			int surveyType = qObj.optInt("survey_type", 0);
			String surveyText = qObj.optString("survey_text", "");
			int surveyId = qObj.optInt("survey_id", 0);
			// 返値用
			HashMap<String,Object> hashSurvey = new HashMap<String,Object>();
			// These four entries are present for every type. Validation, confirmation, saving and
			// getSubscriptionData all read them by these exact keys.
			hashSurvey.put("require_flg", surveyRequire_flg);
			hashSurvey.put("survey_type", surveyType);
			hashSurvey.put("survey_text", surveyText);
			hashSurvey.put("survey_id", surveyId); 

			// 確認画面用
			LinearLayout baseParentConfirm = (LinearLayout) inflater.inflate(R.layout.survey_parent, customSurveyConfirmBase, false);
			
			TextView keyView;
			// Text questions need no choices, so both blocks are attached at once.
			if (surveyType==0 || surveyType==1){
				customSurveyImputBase.addView(baseParent);
				customSurveyConfirmBase.addView(baseParentConfirm);
				// とりあえずタイトルのみセット
				keyView = (TextView) baseParent.findViewById(R.id.partsSurveyTitle);

				if(surveyRequire_flg==1){
					View kmView = baseParent.findViewById(R.id.partsSurveyHissu);
					kmView.setVisibility(View.VISIBLE);
				}
				// タイトル設定
				keyView.setText(surveyText);

				EditText editVal;
				if(surveyType==0){
					// 一行のみ
					editVal = (EditText)inflater.inflate(R.layout.survey_parts_singleline, baseParent, false);
				}else{
					// 複数行
					editVal = (EditText)inflater.inflate(R.layout.survey_parts_multiline, baseParent, false);
				}
				baseParent.addView(editVal);
				//何か書いてあった場合には設定
				if(state!=null){
					String state_value = state.getString(baseName);
					if (state_value!=null) {
						editVal.setText(state_value);
					}
				}
				// アンケート回答
				TextView confirmVal;
				keyView = (TextView)baseParentConfirm.findViewById(R.id.partsSurveyTitle);
				// 部位名の設定
				keyView.setText(surveyText);
				// 部位名の設定（値）
				confirmVal = new TextView(this);
				confirmVal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				confirmVal.setGravity(Gravity.TOP|Gravity.LEFT);
				confirmVal.setInputType(InputType.TYPE_CLASS_TEXT);

				LinearLayout.LayoutParams lp;
				// Both text types use the same width and height. A multi-line answer differs only
				// in allowing wrapped lines in its confirmation text.
				if (surveyType==0){
					lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				}else{
					lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					confirmVal.setSingleLine(false);
				}
				
				// マージンの設定
				lp.setMargins((int)margin, (int)margin,(int) margin, 0);
				baseParentConfirm.addView(confirmVal,lp);
				hashSurvey.put("editText", editVal);
				hashSurvey.put("confirmEditText", confirmVal);
				
			}else{
				// 選択肢がない場合は作成しない
				String qStr = qObj.optString("question");
				if (qStr == null || "null".equals(qStr)) {
					return null;
				}
				JSONArray qAry = new JSONArray(qStr);
				// An empty option list yields no widgets and a null map, so the question is
				// skipped everywhere.
				if (qAry.length() == 0) {
					return null;
				}
				int qq_len = qAry.length();
				customSurveyImputBase.addView(baseParent);
				customSurveyConfirmBase.addView(baseParentConfirm);
				// とりあえずタイトルのみセット
				keyView = (TextView) baseParent.findViewById(R.id.partsSurveyTitle);
				if(surveyRequire_flg==1){
					View kmView = baseParent.findViewById(R.id.partsSurveyHissu);
					kmView.setVisibility(View.VISIBLE);
				}
				// タイトル設定
				keyView.setText(surveyText);
				((TextView) baseParentConfirm.findViewById(R.id.partsSurveyTitle)).setText(surveyText);

				if(surveyType==2) /* ラジオボタン */{
					RadioGroup radioGroup = new RadioGroup(this);

					// The saved answer is the checked option's question_id.
					String idKeyRadio = baseName;
					int defaultSelect = -1;
					if(state!=null){
						defaultSelect = state.getInt(idKeyRadio);
					}
					
					HashMap<Integer,TextView> confirmVals = new HashMap<Integer,TextView>();
					for(int jj = 0; jj < qq_len; jj ++){
						JSONObject qObj2 = qAry.getJSONObject(jj);
						String qText = qObj2.optString("question_text", "");
						// getInt throws when question_id is missing or not numeric. That sends the
						// whole question to the catch at the end.
						int qId = qObj2.getInt("question_id");
						RadioButton radioButton = new RadioButton(this);
						radioButton.setText(qText);
						radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
						// The tag carries question_id. Validation, confirmation, saving and the
						// JSON all read it from here.
						radioButton.setTag(qId);
						// A unique id lets code elsewhere find the checked button with
						// findViewById(getCheckedRadioButtonId()).
						radioButton.setId(View.generateViewId());
						
						if (qId==defaultSelect){
							radioButton.setChecked(true);
						}
						// 複数のラジオボタンを１つのグループにまとめる
						radioGroup.addView(radioButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						//設問に対するコメント(用件確認用画面用)
						TextView confirmVal = new TextView(this);
						confirmVal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
						confirmVal.setText(qText);
						confirmVal.setGravity(Gravity.TOP|Gravity.LEFT);
						LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

						lp3.setMargins((int)margin, (int)margin, (int)margin, 0);
						baseParentConfirm.addView(confirmVal,lp3);
						
						// Maps each question_id to its confirmation row so the confirmation loop
						// can show only the chosen one.
						confirmVals.put(qId, confirmVal);
					}
					baseParent.addView(radioGroup);
					hashSurvey.put("radioGroup", radioGroup);
					hashSurvey.put("radioButtons_confirm", confirmVals);
					
				}else if(surveyType==3) /* チェックボックス */{
					//設問の集合(選択可能)
					ArrayList<CheckBox> cbList = new ArrayList<CheckBox>();
					// 注釈確認用
					ArrayList<TextView> tvList = new ArrayList<TextView>();
					String idKeyCheck = baseName;
					ArrayList<Integer> defSelect = null;
					if(state!=null){
						// The list of checked question_ids saved earlier, or null when there is no
						// state or no saved list.
						defSelect = state.getIntegerArrayList(idKeyCheck);
					}
					for(int jj = 0; jj < qq_len; jj ++){
						JSONObject qObj2 = qAry.getJSONObject(jj);
						String qText = qObj2.optString("question_text", "");
						int qId = qObj2.getInt("question_id");
						CheckBox cb = (CheckBox) inflater.inflate(R.layout.survey_parts_checkbox, baseParent,false);
						cb.setText(qText);
						cb.setTag(qId);
						 if(defSelect!=null && defSelect.contains(qId)==true){
							 cb.setChecked(true);
						 }
						baseParent.addView(cb);
						cbList.add(cb);
						//設問に対するコメント(用件確認用画面用)
						TextView confirmVal = new TextView(this);
						confirmVal.setText(qText);
						confirmVal.setTag(qId);
						confirmVal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
						confirmVal.setGravity(Gravity.TOP|Gravity.LEFT);
						LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						lp3.setMargins((int)margin,(int) margin, (int)margin, 0);
						baseParentConfirm.addView(confirmVal,lp3);
						tvList.add(confirmVal);
						hashSurvey.put("checkBoxList", cbList);
						hashSurvey.put("checkBoxList_confirm", tvList);
					}

				}else if(surveyType==4) /* スピナー(選択) */{
					LinearLayout sContainer = (LinearLayout)inflater.inflate(R.layout.survey_parts_spinner, baseParent,false);
					Spinner sp = (Spinner) sContainer.findViewById(R.id.partsSurveySp);

					// Position 0 is a prompt entry with key "". Validation, saving and the JSON
					// treat that key as no answer.
					PairAdapter ad = new PairAdapter(this,R.layout.rnb_spinner);
					String defaultV = "選択してください";
					ad.add(new KeyValuePair("", defaultV));
					String idKeySp = baseName;
					// With a state present but no saved key this is null, which matches no option,
					// so the spinner stays on the prompt.
					String defName = state != null ? state.getString(idKeySp) : "";
					int defaultSelect = 0;
					
					for(int jj = 0; jj < qq_len; jj ++){
						JSONObject qObj2 = qAry.getJSONObject(jj);
						int qId = qObj2.getInt("question_id");
						String qText = qObj2.optString("question_text", "");
						String spData = String.valueOf(qId);

						ad.add(new KeyValuePair(String.valueOf(qId), qText));
						// 念のため文字列型にして、数値で保持しているところと比較する。
						if(spData.equals(defName)){
							// The offset of 1 skips the prompt entry. A saved id matching the
							// third option (jj = 2) selects position 3.
							defaultSelect = jj + 1;
						}
					}
					ad.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
					sp.setAdapter(ad);
					sp.setSelection(defaultSelect);

					baseParent.addView(sContainer);
						
					// アンケート回答（表示用）
					TextView confirmVal = new TextView(this);

					confirmVal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					confirmVal.setGravity(Gravity.TOP|Gravity.LEFT);
					confirmVal.setInputType(InputType.TYPE_CLASS_TEXT);
					LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					lp3.setMargins((int)margin, (int)margin, (int)margin, 0);
					baseParentConfirm.addView(confirmVal,lp3);
					hashSurvey.put("survey_sp", sp);
					hashSurvey.put("survey_sp_confirm", confirmVal);
				}
			}

			//返値用
			return hashSurvey;
		} catch (JSONException e) {
			// Any JSON error in one question shows the network dialog, whose OK finishes the
			// activity, and the question gets a null map.
			showServerErrorDialog();
			Log.v(TAG, e.getMessage());
		}
		return null;
	}

    /**
     * Fetches the prefecture list in the background and keeps entries with a non-empty prefcode as
     * code and name pairs in mPrefList. It then chains loadCityData, so the area spinners are
     * built only after both lists exist. A failed fetch or parse shows the network dialog.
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
                    Log.e(TAG, e.getMessage(), e);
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

                        ArrayList<String[]> prefList = new ArrayList<String[]>();

                        JSONObject dataObject = null;
                        String prefCode = null;
                        String prefName = null;
                        int cnt = dataArray.length();
                        // Order is kept as received. createAreaSpinner later selects by a position
                        // derived from the code, so this order decides which prefecture that
                        // position points to.
                        for (int i=0; i<cnt; i++) {
                            dataObject = (JSONObject)dataArray.get(i);
                            prefCode = JSONUtils.optString(
                                dataObject, "prefcode", ""
                            );

                            if (!prefCode.equals("")) {
                                prefName = JSONUtils.optString(dataObject, "prefname", "");
                                prefList.add(new String[] {prefCode, prefName});
                            }
                        }
                        mPrefList = prefList;
                        loadCityData(savedInstanceState);
                    } catch (JSONException e) {
                        showServerErrorDialog();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches every city and files them per prefecture into the application model's cache. It then
     * checks that mPrefList is non-empty and builds the area spinners. Network and parse failures
     * show the network dialog.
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
                    Log.e(TAG, e.getMessage(), e);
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
                                    // A city belongs to a prefecture when its first two characters
                                    // equal the prefecture key, as in "13101" belonging to "13".
                                    // Non-empty codes must therefore be at least two characters
                                    // long.
                                    if (key.equals(cityCode.substring(0, 2))) {
                                        cityList.add(new String[]{cityCode, cityName});
                                    }
                                }

                            }

                            ((CustomApplication)getApplicationContext()).getModel()
                                    .setCityList(key, cityList);
                        }

                        // When called from onCreate, mPrefList came from the application model.
                        // Either way an empty list ends the screen with the network dialog.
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
     * Builds the prefecture adapter from mPrefList and one city adapter per MAIN_PREF_CODE_INFO
     * entry, then restores the prefecture and city selections. Saved spinner positions win, then
     * the saved PREF_CODE and CITY_CODE, then AppModel.MAIN_PREF_POS. Assigning selectPrefSp here
     * also enables the next button.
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

        if (savedInstanceState != null && savedInstanceState.containsKey("SUBSCRIPTION_PREF_CODE")) {
            selectPrefSp.setSelection(savedInstanceState.getInt("SUBSCRIPTION_PREF_CODE"));
        } else {
            if (StringUtils.isEmptyTrm(defaultPrefCode)) {
                selectPrefSp.setSelection(AppModel.MAIN_PREF_POS);
            } else {
                // The prefecture code is turned into a spinner position by subtracting 1, so code
                // "13" selects position 12. This relies on mPrefList being ordered by code
                // starting at 1.
                int index = Integer.parseInt(defaultPrefCode) - 1;
                selectPrefSp.setSelection(index);
            }
        }

        selectPrefSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A position with a city adapter hides and clears the free-text city and shows the
                // city spinner. Any other position hides the spinner and shows the free-text
                // field.
                if (cityAdapterMap.containsKey(position)) {
                    cityText.setVisibility(View.GONE);
                    cityText.setText("");
                    // Swapping adapters resets the city to the blank entry, so the swap happens
                    // only when the prefecture really changed. A city chosen further down then
                    // survives the listener call made for the initial selection.
                    if (!selectCitySp.getAdapter().equals((cityAdapterMap.get(position)))) {
                        setSpinner(selectCitySp, cityAdapterMap.get(position));
                    }
                    findViewById(R.id.ssCitySpParent).setVisibility(View.VISIBLE);
                }else {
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
            // The blank first city entry has key "" and the label "市町村", which validation treats
            // as no city selected.
            KeyValuePair blank = new KeyValuePair("", "市町村");
            cityAdapter.add(blank);
            ArrayList<String[]> cityInfo = ((CustomApplication) getApplicationContext())
                    .getModel().getCityList(prefInfo.getKey());
            if (cityInfo != null) {
                for (int i=0; i<cityInfo.size(); i++) {
                    String[] city = cityInfo.get(i);
                    KeyValuePair pair = new KeyValuePair(city[0], city[1]);
                    cityAdapter.add(pair);
                    // Finds the saved city across all prefectures. Since city codes begin with
                    // their prefecture code, at most one prefecture holds it.
                    if (pair.getKey().equals(cityCode)) {
                        savePair = pair;
                    }
                }
            }

            cityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
            // Keyed by the map entry's Integer value, a prefecture spinner position, which the
            // listener looks up by selected position.
            cityAdapterMap.put(prefInfo.getValue(), cityAdapter);
        }

        if (cityAdapterMap.size() == 0) {
            return;
        }

        // 初期表示の都道府県設定
        setSpinner(selectCitySp, cityAdapterMap.get(AppModel.MAIN_PREF_POS));
        // スピナーの動作定義
        selectCitySp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (savedInstanceState != null && savedInstanceState.containsKey("SUBSCRIPTION_PREF_CODE")) {
            // Both saved values are spinner positions, not codes, despite the key names.
            int pref = savedInstanceState.getInt("SUBSCRIPTION_PREF_CODE");
            int city = savedInstanceState.getInt("SUBSCRIPTION_CITY_CODE");
            // Restores only when the saved prefecture position has a city list. Otherwise the
            // free-text city restored by setValueBySavedInstance applies.
            if (cityAdapterMap.containsKey(pref)) {
                PairAdapter cityAdapter = cityAdapterMap.get(pref);
                setSpinner(selectCitySp, cityAdapter);
                selectCitySp.setSelection(city);
            }
        } else if (!StringUtils.isEmptyTrm(defaultPrefCode)) {
            // The same code-to-position rule as above: the saved PREF_CODE minus 1.
            int index = Integer.parseInt(defaultPrefCode) - 1;
            if (cityAdapterMap.containsKey(index)) {
                PairAdapter cityAdapter = cityAdapterMap.get(index);
                setSpinner(selectCitySp, cityAdapter);
                // getPosition returns -1 when the saved city is not in this prefecture's adapter.
                int idx = cityAdapter.getPosition(savePair);
                selectCitySp.setSelection(idx);
            }
        }else {
            // With no saved prefecture, the default is set again after the listener is attached.
            selectPrefSp.setSelection(AppModel.MAIN_PREF_POS);
        }
    }

    /** スピナー設定 */
    private void setSpinner(Spinner selectSp, PairAdapter adapter) {
        // Resetting to position 0 selects the blank entry, so switching to another city list
        // always clears the previous city.
        selectSp.setAdapter(adapter);
        selectSp.setSelection(0);
    }

    /** 血液型スピナー定義 */
    private void createBloodSp() {
        // The blank first entry with "" for key and label means nothing is preselected. Required
        // validation treats its "" as missing, and getSubscriptionData sends "" as "blood".
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);
        KeyValuePair blank = new KeyValuePair("", "");
        adapter.add(blank);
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

    /** 性別スピナー定義 */
    private void createSexSp() {
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);
        KeyValuePair blank = new KeyValuePair("", "");
        adapter.add(blank);
        for (int i=0; i<SEX_LIST.length; i++) {
            adapter.add(new KeyValuePair(SEX_LIST_KEY[i], SEX_LIST[i]));
        }
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        selectSexSp =(Spinner) findViewById(R.id.subscriptionSexSp);
        selectSexSp.setAdapter(adapter);

        // The saved SEX key is used directly as a position. This works because keys "1" to "3" sit
        // at positions 1 to 3 after the blank, and parseInt throws for a non-numeric value.
        String prefSex = SpAppPref.getPref(this).getString("SEX", "");

        if (!StringUtils.isEmptyTrm(prefSex)) {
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

    /** 年齢スピナー定義 */
    private void createAgeSpinner() {
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);
        KeyValuePair blank = new KeyValuePair("", "");
        adapter.add(blank);
        // Ages 0 to MAX_AGE_SPINNER - 1 sit at positions 1 to MAX_AGE_SPINNER. The key is the
        // number and the label adds the unit.
        for (int i=0; i<AppModel.MAX_AGE_SPINNER; i++) {
            String age = String.valueOf(i);
            adapter.add(new KeyValuePair(age, age + "歳"));
        }
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);

        selectAgeSp =(Spinner) findViewById(R.id.subscriptionAgeSp);
        selectAgeSp.setAdapter(adapter);

        String birthdate = SpAppPref.getPref(this).getString("BIRTHDATE", "");

        if (!StringUtils.isEmptyTrm(birthdate)) {
            SimpleDateFormat createDate = new SimpleDateFormat("yyyyMMdd");

            int nowDate = Integer.parseInt(createDate.format(new Date()));
            // Both dates are yyyyMMdd numbers. Their difference divided by 10000 gives whole
            // years, because when the month and day have not yet come round, the MMdd part borrows
            // one year.
            int age = (nowDate - Integer.parseInt(birthdate)) / 10000;
            // The +1 skips the blank entry. An age at or beyond MAX_AGE_SPINNER falls past the
            // last entry.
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

    /**
     * Lists the entry's presents after a blank entry. The present number is the key sent as
     * "present", and the name is the label shown and checked.
     */
    private void createPresentSpinner() {
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);
        KeyValuePair blank = new KeyValuePair("", "");
        adapter.add(blank);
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

    /**
     * Built once and shown by both back paths. Its OK logs which step the user left from and
     * finishes, while cancel only closes the dialog. The end step never reaches it, since back is
     * consumed there and the header button is hidden.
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


        // The created dialog is not kept. show() on the builder makes a new dialog each time it is
        // called.
        dispHomeDialog.create();
    }

    /**
     * A fresh builder is made for each failed check, so errMsg must be set before this is called.
     */
    private void createSubscriptionAlertDialog() {
        subscriptionErrDialog = new AlertDialog.Builder(this);
        subscriptionErrDialog.setMessage(errMsg);
        // OKボタンが押された時は何もしない
        subscriptionErrDialog.setPositiveButton(R.string.ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        subscriptionErrDialog.create();
    }

/**
 * Only the OK button finishes the activity. It is used for no network, failed area loads and
 * survey parse errors.
 */
private void showServerErrorDialog() {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    alertDialog.setMessage(R.string.alert_message_network_error);
    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    });
    alertDialog.create().show();
}

    /**
     * 送信エラーダイアログを表示する。
     */
    private void showSendErrorDialog(){
        // The error leaves the user on the confirmation view, where the fix button can send the
        // entry again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_error);
        builder.setMessage(R.string.alert_message_sending_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // なにもしない
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    //キーボード非表示関数
    private void hideKeyboard() {
        // The keyboard is attached to the focused view's window. With no focus there is nothing to
        // hide.
        View focusView = getCurrentFocus();
        if (focusView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /*********************************
     * [Event] checkStoragePermission
     *********************************/
    // アップロード画像ファイル選択
    private void checkStoragePermission() {

        // Android 13（33）対応
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the system photo picker is used, which needs no storage permission.
            // Devices without it get a toast and no picker.
            if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {
                photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
            } else {
                Toast.makeText(this, "この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Below API 33 the gallery needs READ_EXTERNAL_STORAGE. When it is missing, the
            // request with code 0 continues in onRequestPermissionsResult.
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            // 権限を許可された場合は、次へ
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                pickFilenameFromGalleryPhoto();
            } else {
                // 権限を許可されていない場合は、ダイアログを表示し、リクエスト
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        }

    }

    /**
     * From Android 10 GetContent is used, and its result goes to selectPhoto with a URI. Older
     * releases use ACTION_PICK for result, handled by onActivityResult with a file path.
     */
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
            startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_PHOTO);
        }
    }

    /**
     * Stores the picked URI and a file name in the current slot, then decodes a downsampled
     * thumbnail into that slot. The name becomes "default." plus IMAGE_MAP's extension when the
     * MIME type is known, and otherwise the provider's display name. A non-empty name marks the
     * slot as filled for validation, upload and saving, and its extension names the temp copy.
     */
    private void selectPhoto(Uri fileUri) {

        if(fileUri != null) {
            String [] columns = {OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};

            Cursor photoCursor = getContentResolver().query(fileUri, columns, null, null, null);
            photoCursor.moveToFirst();

            int nameIndex = photoCursor.getColumnIndex(columns[0]);
            String mime = photoCursor.getString(photoCursor.getColumnIndex(columns[1]));
            if (selectedPhotoButtonNo == 1) {
                photoFileUri = fileUri;
                photoFilePath = photoFileUri.toString();
                // MIMEに合わせたファイル名を作成
                if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mime)) {
                    photoFilePath = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mime);
                } else {
                    photoFilePath = photoCursor.getString(nameIndex);
                }
            } else if (selectedPhotoButtonNo == 2) {
                photoFileUri2 = fileUri;
                photoFilePath2 = photoFileUri2.toString();
                if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mime)) {
                    photoFilePath2 = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mime);
                } else {
                    photoFilePath2 = photoCursor.getString(nameIndex);
                }
            }else if (selectedPhotoButtonNo == 3) {
                photoFileUri3 = fileUri;
                photoFilePath3 = photoFileUri3.toString();
                if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mime)) {
                    photoFilePath3 = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mime);
                } else {
                    photoFilePath3 = photoCursor.getString(nameIndex);
                }
            }
            photoCursor.close();

            // --- 選択された写真のサムネイルを作って表示 ---
            try {
                InputStream inputStream = getContentResolver().openInputStream(fileUri);
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // 画像サイズのみ読み取る
                bitmapOptions.inJustDecodeBounds = true;
                // The bounds-only pass consumes the stream, which is why each branch below opens a
                // new one for the real decode.
                BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
                // 縮小倍率の計算（画面幅-60、画面高さ-60 に対する比率）
                float scaleWidth = (float)bitmapOptions.outWidth / (windowWidth - 60);
                float scaleHeight = (float)bitmapOptions.outHeight / (windowHeight - 60);
                Bitmap rsImage;
                // 倍率が 2 を超える場合のみ縮小する
                if ((scaleWidth > 2.0f) && (scaleHeight > 2.0f)) {
                    // inSampleSizeに渡すのは2の累乗である必要があるため、
                    // scaleWidthとscaleHeightの小さい方を超えない最大の2の累乗を縮小倍率とする
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The same power-of-two rule as the other decoders: the largest power of two
                    // not above the smaller ratio, rounded down. A ratio of 6.4 gives 4.
                    int rate = (int)( scaleWidth > scaleHeight ? scaleHeight : scaleWidth );
                    for( int size = 2; size <= rate; size *= 2) {
                        options.inSampleSize = size;
                    }
                    inputStream.close();
                    InputStream tmpIn = getContentResolver().openInputStream(fileUri);
                    rsImage = BitmapFactory.decodeStream(tmpIn, null, options);
                    tmpIn.close();
                } else {
                    inputStream.close();
                    inputStream = getContentResolver().openInputStream(fileUri);
                    rsImage = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
                if(selectedPhotoButtonNo == 1) {
                    ssPhotoNoteText.setVisibility(View.GONE);
                    photoImg.setImageBitmap(rsImage);
                    thumbLayout.setVisibility(View.VISIBLE);
                }else if(selectedPhotoButtonNo == 2) {
                    ssPhotoNoteText2.setVisibility(View.GONE);
                    photoImg2.setImageBitmap(rsImage);
                    View thumbLayout2 = findViewById(R.id.ssThumbLayout2);
                    thumbLayout2.setVisibility(View.VISIBLE);
                }else if(selectedPhotoButtonNo == 3) {
                    ssPhotoNoteText3.setVisibility(View.GONE);
                    photoImg3.setImageBitmap(rsImage);
                    View thumbLayout3 = findViewById(R.id.ssThumbLayout3);
                    thumbLayout3.setVisibility(View.VISIBLE);
                }
            } catch (FileNotFoundException ex) {
                Log.e(TAG, ex.getMessage());
            } catch (IOException ee) {
                Log.e(TAG, ee.getMessage());
            }
        }
    }

    /**
     * Decodes a thumbnail from a file path for the given slot, below Android 10. It also writes
     * the path back into the slot's field and uses the same downsampling rule as onActivityResult.
     */
    private void reCreateThumb(String path, int selectPhotoNo){
        if (selectPhotoNo == 1) {
            photoFilePath = path;
        } else if (selectPhotoNo == 2) {
            photoFilePath2 = path;
        } else if (selectPhotoNo == 3) {
            photoFilePath3 = path;
        }
        //サイズの確認
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        Bitmap image = null;
        float x = (opt.outWidth / (float) (windowWidth - 60));
        float y = (opt.outHeight / (float) (windowHeight - 60));
        if (x > 2 && y > 2) {
            BitmapFactory.Options opt2 = new BitmapFactory.Options();
            int i = 2;
//1/2, 1/4, 1/8　画像の縮小
            float minRatio = x > y ? y : x;
            int maxsize = (int) Math.floor(minRatio);
            while (i <= maxsize) {
                opt2.inSampleSize = i;
                i *= 2;
            }
//小さくして読み込み
            image = BitmapFactory.decodeFile(path, opt2);
            Log.v("image", "Sample Size: 1/" + opt2.inSampleSize);
        } else {
            //しょうふくしない
            image = BitmapFactory.decodeFile(path);
        }
        if(selectPhotoNo == 1) {
            ssPhotoNoteText.setVisibility(View.GONE);
            photoImg.setImageBitmap(image);
            findViewById(R.id.ssThumbLayout).setVisibility(View.VISIBLE);
        } else if (selectPhotoNo == 2) {
            ssPhotoNoteText2.setVisibility(View.GONE);
            photoImg2.setImageBitmap(image);
            findViewById(R.id.ssThumbLayout2).setVisibility(View.VISIBLE);
        } else if (selectPhotoNo == 3) {
            ssPhotoNoteText3.setVisibility(View.GONE);
            photoImg3.setImageBitmap(image);
            findViewById(R.id.ssThumbLayout3).setVisibility(View.VISIBLE);
        }
    }

    /*
     *android10対応
     */
    private void reCreateThumb2(int selectPhotoNo){
        // The URI restored in onCreate is used, because on Android 10 and later the path field
        // holds only a display name.
        Uri fileUri = null;
        if (selectPhotoNo == 1) {
            fileUri = photoFileUri;
        } else if (selectPhotoNo == 2) {
            fileUri = photoFileUri2;
        } else if (selectPhotoNo == 3) {
            fileUri = photoFileUri3;
        }
try {
    InputStream is = getContentResolver().openInputStream(fileUri);
    //サイズの確認
    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(is, null, opt);
    Bitmap image = null;
    float x = (opt.outWidth / (float) (windowWidth - 60));
    float y = (opt.outHeight / (float) (windowHeight - 60));
    if (x > 2 && y > 2) {
        BitmapFactory.Options opt2 = new BitmapFactory.Options();
        int i = 2;
//1/2, 1/4, 1/8　画像の縮小
        float minRatio = x > y ? y : x;
        int maxsize = (int) Math.floor(minRatio);
        while (i <= maxsize) {
            opt2.inSampleSize = i;
            i *= 2;
        }
        // The bounds pass consumed the stream, so a new one is opened for the actual decode.
        is.close();
        is = this.getContentResolver().openInputStream(fileUri);
//小さくして読み込み
        image = BitmapFactory.decodeStream(is, null, opt2);
        Log.v("image", "Sample Size: 1/" + opt2.inSampleSize);
    } else {
        //しょうふくしない
        is.close();
        is = this.getContentResolver().openInputStream(fileUri);
        image = BitmapFactory.decodeStream(is);
    }
    if (selectPhotoNo == 1) {
        ssPhotoNoteText.setVisibility(View.GONE);
        photoImg.setImageBitmap(image);
        findViewById(R.id.ssThumbLayout).setVisibility(View.VISIBLE);
    } else if (selectPhotoNo == 2) {
        ssPhotoNoteText2.setVisibility(View.GONE);
        photoImg2.setImageBitmap(image);
        findViewById(R.id.ssThumbLayout2).setVisibility(View.VISIBLE);
    } else if (selectPhotoNo == 3) {
        ssPhotoNoteText3.setVisibility(View.GONE);
        photoImg3.setImageBitmap(image);
        findViewById(R.id.ssThumbLayout3).setVisibility(View.VISIBLE);
    }
}catch (FileNotFoundException e) {
    Log.e(TAG, e.getMessage());

}catch (IOException e) {
    Log.e(TAG, e.getMessage());
}
    }

    // Restores photo thumbnails after recreation, reads the form fields and survey
    // answers, and fills the confirmation view, showing or hiding rows by the display flags.
    private void afterRecreateByKoukoku() {

        // Repeats the thumbnail restore from onResume, because this can run right after
        // recreation, before the thumbnails exist. It then fills confirmation like the next
        // button, but without validation and without launching the ad.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (photoFilePath != null && findViewById(R.id.ssThumbLayout).getVisibility() == View.GONE) {
                reCreateThumb(photoFilePath, 1);
            }
            if (photoFilePath2 != null && findViewById(R.id.photoLayout2).getVisibility() == View.GONE) {
                reCreateThumb(photoFilePath2, 2);
                findViewById(R.id.addPhotoButton1).setVisibility(View.GONE);
                findViewById(R.id.photoLayout2).setVisibility(View.VISIBLE);
                findViewById(R.id.addPhotoButton2).setVisibility(View.VISIBLE);
            }
            if (photoFilePath3 != null && findViewById(R.id.photoLayout3).getVisibility() == View.GONE) {
                reCreateThumb(photoFilePath3, 3);
                findViewById(R.id.addPhotoButton2).setVisibility(View.GONE);
                findViewById(R.id.photoLayout3).setVisibility(View.VISIBLE);
            }
        }else{
            if (photoFilePath != null && findViewById(R.id.ssThumbLayout).getVisibility() == View.GONE) {
                reCreateThumb2(1);
            }
            if (photoFilePath2 != null && findViewById(R.id.photoLayout2).getVisibility() == View.GONE) {
                reCreateThumb2(2);
                findViewById(R.id.addPhotoButton1).setVisibility(View.GONE);
                findViewById(R.id.photoLayout2).setVisibility(View.VISIBLE);
                findViewById(R.id.addPhotoButton2).setVisibility(View.VISIBLE);
            }
            if (photoFilePath3 != null && findViewById(R.id.photoLayout3).getVisibility() == View.GONE) {
                reCreateThumb2(3);
                findViewById(R.id.addPhotoButton2).setVisibility(View.GONE);
                findViewById(R.id.photoLayout3).setVisibility(View.VISIBLE);
            }
        }
        /** キーボードを閉じる */
        hideKeyboard();

        /** 入力値を保持する */
        final String campaignTitle = selectData.getTitle();

        mailData = mailText.getText().toString(); /** メールアドレス */

        nameData = nameText.getText().toString(); /** 漢字氏名 */

        String furiganaData = furiganaText.getText().toString();/** ふりがな */

        String nicnameData = nicnameText.getText().toString();/** ニックネーム */

        zipData = zipcodeText.getText().toString();/** 郵便番号 */

        // Requires the area spinners to exist. It is only reached from the ad result, which
        // follows a successful next step.
        prefPairSelect = (KeyValuePair)selectPrefSp.getSelectedItem();/** 都道府県 */

        String prefData = prefPairSelect.getValue();/** 都道府県 */

        cityData = "";
        cityPairSelect = (KeyValuePair)selectCitySp.getSelectedItem();/** 市区町村 */
        if (AppModel.MAIN_PREF_CODE_INFO.containsKey(prefPairSelect.getKey())) {
            cityData = cityPairSelect.getValue();/** 市区町村 */
        } else {
            cityData = cityText.getText().toString();
        }

        townData = townText.getText().toString();/** 町域 */

        roomData = roomText.getText().toString();/** 番地・号 */

        String keywordData = keywordText.getText().toString();/** キーワード */

        KeyValuePair bloodPair_confirm = (KeyValuePair)selectBloodSp.getSelectedItem();/** 血液型 */
        String bloodData_confirm = bloodPair_confirm.getValue();/** 血液型 */

        KeyValuePair agePair_confirm = (KeyValuePair)selectAgeSp.getSelectedItem();/** 年代 */
        String ageData_confirm = agePair_confirm.getValue();/** 年代 */

        String impressionData = impressionText.getText().toString();/** 一言居住地の印象 */

        String phoneData_confirm = phoneText.getText().toString(); /** 電話番号 */

        KeyValuePair sexPair_confirm = (KeyValuePair)selectSexSp.getSelectedItem();/** 性別 */
        String sexData_confirm = sexPair_confirm.getValue();/** 性別 */

        KeyValuePair presentPair_confirm = (KeyValuePair)selectPresentSp.getSelectedItem();/** プレゼント */
        String presentData_confirm = presentPair_confirm.getValue();/** プレゼント */

        // Confirmation thumbnails reuse the form's drawables, so the thumbnail restore at the top
        // of this method has to run first.
        if (isPhotoDisp) {
            /** 確認画面の写真サムネイルレイアウト */
            LinearLayout ssConfirmPhotoThumbLayout = findViewById(R.id.ssConfirmPhotoThumbLayout);
            if (!StringUtils.isEmptyTrm(photoFilePath)) {
                ((ImageView)findViewById(R.id.ssConfirmPhotoImage)).setImageDrawable(photoImg.getDrawable());/** 写真① */
                ssConfirmPhotoThumbLayout.setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.ssConfirmPhotoTitle)).setText(ssPhotoTitleText.getText().toString());/** 写真タイトル① */
            } else {
                ssConfirmPhotoThumbLayout.setVisibility(View.GONE);
            }


            /** 確認画面の写真サムネイルレイアウト */
            LinearLayout ssConfirmPhotoThumbLayout2 = findViewById(R.id.ssConfirmPhotoThumbLayout2);
            if (!StringUtils.isEmptyTrm(photoFilePath2)) {
                ((ImageView)findViewById(R.id.ssConfirmPhotoImage2)).setImageDrawable(photoImg2.getDrawable());/** 写真② */
                ssConfirmPhotoThumbLayout2.setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.ssConfirmPhotoTitle2)).setText(ssPhotoTitleText2.getText().toString());/** 写真タイトル② */
            } else {
                ssConfirmPhotoThumbLayout2.setVisibility(View.GONE);
            }

            /** 確認画面の写真サムネイルレイアウト */
            LinearLayout ssConfirmPhotoThumbLayout3 = findViewById(R.id.ssConfirmPhotoThumbLayout3);
            if (!StringUtils.isEmptyTrm(photoFilePath3)) {
                ((ImageView)findViewById(R.id.ssConfirmPhotoImage3)).setImageDrawable(photoImg3.getDrawable()); /** 写真③ */
                ssConfirmPhotoThumbLayout3.setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.ssConfirmPhotoTitle3)).setText(ssPhotoTitleText3.getText().toString());/** 写真タイトル③ */
            } else {
                ssConfirmPhotoThumbLayout3.setVisibility(View.GONE);
            }
        }

        ((TextView)findViewById(R.id.ssConfirmCampaign)).setText(campaignTitle);/** 参加キャンペーン */
        ((TextView)findViewById(R.id.ssConfirmMail)).setText(mailData);/** メールアドレス */
        LinearLayout ssConfirmMailLayout = findViewById(R.id.ssConfirmMailLayout);/** メールアドレス */
        ((TextView)findViewById(R.id.ssConfirmPhone)).setText(phoneData_confirm);/** 電話番号 */
        LinearLayout ssConfirmPhoneLayout = findViewById(R.id.ssConfirmPhoneLayout);/** 電話番号 */
        ((TextView)findViewById(R.id.ssConfirmKanji)).setText(nameData);/** 漢字氏名 */
        ((TextView)findViewById(R.id.ssConfirmFurigana)).setText(furiganaData);/** ふりがな */
        LinearLayout ssConfirmFuriganaLayout = findViewById(R.id.ssConfirmFuriganaLayout);/** ふりがな */
        ((TextView)findViewById(R.id.ssConfirmZipcode)).setText(zipData);/** 郵便番号 */
        ((TextView)findViewById(R.id.ssConfirmAddr)).setText(prefData + cityData + townData + "\n" + roomData);/** 住所 */
        ((TextView)findViewById(R.id.ssConfirmKeyword)).setText(keywordData);/** キーワード */
        LinearLayout ssConfirmKeywordLayout = findViewById(R.id.ssConfirmKeywordLayout);
        ((TextView)findViewById(R.id.ssConfirmBlood)).setText(bloodData_confirm);/** 血液型 */
        LinearLayout ssConfirmBloodLayout = findViewById(R.id.ssConfirmBloodLayout);/** 血液型 */
        ((TextView)findViewById(R.id.ssConfirmAge)).setText(ageData_confirm);/** 年代 */
        LinearLayout ssConfirmAgeLayout = findViewById(R.id.ssConfirmAgeLayout);/** 年代 */
        ((TextView)findViewById(R.id.ssConfirmImpression)).setText(impressionData);/** 一言 */
        LinearLayout ssConfirmImpressionLayout = findViewById(R.id.ssConfirmImpressionLayout);
        ((TextView)findViewById(R.id.ssConfirmNicname)).setText(nicnameData);/** ニックネーム */
        LinearLayout ssConfirmNicnameLayout = findViewById(R.id.ssConfirmNicnameLayout);
        ((TextView)findViewById(R.id.ssConfirmSex)).setText(sexData_confirm);/** 性別 */
        LinearLayout ssConfirmSexLayout = findViewById(R.id.ssConfirmSexLayout);/** 性別 */
        ((TextView)findViewById(R.id.ssConfirmPresent)).setText(presentData_confirm);/** プレゼント */
        LinearLayout ssConfirmPresentLayout = findViewById(R.id.ssConfirmPresentLayout);/** プレゼント */

        // The same answer copy as the next button's confirmation loop, written again here.
        for (int i = 1; i< 11; i ++ ) {
            HashMap<String, Object> surveyHash = null;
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
            if (surveyHash != null) {
                int surveyType = (int)surveyHash.get("survey_type");
                if (surveyType == 1 || surveyType == 0) {
                    EditText surveyEtxt = (EditText)surveyHash.get("editText");
                    ((TextView)surveyHash.get("confirmEditText")).setText(surveyEtxt.getText().toString());
                } else if (surveyType == 2) {
                    RadioGroup radioGroup = (RadioGroup)surveyHash.get("radioGroup");
                    int id = radioGroup.getCheckedRadioButtonId();
                    int tag = -1;
                    if (id != -1) {
                        RadioButton selctRadio = findViewById(id);
                        tag = (int)selctRadio.getTag();
                    }
                    HashMap<Integer, TextView> radioButtons = AppModel.autoCast(surveyHash.get("radioButtons_confirm"));
                    for (Integer key: radioButtons.keySet()) {
                        TextView selectedTXV = radioButtons.get(key);
                        if (key == tag) {
                            selectedTXV.setVisibility(View.VISIBLE);
                        } else {
                            selectedTXV.setVisibility(View.GONE);
                        }
                    }
                } else if (surveyType == 3) {
                    ArrayList<CheckBox> checkBoxes = AppModel.autoCast(surveyHash.get("checkBoxList"));
                    ArrayList<TextView> checkTexts = AppModel.autoCast(surveyHash.get("checkBoxList_confirm"));
                    HashMap<Integer, Boolean> checkedBtnHash = new HashMap<Integer,Boolean>();
                    for (CheckBox chkBox :checkBoxes) {
                        int key = (int)chkBox.getTag();
                        if (chkBox.isChecked()) {

                        checkedBtnHash.put(key, true);
                    } else {
                        checkedBtnHash.put(key, false);
                    }
                    }
                    for (TextView checktxt: checkTexts) {
                        int key = (int)checktxt.getTag();
                        boolean checked = checkedBtnHash.get(key);
                        if (checked) {
                            checktxt.setVisibility(View.VISIBLE);
                        } else {
                            checktxt.setVisibility(View.GONE);
                        }
                    }
                } else if (surveyType == 4) {
                    Spinner survey_sp = (Spinner)surveyHash.get("survey_sp");
                    TextView survey_sp_confirm = (TextView)surveyHash.get("survey_sp_confirm");
                    final KeyValuePair surveyPair = (KeyValuePair)survey_sp.getSelectedItem();
                    if ("".equals(surveyPair.getKey())) {
                        survey_sp_confirm.setText("");
                    } else {
                        survey_sp_confirm.setText(surveyPair.getValue());
                    }
                }
            }
        }

        // The same display-flag rules as the next button, so the confirmation view looks the same
        // on both paths.
        if (!isAddressDisp) {
            /** 設定フラグによって表示・非表示を決定 住所関連の項目全て */
            findViewById(R.id.ssConfirmAddressLayout).setVisibility(View.GONE);

        }

        if (!isNameDisp) {
            /** 設定フラグによって表示・非表示を決定 漢字氏名 */
            findViewById(R.id.ssConfirmNameLayout).setVisibility(View.GONE);
        } /** 表示フラグの分岐ここまで */

        if (isKeywordDisp) {
            /** 設定フラグによって表示・非表示を決定 居住地キーワード */
            ssConfirmKeywordLayout.setVisibility(View.VISIBLE);

        } else {
            ssConfirmKeywordLayout.setVisibility(View.GONE);
        } /** 表示フラグの分岐ここまで */

        if (isFuriganaDisp) {
            /** 設定フラグによって表示・非表示を決定 ふりがな */
            ssConfirmFuriganaLayout.setVisibility(View.VISIBLE);

        } else {
            ssConfirmFuriganaLayout.setVisibility(View.GONE);
        } /** 表示フラグの分岐ここまで */

        if (isNicnameDisp) {
            /** 設定フラグによって表示・非表示を決定 ニックネーム */
            ssConfirmNicnameLayout.setVisibility(View.VISIBLE);

        } else {
            ssConfirmNicnameLayout.setVisibility(View.GONE);
        } /** 表示フラグの分岐ここまで */

        if (isMailDisp) {
            /** 設定フラグによって表示・非表示を決定  メールアドレス */
            ssConfirmMailLayout.setVisibility(View.VISIBLE);

        } else {
            ssConfirmMailLayout.setVisibility(View.GONE);
        } /** 表示フラグの分岐ここまで */

        if (isTelDisp) {
            /** 設定フラグによって表示・非表示を決定 電話番号 */
            ssConfirmPhoneLayout.setVisibility(View.VISIBLE);

        } else {
            ssConfirmPhoneLayout.setVisibility(View.GONE);
        } /** 表示フラグの分岐ここまで */

        if (isAgeDisp) {
            /** 設定フラグによって表示・非表示を決定 年代 */
            ssConfirmAgeLayout.setVisibility(View.VISIBLE);

        } else {
            ssConfirmAgeLayout.setVisibility(View.GONE);
        } /** 表示フラグの分岐ここまで */

        if (isSexDisp) {
            /** 設定フラグによって表示・非表示を決定 性別 */
            ssConfirmSexLayout.setVisibility(View.VISIBLE);

        } else {
            ssConfirmSexLayout.setVisibility(View.GONE);
        } /** 表示フラグの分岐ここまで */

        if (isBloodDisp) {
            /** 設定フラグによって表示・非表示を決定 血液型 */
            ssConfirmBloodLayout.setVisibility(View.VISIBLE);

        } else {
            ssConfirmBloodLayout.setVisibility(View.GONE);
        } /** 表示フラグの分岐ここまで */

        if (isPresentDisp) {
            /** 設定フラグによって表示・非表示を決定 プレゼント */
            ssConfirmPresentLayout.setVisibility(View.VISIBLE);
        } else {
            ssConfirmPresentLayout.setVisibility(View.GONE);
        } /** 表示フラグの分岐ここまで */

        if (isImpressionDisp) {
            /** 設定フラグによって表示・非表示を決定  一言：居住地の印象 */
            ssConfirmImpressionLayout.setVisibility(View.VISIBLE);
        } else {
            ssConfirmImpressionLayout.setVisibility(View.GONE);
        } /** 表示フラグの分岐ここまで */

        /** 登録画面は非表示とする */
        subscriptionContributionLayout.setVisibility(View.GONE);

        /** 確認画面を表示する */
        subscriptionConfirmLayout.setVisibility(View.VISIBLE);

    }

    /**
     * 応募情報のJSONデータを作成する。
     */
    private JSONObject getSubscriptionData() {
        // Builds the entry JSON from the current widgets. At the same time it stages personal
        // values into SharedPreferences, which are committed only when the save checkbox is
        // checked. Spinners send their keys, except age, which sends its label.
        JSONObject subscriptionData = new JSONObject();

        String textData = "";
        KeyValuePair<String, String> spData;

        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor prefEditor = pref.edit();

        try {
            //応募番号
            subscriptionData.put("k_id", String.valueOf(selectData.getId()));

            if (isAddressDisp) {
                // 郵便番号
                subscriptionData.put("zip", zipcodeText.getText().toString());
                prefEditor.putString("ZIP_CODE", zipcodeText.getText().toString());

                // 都道府県
                spData = (KeyValuePair<String, String>) selectPrefSp.getSelectedItem();
                // The prefecture code is sent and saved together with the prefecture name.
                subscriptionData.put("prefcode", spData.getKey());
                prefEditor.putString("PREF_CODE", spData.getKey());
                prefEditor.putString("PREF_NAME", spData.getValue());

                // 市区
                if (AppModel.MAIN_PREF_NAME_INFO.containsKey(spData.getKey())) {
                    spData = (KeyValuePair<String, String>) selectCitySp.getSelectedItem();
                    subscriptionData.put("citycode", spData.getKey());
                    prefEditor.putString("CITY_CODE", spData.getKey());
                    prefEditor.putString("CITY_NAME", spData.getValue());
                } else {
                    // A free-text city is sent in the citycode field, and the saved CITY_CODE is
                    // cleared so the next visit does not preselect a stale city.
                    subscriptionData.put("citycode", cityText.getText().toString());
                    prefEditor.putString("CITY_CODE", "");
                    prefEditor.putString("CITY_NAME", cityText.getText().toString());
                }

                // 町域
                textData = townText.getText().toString();
                String roomData = roomText.getText().toString();
                // Town and room are joined with a space when a room is given. For example, "1-2-3"
                // and "401" are sent as "1-2-3 401".
                subscriptionData.put("townname", "".equals(roomData) ? textData : textData + " " + roomData);

                // Empty town and room are not saved, so earlier saved values survive.
                if (!"".equals(textData)) {
                    prefEditor.putString("TOWN", textData);
                }
                if (!"".equals(roomData)) {
                    prefEditor.putString("ROOM", roomData);
                }
            }

            if (isNameDisp) {
                // 名前
                subscriptionData.put("name", nameText.getText().toString());
                prefEditor.putString("FULL_NAME", nameText.getText().toString());
            }

            //メールアドレス
            textData = mailText.getText().toString();
            subscriptionData.put("mailaddress", textData);
            if (!"".equals(textData)) {
                prefEditor.putString("MAIL_ADDRESS", textData);
            }

            //性別
            spData = (KeyValuePair<String, String>) selectSexSp.getSelectedItem();
            subscriptionData.put("sex", spData.getKey());
            // SEX is saved even when it is the blank "" key, which createSexSp then reads back as
            // no selection.
            prefEditor.putString("SEX", spData.getKey());

            //電話番号
            textData = phoneText.getText().toString();
            subscriptionData.put("tel", textData);
            // TEL_NUMBER is overwritten even with an empty string, unlike mail and nickname.
            prefEditor.putString("TEL_NUMBER", textData);

            //年齢
            spData = (KeyValuePair<String, String>) selectAgeSp.getSelectedItem();
            // Sends the label with its unit, for example "30歳", or "" for the blank entry.
            subscriptionData.put("age", spData.getValue());

            //血液型
            spData = (KeyValuePair<String, String>) selectBloodSp.getSelectedItem();
            subscriptionData.put("blood", spData.getKey());

            //キーワード
            subscriptionData.put("keyword", keywordText.getText().toString());

            //キャッチコピー
            subscriptionData.put("impression", impressionText.getText().toString());

            // ニックネーム
            textData = nicnameText.getText().toString();
            subscriptionData.put("nickname", textData);
            if (!"".equals(textData)) {
                prefEditor.putString("CONTRIBUTION_NAME", textData);
            }

            //希望のプレゼント
            spData = (KeyValuePair<String, String>) selectPresentSp.getSelectedItem();
            subscriptionData.put("present", spData.getKey());

            //フリガナ
            subscriptionData.put("furigana", furiganaText.getText().toString());

            //1～3のいずれかが選択されている場合use_picパラメータは1を設定する
            if (StringUtils.isEmptyTrm(photoFilePath) &&
                StringUtils.isEmptyTrm(photoFilePath2) &&
                StringUtils.isEmptyTrm(photoFilePath3)) {
                subscriptionData.put("use_pic", "0");
                use_pic = false;
            } else {
                subscriptionData.put("use_pic", "1");
                use_pic = true;
            }
            // All three titles are always sent, even for empty slots.
            subscriptionData.put("phototitle",  ssPhotoTitleText.getText().toString());
            subscriptionData.put("phototitle2", ssPhotoTitleText2.getText().toString());
            subscriptionData.put("phototitle3", ssPhotoTitleText3.getText().toString());

            JSONArray surveyArray;
            HashMap<String, Object> surveyHash;
            int surveyType;
            RadioGroup surveyRadioGroup;
            RadioButton surveyRadioBtn;
            ArrayList<CheckBox> surveyCheckList;
            JSONObject subs;
            // Every built question gets a surveyN array, empty when unanswered. Each element holds
            // survey_id, question_id and result_text.
            for(int i = 1; i < 11; i++) {
                if(i == 1) {
                    surveyHash = mSurveyHash1;
                } else if(i == 2) {
                    surveyHash = mSurveyHash2;
                } else if(i == 3) {
                    surveyHash = mSurveyHash3;
                } else if(i == 4) {
                    surveyHash = mSurveyHash4;
                } else if(i == 5) {
                    surveyHash = mSurveyHash5;
                } else if(i == 6) {
                    surveyHash = mSurveyHash6;
                } else if(i == 7) {
                    surveyHash = mSurveyHash7;
                } else if(i == 8) {
                    surveyHash = mSurveyHash8;
                } else if(i == 9) {
                    surveyHash = mSurveyHash9;
                } else {
                    surveyHash = mSurveyHash10;
                }
                if(surveyHash != null) {
                    surveyArray = new JSONArray();
                    surveyType = (int)surveyHash.get("survey_type");
                    if(surveyType == 0 || surveyType == 1) {
                        subs = new JSONObject();
                        subs.put("survey_id",surveyHash.get("survey_id"));
                        EditText editText = (EditText)surveyHash.get("editText");
                        if(!"".equals(editText.getText().toString())){
                            // Text answers use question_id 0 and carry the text. The Editable is
                            // stored and written out as its string form when the JSON is
                            // serialised.
                            subs.put("result_text",editText.getText());
                            subs.put("question_id",0);
                            surveyArray.put(subs);
                        }
                    } else if(surveyType == 2) {
                        surveyRadioGroup = (RadioGroup)surveyHash.get("radioGroup");
                        int btnId = surveyRadioGroup.getCheckedRadioButtonId();
                        if(btnId != -1) {
                            surveyRadioBtn = (RadioButton) findViewById(btnId);
                            subs = new JSONObject();
                            // Radio and checkbox answers send an int question_id and empty text.
                            subs.put("question_id", (int) surveyRadioBtn.getTag());
                            subs.put("result_text", "");
                            subs.put("survey_id", surveyHash.get("survey_id"));
                            surveyArray.put(subs);
                        }
                    } else if(surveyType == 3) {
                        surveyCheckList = AppModel.autoCast(surveyHash.get("checkBoxList"));
                        for(CheckBox cb: surveyCheckList) {
                            if(cb.isChecked()) {
                                subs = new JSONObject();
                                subs.put("question_id", (int)cb.getTag());
                                subs.put("result_text", "");
                                subs.put("survey_id", surveyHash.get("survey_id"));
                                surveyArray.put(subs);
                            }
                        }
                    } else if(surveyType == 4) {
                        subs = new JSONObject();
                        Spinner surveySp = (Spinner)surveyHash.get("survey_sp");
                        KeyValuePair<String, String> surveyPair = (KeyValuePair<String, String>) surveySp.getSelectedItem();
                        if(!"".equals(surveyPair.getKey()) && surveyPair.getKey() != null) {
                            // A spinner answer sends question_id as the adapter's string key
                            // rather than an int.
                            subs.put("question_id", surveyPair.getKey());
                            subs.put("result_text", "");
                            subs.put("survey_id", surveyHash.get("survey_id"));
                            surveyArray.put(subs);
                        }
                    }
                    subscriptionData.put("survey" + String.valueOf(i), surveyArray);
                }
            }

            // Both identifiers come from preferences, defaulting to "".
            String rnb_id = pref.getString("rnb_id", "");
            String rnb_key = pref.getString("rnb_key", "");

            subscriptionData.put("rnb_id",rnb_id);
            subscriptionData.put("rnb_key",rnb_key);

            //情報を保存するなら、保存する
            CheckBox saveCheck = (CheckBox) findViewById(R.id.ssSaveUserCheck);
            // Staged edits are discarded when the box is unchecked, so nothing from this entry
            // reaches preferences.
            if (saveCheck.isChecked()) {
                prefEditor.apply();
            }

        } catch (JSONException e) {
            // A JSON error returns the object as far as it was filled.
            Log.e(TAG, e.getMessage(), e);
        }

        return subscriptionData;
    }

    /**
     * 応募情報のアップロードを行う。
     *
     * @param inParam アップロードデータのJSON
     * @param use_pic 写真の有無(true：有り)
     */
    private void uploadSubscriptionData(final JSONObject inParam, final boolean use_pic) {
        // Sends the entry JSON as the bytes of a file named subscriptionData.txt in field CT.
        // responseCode "0" counts as success. Without photos the flow completes at once. With
        // photos the reply's detail becomes the temp-file stem, and each filled slot is copied and
        // then uploaded. Every failure returns to confirmation with the send-error dialog.
        new AsyncTask<String, Void, String>(){
            @Override
            protected String doInBackground(String... params) {
                String outParam = null;
                try {
                    // 送信処理
                    HttpManager manager = new HttpManager();

                    outParam = manager.doFileUpload("https://api.example/api/interface/prize/send_prize_entry.php",
                                                    "CT", "subscriptionData.txt",
                                                    params[0].getBytes());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return outParam;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                    subscriptionEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }
                try {
                    JSONObject response = new JSONObject(result);
                    if (JSONUtils.optString(response, "responseCode").equals("0")) {
                    // 処理済み（正常時）
                        if (use_pic) {
                            String detailStr = JSONUtils.optString(response, "detail");
                            // Photo uploads need the detail name to build their temp-file names,
                            // so an empty one counts as a failed send.
                            if (detailStr.equals("")) {
                                // 写真のアップロードのためのパスデータが無い場合
                                subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                                subscriptionEndLayout.setVisibility(View.GONE);
                                showSendErrorDialog();
                                return;
                            }
                            // All pending flags are set before any upload starts. An upload that
                            // finishes early could otherwise see all flags clear and complete
                            // while the others are still pending.
                            uploading1 = false;
                            uploading2 = false;
                            uploading3 = false;
                            boolean isNull1 = StringUtils.isEmptyTrm(photoFilePath);
                            boolean isNull2 = StringUtils.isEmptyTrm(photoFilePath2);
                            boolean isNull3 = StringUtils.isEmptyTrm(photoFilePath3);
                            if (!isNull1) uploading1 = true;
                            if (!isNull2) uploading2 = true;
                            if (!isNull3) uploading3 = true;
                            if (!isNull1) {
                                // Each slot is copied and its upload started in turn, and the
                                // uploads run in parallel on the thread pool.
                                if (saveTempPhoto(detailStr, 1)) {
                                    uploadPhoto(1);
                                } else {
                                    subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                                    subscriptionEndLayout.setVisibility(View.GONE);
                                    showSendErrorDialog();
                                    return;
                                }
                            }
                            if (!isNull2) {
                                if (saveTempPhoto(detailStr, 2)) {
                                    uploadPhoto(2);
                                } else {
                                    subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                                    subscriptionEndLayout.setVisibility(View.GONE);
                                    showSendErrorDialog();
                                    return;
                                }
                            }
                            if (!isNull3) {
                                if (saveTempPhoto(detailStr, 3)) {
                                    uploadPhoto(3);
                                } else {
                                    subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                                    subscriptionEndLayout.setVisibility(View.GONE);
                                    showSendErrorDialog();
                                    return;
                                }
                            }
                        } else {
                            setCompleted();
                        }
                        return;
                    }
                    // Any responseCode other than "0" counts as a failed send.
                    subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                    subscriptionEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                    subscriptionEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inParam.toString());
    }

    /**
     * Copies a slot's photo into the cache directory as "a", "b" or "c" plus the detail name and
     * the photo's extension. With detail "xyz" and name "photo.jpg", slot 1 becomes "axyz.jpg" in
     * the cache. It reads from the URI from API 29 and from the file path below that, and returns
     * false on any open, copy or close failure.
     */
    private boolean saveTempPhoto(String uniqFilename, int selectPhotoNo) {
        boolean result = true;
        Uri fileUri = null;
        String filePath = "";
        String tmpPath;
        if (selectPhotoNo == 1) {
            photoFilePathTmp = getCacheDir().getAbsolutePath() + "/" + "a" + uniqFilename + "." + getExtension(photoFilePath);
            tmpPath = photoFilePathTmp;
            fileUri = photoFileUri;
            filePath = photoFilePath;
        } else if (selectPhotoNo == 2) {
            photoFilePathTmp2 = getCacheDir().getAbsolutePath() + "/" + "b" + uniqFilename + "." + getExtension(photoFilePath2);
            tmpPath = photoFilePathTmp2;
            fileUri = photoFileUri2;
            filePath = photoFilePath2;
        } else if (selectPhotoNo == 3) {
            photoFilePathTmp3 = getCacheDir().getAbsolutePath() + "/" + "c" + uniqFilename + "." + getExtension(photoFilePath3);
            tmpPath = photoFilePathTmp3;
            fileUri = photoFileUri3;
            filePath = photoFilePath3;
        } else {
            return false;
        }
        InputStream input = null;
        ReadableByteChannel ch = null;
        FileChannel out = null;
        FileOutputStream outStream = null;
        try {
            if (Build.VERSION.SDK_INT >= 29) { //android10対応
                input = this.getContentResolver().openInputStream(fileUri) ;
            } else {
                input = new FileInputStream(filePath);
            }
        } catch (FileNotFoundException e) {
            Log.d("FileNotFoundException", e.getMessage());
            result = false;
        }
        // A failed open leaves input null, which is reported as failure.
        if (input == null) {
            return false;
        }
        try {
            ch = Channels.newChannel(input);
            outStream = new FileOutputStream(tmpPath);
            out = outStream.getChannel();
            ByteBuffer buf = ByteBuffer.allocate(4096);
            // Standard channel copy with a 4096-byte buffer: read until -1, flip so the buffer can
            // be written, write, then clear for the next read.
            while (true) {
                if (ch.read(buf) == -1) break;
                buf.flip();
                out.write(buf);
                buf.clear();
            }
        } catch (IOException e) {
            result = false;
            return result;
        } finally {
            if (input != null) {
                try { input.close(); } catch (IOException e) { Log.d("input.close-IOE", e.getMessage()); result = false;}
            }
            if (ch != null) {
                try { ch.close(); } catch (IOException e) { Log.d("ch.close-IOE", e.getMessage()); result = false;}
            }
            if (outStream != null) {
                try { outStream.close(); } catch (IOException e) { Log.d("outStream.close-IOE", e.getMessage()); result = false;}
            }
            if (out != null) {
                try { out.close(); } catch (IOException e) { Log.d("out.close-IOE", e.getMessage()); result = false;}
            }
        }
        return result;
    }

    /**
     * Uploads one slot's cache copy as the field "picture". The reply must be a non-empty JSON
     * array whose first element has responseCode "0". Success clears that slot's pending flag, and
     * the last one to clear calls setCompleted. The flags are changed only in onPostExecute on the
     * main thread, so the uploads do not race on them.
     */
    private void uploadPhoto(final int selectPhotoNo) {
        String tmpPath = "";
        if (selectPhotoNo == 1) {
            tmpPath = photoFilePathTmp;
        } else if (selectPhotoNo == 2) {
            tmpPath = photoFilePathTmp2;
        } else if (selectPhotoNo == 3) {
            tmpPath = photoFilePathTmp3;
        } else {
            return;
        }
        AsyncTask<String, Void, String> httpPostTask = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                HttpManager client = new HttpManager();
                String json = null;
                try {
                    json = client.doFileUpload("https://ap.photo-app.example/api/interface/prize/upload_prize_pic.php", "picture", params[0]);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return json;
            }


            @Override
            protected void onPostExecute(String json) {
                if (json == null) {
                    subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                    subscriptionEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }
                try {
                    JSONArray list = new JSONArray(json);
                    if (list.length() == 0) {
                        subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                        subscriptionEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                    JSONObject data = (JSONObject) list.get(0);
                    String responseCode = JSONUtils.optString(data, "responseCode");
                    if (!responseCode.equals("0")) {
                        subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                        subscriptionEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                    if (selectPhotoNo == 1) {
                        uploading1 = false;
                    } else if (selectPhotoNo == 2) {
                        uploading2 = false;
                    } else if (selectPhotoNo == 3) {
                        uploading3 = false;
                    }
                    if (!uploading1 && !uploading2 && !uploading3){
                        setCompleted();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                    subscriptionEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }
            }
        };
        httpPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tmpPath);
    }

    /**
     * Returns the text after the last dot, so "default.jpg" gives "jpg". A name without a dot is
     * returned whole.
     */
    public String getExtension(String filePath){
        String[] list = filePath.split("\\.");
        return list[list.length - 1];
    }

    /**
     * ここから画面遷移について
     */
    private void setCompleted() {
        // Shows the after-entry interstitial when one is loaded for timing "3", hiding the sending
        // and completion views while it plays. Whether it is dismissed or fails, the flow
        // continues to checkAndMoveGachaPage.
        mFirebaseAnalytics.logEvent("hab_prize_end", new Bundle());

        if (mInterstitialAd != null && ADMOB_TIMING_AFTER.equals(mKoukokuTiming)) {
            findViewById(R.id.ssSendingLayout).setVisibility(View.GONE);
            findViewById(R.id.ssCompleteLayout).setVisibility(View.GONE);
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    mInterstitialAd = null;
                    checkAndMoveGachaPage();
                }
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    mInterstitialAd = null;
                    checkAndMoveGachaPage();
                }
            });
            mInterstitialAd.show(SubscriptionActivity.this);
        } else {
            checkAndMoveGachaPage();
        }
    }

    /**
     * When the entry data enables gacha, opens the gacha page with the gacha id and the saved
     * rnb_id as uuid, and closes this screen. Otherwise it swaps the sending view for the
     * completion view.
     */
    private void checkAndMoveGachaPage() {
        if ("1".equals(selectData.getUse_gacha())) {
            int id = selectData.getGacha_Id();
            String uuid = SpAppPref.getPref(SubscriptionActivity.this).getString("rnb_id", "");
            Intent intent = new Intent(this, WebGachaActivity.class);
            String url = "https://ap.broadcaster.example/api/gacha/gacha_play.php?gacha_id=" + id + "&uuid=" + uuid;
            intent.putExtra("url", url);
            startActivity(intent);
            finish();
        } else {
            findViewById(R.id.ssSendingLayout).setVisibility(View.GONE);
            findViewById(R.id.ssCompleteLayout).setVisibility(View.VISIBLE);
        }
    }
}
