/*
 * Keeps the app-wide state and helpers. It holds a lazily opened database, a cached prefecture
 * list, and city and weather-city lists stored per prefecture code. Static helpers cover date
 * formatting, age, e-mail checks and network checks. CustomApplication.onCreate builds the single
 * instance, and the rest of the app reaches it through getModel. initDB reads
 * CustomApplication.getInstance, so it only works after that onCreate has run.
 */
package jp.co.dranorix.habapp.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.dranorix.habapp.util.EnpDb;
import jp.co.dranorix.habapp.util.StringUtils;

public class AppModel {

	static final String TAG = "AppModel";

	static final boolean DEBUG = false;

	public static final String WEATHER_POINT_DEFAULT = "1720100";

	public static final String VALUE_MALE = "男性";
	public static final String VALUE_FEMALE = "女性";
	public static final String VALUE_OTHER = "その他";

	/**
	 * MAIN_PREF_POS matches the position that MAIN_PREF_CODE_INFO gives this code ("17" maps to
	 * 16).
	 */
	static final String MAIN_PREF_CODE = "17"; // 石川県
	static final int MAIN_PREF_POS = 16;
	/**
	 * Maps each prefecture code to a zero-based position that is one less than the code. The map
	 * is unmodifiable, so put throws UnsupportedOperationException.
	 */
	public static final Map<String, Integer> MAIN_PREF_CODE_INFO;
	static {
		Map<String, Integer> m = new HashMap<String, Integer>();
		m.put("16", 15); // 富山
		m.put("17", 16); // 石川
		m.put("18", 17); // 福井
		MAIN_PREF_CODE_INFO = Collections.unmodifiableMap(m);
	}
	public static final Map<String, String> MAIN_PREF_NAME_INFO;
	static {
		// A LinkedHashMap keeps insertion order, so iteration yields "17", "16", "18". The HashMap
		// above gives no order.
		Map<String, String> m = new LinkedHashMap<>(); // 表示順
		m.put("17", "石川県");
		m.put("16", "富山県");
		m.put("18", "福井県");
		MAIN_PREF_NAME_INFO = Collections.unmodifiableMap(m);
	}

	public static final String KEY_MALE = "1";
	public static final String KEY_FEMALE = "2";
	public static final String KEY_OTHER = "3";

	static final int MAX_AGE_SPINNER = 126;

	public static final String[] CONSTELLATION = {
		"牡羊座", "牡牛座", "双子座", "蟹座", "獅子座", "乙女座",
		"天秤座", "蠍座", "射手座", "山羊座", "水瓶座", "魚座",
	};

	public EnpDb mDb;     // my database
	/**
	 * Creates the database only on the first call, so repeated calls reuse it; mDb stays null
	 * until this runs.
	 */
	public void initDB() {
		if(mDb == null) { mDb = new EnpDb(CustomApplication.getInstance()); }
	}

	private ArrayList<String[]> mPrefList; // リスト

	/**
	 * Caches keyed by prefecture code; a get for a prefecture that was never set returns null, and
	 * a set replaces any earlier list.
	 */
	private Map<String, ArrayList<String[]>> mCities = new HashMap<String, ArrayList<String[]>>(); // リスト
	private Map<String, ArrayList<String[]>> mWeatherCities = new HashMap<String, ArrayList<String[]>>(); // リスト

	private final CustomApplication mApp;
	AppModel(CustomApplication app) { mApp = app; }

	// ============================================================================================

	//================= view

	public ArrayList<String[]> getPrefList() {
		return mPrefList;
	}
	public void setPrefList(ArrayList<String[]> prefList) {
		mPrefList = prefList;
	}

	public boolean existsCityList() {
		// True once any prefecture has been cached, not a specific one.
		return mCities != null && mCities.size() > 0;
	}
	public ArrayList<String[]> getCityList(String pref) {
		return mCities.get(pref);
	}
	public void setCityList(String pref, ArrayList<String[]> arrayList) {
		mCities.put(pref, arrayList);
	}

	public boolean existsWeatherCityList() {
		return mWeatherCities != null && mWeatherCities.size() > 0;
	}
	public ArrayList<String[]> getWeatherCityList(String pref) {
		return mWeatherCities.get(pref);
	}
	public void setWeatherCityList(String pref, ArrayList<String[]> arrayList) {
		mWeatherCities.put(pref, arrayList);
	}

	//================= controller

	public static String formatMDW(Calendar calendar) {
		// MONTH is zero-based, hence +1; Thursday, March 5 gives "03/05(木)".
		String m = String.format("%1$02d", calendar.get(Calendar.MONTH) + 1);
		String d = String.format("%1$02d", calendar.get(Calendar.DATE));
		String w = getWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
		return m + "/" + d + w;
	}

	/**
	 * Formatting as yyyyMMdd and parsing gives a sortable int.
	 */
	public static int getToday() { // ex: 20210101
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return Integer.parseInt(sdf.format(cal.getTime()));
	}

	public static int getAge(Context context) { // 生年月日よりAGE取得
		int today = getToday();
		
		String birthdateStr = SpAppPref.getPref(context).getString("BIRTHDATE", "");
		
		if(StringUtils.isEmptyTrm(birthdateStr)){
			return -1;
		}

		int birthdate = Integer.parseInt(birthdateStr);
		
		if(birthdate > today){
			return -1;
		}
		
		// Subtracting yyyyMMdd ints leaves whole years above the last four digits: 20210101 −
		// 19900615 = 309486, so the age is 30. An empty or future BIRTHDATE yields -1, and a
		// non-numeric one makes parseInt throw.
		return (today - birthdate) / 10000;
	}

	public static Date ConvertDateFromString(String str) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",  Locale.US);
		try {
			return sdf.parse(str);
		} catch (ParseException e) {
			// A parse failure returns null, so callers must check for it.
			return null;
		}
	}

	public static String getWeekDay(int day) {
		String[] tags = {"(日)", "(月)", "(火)", "(水)", "(木)", "(金)", "(土)"};
		// Calendar's DAY_OF_WEEK runs from 1 (Sunday) to 7; a value outside that range throws
		// ArrayIndexOutOfBoundsException.
		return tags[day - 1];
	}

	/**
	 * message is an out-parameter that needs at least one slot. message[0] is set only on failure.
	 */
	public static boolean isValidMailAddress(String mailAddress, String[] message) {
		//半角文字以外が使われていないか
		if (!mailAddress.matches("[ -~]+")) {
			message[0] = "メールアドレスに使用できない文字が含まれています。全角文字が入力されていないかご確認ください。";
			return false;
		}

		//最小要件の確認
		int addressLength = mailAddress.length();
		if (addressLength < 3) { //最小 a@a
			message[0] = "メールアドレスが短すぎます。";
			return false;
		}

		//@マークがどこかに含まれているか
		String mailAddressInner = mailAddress.substring(1, addressLength - 1);
		int atmarkIndex = mailAddressInner.indexOf("@");
		if (atmarkIndex == -1) {
			message[0] = "メールアドレスに@が含まれていないか正しい位置にありません。";
			return false;
		}

		return true;
	}

	public static boolean checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A null active network means no connection, so the method returns false.
		if (ni != null) { return ni.isConnected(); }
		return false;
	}

	@SuppressWarnings("unchecked")
	public static <T> T autoCast(Object obj) {
		return (T)obj;
	}
}
