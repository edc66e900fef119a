package jp.co.dranorix.habapp.main;

import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dranorix.habapp.adapter.KeyValuePair;
import jp.co.dranorix.habapp.bean.SubscriptionInfoData;
import jp.co.dranorix.habapp.util.StringUtils;

/**
 * One screen holds both the subscription form and its confirmation view and switches between them
 * by visibility.
 */
public class SubscriptionActivity extends RnbBaseActivity {

    EditText mailText;

    EditText phoneText;

    EditText nameText;

    EditText furiganaText;

    EditText zipcodeText;

    EditText roomText;

    EditText townText;

    EditText nicnameText;

    EditText keywordText;

    EditText impressionText;

    EditText ssPhotoTitleText;

    EditText ssPhotoTitleText2;

    EditText ssPhotoTitleText3;

    EditText cityText;

    Spinner selectBloodSp;

    Spinner selectAgeSp;

    Spinner selectSexSp;

    Spinner selectPresentSp;

    ImageView photoImg;
    ImageView photoImg2;
    ImageView photoImg3;

    String photoFilePath;
    String photoFilePath2;
    String photoFilePath3;

    String mailData;

    LinearLayout subscriptionContributionLayout;

    LinearLayout subscriptionConfirmLayout;

    boolean isMailDisp;

    boolean isTelDisp;

    boolean isNameDisp;

    boolean isFuriganaDisp;

    boolean isAddressDisp;

    boolean isNicnameDisp;

    boolean isKeywordDisp;

    boolean isImpressionDisp;

    boolean isSexDisp;

    boolean isAgeDisp;

    boolean isBloodDisp;

    boolean isPhotoDisp;

    boolean isPresentDisp;

    Spinner selectPrefSp;

    Spinner selectCitySp;

    String townData;

    String roomData;

    String zipData;

    String cityData;

    KeyValuePair cityPairSelect;

    KeyValuePair prefPairSelect;

    String nameData;

    /**
     * Each map holds the views for one survey question under string keys such as "survey_type",
     * "editText" and "radioGroup"; the maps are read in order 1 to 10 and may be null.
     */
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

    SubscriptionInfoData selectData;

    // Restores photo thumbnails after recreation, reads the form fields and survey
    // answers, and fills the confirmation view, showing or hiding rows by the display flags.
    private void afterRecreateByKoukoku() {

        // Below Android Q the thumbnail is rebuilt from the stored file path; from Q on,
        // reCreateThumb2 gets only the slot number (1 to 3), so both branches must change
        // together.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Each slot is rebuilt only while its layout is still GONE, so a second call leaves
            // thumbnails that are already shown alone.
            if (photoFilePath != null && findViewById(R.id.ssThumbLayout).getVisibility() == View.GONE) {
                reCreateThumb(photoFilePath, 1);
            }
            // Showing slot 2 swaps add button 1 for add button 2, which keeps one add button after
            // the last filled slot.
            if (photoFilePath2 != null && findViewById(R.id.photoLayout2).getVisibility() == View.GONE) {
                reCreateThumb(photoFilePath2, 2);
                findViewById(R.id.addPhotoButton1).setVisibility(View.GONE);
                findViewById(R.id.photoLayout2).setVisibility(View.VISIBLE);
                findViewById(R.id.addPhotoButton2).setVisibility(View.VISIBLE);
            }
            // Slot 3 runs after slot 2 so that addPhotoButton2 ends up GONE when three photos
            // exist; in the other order slot 2 would make it VISIBLE again.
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

        // The prefecture spinner must have a selected item; a null item would throw on getValue.
        // The same holds for the city, blood, age, sex and present spinners below.
        prefPairSelect = (KeyValuePair)selectPrefSp.getSelectedItem();/** 都道府県 */

        String prefData = prefPairSelect.getValue();/** 都道府県 */

        cityData = "";
        cityPairSelect = (KeyValuePair)selectCitySp.getSelectedItem();/** 市区町村 */
        // Only prefectures listed in MAIN_PREF_CODE_INFO take the city from the spinner; for the
        // rest it is the free text in cityText.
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

        // When isPhotoDisp is false the three confirm thumbnail layouts are not touched and keep
        // their current visibility.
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

        // Index i from 1 to 10 picks mSurveyHash1 to mSurveyHash10; the final else covers 10.
        for (int i = 1; i< 11; i ++ ) {
            HashMap<String, Object> mSurveyHashN = null;
            if (i == 1) {
                mSurveyHashN = mSurveyHash1;
            } else if (i == 2) {
                mSurveyHashN = mSurveyHash2;
            } else if (i == 3) {
                mSurveyHashN = mSurveyHash3;
            } else if (i == 4) {
                mSurveyHashN = mSurveyHash4;
            } else if (i == 5) {
                mSurveyHashN = mSurveyHash5;
            } else if (i == 6) {
                mSurveyHashN = mSurveyHash6;
            } else if (i == 7) {
                mSurveyHashN = mSurveyHash7;
            } else if (i == 8) {
                mSurveyHashN = mSurveyHash8;
            } else if (i == 9) {
                mSurveyHashN = mSurveyHash9;
            } else {
                mSurveyHashN = mSurveyHash10;
            }
            // A null map is a survey slot that is not in use and is skipped.
            if (mSurveyHashN != null) {
                // The cast unboxes, so every non-null survey map needs an Integer under
                // "survey_type", or this throws. Types 0 and 1 are text, 2 radio, 3 checkboxes and
                // 4 a spinner; any other value changes nothing.
                int intSvytyp = (int)mSurveyHashN.get("survey_type");
                if (intSvytyp == 1 || intSvytyp == 0) {
                    EditText surveyEtxt = (EditText)mSurveyHashN.get("editText");
                    ((TextView)mSurveyHashN.get("confirmEditText")).setText(surveyEtxt.getText().toString());
                } else if (intSvytyp == 2) {
                    RadioGroup radioGroup = (RadioGroup)mSurveyHashN.get("radioGroup");
                    int id = radioGroup.getCheckedRadioButtonId();
                    int tag = -1;
                    if (id != -1) {
                        RadioButton selctRadio = findViewById(id);
                        // The checked button's tag must be an Integer from the same key set as
                        // "radioButtons_confirm", or no confirm option becomes visible.
                        tag = (int)selctRadio.getTag();
                    }
                    HashMap<Integer, TextView> radioButtons = (HashMap<Integer, TextView>) AppModel.autoCast(mSurveyHashN.get("radioButtons_confirm"));
                    for (Integer key: radioButtons.keySet()) {
                        TextView selectedTXV = radioButtons.get(key);
                        // key is an Integer and tag an int, so this compares values. A tag of -1
                        // (nothing checked) hides every option unless a confirm key is itself -1.
                        if (key == tag) {
                            selectedTXV.setVisibility(View.VISIBLE);
                        } else {
                            selectedTXV.setVisibility(View.GONE);
                        }
                    }
                } else if (intSvytyp == 3) {
                    ArrayList<CheckBox> checkBoxes = (ArrayList<CheckBox>) AppModel.autoCast(mSurveyHashN.get("checkBoxList"));
                    ArrayList<TextView> checkTexts = (ArrayList<TextView>) AppModel.autoCast(mSurveyHashN.get("checkBoxList_confirm"));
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
                        // Every confirm TextView's tag must match some checkbox tag; otherwise get
                        // returns null and unboxing it throws.
                        boolean checked = checkedBtnHash.get(key);
                        if (checked) {
                            checktxt.setVisibility(View.VISIBLE);
                        } else {
                            checktxt.setVisibility(View.GONE);
                        }
                    }
                } else if (intSvytyp == 4) {
                    Spinner survey_sp = (Spinner)mSurveyHashN.get("survey_sp");
                    TextView survey_sp_confirm = (TextView)mSurveyHashN.get("survey_sp_confirm");
                    final KeyValuePair sexPair = (KeyValuePair)survey_sp.getSelectedItem();
                    // An item whose key is empty shows as blank text, not as its label.
                    if ("".equals(sexPair.getKey())) {
                        survey_sp_confirm.setText("");
                    } else {
                        survey_sp_confirm.setText(sexPair.getValue());
                    }
                }
            }
        }

        // Address and name rows are only hidden here, never made visible, so when the flag is true
        // they keep their layout visibility; the rows below are set both ways.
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



}
