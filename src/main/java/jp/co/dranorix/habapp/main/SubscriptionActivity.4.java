package jp.co.dranorix.habapp.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dranorix.habapp.adapter.KeyValuePair;
import jp.co.dranorix.habapp.bean.SubscriptionInfoData;
import jp.co.dranorix.habapp.util.MyMimeTypeUtils;

/**
 * Entry form for one selected item. Each input group is shown, saved and restored only when its
 * use flag in selectData is "1".
 */
public class SubscriptionActivity extends RnbBaseActivity {

    // スマホの画面幅、高さ
    int					windowWidth;
    /**
     * Screen size used to decide how far a picked image is downscaled for its thumbnail.
     */
    int					windowHeight;

    //選択したした広告情報
    SubscriptionInfoData selectData;

    // 広告を既に掲載済みかどうかのフラグ
    private boolean hasKoukokuFinished;

    // アンケートが有る場合
    private boolean	mUseSurvey1;
    private boolean	mUseSurvey2;
    private boolean	mUseSurvey3;
    private boolean	mUseSurvey4;
    private boolean	mUseSurvey5;
    private boolean	mUseSurvey6;
    private boolean	mUseSurvey7;
    private boolean	mUseSurvey8;
    private boolean	mUseSurvey9;
    private boolean	mUseSurvey10;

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

    /**
     * A non-null name marks a filled photo slot. onResume uses this to rebuild thumbnails.
     */
    String photoFilePath;
    Uri photoFileUri;
    /**
     * True once slot 2 has been opened, even if no image is in it yet.
     */
    private boolean isDispFileSelect2;
    String photoFilePath2;
    Uri photoFileUri2;
    private boolean isDispFileSelect3;
    String photoFilePath3;
    Uri photoFileUri3;
    /**
     * Slot, 1 to 3, that the next picked image goes into.
     */
    int selectedPhotoButtonNo;

    EditText ssPhotoNoteText, ssPhotoNoteText2, ssPhotoNoteText3;
    ImageView photoImg, photoImg2, photoImg3;

    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage;	// Photo Picker

    String errMsg;
    AlertDialog.Builder subscriptionErrDialog;

    //入力内容
    Spinner selectPrefSp, selectCitySp, selectAgeSp, selectSexSp, selectBloodSp, selectPresentSp;
    EditText zipcodeText, cityText, townText, roomText;
    EditText nameText, furiganaText, nicnameText, mailText, phoneText;
    EditText impressionText, keywordText;

    LinearLayout thumbLayout;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //入力情報の保存

        outState.putBoolean("SUBSCRIPTION_HAS_KOUKOKU_FINISHED", hasKoukokuFinished);

        //フォトレイアウトの表示状態を保存
        outState.putBoolean("SUBSCRIPTION_FILE_LAYOUT_DISP2",isDispFileSelect2);
        outState.putBoolean("SUBSCRIPTION_FILE_LAYOUT_DISP3",isDispFileSelect3);

        //郵便番号
        if(selectData.getUse_address().equals("1")){
            outState.putString("SUBSCRIPTION_ZIP_CODE",zipcodeText.getText().toString());
            outState.putInt("SUBSCRIPTION_PREF_CODE",selectPrefSp.getSelectedItemPosition());
            outState.putInt("SUBSCRIPTION_CITY_CODE",selectCitySp.getSelectedItemPosition());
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
            outState.putInt("SUBSCRIPTION_SELECT_BTN_NO", selectedPhotoButtonNo);
            outState.putString("SUBSCRIPTION_PHOTO_PATH1", photoFilePath);
            outState.putString("SUBSCRIPTION_PHOTO_PATH2", photoFilePath2);
            outState.putString("SUBSCRIPTION_PHOTO_PATH3", photoFilePath3);

            // URI keys are written only for picked slots, so a reader must expect them to be
            // absent. Keys must match the reader's strings exactly as written here.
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
            // i runs 1 to 10, one pass per survey slot. Slots whose mUseSurvey flag is off or
            // whose hash is null are skipped without writing a key.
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
                        // Each radio button's tag must be its Integer answer id. The saved value
                        // is that id, not the view id, because view ids can change when the views
                        // are rebuilt.
                        int answerId = (Integer) checkedRb.getTag();
                        outState.putInt(saveSurveyKey, answerId);
                    }

                } else if (surveyType == 3) {
                    // 質問情報のタイプ 3 = 複数選択の場合
                    ArrayList<CheckBox> checkBoxList = (ArrayList<CheckBox>) AppModel.autoCast(surveyHash.get("checkBoxList"));

                    Integer answerId;
                    ArrayList<Integer> answerIdList = new ArrayList<Integer>(); //選択された答えIdの配列
                    for (CheckBox checkBox : checkBoxList) {
                        answerId = (Integer) checkBox.getTag();

                        if (checkBox.isChecked()) {
                            answerIdList.add(answerId);
                        }
                    }
                    // The list is saved even when nothing is checked, so an empty list means the
                    // question was shown but left unanswered.
                    outState.putIntegerArrayList(saveSurveyKey, answerIdList);

                } else if (surveyType == 4) {
                    // 質問情報のタイプ 4 = セレクトボックスの場合
                    Spinner spinner = (Spinner) surveyHash.get("survey_sp");

                    // 回答があれば保存
                    KeyValuePair keyValue = (KeyValuePair) spinner.getSelectedItem();
                    // An empty key marks the placeholder entry, so no answer is saved while it is
                    // selected.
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
            // Bundle.getInt returns 0 for a missing key, so a spinner falls back to its first
            // entry when nothing was saved.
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



    /*********************************
     * [LC] onResume
     ********************************/
    @Override
    protected void onResume() {
        super.onResume();
        // 選択済みの写真のサムネイルが非表示なら再生成（Android 10以降はUriから再生成）
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
            if ( photoFilePath != null ) {
                if ( findViewById(R.id.ssThumbLayout).getVisibility() == View.GONE )
                    reCreateThumb(photoFilePath, 1);
            }
            if ( photoFilePath2 != null ) {
                // Showing slot 2 hides the first add button and offers the second one, so only the
                // button after the last visible slot stays shown.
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

private void showServerErrorDialog() {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    alertDialog.setMessage(R.string.alert_message_network_error);
    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Confirming closes the screen, since the form cannot go on without server data.
            finish();
        }
    });
    alertDialog.create().show();
}

    //キーボード非表示関数
    private void hideKeyboard() {
        View focusView = getCurrentFocus();
        // Nothing is done when no view has focus, since there is no window token to hide from.
        if (focusView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void createSubscriptionAlertDialog() {
        // The message is read from errMsg when the builder is made, so errMsg must be set before
        // this call.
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


    /*********************************
     * [Event] checkStoragePermission
     *********************************/
    // アップロード画像ファイル選択
    private void checkStoragePermission() {

        // Android 13（33）対応
        if (Build.VERSION.SDK_INT >= 33) {
            if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {
                photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
            } else {
                Toast.makeText(this, "この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
            }
        } else {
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

    private void selectPhoto(Uri fileUri) {

        // A null Uri, as the picker gives on cancel, changes nothing.
        if(fileUri != null) {
            String [] columns = {OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};

            Cursor photoCursor = getContentResolver().query(fileUri, columns, null, null, null);
            photoCursor.moveToFirst();

            int nameIndex = photoCursor.getColumnIndex(columns[0]);
            String mime = photoCursor.getString(photoCursor.getColumnIndex(columns[1]));
            // selectedPhotoButtonNo picks the slot to fill. Any value other than 1 to 3 stores
            // nothing and shows no thumbnail.
            if (selectedPhotoButtonNo == 1) {
                photoFileUri = fileUri;
                photoFilePath = photoFileUri.toString();
                // MIMEに合わせたファイル名を作成
                if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mime)) {
                    // A MIME type known to IMAGE_MAP replaces the display name with
                    // "default.<extension>". Either way the Uri string set just above is
                    // overwritten, so the path field holds a file name, not the Uri.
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
                    int rate = (int)( scaleWidth > scaleHeight ? scaleHeight : scaleWidth );
                    // The loop leaves inSampleSize at the largest power of two not above rate. For
                    // a 4000x6000 image on a 1080x1920 screen, the scales are about 3.92 and 3.23,
                    // so rate is 3 and inSampleSize is 2. A rate of 8 gives 8.
                    for( int size = 2; size <= rate; size *= 2) {
                        options.inSampleSize = size;
                    }
                    // The bounds pass has already consumed the first stream, so the full decode
                    // must open a new one from the same Uri.
                    inputStream.close();
                    InputStream tmpIn = getContentResolver().openInputStream(fileUri);
                    rsImage = BitmapFactory.decodeStream(tmpIn, null, options);
                } else {
                    inputStream.close();
                    rsImage = BitmapFactory.decodeStream(getContentResolver().openInputStream(fileUri));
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
                Log.e("SubscriptionActivity", ex.getMessage());
            } catch (IOException ee) {
                Log.e("SubscriptionActivity", ee.getMessage());
            }
        }
    }

}
