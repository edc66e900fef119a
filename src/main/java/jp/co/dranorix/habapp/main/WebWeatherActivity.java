/*
 * Shows a weather detail page in a WebView and lets the user switch city with two spinners that
 * take turns on screen, one for the prefecture and one for its cities. onCreate builds the first
 * page URL from the intent or a saved preference. It then fills the city list one of two ways: by
 * fetching it in the background and storing it in the application model grouped by code prefix, or
 * by reading it from the model if already stored. Both routes end in createAddrAreaSpinner.
 * Picking a prefecture swaps in that prefecture's city adapter; picking a city reloads the WebView
 * with that city's code.
 */
package jp.co.dranorix.habapp.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.dranorix.habapp.adapter.KeyValuePair;
import jp.co.dranorix.habapp.adapter.PairAdapter;
import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.JSONUtils;
import jp.co.dranorix.habapp.widget.SameSelectableSpinner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebWeatherActivity extends RnbBaseActivity {

	WebView webView;

	TextView selectTitleText;
	SameSelectableSpinner selectWeatherCitySpinner;

	/**
	 * Stays true until the prefecture spinner is first touched, so the onItemSelected calls fired
	 * by setAdapter and setSelection during setup return early.
	 */
	Boolean isFirstSet = true;
	/**
	 * True only between a touch on the city spinner and the handling of the next city selection;
	 * the selection handler sets it back to false after loading.
	 */
	Boolean citySelectable = false;

	/**
	 * Keyed by each code in AppModel.MAIN_PREF_NAME_INFO and filled once in createAddrAreaSpinner;
	 * a prefecture with no stored cities gets an empty adapter.
	 */
	Map<String, PairAdapter> weatherCityAdapterMap = new HashMap<>();

	/**
	 * Defaults to "1" when the intent has no value and is appended to every detail URL, so reloads
	 * from the city spinner keep the same isToday value.
	 */
	String isToday;

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "ClickableViewAccessibility" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_web_weather);
		// Returning here leaves webView null, which is why onResume, onPause and onDestroy check
		// it before use.
		if (!AppModel.checkNetwork(this)) {
			showServerErrorDialog();
			return;
		}

		ImageView btnBack = (ImageView) findViewById(R.id.btnHeaderBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WebWeatherActivity.this.finish();
			}
		});

		selectTitleText = (TextView) findViewById(R.id.webWeatherAreaText);

		Intent intent = getIntent();

		String url = intent.getStringExtra("url");
		// The city code comes from the "WEATHER" preference, falling back to
		// AppModel.WEATHER_POINT_DEFAULT.
		if (url == null) { //指定無しの場合はデフォルトコード。
			SharedPreferences prefs = SpAppPref.getPref(this);
			url = "https://ap.station.example/api/weather_detail.php?citycode=" + prefs.getString("WEATHER", AppModel.WEATHER_POINT_DEFAULT);
		}
		isToday = intent.getStringExtra("isToday");
		if(isToday == null){
			isToday = "1";
		}
		// The parameter is joined with "&", so a url passed in the intent needs an existing query
		// string to end up with a well-formed query.
		url += "&isToday=" + isToday;


		//まだリストの取得できてなければ実行
		if(((CustomApplication)getApplicationContext()).getModel().existsWeatherCityList() == false){
			//リスト取得
			loadWeatherCityData();
		}else{
			// The list is kept in the application model, so it is fetched only when the model has
			// none yet.
			createAddrAreaSpinner();
		}
		//WebViewの設定を変更
		webView = (WebView) findViewById(R.id.webView);

		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		webView.getSettings().setDomStorageEnabled(true);//localstrage対応しとく

		// Passing true also drops disk-cached files, so the page is fetched again on each open.
		webView.clearCache(true);

		webView.loadUrl(url);

		webView.setWebChromeClient(new WebChromeClient() {

		});

		// Both overloads go through commonShouldOverrideUrlLoading; the WebResourceRequest form is
		// called on API 24 and newer, the String form on older versions.
		webView.setWebViewClient(new WebViewClient() {
			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return commonShouldOverrideUrlLoading(request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return commonShouldOverrideUrlLoading(url);
			}
		});

		webView.setVisibility(View.VISIBLE);
	}

	private void loadWeatherCityData(){

		// doInBackground runs off the main thread and turns an IOException into null;
		// onPostExecute runs on the main thread and treats null as a server error.
		AsyncTask<Void,Void,String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String json = null;
				HttpManager httpManager = new HttpManager();

				String url = "https://ap.station.example/api/interface/weather/get_weather_city_list.php";

				try {
					json = httpManager.doGet(url);
				} catch (IOException e) {
					json = null;
				}
				return json;
			}

			@Override
			protected void onPostExecute(String json) {

				if (json == null) {
					showServerErrorDialog();
					return;
				}
				try {
					JSONArray jsArray = new JSONArray(json);
					JSONObject jsObj;

					String pref_code;
					String citycode;
					String cityname;
					String[] city;

					int length = jsArray.length();

					// For every prefecture code the whole array is scanned, and entries whose
					// citycode starts with that code are kept; for example, citycode "130010" is
					// filed under "13". Every prefecture gets a list, even an empty one, and
					// entries with an empty citycode are skipped.
					Iterator iter = AppModel.MAIN_PREF_CODE_INFO.keySet().iterator();

					while (iter.hasNext()) {
						ArrayList<String[]> codeList = new ArrayList<>();
						pref_code =(String) iter.next();


						for (int i = 0; i < length; i++) {
							jsObj = (JSONObject) jsArray.get(i);
							citycode = JSONUtils.optString(jsObj, "citycode", "");
							if(citycode.equals("")) continue;

							cityname = JSONUtils.optString(jsObj, "cityname", "");
							if(pref_code.equals(citycode.substring(0, 2))) {
								city = new String[] { citycode, cityname };
								codeList.add(city);
							}
						}

						((CustomApplication)getApplicationContext()).getModel().setWeatherCityList(pref_code, codeList);

					}

					// Runs only after the model holds every prefecture's list, because the spinner
					// setup reads those lists.
					createAddrAreaSpinner();

				} catch (JSONException e) {
					showServerErrorDialog();
					return;
				}

			}

		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void createAddrAreaSpinner() {
		SharedPreferences prefs = SpAppPref.getPref(this);
		String pref = prefs.getString("WEATHER_PREF", AppModel.MAIN_PREF_CODE);

		PairAdapter mainSpAdapter = new PairAdapter(this, R.layout.rnb_spinner);

		Iterator iter = AppModel.MAIN_PREF_NAME_INFO.keySet().iterator();
		KeyValuePair mainSpinnerItem;
		// num tracks the position in iteration order, so defPos ends as the saved prefecture's
		// position, or 0 if it is not found; a saved code that is the third key gives defPos 2.
		int num = 0;
		int defPos = 0;
		while(iter.hasNext()) {
			String code = (String) iter.next();
			mainSpinnerItem = new KeyValuePair(code, AppModel.MAIN_PREF_NAME_INFO.get(code));
			mainSpAdapter.add(mainSpinnerItem);
			if (pref.equals(code)) {
				defPos = num;
			}
			num++;
		}
		mainSpAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
		final SameSelectableSpinner selectWeatherPrefSpinner = (SameSelectableSpinner) findViewById(R.id.webWeatherPrefSp);
		selectWeatherPrefSpinner.setAdapter(mainSpAdapter);

		selectWeatherPrefSpinner.setOnTouchListener(new android.view.View.OnTouchListener() {
			// Spinnerをタッチしたら フラグをたてます
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the spinner still handle the touch and open its dropdown.
				isFirstSet = false;
				return false;
			}
		});

		selectWeatherPrefSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(isFirstSet == true){//表示時の呼び出しはここで終了
					return;
				}

				KeyValuePair spItem = (KeyValuePair) selectWeatherPrefSpinner.getSelectedItem();
				String pref = spItem.getKey();

				if(weatherCityAdapterMap.containsKey(pref)){
					setSpinner(selectWeatherCitySpinner, weatherCityAdapterMap.get(pref));
				}

				// Only one spinner is visible at a time, and the title text changes to match the
				// one shown.
				selectWeatherPrefSpinner.setVisibility(View.INVISIBLE);
				selectWeatherCitySpinner.setVisibility(View.VISIBLE);
				selectTitleText.setText("市町村▽");
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// defCityIndex is the position inside the list where the "WARNING" code was found; a later
		// match overwrites an earlier one, and it stays 0 if nothing matches.
		String warn = prefs.getString("WARNING", AppModel.WEATHER_POINT_DEFAULT);

		PairAdapter tmpCityAdapter;
		KeyValuePair tmpCitySpItem;

		ArrayList<String[]> cities;

		int defCityIndex = 0;
		int index;
		iter = AppModel.MAIN_PREF_NAME_INFO.keySet().iterator();
		while(iter.hasNext()){
			String key = (String)iter.next();
			tmpCityAdapter = new PairAdapter(this, R.layout.rnb_spinner);
			cities = ((CustomApplication)getApplicationContext()).getModel().getWeatherCityList(key);
			if(cities != null) {
				for (index = 0; index < cities.size(); index++) {
					String[] d = cities.get(index);
					tmpCitySpItem = new KeyValuePair(d[0], d[1]);
					tmpCityAdapter.add(tmpCitySpItem);
					if (tmpCitySpItem.getKey().equals(warn)) {
						defCityIndex = index;
					}
				}
			}

			tmpCityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
			weatherCityAdapterMap.put(key, tmpCityAdapter);
		}

		// The placeholder adapter uses different row layouts and is set before the listeners, so
		// the city spinner has an adapter from the start.
		PairAdapter dummyCityAdapter = new PairAdapter(this, R.layout.rnb_spinner_none);
		dummyCityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown_blue);

		selectWeatherCitySpinner = (SameSelectableSpinner)findViewById(R.id.webWeatherAreaSp);
		selectWeatherCitySpinner.setAdapter(dummyCityAdapter);

		selectWeatherCitySpinner.setOnTouchListener(new android.view.View.OnTouchListener() {
			// Spinnerをタッチしたら フラグをたてます
			public boolean onTouch(View v, MotionEvent event) {
				citySelectable = true;
				return false;
			}
		});

		selectWeatherCitySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(citySelectable == false){//表示時の呼び出しはここで終了
					return;
				}

				KeyValuePair citySpItem = (KeyValuePair) selectWeatherCitySpinner.getSelectedItem();
				String citycode = citySpItem.getKey();

				selectWeatherCitySpinner.setVisibility(View.INVISIBLE);
				selectWeatherPrefSpinner.setVisibility(View.VISIBLE);
				selectTitleText.setText("都道府県▽");

				// The city's code and the stored isToday value form the new detail URL.
				webView.loadUrl("https://ap.station.example/api/weather_detail.php?citycode=" + citycode + "&isToday=" + isToday);

				citySelectable = false;
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		selectWeatherCitySpinner.setAdapter(dummyCityAdapter);

		// setSpinner selects item 0, and the setSelection calls below then move both spinners to
		// the saved positions. While no touch has happened, the flags make these calls' listeners
		// return early.
		PairAdapter cityAdapter = weatherCityAdapterMap.get(pref);
		setSpinner(selectWeatherCitySpinner, cityAdapter);

		selectWeatherPrefSpinner.setSelection(defPos);
		selectWeatherCitySpinner.setSelection(defCityIndex);
	}

	/**
	 * Replaces the adapter and resets the selection to the first item.
	 */
	private void setSpinner(Spinner spinner, PairAdapter adapter){
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
	}

	/**
	 * Returns false so the WebView itself loads URLs under the app's API path. Any other http or
	 * https URL, and any other scheme such as tel: or mailto:, is sent to another app with
	 * ACTION_VIEW and returns true to stop the WebView from loading it.
	 */
	private boolean commonShouldOverrideUrlLoading(String url) {
		boolean ret = false;
		if (url.startsWith("http:") || url.startsWith("https:")) {
			if(url.startsWith("https://ap.station.example/api/")) {
				ret = false;
			}else{
				Uri u = Uri.parse(url);
				startActivitySafely(new Intent(Intent.ACTION_VIEW, u));
				ret = true;
			}
		} else {
			Uri u = Uri.parse(url);
			startActivitySafely(new Intent(Intent.ACTION_VIEW, u));
			ret = true;
		}
		return ret;
	}

	/**
	 * Always returns false, and callers ignore the result; a missing handler is only logged, so
	 * the page stays as it was.
	 */
	boolean startActivitySafely(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("WebView", "Unable to launch. intent=" + intent, e);
		}
		return false;
	}

	//メニューキーを無効にする
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of the menu key is consumed; its key-up and all other keys go to the
		// default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_MENU:
					return true;
			}
		}
		return super.dispatchKeyEvent(event);// 標準機能を使う
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	// サーバエラーアラート
	private void showServerErrorDialog() {
		// Skipped when the activity is already closing, for example when the background fetch
		// returns after the user has left.
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.alert_message_network_error);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both error paths close this screen once the user confirms.
				WebWeatherActivity.this.finish();
			}

		});
		builder.create().show();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
			// Any load still running is stopped before the WebView pauses.
			webView.stopLoading();
			webView.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// Clearing the field after destroy makes the null checks in the other lifecycle
			// methods skip the destroyed view.
			webView.removeAllViews();
			webView.clearHistory();
			webView.clearCache(true);
			webView.destroy();
			webView = null;
		}
	}

}
