/*
 * Holds the fixed addresses the app uses to reach its server and the outside pages it opens, all
 * as compile-time string constants. Most server addresses are built by adding a path to
 * URL_FOR_APP. Some end in a query key followed by "=", so the caller appends one value. Others
 * hold %s slots that String.format fills, as SubscriptionListActivity does with SUBSCRIPTION_LIST.
 * Two members, DOMAIN and FIX_DOMAIN, are bare host names that are matched against link hosts to
 * decide whether a link opens inside the app.
 */
package jp.co.dranorix.habapp.main;

/**
 * Every member is a static final String, so the class carries no state.
 */
public class SpAppURL {
	
	/**
	 * Base of every concatenated constant below. Each of those is a constant expression, so its
	 * value is fixed at compile time, and code that uses it must be recompiled after a change. The
	 * trailing slash is what separates the base from paths such as "live.php".
	 */
	public final static String URL_FOR_APP = "https://ap.station.example/api/";
	
	public final static String LIVE_CAMERA = URL_FOR_APP + "ishikawa_live.php";
	
    /**
     * A path only, with no query, unlike the templated page addresses further down.
     */
    public final static String HAB_LIVE = URL_FOR_APP + "live.php";

    /**
     * The message list and the movie submission list sit in different interface folders but share
     * the script name get_program_list.php.
     */
    public final static String PROGRAM_MESSAGE = URL_FOR_APP + "interface/msg/get_program_list.php";
    public final static String PROGRAM_MOVIE = URL_FOR_APP + "interface/contribution/get_program_list.php";
    /**
     * The picture upload and the message send are separate endpoints under interface/msg/.
     */
    public final static String SEND_PICTURE = URL_FOR_APP + "interface/msg/upload_msg_pic.php";
    public final static String SEND_MESSAGE =  URL_FOR_APP + "interface/msg/send_msg.php";

	/**
	 * Six %s slots in the order uuid, p, cc, cn, s, b. String.format throws
	 * MissingFormatArgumentException when given fewer arguments and ignores any extra ones.
	 */
	public final static String EVENT = URL_FOR_APP + "event_list.php?uuid=%s&p=%s&cc=%s&cn=%s&s=%s&b=%s";		//イベント一覧ページ
	/**
	 * The same six leading slots as EVENT, plus id and number, for eight arguments in all. type=2
	 * is fixed in the text.
	 */
	public final static String EVENT_CHECK_PAGE = URL_FOR_APP + "event_entry.php?uuid=%s&p=%s&cc=%s&cn=%s&s=%s&b=%s&id=%s&type=2&number=%s";		//イベント申込画面
	public final static String EVENT_LINK_LIST = URL_FOR_APP + "event_link_list.php";		//イベント一覧バナー エリア別URL
	/**
	 * A full address on its own host, not built from URL_FOR_APP.
	 */
	public final static String SHOP = "http://www.partner-shop.example/";		//お店紹介ページ
	/**
	 * No placeholder, so it is requested as is.
	 */
	public final static String CITY = URL_FOR_APP + "interface/get_city_list.php";		//市区町村取得用URL

	/**
	 * These site pages are full addresses with no placeholders. Several of them carry appli=APP as
	 * a fixed query value.
	 */
	public final static String NEWS = "https://www.station.example/news/?appli=APP";
	public final static String WEEKLY_PROGRAM = "https://www.station.example/table/weekly/?appli=APP";
	public final static String BLOG = "https://www.station.example/announcer/?appli=APP";
	public final static String YUDOKI = "https://www.station.example/yudoki/?appli=APP";
	public final static String BASEBALL_HIGHSCHOOL = "https://www.station.example/yakyu/app-movie/";
	public final static String FUMUFUMU = "https://www.station.example/fumufumu/";
	/**
	 * External video addresses are used exactly as written.
	 */
	public final static String TOTTEMITA = "https://www.youtube.com/channel/UCt6LB-BvEmDm-oWbe_TO7mw";
    public final static String KOSHIEN = "https://www.station.example/yakyu/app/?view=ojdpuupmbc";
    public final static String GOURMET = "https://www.youtube.com/playlist?list=PLifVGdqsTJWjROfLqyKFitwQhq6bmI9eN";
    public final static String MID_TV = "https://youtube.com/playlist?list=PLifVGdqsTJWh8XOj1shtSlU5F3Re0W6lk&si=s8QMLfBt0sCLnVuZ";

	/**
	 * SubscriptionListActivity tests this with host.contains, so any host that contains this text
	 * anywhere, a subdomain for example, counts as the app's own and opens in WebViewActivity.
	 * FIX_DOMAIN, just below, is tested the same way.
	 */
	public static final String DOMAIN = "station.example"; // 自社ドメイン

	/// アプリ内WebViewで開く外部ドメイン
	public static final String FIX_DOMAIN = "entry-form.example";
	
	/**
	 * Ends in token=, so the caller appends the token value. type=2 is already fixed.
	 */
	public final static String NOTIFICATION_HISTORY = URL_FOR_APP + "push_history3.php?type=2&token=";
	/**
	 * Ends in type=, so the caller appends a value.
	 */
	public final static String HOROSCOPE = URL_FOR_APP + "horoscope.php?type=";//星座スライドURL

	/// トップ画面一押しスライド化
	public final static String TOP_PAGE_ICHIOSHI = URL_FOR_APP + "ichioshi_slide.php";

    //トップ画面ニュースJSONデータ
    public final static String TOP_PAGE_NEWS_JSON_DATA = URL_FOR_APP + "uploads/news/news.json";
    
    //トップ画面Youtube JSON データ
    public final static String TOP_PAGE_YOUTUBE_JSON_DATA = URL_FOR_APP + "interface/youtube/get_youtube_list.php";
    
    //トップ画面天気 JSON データ
    public final static String TOP_PAGE_WEATHER_JSON_DATA = URL_FOR_APP + "interface/top/get_top_weather.php?citycode=";
    
	// トップ画面強制表示データ
	public final static String TOP_SLIDE_FORCE_DATA = URL_FOR_APP + "interface/slide_flag/get_force_flag.php";

	// 天気詳細ページ
	public final static String WEATHER_DETAIL_PAGE = URL_FOR_APP + "weather_detail.php?citycode=";

	// 天気の地点一覧
	public final static String GET_WEATHER_CITY_LIST = URL_FOR_APP + "interface/weather/get_weather_city_list.php";


	/// 応募ページ
	public final static String SUBSCRIPTION_LIST = URL_FOR_APP + "prize_list2.php?is_appli=2&user_id=%s&s=%s&a=%s&p=%s&c=%s";
	/// 応募情報取得
	public final static String SUBSCRIPTION_DATA = URL_FOR_APP + "interface/prize/get_prize.php?id=";
	/// 応募送信
	public final static String SUBSCRIPTION = URL_FOR_APP + "interface/prize/send_prize_entry.php";
	/// プレゼントメニュー〜広告あり
	public final static String SUBSCRIPTION_KOUKOKU = URL_FOR_APP + "prize_koukoku.php";
	/// 応募読み取り
	public final static String SUBSCRIPTION_CHECK = URL_FOR_APP + "interface/prize/get_prize_check.php";
	/// 応募サムネイルURL
	public final static String SUBSCRIPTION_THUMB = URL_FOR_APP + "uploads/prize/";
	/// 応募サムネイルアップロード
	public final static String SUBSCRIPTION_PICTURE = URL_FOR_APP + "interface/prize/upload_prize_pic.php";

	/// お知らせ
	public final static String INFO_MESSAGE = URL_FOR_APP + "interface/info_msg/get_list2.php";
	/// お知らせカウント
	public final static String OSHIRASE_COUNT = URL_FOR_APP + "interface/information/get_count.php?date=";
	/// お知らせサムネイルURL
	public final static String INFO_PICTURE = URL_FOR_APP + "uploads/info_msg/";

	/// 都道府県取得
	public final static String PREF = URL_FOR_APP + "interface/get_pref_list.php";

	/// トークン送信
	public final static String TOKEN = URL_FOR_APP + "interface/user/reg_android_token.php";

	public final static String ADD_DEVICE = URL_FOR_APP + "interface/user/reg_user.php";
	public final static String UPD_DEVICE = URL_FOR_APP + "interface/user/upd_user.php";

	//エマイベ
	public final static String EMERGE_EVENT = URL_FOR_APP + "interface/emerge_event/get_event.php";

	//利用規約
	public final static String TERMS_OF_USE = URL_FOR_APP + "terms_of_service.php";
	// SNS
	public final static String SNS = URL_FOR_APP + "sns_list.php";	

	// 交通情報
	public final static String TRAFFIC = URL_FOR_APP + "traffic_list.php";

	// バージョン情報
	public final static String VERSION_INFO = URL_FOR_APP + "version_info_android.json";
	 
	//防災情報
    public final static String BOSAI = "https://pref-ishikawa.my.salesforce-sites.com/";

	//クーポン
	public final static String COUPON_TOP = "https://ap.station.example/api/coupon/coupon_top.php";
	/**
	 * Like COUPON_TOP above, the coupon addresses spell out the text of URL_FOR_APP instead of
	 * concatenating it. Changing URL_FOR_APP leaves them on the old base.
	 */
	public final static String COUPON_EVENT_CHECK = "https://ap.station.example/api/coupon/coupon_event_check.php";
	/**
	 * Constants that end in user_id= expect the user id to be appended.
	 */
	public final static String COUPON_EVENT_LIST = "https://ap.station.example/api/coupon/coupon_event_list.php?user_id=";
	public final static String COUPON_SHOP_LIST = "https://ap.station.example/api/coupon/coupon_shop_list.php?user_id=";
	public final static String COUPON_SHOP_CHECK = "https://ap.station.example/api/coupon/coupon_shop_check.php";
	public final static String COUPON_NO_INPUT = "https://ap.station.example/api/coupon/coupon_no_input.php?user_id=";
	public final static String COUPON_GET = "https://ap.station.example/api/coupon/new_coupon_get.php";
	public final static String COUPON_CHECK_EVENT = "https://ap.station.example/api/coupon/check_coupon_event.php";
	//ガチャ
	public final static String URL_GACHA_TOP = URL_FOR_APP + "gacha/gacha_top.php?uuid=";
	/**
	 * Like URL_GACHA_TOP above, this takes a uuid appended after uuid=. The next three gacha
	 * constants carry no query.
	 */
	public final static String URL_GACHA_INPUT_CODE = URL_FOR_APP + "gacha/input_code.php?uuid=";
	public final static String URL_GACHA_PLAY = URL_FOR_APP + "gacha/gacha_play.php";
	public final static String URL_GACHA_CHECK = URL_FOR_APP + "gacha/code_check.php";
	public final static String URL_GACHA_EX_APP = URL_FOR_APP + "gacha/ex_app.php";

	/**
	 * The same script as URL_GACHA_PLAY, but with type=14 fixed and a uuid appended.
	 */
	public final static String URL_LOGIN_GACHA = URL_FOR_APP + "gacha/gacha_play.php?type=14&uuid=";
	
	//　歩数計
	public final static String URL_SEND_STEP_COUNT = URL_FOR_APP + "interface/pedometer/add_daily_step.php";
	/**
	 * Two separate upload endpoints: one for the daily step count and one for the detailed log.
	 */
	public final static String URL_SEND_DETAIL_STEP_COUNT = URL_FOR_APP + "interface/pedometer/detail_step_log.php";

	/**
	 * These are pages under pedometer/, not interface/pedometer/, and none of the six carries a
	 * query string.
	 */
	public final static String URL_STEP_PAGE = URL_FOR_APP + "pedometer/pedometer_steps.php";
	public final static String URL_PEDOMETER_CAMPAIGN_LIST_PAGE = URL_FOR_APP + "pedometer/pedometer_campaign_list.php";
	public final static String URL_PEDOMETER_CAMPAIGN_DETAIL_PAGE = URL_FOR_APP + "pedometer/pedometer_campaign_detail.php";
	public final static String URL_PEDOMETER_RANKING_PAGE = URL_FOR_APP + "pedometer/pedometer_ranking.php";
	public final static String URL_PEDOMETER_SETTING_PAGE = URL_FOR_APP + "pedometer/pedometer_setting.php";
	public final static String URL_PEDOMETER_HISTORY_PAGE = URL_FOR_APP + "pedometer/pedometer_history.php";
	
	/**
	 * Partner sites, given as full addresses that are not tied to URL_FOR_APP.
	 */
	public final static String SAMURAI = "https://partner-a.example/";
    public final static String ODEKAKE = "https://partner-b.example/";
    public final static String KANAZAWABIYORI = "https://www.partner-c.example/";

    //投稿URL
	public final static String CONTRIBUTION_MEDIA = URL_FOR_APP + "interface/contribution/upload_contribution_mov.php"; //動画アップロード
	/**
	 * Shares the interface/contribution/ folder with CONTRIBUTION_MEDIA and PROGRAM_MOVIE.
	 */
	public final static String CONTRIBUTION = URL_FOR_APP + "interface/contribution/send_contribution.php"; //投稿送信用
}
