/*
 * Runs one screen where a user submits a photo or a video together with a program, a place, a
 * shooting date and contact details, moving between an input layout, a confirm layout and an end
 * layout. onCreate builds the form, restores a saved Bundle and starts background loads of the
 * program list and of the prefecture and city lists, whose callbacks fill the spinners and set
 * which fields the chosen program requires. Media arrive through the photo picker, GetContent, the
 * camera launchers or the older onActivityResult path, and each sets movieFilePath, movieFileName,
 * a thumbnail and the metadata fields. A taken item also starts location updates that fill the
 * latitude, longitude and altitude fields. Sending copies the media to the cache to read its EXIF
 * or video metadata, posts the form as JSON and, once a record id comes back, copies the media
 * again and uploads it; any failure brings back the confirm layout with an error dialog.
 */
package jp.co.dranorix.habapp.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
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
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.dranorix.habapp.adapter.KeyValuePair;
import jp.co.dranorix.habapp.adapter.PairAdapter;
import jp.co.dranorix.habapp.adapter.ProgramAdapter;
import jp.co.dranorix.habapp.bean.MoviePgData;
import jp.co.dranorix.habapp.util.DateUtils;
import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.JSONUtils;
import jp.co.dranorix.habapp.util.MyMimeTypeUtils;
import jp.co.dranorix.habapp.util.StringUtils;
import jp.co.dranorix.habapp.widget.DateTimePickerDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieActivity extends RnbBaseActivity {

    // 選択・撮影のリクエストコード
    private final static int REQUEST_PICK_FILENAME_TAKE_MOVIE = 0;
    /**
     * Codes 0 to 3 tag startActivityForResult calls made on API levels below 29 or 33, and
     * onActivityResult matches them. The REQUEST_PERMISSION_* constants further down reuse the
     * same values, but on the separate permission-result channel, so the two sets never meet in
     * one handler.
     */
    private final static int REQUEST_PICK_FILENAME_SELECT_MOVIE = 1;
    private final static int REQUEST_PICK_FILENAME_TAKE_PHOTO = 2;
    private final static int REQUEST_PICK_FILENAME_SELECT_PHOTO = 3;
    private final static int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 4;

    /**
     * Logs one event per step: input next, return to edit, confirm next, leaving from input or
     * confirm, and the finished upload.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    // 写真版対応
    public final static String PHOTO_FLAG = "photo_flag";    // 写真ならtrue
    /**
     * Read from the PHOTO_FLAG extra in onCreate. It switches the labels and buttons to photo
     * mode, makes saveEXIFMovie read EXIF tags instead of video metadata, and makes onResume
     * decode an image instead of a video frame when it rebuilds the thumbnail.
     */
    private boolean isPhoto = false;

    /**
     * Optional extra with a program id to preselect; createPgSpinner compares it with the id of
     * each loaded program.
     */
    static final String INTENT_EXTRA_PROGRAM_ID = "program_id";
    private String mProgramId;
    /**
     * Spinner row of the preselected program. It is one more than the program's index in
     * moviePgList because row 0 is the prompt row, and it stays 0 when no id matches.
     */
    private int mSelectProgramPosition = 0;

    /**
     * The input, confirm and end layouts are swapped by hiding one and showing another.
     * sendingLayout and completeLayout are the two states inside the end layout, and uploadMovie
     * flips between them on success.
     */
    LinearLayout movieContributionLayout;
    LinearLayout movieConfirmLayout;
    LinearLayout movieEndLayout;
    LinearLayout sendingLayout;
    LinearLayout completeLayout;
    /**
     * When true, the raw send response and any non-zero upload response code go to the debug log.
     */
    private final boolean DEBUG = true;
    private final String TAG = "MovieActivity";
    /**
     * Built once by createHomeAlertDialog and shown from both the header back button and the
     * hardware back key.
     */
    AlertDialog.Builder dispHomeDialog;
    /**
     * Rebuilt by createMovieAlertDialog on each failed validation, so it always carries the
     * current movieErr text.
     */
    AlertDialog.Builder movieErrDialog;
    /**
     * Assigned only when the program list has loaded in createPgSpinner; onSaveInstanceState tests
     * it for null before it saves the position.
     */
    Spinner selectPgSpinner;
    Spinner selectMoviePrefSpinner;
    Spinner selectMovieCitySpinner;
    Spinner selectAgeSpinner;
    Spinner selectSexSpinner;
    EditText nameEdit;
    EditText nicknameEdit;
    EditText mailEdit;
    EditText telEdit;
    EditText cityEdit;
    EditText townEdit;
    EditText commentEdit;
    CheckBox movieCheckBox;
    /**
     * Validation messages joined with CRLF, read when the error dialog is built.
     */
    String movieErr;
    TextView moviePgText;
    /**
     * Holds the thumbnail of the current media; the confirm screen copies its drawable instead of
     * decoding the file again.
     */
    ImageView movieImg;
    LinearLayout movieThumbLayout;

    // 写真版対応
    String confirmPhotoDateString;

    /**
     * On API levels below 33 this is the media store row inserted as the camera's output, or the
     * URI that came back from the older picker. It is saved in the Bundle so onActivityResult can
     * still read it after the screen is recreated during capture.
     */
    private Uri mImageUri;
    // APIレベル33(Android13)以降対応
    private Uri mVideoUri_api33_after;  // Android13以降 撮影動画の保存先URI
    private Uri mImageUri_api33_after;   // Android13以降 撮影写真の保存先URI
    // ActivityResultLauncher
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage;  // フォトピッカーImage
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherVideo;  // フォトピッカーVideo
    ActivityResultLauncher<Intent> takePictureLauncher; // 写真撮影
    ActivityResultLauncher<Intent> takeVideoLauncher;   // 動画撮影

    String movieFilePath; // 写真・動画のURI(参照用)
    /**
     * Cache path of the copy named after the server's record id; saveTempMovie builds it and
     * uploadMovie passes it to the upload.
     */
    String movieFilePathTmp;
    String movieFileName; // 写真・動画の名前
    /**
     * These five fields are cleared for each new item. For a taken item the capture time, the
     * device model and the location fill them; saveEXIFMovie may then overwrite them from the
     * file's own metadata. Any field still null is sent as an empty string.
     */
    String movieFileTime; // 写真・動画のExifデータ
    String movieFileLatitude;   // 写真・動画のExifデータ
    String movieFileLongitude;  // 写真・動画のExifデータ
    String movieFileAltitude;   // 写真・動画のExifデータ
    String movieFileModel;  // 写真・動画のExifデータ
    /**
     * Holds the program spinner's selected item as text. Validation treats "0" as no program
     * chosen, and the confirm and send steps subtract one from it to index moviePgList.
     */
    String pgId; // 番組ID
    String prefCode; // 都道府県ID
    /**
     * Set to empty when the free-text city field is used instead of the city spinner.
     */
    String cityCode; // 市のID
    String townText; // 市以下の地址
    /**
     * Age and sex hold the selected spinner keys, which are empty for the blank first row.
     */
    String age; // 年齢
    String sex; // 性別

    // Field from DatePicker
    DateTimePickerDialog takeDateTimeDialog;
    /**
     * Shows the picked date as a label without the year; the values that are sent are read from
     * the dialog, not from this text.
     */
    EditText takeDateEdit;

    // Field from MediaStore(写真・動画の情報取得のため)
    private boolean isMovie; // true = movie, false = photo
    /**
     * Each of these codes names the action a permission request was made for, so
     * onRequestPermissionsResult can resume that action after the grant.
     */
    private static final int REQUEST_PERMISSION_TAKE_MOVIE = 0;
    private static final int REQUEST_PERMISSION_SELECT_MOVIE = 1;
    private static final int REQUEST_PERMISSION_TAKE_PHOTO = 2;
    private static final int REQUEST_PERMISSION_SELECT_PHOTO = 3;

    // Field form Location Manager(位置情報を取るため)
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Replaced each time a taken item is handled. stopLocationUpdates removes the current one from
     * the client, and the location grant branch reuses it.
     */
    private LocationCallback locationCallback;

    /**
     * Values of a program's tv_rd field that pick the television or the radio icon and colour; any
     * other value gets no icon and a third colour.
     */
    final String TV_DATA = "TV";
    final String RADIO_DATA = "R";

    /**
     * Screen size in pixels, read in onCreate. Thumbnails aim at this size less 60 pixels on each
     * axis, e.g. 1020 by 1860 on a 1080 by 1920 screen.
     */
    int windowHeight;
    int windowWidth;

    /**
     * Stays null when onCreate returns early without a network, which is why onWindowFocusChanged
     * checks it.
     */
    ScrollView scrollView;
    // 写真版対応
    boolean isFirstSetCity;

    // 必須マーク
    ImageView nameHissuIcon;
    /**
     * Required-field marks. The program spinner's listener shows or hides each one together with
     * the matching required* flag.
     */
    ImageView nicknameHissuIcon;
    ImageView sexHissuIcon;
    ImageView ageHissuIcon;

    // 必須入力指定
    boolean requiredMail = false;
    /**
     * Each flag comes from the selected program's mv_require_*_flg value, with "1" meaning
     * required. Only the next button's validation reads them.
     */
    boolean requiredTel = false;
    boolean requiredName = false;
    boolean requiredNickname = false;
    boolean requiredAge = false;
    boolean requiredSex = false;

    // 都道府県位置ごとの市町村アダプタ
    Map<Integer, PairAdapter> cityAdapterMap = new HashMap<>();

    // 都道府県・番組の一覧
    private ArrayList<String[]> mPrefList = new ArrayList<>();
    /**
     * Programs in server order; spinner row i+1 shows index i. mPrefList holds one {prefcode,
     * prefname} pair per prefecture, in the order the spinner shows them.
     */
    List<MoviePgData> moviePgList = new ArrayList<>();

    // スクロールを最上部に移動するためのフラグ
    Boolean hasFirstScroll = false;

    /**
     * Registers every result launcher in the constructor, so registration happens before the
     * activity starts, as the activity result API needs. Picker results reach selectPhoto or
     * selectVideo with flag false, and camera results reach them with flag true and the URI
     * inserted before the launch.
     */
    public MovieActivity() {

        // フォトピッカーによる写真・動画選択
        photoPickerLauncherImage = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(), uri -> {
                    selectPhoto(uri, false);
                }
        );

        photoPickerLauncherVideo = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(), uri -> {
                    selectVideo(uri, false);
                }
        );

        // Android13以降の写真・動画撮影
        takePictureLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled capture returns before selectPhoto, so the previous thumbnail,
                    // path and metadata stay as they were.
                    if (result.getResultCode() != RESULT_OK) {
                        return;
                    }
                    // The photo is read from the URI that checkCameraPermission inserted and
                    // handed to the camera as EXTRA_OUTPUT.
                    selectPhoto(mImageUri_api33_after, true);
                }
        );

        takeVideoLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() != RESULT_OK) {
                        return;
                    }
                    // The video is likewise read from the output URI inserted before the launch.
                    selectVideo(mVideoUri_api33_after, true);
                }
        );

        //写真フォルダ選択
        mGetPhotoContent = registerForActivityResult(
                new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri result) {
                        // GetContent delivers null when the user backs out, and selectPhoto then
                        // changes nothing but isMovie.
                        selectPhoto(result, false);
                    }
                }
        );

        // 動画フォルダ選択
        mGetMovieContent = registerForActivityResult(
                new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri result) {
                        selectVideo(result, false);
                    }
                }
        );
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Without a network onCreate returned before the form was built.
        if (scrollView == null) return;
        // The first focus change after the form exists scrolls to the top once; hasFirstScroll
        // keeps later focus changes from moving the user's place.
        if (!hasFirstScroll) {
            scrollView.scrollTo(0, 0);
            hasFirstScroll = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_movie);

        // Without a network the error dialog closes the screen and no field below is set up. For
        // that reason several later callbacks check a field for null first.
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }
        // Bundleがあれば初期値の設定
        if (savedInstanceState != null) {
            // A restored non-null movieFilePath makes onResume rebuild the thumbnail, so the
            // chosen media survives rotation.
            movieFilePath = savedInstanceState.getString("MOVIE_FILE1");
            movieFileName = savedInstanceState.getString("MOVIE_FILE_NAME1");
            // 画像のUri
            String uriString = savedInstanceState.getString("MOVIE_FILE_URI", null);
            // The camera output URI is restored so a capture result that arrives after recreation
            // can still be read.
            if (uriString != null) {
                mImageUri = Uri.parse(uriString);
            }
        }
        // 写真版対応
        isFirstSetCity = true;

        // 画面サイズの取得
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        windowWidth = displayMetrics.widthPixels;
        windowHeight = displayMetrics.heightPixels;

        // スクロールビューを取得
        scrollView = (ScrollView) findViewById(R.id.movieScrollView);
        // 動画投稿一入力画面を格納するレイアウトを取得
        movieContributionLayout = findViewById(R.id.includeMovieContribution);
        // 動画投稿確認画面を格納するレイアウトを取得
        movieConfirmLayout = findViewById(R.id.includeMovieConfirm);
        // 動画投稿完了画面を格納するレイアウトを取得
        movieEndLayout = findViewById(R.id.includeMovieEnd);

        // The screen opens on the input layout with the other two hidden.
        movieContributionLayout.setVisibility(View.VISIBLE);
        movieConfirmLayout.setVisibility(View.GONE);
        movieEndLayout.setVisibility(View.GONE);

        // 送信中画面取得
        sendingLayout = (LinearLayout) findViewById(R.id.movieSendingLayout);
        // 送信完了画面取得
        completeLayout = (LinearLayout) findViewById(R.id.movieCompleteLayout);

        // 動画選択
        ((ImageView) findViewById(R.id.btnMovieSelect)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection goes through checkStoragePermission and capture through
                // checkCameraPermission; each one picks a launcher or a permission request by API
                // level.
                checkStoragePermission(REQUEST_PERMISSION_SELECT_MOVIE);
            }
        });

        // 動画撮影
        ((ImageView) findViewById(R.id.btnMovieTake)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCameraPermission(REQUEST_PERMISSION_TAKE_MOVIE);
            }
        });

        // 写真選択
        ((ImageView) findViewById(R.id.btnPhotoSelect)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStoragePermission(REQUEST_PERMISSION_SELECT_PHOTO);
            }
        });

        // 写真撮影
        ((ImageView) findViewById(R.id.btnPhotoTake)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCameraPermission(REQUEST_PERMISSION_TAKE_PHOTO);
            }
        });

        // Set Date
        takeDateEdit = (EditText) findViewById(R.id.takeDateEdit);
        // cal is shared with the date listener below, which reuses it to find the weekday of each
        // picked date.
        final Calendar cal = Calendar.getInstance();
        Date initDate = new Date();
        // After recreation the picked shooting date comes back (saved in onSaveInstanceState).
        if (savedInstanceState != null && savedInstanceState.getString("MOVIE_DATE") != null) {
            // The saved text has the unpadded form year-month-day hour:minute written by
            // onSaveInstanceState, so the same pattern parses it back.
            initDate = DateUtils.stringToDate(savedInstanceState.getString("MOVIE_DATE"), "yyyy-M-d H:m");
            cal.setTime(initDate);
        }
        // Only the year is taken from cal here; the rest of the first label comes from the dialog
        // getters below.
        String year = String.valueOf(cal.get(Calendar.YEAR));
        // 日付取得用ダイアログ生成
        takeDateTimeDialog = new DateTimePickerDialog(this,
                new DateTimePickerDialog.OnDateTimeSetListener(){
                    // Rebuilds both the short label and the full confirm string each time the user
                    // picks a date and time.
                    public void onDateTimeSet(DatePicker view, TimePicker timePicker, int year, int month, int day, int hour, int min) {
                        String year_str;
                        String month_str;
                        String day_str;
                        String hour_str;
                        String min_str;
                        // month arrives 0-based. It is raised by one for display and lowered again
                        // for Calendar.set.
                        month += 1;
                        // Setting only the year, month and day leaves cal's time of day as it was,
                        // which does not matter because only DAY_OF_WEEK is read.
                        cal.set(year, month-1, day);
                        String wday = StringUtils.getWeekDay(cal.get(Calendar.DAY_OF_WEEK));
                        String hourOfDay = String.format(Locale.US, "%1$02d", hour);
                        String minute = String.format(Locale.US, "%1$02d", min);
                        // %1$02d pads to two digits, e.g. hour 9 and minute 5 read "09:05". The
                        // label leaves out the year, which only the confirm string carries.
                        takeDateEdit.setText(month + "月" + day + "日 " + wday + " " + hourOfDay + ":" + minute);

                        year_str = String.valueOf(year);
                        month_str = String.format(Locale.US, "%1$02d", month);
                        day_str = String.format(Locale.US, "%1$02d", day);
                        hour_str = String.format(Locale.US, "%1$02d", hour);
                        min_str = String.format(Locale.US, "%1$02d", min);
                        // The confirm screen shows this string, with year, zero-padded month, day,
                        // hour and minute.
                        confirmPhotoDateString = year_str + "年"
                                + month_str + "月"
                                + day_str + "日 "
                                + hour_str + "時"
                                + min_str + "分";
                    }
                },
                initDate,
                true
        );
        // Tapping the field opens the picker; the field's text is only ever set by code.
        takeDateEdit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                takeDateTimeDialog.show();
            }
        });
        // The initial label is built from the dialog's own preset date and time, which it starts
        // from the current time, or from the restored date. getMonth is 0-based.
        String month_str = String.format(Locale.US, "%1$02d", takeDateTimeDialog.getMonth() + 1);
        String day_str = String.format(Locale.US, "%1$02d",takeDateTimeDialog.getDate());
        // cal is moved to the dialog's date only to compute the weekday for the label.
        cal.set(takeDateTimeDialog.getYear(), takeDateTimeDialog.getMonth(), takeDateTimeDialog.getDate());
        String wday = StringUtils.getWeekDay(cal.get(Calendar.DAY_OF_WEEK));
        String hourOfDay = String.format(Locale.US, "%1$02d",takeDateTimeDialog.getHour());
        String minute = String.format(Locale.US, "%1$02d",takeDateTimeDialog.getMinute());
        takeDateEdit.setText(month_str + "月" + day_str + "日 " + wday + " " + hourOfDay + ":" + minute);
        String hour_str1 = String.format(Locale.US, "%1$02d", takeDateTimeDialog.getHour());
        String min_str1 = String.format(Locale.US, "%1$02d", takeDateTimeDialog.getMinute());
        // Unlike the listener, this first confirm string leaves month and day unpadded, so month 3
        // shows as 3 here but as 03 after a pick.
        confirmPhotoDateString = year + "年"
                + (takeDateTimeDialog.getMonth() + 1) + "月"
                + takeDateTimeDialog.getDate() + "日 "
                + hour_str1 + "時"
                + min_str1 + "分";

        // 入力欄の初期値を取得
        final SharedPreferences pref = SpAppPref.getPref(this);

        // フルネームの初期値設定
        nameEdit = findViewById(R.id.nameEdit);
        // Each contact field starts from the value stored by an earlier send with the save box
        // ticked; see getContributionData.
        nameEdit.setText(pref.getString("FULL_NAME", ""));
        nameHissuIcon = (ImageView) findViewById(R.id.movieNameHissu);

        // ニックネームの初期値設定
        nicknameEdit = findViewById(R.id.nicknameEdit);
        nicknameEdit.setText(pref.getString("CONTRIBUTION_NAME", ""));
        nicknameHissuIcon = (ImageView) findViewById(R.id.movieNicknameHissu);

        // メールアドレスの初期値設定
        mailEdit = findViewById(R.id.mailEdit);
        mailEdit.setText(pref.getString("MAIL_ADDRESS", ""));

        // 電話の初期値設定
        telEdit = findViewById(R.id.telEdit);
        telEdit.setText(pref.getString("TEL_NUMBER", ""));

        // 現場入力
        // 現場
        cityEdit = findViewById(R.id.takeCity);
        // The free-text city field. The prefecture listener shows it only for positions that have
        // no city adapter, and clears it otherwise.
        cityEdit.setText(pref.getString("CITY_NAME", ""));

        // 市町村
        townEdit = findViewById(R.id.townEdit);
        // The town text is free text in every case and is sent as townname.
        townEdit.setText(pref.getString("TOWN", ""));

        // コメントの設定
        commentEdit = findViewById(R.id.commentEdit);

        // 同意するのチェックボックス
        movieCheckBox = findViewById(R.id.movieCheck);

        // Age
        // Add pull-down items
        createAgeSpinner();

        // Sex
        // Add pull-down items
        createSexSpinner();

        // 動画サムネイル、レイアウトの設定
        movieImg = findViewById(R.id.movieImage);
        // Hidden until media is chosen; each media handler shows it once a thumbnail is set.
        movieThumbLayout =  findViewById(R.id.movieThumbLayout);

        movieThumbLayout.setVisibility(View.GONE);

        // 写真版対応 動画/写真パターン要素の変更
        Intent intent = getIntent();
        // A missing extra means video mode.
        isPhoto = intent.getBooleanExtra(PHOTO_FLAG, false);

        // Photo mode swaps the type labels, the select and take buttons, the empty-state note and
        // the location notice; video mode keeps the layout's defaults.
        if (isPhoto) {
            // 投稿種別
            TextView movieTypeText = (TextView) findViewById(R.id.typeText);
            movieTypeText.setText("投稿写真");
            // 写真・動画選択ボタン
            findViewById(R.id.movieBtnGroup).setVisibility(View.GONE);
            findViewById(R.id.photoBtnGroup).setVisibility(View.VISIBLE);

            // 写真・動画未選択時メッセージ
            TextView photoMovieNote = (TextView) findViewById(R.id.photoMovieNoteText);
            photoMovieNote.setText("写真を選択または撮影してください。");
            // 確認画面の投稿種別
            TextView movieTypeTitle = findViewById(R.id.confirmMovieTypeLabel);
            movieTypeTitle.setText("投稿写真");
            // 写真の撮影位置位置情報に関する注意書き
            TextView authText = findViewById(R.id.movieLocationAuthText);
            authText.setText(R.string.contribution_location_auth_photo);
        }

        // 初期選択する番組ID
        if (intent != null && intent.hasExtra(INTENT_EXTRA_PROGRAM_ID)) {
            // A null id leaves mSelectProgramPosition at 0, the prompt row.
            mProgramId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_ID);
        }else{
            mProgramId = null;
        }
        // 次ページ遷移
        ((ImageView) findViewById(R.id.contribution_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is ignored until the program and area lists have built their spinners.
                if (selectPgSpinner == null || selectMoviePrefSpinner == null) return;
                // The keyboard is hidden first so the error dialog or the confirm screen is not
                // covered.
                hideKeyboard();

                // EditTextとSpinnerのデータ取得
                String nameText = nameEdit.getText().toString();
                String nicknameText = nicknameEdit.getText().toString();
                String mailText = mailEdit.getText().toString();
                String telNumber = telEdit.getText().toString();
                // The next lines read every input into fields that the send step reads again, so
                // they must stay in step with getContributionData.
                pgId = selectPgSpinner.getSelectedItem().toString();
                // The area spinners hold KeyValuePair items of code and name built in
                // createMovieAreaSpinner.
                KeyValuePair<String, String> selectedPref = (KeyValuePair<String, String>)selectMoviePrefSpinner.getSelectedItem();
                prefCode = selectedPref.getKey();
                String prefText = selectedPref.getValue();
                KeyValuePair<String, String> selectedCity = (KeyValuePair<String, String>)selectMovieCitySpinner.getSelectedItem();
                cityCode = selectedCity.getKey();

                // 現場入力
                String cityText;
                // When the city spinner is hidden, the typed city name is used and cityCode is
                // cleared, as for a prefecture with no entry in cityAdapterMap.
                LinearLayout citySpParent = (LinearLayout) findViewById(R.id.takeCitySpParent);
                if (citySpParent.getVisibility() == View.VISIBLE) {
                    cityText = selectedCity.getValue();
                } else {
                    cityText = cityEdit.getText().toString();
                    cityCode = "";
                }

                townText = townEdit.getText().toString();   // 市町村入力欄の取得

                // The blank first row of the age and sex spinners has an empty key, which is what
                // the required checks below look for.
                KeyValuePair<String,String> selectedAge = (KeyValuePair<String,String>) selectAgeSpinner.getSelectedItem();
                age = selectedAge.getKey();
                KeyValuePair<String,String> selectedSex = (KeyValuePair<String,String>) selectSexSpinner.getSelectedItem();
                sex = selectedSex.getKey();

                // Check input
                StringBuilder errorMsg = new StringBuilder();
                if (StringUtils.isEmptyTrm(movieFilePath)) {
                    errorMsg.append(getString(R.string.contribution_media_error));
                }
                // "0" is the prompt row of the program spinner.
                if ("0".equals(pgId)) {
                    if (errorMsg.length() > 0) {
                        errorMsg.append("\r\n");
                    }
                    errorMsg.append(getString(R.string.contribution_program_error));
                }
                // Each city adapter starts with a placeholder row whose label is this text, so
                // leaving the city spinner untouched ends up here.
                if ("市町村".equals(cityText)) {
                    if (errorMsg.length() > 0) {
                        errorMsg.append("\r\n");
                    }
                    errorMsg.append(getString(R.string.unselected_city_error));
                }
                // Covers the free-text city field left blank, and a city spinner row whose name is
                // empty.
                if (StringUtils.isEmptyTrm(cityText)) {
                    if (errorMsg.length() > 0) {
                        errorMsg.append("\r\n");
                    }
                    errorMsg.append(getString(R.string.not_input_city_error));
                }
                if (requiredName && StringUtils.isEmptyTrm(nameText)) {
                    if (errorMsg.length() > 0) {
                        errorMsg.append("\r\n");
                    }
                    errorMsg.append(getString(R.string.name_error));
                }
                if (requiredNickname && StringUtils.isEmptyTrm(nicknameText)) {
                    if (errorMsg.length() > 0) {
                        errorMsg.append("\r\n");
                    }
                    errorMsg.append(getString(R.string.nickname_error));
                }
                if (requiredMail) {
                    if (StringUtils.isEmptyTrm(mailText)) {
                        if (errorMsg.length() > 0) {
                            errorMsg.append("\r\n");
                        }
                        errorMsg.append(getString(R.string.not_input_mail_error));
                    } else if (StringUtils.isInvalidMailAddress(mailText)) {
                        if (errorMsg.length() > 0) {
                            errorMsg.append("\r\n");
                        }
                        errorMsg.append(getString(R.string.mail_error));
                    }
                }
                if (requiredTel) {
                    if (StringUtils.isEmptyTrm(telNumber)) {
                        if (errorMsg.length() > 0) {
                            errorMsg.append("\r\n");
                        }
                        errorMsg.append(getString(R.string.not_input_tel_error));
                    } else if (!telNumber.matches("[0-9-]+")) {
                        if (errorMsg.length() > 0) {
                            errorMsg.append("\r\n");
                        }
                        errorMsg.append(getString(R.string.contribution_phone_error));
                    }
                }
                if (requiredAge) {
                    // The blank row's empty key fails this check, so any listed age passes,
                    // including 0.
                    if(StringUtils.isEmptyTrm(age)) {
                        if (errorMsg.length() > 0) {
                            errorMsg.append("\r\n");
                        }
                        errorMsg.append(getString(R.string.unselected_age_error));
                    }
                }
                if (requiredSex) {
                    if(StringUtils.isEmptyTrm(sex)) {
                        if (errorMsg.length() > 0) {
                            errorMsg.append("\r\n");
                        }
                        errorMsg.append(getString(R.string.unselected_sex_error));
                    }
                }
                // The agreement box is required for every program.
                if (!movieCheckBox.isChecked()) {
                    if (errorMsg.length() > 0) {
                        errorMsg.append("\r\n");
                    }
                    errorMsg.append(getString(R.string.contribution_unselected_checkbox_error));
                }
                // エラーが存在した場合
                if (errorMsg.length() > 0) {
                    // The dialog is rebuilt each time so it shows this message rather than an
                    // earlier one.
                    movieErr = errorMsg.toString(); // 内容の取得
                    createMovieAlertDialog();   // エラーダイアログの生成
                    movieErrDialog.show();
                }else{
                    // 確認画面の写真・動画
                    ImageView confirmMovieImg = (ImageView) findViewById(R.id.confirmMovieImage);
                    // The confirm screen reuses the drawable of the input thumbnail.
                    confirmMovieImg.setImageDrawable(movieImg.getDrawable());
                    // 確認画面の番組
                    moviePgText = findViewById(R.id.confirmMovieProgram);
                    // Subtracting one maps the spinner row back to moviePgList, e.g. row 3 is
                    // index 2.
                    moviePgText.setText(moviePgList.get(Integer.valueOf(pgId)-1).getName());
                    // 確認画面の名前
                    TextView confirmNameText = (TextView) findViewById(R.id.confirmNameEdit);
                    confirmNameText.setText(nameText);
                    // 確認画面のニックネーム
                    TextView confirmNicknameText = (TextView) findViewById(R.id.confirmNicknameEdit);
                    confirmNicknameText.setText(nicknameText);
                    // 確認画面のメールアドレス
                    TextView confirm_mail_text = (TextView) findViewById(R.id.confirmMailEdit);
                    confirm_mail_text.setText(mailText);
                    // 確認画面の電話
                    TextView confirm_tel_text = (TextView) findViewById(R.id.confirmTelEdit);
                    confirm_tel_text.setText(telNumber);

                    // 確認画面の現場
                    TextView confirmPosText = findViewById(R.id.confirmTakePos);
                    // The place shows prefecture, city and town joined with no separator.
                    confirmPosText.setText(prefText + cityText + townText);

                    // 確認画面の日付
                    TextView confirmDateText = findViewById(R.id.confirmTakeDate);
                    // This is the full date with its year, kept current by the picker listener.
                    confirmDateText.setText(confirmPhotoDateString);

                    // 確認画面のコメント
                    TextView confirmCommentText = (TextView) findViewById(R.id.confirmCommentEdit);
                    confirmCommentText.setText(commentEdit.getText());

                    // 確認画面の年齢
                    TextView confirmAgeText = (TextView) findViewById(R.id.confirmAgeEdit);
                    confirmAgeText.setText(selectedAge.getValue());

                    // 確認画面の性別
                    TextView confirmSexText = (TextView) findViewById(R.id.confirmSexEdit);
                    confirmSexText.setText(selectedSex.getValue());

                    // The event is logged only when validation passes.
                    mFirebaseAnalytics.logEvent("hab_movie_input_next",new Bundle());

                    // レイアウトの切り替え
                    movieContributionLayout.setVisibility(View.GONE);
                    movieConfirmLayout.setVisibility(View.VISIBLE);

                    // ScrollViewの初期位置をTopにする
                    scrollView.scrollTo(0,0);
                }
            }
        });

        // 入力画面に戻る
        ((ImageView) findViewById(R.id.contribution_modify)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_movie_confirm_edit",new Bundle());
                // Returning to input changes only visibility, so every entry and the thumbnail
                // stay as they were.
                movieConfirmLayout.setVisibility(View.GONE);
                movieContributionLayout.setVisibility(View.VISIBLE);
            }
        });

        // 送信
        ((ImageView) findViewById(R.id.contribution_fix)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_movie_confirm_next",new Bundle());
                hideKeyboard();
                // The end layout is shown and the header back button hidden before sending starts;
                // dispatchKeyEvent also swallows keys while the end layout shows, so the user
                // cannot leave in the middle of a send.
                movieConfirmLayout.setVisibility(View.GONE);
                movieEndLayout.setVisibility(View.VISIBLE);
                // 戻るボタン非表示
                findViewById(R.id.btnHeaderBack).setVisibility(View.GONE);
                // 動画をサーバに送信する
                if (StringUtils.isEmptyTrm(movieFilePath) || saveEXIFMovie(1)) {
                    JSONObject data = getContributionData();
                    uploadContributionData(data);
                } else {
                    // Putting back the confirm layout lets the user try again without losing
                    // input.
                    movieConfirmLayout.setVisibility(View.VISIBLE);
                    movieEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                }
            }
        });

        // 問い合わせ結果送信完了後Okボタン
        ((ImageView) findViewById(R.id.movieEndBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 送信完了画面の非表示化
                movieEndLayout.setVisibility(View.GONE);
                // 問い合わせ画面を閉じる
                finish();
            }
        });

        // Create home AlertDialog
        createHomeAlertDialog();

        // 番組Spinnerの生成
        createPgSpinner(savedInstanceState);

        // 戻るボタン時の処理
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog asks before leaving, since leaving drops everything entered.
                dispHomeDialog.show();
            }
        });

        // 都道府県情報の初期化
        mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
        // Lists cached in the application model skip the network. With no prefectures both lists
        // load in turn; with prefectures but no cities only the cities load; with both, the
        // spinners are built at once.
        if(mPrefList == null || mPrefList.size() == 0) {
            // 都道府県情報のみの取得
            loadPrefData(savedInstanceState);
        } else {
            // 市町村情報が存在している場合
            if (((CustomApplication) getApplicationContext()).getModel().existsCityList()) {
                // 設定済みの市町村情報を反映
                createMovieAreaSpinner(savedInstanceState);
            } else {
                // オンラインで市町村情報を反映
                loadCityData(savedInstanceState);
            }
        }

        // Text fields and the age and sex spinners are restored after the preference defaults
        // above, so saved values replace them.
        if(savedInstanceState != null) {
            // 保存済みの値を反映
            setValueBySavedInstance(savedInstanceState);
        }
    }

    // 保存済みの値を反映
    public void setValueBySavedInstance(Bundle savedInstanceState) {
        // A key missing from the Bundle reads back as null text or position 0.
        if(savedInstanceState != null) {
            // 現場に関する保存値を取得
            cityEdit.setText(savedInstanceState.getString("MOVIE_CITY_TEXT"));
            townEdit.setText(savedInstanceState.getString("MOVIE_TOWN_TEXT"));
            commentEdit.setText(savedInstanceState.getString("MOVIE_TEXT"));
            nameEdit.setText(savedInstanceState.getString("MOVIE_NAME"));
            nicknameEdit.setText(savedInstanceState.getString("MOVIE_NICKNAME"));
            mailEdit.setText(savedInstanceState.getString("MOVIE_MAIL"));
            telEdit.setText(savedInstanceState.getString("MOVIE_TEL"));
            selectAgeSpinner.setSelection(savedInstanceState.getInt("MOVIE_AGE"));
            selectSexSpinner.setSelection(savedInstanceState.getInt("MOVIE_SEX"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Bundleの保存
        super.onSaveInstanceState(outState);
        // Without a network onCreate returned before the form was built, so there is nothing to save.
        if (takeDateTimeDialog == null) return;

        // Each position is read back by the builder that owns the spinner: createPgSpinner reads
        // the program, createMovieAreaSpinner reads the prefecture and city, and
        // setValueBySavedInstance reads age and sex. A spinner whose list has not loaded yet saves
        // no position, so its builder chooses the initial one as on a first start.
        if (selectPgSpinner != null) outState.putInt("MOVIE_PROGRAM", selectPgSpinner.getSelectedItemPosition());
        // The picked shooting date with its year (the label has none), read back in onCreate.
        outState.putString("MOVIE_DATE", takeDateTimeDialog.getYear() + "-" + (takeDateTimeDialog.getMonth() + 1) + "-"
                + takeDateTimeDialog.getDate() + " " + takeDateTimeDialog.getHour() + ":" + takeDateTimeDialog.getMinute());
        // 現場入力
        if (selectMoviePrefSpinner != null) {
            // The city position is saved next to the prefecture because createMovieAreaSpinner
            // applies it only after loading that prefecture's city adapter.
            outState.putInt("MOVIE_PREF", selectMoviePrefSpinner.getSelectedItemPosition());
            outState.putInt("MOVIE_CITY_CODE", selectMovieCitySpinner.getSelectedItemPosition());
        }
        outState.putString("MOVIE_CITY_TEXT", cityEdit.getText().toString());
        outState.putString("MOVIE_TOWN_TEXT", townEdit.getText().toString());
        outState.putString("MOVIE_TEXT", commentEdit.getText().toString());
        outState.putString("MOVIE_NAME", nameEdit.getText().toString());
        outState.putString("MOVIE_NICKNAME", nicknameEdit.getText().toString());
        outState.putString("MOVIE_MAIL", mailEdit.getText().toString());
        outState.putString("MOVIE_TEL", telEdit.getText().toString());
        // Age and sex are saved without a null check because their spinners are filled during
        // onCreate.
        outState.putInt("MOVIE_AGE", selectAgeSpinner.getSelectedItemPosition());
        outState.putInt("MOVIE_SEX", selectSexSpinner.getSelectedItemPosition());
        // Other
        outState.putString("MOVIE_FILE1", movieFilePath);
        outState.putString("MOVIE_FILE_NAME1", movieFileName);
        // 画像のUri
        if (mImageUri != null) {
            // Only a non-null URI is saved; onCreate restores it from the same key.
            outState.putString("MOVIE_FILE_URI", mImageUri.toString());
        }
        // 写真・動画フラグ
        outState.putBoolean("MOVIE_FILE_IS_PHOTO", isPhoto);
    }

    /**
     * On API 33 and later the system photo picker opens with no storage permission, or a toast
     * says it is not available. On older levels READ_EXTERNAL_STORAGE is checked first and, when
     * missing, requested under the action's code so onRequestPermissionsResult can open the picker
     * after the grant. An action other than the two select codes does nothing.
     */
    private void checkStoragePermission(int action){
        // ストレージ読み込みパーミッションの確認
        if(Build.VERSION.SDK_INT >= 33) {
            // API LEVEL33以降はフォトピッカーを利用
            if(ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {
                // フォトピッカー利用可能
                if (action == REQUEST_PERMISSION_SELECT_MOVIE) {
                    // 動画選択(フォトピッカー)
                    photoPickerLauncherVideo.launch(
                            new PickVisualMediaRequest.Builder()
                                    .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
                                    .build()
                    );
                } else if (action == REQUEST_PERMISSION_SELECT_PHOTO) {
                    // 写真選択(フォトピッカー)
                    photoPickerLauncherImage.launch(
                            new PickVisualMediaRequest.Builder()
                                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                    .build()
                    );
                }
            } else {
                // フォトピッカー利用不可
                Toast.makeText(this, "この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
            }
        }else {
            // API LEVEL32以前は下記のまま
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (action == REQUEST_PERMISSION_SELECT_MOVIE) {
                    pickFilenameFromGalleryMovie();
                } else if (action == REQUEST_PERMISSION_SELECT_PHOTO) {
                    pickFilenameFromGalleryPhoto();
                }
            } else {
                //パーミッションを要求
                if (action == REQUEST_PERMISSION_SELECT_MOVIE) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_SELECT_MOVIE);
                } else if (action == REQUEST_PERMISSION_SELECT_PHOTO) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_SELECT_PHOTO);
                }
            }
        }
    }

    // 写真の指定から取得
    private void selectPhoto(Uri uri, Boolean flag) {
        // flag true means the photo was taken with the camera. isMovie is set before the null
        // check, so a cancelled picker still marks the item as a photo.
        isMovie = false;
        // 写真の指定の有無によって処理
        if (uri != null) {
            // カーソル：ＤＢに関するクエリの結果を取得
            String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
            // DISPLAY_NAME and MIME_TYPE are read from the first row of the provider's answer.
            Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
            cursor.moveToFirst();
            // カラムのインデックス
            int idx = cursor.getColumnIndex(columns[0]);
            // 取得したファイル種別名
            String type = cursor.getString(cursor.getColumnIndex(columns[1]));

            // 選択した画像を毎回同じデータ形式(content://xxx)で得るようにする。
            movieFilePath = uri.toString();

            // A MIME type listed in MyMimeTypeUtils.IMAGE_MAP gives the name "default." plus its
            // mapped extension, so getExtension later finds a known extension. Other types keep
            // the provider's display name.
            if(MyMimeTypeUtils.IMAGE_MAP.containsKey(type)) {
                movieFileName = "default." + MyMimeTypeUtils.IMAGE_MAP.get(type); // デフォルト画像
            } else {
                movieFileName = cursor.getString(idx); // 画像の名前
            }

            cursor.close();

            // The image is read from two separate streams: the first decode fetches only the
            // bounds, and the second decodes the pixels, because the first decode consumes its
            // stream.
            try {
                // リサイズのための変数
                float ratioX;
                float ratioY;
                Bitmap bitmap;
                InputStream is = getContentResolver().openInputStream(uri);
                // オプションの初期化
                BitmapFactory.Options options = new BitmapFactory.Options();
                // 画像サイズの取得
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                // 各サイズ（スクリーンのピクセル）に合わせて比率を取得
                ratioX = (float) options.outWidth / (windowWidth - 60);
                ratioY = (float) options.outHeight / (windowHeight - 60);
                // Downsampling happens only when the image is over twice the target on both axes,
                // e.g. a 4000 by 3000 image on a 1080 by 1920 screen gives ratios of about 3.9 and
                // 1.6 and is decoded at full size.
                if (ratioX > 2.0f && ratioY > 2.0f) {
                    options = new BitmapFactory.Options();
                    // 画像リサイズ（小さい方の比率を利用）
                    if(ratioX > ratioY) {
                        ratioX = ratioY;
                    }
                    int ratio = (int) Math.floor(1.0*ratioX);
                    // The loop leaves inSampleSize at the largest power of two not above the
                    // floored ratio, e.g. ratios 5.3 and 4.2 floor to 4, the loop sets 2 then 4
                    // and stops at 8.
                    for(int i=2; i<=ratio; i*=2){
                        options.inSampleSize = i;
                    }
                    // ストリームのクローズ
                    is.close();
                    // リサイズ分をストリームに変換
                    is = getContentResolver().openInputStream(uri);
                    // リサイズの画像の取得
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                } else {
                    // ストリームのクローズ
                    is.close();
                    // リサイズ分をストリームに変換
                    is = getContentResolver().openInputStream(uri);
                    // リサイズの画像の取得
                    bitmap = BitmapFactory.decodeStream(is);
                }
                // ストリームのクローズ
                is.close();

                // 写真版対応 画像未選択時メッセージ利用
                View noteView = findViewById(R.id.photoMovieNoteText);
                // The empty-state note is hidden once any media is shown.
                noteView.setVisibility(View.GONE);
                // ビットマップの格納
                movieImg.setImageBitmap(bitmap);
                // Layoutの可視化
                movieThumbLayout.setVisibility(View.VISIBLE);

                // The location updates started for the previous item are no longer needed.
                stopLocationUpdates();
                // EXIF内容のリセット
                movieFileTime = null;
                // Clearing the five metadata fields keeps values from the previous item from being
                // sent with this one.
                movieFileModel = null;
                movieFileLatitude = null;
                movieFileLongitude = null;
                movieFileAltitude = null;

                // 撮影時(true) or 選択時(false)
                if (flag) {
                    // A taken photo starts with the current time and this device's model;
                    // saveEXIFMovie may later replace both from the file's EXIF tags.
                    movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");// EXIF情報のセット
                    movieFileModel = Build.MODEL;   // EXIF情報のセット
                    // Each update writes the latest fix into the three location fields, until
                    // stopLocationUpdates removes this callback.
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationRequest) {
                            Location location = locationRequest.getLastLocation();
                            if (location != null) {
                                // 位置情報を取得
                                movieFileLatitude = String.valueOf(location.getLatitude()); // EXIF情報の取得と格納(緯度)
                                movieFileLongitude = String.valueOf(location.getLongitude());   // EXIF情報の取得と格納(経度)
                                movieFileAltitude = String.valueOf(location.getAltitude()); // EXIF情報の取得と格納(高度)
                            }
                        }
                    };

                    // 現在の許可確認
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(
                                this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
                        );
                        return;
                    }
                    // 位置情報のリクエスト
                    LocationRequest locationRequest = LocationRequest.create();
                    // High accuracy asks for the most precise fix the device can give.
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    // 位置情報の更新
                    // 権限があれば以下を実行
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                }
            } catch (FileNotFoundException e) {
                //ファイルが存在しない場合
                Log.e(TAG, e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    // 動画の指定
    private void selectVideo(Uri uri, Boolean flag) {
        // Handles a chosen or taken video like selectPhoto does a photo, except that the thumbnail
        // is a frame about one second in and the path may be rebuilt from the media store id.
        isMovie = true;
        // 動画の指定の有無によって処理
        if (uri != null) {
            // カーソル：ＤＢに関するクエリの結果を取得
            String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Video.Media._ID, MediaStore.MediaColumns.MIME_TYPE};
            // The cursor also fetches _ID so a media store item can be addressed by id below.
            Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
            cursor.moveToFirst();

            // カラムのインデックス
            int idxId = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            int idxName = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            int idxType = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
            // A media store item with a non-zero _ID is rebuilt under the external video
            // collection, so every such selection is stored in the same content URI form. An id
            // of 0, or another provider's id, keeps the URI as given.
            long id = cursor.getLong(idxId);

            // 選択した動画のIDを毎回同じデータ形式(content://xxx)で得るようにする。
            if (id != 0 && MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                // E.g. id 42 gives the external video collection URI with /42 appended.
                movieFilePath = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,id).toString();
            } else {
                movieFilePath = uri.toString();
            }
            // 取得したファイル種別名
            String type = cursor.getString(idxType);

            // A MIME type listed in MyMimeTypeUtils.VIDEO_MAP gives the name "default." plus its
            // extension; other types keep the display name.
            if(MyMimeTypeUtils.VIDEO_MAP.containsKey(type)) {
                movieFileName = "default." + MyMimeTypeUtils.VIDEO_MAP.get(type); // デフォルト名
            } else {
                movieFileName = cursor.getString(idxName); // 動画の名前
            }

            cursor.close();

            // リサイズのためのビットマップ
            Bitmap bitmap = null;
            // リサイズの幅・高さ
            int newWidth = windowWidth - 60;
            // The frame is fitted into the screen less 60 pixels on each axis.
            int newHeight = windowHeight - 60;
            // リサイズのための処理
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // リサイズのための処理
                retriever.setDataSource(getApplicationContext(), Uri.parse(movieFilePath));
                // getFrameAtTime takes microseconds, so this asks for the sync frame closest to
                // one second.
                bitmap = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // オリジナルの幅と高さ
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // 縦横比の取得
                float widthRatio = (float)width / (float)height;
                // リサイズの計算
                if(width > height) {
                    newHeight = Math.round((float)newWidth / widthRatio);
                } else{
                    newWidth = Math.round((float)newHeight * widthRatio);
                }
                // リサイズ
                Matrix matrix = new Matrix();
                float scaleWidth = ((float)newWidth / width);
                float scaleHeight = ((float)newHeight / height);
                matrix.postScale(scaleWidth, scaleHeight);
                // The last argument turns on filtering, so the scaled frame is smoothed.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            } catch (IllegalArgumentException e) {
                // A URI the retriever rejects leaves bitmap null, which shows as an empty
                // thumbnail.
                e.printStackTrace();
            } finally {
                // Release runs in finally so the retriever is freed whether or not a frame was
                // read.
                try {
                    // リサイズのための処理終了
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // 写真版対応 画像未選択時メッセージ利用
            View noteView = findViewById(R.id.photoMovieNoteText);
            // The note is hidden and the layout shown even when no frame could be read.
            noteView.setVisibility(View.GONE);
            // リサイズ後の画像の格納
            movieImg.setImageBitmap(bitmap);
            // Layoutを見える化
            movieThumbLayout.setVisibility(View.VISIBLE);

            // The location updates started for the previous item are no longer needed.
            stopLocationUpdates();
            // EXIF内容のリセット
            movieFileTime = null;
            movieFileModel = null;
            movieFileLatitude = null;
            movieFileLongitude = null;
            movieFileAltitude = null;

            // 撮影時=true, 選択時=false
            if (flag) {
                // A taken video starts with the current time and model; saveEXIFMovie may replace
                // the time and location from the file's metadata.
                movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");// EXIF情報のセット
                movieFileModel = Build.MODEL;   // EXIF情報のセット
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationRequest) {
                        Location location = locationRequest.getLastLocation();
                        if (location != null) {
                            // 位置情報を取得
                            movieFileLatitude = String.valueOf(location.getLatitude()); // EXIF情報の取得と格納(緯度)
                            movieFileLongitude = String.valueOf(location.getLongitude());   // EXIF情報の取得と格納(経度)
                            movieFileAltitude = String.valueOf(location.getAltitude()); // EXIF情報の取得と格納(高度)
                        }
                    }
                };

                // 許可の確認
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
                    );
                    // The location grant branch later reuses the client and callback set just
                    // above.
                    return;
                }
                // 位置情報のリクエスト
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // 位置情報の更新
                // 権限があれば以下を実行
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }

        }
    }

    // 写真フォルダ選択
    ActivityResultLauncher<String> mGetPhotoContent;
    /**
     * Reached only on API levels below 33. From 29 the GetContent launcher answers through
     * selectVideo; below 29 ACTION_PICK answers through onActivityResult with
     * REQUEST_PICK_FILENAME_SELECT_MOVIE.
     */
    private void pickFilenameFromGalleryMovie() {
        if(Build.VERSION.SDK_INT >= 29) {
            // ActivityResultLauncherの実行
            mGetMovieContent.launch("video/*");
        } else {
            // 動画フォルダ選択
            Intent pickIntent = new Intent()
                    .setAction(Intent.ACTION_PICK)
                    .setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    .setType("video/*");
            // The picked URI comes back in the result Intent, and onActivityResult keeps it in
            // mImageUri.
            startActivityForResult(pickIntent, REQUEST_PICK_FILENAME_SELECT_MOVIE);
        }
    }

    // 動画フォルダ選択
    ActivityResultLauncher<String> mGetMovieContent;
    /**
     * The photo counterpart of pickFilenameFromGalleryMovie: GetContent from API 29 and
     * ACTION_PICK below it.
     */
    private void pickFilenameFromGalleryPhoto() {
        if(Build.VERSION.SDK_INT >= 29) {
            // ActivityResultLauncherの実行
            mGetPhotoContent.launch("image/*");
        } else {
            // 写真フォルダ選択
            Intent pickIntent = new Intent()
                    .setAction(Intent.ACTION_PICK)
                    .setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    .setType("image/*");
            // The result reaches onActivityResult under REQUEST_PICK_FILENAME_SELECT_PHOTO.
            startActivityForResult(pickIntent, REQUEST_PICK_FILENAME_SELECT_PHOTO);
        }
    }

    // カメラアプリに向けてURI情報を渡して起動 OR パーミッション要求
    private void checkCameraPermission(int action) {
        // カメラとストレージのパーミッションの確認

        if(Build.VERSION.SDK_INT >= 33) {
            // From API 33 only CAMERA is checked. The media store row is inserted before the
            // camera starts, so its URI can be passed as EXTRA_OUTPUT and read back in the
            // launcher callback.
            if(action == REQUEST_PERMISSION_TAKE_MOVIE) {
                // 動画撮影
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // タイムスタンプ動画名
                    String name_movie = System.currentTimeMillis() + ".mp4";
                    ContentValues values_movie = new ContentValues();
                    values_movie.put(MediaStore.Video.Media.TITLE, name_movie);
                    values_movie.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");// ファイルの種別を登録
                    // The inserted URI is kept in a field because the result callback has no other
                    // way to find the file.
                    mVideoUri_api33_after = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values_movie);
                    // intent
                    Intent intent_movie = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intent_movie.putExtra(MediaStore.EXTRA_OUTPUT, mVideoUri_api33_after);
                    // The result goes to selectVideo with flag true.
                    takeVideoLauncher.launch(intent_movie);
                } else {
                    //パーミッションを要求
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA} ,REQUEST_PERMISSION_TAKE_MOVIE);
                }
            } else if(action == REQUEST_PERMISSION_TAKE_PHOTO) {
                // 写真撮影
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // タイムスタンプ画像名
                    String name_photo = System.currentTimeMillis() + ".jpg";
                    ContentValues values_photo = new ContentValues();
                    values_photo.put(MediaStore.Images.Media.TITLE, name_photo);
                    values_photo.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");// ファイルの種別を登録
                    // The photo output row is inserted the same way and kept for
                    // takePictureLauncher.
                    mImageUri_api33_after = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values_photo);
                    // intent
                    Intent intent_photo = new Intent();
                    intent_photo.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent_photo.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri_api33_after); // 画像の保存先
                    // The result goes to selectPhoto with flag true.
                    takePictureLauncher.launch(intent_photo);
                } else {
                    //パーミッションを要求
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA} ,REQUEST_PERMISSION_TAKE_PHOTO);
                }
            }
        }else {
            // 外部ストレージ許可・参照許可が可能かどうか
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Below API 33, capture needs CAMERA and both storage permissions. A video capture
                // gets no EXTRA_OUTPUT, so its URI comes back in the result Intent, while a photo
                // is written to the mImageUri inserted just before.
                if (action == REQUEST_PERMISSION_TAKE_MOVIE) {
                    // 動画アプリ起動
                    startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_PICK_FILENAME_TAKE_MOVIE);
                } else if (action == REQUEST_PERMISSION_TAKE_PHOTO) {
                    // カメラアプリ起動
                    // タイムスタンプ画像名
                    String name = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, name);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg"); // ファイルの種別を登録
                    // 画像を保存するためのUriを取得して格納
                    mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    // intentオブジェクトを生成
                    Intent intent = new Intent();
                    // アクションに対するintentを設定
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    // 画像の保存先
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    // onActivityResult reads the photo through mImageUri under
                    // REQUEST_PICK_FILENAME_TAKE_PHOTO.
                    startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_PHOTO);
                }
            } else {
                //パーミッションを要求
                if (action == REQUEST_PERMISSION_TAKE_MOVIE) {
                    // パーミッションを要求
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA
                                    , Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    , Manifest.permission.READ_EXTERNAL_STORAGE}
                            , REQUEST_PERMISSION_TAKE_MOVIE);
                } else if (action == REQUEST_PERMISSION_TAKE_PHOTO) {
                    // パーミッションを要求
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA
                                    , Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    , Manifest.permission.READ_EXTERNAL_STORAGE}
                            , REQUEST_PERMISSION_TAKE_PHOTO);
                }
            }
        }
    }

    /**
     * Resumes the action whose code came back, and only when the first permission was granted; a
     * denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // requestCodeの値で分岐をする
            switch (requestCode) {
                case REQUEST_PERMISSION_TAKE_MOVIE: {
                    // The capture requests made below API 33 ask for three permissions, so the
                    // second result is checked too; with fewer than two results nothing starts.
                    if (grantResults.length > 1
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // 動画アプリ起動
                        startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_PICK_FILENAME_TAKE_MOVIE);
                    }
                    break;
                }
                // The picker opens straight after the storage grant, without the user tapping
                // again.
                case REQUEST_PERMISSION_SELECT_MOVIE: {
                    //パーミッション許可後の処理
                    pickFilenameFromGalleryMovie();
                    break;
                }
                case REQUEST_PERMISSION_TAKE_PHOTO: {
                    // As in checkCameraPermission below API 33, a fresh output row is inserted
                    // into mImageUri before the camera starts.
                    if (grantResults.length > 1
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // タイムスタンプ画像名
                        String name = System.currentTimeMillis() + ".jpg";
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, name);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg"); // ファイルの種別を登録
                        // 画像を保存するためのUriを取得して格納
                        mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        // intentオブジェクトを生成
                        Intent intent = new Intent();
                        // アクションに対するintentを設定
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        // 画像の保存先
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                        startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_PHOTO);
                    }
                    break;
                }
                // The photo picker opens after the storage grant.
                case REQUEST_PERMISSION_SELECT_PHOTO: {
                    //パーミッション許可後の処理
                    pickFilenameFromGalleryPhoto();
                    break;
                }
                // This code must differ from the storage and camera request codes 0 to 3, because
                // all of them share this switch. It reuses the client and callback set up when the
                // media was taken, which a screen recreated while the request was open does not
                // have.
                case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                    // 許可後の処理
                    if (fusedLocationClient != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // 位置情報のリクエスト
                        LocationRequest locationRequest = LocationRequest.create();
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        // 位置情報の更新
                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                    }
                }
            }
        }
    }

    /**
     * Fills a blank row and then ages 0 to MAX_AGE_SPINNER-1, so an age sits at its value plus
     * one, and preselects the age worked out from the stored BIRTHDATE.
     */
    private void createAgeSpinner(){
        // Add pull-down items
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);
        // 空の項目の追加
        KeyValuePair<String, String> pair = new KeyValuePair<>("", "");
        adapter.add(pair);

        // The key is the bare number and the label adds the unit; the key is what gets sent.
        for(int i = 0; i < AppModel.MAX_AGE_SPINNER; i++) {
            String age = String.valueOf(i);
            pair = new KeyValuePair<>(age, age + "歳");
            adapter.add(pair);
        }
        // 選択項目の設定
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        // Spinnerの取得
        selectAgeSpinner = (Spinner) findViewById(R.id.ageSp);
        selectAgeSpinner.setAdapter(adapter);

        // 保存値から初期値を設置
        // Iconの取得
        ageHissuIcon = (ImageView)findViewById(R.id.movieAgeHissu);
        final SharedPreferences pref = SpAppPref.getPref(this);
        String birthDate = pref.getString("BIRTHDATE", "");
        if(!StringUtils.isEmptyTrm(birthDate)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            Date today = new Date();
            // Subtracting the two yyyyMMdd numbers and dividing by 10000 gives whole years,
            // because a month and day not yet reached this year borrow one from the year digits.
            int age = (Integer.parseInt(format.format(today)) - Integer.parseInt(birthDate)) / 10000;
            // Plus one skips the blank first row.
            int pos = age + 1;
            selectAgeSpinner.setSelection(pos);
        } else {
            selectAgeSpinner.setSelection(0);
        }

        selectAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Keys "1" to "3" sit at positions 1 to 3 after the blank row, so a stored SEX code is used
     * straight as the position.
     */
    private void createSexSpinner(){
        // Add pull-down items
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);
        // 空の項目の追加
        KeyValuePair<String,String> pair = new KeyValuePair<>("","");
        adapter.add(pair);

        pair = new KeyValuePair<>("1", "男性");
        adapter.add(pair);

        pair = new KeyValuePair<>("2", "女性");
        adapter.add(pair);

        pair = new KeyValuePair<>("3", "その他");
        adapter.add(pair);

        // 選択項目の設定
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        // Spinnerの取得
        selectSexSpinner = (Spinner) findViewById(R.id.sexSp);
        selectSexSpinner.setAdapter(adapter);

        // 保存値から初期値を設置
        // Iconの取得
        sexHissuIcon = (ImageView)findViewById(R.id.movieSexHissu);
        final SharedPreferences pref = SpAppPref.getPref(this);
        String sexCode = pref.getString("SEX", "");
        if(!StringUtils.isEmptyTrm(sexCode)) {
            // The stored code is the key that getContributionData queued from this same spinner.
            selectSexSpinner.setSelection(Integer.parseInt(sexCode));
        } else {
            selectSexSpinner.setSelection(0);
        }

        selectSexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Only a focused view has a window token to hide the keyboard from.
     */
    private void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Fetches the prefecture list in the background. onPostExecute runs on the main thread, keeps
     * each entry that has a non-empty prefcode as {code, name} in mPrefList, and then chains
     * loadCityData, so the area spinners are built only after both lists have arrived. A failed
     * request or bad JSON shows the network error dialog.
     */
    private void loadPrefData(final Bundle savedInstanceState) {
        new AsyncTask<Void, Void, String>() {

            // バックグラウンドに投げる処理
            @Override
            protected String doInBackground(Void... arg0) {
                String result = null;
                HttpManager manager = new HttpManager();
                try {
                    result = manager.doGet("https://ap.station.example/api/interface/get_pref_list.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // doInBackground returns null when the request throws, which ends here.
                if(result == null) {
                    showServerErrorDialog();
                    return;
                }
                ArrayList<String[]> prefList;
                try {
                    JSONArray prefJsonArray = new JSONArray(result);
                    prefList = new ArrayList<>();
                    for (int i=0, len=prefJsonArray.length(); i<len; i++ ) {
                        JSONObject json = (JSONObject)prefJsonArray.get(i);
                        String prefCode = JSONUtils.optString(json, "prefcode", "");
                        // Entries without a prefcode are skipped, so positions follow only the
                        // kept entries.
                        if(!prefCode.equals("")) {
                            String prefName = JSONUtils.optString(json, "prefname", "");
                            prefList.add(new String[]{prefCode, prefName});
                        }
                    }
                    // The list is stored on this activity before the city load that reads it.
                    mPrefList = prefList;

                    // 市区町村の取得
                    loadCityData(savedInstanceState);
                } catch(JSONException e) {
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // オンラインで市町村情報を取得し反映
    private void loadCityData(final Bundle savedInstanceState) {
        // Fetches every city once and sorts them into one list per prefecture code in
        // MAIN_PREF_CODE_INFO, matched by the first two characters of citycode, storing each list
        // in the application model even when it is empty. Afterwards the area spinners are built
        // if mPrefList has entries, which also covers the call straight from onCreate when only
        // the cities were missing.
        new AsyncTask<Void,Void,String>() {

            // バックグラウンドに投げる処理
            @Override
            protected String doInBackground(Void... arg0) {
                String result = null;
                HttpManager manager = new HttpManager();
                try {
                    result = manager.doGet("https://ap.station.example/api/interface/get_city_list.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if(result == null) {
                    showServerErrorDialog();
                    return;
                }

                try {
                    // 市町村のList
                    ArrayList<String[]> cityList;
                    // 都府県のメインコードごとに取得
                    JSONArray cityJsonArray = new JSONArray(result);
                    int cityJsonArrayLength = cityJsonArray.length();
                    // The outer loop walks the prefecture codes and the inner loop scans the whole
                    // array for each, so the work grows with codes times cities.
                    for(String prefCode: AppModel.MAIN_PREF_CODE_INFO.keySet()) {

                        cityList = new ArrayList<>();
                        // 同じ都道府県コードの市町村を抽出する
                        for (int i = 0; i < cityJsonArrayLength; i++) {

                            JSONObject json = (JSONObject) cityJsonArray.get(i);
                            String cityCode = JSONUtils.optString(json, "citycode", "");
                            if(!cityCode.equals("")) {
                                String cityName = JSONUtils.optString(json, "cityname", "");
                                // 同じprefCodeを保存する
                                if (prefCode.equals(cityCode.substring(0, 2))) {
                                    cityList.add(new String[]{cityCode, cityName});
                                }
                            }
                        }
                        // オンラインで取得する項目
                        ((CustomApplication) getApplicationContext()).getModel().setCityList(prefCode, cityList);
                    }

                    // 取得したデータの整理を行う
                    if(mPrefList != null && mPrefList.size() != 0) {
                        // 市区町村の取得
                        createMovieAreaSpinner(savedInstanceState);
                    } else {
                        // エラーダイアログの表示
                        showServerErrorDialog();
                    }
                } catch (JSONException e) {
                    // エラーダイアログの表示
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 市町村Spinnerの表示
    private void createMovieAreaSpinner(Bundle savedInstanceState) {

        // Builds the prefecture spinner from mPrefList and one city adapter per
        // MAIN_PREF_CODE_INFO entry, keyed by that entry's value, which the listener compares with
        // the prefecture position. Prefecture and city are then selected from the saved Bundle,
        // else from the stored PREF_CODE and CITY_CODE, else from the default position.
        selectMoviePrefSpinner = (Spinner) findViewById(R.id.takePrefSp);
        selectMovieCitySpinner = (Spinner) findViewById(R.id.takeCitySp);
        PairAdapter areaAdapter = new PairAdapter(this, R.layout.rnb_spinner);
        // 都道府県情報の取得
        // 結果の都道府県情報が取得出来ない時は終了
        if(mPrefList.size()==0) return;
        // PREF_CODE and CITY_CODE come from the same preferences as the contact defaults.
        final SharedPreferences pref = SpAppPref.getPref(this);
        String prefCodeSetting = pref.getString("PREF_CODE", "");
        // 都道府県の追加
        for(int i=0,len=mPrefList.size(); i<len; i++) {
            // Prefectures are added in list order, so a position is an index into mPrefList.
            areaAdapter.add(new KeyValuePair<String, String>(mPrefList.get(i)[0], mPrefList.get(i)[1]));
        }
        // 現場入力の表示非表示に利用
        final LinearLayout takeCitySpParent = (LinearLayout) findViewById(R.id.takeCitySpParent);
        // 選択項目の設定
        areaAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        selectMoviePrefSpinner.setAdapter(areaAdapter);
        // 選択項目の設定
        if(savedInstanceState != null && savedInstanceState.containsKey("MOVIE_PREF")) {
            // A saved position takes priority over the stored prefecture.
            selectMoviePrefSpinner.setSelection(savedInstanceState.getInt("MOVIE_PREF"));
        } else if(StringUtils.isEmptyTrm(prefCodeSetting)) {
            // 既定の都道府県を選択
            selectMoviePrefSpinner.setSelection(AppModel.MAIN_PREF_POS);
        } else {
            // A stored PREF_CODE becomes a position by subtracting one, e.g. "13" selects position
            // 12.
            int prefCodePos = Integer.parseInt(prefCodeSetting) - 1;
            selectMoviePrefSpinner.setSelection(prefCodePos);
        }

        // Runs when a selection is applied, the first one included.
        selectMoviePrefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A position with a city adapter shows the city spinner and clears the free-text
                // city; any other position hides the spinner, resets it to row 0 and shows the
                // free-text field.
                if(cityAdapterMap.containsKey(position)) {
                    // 現場入力
                    cityEdit.setVisibility(View.GONE);
                    cityEdit.setText("");
                    // アダプタが異なる場合のみ差し替える
                    if(!(selectMovieCitySpinner.getAdapter().equals(cityAdapterMap.get(position)))) {
                        setSpinner(selectMovieCitySpinner, cityAdapterMap.get(position));
                    }
                    // 表示
                    takeCitySpParent.setVisibility(View.VISIBLE);
                } else {
                    // 現場入力
                    takeCitySpParent.setVisibility(View.GONE);
                    // 内部的にちゃんとした数字を設定して画面からは何を選択しても処理ができないようにする
                    selectMovieCitySpinner.setSelection(0);
                    // 市町村入力欄に変更する
                    cityEdit.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // 市区町村の仕様部分の設定
        // ---------------------------------------------------------------------------------------------
        // 保存されている市町村取得
        String citycodeSetting = pref.getString("CITY_CODE", "");

        // 都府県のメインコードごとに取得
        KeyValuePair<String, String> saveCityAdapterValuePair = null;
        // Each city adapter starts with a placeholder row whose empty key and label are what
        // validation tests for.
        for(Map.Entry<String, Integer> cityDataMap: AppModel.MAIN_PREF_CODE_INFO.entrySet()) {

            PairAdapter cityAdapter = new PairAdapter(this, R.layout.rnb_spinner);
            // 未選択項目の追加
            cityAdapter.add(new KeyValuePair<String, String>("", "市町村"));

            // A prefecture code with no stored list still gets an adapter holding only the
            // placeholder.
            ArrayList<String[]> cityList = ((CustomApplication) getApplicationContext()).getModel().getCityList(cityDataMap.getKey());
            if(cityList != null) {
                for(int i=0,len=cityList.size(); i<len; i++) {
                    // 都府県のデータを格納
                    String[] cityData = cityList.get(i);
                    KeyValuePair<String, String> saveCityValuePair = new KeyValuePair<>(cityData[0], cityData[1]);
                    cityAdapter.add(saveCityValuePair);

                    // 保存済みの市町村コードと一致した場合
                    if(saveCityValuePair.getKey().equals(citycodeSetting)) {
                        // The pair whose key equals CITY_CODE is remembered, later looked up in
                        // the stored prefecture's adapter to find its row.
                        saveCityAdapterValuePair = saveCityValuePair;
                    }
                }
            }
            cityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
            // The map key is the prefecture's spinner position taken from MAIN_PREF_CODE_INFO, not
            // the prefecture code.
            cityAdapterMap.put(cityDataMap.getValue(), cityAdapter);
        }

        // The city spinner then gets the default prefecture's adapter, so it has items before any
        // saved selection is applied.
        if(cityAdapterMap.size() == 0) return;
        // 市のスピナーに代入処理
        setSpinner(selectMovieCitySpinner, cityAdapterMap.get(AppModel.MAIN_PREF_POS));

        selectMovieCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            @Override
                public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 保存値・設定値に合わせて都道府県と市町村の選択を変更
        // ---------------------------------------------------------------------------------------------
        if(savedInstanceState != null && savedInstanceState.containsKey("MOVIE_PREF")) {
            // Restoring sets the saved prefecture's adapter and city row directly; when the
            // prefecture listener later sees that same adapter it keeps the row.
            int prefPosition = savedInstanceState.getInt("MOVIE_PREF");
            int savedCity = savedInstanceState.getInt("MOVIE_CITY_CODE");
            if(cityAdapterMap.containsKey(prefPosition)) {
                PairAdapter cityAdapter = cityAdapterMap.get(prefPosition);
                setSpinner(selectMovieCitySpinner, cityAdapter);
                selectMovieCitySpinner.setSelection(savedCity);
            }
        } else if(!StringUtils.isEmptyTrm(prefCodeSetting)) {
            // The city adapter and row are set before the prefecture below, so the listener finds
            // its adapter already in place and does not reset the city.
            int prefCodePos = Integer.parseInt(prefCodeSetting)-1;
            if(cityAdapterMap.containsKey(prefCodePos)) {
                PairAdapter cityAdapter = cityAdapterMap.get(prefCodePos);
                setSpinner(selectMovieCitySpinner, cityAdapter);
                // The row of the stored city's pair inside this prefecture's adapter becomes the
                // selection.
                int cityCodePos = cityAdapter.getPosition(saveCityAdapterValuePair);

                selectMovieCitySpinner.setSelection(cityCodePos);
            }
            // 都道府県のデータを変更
            selectMoviePrefSpinner.setSelection(prefCodePos);
        } else {
            // 都道府県のデータを変更
            // 既定の都道府県を選択
            selectMoviePrefSpinner.setSelection(AppModel.MAIN_PREF_POS);
        }
    }

    /**
     * Every adapter change resets to row 0, which for a city adapter is the placeholder.
     */
    private void setSpinner(Spinner spinner, PairAdapter adapter) {
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }

    /**
     * Loads the program list in the background and builds the program spinner. Six lists of
     * required flags are filled alongside the programs, each starting with a blank entry so a list
     * index equals a spinner row, and the selection listener reads them to set the required* flags
     * and marks. A failed request or bad JSON shows the network error dialog.
     */
    private void createPgSpinner(final Bundle savedInstanceState){
        new AsyncTask<Void, Void, String>() {

            // バックグラウンドに投げる処理
            @Override
            protected String doInBackground(Void... arg0) {
                String result = null;
                HttpManager manager = new HttpManager();
                try {
                    result = manager.doGet("https://ap.station.example/api/interface/contribution/get_program_list.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if(result == null) {
                    showServerErrorDialog();
                    return;
                }
                // These lists are final so the listener created later can read them.
                final ArrayList<String> pg_mail = new ArrayList<>();
                final ArrayList<String> pg_tel = new ArrayList<>();
                final ArrayList<String> pg_username = new ArrayList<>();
                final ArrayList<String> pg_nickname = new ArrayList<>();
                final ArrayList<String> pg_age = new ArrayList<>();
                final ArrayList<String> pg_sex = new ArrayList<>();

                // 空の項目を追加
                pg_mail.add("");
                pg_tel.add("");
                pg_username.add("");
                pg_nickname.add("");
                pg_age.add("");
                pg_sex.add("");
                try {
                    JSONArray pgJsonArray = new JSONArray(result);
                    List<MoviePgData> pgList = new ArrayList<>();

                    for (int i=0; i<pgJsonArray.length(); i++ ) {
                        JSONObject json = (JSONObject)pgJsonArray.get(i);
                        MoviePgData moviePg = new MoviePgData();
                        // getString throws for a missing key, which ends in the error dialog,
                        // while each optString flag defaults to "0", meaning not required.
                        moviePg.setId(json.getString("sys_program_id"));
                        moviePg.setName(json.getString("name"));
                        moviePg.setTv_rd(json.getString("tv_rd"));
                        moviePg.setDayofweek(json.getString("dayofweek"));
                        pg_mail.add(json.optString("mv_require_mail_flg", "0"));
                        pg_tel.add(json.optString("mv_require_tel_flg", "0"));
                        pg_username.add(json.optString("mv_require_name_flg", "0"));
                        pg_nickname.add(json.optString("mv_require_nickname_flg", "0"));
                        pg_age.add(json.optString("mv_require_age_flg", "0"));
                        pg_sex.add(json.optString("mv_require_sex_flg", "0"));
                        pgList.add(moviePg);
                    }
                    // 結果をフィールドに格納
                    moviePgList = pgList;
                } catch(JSONException e) {
                    showServerErrorDialog();
                    return;
                }

                ArrayList<String> pgDayOfWeekArray = new ArrayList<>();
                ArrayList<String> pgNameArray = new ArrayList<>();
                ArrayList<String> pgImageArray = new ArrayList<>();
                ArrayList<String> pgColorArray = new ArrayList<>();

                // Row 0 is the prompt with no day, icon or colour.
                pgDayOfWeekArray.add("");
                pgNameArray.add(getString(R.string.select_program));
                pgImageArray.add("");
                pgColorArray.add("");

                for ( int i=0; i<moviePgList.size(); i++ ) {
                    // 曜日が"null"の場合は空にする
                    String currentData = moviePgList.get(i).getDayofweek();
                    // getString gives the text "null" for a JSON null, which is blanked here.
                    if("null".equals(currentData)) {
                        currentData = "";
                    }
                    pgDayOfWeekArray.add(currentData);
                    pgNameArray.add(moviePgList.get(i).getName());
                    if( moviePgList.get(i).getTv_rd().equals(TV_DATA) ) {
                        pgImageArray.add(getString(R.string.image_program_tv));
                        pgColorArray.add(getString(R.string.color_program_tv));
                    } else if(moviePgList.get(i).getTv_rd().equals(RADIO_DATA) ) {
                        pgImageArray.add(getString(R.string.image_program_radio));
                        pgColorArray.add(getString(R.string.color_program_radio));
                    } else {
                        pgImageArray.add("");
                        pgColorArray.add(getString(R.string.color_program_other));
                    }

                    // 選択番組初期値の設定
                    if(mProgramId != null && mProgramId.equals(moviePgList.get(i).getId())){
                        mSelectProgramPosition = i;
                        mSelectProgramPosition++;
                    }
                }

                final ImageView movieMailHissuIcon = (ImageView)findViewById(R.id.movieMailHissu);
                final ImageView movieTelHissuIcon = (ImageView)findViewById(R.id.movieTelHissu);

                ProgramAdapter pgAdapter = new ProgramAdapter(getApplicationContext(), R.layout.program_spinner, pgNameArray, pgDayOfWeekArray, pgImageArray, pgColorArray);
                selectPgSpinner = (Spinner) findViewById(R.id.movieProgramSp);
                selectPgSpinner.setAdapter(pgAdapter);

                // The preselected row is set first and then replaced by a saved row when the
                // Bundle has one.
                selectPgSpinner.setSelection(mSelectProgramPosition);
                // getInt falls back to the preselection when the Bundle holds no saved program
                // position.
                if(savedInstanceState != null) {
                    selectPgSpinner.setSelection(savedInstanceState.getInt("MOVIE_PROGRAM", mSelectProgramPosition));
                }

                // Fires for the first selection too, so the required marks match the preselected
                // program before any tap.
                selectPgSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // 必須入力指定の対応
                        // -- メールアドレス --
                        String mail_flag = pg_mail.get(position);
                        if("1".equals(mail_flag)) {
                            requiredMail = true;
                            movieMailHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requiredMail = false;
                            movieMailHissuIcon.setVisibility(View.GONE);
                        }

                        // -- 電話番号 --
                        String tel_flag = pg_tel.get(position);
                        if("1".equals(tel_flag)) {
                            requiredTel = true;
                            movieTelHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requiredTel = false;
                            movieTelHissuIcon.setVisibility(View.GONE);
                        }

                        // -- フルネーム --
                        String name_flag = pg_username.get(position);
                        if("1".equals(name_flag)) {
                            requiredName = true;
                            nameHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requiredName = false;
                            nameHissuIcon.setVisibility(View.GONE);
                        }

                        // -- ニックネーム --
                        String nickname_flag = pg_nickname.get(position);
                        if("1".equals(nickname_flag)) {
                            requiredNickname = true;
                            nicknameHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requiredNickname = false;
                            nicknameHissuIcon.setVisibility(View.GONE);
                        }

                        // -- 年齢 --
                        String age_flag = pg_age.get(position);
                        if("1".equals(age_flag)) {
                            requiredAge = true;
                            ageHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requiredAge = false;
                            ageHissuIcon.setVisibility(View.GONE);
                        }

                        // -- 性別 --
                        String sex_flag = pg_sex.get(position);
                        if("1".equals(sex_flag)) {
                            requiredSex = true;
                            sexHissuIcon.setVisibility(View.VISIBLE);
                        } else {
                            requiredSex = false;
                            sexHissuIcon.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 問い合わせ画面で戻るボタンを押した場合，ダイアログを生成する
    private void createHomeAlertDialog() {
        // OK logs which layout the user left from and closes the screen; Cancel changes nothing.
        dispHomeDialog = new AlertDialog.Builder(this);
        dispHomeDialog.setTitle(R.string.alert_title_backhome);
        dispHomeDialog.setMessage(R.string.contribution_backhome_alert_msg);
        dispHomeDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // No event is logged when the end layout is showing.
                if(movieContributionLayout.getVisibility() == View.VISIBLE) {
                    mFirebaseAnalytics.logEvent("hab_movie_input_prev",new Bundle());
                } else if(movieConfirmLayout.getVisibility() == View.VISIBLE){
                    mFirebaseAnalytics.logEvent("hab_movie_confirm_prev",new Bundle());
                }
                finish();
            }
        });
        dispHomeDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // キャンセル時は何もしない
            }
        });
        // The built dialog is not kept; show() on the builder creates a fresh dialog each time.
        dispHomeDialog.create();
    }

    /**
     * Used for every load failure; its OK button closes the screen.
     */
    private void showServerErrorDialog() {
        // エラーダイアログの表示
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_message_network_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // エラー発生時ダイアログの生成
    private void createMovieAlertDialog() {
        // Built with the current movieErr, so it must be called after movieErr is set.
        movieErrDialog = new AlertDialog.Builder(this);
        movieErrDialog.setMessage(movieErr);
        movieErrDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OKボタンを押した時は何もしない
            }
        });
        movieErrDialog.create();
    }

    /**
     * Shows a titled image-loading error whose OK button only dismisses it.
     */
    private void showImageAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_error);
        builder.setMessage(R.string.alert_message_loading_image_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown after each send failure, once the caller has brought back the confirm layout; OK only
     * dismisses.
     */
    private void showSendErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_error);
        builder.setMessage(R.string.alert_message_sending_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Packs the form into the JSON that is sent first, and queues the contact details and sex in
     * the preferences, writing them only when the save box is ticked. A JSONException is only
     * logged, and whatever was already added is returned.
     */
    private JSONObject getContributionData() {
        JSONObject dataObj = new JSONObject();
        final SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = pref.edit();

        try {
            // pgId minus one finds the program, whose server id is sent.
            dataObj.put("pg_id", moviePgList.get(Integer.valueOf(pgId)-1).getId());

            KeyValuePair<String, String> selectedPref = (KeyValuePair<String, String>)selectMoviePrefSpinner.getSelectedItem();
            String prefCodeStr = selectedPref.getKey();
            dataObj.put("prefcode", prefCodeStr);

            KeyValuePair<String, String> selectedCity = (KeyValuePair<String, String>)selectMovieCitySpinner.getSelectedItem();

            // Prefectures listed in MAIN_PREF_CODE_INFO send the chosen city's code, and the
            // others send the typed city name in the same citycode field.
            if (AppModel.MAIN_PREF_CODE_INFO.containsKey(prefCodeStr)) {
                dataObj.put("citycode", selectedCity.getKey());
            } else {
                String cityText = cityEdit.getText().toString();
                dataObj.put("citycode", cityText);
            }

            dataObj.put("townname", townEdit.getText().toString());
            dataObj.put("name", nameEdit.getText().toString());
            editor.putString("FULL_NAME", nameEdit.getText().toString());
            dataObj.put("nickname", nicknameEdit.getText().toString());
            editor.putString("CONTRIBUTION_NAME", nicknameEdit.getText().toString());

            KeyValuePair<String,String> selectedSex = (KeyValuePair<String, String>) selectSexSpinner.getSelectedItem();
            dataObj.put("sex", selectedSex.getKey());
            editor.putString("SEX", selectedSex.getKey());

            KeyValuePair<String,String> selectedAge = (KeyValuePair<String,String>) selectAgeSpinner.getSelectedItem();
            dataObj.put("age", selectedAge.getKey());

            String confirmMail = mailEdit.getText().toString();
            dataObj.put("mailaddress", confirmMail);
            // An empty mail or phone leaves the stored value as it was instead of clearing it.
            if(!"".equals(confirmMail)) {
                editor.putString("MAIL_ADDRESS", confirmMail);
            }
            String confirmTel = telEdit.getText().toString();
            dataObj.put("tel", confirmTel);
            if(!"".equals(confirmTel)) {
                editor.putString("TEL_NUMBER", confirmTel);
            }
            dataObj.put("comment", commentEdit.getText().toString());
            // The year, month and day are padded to two digits but not the hour and minute, e.g.
            // hour 9 and minute 5 give "9:5:00".
            String takeDateString = String.format("%1$02d", takeDateTimeDialog.getYear())+"-"
                    +String.format("%1$02d", takeDateTimeDialog.getMonth()+1)+"-"
                    +String.format("%1$02d", takeDateTimeDialog.getDate())+" "
                    +takeDateTimeDialog.getHour()+":"+takeDateTimeDialog.getMinute()+":00";
            dataObj.put("shootdate", takeDateString);

            // 個人情報はチェックされた場合のみ保存する
            CheckBox check = (CheckBox)findViewById(R.id.movieSaveUserCheck);
            // apply writes all queued edits together, so nothing is stored when the box is
            // unticked; age and place are never queued.
            if(check.isChecked()) {
                editor.apply();
            }

            // nvl sends an empty string for any metadata that was never found.
            dataObj.put("exif1_date", nvl(movieFileTime, ""));
            dataObj.put("exif1_latitude", nvl(movieFileLatitude, ""));
            dataObj.put("exif1_longitude", nvl(movieFileLongitude, ""));
            dataObj.put("exif1_altitude", nvl(movieFileAltitude, ""));
            dataObj.put("exif1_model", nvl(movieFileModel, ""));
            // Both values come from the same preferences and are empty when absent.
            dataObj.put("rnb_id", pref.getString("rnb_id", ""));
            dataObj.put("rnb_key", pref.getString("rnb_key", ""));

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return dataObj;
    }

    /**
     * Sends the form JSON as a file field in the background. The response text is cut from its
     * first '[' and parsed as an array; a first object with responseCode "0" and a non-empty
     * recordId moves on to uploadMovie, and anything else brings back the confirm layout with the
     * send error dialog.
     */
    private void uploadContributionData(final JSONObject data) {
        new AsyncTask<String,Void,String>() {
            @Override
            protected String doInBackground(String... params) {
                String result = null;
                HttpManager manager = new HttpManager();

                try {
                    result = manager.doFileUpload("https://ap.station.example/api/interface/contribution/send_contribution.php", "CT", "contributionData.txt", params[0].getBytes());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // A null result means the request threw in doInBackground.
                if(result == null) {
                    movieConfirmLayout.setVisibility(View.VISIBLE);
                    movieEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }

                if(DEBUG) Log.d(TAG, result);
                String resultData;
                String recordId;
                // Anything before the first '[' is dropped, e.g. "ok[{...}]" parses from the
                // bracket on.
                int dataRange = result.indexOf("[");
                if(dataRange >= 0) {
                    resultData = result.substring(dataRange, result.length());
                } else {
                    movieConfirmLayout.setVisibility(View.VISIBLE);
                    movieEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }

                try {
                    JSONArray jsonArray = new JSONArray(resultData);
                    if(jsonArray.length() == 0) {
                        movieConfirmLayout.setVisibility(View.VISIBLE);
                        movieEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                    JSONObject json = (JSONObject) jsonArray.get(0);
                    // Only the first object is read, and its responseCode must be the text "0".
                    if(!JSONUtils.optString(json, "responseCode").equals("0")) {
                        movieConfirmLayout.setVisibility(View.VISIBLE);
                        movieEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }

                    // The record id names the cache copy and ties the media upload to this form.
                    recordId = JSONUtils.optString(json, "recordId");
                    if(recordId.equals("")) {
                        movieConfirmLayout.setVisibility(View.VISIBLE);
                        movieEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }

                    // onPostExecute runs on the main thread, so the cache copy in uploadMovie runs
                    // there too.
                    uploadMovie(recordId);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    // エラーダイアログの表示
                    movieConfirmLayout.setVisibility(View.VISIBLE);
                    movieEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.toString());
    }

    /**
     * Returns the text after the last dot, or the whole name when it has no dot, e.g.
     * "default.mp4" gives "mp4".
     */
    public String getExtension(String movieFileName) {
        String[] exts = movieFileName.split("\\.");
        return exts[exts.length - 1];
    }

    /**
     * Copies the selected media into the cache as the record id plus its extension and stores that
     * path for the upload. Any failure to open, copy or close returns false.
     */
    private boolean saveTempMovie(String recordId) {

        boolean isOk = true;
        // 端末保存先フォルダの定義
        String saveFolder = getCacheDir().getAbsolutePath();
        // 拡張子の取得のために先にフィールドの写真・動画名を取得
        String extension = getExtension(movieFileName);
        // E.g. record "123" with the name "default.jpg" gives 123.jpg in the cache folder.
        movieFilePathTmp = saveFolder + "/" + recordId + "." + extension;

        // Set the input file stream to convert
        InputStream input = null;
        try {
            input = getContentResolver().openInputStream(Uri.parse(movieFilePath));
        } catch (FileNotFoundException e) {
            Log.d("FileNotFoundException", e.getMessage());
            isOk = false;
        }
        // The copy stops here if the media could not be opened.
        if (input == null) return false;
        FileOutputStream outStream = null;
        // 入力ストリーム
        ReadableByteChannel ch = null;
        // 書き込みチャネル
        FileChannel out = null;
        try {
            ch  = Channels.newChannel(input);
            outStream = new FileOutputStream(movieFilePathTmp);
            out = outStream.getChannel(); // 一時ファイル用のOutputStreamからチャンネル定義

            // The buffer is flipped to write out what was just read and cleared before the next
            // read; 4096 bytes at a time keeps memory flat for any file size.
            ByteBuffer byteBuffer = ByteBuffer.allocate(4096);
            while(ch.read(byteBuffer) != -1){
                byteBuffer.flip();
                out.write(byteBuffer);
                byteBuffer.clear();
            }
        } catch (IOException e) {
            isOk = false;
        } finally {
            // Close the stream
            if(input != null) {
                // Each close is tried on its own so one failure does not skip the rest, and any
                // failure makes the result false.
                try{
                    input.close();
                } catch (IOException e) {
                    Log.d("input.close-IOE", e.getMessage());
                    isOk = false;
                }
            }
            if(ch != null) {
                try{
                    ch.close();
                } catch (IOException e) {
                    Log.d("ch.close-IOE", e.getMessage());
                    isOk = false;
                }
            }
            if(outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Log.d("outStream.close-IOE", e.getMessage());
                    isOk = false;
                }
            }
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.d("out.close-IOE", e.getMessage());
                    isOk = false;
                }
            }
        }
        return isOk;
    }

    // 写真・動画を一時保存し、EXIF・メタデータを読み取る
    private boolean saveEXIFMovie(int requestCode) {

        // Only requestCode 1 does any work, and any other value returns false. The media is copied
        // to the cache and its metadata read from the copy: EXIF for a photo, location and date
        // for a video. Values found replace the fields set when the item was chosen, and missing
        // tags keep them.
        boolean isOk = true;

        // The send button is the only caller and passes 1.
        if(requestCode == 1) {
            // 端末保存先フォルダの定義
            String saveFolder = getCacheDir().getAbsolutePath();
            // 拡張子の取得のために先にフィールドの写真・動画名を取得
            String extension = getExtension(movieFileName);
            // The copy is named by the extension alone, e.g. the cache folder plus "/jpg", so each
            // send replaces the previous copy of that type.
            String saveFilePath = saveFolder + "/" + extension;

            // Set the input file stream to convert
            InputStream input = null;
            try {
                input = getContentResolver().openInputStream(Uri.parse(movieFilePath));
            } catch (FileNotFoundException e) {
                Log.d("FileNotFoundException", e.getMessage());
                isOk = false;
            }
            // If the media cannot be opened, false makes the send button show the error without
            // sending.
            if (input == null) return false;
            FileOutputStream outStream = null;
            // 書き込みチャネル
            FileChannel out = null;
            // チャネルの取得から初期作成
            ReadableByteChannel ch = null;
            try {
                ch = Channels.newChannel(input);
                outStream = new FileOutputStream(saveFilePath);
                out = outStream.getChannel(); // 一時ファイル用のOutputStreamからチャンネル定義

                ByteBuffer byteBuffer = ByteBuffer.allocate(4096);
                while (ch.read(byteBuffer) != -1) {
                    byteBuffer.flip();
                    out.write(byteBuffer);
                    byteBuffer.clear();
                }
            } catch (IOException e) {
                isOk = false;
            } finally {
                // Close the stream
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.d("input.close-IOE", e.getMessage());
                        isOk = false;
                    }
                }
                if (ch != null) {
                    try {
                        ch.close();
                    } catch (IOException e) {
                        Log.d("ch.close-IOE", e.getMessage());
                        isOk = false;
                    }
                }
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        Log.d("outStream.close-IOE", e.getMessage());
                        isOk = false;
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.d("out.close-IOE", e.getMessage());
                        isOk = false;
                    }
                }
            }

            // ファイルパス
            Uri movieUri = Uri.fromFile(new File(saveFilePath));
            // 写真版対応
            if (isPhoto) {
                // The metadata is read from the cache copy, not from the original URI, and this
                // happens even when the copy failed after the media opened. In that case the read
                // fails and the fields keep their earlier values.
                try {
                    // The copy is opened through a file URI, so the resolver reads it straight
                    // from the cache folder.
                    InputStream is = getContentResolver().openInputStream(movieUri);
                    if (is != null) {
                        ExifInterface exifInfo;

                        // APIレベル24以降のみ使える処理のコード
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // From API 24 ExifInterface can read from the stream; below that the
                            // cache copy is read by its path.
                            exifInfo = new ExifInterface(is);
                        } else {
                            exifInfo = new ExifInterface(movieUri.getPath());
                        }

                        // 写真版対応 - 端末のモデル
                        String value = exifInfo.getAttribute(ExifInterface.TAG_MODEL);
                        // A model tag in the file replaces the device model recorded at capture.
                        if (null != value) {
                            movieFileModel = value;
                        }
                        // 写真の日付
                        value = exifInfo.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                        if (null != value) {
                            // The digitized time is parsed as yyyy:MM:dd HH:mm:ss and written with
                            // dashes, the same form the capture time uses.
                            Date orgDate = DateUtils.stringToDate(value, "yyyy:MM:dd HH:mm:ss");
                            movieFileTime = DateUtils.dateToString(orgDate, "yyyy-MM-dd HH:mm:ss");
                        }
                        // 位置情報
                        String gpsLatRef = exifInfo.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                        String gpsLonRef = exifInfo.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                        String gpsLat = exifInfo.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                        String gpsLon = exifInfo.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                        String gpsAlt = exifInfo.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
                        // Reference and value must both exist, e.g. ref "S" turns the latitude
                        // negative.
                        if (gpsLatRef != null && gpsLat != null) {
                            movieFileLatitude = ExifLatitudeToDegrees(gpsLatRef, gpsLat);
                        }
                        // The longitude works the same way, with ref "W" turning it negative.
                        if (gpsLonRef != null && gpsLon != null) {
                            movieFileLongitude = ExifLongitudeToDegrees(gpsLonRef, gpsLon);
                        }
                        if (gpsAlt != null) {
                            // Altitude needs no reference, so its value alone is converted.
                            movieFileAltitude = ExifAltitudeToDegrees(gpsAlt);
                        }
                        // ストリームのクローズ
                        is.close();
                    }
                } catch (IOException e) {
                    e.getStackTrace();
                    Log.e("ExifActivity", e.getMessage());
                }
            } else {
                // メタデータの取得
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                try {
                    metaRetriever.setDataSource(getApplicationContext(), movieUri);
                    // Some video files carry no location, and null or empty then leaves the fields
                    // from capture.
                    String location = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                    if (location != null && !location.equals("")) {
                        // The location is split at '+' and '/' and just before '-', so a minus
                        // stays on its number. A leading sign leaves an empty first element, so the
                        // two numbers are at indexes 1 and 2. For example, "+12.5000-045.2500/"
                        // gives "12.5000" and "-045.2500".
                        String[] locArray = location.replace("-", "+-").split("[+/]");
                        movieFileLatitude = locArray[1];
                        movieFileLongitude = locArray[2];
                    }
                    // The date is parsed as UTC and written in the device's time zone, e.g. a time
                    // of 120000.000Z is written as 21:00:00 in a zone nine hours ahead.
                    String takeDate = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                    if (takeDate != null && !takeDate.equals("")) {
                        SimpleDateFormat inputDate = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
                        SimpleDateFormat outputDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        // The output format keeps the default time zone, which is what converts
                        // the UTC time to local time.
                        inputDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            Date date = inputDate.parse(takeDate);
                            if (date != null) {
                                movieFileTime = outputDate.format(date);
                            } else {
                                movieFileTime = null;
                            }
                        } catch (ParseException ex) {
                            // A date in another form leaves the previous movieFileTime.
                            ex.printStackTrace();
                        }
                    }
                } catch (RuntimeException e) {
                    // A file the retriever cannot read keeps the earlier metadata values.
                    e.printStackTrace();
                } finally {
                    try {
                        metaRetriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The result reflects the copy; metadata failures do not change it.
            return isOk;
        }

        // Any requestCode other than 1 lands here.
        return false;
    }

    // EXIFの度分秒(有理数)を度に変換
    private String ExifHourMinSecToDegrees(String tudeString) {
        // Turns EXIF degrees, minutes and seconds, each a rational such as "10/1", into decimal
        // degrees as d + m/60 + s/3600, e.g. "10/1,30/1,36/1" gives 10.51.
        if (StringUtils.isEmptyTrm(tudeString)) {
            return "";
        }
        String[] split = tudeString.split(",", 0);
        String[] hourNum = split[0].split("/", 0);
        String[] minNum = split[1].split("/", 0);
        String[] secNum = split[2].split("/", 0);
        return String.valueOf(1.0D * Integer.parseInt(hourNum[0]) / Integer.parseInt(hourNum[1])
                + 1.0D * Integer.parseInt(minNum[0]) / Integer.parseInt(minNum[1]) / (double) 60
                + 1.0D * Integer.parseInt(secNum[0]) / Integer.parseInt(secNum[1]) / (double) 3600);
    }

    // EXIFの高度(有理数)を数値に変換
    private String ExifAltitudeToDegrees(String alt) {
        // Divides the rational, e.g. "1505/10" gives 150.5.
        if (StringUtils.isEmptyTrm(alt)) {
            return "";
        }
        String[] split = alt.split("/", 0);
        return String.valueOf(Double.parseDouble(split[0]) / Double.parseDouble(split[1]));
    }

    // EXIFの緯度を度に変換(南緯は負)
    private String ExifLatitudeToDegrees(String latRef, String lat) {
        // Negates the degrees for "S", e.g. "S" with "10/1,30/1,0/1" gives -10.5; any other ref
        // keeps them positive.
        if(StringUtils.isEmptyTrm(latRef) || StringUtils.isEmptyTrm(lat)) {
            return "";
        }

        return latRef.equals("S")
                ? String.valueOf(-Double.parseDouble(ExifHourMinSecToDegrees(lat)))
                : ExifHourMinSecToDegrees(lat);
    }

    // EXIFの経度を度に変換(西経は負)
    private String ExifLongitudeToDegrees(String longRef, String lon) {
        // Negates the degrees for "W"; any other ref keeps them positive.
        if(StringUtils.isEmptyTrm(longRef) || StringUtils.isEmptyTrm(lon)) {
            return "";
        }

        return longRef.equals("W")
                ? String.valueOf(-Double.parseDouble(ExifHourMinSecToDegrees(lon)))
                : ExifHourMinSecToDegrees(lon);
    }

    /**
     * Copies the media into the cache under the record id, then uploads that copy in the
     * background as a movie or picture field according to isMovie. A response array whose first
     * object has responseCode "0" logs the end event and switches the end screen from sending to
     * complete; anything else returns to confirm with an error.
     */
    private void uploadMovie(String recordId) {
        if(!saveTempMovie(recordId)) {
            movieConfirmLayout.setVisibility(View.VISIBLE);
            movieEndLayout.setVisibility(View.GONE);
            showSendErrorDialog();
            return;
        }

        new AsyncTask<String, Void, String>() {

            // バックグラウンドに投げる処理
            @Override
            protected String doInBackground(String... params) {
                String result = null;
                HttpManager manager = new HttpManager();

                // 一時保存したファイルのパス
                String tmpImgPath = params[0];

                // isMovie is read on the background thread, after the last media handler set it.
                try {
                    result = manager.doFileUpload("https://ap.station.example/api/interface/contribution/upload_contribution_mov.php",
                            isMovie ? "movie" : "picture", tmpImgPath);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if(result == null) {
                    movieConfirmLayout.setVisibility(View.VISIBLE);
                    movieEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }

                JSONObject json;
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() == 0) {
                        movieConfirmLayout.setVisibility(View.VISIBLE);
                        movieEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                    json = (JSONObject) jsonArray.get(0);
                    // A non-zero code is logged only in debug mode before the error is shown.
                    if (!JSONUtils.optString(json, "responseCode").equals("0")) {
                        if (DEBUG)
                            Log.v("RESPONSE", JSONUtils.optString(json, "responseCode"));
                        movieConfirmLayout.setVisibility(View.VISIBLE);
                        movieEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }

                    // The end layout stays up, and its button closes the screen.
                    mFirebaseAnalytics.logEvent("hab_movie_end", new Bundle());
                    sendingLayout.setVisibility(View.GONE);
                    completeLayout.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    // エラーダイアログの表示
                    movieConfirmLayout.setVisibility(View.VISIBLE);
                    movieEndLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieFilePathTmp);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Rebuilds the thumbnail whenever a selection exists, which also covers recreation where
     * movieFilePath came back from the Bundle; API 29 and later uses reCreateThumb2.
     */
    @Override
    public void onResume() {
        super.onResume();
        // サムネイルの出力
        // Android 10(API29)以降のメディア読み出し対応のため
        if(Build.VERSION.SDK_INT < 29) {
            if(movieFilePath != null){
                reCreateThumb(isPhoto);
            }
        }else {
            if(movieFilePath != null) {
                reCreateThumb2(isPhoto);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The location updates started for a taken item end with the screen.
        stopLocationUpdates();
        super.onDestroy();
    }

    /**
     * Removes the current callback; it has no effect until a taken item has created a client.
     */
    private void stopLocationUpdates() {
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Consumes MENU on key-down, every key-down while the end layout shows, and BACK by showing
     * the leave dialog. All other events go to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent (KeyEvent event) {
        // Without a network onCreate returned before the layouts were taken, so keys work as usual.
        if (movieEndLayout == null) return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // メニューボタンのキーコードの判定
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                // The menu key does nothing on this screen.
                return true;
            } else if(movieEndLayout.getVisibility() == View.VISIBLE) {
                // 送信中・送信完了画面表示中
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // 戻るボタンのキーコードの判定
                dispHomeDialog.show();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // startActivityForResult後の処理
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent content) {
        // Handles picker and camera results on the API levels that use startActivityForResult. It
        // first tries to load mImageUri as a bitmap, to tell a photo written to mImageUri from a
        // result that carries its own URI in the Intent. It then resolves the URI, reads its DATA
        // path as movieFileName, builds a thumbnail and resets the metadata fields.
        super.onActivityResult(requestCode, resultCode, content);

        // 動画取得・動画撮影・写真選択・写真撮影のリクエストコード
        if (    requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE
                || requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE
                || requestCode == REQUEST_PICK_FILENAME_SELECT_PHOTO
                || requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO) {
            if(resultCode != RESULT_OK) {
                return;
            }

            Bitmap bitmap = null;
            try {
                // For a captured photo mImageUri already holds the output. For a pick it may hold
                // an earlier selection or nothing.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);
            } catch(IOException e) {
                return;
            } catch(Exception e) {
                // A failure other than IOException is ignored as long as the result Intent is
                // present.
                if(content == null) return;
            }

            //Check the image is available
            if(content == null && bitmap != null && bitmap.getByteCount() == 0) return;

            // DATA holds a file path, which becomes movieFileName, so getExtension later reads the
            // extension from that path.
            String[] filePathColumn = {MediaStore.Images.ImageColumns.DATA};
            Cursor cursor;

            Log.d("filePathColumn-length", String.valueOf(filePathColumn.length));

            // The Intent's URI takes priority and is kept in mImageUri; without one, the inserted
            // mImageUri is queried.
            if((content != null) || (content == null && bitmap.getByteCount() != 0)) {
                Uri uri;
                if (content != null) {
                    uri = content.getData();
                    if(uri == null) uri = mImageUri;
                    else mImageUri = uri;// 取得したUriを保持する
                } else {
                    uri = mImageUri;
                }
                cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            } else {
                // 写真を撮影した場合
                cursor = getContentResolver().query(mImageUri, filePathColumn, null, null, null);
            }
            // Only the first row is read.
            cursor.moveToFirst();

            // dataカラムのインデックス
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

            // uri
            movieFilePath = mImageUri.toString();
            // data(filePathColumn[0])の格納
            movieFileName = cursor.getString(columnIndex);

            // movieFilePath always comes from mImageUri, which the lines above have set to the
            // chosen URI.
            cursor.close();

            // A video gets a thumbnail from the resolver on API 29 and later, and from its file
            // path below 29.
            if (requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE || requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE) {
                // 選んだ動画に関するBitmapの取得
                // Get the still image from a video file
                if(Build.VERSION.SDK_INT >= 29) {
                    try {
                        // Both sides use the screen width, e.g. 1020 by 1020 on a 1080-pixel-wide
                        // screen.
                        Size resolution = new Size(windowWidth-60, windowWidth-60);
                        bitmap = getApplicationContext().getContentResolver()
                                        .loadThumbnail(Uri.parse(movieFilePath), resolution, null);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                        bitmap = null;
                    }
                } else {
                    // Below API 29 movieFileName holds the DATA path read above, which
                    // createVideoThumbnail takes as a file path.
                    bitmap = ThumbnailUtils.createVideoThumbnail(movieFileName, MediaStore.Images.Thumbnails.MINI_KIND);
                }
                isMovie = true; // movie
            }  else {
                // リサイズのための変数
                float ratioX;
                float ratioY;
                try {
                    InputStream is = getContentResolver().openInputStream(Uri.parse(movieFilePath));
                    // オプションの初期化
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // 画像サイズの取得
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, options);
                    // 各サイズ（スクリーンのピクセル）に合わせて比率の取得
                    ratioX = (float) options.outWidth / (windowWidth - 60);
                    ratioY = (float) options.outHeight / (windowHeight - 60);
                    // Downsampling follows the same rule as in selectPhoto: only when both ratios
                    // exceed 2.
                    if (ratioX > 2.0f && ratioY > 2.0f) {
                        options = new BitmapFactory.Options();
                        // 画像リサイズ（小さい方の比率を利用）
                        if (ratioX > ratioY) {
                            ratioX = ratioY;
                        }
                        int ratio = (int) Math.floor(1.0 * ratioX);
                        // inSampleSize ends at the largest power of two not above the floored
                        // smaller ratio.
                        for (int i = 2; i <= ratio; i *= 2) {
                            options.inSampleSize = i;
                        }
                        // ストリームのクローズ
                        is.close();
                        // リサイズ分をストリームに変換
                        is = getContentResolver().openInputStream(Uri.parse(movieFilePath));
                        // リサイズの画像の取得
                        bitmap = BitmapFactory.decodeStream(is, null, options);
                    } else {
                        // ストリームのクローズ
                        is.close();
                        // リサイズ分をストリームに変換
                        is = getContentResolver().openInputStream(Uri.parse(movieFilePath));
                        // リサイズの画像の取得
                        bitmap = BitmapFactory.decodeStream(is);
                    }
                    // ストリームのクローズ
                    is.close();
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                    bitmap = null;
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    bitmap = null;
                }

                isMovie = false; // picture
            }

            // リサイズ後の画像の格納
            movieImg.setImageBitmap(bitmap);
            // Layoutを見える化
            movieThumbLayout.setVisibility(View.VISIBLE);
            // 写真版対応 画像未選択時メッセージ利用
            View noteView = findViewById(R.id.photoMovieNoteText);
            noteView.setVisibility(View.GONE);

            // The location updates started for the previous item are no longer needed.
            stopLocationUpdates();
            // EXIF内容のリセット
            movieFileTime = null;
            movieFileModel = null;
            movieFileLatitude = null;
            movieFileLongitude = null;
            movieFileAltitude = null;

            // 撮影時のみ端末情報と位置情報を取得
            if (requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE || requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO){
                movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");// EXIF情報のセット
                movieFileModel = Build.MODEL;   // EXIF情報のセット
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationRequest) {
                        Location location = locationRequest.getLastLocation();
                        if (location != null) {
                            // 位置情報を取得
                            movieFileLatitude = String.valueOf(location.getLatitude()); // EXIF情報の取得と格納(緯度)
                            movieFileLongitude = String.valueOf(location.getLongitude());   // EXIF情報の取得と格納(経度)
                            movieFileAltitude = String.valueOf(location.getAltitude()); // EXIF情報の取得と格納(高度)
                        }
                    }
                };
                // 位置情報のリクエスト
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                // 許可の確認
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
                    );
                    return;
                }
                // 位置情報の更新
                // 権限があれば以下を実行
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        }
    }

    // サムネイルの再生成
    private void reCreateThumb(boolean isPhoto) {

        // Rebuilds the thumbnail from movieFilePath below API 29. The isPhoto argument, which is
        // the screen's mode, picks image decoding or a video thumbnail and also resets isMovie to
        // match. Decode failures are logged and leave an empty image.
        Bitmap bitmap = null;
        if (isPhoto) {
            isMovie = false;

            try {
                // リサイズのための変数
                float ratioX;
                float ratioY;

                InputStream is = getContentResolver().openInputStream(Uri.parse(movieFilePath));
                // オプションの初期化
                BitmapFactory.Options options = new BitmapFactory.Options();
                // 画像サイズの取得
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                // 各サイズ（スクリーンのピクセル）に合わせて比率を取得
                ratioX = (float) options.outWidth / (windowWidth - 60);
                ratioY = (float) options.outHeight / (windowHeight - 60);
                // The same twice-the-target rule and power-of-two sampling as when the photo was
                // first chosen.
                if (ratioX > 2.0f && ratioY > 2.0f) {
                    options = new BitmapFactory.Options();
                    // 画像リサイズ（小さい方の比率を利用）
                    if(ratioX > ratioY) {
                        ratioX = ratioY;
                    }
                    int ratio = (int) Math.floor(1.0 * ratioX);
                    for (int i = 2; i <= ratio; i *= 2) {
                        options.inSampleSize = i;
                    }
                    // ストリームのクローズ
                    is.close();
                    // リサイズ分をストリームに変換
                    is = getContentResolver().openInputStream(Uri.parse(movieFilePath));
                    // リサイズの画像の取得
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                } else {
                    // ストリームのクローズ
                    is.close();
                    // リサイズ分をストリームに変換
                    is = getContentResolver().openInputStream(Uri.parse(movieFilePath));
                    // リサイズの画像の取得
                    bitmap = BitmapFactory.decodeStream(is);
                }
                // ストリームのクローズ
                is.close();
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            isMovie = true;
            // 選んだ動画に関するBitmapの取得
            // Get the still image from a video file
            if(Build.VERSION.SDK_INT >= 29) {
                try {
                    // Both sides use the screen width, as in onActivityResult.
                    Size resolution = new Size(windowWidth-60, windowWidth-60);
                    bitmap = getApplicationContext().getContentResolver()
                            .loadThumbnail(Uri.parse(movieFilePath), resolution, null);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } else {
                // Below API 29 movieFileName is expected to hold a file path for
                // createVideoThumbnail.
                bitmap = ThumbnailUtils.createVideoThumbnail(movieFileName, MediaStore.Images.Thumbnails.MINI_KIND);
            }
        }
        // The thumbnail and layout are updated even when decoding failed, so the view shows an
        // empty image rather than an old one.
        movieImg.setImageBitmap(bitmap);
        movieThumbLayout.setVisibility(View.VISIBLE);
        View noteView = findViewById(R.id.photoMovieNoteText);
        noteView.setVisibility(View.GONE);
    }

    // サムネイルの再生成(API29以降)
    private void reCreateThumb2(boolean isPhoto) {
        // Rebuilds the thumbnail on API 29 and later. A photo is decoded from the content URI and
        // the view updated inside the try, so a failure leaves the view unchanged until the common
        // lines at the end, which then set a null bitmap. A video takes the frame near one second
        // and scales it as selectVideo does.
        Bitmap bitmap = null;
        if (isPhoto) {
            isMovie = false;

            Uri uri = Uri.parse(movieFilePath);
            try {
                // リサイズのための変数
                float ratioX;
                float ratioY;

                InputStream is = getContentResolver().openInputStream(uri);
                // オプションの初期化
                BitmapFactory.Options options = new BitmapFactory.Options();
                // 画像サイズの取得
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                // 各サイズ（スクリーンのピクセル）に合わせて比率を取得
                ratioX = (float) options.outWidth / (windowWidth - 60);
                ratioY = (float) options.outHeight / (windowHeight - 60);
                // Downsampling happens only when both ratios exceed 2, as in selectPhoto.
                if (ratioX > 2.0f && ratioY > 2.0f) {
                    options = new BitmapFactory.Options();
                    // 画像リサイズ（小さい方の比率を利用）
                    if (ratioX > ratioY) {
                        ratioX = ratioY;
                    }
                    int ratio = (int) Math.floor(1.0 * ratioX);
                    for (int i = 2; i <= ratio; i *= 2) {
                        options.inSampleSize = i;
                    }
                    // ストリームのクローズ
                    is.close();
                    // リサイズ分をストリームに変換
                    is = getContentResolver().openInputStream(uri);
                    // リサイズの画像の取得
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                } else {
                    // ストリームのクローズ
                    is.close();
                    // リサイズ分をストリームに変換
                    is = getContentResolver().openInputStream(uri);
                    // リサイズの画像の取得
                    bitmap = BitmapFactory.decodeStream(is);
                }
                // ストリームのクローズ
                is.close();
                // 写真版対応 画像未選択時メッセージ利用
                View noteView = findViewById(R.id.photoMovieNoteText);
                noteView.setVisibility(View.GONE);
                // リサイズ後の画像の格納
                movieImg.setImageBitmap(bitmap);
                // Layoutを見える化
                movieThumbLayout.setVisibility(View.VISIBLE);
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            // 写真版対応 動画用サムネイル再生成
            isMovie = true;

            // Android 10(API29)以降のメディア読み出し対応のため
            if(Build.VERSION.SDK_INT >= 29) {
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                // リサイズの変数
                int newWidth = windowWidth-60;
                int newHeight = windowHeight-60;
                try {
                    // The content URI is read through the application context, and the frame is
                    // fitted into the screen less its margin.
                    metaRetriever.setDataSource(getApplicationContext(), Uri.parse(movieFilePath));
                    bitmap = metaRetriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // オリジナルの幅と高さ
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    float widthRatio = (float) width / (float) height;
                    // リサイズの計算
                    if (width > height) {
                        newHeight = Math.round((float) newWidth / widthRatio);
                    } else {
                        newWidth = Math.round((float) newHeight * widthRatio);
                    }
                    // リサイズ
                    Matrix matrix = new Matrix();
                    float scaleWidth = ((float) newWidth / width);
                    float scaleHeight = ((float) newHeight / height);
                    matrix.postScale(scaleWidth, scaleHeight);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // リサイズのための処理終了
                        metaRetriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                bitmap = ThumbnailUtils.createVideoThumbnail(movieFileName, MediaStore.Images.Thumbnails.MINI_KIND);
            }
        }
        movieImg.setImageBitmap(bitmap);
        movieThumbLayout.setVisibility(View.VISIBLE);
        View noteView = findViewById(R.id.photoMovieNoteText);
        noteView.setVisibility(View.GONE);
    }

    /**
     * Returns defaultValue only for null, and an empty string passes through, e.g. nvl(null, "")
     * is "" and nvl("x", "") is "x".
     */
    public static String nvl(String str, String defaultValue) {
        if (str == null) {
            return defaultValue;
        } else {
            return str;
        }
    }
}
