package jp.co.dranorix.habapp.main;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.dranorix.habapp.adapter.KeyValuePair;
import jp.co.dranorix.habapp.adapter.PairAdapter;
import jp.co.dranorix.habapp.bean.SubscriptionInfoData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionActivity extends RnbBaseActivity {

    public static final String INTENT_ACTION_EXTRA_PRIZE = "data";
    
    private final boolean DEBUG = false;
    private final String TAG = "SubscriptionActivity";

    final int RESULT_PICK_FILENAME_SELECT_PHOTO = 3;
    final int RESULT_KOUKOKU_CODE = 10;

    /** 血液型の表示名と送信キー */
    final String[] BLOOD_LIST = new String[]{"A型", "B型", "AB型", "O型"};
    /**
     * Index-aligned with BLOOD_LIST. Both arrays must keep the same length and order.
     */
    final String[] BLOOD_LIST_KEY = new String[]{"A", "B", "AB", "O"};
    /** 性別の表示名と送信キー */
    final String[] SEX_LIST = new String[]{"男性", "女性", "その他"};
    /**
     * Index-aligned with SEX_LIST. Both arrays must keep the same length and order.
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
    LinearLayout presentLayout;
    LinearLayout photoLayout2,photoLayout3,photoLayoutParent;
    LinearLayout subscriptionConfirmLayout,subscriptionContributionLayout,subscriptionEndLayout;
    /** プレゼントの名前TextView */
    TextView presentText;
    TextView presentConfirmText;
    /** プレゼントの選択Spinner */
    Spinner selectPresentSp;
    /** 現在指定しているプレゼントの名前 */
    String presentName;
    /** 氏名・住所等については通常のString型で保持 */
    String nameData,roomData,mailData,cityData,townData,zipData;
    //カスタマイズアンケート用	
    LinearLayout customSurveyImputBase;
    LinearLayout customSurveyConfirmBase;
    
    float mDensity;
    DisplayMetrics metrics;
    int windowHeight;
    int windowWidth;
    
    /** 年齢用・血液型用のスピナー */
    Spinner selectAgeSp,selectBloodSp;
    Spinner selectSexSp;

    PairAdapter categoryAdapter;
    PairAdapter dayAdapter;
    PairAdapter keywordAdapter;
    Map<Integer, PairAdapter> cityAdapterMap = new HashMap<>();

    AlertDialog.Builder dispHomeDialog;
    AlertDialog.Builder subscriptionErrDialog;
    String errMsg;
    boolean isErrr;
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
	int selectedPhotoButtonNo;

    /** 画像1〜3のファイルパス・URI・表示用ImageView */
    String photoFilePath,photoFilePath2,photoFilePath3;
    String photoFilePathTmp,photoFilePathTmp2,photoFilePathTmp3;
    Uri photoFileUri,photoFileUri2,photoFileUri3;
    ImageView photoImg,photoImg2,photoImg3;
    boolean uploading1,uploading2,uploading3;
    private boolean use_pic;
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

    SubscriptionInfoData selectData = new SubscriptionInfoData();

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
    private InterstitialAd mInterstitialAd = null;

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
                    // Both launchers pass the picked Uri to selectPhoto. They are registered as
                    // field initializers because registration must happen before the activity
                    // starts.
                    SubscriptionActivity.this.selectPhoto(uri);
                }
            });
    
    /**
     * アンケート質問部分を作成して返す
     * @param qObj 質問の形式のJSONObject
     * @param state 状態保持
     * @param baseName 編集項目につける名前の基本形部分
     * @return 生成した部品をまとめたHashMap（選択肢がない場合やエラー時はnull）
     */
	private HashMap<String,Object> makeSurveyArea(JSONObject qObj,Bundle state,String baseName) {
		// This is 10dp in pixels, rounded up. Example: density 2.625 gives 26.25, so 27 px.
		double margin = Math.ceil(mDensity * 10f);
		
		try {

			LayoutInflater inflater = LayoutInflater.from(this);

			// Both parents are inflated without attaching. They are added only once the question
			// is known to produce an area, so a choice question with no choices leaves no empty
			// title in either screen.
			LinearLayout baseParent = (LinearLayout) inflater.inflate(jp.co.dranorix.habapp.main.R.layout.survey_parent, customSurveyImputBase, false);
				
			// Missing fields fall back to 0. That makes the question optional and, for
			// survey_type, a single-line text field.
			int surveyRequire_flg = qObj.optInt("require_flg", 0);
			int surveyType = qObj.optInt("survey_type", 0);
			String surveyText = qObj.optString("survey_text", "");
			int surveyId = qObj.optInt("survey_id", 0);
			// 返値用
			HashMap<String,Object> hashSurvey = new HashMap<String,Object>();
			hashSurvey.put("require_flg", surveyRequire_flg);
			hashSurvey.put("survey_type", surveyType);
			hashSurvey.put("survey_text", surveyText);
			hashSurvey.put("survey_id", surveyId); 

			// 確認画面用
			LinearLayout baseParentConfirm = (LinearLayout) inflater.inflate(jp.co.dranorix.habapp.main.R.layout.survey_parent, customSurveyConfirmBase, false);
			
			TextView keyView;
			// Types 0 and 1 are free text. Every other type goes through the choice list.
			if (surveyType==0 || surveyType==1){
				customSurveyImputBase.addView(baseParent);
				customSurveyConfirmBase.addView(baseParentConfirm);
				// とりあえずタイトルのみセット
				keyView = (TextView) baseParent.findViewById(jp.co.dranorix.habapp.main.R.id.partsSurveyTitle);

				// Only the value 1 marks the question as required. Any other value leaves the mark
				// hidden.
				if(surveyRequire_flg==1){
					View kmView = baseParent.findViewById(jp.co.dranorix.habapp.main.R.id.partsSurveyHissu);
					kmView.setVisibility(View.VISIBLE);
				}
				// タイトル設定
				keyView.setText(surveyText);

				EditText editVal;
				if(surveyType==0){
					// 一行のみ
					editVal = (EditText)inflater.inflate(jp.co.dranorix.habapp.main.R.layout.survey_parts_singleline, baseParent, false);
				}else{
					// 複数行
					editVal = (EditText)inflater.inflate(jp.co.dranorix.habapp.main.R.layout.survey_parts_multiline, baseParent, false);
				}
				baseParent.addView(editVal);
				//何か書いてあった場合には設定
				if(state!=null){
					// Saved answers are keyed by baseName, so each survey area needs its own
					// baseName or they restore each other's text.
					String state_value = state.getString(baseName);
					if (state_value!=null) {
						editVal.setText(state_value);
					}
				}
				// アンケート回答
				TextView confirmVal;
				// keyView now points at the title in the confirm screen.
				keyView = (TextView)baseParentConfirm.findViewById(jp.co.dranorix.habapp.main.R.id.partsSurveyTitle);
				// 部位名の設定
				keyView.setText(surveyText);
				// 部位名の設定（値）
				confirmVal = new TextView(this);
				confirmVal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				confirmVal.setGravity(Gravity.TOP|Gravity.LEFT);
				confirmVal.setInputType(InputType.TYPE_CLASS_TEXT);

				LinearLayout.LayoutParams lp;
				// Both branches use the same size. Only the multi-line type also lets the confirm
				// text wrap.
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
				// A JSON null under "question" reads back as the text "null" and counts as having
				// no choices. Any other text must parse as a JSON array; otherwise the catch below
				// shows the error dialog and null is returned.
				if (qStr == null || "null".equals(qStr)) {
					return null;
				}
				JSONArray qAry = new JSONArray(qStr);
				if (qAry.length() == 0) {
					return null;
				}
				int qq_len = qAry.length();
				// From here on the area is attached to both screens. A choice without an integer
				// question_id throws after this point, so the catch returns null with the title
				// already shown.
				customSurveyImputBase.addView(baseParent);
				customSurveyConfirmBase.addView(baseParentConfirm);
				// とりあえずタイトルのみセット
				keyView = (TextView) baseParent.findViewById(jp.co.dranorix.habapp.main.R.id.partsSurveyTitle);
				if(surveyRequire_flg==1){
					View kmView = baseParent.findViewById(jp.co.dranorix.habapp.main.R.id.partsSurveyHissu);
					kmView.setVisibility(View.VISIBLE);
				}
				// タイトル設定
				keyView.setText(surveyText);
				((TextView) baseParentConfirm.findViewById(jp.co.dranorix.habapp.main.R.id.partsSurveyTitle)).setText(surveyText);

				if(surveyType==2) /* ラジオボタン */{
					RadioGroup radioGroup = new RadioGroup(this);

					String idKeyRadio = baseName;
					int defaultSelect = -1;
					if(state!=null){
						// Without a saved value nothing is checked (-1). A Bundle without this key
						// returns 0, so only a choice whose id is 0 would then be checked.
						defaultSelect = state.getInt(idKeyRadio);
					}
					
					HashMap<Integer,TextView> confirmVals = new HashMap<Integer,TextView>();
					for(int jj = 0; jj < qq_len; jj ++){
						JSONObject qObj2 = qAry.getJSONObject(jj);
						String qText = qObj2.optString("question_text", "");
						int qId = qObj2.getInt("question_id");
						RadioButton radioButton = new RadioButton(this);
						radioButton.setText(qText);
						radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
						// The tag carries question_id so the checked button can be mapped back to
						// its choice.
						radioButton.setTag(qId);
						// The group tracks its checked button by view id, so each button needs an
						// id that is unique on screen.
						radioButton.setId(View.generateViewId());
						
						// The button is checked before it joins the group. RadioGroup.addView then
						// records it as the group's selection.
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
						
						// Keyed by question_id. Two choices with the same id keep only the later
						// confirm view.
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
						// A missing key yields null, which leaves every box unchecked.
						defSelect = state.getIntegerArrayList(idKeyCheck);
					}
					for(int jj = 0; jj < qq_len; jj ++){
						JSONObject qObj2 = qAry.getJSONObject(jj);
						String qText = qObj2.optString("question_text", "");
						int qId = qObj2.getInt("question_id");
						CheckBox cb = (CheckBox) inflater.inflate(jp.co.dranorix.habapp.main.R.layout.survey_parts_checkbox, baseParent,false);
						cb.setText(qText);
						cb.setTag(qId);
						 // Restore checks whose question_id is in the saved list.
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
						// These are put on every pass with the same list objects. Since the array
						// is non-empty, both keys are always present after the loop.
						hashSurvey.put("checkBoxList", cbList);
						hashSurvey.put("checkBoxList_confirm", tvList);
					}

				}else if(surveyType==4) /* スピナー(選択) */{
					LinearLayout sContainer = (LinearLayout)inflater.inflate(jp.co.dranorix.habapp.main.R.layout.survey_parts_spinner, baseParent,false);
					Spinner sp = (Spinner) sContainer.findViewById(jp.co.dranorix.habapp.main.R.id.partsSurveySp);

					PairAdapter ad = new PairAdapter(this,jp.co.dranorix.habapp.main.R.layout.rnb_spinner);
					// The first entry has an empty key, so a question left at the placeholder can
					// be told apart from a real choice.
					String defaultV = "選択してください";
					ad.add(new KeyValuePair("", defaultV));
					String idKeySp = baseName;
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
							// Position 0 of the adapter is the placeholder, so choice jj sits at
							// jj + 1. Example: a saved "12" matching the choice at jj = 2 selects
							// position 3.
							defaultSelect = jj + 1;
						}
					}
					ad.setDropDownViewResource(jp.co.dranorix.habapp.main.R.layout.rnb_spinner_dropdown);
					sp.setAdapter(ad);
					sp.setSelection(defaultSelect);

					baseParent.addView(sContainer);
						
					// アンケート回答（表示用）
					TextView confirmVal = new TextView(this);

					confirmVal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					confirmVal.setGravity(Gravity.TOP|Gravity.LEFT);
					// The confirm view starts empty. Its text is filled from the spinner's current
					// choice elsewhere.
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
			// Any JSON error ends in the server error dialog and a null return, which callers must
			// handle as "no area".
			showServerErrorDialog();
			Log.v(TAG, e.getMessage());
		}
		return null;
	}
}
