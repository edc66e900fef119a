/*
 * Runs a one-screen flow for sending a message to a chosen program. The screen has input, confirm
 * and end sections, swapped by visibility inside one scroll view. onCreate wires the views, fills
 * fields from stored profile preferences and starts background downloads of the prefecture, city
 * and program lists; each program's flags decide which fields are required. Up to three
 * attachments are kept in parallel path, name and thumbnail fields for slots 1 to 3, and only slot
 * 1 can hold a video. On sending, getMessageData builds the JSON and uploadMessageData posts it;
 * photo uploads follow, and setCompleted runs once each of them has succeeded.
 */
package jp.co.dranorix.habapp.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.dranorix.habapp.adapter.KeyValuePair;
import jp.co.dranorix.habapp.adapter.MessageProgramAdapter;
import jp.co.dranorix.habapp.adapter.PairAdapter;
import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.JSONUtils;
import jp.co.dranorix.habapp.util.MyMimeTypeUtils;
import jp.co.dranorix.habapp.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * メッセージ画面
 */
public class MessageActivity extends RnbBaseActivity {

    private final boolean DEBUG = false;
    private final String TAG = "MessageActivity";

    LinearLayout messageContributionLayout;
    LinearLayout messageConfirmLayout;
    LinearLayout messageEndLayout;
    LinearLayout sendingLayout;
    LinearLayout completeLayout;
    /**
     * Spinner position to preselect for the program named by the intent extra. It is i+1 for the
     * matching row i because position 0 of the program spinner is the placeholder, and it stays 0
     * when no row matches.
     */
    private int mSelectProgramPosition = 0;
    ScrollView scrollView;
    EditText msgMessageText;
    EditText msgPhotoNoteText;
    EditText msgPhotoNoteText2;
    EditText msgPhotoNoteText3;
    EditText msgNameText;
    EditText msgNicknameText;
    EditText msgTownText;
    EditText msgTelText;
    EditText msgMailText;

    EditText photoTitleText;
    EditText photoTitleText2;
    EditText photoTitleText3;

    Spinner selectMsgPrefSpinner;
    Spinner selectMsgCitySpinner;
    EditText msgCityText;
    Spinner selectAgeSpinner;
    Spinner selectSexSpinner;

    ImageView photoImg;
    ImageView photoImg2;
    ImageView photoImg3;
    LinearLayout thumbLayout;
    LinearLayout thumbLayout2;
    LinearLayout thumbLayout3;

    private String mProgramId;

    ImageView nameHissuIcon;
    ImageView nicknameHissuIcon;
    ImageView photoHissuIcon;
    ImageView telHissuIcon;
    ImageView mailHissuIcon;
    ImageView sexHissuIcon;
    ImageView ageHissuIcon;

    /**
     * Intent extra key whose value is compared with each program's sys_program_id to choose the
     * preselected program.
     */
    static final String INTENT_EXTRA_PROGRAM_ID = "program_id";

    /**
     * Preferences file that holds only the draft message under saveMessage; the user profile and
     * the send history live in the preferences from SpAppPref.
     */
    private final String SP_NAME = "DataSave";                              //設定
    AlertDialog.Builder dispHomeDialog;
    DisplayMetrics metrics;
    AlertDialog.Builder messageErrDialog;
    /**
     * Joined validation errors for the dialog that createMessageAlertDialog builds; the builder
     * reads this value there, so it has to be assigned before that call.
     */
    String messageErr;
    /**
     * This value and REQUEST_PICK_FILENAME_SELECT_PHOTO act as the request codes for the legacy
     * ACTION_PICK results, the permission results and the choice inside checkStoragePermission.
     */
    final int REQUEST_PICK_FILENAME_SELECT_MOVIE = 1;
    final int REQUEST_PICK_FILENAME_SELECT_PHOTO = 3;
    final int REQUEST_PERMISSION_SELECT_MOVIE = 1;
    final int REQUEST_PERMISSION_SELECT_PHOTO = 3;

    /**
     * Values of a program's tv_rd field that choose the TV or radio icon and background colour in
     * the program spinner; any other value gets no icon and the "other" colour.
     */
    final String TV_DATA = "TV";
    final String RADIO_DATA = "R";

    /**
     * Filled from the display's xdpi and ydpi in onCreate; each of these values minus 60 is the
     * box that thumbnails are scaled against.
     */
    int windowWidth;
    int windowHeight;

    boolean isFirstSetCity;

    /**
     * Required-field flags for the chosen program. The program spinner's listener sets them from
     * the downloaded *_flg values, where "1" means required, and the confirm button's validation
     * reads them; they stay false until that listener first runs.
     */
    boolean requiredMail = false;
    boolean requiredTel = false;
    boolean requireName = false;
    boolean requireNickname = false;
    boolean requirePhoto = false;
    boolean requireAge = false;
    boolean requireSex = false;

    /**
     * Set as a side effect of getMessageData: true when any of the three slots has a path.
     * uploadMessageData receives it and uses it to decide whether photo uploads follow the text
     * post.
     */
    private boolean use_pic;

    /**
     * The code treats this text as a 1-based row number into msgProgramDataList, with "0" meaning
     * the placeholder, both in the confirm validation and in setCompleted.
     */
    String programKey;    //選択した番組の識別番号

    String photoFilePath;   //1つ目の画像ファイルパス
    String photoFileName;   //1つ目の画像ファイル名
    String photoFilePathTmp;    //1つ目のアプリ内に保存した画像ファイルパス
    String photoFilePath2;   //2つ目の画像ファイルパス
    String photoFileName2;   //2つ目の画像ファイル名
    String photoFilePathTmp2;    //2つ目のアプリ内に保存した画像ファイルパス
    String photoFilePath3;   //3つ目の画像ファイルパス
    String photoFileName3;   //3つ目の画像ファイル名
    String photoFilePathTmp3;    //3つ目のアプリ内に保存した画像ファイルパス

    String age;   //"選択年齢"設定
    String sex;   //"性別"設定

    boolean isMovie;    //選択したファイルが動画だった場合はtrue　それ以外はfalse

    /**
     * True for each slot whose upload is still pending. uploadMessageData raises all of them
     * before any upload starts, each successful upload clears its own, and setCompleted runs only
     * when all three are false.
     */
    private boolean uploading1 = false;
    private boolean uploading2 = false;
    private boolean uploading3 = false;

    /**
     * The confirm button ignores taps while this is true; onCreate starts it at false.
     */
    Boolean isError;
    /**
     * Null until the program list download finishes, which is why the confirm button and
     * onSaveInstanceState test it before use.
     */
    private Spinner selectProgramSpinner;
    /**
     * Result launchers must be registered before the activity starts, hence their creation in the
     * constructor. The photo-picker pair serves API 33 and above; the GetContent pair serves API
     * 29 to 32 once the storage permission is granted.
     */
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage;
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherVideo;
    ActivityResultLauncher<String> mGetPhotoContent;
    ActivityResultLauncher<String> mGetMovieContent;

    /**
     * Slot 1 to 3 of the button that started the current pick. The pick callbacks and
     * onActivityResult use it to choose which path, name and thumbnail receive the result. It is
     * saved so that a result delivered after recreation lands in the same slot.
     */
    int selectedPhotoButtonNo;
    /**
     * True once the add button for slot 2 or slot 3 has been pressed; saved and restored so
     * onResume can show those slots again even when no file was chosen for them.
     */
    boolean isDispFileSelect2 = false;
    boolean isDispFileSelect3 = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * City spinner adapters keyed by prefecture spinner position, built in createMsgAreaSpinner. A
     * prefecture position without an entry makes the form fall back to the free-text city field.
     */
    Map<Integer, PairAdapter> cityAdapterMap = new HashMap<Integer, PairAdapter>();
    /**
     * Prefecture rows as {prefcode, prefname}, taken from the application model cache or from
     * loadPrefData.
     */
    private ArrayList<String[]> mPrefList = new ArrayList<String[]>();
    /**
     * Program rows as {sys_program_id, name, tv_rd, dayofweek, ...} in download order. Spinner
     * position p maps to row p-1 because the spinner puts a placeholder at position 0.
     */
    List<String[]> msgProgramDataList = new ArrayList<String[]>();

    /**
     * Both picker routes feed selectPhoto and selectVideo. A cancelled pick delivers a null Uri,
     * and those methods then change nothing.
     */
    public MessageActivity() {
        photoPickerLauncherImage = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            uri -> {
                selectPhoto(uri);
            });

        photoPickerLauncherVideo = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            uri -> {
                selectVideo(uri);
            });

        mGetPhotoContent = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                selectPhoto(uri);
            }
        });

        mGetMovieContent = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                selectVideo(uri);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // GA
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // requestWindowFeature has to come before setContentView; the framework throws if a window
        // feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_message);

        //ネットワーク接続チェック
        if (!AppModel.checkNetwork(this)) {
            //再接続を促すダイアログを表示する
            showServerErrorDialog();
            // Returning here leaves every view field null. The later handlers that can still run
            // test a view field for null before they touch the views.
            return;
        }

        // Restores the slot state before any view exists. The thumbnails are rebuilt from these
        // paths later, in onResume, and the prefecture, city and program positions wait until
        // their lists have loaded.
        if (savedInstanceState != null) {
            selectedPhotoButtonNo = savedInstanceState.getInt("MSG_SELECT_BTN_NO");
            photoFilePath  = savedInstanceState.getString("MSG_FILE1");
            photoFilePath2 = savedInstanceState.getString("MSG_FILE2");
            photoFilePath3 = savedInstanceState.getString("MSG_FILE3");

            // A local variable with the field's name reads each saved name, and assignment goes
            // through this. only when the key was present, so a missing name keeps the field's
            // current value.
            String photoFileName = savedInstanceState.getString("MSG_FILE_NAME1");
            if(photoFileName != null){
                this.photoFileName = photoFileName;
            }

            photoFileName = savedInstanceState.getString("MSG_FILE_NAME2");
            if(photoFileName != null){
                this.photoFileName2 = photoFileName;
            }

            photoFileName= savedInstanceState.getString("MSG_FILE_NAME3");
            if(photoFileName != null){
                this.photoFileName3 = photoFileName;
            }

            isDispFileSelect2 = savedInstanceState.getBoolean("MSG_FILE_LAYOUT_DISP2", false);
            isDispFileSelect3 = savedInstanceState.getBoolean("MSG_FILE_LAYOUT_DISP3", false);
        }

        //ユーザー情報読込
        SharedPreferences pref = SpAppPref.getPref(this);

        Intent intent = getIntent();
        // A missing extra leaves mProgramId null, which createProgramSpinner reads as no
        // preselection.
        if(intent != null && intent.hasExtra(INTENT_EXTRA_PROGRAM_ID)) {
            mProgramId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_ID);
        } else {
            mProgramId = null;
        }

        // The metrics field keeps the default display metrics, while the local variable below
        // shadows it and is the one read for windowWidth and windowHeight.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Display disp = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics( metrics );
        windowWidth = (int)metrics.xdpi;
        windowHeight = (int)metrics.ydpi;
        isFirstSetCity = true;

        isError = false;
        //画面情報取得
        scrollView = (ScrollView)findViewById(R.id.messageScrollView);
        messageContributionLayout = (LinearLayout) findViewById(R.id.includeMessageContribution);
        messageConfirmLayout = (LinearLayout) findViewById(R.id.includeMessageConfirm);
        messageEndLayout = (LinearLayout) findViewById(R.id.includeMessageEnd);
        // Only the input section starts out visible; the confirm and end sections are swapped in
        // by the buttons wired below.
        messageContributionLayout.setVisibility(View.VISIBLE);
        messageConfirmLayout.setVisibility(View.GONE);
        messageEndLayout.setVisibility(View.GONE);

        //画面初期表示
        msgNameText = (EditText) findViewById(R.id.msgNameEdit);
        // The name and the other profile fields are prefilled from the preferences that
        // getMessageData writes back when the save-user checkbox is checked.
        msgNameText.setText(pref.getString("FULL_NAME", ""));
        nameHissuIcon = (ImageView)findViewById(R.id.msgNameHissu);
        msgNicknameText = (EditText) findViewById(R.id.msgNickNameEdit);
        msgNicknameText.setText(pref.getString("CONTRIBUTION_NAME", ""));
        nicknameHissuIcon = (ImageView)findViewById(R.id.msgNicknameHissu);

        ScrollView scroll = (ScrollView)findViewById(R.id.messageScrollView);

        msgCityText = (EditText) findViewById(R.id.msgCityEdit);
        msgCityText.setText(pref.getString("CITY_NAME", ""));

        msgTownText = (EditText) findViewById(R.id.msgTownEdit);
        msgTownText.setText(pref.getString("TOWN", ""));

        msgMessageText = (EditText) findViewById(R.id.msgMessageEdit);
        // The draft comes from the DataSave preferences written by the save button, and
        // setCompleted removes it after a successful send.
        msgMessageText.setText(getSharedPreferences(SP_NAME, 0).getString("saveMessage", ""));
        msgMessageText.setScroller(new Scroller(getApplicationContext()));
        msgMessageText.setVerticalScrollBarEnabled(true);

        msgMailText = (EditText) findViewById(R.id.msgMailEdit);
        msgMailText.setText(pref.getString("MAIL_ADDRESS", ""));
        // Both spinner builders run here, before setValueBySavedInstance at the end of onCreate,
        // which needs these spinners to exist in order to restore their positions.
        createAgeSpinner();
        createSexSpinner();
        mailHissuIcon = (ImageView)findViewById(R.id.msgMailHissu);
        msgPhotoNoteText = (EditText) findViewById(R.id.msgPhotoNoteText);
        msgPhotoNoteText2 = (EditText) findViewById(R.id.msgPhotoNoteText2);
        msgPhotoNoteText3 = (EditText) findViewById(R.id.msgPhotoNoteText3);
        photoHissuIcon = (ImageView)findViewById(R.id.msgPhotoHissu);
        msgTelText = (EditText) findViewById(R.id.msgTelEdit);
        msgTelText.setText(pref.getString("TEL_NUMBER", ""));
        telHissuIcon = (ImageView)findViewById(R.id.msgTelHissu);

        photoTitleText = (EditText) findViewById(R.id.photoTitleText);
        photoTitleText2 = (EditText) findViewById(R.id.photoTitleText2);
        photoTitleText3 = (EditText) findViewById(R.id.photoTitleText3);
        sendingLayout = (LinearLayout)findViewById(R.id.msgSendingLayout);
        completeLayout = (LinearLayout)findViewById(R.id.msgCompleteLayout);

        // The page's scroll view allows interception again, undoing the request the message field
        // makes, so drags outside the field scroll the whole page.
        scroll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                msgMessageText.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        // A touch on the multi-line message field stops its parent from intercepting the gesture,
        // so a drag scrolls the text inside the field instead of the page.
        msgMessageText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        TextView msgSaveBtn = (TextView) findViewById(R.id.msgSaveBtn);
        // Stores only the message body as a draft; the other fields are not saved by this button.
        msgSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                //メッセージ入力内容を一時保存するボタン押下時の処理
                SharedPreferences dataSave = getSharedPreferences(SP_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = dataSave.edit();
                editor.putString("saveMessage", msgMessageText.getText().toString());
                editor.apply();

                showSaveMessagetDialog();
            }
        });

        TextView addPhotoButton1 = findViewById(R.id.addPhotoButton1);
        TextView addPhotoButton2 = findViewById(R.id.addPhotoButton2);

        // Reveals slot 2 and the button for slot 3. The flag is saved so the slot stays shown
        // after recreation.
        addPhotoButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isDispFileSelect2 = true;
                view.setVisibility(View.GONE);
                findViewById(R.id.photoLayout2).setVisibility(View.VISIBLE);
                addPhotoButton2.setVisibility(View.VISIBLE);
            }
        });

        // Reveals slot 3. No button follows it, so three slots is the most the form offers.
        addPhotoButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isDispFileSelect3 = true;
                view.setVisibility(View.GONE);
                findViewById(R.id.photoLayout3).setVisibility(View.VISIBLE);
            }
        });

        ImageView msgConfirmBtn = (ImageView) findViewById(R.id.msgConfirmBtn);
        msgConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                // Ignored until the area and program lists have loaded.
                if(isError == true || selectMsgPrefSpinner == null || selectProgramSpinner == null) {
                    return;
                }

                // Every field is read first, and then one message is appended for each failed
                // rule, separated by CRLF, so the user sees every problem in a single dialog.
                String msgTown = msgTownText.getText().toString();
                String msgPref = ((KeyValuePair)selectMsgPrefSpinner.getSelectedItem()).getValue();
                String msgCity = "";
                LinearLayout spLayout = findViewById(R.id.msgCitySpParent);
                // The city comes from the spinner when the selected prefecture has a city list and
                // from the free-text field otherwise, which matches what the prefecture listener
                // shows.
                if(spLayout.getVisibility() == View.VISIBLE){
                    msgCity = ((KeyValuePair)selectMsgCitySpinner.getSelectedItem()).getValue();
                }else{
                    msgCity = msgCityText.getText().toString();
                }
                // programKey is the selected item's text. "0" is rejected below as no program
                // chosen; any other value is later used as a 1-based row number.
                programKey = selectProgramSpinner.getSelectedItem().toString();
                String msgMessage = msgMessageText.getText().toString();

                StringBuilder errMsg = new StringBuilder();
                // A required photo is satisfied by any one of the three slots, not specifically
                // the first.
                if(requirePhoto && StringUtils.isEmptyTrm(photoFilePath) &&
                        StringUtils.isEmptyTrm(photoFilePath2) &&
                        StringUtils.isEmptyTrm(photoFilePath3)){
                    errMsg.append(getString(R.string.photograph_error));
                }
                String name = msgNameText.getText().toString();
                String nickName = msgNicknameText.getText().toString();
                String msgMail = msgMailText.getText().toString();
                String tel = msgTelText.getText().toString();
                KeyValuePair ageSpinnerData = (KeyValuePair) selectAgeSpinner.getSelectedItem();
                age = ageSpinnerData.getKey();
                KeyValuePair sexSpinnerData = (KeyValuePair) selectSexSpinner.getSelectedItem();
                sex = sexSpinnerData.getKey();

                if(requireName && StringUtils.isEmptyTrm(name)) {
                    if(errMsg.length() > 0) {
                        errMsg.append("\r\n");
                    }
                    errMsg.append(getString(R.string.name_error));
                }

                if(requireNickname && StringUtils.isEmptyTrm(nickName)) {
                    if(errMsg.length() > 0) {
                        errMsg.append("\r\n");
                    }
                    errMsg.append(getString(R.string.nickname_error));
                }

                // This literal is the value of the placeholder row that every city adapter starts
                // with, so leaving the spinner on it counts as no city. An empty free-text city is
                // caught by the next check.
                if("市町村".equals(msgCity)){
                    if(errMsg.length() > 0){
                        errMsg.append("\r\n");
                    }
                    errMsg.append(getString(R.string.unselected_city_error));
                }
                if(StringUtils.isEmptyTrm(msgCity)){
                    if(errMsg.length() > 0){
                        errMsg.append("\r\n");
                    }
                    errMsg.append(getString(R.string.not_input_city_error));
                }

                //メールアドレス入力が必須の場合
                if(requiredMail) {
                    if(StringUtils.isEmptyTrm(msgMail)) {
                        if(errMsg.length() > 0) {
                            errMsg.append("\r\n");
                        }
                        errMsg.append(getString(R.string.not_input_mail_error));
                    } else if(StringUtils.isInvalidMailAddress(msgMail)) {
                        if(errMsg.length() > 0) {
                            errMsg.append("\r\n");
                        }
                        errMsg.append(getString(R.string.mail_error));
                    }
                }

                //電話番号入力が必須の場合
                if(requiredTel) {
                    if(StringUtils.isEmptyTrm(tel)) {
                        if(errMsg.length() > 0) {
                            errMsg.append("\r\n");
                        }
                        errMsg.append(getString(R.string.not_input_tel_error));
                    } else if(!tel.matches("[0-9-]+")) {
                        if(errMsg.length() > 0){
                            errMsg.append("\r\n");
                        }
                        errMsg.append(getString(R.string.contribution_phone_error));
                    }
                }

                // The blank first rows of the age and sex spinners have empty keys, so leaving
                // either unselected fails when the program requires it.
                if(requireAge && StringUtils.isEmptyTrm(age)) {
                    if(errMsg.length() > 0){
                        errMsg.append("\r\n");
                    }
                    errMsg.append(getString(R.string.unselected_age_error));
                }

                if(requireSex && StringUtils.isEmptyTrm(sex)) {
                    if(errMsg.length() > 0){
                        errMsg.append("\r\n");
                    }
                    errMsg.append(getString(R.string.unselected_sex_error));
                }

                if("0".equals(programKey)) {
                    if(errMsg.length() > 0){
                        errMsg.append("\r\n");
                    }
                    errMsg.append(getString(R.string.msg_program_error));
                }
                if(StringUtils.isEmptyTrm(msgMessage)){
                    if(errMsg.length() > 0){
                        errMsg.append("\r\n");
                    }
                    errMsg.append(getString(R.string.msg_message_error));
                }
                // Any error keeps the user on the input section. The dialog builder is rebuilt
                // each time so it carries the latest error text.
                if(errMsg.length() > 0){
                    messageErr = errMsg.toString();
                    createMessageAlertDialog();
                    messageErrDialog.show();
                }else{
                    // 確認画面用画像セット
                    LinearLayout thumbnailLayout = findViewById(R.id.confirmMsgPhotoThumbLayout);
                    if(!StringUtils.isEmptyTrm(photoFilePath)) {
                        ImageView confirmPhotoImage = (ImageView)findViewById(R.id.confirmMsgPhotoImage);
                        confirmPhotoImage.setImageDrawable(photoImg.getDrawable());
                        thumbnailLayout.setVisibility(View.VISIBLE);
                        TextView confirmPhotoTitle = (TextView)findViewById(R.id.confirmPhotoTitle);
                        confirmPhotoTitle.setText(photoTitleText.getText().toString());
                    } else {
                        thumbnailLayout.setVisibility(View.GONE);
                    }

                    LinearLayout thumbnailLayout2 = findViewById(R.id.confirmMsgPhotoThumbLayout2);
                    if(!StringUtils.isEmptyTrm(photoFilePath2)) {
                        ImageView confirmPhotoImage = (ImageView)findViewById(R.id.confirmMsgPhotoImage2);
                        confirmPhotoImage.setImageDrawable(photoImg2.getDrawable());
                        thumbnailLayout2.setVisibility(View.VISIBLE);
                        TextView confirmPhotoTitle2 = (TextView)findViewById(R.id.confirmPhotoTitle2);
                        confirmPhotoTitle2.setText(photoTitleText2.getText().toString());
                    } else {
                        thumbnailLayout2.setVisibility(View.GONE);
                    }

                    LinearLayout thumbnailLayout3 = findViewById(R.id.confirmMsgPhotoThumbLayout3);
                    if(!StringUtils.isEmptyTrm(photoFilePath3)) {
                        ImageView confirmPhotoImage = (ImageView)findViewById(R.id.confirmMsgPhotoImage3);
                        confirmPhotoImage.setImageDrawable(photoImg3.getDrawable());
                        thumbnailLayout3.setVisibility(View.VISIBLE);
                        TextView confirmPhotoTitle3 = (TextView)findViewById(R.id.confirmPhotoTitle3);
                        confirmPhotoTitle3.setText(photoTitleText3.getText().toString());
                    } else {
                        thumbnailLayout3.setVisibility(View.GONE);
                    }
                    TextView nameView =(TextView) findViewById(R.id.confirmMsgNameEdit);
                    nameView.setText(name);
                    // An empty nickname leaves whatever text the confirm view already held from an
                    // earlier pass.
                    if(!StringUtils.isEmptyTrm(nickName)) {
                        TextView nickNameView = (TextView) findViewById(R.id.confirmMsgNicknameEdit);
                        nickNameView.setText(nickName);
                    }
                    TextView areaTextView = (TextView) findViewById(R.id.confirmMsgAreaEdit);
                    // The area line joins the prefecture label, the city label or typed city, and
                    // the town, with no separators.
                    areaTextView.setText(msgPref + msgCity + msgTown);
                    TextView mailView = (TextView) findViewById(R.id.confirmMsgMailEdit);
                    mailView.setText(msgMail);
                    TextView telView = (TextView) findViewById(R.id.confirmMsgTelEdit);
                    telView.setText(tel);
                    TextView ageView = (TextView) findViewById(R.id.confirmMsgAgeEdit);
                    ageView.setText(ageSpinnerData.getValue());
                    TextView sexView = (TextView) findViewById(R.id.confirmMsgSexEdit);
                    sexView.setText(sexSpinnerData.getValue());
                    TextView programView = (TextView) findViewById(R.id.confirmMsgProgramEdit);
                    // Row programKey-1 is used because spinner position 0 is the placeholder; with
                    // programKey "3" this reads row 2 of msgProgramDataList.
                    String programName = msgProgramDataList.get(Integer.valueOf(programKey) - 1)[1];
                    programView.setText(programName);
                    TextView messageView = (TextView) findViewById(R.id.confirmMsgMessageEdit);
                    messageView.setText(msgMessage);
                    mFirebaseAnalytics.logEvent("hab_message_input_next", new Bundle());
                    messageContributionLayout.setVisibility(View.GONE);
                    messageConfirmLayout.setVisibility(View.VISIBLE);
                    // Scrolls back to the top so the confirm section starts at its first field.
                    scrollView.scrollTo(0,0);
                }
            }
        });
        ImageView msgModifyBtn = (ImageView) findViewById(R.id.msgModifyBtn);
        msgModifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_message_confirm_edit", new Bundle());
                hideKeyboard();
                // Returns to the input section with every entry intact, since the fields were only
                // hidden.
                messageConfirmLayout.setVisibility(View.GONE);
                messageContributionLayout.setVisibility(View.VISIBLE);
            }
        });
        ImageView msgFixBtn = (ImageView) findViewById(R.id.msgFixBtn);
        msgFixBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_message_confirm_next", new Bundle());
                hideKeyboard();
                // setCompleted later hides sendingLayout and shows completeLayout; each handled
                // failure in the send puts the confirm section back instead.
                sendingLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.btnHeaderBack).setVisibility(View.INVISIBLE);
                mFirebaseAnalytics.logEvent("hab_message_end", new Bundle());
                messageConfirmLayout.setVisibility(View.GONE);
                messageEndLayout.setVisibility(View.VISIBLE);
                // getMessageData runs before use_pic is read, because Java evaluates arguments
                // left to right, so the flag passed here is the one that call just set.
                uploadMessageData(getMessageData(), use_pic);
            }
        });
        ImageView msgEndBtn = (ImageView) findViewById(R.id.msgEndBtn);
        msgEndBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the end section is showing, dispatchKeyEvent swallows key presses, so this
                // button is the way to leave the screen.
                messageEndLayout.setVisibility(View.GONE);
                finish();
            }
        });


        photoImg = (ImageView) findViewById(R.id.msgImage);
        thumbLayout = (LinearLayout) findViewById(R.id.msgThumbLayout);
        thumbLayout.setVisibility(View.GONE);
        ImageView msgBtnPhotoSelect = (ImageView) findViewById(R.id.msgBtnPhotoSelect);
        msgBtnPhotoSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slot number has to be stored before the pick starts, because the result
                // callbacks read it to choose the slot.
                selectedPhotoButtonNo = 1;
                checkStoragePermission(REQUEST_PICK_FILENAME_SELECT_PHOTO);
            }
        });

        ImageView msgBtnMovieSelect = (ImageView) findViewById(R.id.msgBtnMovieSelect);
        msgBtnMovieSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only slot 1 has a video button, so a video always goes to slot 1.
                selectedPhotoButtonNo = 1;
                checkStoragePermission(REQUEST_PICK_FILENAME_SELECT_MOVIE);
            }
        });


        photoImg2 = (ImageView) findViewById(R.id.msgImage2);
        thumbLayout2 = (LinearLayout) findViewById(R.id.msgThumbLayout2);
        thumbLayout2.setVisibility(View.GONE);
        ImageView msgBtnPhotoSelect2 = (ImageView) findViewById(R.id.msgBtnPhotoSelect2);
        msgBtnPhotoSelect2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPhotoButtonNo = 2;
                checkStoragePermission(REQUEST_PICK_FILENAME_SELECT_PHOTO);
            }
        });

        photoImg3 = (ImageView) findViewById(R.id.msgImage3);
        thumbLayout3 = (LinearLayout) findViewById(R.id.msgThumbLayout3);
        thumbLayout3.setVisibility(View.GONE);
        ImageView msgBtnPhotoSelect3 = (ImageView) findViewById(R.id.msgBtnPhotoSelect3);
        msgBtnPhotoSelect3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPhotoButtonNo = 3;
                checkStoragePermission(REQUEST_PICK_FILENAME_SELECT_PHOTO);
            }
        });


        //ホーム戻りボタン確認ダイアログ作成
        createHomeAlertDialog();

        // Starts the program list download; the program spinner and the required-field flags exist
        // only after that task finishes.
        createProgramSpinner(savedInstanceState);

        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builder.show() creates a new dialog from the builder prepared by
                // createHomeAlertDialog each time.
                dispHomeDialog.show();
            }
        });
        TextView txt = findViewById(R.id.msgHistoryBtn);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The history overlay is filled in onResume from the three stored entries.
                findViewById(R.id.msgHistoryBg).setVisibility(View.VISIBLE);
            }
        });
        ImageView imgview = findViewById(R.id.msgHistoryClose);
        imgview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.msgHistoryBg).setVisibility(View.GONE);
            }
        });

        // The lists are cached in the application model. With no prefectures cached, prefectures
        // and then cities are fetched; with prefectures but no cities, only cities are fetched;
        // with both cached, the spinners are built at once.
        mPrefList = ((CustomApplication)getApplicationContext()).getModel().getPrefList();
        if(mPrefList == null || mPrefList.size() == 0){
            loadPrefData(savedInstanceState);
        }else{
            if(((CustomApplication)getApplicationContext()).getModel().existsCityList()) {
                // CustomApplicationにキャッシュがあれば通信せずにスピナーを作成する
                createMsgAreaSpinner(savedInstanceState);
            }else{
                // 都道府県キャッシュが存在している→市区町村キャッシュが存在していない場合
                loadCityData(savedInstanceState);
            }
        }

        // アプリが復旧した時にEditTextに戻す
        if(savedInstanceState != null) { setValueBySavedInstance(savedInstanceState); }
    }

    /**
     * savedInstanceStateの内容で画面の入力値を復元する
     */
    public void setValueBySavedInstance(Bundle savedInstanceState) {
        // Runs after the profile defaults were applied in onCreate, so the saved text and spinner
        // positions win. Prefecture, city and program positions are restored elsewhere, when their
        // spinners are built after the downloads.
        if(savedInstanceState != null) {
            msgMessageText.setText(savedInstanceState.getString("MSG_MESSAGE_TEXT"));
            isMovie = savedInstanceState.getBoolean("MSG_FILE_IS_MOVIE", false);
            msgNameText.setText(savedInstanceState.getString("MSG_NAME"));
            msgNicknameText.setText(savedInstanceState.getString("MSG_NICKNAME"));
            msgCityText.setText(savedInstanceState.getString("MSG_CITY_TEXT"));
            msgTownText.setText(savedInstanceState.getString("MSG_TOWN_TEXT"));
            msgMailText.setText(savedInstanceState.getString("MSG_MAIL"));
            msgTelText.setText(savedInstanceState.getString("MSG_TEL"));
            selectAgeSpinner.setSelection(savedInstanceState.getInt("MSG_AGE"));
            selectSexSpinner.setSelection(savedInstanceState.getInt("MSG_SEX"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing to save after onCreate returned early without network.
        if(msgMessageText == null) {
            return;
        }

        // The spinner positions are saved only once their lists have loaded.
        if(selectProgramSpinner != null) {
            outState.putInt("MSG_PROGRAM", selectProgramSpinner.getSelectedItemPosition());
        }
        outState.putString("MSG_MESSAGE_TEXT", msgMessageText.getText().toString());
        outState.putString("MSG_NAME", msgNameText.getText().toString());
        outState.putString("MSG_NICKNAME", msgNicknameText.getText().toString());
        if(selectMsgPrefSpinner != null) {
            outState.putInt("MSG_PREF", selectMsgPrefSpinner.getSelectedItemPosition());
            // The city position is saved together with the prefecture because it only has meaning
            // for that prefecture's adapter; createMsgAreaSpinner restores them as a pair.
            outState.putInt("MSG_CITY_CODE", selectMsgCitySpinner.getSelectedItemPosition());
        }
        outState.putString("MSG_CITY_TEXT",msgCityText.getText().toString());
        outState.putString("MSG_TOWN_TEXT",msgTownText.getText().toString());
        outState.putString("MSG_MAIL", msgMailText.getText().toString());
        outState.putString("MSG_TEL", msgTelText.getText().toString());
        outState.putInt("MSG_AGE", selectAgeSpinner.getSelectedItemPosition());
        outState.putInt("MSG_SEX", selectSexSpinner.getSelectedItemPosition());
        outState.putInt("MSG_SELECT_BTN_NO", selectedPhotoButtonNo);
        outState.putBoolean("MSG_FILE_IS_MOVIE", isMovie);
        // These paths are all that onResume needs to rebuild the thumbnails; a null path leaves
        // its slot empty.
        outState.putString("MSG_FILE1", photoFilePath);
        outState.putString("MSG_FILE2", photoFilePath2);
        outState.putString("MSG_FILE3", photoFilePath3);
        outState.putBoolean("MSG_FILE_LAYOUT_DISP2", isDispFileSelect2);
        outState.putBoolean("MSG_FILE_LAYOUT_DISP3", isDispFileSelect3);

        if(photoFileName != null) {
            outState.putString("MSG_FILE_NAME1", photoFileName);
        }

        if(photoFileName2 != null) {
            outState.putString("MSG_FILE_NAME2", photoFileName2);
        }

        if(photoFileName3 != null) {
            outState.putString("MSG_FILE_NAME3", photoFileName3);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //メッセージ履歴設定
        SharedPreferences pref = SpAppPref.getPref(this);
        String msgHistoryStr1 = pref.getString("sentMessage1","");
        String msgHistoryStr2 = pref.getString("sentMessage2","");
        String msgHistoryStr3 = pref.getString("sentMessage3","");
        String msgDateHistoryStr1 = pref.getString("sentDate1","");
        String msgDateHistoryStr2 = pref.getString("sentDate2","");
        String msgDateHistoryStr3 = pref.getString("sentDate3","");
        String msgProgramHistoryStr1 = pref.getString("sentProgram1", "");
        String msgProgramHistoryStr2 = pref.getString("sentProgram2", "");
        String msgProgramHistoryStr3 = pref.getString("sentProgram3", "");

        TextView txt = (TextView)findViewById(R.id.msgHistoryBtn);
        TextView msgTxt;
        TextView dateTxt;
        TextView programTxt;
        if(!"".equals(msgHistoryStr1)) {
            txt.setVisibility(View.VISIBLE);
            msgTxt = (TextView)findViewById(R.id.msgHistoryMsg1);
            dateTxt = (TextView)findViewById(R.id.msgHistoryDate1);
            programTxt = (TextView)findViewById(R.id.msg_historyProgram1);
            msgTxt.setText(msgHistoryStr1);
            dateTxt.setText(msgDateHistoryStr1);
            programTxt.setText(msgProgramHistoryStr1);
        }
        if(!"".equals(msgHistoryStr2)) {
            findViewById(R.id.msgHistory2).setVisibility(View.VISIBLE);
            msgTxt = (TextView)findViewById(R.id.msgHistoryMsg2);
            dateTxt = (TextView)findViewById(R.id.msgHistoryDate2);
            programTxt = (TextView)findViewById(R.id.msg_historyProgram2);
            msgTxt.setText(msgHistoryStr2);
            dateTxt.setText(msgDateHistoryStr2);
            programTxt.setText(msgProgramHistoryStr2);
        }
        if(!"".equals(msgHistoryStr3)) {
            findViewById(R.id.msgHistory3).setVisibility(View.VISIBLE);
            msgTxt = (TextView)findViewById(R.id.msgHistoryMsg3);
            dateTxt = (TextView)findViewById(R.id.msgHistoryDate3);
            programTxt = (TextView)findViewById(R.id.msg_historyProgram3);
            msgTxt.setText(msgHistoryStr3);
            dateTxt.setText(msgDateHistoryStr3);
            programTxt.setText(msgProgramHistoryStr3);
        }

        // Below API 29 the slot paths are file paths from the MediaStore DATA column; from API 29
        // they are content URI strings, so each branch rebuilds with the matching helper. A slot
        // is rebuilt only when it has a path and its layout is hidden, so a thumbnail already on
        // screen is not decoded again.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            if(photoFilePath!=null && findViewById(R.id.msgThumbLayout).getVisibility() == View.GONE){
                reCreateThumb(photoFilePath, isMovie, 1);
            }

            if(photoFilePath2!=null && findViewById(R.id.photoLayout2).getVisibility() == View.GONE){
                // Slots 2 and 3 are always rebuilt as images, since only slot 1 can hold a video.
                reCreateThumb(photoFilePath2, false, 2);
                findViewById(R.id.addPhotoButton1).setVisibility(View.GONE);
                findViewById(R.id.photoLayout2).setVisibility(View.VISIBLE);
                findViewById(R.id.addPhotoButton2).setVisibility(View.VISIBLE);
            }

            if(photoFilePath3!=null && findViewById(R.id.photoLayout3).getVisibility() == View.GONE){
                reCreateThumb(photoFilePath3, false, 3);
                findViewById(R.id.addPhotoButton2).setVisibility(View.GONE);
                findViewById(R.id.photoLayout3).setVisibility(View.VISIBLE);
            }
        }else{
            if(photoFilePath!=null && findViewById(R.id.msgThumbLayout).getVisibility() == View.GONE){
                reCreateThumb2(photoFilePath, 1,isMovie);
            }

            if(photoFilePath2!=null && findViewById(R.id.photoLayout2).getVisibility() == View.GONE){
                reCreateThumb2(photoFilePath2,2,false);
                findViewById(R.id.addPhotoButton1).setVisibility(View.GONE);
                findViewById(R.id.photoLayout2).setVisibility(View.VISIBLE);
                findViewById(R.id.addPhotoButton2).setVisibility(View.VISIBLE);
            }

            if(photoFilePath3!=null && findViewById(R.id.photoLayout3).getVisibility() == View.GONE){
                reCreateThumb2(photoFilePath3,3,false);
                findViewById(R.id.addPhotoButton2).setVisibility(View.GONE);
                findViewById(R.id.photoLayout3).setVisibility(View.VISIBLE);
            }

        }

        // Shows slots the user had opened even if no file was chosen for them.
        if(isDispFileSelect2){
            findViewById(R.id.photoLayout2).setVisibility(View.VISIBLE);
            findViewById(R.id.addPhotoButton1).setVisibility(View.GONE);
            findViewById(R.id.addPhotoButton2).setVisibility(View.VISIBLE);
        }
        if(isDispFileSelect3){
            findViewById(R.id.photoLayout3).setVisibility(View.VISIBLE);
            findViewById(R.id.addPhotoButton2).setVisibility(View.GONE);
        }
    }

    /**
     * ネットワークエラー発生を伝える
     * OKボタン押下で本アクティビティを終わり、一つ前の画面に推移する
     */
    private void showServerErrorDialog() {
        // Used both for a missing network and for failed list downloads; pressing OK finishes the
        // activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_message_network_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * 保存成功ダイアログ
     */
    private void showSaveMessagetDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_save_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * エラーダイアログ
     */
    private void createMessageAlertDialog(){
        // Rebuilt on every failed validation, so the message matches the latest errors.
        messageErrDialog = new AlertDialog.Builder(this);
        messageErrDialog.setMessage(messageErr);
        messageErrDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        messageErrDialog.create();
    }

    /**
     * ホームへ戻るダイアログ
     */
    private void createHomeAlertDialog() {
        // Built once in onCreate and shown by both the header back button and the back key. OK
        // logs which section the user left from and then finishes; nothing is logged when neither
        // the input nor the confirm section is visible.
        dispHomeDialog = new AlertDialog.Builder(this);
        dispHomeDialog.setTitle(R.string.alert_title_msg_backhome);
        dispHomeDialog.setMessage(R.string.backhome_alert_msg_no_save);//保存しない
        dispHomeDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle params;
                if(messageContributionLayout.getVisibility() == View.VISIBLE){
                    params = new Bundle();
                    mFirebaseAnalytics.logEvent("hab_message_input_prev", params);
                }else if(messageConfirmLayout.getVisibility() == View.VISIBLE){
                    params = new Bundle();
                    mFirebaseAnalytics.logEvent("hab_message_confirm_prev", params);
                }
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

    /**
     * メッセージ送信エラー
     */
    private void showSendErrorDialog() {
        // Shared by every handled failure of the text and photo uploads; each caller has already
        // switched back to the confirm section.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_error);
        builder.setMessage(R.string.alert_message_sending_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    //キーボード閉じるメソッド
    private void hideKeyboard(){
        // Does nothing when no view has focus, because the window token comes from the focused
        // view.
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 写真または動画選択
     */
    // 写真または動画選択ストレージ権限
    private void checkStoragePermission(int requestCode) {
        // From API 33 the system photo picker is used and needs no storage permission; a device
        // without it only gets a toast. Below API 33 READ_EXTERNAL_STORAGE is checked, and if it
        // is missing it is requested, after which onRequestPermissionsResult continues the same
        // pick.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {
                if(requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE){
                    photoPickerLauncherVideo.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(PickVisualMedia.VideoOnly.INSTANCE)
                            .build()
                        );
                }else if(requestCode == REQUEST_PICK_FILENAME_SELECT_PHOTO){
                    photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(PickVisualMedia.ImageOnly.INSTANCE)
                        .build()
                    );
                }
            } else {
                Toast.makeText(this, "この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
            }
        }else{
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                // 既に許可されている
                if(requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE){
                    pickFilenameFromGalleryMovie();
                }else if(requestCode == REQUEST_PICK_FILENAME_SELECT_PHOTO){
                    pickFilenameFromGalleryPhoto();
                }
            } else {
                // 許可されていない
                if(requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE){
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_SELECT_MOVIE);
                }else if (requestCode == REQUEST_PICK_FILENAME_SELECT_PHOTO){
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_SELECT_PHOTO);
                }
            }
        }
    }

    // Photo Pickerおよびコンテンツ選択で選ばれた写真の処理
    private void selectPhoto(Uri uri) {
        String mimeType;
        int columnIndex;
        // A null Uri means the pick was cancelled, and the slot is left unchanged.
        if(null != uri) {
            String[] filePathColumn = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE};
            Log.d("filePathColumn-length",String.valueOf(filePathColumn.length));

            // Reads the display name and MIME type from the first row. The stored name is
            // "default." plus the extension that MyMimeTypeUtils.IMAGE_MAP gives for a known type,
            // otherwise the display name; saveTempPhoto takes the upload extension from this name.
            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            mimeType = cursor.getString(cursor.getColumnIndex(filePathColumn[1]));
            // 選択された画像のURIを取得
            // 例) content://media/picker/1/com.android.providers.media.photopicker/media/1000000048
            if(selectedPhotoButtonNo == 1){
                // The slot path is the content URI string itself, which saveTempPhoto and
                // reCreateThumb2 later reopen through the content resolver.
                photoFilePath = uri.toString();
                if(MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
                    photoFileName = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
                } else {
                    photoFileName = cursor.getString(columnIndex);
                }
            } else if(selectedPhotoButtonNo == 2){
                photoFilePath2 = uri.toString();
                if(MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
                    photoFileName2 = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
                } else {
                    photoFileName2 = cursor.getString(columnIndex);
                }
            } else if(selectedPhotoButtonNo == 3){
                photoFilePath3 = uri.toString();
                if(MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
                    photoFileName3 = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
                } else {
                    photoFileName3 = cursor.getString(columnIndex);
                }
            }
            cursor.close();
            try {
                ContentResolver cr = getContentResolver();
                InputStream input = cr.openInputStream(uri);
                // The first decode reads only the bounds. The stream is then reopened because that
                // decode has consumed it.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(input, null, opts);
                float imageScale = (float)opts.outWidth;
                // 縦方向スケール
                float imageScaleHeight = (float)opts.outHeight;
                imageScale = imageScale / (float)(windowWidth-60);
                // 縦方向スケール
                imageScaleHeight = imageScaleHeight / (float)(windowHeight-60);
                Bitmap bmp;
                // Downsampling applies only when both ratios exceed 2. The smaller ratio is
                // floored and inSampleSize becomes the largest power of two not above it: ratios
                // 10.7 and 12.3 give num 10, the loop sets 2, 4 and then 8, and the image decodes
                // at one eighth of each side.
                if(imageScale > 2 && imageScaleHeight > 2){
                    BitmapFactory.Options opts2 = new BitmapFactory.Options();
                    if(imageScale > imageScaleHeight) {
                        imageScale = imageScaleHeight;
                    }
                    int num=(int)Math.floor(imageScale);
                    for(int i=2;i<=num;i*=2){
                        opts2.inSampleSize = i;
                    }
                    input.close();
                    input = getContentResolver().openInputStream(uri);
                    bmp = BitmapFactory.decodeStream(input, null, opts2);
                }else{
                    input.close();
                    input = getContentResolver().openInputStream(uri);
                    bmp = BitmapFactory.decodeStream(input);
                }
                input.close();
                if(selectedPhotoButtonNo == 1){
                    msgPhotoNoteText.setVisibility(View.GONE);
                    photoImg.setImageBitmap(bmp);
                    thumbLayout.setVisibility(View.VISIBLE);
                    // A photo in slot 1 replaces any earlier video there, so the movie flag is
                    // cleared.
                    isMovie = false;
                }else if(selectedPhotoButtonNo == 2){
                    msgPhotoNoteText2.setVisibility(View.GONE);
                    photoImg2.setImageBitmap(bmp);
                    thumbLayout2.setVisibility(View.VISIBLE);
                }else if(selectedPhotoButtonNo == 3){
                    msgPhotoNoteText3.setVisibility(View.GONE);
                    photoImg3.setImageBitmap(bmp);
                    thumbLayout3.setVisibility(View.VISIBLE);
                }
            }catch(FileNotFoundException e){
                // A read failure is only logged; the path and name set above stay in place, but no
                // new thumbnail is shown.
                Log.e(TAG, e.getMessage());
            }catch(IOException e){
                Log.e(TAG, e.getMessage());
            }
        }
    }

    // Photo Pickerおよびコンテンツ選択で選ばれた動画の処理
    private void selectVideo(Uri uri){
        Bitmap bmp = null;
        int width;
        int height;
        Matrix matrix;
        float scale_w;
        // A picked video always goes into slot 1 and sets isMovie, whichever button is stored in
        // selectedPhotoButtonNo. A cancelled pick (null) leaves slot 1 as it was.
        int columnIndex;
        if(null != uri) {
            isMovie = true;
            String[] filePathColumn = {MediaStore.Video.Media.DISPLAY_NAME,MediaStore.Video.Media._ID,MediaStore.Video.Media.MIME_TYPE};
            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex3 = cursor.getColumnIndex(filePathColumn[1]);
            columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            int columnIndex2 = cursor.getColumnIndex(filePathColumn[2]);

            // A nonzero _ID turns the path into an external video content URI built from that id;
            // otherwise the picked URI is kept. saveTempPhoto and reCreateThumb2 reopen this
            // string later.
            long videoId = cursor.getLong(columnIndex3);
            Uri videoUri = null;
            if(videoId != 0){
                videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
                photoFilePath = videoUri.toString();
            }else{
                photoFilePath = uri.toString();
            }

            String mimeType = cursor.getString(columnIndex2);
            // Naming works as for photos, using VIDEO_MAP, so the upload extension comes from the
            // mapped type when the type is known.
            if(MyMimeTypeUtils.VIDEO_MAP.containsKey(mimeType)){
                photoFileName = "default." + MyMimeTypeUtils.VIDEO_MAP.get(mimeType);
            }else{
                photoFileName = cursor.getString(columnIndex);
            }
            cursor.close();

            // The target box is windowWidth-60 by windowHeight-60, the same box the image scaling
            // uses.
            width = windowWidth-60;
            height = windowHeight-60;
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try{
                media.setDataSource(this.getApplicationContext(), Uri.parse(photoFilePath));
                // Takes the sync frame closest to the 1,000,000-microsecond mark, that is, one
                // second in, as the preview frame.
                bmp = media.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                int videoWidth = bmp.getWidth(); //動画の幅
                int videoHeight = bmp.getHeight(); //動画の高さ
                // 縦横比を保って表示枠に収める
                scale_w = (videoWidth / (float) videoHeight);
                if (videoWidth > videoHeight) {
                    height = Math.round(width / scale_w);
                } else {
                    width = Math.round(height * scale_w);
                }
                matrix = new Matrix();
                matrix.postScale(width / (float) videoWidth,height / (float) videoHeight);
                bmp = Bitmap.createBitmap(bmp, 0, 0, videoWidth, videoHeight, matrix, true);    //再度、拡大

            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // MediaMetadataRetriever.release declares IOException on newer API levels,
                    // hence the inner catch.
                    media.release();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            msgPhotoNoteText.setVisibility(View.GONE);
            photoImg.setImageBitmap(bmp);
            thumbLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ギャラリーから動画パス取得
     */
    //動画
    private void pickFilenameFromGalleryMovie() {
        // Reached below API 33 once the storage permission is granted. From API 29 GetContent
        // returns a URI to selectVideo; earlier, ACTION_PICK returns through onActivityResult with
        // this request code.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            mGetMovieContent.launch("video/*");
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_MOVIE);
        }
    }

    //写真
    private void pickFilenameFromGalleryPhoto() {
        // The same split as for videos, delivering to selectPhoto or to onActivityResult.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            mGetPhotoContent.launch("image/*");
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_PHOTO);
        }
    }

    /**
     *  都道府県リストデータ取得
     */
    private void loadPrefData(Bundle savedInstanceState) {
        // doInBackground does the network call off the main thread, and onPostExecute parses on
        // the main thread where it may touch views. A successful parse goes straight on to
        // loadCityData, so on this route the cities always load after the prefectures.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager httpManager = new HttpManager();
                String result = null;
                try {
                    result = httpManager.doGet("https://ap.broadcaster.example/api/interface/get_pref_list.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    Log.i(TAG, "Get Pref Data Failed");
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray resultJsonArray = new JSONArray(result);
                    ArrayList<String[]> prefList = new ArrayList<String[]>();
                    int len = resultJsonArray.length();
                    // Rows without a prefcode are skipped; a missing prefname becomes an empty
                    // label.
                    for (int i = 0; i < len; i++) {
                        JSONObject resultJson = (JSONObject) resultJsonArray.get(i);
                        String prefCode = JSONUtils.optString(resultJson, "prefcode", "");
                        if ("".equals(prefCode)) {
                            continue;
                        }
                        String prefName = JSONUtils.optString(resultJson, "prefname", "");

                        prefList.add(new String[]{prefCode, prefName});
                    }
                    // The list is stored in the activity field only; loadCityData checks it before
                    // building the spinners.
                    mPrefList = prefList;

                    loadCityData(savedInstanceState);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     *  市区町村リストデータ取得
     */
    private void loadCityData(Bundle savedInstanceState) {
        // Downloads every city in one request, splits them by prefecture in onPostExecute and
        // stores each list in the application model, where createMsgAreaSpinner reads it.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager httpManager = new HttpManager();
                String result = null;
                try {
                    result = httpManager.doGet("https://ap.broadcaster.example/api/interface/get_city_list.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    Log.i(TAG, "Get City Data Failed");
                    showServerErrorDialog();
                    return;
                }
                // 取ってきた結果がJSONArrayならここで作業
                try {
                    JSONArray resultJsonArray = new JSONArray(result);
                    int len = resultJsonArray.length();

                    // 都道府県ごとに市区町村リストを作成する
                    for (String prefCode : AppModel.MAIN_PREF_CODE_INFO.keySet()) {
                        ArrayList<String[]> cityList = new ArrayList<>();

                        for (int i = 0; i < len; i++) {
                            JSONObject resultJson = (JSONObject) resultJsonArray.get(i);
                            String cityCode = JSONUtils.optString(resultJson, "citycode", "");
                            if ("".equals(cityCode)) {
                                continue;
                            }
                            String cityName = JSONUtils.optString(resultJson, "cityname", "");

                            if (prefCode.equals(cityCode.substring(0, 2))) {
                                cityList.add(new String[]{cityCode, cityName});
                            }
                        }
                        ((CustomApplication)getApplicationContext()).getModel().setCityList(prefCode,cityList);
                    }
                    // Checked after the city lists are stored, so an empty prefecture list still
                    // leaves the city lists in the model but shows the error dialog instead of the
                    // spinners.
                    if (mPrefList == null || mPrefList.size() == 0) {
                        showServerErrorDialog();
                        return; // 都道府県リストがnullの場合
                    }
                    createMsgAreaSpinner(savedInstanceState);
                } catch (JSONException e) {
                    Log.e(TAG,e.getMessage());
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 都道府県および市区町村スピナー生成
     */
    private void createMsgAreaSpinner(Bundle savedInstanceState) {
        //都道府県設定
        selectMsgPrefSpinner = (Spinner) findViewById(R.id.msgPref);
        selectMsgCitySpinner = (Spinner) findViewById(R.id.msgCity);

        // Builds both spinners from mPrefList and the cached city lists. A saved instance position
        // wins, then the prefecture code stored in the profile, then AppModel.MAIN_PREF_POS.
        PairAdapter spinnerAdapter = new PairAdapter(this, R.layout.rnb_spinner);

        // With no prefectures, no adapter is set and no city adapters are built.
        if(mPrefList.size()==0){
            return;
        }

        String cachePrefCode = SpAppPref.getPref(this).getString("PREF_CODE", "");

        for (int i = 0; i<mPrefList.size();i++) {
            spinnerAdapter.add(new KeyValuePair(mPrefList.get(i)[0],mPrefList.get(i)[1]));
        }
        //都道府県スピナーアダプタ
        spinnerAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        selectMsgPrefSpinner.setAdapter(spinnerAdapter);

        if(savedInstanceState != null && savedInstanceState.containsKey("MSG_PREF")){
            //画面回転時
            selectMsgPrefSpinner.setSelection(savedInstanceState.getInt("MSG_PREF"));
        }else{
            if(StringUtils.isEmptyTrm(cachePrefCode)){
                selectMsgPrefSpinner.setSelection(AppModel.MAIN_PREF_POS);
            }else{
                // The stored code becomes a position by subtracting 1, which relies on prefecture
                // codes running from 1 in list order: code "13" selects position 12.
                int itemCode = Integer.parseInt(cachePrefCode) - 1;
                selectMsgPrefSpinner.setSelection(itemCode);
            }
        }

        selectMsgPrefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // When the selected prefecture has a city adapter, the free-text city is hidden
                // and cleared and the spinner is shown. Otherwise the spinner is hidden and reset
                // to its placeholder, and the free-text field is shown.
                if (cityAdapterMap.containsKey(position)) {
                    msgCityText.setVisibility(View.GONE);
                    msgCityText.setText("");
                    // The adapter is replaced only when it differs, because setSpinner resets the
                    // selection to 0 and would otherwise erase a city already restored for this
                    // same prefecture.
                    if (!selectMsgCitySpinner.getAdapter().equals(cityAdapterMap.get(position))) {
                        setSpinner(selectMsgCitySpinner, cityAdapterMap.get(position));
                    }
                    findViewById(R.id.msgCitySpParent).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.msgCitySpParent).setVisibility(View.GONE);
                    selectMsgCitySpinner.setSelection(0);
                    msgCityText.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // While the adapters are built, the city whose key equals the stored CITY_CODE is
        // remembered so it can be preselected below.
        String cacheCityCode = SpAppPref.getPref(this).getString("CITY_CODE", "");
        KeyValuePair initialCitySpinnerSelectedData = null;
        // キャッシュ都市リスト生成
        // 都道府県ごとに市区町村スピナーアダプタを作成する
        for(Map.Entry entry : AppModel.MAIN_PREF_CODE_INFO.entrySet()){
            PairAdapter pa = new PairAdapter(this, R.layout.rnb_spinner);
            // Each city adapter starts with a placeholder whose key is empty; the confirm
            // validation rejects its label.
            pa.add(new KeyValuePair("","市町村"));
            ArrayList<String[]> cityList = ((CustomApplication)getApplicationContext()).getModel().getCityList(entry.getKey().toString());
            if(cityList != null){
                int len = cityList.size();

                for (int i = 0; i < len; i++) {
                    String[] cityData = cityList.get(i);
                    KeyValuePair temp = new KeyValuePair(cityData[0], cityData[1]);
                    pa.add(temp);
                    if(temp.getKey().equals(cacheCityCode)){
                        initialCitySpinnerSelectedData = temp;
                    }
                }
            }
            pa.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
            // Keyed by the map entry's value cast to int, which this class uses as the prefecture
            // spinner position, while the entry's key is the prefecture code used to look up the
            // city list.
            cityAdapterMap.put((int)entry.getValue(),pa);
        }

        if (cityAdapterMap.size() == 0) {
            return;
        }
        // Starts with the main prefecture's cities; the branches below replace them when a saved
        // or stored prefecture applies.
        setSpinner(selectMsgCitySpinner, cityAdapterMap.get(AppModel.MAIN_PREF_POS));

        selectMsgCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        if(savedInstanceState != null && savedInstanceState.containsKey("MSG_PREF")){
            //画面回転時
            int prefPos = savedInstanceState.getInt("MSG_PREF");
            int cityPos = savedInstanceState.getInt("MSG_CITY_CODE");
            // The saved city position is applied only if the saved prefecture has a city adapter;
            // otherwise the free-text city, restored by setValueBySavedInstance, holds the city.
            if(cityAdapterMap.containsKey(prefPos)){
                PairAdapter pa = cityAdapterMap.get(prefPos);
                setSpinner(selectMsgCitySpinner, pa);
                selectMsgCitySpinner.setSelection(cityPos);
            }
        }else{
            if(!StringUtils.isEmptyTrm(cachePrefCode)){
                int itemCode = Integer.parseInt(cachePrefCode) - 1;
                if (cityAdapterMap.containsKey(itemCode)){
                    PairAdapter pa = cityAdapterMap.get(itemCode);
                    setSpinner(selectMsgCitySpinner, pa);
                    // Selects the remembered city inside the stored prefecture's adapter.
                    int position = pa.getPosition(initialCitySpinnerSelectedData);
                    selectMsgCitySpinner.setSelection(position);
                }
                // The prefecture is selected after its city adapter is in place, so its listener
                // finds the same adapter and leaves the chosen city as it is.
                selectMsgPrefSpinner.setSelection(itemCode);
            }else{
                selectMsgPrefSpinner.setSelection(AppModel.MAIN_PREF_POS);
            }
        }
    }

    // スピナーにアダプタを設定し先頭を選択する
    private void setSpinner(Spinner spinner,PairAdapter pa) {
        // Every adapter change goes through here and lands on position 0, which for city adapters
        // is the placeholder.
        spinner.setAdapter(pa);
        spinner.setSelection(0);
    }

    /**
     * 番組選択スピナー生成
     */
    private void createProgramSpinner(Bundle savedInstanceState) {
        // Downloads the program list. onPostExecute fills msgProgramDataList, builds the spinner
        // and attaches the listener that sets the required-field flags.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager httpManager = new HttpManager();
                String result = null;
                try {
                    result = httpManager.doGet("https://ap.broadcaster.example/api/interface/msg/get_program_list.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    Log.i(TAG, "Get Program Data Failed");
                    showServerErrorDialog();
                    return;
                }
                ArrayList<String> pg_mail = new ArrayList<String>();
                ArrayList<String> pg_tel = new ArrayList<String>();
                ArrayList<String> pg_username = new ArrayList<String>();
                ArrayList<String> pg_nickname = new ArrayList<String>();
                ArrayList<String> pg_photo = new ArrayList<String>();
                ArrayList<String> pg_age = new ArrayList<String>();
                ArrayList<String> pg_sex = new ArrayList<String>();
                // Each flag list starts with an empty entry for the placeholder row, so list index
                // equals spinner position and position 0 requires nothing.
                pg_mail.add("");
                pg_tel.add("");
                pg_username.add("");
                pg_nickname.add("");
                pg_photo.add("");
                pg_age.add("");
                pg_sex.add("");
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String[] programList = new String[5];
                        JSONObject resultJson = (JSONObject) jsonArray.get(i);
                        // getString throws for a missing key, which ends parsing with the error
                        // dialog, while an absent require flag defaults to "0", not required.
                        programList[0] = resultJson.getString("sys_program_id");
                        programList[1] = resultJson.getString("name");
                        programList[2] = resultJson.getString("tv_rd");
                        programList[3] = resultJson.getString("dayofweek");
                        msgProgramDataList.add(programList);
                        pg_mail.add(resultJson.optString("msg_require_mail_flg", "0"));
                        pg_tel.add(resultJson.optString("msg_require_tel_flg", "0"));
                        pg_username.add(resultJson.optString("msg_require_name_flg", "0"));
                        pg_nickname.add(resultJson.optString("msg_require_nickname_flg", "0"));
                        pg_photo.add(resultJson.optString("msg_require_photo_flg", "0"));
                        pg_age.add(resultJson.optString("msg_require_age_flg", "0"));
                        pg_sex.add(resultJson.optString("msg_require_sex_flg", "0"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, StringUtils.convertStackTrace(e));
                    showServerErrorDialog();
                    return;
                }

                //アダプタの作成
                ArrayList<String> msg_program_list = new ArrayList<String>();
                ArrayList<String> msg_program_dayofweek = new ArrayList<String>();
                ArrayList<String> msg_program_image = new ArrayList<String>();
                ArrayList<String> msg_program_bgimage = new ArrayList<String>();
                // The adapter's parallel lists also start with a placeholder entry so their
                // indexes match spinner positions.
                msg_program_list.add(getString(R.string.select_program));
                msg_program_dayofweek.add("");
                msg_program_image.add("");
                msg_program_bgimage.add("");
                for (int i = 0; i < msgProgramDataList.size(); i++) {
                    String programDM = msgProgramDataList.get(i)[3];
                    if (programDM == "null") {
                        programDM = "";
                    }
                    msg_program_dayofweek.add(programDM);
                    msg_program_list.add(msgProgramDataList.get(i)[1]);
                    if (msgProgramDataList.get(i)[2].equals(TV_DATA)) {
                        msg_program_image.add(getString(R.string.image_program_tv));
                        msg_program_bgimage.add(getString(R.string.color_program_tv));
                    } else if (msgProgramDataList.get(i)[2].equals(RADIO_DATA)) {
                        msg_program_image.add(getString(R.string.image_program_radio));
                        msg_program_bgimage.add(getString(R.string.color_program_radio));
                    } else {
                        msg_program_image.add("");
                        msg_program_bgimage.add(getString(R.string.color_program_other));
                    }
                    // A match on row 4 preselects position 5, one past the row because of the
                    // placeholder.
                    if (mProgramId != null && mProgramId.equals(msgProgramDataList.get(i)[0])) {
                        mSelectProgramPosition = i + 1;
                    }
                }
                MessageProgramAdapter messageProgramAdapter = new MessageProgramAdapter(getApplicationContext(), R.layout.message_program_spinner, msg_program_list, msg_program_dayofweek, msg_program_image, msg_program_bgimage);
                //チェンネル選択
                selectProgramSpinner = (Spinner) findViewById(R.id.msgProgramSp);
                selectProgramSpinner.setAdapter(messageProgramAdapter);
                //デフォルト表示:選択欄表示する
                selectProgramSpinner.setSelection(mSelectProgramPosition);

                // A position saved across recreation overrides the intent preselection.
                if (savedInstanceState != null && savedInstanceState.containsKey("MSG_PROGRAM")) {
                    //画面回転時 選択番組を復元
                    selectProgramSpinner.setSelection(savedInstanceState.getInt("MSG_PROGRAM"));
                }
                //チャンネル変更
                selectProgramSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                        // Each flag reads the list entry at the selected position. "1" sets the
                        // flag and shows the required icon; anything else clears it and hides the
                        // icon with INVISIBLE, which keeps the icon's space in the layout.
                        if ("1".equals(pg_mail.get(position))) {
                            requiredMail = true;
                            mailHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requiredMail = false;
                            mailHissuIcon.setVisibility(View.INVISIBLE);
                        }

                        if ("1".equals(pg_tel.get(position))) {
                            requiredTel = true;
                            telHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requiredTel = false;
                            telHissuIcon.setVisibility(View.INVISIBLE);
                        }

                        if ("1".equals(pg_username.get(position))) {
                            requireName = true;
                            nameHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requireName = false;
                            nameHissuIcon.setVisibility(View.INVISIBLE);
                        }

                        if ("1".equals(pg_nickname.get(position))) {
                            requireNickname = true;
                            nicknameHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requireNickname = false;
                            nicknameHissuIcon.setVisibility(View.INVISIBLE);
                        }

                        if ("1".equals(pg_photo.get(position))) {
                            requirePhoto = true;
                            photoHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requirePhoto = false;
                            photoHissuIcon.setVisibility(View.INVISIBLE);
                        }

                        if ("1".equals(pg_age.get(position))) {
                            requireAge = true;
                            ageHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requireAge = false;
                            ageHissuIcon.setVisibility(View.INVISIBLE);
                        }

                        if ("1".equals(pg_sex.get(position))) {
                            requireSex = true;
                            sexHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requireSex = false;
                            sexHissuIcon.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 選択年齢スピナー生成
     */
    private void createAgeSpinner() {
        //年齢選択設定
        PairAdapter ageAdapter = new PairAdapter(this, R.layout.rnb_spinner);
        // Position 0 is a blank row with an empty key; position i+1 holds age i for i from 0 to
        // MAX_AGE_SPINNER-1.
        ageAdapter.add(new KeyValuePair("", ""));
        for (int i = 0; i < AppModel.MAX_AGE_SPINNER; i++) {
            String age = String.valueOf(i);
            ageAdapter.add(new KeyValuePair(age, age + "歳"));
        }
        ageAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        selectAgeSpinner = (Spinner) findViewById(R.id.msgAgeSp);
        selectAgeSpinner.setAdapter(ageAdapter);

        ageHissuIcon = (ImageView)findViewById(R.id.msgAgeHissu);

        //年齢
        SharedPreferences pref = SpAppPref.getPref(this);
        String birthday = pref.getString("BIRTHDATE","");
        if(!StringUtils.isEmptyTrm(birthday)){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date date = new Date();
            // Both dates are yyyyMMdd numbers, so the difference divided by 10000 gives whole
            // years. With a year gap of 34 and a month-day of 0315 today against 0401 at birth,
            // the difference is 340000-86 = 339914 and the quotient is 33, since this year's
            // birthday has not come yet.
            int today = Integer.parseInt(sdf.format(date));
            int birth = Integer.parseInt(birthday);
            int age = (today - birth) / 10000;//（現在日付 - 生年月日）÷１００００
            // age+1 skips the blank row at position 0.
            selectAgeSpinner.setSelection(age + 1);
        }else{
            selectAgeSpinner.setSelection(0);
        }


        selectAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * 選択性別スピナー生成
     */
    private void createSexSpinner() {
        //性別選択設定
        PairAdapter sexAdapter = new PairAdapter(this, R.layout.rnb_spinner);
        // Keys "1" to "3" sit at positions 1 to 3, so a stored SEX code is used directly as the
        // position; the blank row at 0 has an empty key.
        sexAdapter.add(new KeyValuePair("", ""));
        sexAdapter.add(new KeyValuePair("1", "男性"));
        sexAdapter.add(new KeyValuePair("2", "女性"));
        sexAdapter.add(new KeyValuePair("3", "その他"));
        sexAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        selectSexSpinner = (Spinner) findViewById(R.id.msgSexSp);
        selectSexSpinner.setAdapter(sexAdapter);

        sexHissuIcon = (ImageView)findViewById(R.id.msgSexHissu);

        SharedPreferences pref = SpAppPref.getPref(this);
        //性別を取得してデフォルトを設定
        String sex = pref.getString("SEX","");
        if(!StringUtils.isEmptyTrm(sex)){
            int sexCode = Integer.parseInt(sex);
            selectSexSpinner.setSelection(sexCode);
        }else{
            selectSexSpinner.setSelection(0);
        }
        selectSexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * 投稿データ取得
     */
    private JSONObject getMessageData() {
        // Builds the JSON body that uploadMessageData sends and stages the same values into the
        // profile preferences. The staged values are applied only when the save-user checkbox is
        // checked; otherwise the editor is dropped.
        JSONObject jsonMes = new JSONObject();
        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = pref.edit();
        try {
            // The program id comes from row key-1, the same mapping as in the confirm step.
            String programIndex = selectProgramSpinner.getSelectedItem().toString();
            int tempKey = Integer.valueOf(programIndex);
            jsonMes.put("programId", msgProgramDataList.get(tempKey - 1)[0]);
            jsonMes.put("real_name", msgNameText.getText().toString());
            editor.putString("FULL_NAME", msgNameText.getText().toString());
            jsonMes.put("name", msgNicknameText.getText().toString());
            editor.putString("CONTRIBUTION_NAME", msgNicknameText.getText().toString());
            jsonMes.put("comment", msgMessageText.getText().toString());

            KeyValuePair prefSpObject = (KeyValuePair)selectMsgPrefSpinner.getSelectedItem();
            jsonMes.put("prefcode", prefSpObject.getKey());
            editor.putString("PREF_CODE", prefSpObject.getKey());
            editor.putString("PREF_NAME", prefSpObject.getValue());

            LinearLayout spLayout = findViewById(R.id.msgCitySpParent);
            // With the city spinner shown, citycode is the chosen city's key. With free text,
            // citycode carries the typed text and CITY_CODE is cleared, so the next visit does not
            // preselect a city.
            if(spLayout.getVisibility() == View.VISIBLE){
                KeyValuePair citySpObject = (KeyValuePair)selectMsgCitySpinner.getSelectedItem();
                jsonMes.put("citycode", citySpObject.getKey());
                editor.putString("CITY_CODE", citySpObject.getKey());
                editor.putString("CITY_NAME", citySpObject.getValue());
            }else{
                jsonMes.put("citycode", msgCityText.getText().toString());
                editor.putString("CITY_CODE", "");
                editor.putString("CITY_NAME", msgCityText.getText().toString());
            }
            String town = msgTownText.getText().toString();
            jsonMes.put("townname", town);
            // Town, mail and phone are staged only when non-empty, so clearing one of them keeps
            // its previously saved value.
            if(!"".equals(town)){
                editor.putString("TOWN", town);
            }
            // use_pic is decided here from the three slot paths, and the field set here is what
            // the send button passes on.
            if(StringUtils.isEmptyTrm(photoFilePath) && StringUtils.isEmptyTrm(photoFilePath2) && StringUtils.isEmptyTrm(photoFilePath3)){
                jsonMes.put("use_pic", "0");
                use_pic = false;
            }else{
                jsonMes.put("use_pic", "1");
                use_pic = true;
            }
            String mail = msgMailText.getText().toString();
            jsonMes.put("mailaddress", mail);
            if(!"".equals(mail)){
                editor.putString("MAIL_ADDRESS", mail);
            }
            String tel = msgTelText.getText().toString();
            jsonMes.put("tel", tel);
            if(!"".equals(tel)){
                editor.putString("TEL_NUMBER", tel);
            }

            KeyValuePair sex = (KeyValuePair) selectSexSpinner.getSelectedItem();
            jsonMes.put("sex", sex.getKey());
            // Sex is staged for saving but age is not; on the next visit createAgeSpinner derives
            // the age from BIRTHDATE.
            editor.putString("SEX", sex.getKey());

            KeyValuePair age = (KeyValuePair) selectAgeSpinner.getSelectedItem();
            jsonMes.put("age", age.getKey());
            jsonMes.put("phototitle", photoTitleText.getText().toString());
            jsonMes.put("phototitle2", photoTitleText2.getText().toString());
            jsonMes.put("phototitle3", photoTitleText3.getText().toString());

            CheckBox msgSaveUserCheck = (CheckBox)findViewById(R.id.msgSaveUserCheck);
            if(msgSaveUserCheck.isChecked()){
                editor.apply();
            }

            // rnb_id and rnb_key are read from the profile preferences and sent with every
            // message, whether or not the checkbox is checked.
            jsonMes.put("rnb_id", pref.getString("rnb_id", ""));
            jsonMes.put("rnb_key", pref.getString("rnb_key", ""));

        } catch (JSONException e) {
            // A JSONException is only logged, and the object built up to that point is still
            // returned and sent.
            Log.e(TAG, e.getMessage(), e);
        }
        return jsonMes;
    }

    /**
     * 投稿
     */
    private void uploadMessageData(JSONObject objectText, boolean use_pic) {
        // Posts the JSON text as a file part named messageData.txt under the field CT. Without
        // pictures, setCompleted runs as soon as the reply is accepted; with pictures, the reply's
        // detail value names the cache copies and the photo uploads start.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                HttpManager httpManager = new HttpManager();
                String data = strings[0];
                String result = null;
                try {
                    result = httpManager.doFileUpload("https://ap.broadcaster.example/api/interface/msg/send_msg.php", "CT", "messageData.txt", data.getBytes());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                // A null result means the request threw. Each handled failure here puts the
                // confirm section back and shows the send error dialog, so the user can press send
                // again.
                if (result == null) {
                    messageConfirmLayout.setVisibility(View.VISIBLE);
                    messageEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }

                // 取ってきた結果がJSONObjectならここで作業
                try {
                    JSONObject resultJson = new JSONObject(result);

                    String resultCode = JSONUtils.optString(resultJson, "responseCode");
                    // Any responseCode other than "0" is treated as a failure.
                    if (!resultCode.equals("0")) {
                        messageConfirmLayout.setVisibility(View.VISIBLE);
                        messageEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                    //投稿メッセージテキストは投稿できていたら以下

                    // 1枚も写真を選択していない場合のみfalseになる(1枚でも選択していたらtrue)
                    if(use_pic) {
                        // The server's detail value is the base name for the cached copies; an
                        // empty value counts as a failure before any file is touched.
                        String photoName = JSONUtils.optString(resultJson, "detail");
                        if(photoName.equals("")) {
                            messageConfirmLayout.setVisibility(View.VISIBLE);
                            messageEndLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                            return;
                        }

                        uploading1 = false;
                        uploading2 = false;
                        uploading3 = false;

                        // 写真1枚目が選択されているか
                        boolean flg1 = StringUtils.isEmptyTrm(photoFilePath);   // trueで未選択

                        //写真2枚目が選択されているか
                        boolean flg2 = StringUtils.isEmptyTrm(photoFilePath2);  // trueで未選択

                        //写真3枚目が選択されているか
                        boolean flg3 = StringUtils.isEmptyTrm(photoFilePath3);  // trueで未選択

                        // All pending flags are raised before the first upload starts, so an early
                        // reply for one slot cannot see the others as already done and call
                        // setCompleted too soon.
                        if(!flg1) {
                            uploading1 = true;
                        }
                        if(!flg2) {
                            uploading2 = true;
                        }
                        if(!flg3) {
                            uploading3 = true;
                        }

                        // 1枚ずつ
                        if(!flg1) {
                            // Slots are copied and started one after another, but the uploads run
                            // concurrently on the thread pool. A failed copy stops the slots after
                            // it, while uploads already started keep running.
                            if(!saveTempPhoto(photoName, 1)) {
                                messageConfirmLayout.setVisibility(View.VISIBLE);
                                messageEndLayout.setVisibility(View.GONE);
                                showSendErrorDialog();
                                return;
                            }

                            uploadPhoto(1);
                        }

                        if(!flg2) {
                            if(!saveTempPhoto(photoName, 2)) {
                                messageConfirmLayout.setVisibility(View.VISIBLE);
                                messageEndLayout.setVisibility(View.GONE);
                                showSendErrorDialog();
                                return;
                            }

                            uploadPhoto(2);
                        }

                        if(!flg3) {
                            if(!saveTempPhoto(photoName, 3)) {
                                messageConfirmLayout.setVisibility(View.VISIBLE);
                                messageEndLayout.setVisibility(View.GONE);
                                showSendErrorDialog();
                                return;
                            }

                            uploadPhoto(3);
                        }
                    } else {
                        //本文のみこの時点で完了
                        setCompleted();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    messageConfirmLayout.setVisibility(View.VISIBLE);
                    messageEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objectText.toString());
    }

    /**
     * Returns the text after the last dot: "default.jpg" gives "jpg", and a file path such as
     * "/dir/a.png" gives "png". A name without a dot comes back whole.
     */
    public String getExtension(String file) {
        String[] s = file.split("\\.");
        return s[s.length - 1];
    }

    // 選択されたファイルをキャッシュディレクトリへコピーする
    private boolean saveTempPhoto(String photoName, int photoNo) {
        // Copies the slot's source into the cache directory as "a", "b" or "c" plus the server's
        // name plus the source extension. With detail "123" and slot 2 named "default.png", the
        // copy is b123.png in the cache directory, and its path goes into photoFilePathTmp2 for
        // uploadPhoto.
        boolean result = true;

        InputStream input = null;
        String fileName = "";
        String filePath = "";

        if(photoNo == 1) {
            fileName = "a" + photoName + "." + getExtension(this.photoFileName);
            photoFilePathTmp = getCacheDir().getAbsolutePath() + "/" + fileName;   //端末内画像ファイルパス
            filePath = photoFilePathTmp;
        } else if(photoNo == 2) {
            fileName = "b" + photoName + "." + getExtension(this.photoFileName2);
            photoFilePathTmp2 = getCacheDir().getAbsolutePath() + "/" + fileName;   //端末内画像ファイルパス
            filePath = photoFilePathTmp2;
        } else if(photoNo == 3) {
            fileName = "c" + photoName + "." + getExtension(this.photoFileName3);
            photoFilePathTmp3 = getCacheDir().getAbsolutePath() + "/" + fileName;   //端末内画像ファイルパス
            filePath = photoFilePathTmp3;
        } else {
            // 1～3以外はあり得ない
            return false;
        }

        String targetfile = "";
        if (photoNo == 1){
            targetfile = this.photoFilePath;
        }else if (photoNo == 2){
            targetfile = this.photoFilePath2;
        }else if (photoNo == 3){
            targetfile = this.photoFilePath3;
        }

        try {
            // From API 29 the slot path is a content URI opened through the resolver; earlier it
            // is a plain file path.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                input = getContentResolver().openInputStream(Uri.parse(targetfile));
            else
                input = new FileInputStream(targetfile);
        }catch (FileNotFoundException fe){
            Log.d("FileNotFoundException", fe.getMessage());
            result = false;
        }
        if (input == null) {
            return false;
        }

        FileOutputStream fos = null;

        ReadableByteChannel ch = null;
        FileChannel out = null;
        try {
            ch = Channels.newChannel(input);

            fos = new FileOutputStream(filePath);
            out = fos.getChannel();

            // Copies in 4096-byte chunks. flip exposes the bytes just read for writing, and clear
            // readies the buffer for the next read.
            ByteBuffer buf = ByteBuffer.allocate(4096);
            while( ch.read(buf) != -1 ){
                buf.flip();         // 読み書きの反転
                out.write(buf);     // FileChannelのwrite
                buf.clear();        // バッファをクリア
            }

        }catch (IOException e) {
            result = false;
        } finally {

            // Every stream and channel is closed even after a failure, and a failed close also
            // makes the copy count as failed.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ie) {
                    Log.d("input.close-IOE",ie.getMessage());
                    result = false;
                }
            }
            if (ch != null) {
                try {
                    ch.close();
                } catch (IOException ce) {
                    Log.d("ch.close-IOE",ce.getMessage());
                    result = false;
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ce) {
                    Log.d("outStream.close-IOE",ce.getMessage());
                    result = false;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException oe) {
                    Log.d("out.close-IOE",oe.getMessage());
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * 写真アップロード
     */
    private void uploadPhoto(int photoNo) {
        // Uploads the cache copy made by saveTempPhoto; a slot number outside 1 to 3 does nothing.
        String tmpPath = "";

        if(photoNo == 1) {
            tmpPath = photoFilePathTmp;
        } else if(photoNo == 2) {
            tmpPath = photoFilePathTmp2;
        } else if(photoNo == 3) {
            tmpPath = photoFilePathTmp3;
        } else {
            return;
        }

        // The movie flag is captured into a local so the background task keeps this slot's value
        // even if the field changes later; only slot 1 can be a movie.
        boolean isMovie = photoNo == 1 ? this.isMovie : false;

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                HttpManager httpManager = new HttpManager();

                String fileName = strings[0];

                String result = null;
                try {
                    // The form field name tells the server whether the file is a movie or a
                    // picture.
                    result = httpManager.doFileUpload("https://ap.broadcaster.example/api/interface/msg/upload_msg_pic.php", isMovie ? "movie" : "picture", fileName);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    result = null;
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if(result == null) {
                    messageConfirmLayout.setVisibility(View.VISIBLE);
                    messageEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }

                // 取ってきた結果がJSONArrayならここで作業
                try {
                    JSONArray resultJsonArray = new JSONArray(result);

                    // The reply is a JSON array whose first object carries responseCode; an empty
                    // array or a code other than "0" is a failure.
                    if(resultJsonArray.length() == 0) {
                        messageConfirmLayout.setVisibility(View.VISIBLE);
                        messageEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }

                    JSONObject resultJsonObject = (JSONObject)resultJsonArray.get(0);
                    String resultCode = JSONUtils.optString(resultJsonObject, "responseCode");

                    if(!resultCode.equals("0")) {
                        messageConfirmLayout.setVisibility(View.VISIBLE);
                        messageEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }

                    //アップロード済みのフラグを更新
                    if(photoNo == 1) {
                        uploading1 = false;
                    } else if(photoNo == 2) {
                        uploading2 = false;
                    } else if(photoNo == 3) {
                        uploading3 = false;
                    }

                    if(!uploading1 && !uploading2 && !uploading3) {
                        //すべての写真の送信後
                        setCompleted();
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    messageConfirmLayout.setVisibility(View.VISIBLE);
                    messageEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tmpPath);
    }

    /**
     * すべての項目がUPされ、投稿完了
     */
    private void setCompleted() {
        // メッセージUP完了後
        // 番組ID取得
        String programIndex = msgProgramDataList.get(Integer.valueOf(programKey) - 1)[0];

        // Swaps the sending overlay for the completion view, then clears the draft and shifts the
        // send history.
        sendingLayout.setVisibility(View.GONE);
        completeLayout.setVisibility(View.VISIBLE);

        // The draft lives in the DataSave preferences and the history in the profile preferences,
        // so two editors are needed.
        SharedPreferences dataSave = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = dataSave.edit();
        //送信後にメッセージプリファレンス削除
        editor.remove("saveMessage");

        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor historyEditor = pref.edit();
        //送信完了後履歴を残しておくため直前の履歴を保存しておく
        String lastSentMsg = msgMessageText.getText().toString();
        String lastSentMsg1 = pref.getString("sentMessage1","");
        String lastSentMsg2 = pref.getString("sentMessage2","");

        //送信した時間を取得
        java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        // The timestamp uses a fixed pattern with Locale.US, so it is formatted the same way on
        // every device.
        String nowDate = df.format(new java.util.Date(System.currentTimeMillis()));
        String nowDate1 = pref.getString("sentDate1","");
        String nowDate2 = pref.getString("sentDate2","");

        // The program name is taken from the confirm view, which still shows what was sent.
        String sentProgram = ((TextView)findViewById(R.id.confirmMsgProgramEdit)).getText().toString();
        String historyProgram1 = pref.getString("sentProgram1", "");
        String historyProgram2 = pref.getString("sentProgram2", "");

        //履歴を1件ずつずらして保存
        historyEditor.putString("sentMessage1", lastSentMsg);
        // History is three entries, newest first: the new entry goes to 1, old 1 to 2 and old 2 to
        // 3, and old 3 is dropped. Every old value was read above, before any of these writes.
        historyEditor.putString("sentMessage2", lastSentMsg1);
        historyEditor.putString("sentMessage3", lastSentMsg2);
        historyEditor.putString("sentDate1", nowDate);
        historyEditor.putString("sentDate2", nowDate1);
        historyEditor.putString("sentDate3", nowDate2);
        historyEditor.putString("sentProgram1", sentProgram);
        historyEditor.putString("sentProgram2", historyProgram1);
        historyEditor.putString("sentProgram3", historyProgram2);
        editor.apply();
        historyEditor.apply();
    }

    /**
     * 画像関係
     */
    //画像読み込みエラーのアラートダイアログ
    private void showImageAlertDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_error);
        builder.setMessage(R.string.alert_message_loading_image_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Uri uri;
        Bitmap bmp = null;
        try {
            bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), null);

        } catch (IOException e) {
            return;
        }catch (Exception e){
            if(data == null){
                return;
            }
        }

        // Handles the legacy ACTION_PICK results used below API 29, and only for the two pick
        // request codes with RESULT_OK.
        if (requestCode == REQUEST_PICK_FILENAME_SELECT_PHOTO || requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE) {
            if (resultCode == Activity.RESULT_OK) {
                if(data != null || bmp.getByteCount() != 0){
                    int columnIndex;
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor;
                    if(data == null && bmp.getByteCount() != 0){
                        cursor = getContentResolver().query(null, filePathColumn, null, null, null);
                    }else{
                        uri = data.getData();
                        cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                    }

                    cursor.moveToFirst();  //これが必要
                    columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String targetfile = "";
                    // Path and name are both the file path from the DATA column; saveTempPhoto
                    // takes the extension from it and, below API 29, opens it as a file.
                    if(selectedPhotoButtonNo == 1){
                        targetfile = cursor.getString(columnIndex);
                        photoFilePath = targetfile;
                        photoFileName = targetfile;
                    }else if(selectedPhotoButtonNo == 2){
                        targetfile = cursor.getString(columnIndex);
                        photoFilePath2 = targetfile;
                        photoFileName2 = targetfile;
                    }else if(selectedPhotoButtonNo == 3){
                        targetfile = cursor.getString(columnIndex);
                        photoFilePath3 = targetfile;
                        photoFileName3 = targetfile;
                    }
                    //imgファイルの読み込み
                    cursor.close();

                    // A video picked for slot 1 sets the movie flag; its thumbnail uses
                    // ThumbnailUtils' MINI_KIND size instead of the window-based box used for
                    // images.
                    boolean ismovie = false;
                    if (requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE) {    //動画の場合
                        bmp = ThumbnailUtils.createVideoThumbnail(targetfile, MediaStore.Images.Thumbnails.MINI_KIND);
                        if(selectedPhotoButtonNo == 1){
                            ismovie = true;
                        }
                    } else {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(targetfile, opts);
                        // 横方向のリサイズ率を算出
                        float imageScale = (float)opts.outWidth;
                        // 縦方向スケール
                        float imageScaleHeight = (float)opts.outHeight;
                        imageScale = imageScale / (float)(windowWidth-60) ;
                        // 縦方向スケール
                        imageScaleHeight = imageScaleHeight / (float)(windowHeight-60) ;
                        // Uses the same power-of-two sampling as selectPhoto, decoding straight
                        // from the file path.
                        if(imageScale > 2 && imageScaleHeight > 2){
                            BitmapFactory.Options opts2 = new BitmapFactory.Options();
                            if(imageScale > imageScaleHeight) {
                                imageScale = imageScaleHeight;
                            }
                            int num=(int)Math.floor(imageScale);
                            for(int i=2;i<=num;i*=2){
                                opts2.inSampleSize = i;
                            }
                            bmp = BitmapFactory.decodeFile(targetfile, opts2);

                            Log.v("image", "Sample Size: 1/" + opts2.inSampleSize);
                        }else{
                            bmp = BitmapFactory.decodeFile(targetfile);
                        }
                    }
                    if(selectedPhotoButtonNo == 1){
                        msgPhotoNoteText.setVisibility(View.GONE);
                        photoImg.setImageBitmap(bmp);
                        thumbLayout.setVisibility(View.VISIBLE);
                        this.isMovie = ismovie;
                    }else if(selectedPhotoButtonNo == 2){
                        msgPhotoNoteText2.setVisibility(View.GONE);
                        photoImg2.setImageBitmap(bmp);
                        thumbLayout2.setVisibility(View.VISIBLE);
                    }else if(selectedPhotoButtonNo == 3){
                        msgPhotoNoteText3.setVisibility(View.GONE);
                        photoImg3.setImageBitmap(bmp);
                        thumbLayout3.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * サムネイル再生成
     */
    // Android 9以前用（ファイルパスから生成）
    private void reCreateThumb(String photoFilePath,boolean isMovie,int photoNo) {
        // Used by onResume below API 29. The path is a file path, so it also serves as the file
        // name, as in onActivityResult.
        Bitmap bmp;
        if(photoNo == 1) {
            photoFileName = photoFilePath;
            this.photoFilePath = photoFilePath;
        } else if(photoNo == 2) {
            photoFileName2 = photoFilePath;
            photoFilePath2 = photoFilePath;
        } else if(photoNo == 3) {
            photoFileName3 = photoFilePath;
            photoFilePath3 = photoFilePath;
        }
        // A video thumbnail uses ThumbnailUtils' MINI_KIND size; an image uses the same
        // power-of-two sampling as the pickers.
        if (isMovie) {
            bmp = ThumbnailUtils.createVideoThumbnail(photoFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoFilePath, opts);
            // 横方向のリサイズ率を算出
            float imageScale = (float) opts.outWidth;
            // 縦方向スケール
            float imageScaleHeight = (float) opts.outHeight;
            imageScale = imageScale / (float) (windowWidth - 60);
            // 縦方向スケール
            imageScaleHeight = imageScaleHeight / (float) (windowHeight - 60);
            if (imageScale > 2 && imageScaleHeight > 2) {
                BitmapFactory.Options opts2 = new BitmapFactory.Options();
                if (imageScale > imageScaleHeight) {
                    imageScale = imageScaleHeight;
                }
                int num = (int) Math.floor(imageScale);
                for (int i = 2; i <= num; i *= 2) {
                    opts2.inSampleSize = i;
                }
                bmp = BitmapFactory.decodeFile(photoFilePath, opts2);

                Log.v("image", "Sample Size: 1/" + opts2.inSampleSize);
            } else {
                bmp = BitmapFactory.decodeFile(photoFilePath);
            }
        }
        if(photoNo == 1){
            msgPhotoNoteText.setVisibility(View.GONE);
            photoImg.setImageBitmap(bmp);
            thumbLayout.setVisibility(View.VISIBLE);
            // Only slot 1 carries the movie flag.
            this.isMovie = isMovie;
        }else if(photoNo == 2){
            msgPhotoNoteText2.setVisibility(View.GONE);
            photoImg2.setImageBitmap(bmp);
            thumbLayout2.setVisibility(View.VISIBLE);
        }else if(photoNo == 3) {
            msgPhotoNoteText3.setVisibility(View.GONE);
            photoImg3.setImageBitmap(bmp);
            thumbLayout3.setVisibility(View.VISIBLE);
        }
    }

    // Android 10以降用（コンテンツURIから生成）
    private void reCreateThumb2(String photoFilePath,int photoNo, boolean isMovie) {
        // Used by onResume from API 29 with content URI strings. File names are not set here;
        // onCreate restored them from the saved state.
        Bitmap bmp = null;
        Uri uri = null;
        if (photoNo == 1){
            uri = Uri.parse(photoFilePath);
            this.photoFilePath = photoFilePath;
            this.isMovie = isMovie;
        }else if(photoNo == 2) {
            uri = Uri.parse(photoFilePath);
            this.photoFilePath2 = photoFilePath;
        }else if(photoNo == 3) {
            uri = Uri.parse(photoFilePath);
            this.photoFilePath3 = photoFilePath;
        }

        // Videos only ever sit in slot 1, so this branch writes to slot 1's views directly and
        // asks the resolver for a thumbnail sized to the window-based box.
        if (isMovie) {
            try {
                int width = windowWidth - 60;
                int height = windowHeight - 60;
                bmp = getApplicationContext().getContentResolver().loadThumbnail(uri, new Size(width, height), null);
            }catch (IOException ie){
                Log.e(TAG, ie.getMessage(), ie);
            }
            msgPhotoNoteText.setVisibility(View.GONE);
            photoImg.setImageBitmap(bmp);
            thumbLayout.setVisibility(View.VISIBLE);
        } else {
            // Images are decoded twice, bounds first and then the pixels, with the stream reopened
            // between passes and sampled as in selectPhoto.
            try{
                ContentResolver cr = getContentResolver();
                InputStream input = cr.openInputStream(uri);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(input, null, opts);
                // 横方向のリサイズ率を算出
                float imageScale = (float) opts.outWidth;
                // 縦方向スケール
                float imageScaleHeight = (float) opts.outHeight;
                imageScale = imageScale / (float) (windowWidth - 60);
                // 縦方向スケール
                imageScaleHeight = imageScaleHeight / (float) (windowHeight - 60);

                if (imageScale > 2 && imageScaleHeight > 2) {
                    BitmapFactory.Options opts2 = new BitmapFactory.Options();
                    if (imageScale > imageScaleHeight) {
                        imageScale = imageScaleHeight;
                    }
                    int num = (int) Math.floor(imageScale);
                    for (int i = 2; i <= num; i *= 2) {
                        opts2.inSampleSize = i;
                    }
                    input.close();
                    input = getContentResolver().openInputStream(uri);
                    bmp = BitmapFactory.decodeStream(input, null, opts2);
                } else {
                    input.close();
                    input = getContentResolver().openInputStream(uri);
                    bmp = BitmapFactory.decodeStream(input);
                }
                input.close();
                if (photoNo == 1) {
                    msgPhotoNoteText.setVisibility(View.GONE);
                    photoImg.setImageBitmap(bmp);
                    thumbLayout.setVisibility(View.VISIBLE);
                    this.isMovie = false;
                } else if (photoNo == 2) {
                    msgPhotoNoteText2.setVisibility(View.GONE);
                    photoImg2.setImageBitmap(bmp);
                    thumbLayout2.setVisibility(View.VISIBLE);
                } else if (photoNo == 3) {
                    msgPhotoNoteText3.setVisibility(View.GONE);
                    photoImg3.setImageBitmap(bmp);
                    thumbLayout3.setVisibility(View.VISIBLE);
                }
            }catch(FileNotFoundException e){
                Log.e(TAG, e.getMessage());
            }catch(IOException e){
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * システムパーミッション許可後の処理
     *
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        // Continues a pick that was waiting for the storage permission; a denial or an empty
        // result starts nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);

        // 許可された場合
        if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                // 動画
                case REQUEST_PICK_FILENAME_SELECT_MOVIE:
                    // ギャラリーからファイル選択
                    pickFilenameFromGalleryMovie();
                    break;
                // 写真
                case REQUEST_PICK_FILENAME_SELECT_PHOTO:
                    pickFilenameFromGalleryPhoto();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // After onCreate returned early without network, keys behave as usual.
        if(messageEndLayout == null) {
            return super.dispatchKeyEvent(event);
        }
        // Only key-down events are filtered. While the end section is visible every key is
        // consumed, back included, so the end button is the way out; the menu key is consumed
        // everywhere, and back elsewhere asks for confirmation through the home dialog.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            if(event.getKeyCode() == KeyEvent.KEYCODE_MENU ||
                    (messageEndLayout.getVisibility() == View.VISIBLE)){
                return true;
            }else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                dispHomeDialog.show();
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
