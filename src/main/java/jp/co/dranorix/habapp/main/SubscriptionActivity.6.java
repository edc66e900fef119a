package jp.co.dranorix.habapp.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dranorix.habapp.adapter.KeyValuePair;
import jp.co.dranorix.habapp.bean.SubscriptionInfoData;
import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.JSONUtils;
import jp.co.dranorix.habapp.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionActivity extends RnbBaseActivity {
    SubscriptionInfoData selectData;
    LinearLayout subscriptionConfirmLayout;
    LinearLayout subscriptionEndLayout;
    EditText nameText;
    EditText nicnameText;
    EditText furiganaText;
    EditText mailText;
    EditText zipcodeText;
    EditText phoneText;
    EditText townText;
    EditText roomText;
    EditText keywordText;
    EditText cityText;
    EditText impressionText;
    Spinner selectPresentSp;
    Spinner selectPrefSp;
    Spinner selectCitySp;
    Spinner selectSexSp;
    Spinner selectBloodSp;
    Spinner selectAgeSp;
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
    boolean isNameDisp;
    boolean isAddressDisp;
    boolean isNameReq;
    boolean isPhotoReq;
    boolean isKeywordReq;
    boolean isFuriganaReq;
    boolean isNicnameReq;
    boolean isMailReq;
    boolean isTelReq;
    boolean isAgeReq;
    boolean isSexReq;
    boolean isBloodReq;
    boolean isPresentReq;
    boolean isImpressionReq;
    boolean isAddresReq;
    private boolean use_pic;
    String photoFilePath;
    String photoFilePath2;
    String photoFilePath3;
    boolean uploading1;
    boolean uploading2;
    boolean uploading3;
    EditText ssPhotoTitleText;
    EditText ssPhotoTitleText2;
    EditText ssPhotoTitleText3;
    String presentName;

    /**
     * 応募情報の必須設定により必須マークの表示を切り替える。
     */
    private void setRequire() {
        // A flag counts as required only when the value is exactly "1". Any other value, including
        // null, hides the mark, because the equals call is made on the literal.
        isAddresReq = "1".equals(selectData.getRequire_address());
        // One address flag governs both the zip code mark and the address mark. These two marks,
        // and the name mark below, are only ever hidden here, so they stay visible unless this
        // hides them.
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
        presentName = selectData.getPresent_name();
        TextView ssPresentText = (TextView) findViewById(R.id.ssPresentText);
        if (isPresentReq) {
            ssPresentHissu.setVisibility(View.VISIBLE);
        } else {
            ssPresentHissu.setVisibility(View.GONE);
        }
        // The same present name and impression title go into both the input screen and the confirm
        // screen, so the two screens show the same labels.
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
     * 応募情報のJSONデータを作成する。
     */
    private JSONObject getSubscriptionData() {
        JSONObject subscriptionData = new JSONObject();

        String textData = "";
        KeyValuePair<String, String> spData;

        // Every value below is staged on this editor, but nothing is stored unless the save
        // checkbox is checked at the end.
        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor prefEditor = pref.edit();

        try {
            //応募番号
            subscriptionData.put("k_id", String.valueOf(selectData.getId()));

            // The address keys are sent only when the address block is displayed, so the server
            // gets no zip, prefcode, citycode or townname otherwise.
            if (isAddressDisp) {
                // 郵便番号
                subscriptionData.put("zip", zipcodeText.getText().toString());
                prefEditor.putString("ZIP_CODE", zipcodeText.getText().toString());

                // 都道府県
                spData = (KeyValuePair<String, String>) selectPrefSp.getSelectedItem();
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
                    subscriptionData.put("citycode", cityText.getText().toString());
                    prefEditor.putString("CITY_CODE", "");
                    prefEditor.putString("CITY_NAME", cityText.getText().toString());
                }

                // 町域
                textData = townText.getText().toString();
                String roomData = roomText.getText().toString();
                // Town and room are joined with no separator. For example, "1-2-3" and "401" are
                // sent as "1-2-3401".
                subscriptionData.put("townname", textData + roomData);

                // A blank town, room, mail address or nickname leaves any earlier stored value in
                // place. The phone number and sex are always overwritten, even when blank.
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
            prefEditor.putString("SEX", spData.getKey());

            //電話番号
            textData = phoneText.getText().toString();
            subscriptionData.put("tel", textData);
            prefEditor.putString("TEL_NUMBER", textData);

            //年齢
            spData = (KeyValuePair<String, String>) selectAgeSp.getSelectedItem();
            // Age sends the spinner's display value. The other spinners send their key.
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
            // Index i runs from 1 to 10 and maps to mSurveyHash1 through mSurveyHash10. A null
            // entry sends no "survey"+i key at all.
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
                    // survey_type must be stored as an Integer. The cast unboxes it, so a missing
                    // entry throws a NullPointerException and a different type throws a
                    // ClassCastException.
                    surveyType = (int)surveyHash.get("survey_type");
                    // Types 0 and 1 are free text, 2 is a radio group, 3 is a checkbox list and 4
                    // is a spinner. Any other type still sends an empty array.
                    if(surveyType == 0 || surveyType == 1) {
                        subs = new JSONObject();
                        subs.put("survey_id",surveyHash.get("survey_id"));
                        EditText mTex = (EditText)surveyHash.get("editText");
                        // An empty text answer leaves the array empty rather than sending a blank
                        // result_text.
                        if(!"".equals(mTex.getText().toString())){
                            subs.put("result_text",mTex.getText());
                            subs.put("question_id",0);
                            surveyArray.put(subs);
                        }
                    } else if(surveyType == 2) {
                        surveyRadioGroup = (RadioGroup)surveyHash.get("radioGroup");
                        int btnId = surveyRadioGroup.getCheckedRadioButtonId();
                        // -1 is what RadioGroup returns when no button is checked. Each radio
                        // button and checkbox tag must hold an Integer choice id.
                        if(btnId != -1) {
                            surveyRadioBtn = (RadioButton) findViewById(btnId);
                            subs = new JSONObject();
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
                        KeyValuePair<String, String> spdq = (KeyValuePair<String, String>) surveySp.getSelectedItem();
                        // A placeholder item whose key is empty or null is not sent as an answer.
                        if(!"".equals(spdq.getKey()) && spdq.getKey() != null) {
                            subs.put("question_id", spdq.getKey());
                            subs.put("result_text", "");
                            subs.put("survey_id", surveyHash.get("survey_id"));
                            surveyArray.put(subs);
                        }
                    }
                    // The key is numbered from the loop index, so mSurveyHash3 is sent as
                    // "survey3" even when surveys 1 and 2 are absent. An unanswered survey is sent
                    // as an empty array.
                    subscriptionData.put("survey" + String.valueOf(i), surveyArray);
                }
            }

            // Both values default to an empty string when they were never stored.
            String rnb_id = pref.getString("rnb_id", "");
            String rnb_key = pref.getString("rnb_key", "");

            subscriptionData.put("rnb_id",rnb_id);
            subscriptionData.put("rnb_key",rnb_key);

            //情報を保存するなら、保存する
            CheckBox saveCheck = (CheckBox) findViewById(R.id.ssSaveUserCheck);
            // apply() writes asynchronously. When the box is unchecked, every staged edit is
            // discarded.
            if (saveCheck.isChecked()) {
                prefEditor.apply();
            }

        } catch (JSONException e) {
            // On a JSONException the partly filled object is still returned and sent.
            Log.e("SubscriptionActivity", e.getMessage(), e);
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
        // onPostExecute runs on the UI thread, so all layout changes and dialogs happen there.
        new AsyncTask<String, Void, String>(){
            @Override
            protected String doInBackground(String... params) {
                String outParam = null;
                try {
                    // 送信処理
                    HttpManager manager = new HttpManager();

                    // The whole entry is sent as file content. String.getBytes() uses the platform
                    // default charset, which is UTF-8 on Android. An IOException leaves outParam
                    // null, and onPostExecute treats that as a send failure.
                    outParam = manager.doFileUpload("https://api.example/api/interface/prize/send_prize_entry.php",
                                                    "CT", "subscriptionData.txt",
                                                    params[0].getBytes());
                } catch (IOException e) {
                    Log.e("SubscriptionActivity", e.getMessage(), e);
                }
                return outParam;
            }

            @Override
            protected void onPostExecute(String result) {
                // Each failure path shows the confirm layout again and hides the end layout, so
                // the user can resend from the confirm screen.
                if (result == null) {
                    subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                    subscriptionEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }
                try {
                    JSONObject response = new JSONObject(result);
                    // Only a responseCode of "0" counts as success. Any other code, including a
                    // missing one, falls through to the error handling below.
                    if (JSONUtils.optString(response, "responseCode").equals("0")) {
                    // 処理済み（正常時）
                        if (use_pic) {
                            String detailStr = JSONUtils.optString(response, "detail");
                            // With photos to send, the "detail" value is required because each
                            // saveTempPhoto call is given it.
                            if (detailStr.equals("")) {
                                // 写真のアップロードのためのパスデータが無い場合
                                subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                                subscriptionEndLayout.setVisibility(View.GONE);
                                showSendErrorDialog();
                                return;
                            }
                            // All three flags are set before the first uploadPhoto call, so they
                            // already describe every pending photo when the first upload starts.
                            uploading1 = false;
                            uploading2 = false;
                            uploading3 = false;
                            boolean isNull1 = StringUtils.isEmptyTrm(photoFilePath);
                            boolean isNull2 = StringUtils.isEmptyTrm(photoFilePath2);
                            boolean isNull3 = StringUtils.isEmptyTrm(photoFilePath3);
                            if (!isNull1) uploading1 = true;
                            if (!isNull2) uploading2 = true;
                            if (!isNull3) uploading3 = true;
                            // The photos are handled in order 1, 2, 3. If a later saveTempPhoto
                            // fails, this returns after the earlier photos were already passed to
                            // uploadPhoto.
                            if (!isNull1) {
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
                            // Without photos, a successful response completes the entry at once.
                            setCompleted();
                        }
                        return;
                    }
                    subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                    subscriptionEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                } catch (JSONException e) {
                    Log.e("SubscriptionActivity", e.getMessage(), e);
                    subscriptionConfirmLayout.setVisibility(View.VISIBLE);
                    subscriptionEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inParam.toString());
    }

    /**
     * 送信エラーダイアログを表示する。
     */
    private void showSendErrorDialog(){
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

    /**
     * This returns the text after the last dot: "a/b.jpg" gives "jpg" and "a.tar.gz" gives "gz".
     * With no dot, the whole path comes back. A trailing dot gives the part before it, because
     * split drops trailing empty strings, so "photo." gives "photo". A dot only in a directory
     * name gives the rest of the path, so "dir.x/photo" gives "x/photo". A null path throws a
     * NullPointerException.
     */
    public String getExtension(String filePath){
        String[] list = filePath.split("\\.");
        return list[list.length - 1];
    }
}
