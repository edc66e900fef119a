/*
 * Defines the string keys under which the app keeps settings, form input and cached state in one
 * private SharedPreferences file, and opens that file through getPref. Callers pass a context to
 * getPref and then read or write with these constants, as SpAppMessagingService does for the push
 * token, push settings and notification counter. Each constant's string is the key stored on disk,
 * so renaming a constant is harmless, but changing its value strands data saved under the old key.
 * The JSON_KEY_ group names fields of the token upload body rather than preference entries.
 */
package jp.co.dranorix.habapp.main;

import android.content.Context;
import android.content.SharedPreferences;

public class SpAppPref {

    // 共有データKEY
    public static final String SP_KEY_TAP_OSHIRASE_DATE = "TapOshiraseDate";   // おしらせタップ日時
    static final String SP_KEY_THUMB_JSON = "ThumbJSON";
    public static final String SP_KEY_GET_TELOP_DATE = "GetTelopDate";       // テロップ最終取得日
    public static final String SP_KEY_GET_ICHIOSHI_DATE = "GetIchioshiDate";    // 一口知識　最終取得日
    public static final String SP_KEY_GET_WEATHER_DATE = "GetWeatherDate";     // 天気最終取得日
    public static final String SP_KEY_GET_NEWS_DATE = "GetNewsDate";        // ニュース最終取得日
    public static final String SP_KEY_GET_YOUTUBE_DATE = "GetYouTubeDate";    // YouTube最終取得日

    // 設定関連
    public static final String SP_KEY_USER_ID = "rnb_id";
    public static final String SP_KEY_USER_KEY = "rnb_key";
    public static final String SP_KEY_VERSION3_SETTING = "VERSION3_SETTING";// バージョン3の設定がされているかどうか
    public static final String SP_KEY_FIRST_SETTING = "FIRST_SETTING";// 初回設定が済んでいるかどうか
    public static final String SP_KEY_ROOM = "ROOM";// 部屋番号
    public static final String SP_KEY_FULL_NAME = "FULL_NAME";// フルネーム
    public static final String SP_KEY_SEX = "SEX";
    public static final String SP_KEY_PREF_CODE = "PREF_CODE";
    public static final String SP_KEY_PREF_NAME = "PREF_NAME";
    public static final String SP_KEY_CITY_CODE = "CITY_CODE";// 市区町村コード
    public static final String SP_KEY_CITY_NAME = "CITY_NAME";// 市区町村名
    public static final String SP_KEY_TOWN = "TOWN";
    public static final String SP_KEY_ZIP_CODE = "ZIP_CODE";// 郵便番号
    public static final String SP_KEY_BIRTHDATE = "BIRTHDATE";
    public static final String SP_KEY_WEATHER_PREF = "WEATHER_PREF";    // 天気の表示県
    public static final String SP_KEY_WEATHER = "WEATHER";// 天気情報
    /**
     * Read as the citycode of the token upload, falling back to AppModel.WEATHER_POINT_DEFAULT,
     * and committed back after a successful upload.
     */
    public static final String SP_KEY_WARNING = "WARNING";          // 市区町村コード(警報用)
    public static final String SP_KEY_TEL = "TEL_NUMBER";           // 電話番号
    /**
     * Package-private, like several keys here, so only classes in jp.co.dranorix.habapp.main can
     * use it.
     */
    static final String SP_KEY_OS_VERSION = "OS_VERSION";

    // PUSH
    public static final String SP_KEY_PUSH_TOKEN = "PUSH_TOKEN";
    /**
     * Stored as a string, not a boolean; the messaging service treats a missing value as "1".
     */
    public static final String SP_KEY_PUSH_STATUS = "PUSH_STATUS";// プッシュ通知
    /**
     * These strings may be absent: the messaging service reads them with a null default, and
     * writing null removes the key.
     */
    public static final String SP_KEY_PUSH_START_TIME = "PUSH_START_TIME";// プッシュ通知受信開始時刻
    public static final String SP_KEY_PUSH_END_TIME = "PUSH_END_TIME";// プッシュ通知受信終了時刻
    public static final String SP_KEY_LAST_EMERGENCY_EVENT_ID = "LAST_EMERGENCY_EVENT_ID";
    /**
     * Int counter for notification IDs. The messaging service keeps it in the range 2 to 99 and
     * also uses it as the PendingIntent request code.
     */
    public static final String SP_KEY_LAST_NOTIFICATION_ID = "LAST_NOTIFICATION_ID";
    public static final String SP_KEY_NEXT_EMERGENCY_EVENT_DATE = "NEXT_EMERGENCY_EVENT_DATE";
    public static final String SP_KEY_CONSTELLATION_CODE = "CONSTELLATION_CODE";
    public static final String SP_KEY_CONTRIBUTION_NAME = "CONTRIBUTION_NAME";
    public static final String SP_KEY_MAIL_ADDRESS = "MAIL_ADDRESS";

    // アプリのバージョン更新表示
    static final String SP_KEY_APP_VERSION = "APP_VERSION";
    public static final String SP_KEY_OPENED_APP_VERSION = "OPENED_APP_VERSION";

    // PUSH通知設定
    static final String SP_KEY_PUSH_TEIJI = "PUSH_TEIJI";
    static final String SP_KEY_TEIJI_SUN = "TEIJI_SUN";
    static final String SP_KEY_TEIJI_MON = "TEIJI_MON";
    static final String SP_KEY_TEIJI_TUE = "TEIJI_TUE";
    static final String SP_KEY_TEIJI_WED = "TEIJI_WED";
    static final String SP_KEY_TEIJI_THU = "TEIJI_THU";
    static final String SP_KEY_TEIJI_FRI = "TEIJI_FRI";
    static final String SP_KEY_TEIJI_SAT = "TEIJI_SAT";
    /**
     * An int, not a boolean, read with a default of 0.
     */
    static final String SP_KEY_TEIJI_TIME = "TEIJI_TIME";
    static final String SP_KEY_PUSH_TORISHIMARI = "PUSH_TORISHIMARI";
    static final String SP_KEY_PUSH_NEWS = "PUSH_NEWS";
    static final String SP_KEY_PUSH_PROGRAM = "PUSH_PROGRAM";
    static final String SP_KEY_PUSH_NOTICE = "PUSH_NOTICE";
    /**
     * These values equal the field names onNewToken writes into the upload JSON. That method uses
     * string literals rather than these constants, so renaming a field on one side does not change
     * the other.
     */
    static final String JSON_KEY_PUSH_TEIJI = "asaichi_push";
    static final String JSON_KEY_TEIJI_SUN = "asaichi_sun";
    static final String JSON_KEY_TEIJI_MON = "asaichi_mon";
    static final String JSON_KEY_TEIJI_TUE = "asaichi_tue";
    static final String JSON_KEY_TEIJI_WED = "asaichi_wed";
    static final String JSON_KEY_TEIJI_THU = "asaichi_thu";
    static final String JSON_KEY_TEIJI_FRI = "asaichi_fri";
    static final String JSON_KEY_TEIJI_SAT = "asaichi_sat";
    static final String JSON_KEY_TEIJI_TIME = "asaichi_time";
    static final String JSON_KEY_PUSH_TORISHIMARI = "torishimari_push";
    static final String JSON_KEY_PUSH_NEWS = "news_push";
    static final String JSON_KEY_PUSH_PROGRAM = "program_push";
    static final String JSON_KEY_PUSH_NOTICE = "notice_push";

    // スポーツ関連
    public static final String SP_SPORTS_DAILY_STEP_SEND_DATE = "sp.sports.step.send";
    public static final String SP_STEPSENSOR_AVAILABLE = "sp.stepsensor.available";
    public static final String SP_STEPSENSOR_USER_AVAILABLE = "sp.stepsensor.user.available";

    // 送信履歴関連
    final static String SP_KEY_SAVE_MESSAGE = "saveMessage";
    final static String SP_KEY_SENT_PROGRAM1 = "sentProgram1";
    final static String SP_KEY_SENT_PROGRAM2 = "sentProgram2";
    final static String SP_KEY_SENT_PROGRAM3 = "sentProgram3";
    final static String SP_KEY_SENT_MESSAGE1 = "sentMessage1";
    final static String SP_KEY_SENT_MESSAGE2 = "sentMessage2";
    final static String SP_KEY_SENT_MESSAGE3 = "sentMessage3";
    final static String SP_KEY_SENT_DATE1 = "sentDate1";
    final static String SP_KEY_SENT_DATE2 = "sentDate2";
    final static String SP_KEY_SENT_DATE3 = "sentDate3";


    // メッセージ投稿関連
    final static String MESSAGE_PROGRAM = "MSG_PROGRAM";
    final static String MESSAGE_MESSAGE_TEXT = "MSG_MESSAGE_TEXT";
    final static String MESSAGE_MAIL = "MSG_MAIL";
    final static String MESSAGE_TEL = "MSG_TEL";
    final static String MESSAGE_AGE = "MSG_AGE";
    final static String MESSAGE_SEX = "MSG_SEX";
    final static String MESSAGE_NICKNAME = "MSG_NICKNAME";
    final static String MESSAGE_NAME = "MSG_NAME";
    final static String MESSAGE_PREF = "MSG_PREF";
    final static String MESSAGE_CITY_CODE = "MSG_CITY_CODE";        //「市区町村」コード
    final static String MESSAGE_CITY_TEXT = "MSG_CITY_TEXT";
    final static String MESSAGE_TOWN_TEXT = "MSG_TOWN_TEXT";
    final static String MESSAGE_FILE1 = "MSG_FILE1";
    final static String MESSAGE_FILE2 = "MSG_FILE2";
    final static String MESSAGE_FILE3 = "MSG_FILE3";
    final static String MESSAGE_FILE_NAME1 = "MSG_FILE_NAME1";
    final static String MESSAGE_FILE_NAME2 = "MSG_FILE_NAME2";
    final static String MESSAGE_FILE_NAME3 = "MSG_FILE_NAME3";
    final static String MESSAGE_SELECT_BTN_NO = "MSG_SELECT_BTN_NO";
    final static String MESSAGE_FILE_LAYOUT_DISP2 = "MSG_FILE_LAYOUT_DISP2";
    final static String MESSAGE_FILE_LAYOUT_DISP3 = "MSG_FILE_LAYOUT_DISP3";
    final static String MESSAGE_IS_MOVIE = "MSG_FILE_IS_MOVIE";

    // 自由表示メッセージ設定関連
    public static final String SUBSCRIPTION_INPUT_SUBSCRIPTION = "SUBSCRIPTION_INPUT_SUBSCRIPTION";// 入力した文字列
    public static final String SUBSCRIPTION_SURVEY_ANSWER1 = "SUBSCRIPTION_SURVEY_ANSWER1";// アンケート回答1
    public static final String SUBSCRIPTION_SURVEY_ANSWER2 = "SUBSCRIPTION_SURVEY_ANSWER2";// アンケート回答2
    public static final String SUBSCRIPTION_SURVEY_ANSWER3 = "SUBSCRIPTION_SURVEY_ANSWER3";// アンケート回答3
    public static final String SUBSCRIPTION_SURVEY_ANSWER4 = "SUBSCRIPTION_SURVEY_ANSWER4";// アンケート回答4
    public static final String SUBSCRIPTION_SURVEY_ANSWER5 = "SUBSCRIPTION_SURVEY_ANSWER5";// アンケート回答5
    public static final String SUBSCRIPTION_SURVEY_ANSWER6 = "SUBSCRIPTION_SURVEY_ANSWER6";// アンケート回答6
    public static final String SUBSCRIPTION_SURVEY_ANSWER7 = "SUBSCRIPTION_SURVEY_ANSWER7";// アンケート回答7
    public static final String SUBSCRIPTION_SURVEY_ANSWER8 = "SUBSCRIPTION_SURVEY_ANSWER8";// アンケート回答8
    public static final String SUBSCRIPTION_SURVEY_ANSWER9 = "SUBSCRIPTION_SURVEY_ANSWER9";// アンケート回答9
    public static final String SUBSCRIPTION_SURVEY_ANSWER10 = "SUBSCRIPTION_SURVEY_ANSWER10";// アンケート回答10
    public static final String SUBSCRIPTION_PREF_CODE = "SUBSCRIPTION_PREF_CODE";// 都道府県コード
    public static final String SUBSCRIPTION_CITY_CODE = "SUBSCRIPTION_CITY_CODE";// 市区町村コード
    public static final String SUBSCRIPTION_CITY_TEXT = "SUBSCRIPTION_CITY_TEXT";// 市区町村名
    public static final String SUBSCRIPTION_TOWN_TEXT = "SUBSCRIPTION_TOWN_TEXT";
    public static final String SUBSCRIPTION_HAS_KOUKOKU_FINISHED = "SUBSCRIPTION_HAS_KOUKOKU_FINISHED";// 広告サイトを見終わったか
    public static final String SUBSCRIPTION_PRESENT = "SUBSCRIPTION_PRESENT";// プレゼント
    public static final String SUBSCRIPTION_KEYWORD = "SUBSCRIPTION_KEYWORD";// キーワード
    public static final String SUBSCRIPTION_USER_NAME = "SUBSCRIPTION_USER_NAME";// ユーザー名
    public static final String SUBSCRIPTION_USER_NAME_KANA = "SUBSCRIPTION_USER_NAME_KANA";// ユーザー名フリガナ
    public static final String SUBSCRIPTION_NICK_NAME = "SUBSCRIPTION_NICK_NAME";// ニックネーム
    public static final String SUBSCRIPTION_ROOM_TEXT = "SUBSCRIPTION_ROOM_TEXT";// 部屋番号
    public static final String SUBSCRIPTION_ZIP_CODE = "SUBSCRIPTION_ZIP_CODE";  // 郵便番号
    public static final String SUBSCRIPTION_TEL = "SUBSCRIPTION_TEL";// 電話番号
    public static final String SUBSCRIPTION_MAIL_ADDR = "SUBSCRIPTION_MAIL_ADDR";// メールアドレス
    public static final String SUBSCRIPTION_AGE = "SUBSCRIPTION_AGE";// 年齢
    public static final String SUBSCRIPTION_SEX = "SUBSCRIPTION_SEX";// 性別
    public static final String SUBSCRIPTION_SELECT_BTN_NO = "SUBSCRIPTION_SELECT_BTN_NO";
    public static final String SUBSCRIPTION_FILE1_URI = "SUBSCRIPTION_FILE1_URI";
    public static final String SUBSCRIPTION_FILE2_URI = "SUBSCRIPTION_ILE2_URI";
    public static final String SUBSCRIPTION_FILE3_URI = "PSUBSCRIPTION_FILE3_URI";
    public static final String SUBSCRIPTION_PHOTO_PATH1 = "SUBSCRIPTION_PHOTO_PATH1";
    public static final String SUBSCRIPTION_PHOTO_PATH2 = "SUBSCRIPTION_PHOTO_PATH2";
    public static final String SUBSCRIPTION_PHOTO_PATH3 = "SUBSCRIPTION_PHOTO_PATH3";
    public static final String SUBSCRIPTION_FILE_LAYOUT_DISP2 = "SUBSCRIPTION_FILE_LAYOUT_DISP2";
    public static final String SUBSCRIPTION_FILE_LAYOUT_DISP3 = "SUBSCRIPTION_FILE_LAYOUT_DISP3";
    public static final String SUBSCRIPTION_BLOOD = "SUBSCRIPTION_BLOOD";// 血液型

    // ビデオメッセージ投稿設定関連
    public static final String MOVIE_PREF = "MOVIE_PREF";
    public static final String MOVIE_CITY_CODE = "MOVIE_CITY_CODE"; // 市区町村コード
    public static final String MOVIE_TOWN_TEXT = "MOVIE_TOWN_TEXT"; // 市区町村カスタム文字
    public static final String MOVIE_DATE = "MOVIE_DATE"; // 投稿日付
    public static final String MOVIE_NAME = "MOVIE_NAME"; // ユーザー名
    public static final String MOVIE_NICKNAME = "MOVIE_NICKNAME"; // ニックネーム
    public static final String MOVIE_SEX = "MOVIE_SEX"; // 性別
    public static final String MOVIE_AGE = "MOVIE_AGE"; // 年齢
    public static final String MOVIE_CITY_TEXT = "MOVIE_CITY_TEXT"; // 住所
    public static final String MOVIE_TEL = "MOVIE_TEL"; // 電話番号
    public static final String MOVIE_MAIL = "MOVIE_MAIL"; // メールアドレス
    public static final String MOVIE_PROGRAM = "MOVIE_PROGRAM";  // プログラム名
    public static final String MOVIE_TEXT = "MOVIE_TEXT";  // 自由表示文字
    public static final String MOVIE_FILE_URI = "MOVIE_FILE_URI"; // 選択ファイルパス
    public static final String MOVIE_FILE_NAME1 = "MOVIE_FILE_NAME1"; // ファイル名
    public static final String MOVIE_FILE1 = "MOVIE_FILE1";
    /**
     * The stored key is MOVIE_FILE_IS_PHOTO, not the constant's name.
     */
    public static final String  MOVIE_IS_PHOTO = "MOVIE_FILE_IS_PHOTO";

    /**
     * Name of the single preferences file. Changing it makes every stored value unreachable
     * through getPref, because a new empty file would be opened.
     */
    private static final String sSharedPreferencesKey = "jp.co.dranorix.habapp.main.prefs";

    /**
     * Exposes the file name within the package, for code that needs the name itself rather than an
     * opened SharedPreferences.
     */
    static String getsSharedPreferencesKey() {
        return sSharedPreferencesKey;
    }

    /**
     * Opens the file in private mode, so only this app can access it. Android caches the instance
     * per name within a process, so callers across the app see each other's edits, including those
     * written by commit in the messaging service.
     */
    public static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(sSharedPreferencesKey, Context.MODE_PRIVATE);
    }
}
