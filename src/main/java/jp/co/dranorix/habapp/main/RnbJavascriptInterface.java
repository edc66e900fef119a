/*
 * Serves shared-preference profile data to WebView form pages as JSON strings, with a separate
 * method for each form and each method choosing its own keys. Missing preferences become empty
 * strings, except the survey's city code. Two methods derive age from BIRTHDATE, read as a
 * yyyyMMdd string: the current yyyyMMdd minus the birth value, integer-divided by 10000, counts
 * completed years, because month and day sit in the low four digits. Every method builds a fresh
 * JSONObject. On JSONException it prints the stack trace and returns whatever keys were already
 * put.
 */
package jp.co.dranorix.habapp.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.dranorix.habapp.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webビューから Androidアプリのデータを取得するためのjavascriptinterface
 */
public class RnbJavascriptInterface {
    private final Context mContext;

    public RnbJavascriptInterface(Context c) {
        mContext = c;
    }

    /**
     * 抽選フォームに共有プリファレンスのデータをセットするためのJSON文字列
     */
    @JavascriptInterface
    public String setFormDataJson(){
        SharedPreferences sharedPref = SpAppPref.getPref(mContext);
        JSONObject jsonObject = new JSONObject();

            try {

                // The city name goes under "commoncityname" here, while setUserDataJson and
                // setQuestionPrizeFormDataJson use "cityname".
                jsonObject.put("zip", sharedPref.getString("ZIP_CODE",""));
                jsonObject.put("prefname", sharedPref.getString("PREF_NAME",""));
                jsonObject.put("commoncityname", sharedPref.getString("CITY_NAME",""));
                jsonObject.put("townname", sharedPref.getString("TOWN",""));
                jsonObject.put("flatname", sharedPref.getString("ROOM",""));

                jsonObject.put("name", sharedPref.getString("FULL_NAME",""));
                jsonObject.put("mailaddress", sharedPref.getString("MAIL_ADDRESS",""));
                jsonObject.put("nickname", sharedPref.getString("CONTRIBUTION_NAME",""));

                jsonObject.put("sex", sharedPref.getString("SEX",""));
                jsonObject.put("citycode", sharedPref.getString("CITY_CODE",""));
                // BIRTHDATE is passed through raw as "birthday", not split, and no age is derived
                // here.
                jsonObject.put("birthday", sharedPref.getString("BIRTHDATE",""));
            } catch (JSONException e) {
                e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * 抽選フォームに共有プリファレンスのユーザーデータをセットするためのJSON文字列
     */
    @JavascriptInterface
    public String setUserDataJson(){
        SharedPreferences sharedPref = SpAppPref.getPref(mContext);
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("zip", sharedPref.getString("ZIP_CODE",""));
            jsonObject.put("prefname", sharedPref.getString("PREF_NAME",""));
            jsonObject.put("cityname", sharedPref.getString("CITY_NAME",""));
            jsonObject.put("townname", sharedPref.getString("TOWN",""));
            jsonObject.put("flatname", sharedPref.getString("ROOM",""));

            jsonObject.put("name", sharedPref.getString("FULL_NAME",""));
            jsonObject.put("mailaddress", sharedPref.getString("MAIL_ADDRESS",""));
            jsonObject.put("nickname", sharedPref.getString("CONTRIBUTION_NAME",""));
            // This form, unlike setFormDataJson, includes the phone number but not the city code.
            jsonObject.put("tel", sharedPref.getString("TEL_NUMBER",""));

            jsonObject.put("sex", sharedPref.getString("SEX",""));
            //西暦の誕生日と年齢をセットする
            String birthdateYmd = sharedPref.getString("BIRTHDATE", "");
            // A non-empty BIRTHDATE must have at least 6 digits and parse as an int. Otherwise
            // substring or parseInt throws outside the JSONException catch.
            if ( ! "".equals(birthdateYmd) ) {
                jsonObject.put("birthdate_y", birthdateYmd.substring(0,4));
                // Round-tripping through parseInt drops leading zeros, so "07" is sent as "7". The
                // year stays the raw first four characters.
                jsonObject.put("birthdate_m", String.valueOf( Integer.parseInt( birthdateYmd.substring(4,6) ) ));
                jsonObject.put("birthdate_d", String.valueOf( Integer.parseInt( birthdateYmd.substring(6) ) ));
                Date currentTime = new Date();
                String cymd = new SimpleDateFormat("yyyyMMdd", Locale.US).format(currentTime);
                // Age rises only once the current month and day reach the birth month and day,
                // because only a full 10000 in the difference adds a year.
                int calcAge = (Integer.parseInt(cymd) - Integer.parseInt(birthdateYmd)) / 10000;
                jsonObject.put("age", String.valueOf(calcAge));
            } else {
                // With no birthdate, all four keys are still present as empty strings, so the page
                // always gets the same key set.
                jsonObject.put("birthdate_y", "");
                jsonObject.put("birthdate_m", "");
                jsonObject.put("birthdate_d", "");
                jsonObject.put("age", "");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }



    /**
     * クーポンフォームに共有プリファレンスのデータをセットするためのJSON文字列
     */
    @JavascriptInterface
    public String setCouponFormDataJson(){
        SharedPreferences sharedPref = SpAppPref.getPref(mContext);
        JSONObject jsonObject = new JSONObject();

        try {
            // Only these three raw values are sent. Birthday stays the unsplit yyyyMMdd string.
            jsonObject.put("citycode", sharedPref.getString("CITY_CODE",""));
            jsonObject.put("sex", sharedPref.getString("SEX",""));
            jsonObject.put("birthday", sharedPref.getString("BIRTHDATE",""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * アンケートフォームに共有プリファレンスのデータをセットするためのJSON文字列
     */
    @JavascriptInterface
    public String setQuestionFormDataJson(){
        SharedPreferences sharedPref = SpAppPref.getPref(mContext);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("mailaddress", sharedPref.getString("MAIL_ADDRESS",""));
            jsonObject.put("nickname", sharedPref.getString("CONTRIBUTION_NAME",""));
            jsonObject.put("tel", sharedPref.getString("TEL_NUMBER",""));
            // Unlike the other methods, a missing city code defaults to "9999999" instead of an
            // empty string.
            jsonObject.put("citycode", sharedPref.getString("CITY_CODE","9999999"));
            jsonObject.put("sex", sharedPref.getString("SEX",""));

            String birthday = sharedPref.getString("BIRTHDATE","");

            // 10 歳ごとの年代。10 歳未満は「0」。100 歳以上は「10」
            if(!StringUtils.isEmptyTrm(birthday)) {
                Date currentTime = new Date();
                String cymd = new SimpleDateFormat("yyyyMMdd", Locale.US).format(currentTime);

                // Same completed-years calculation as setUserDataJson. A non-empty birthday that
                // does not parse as an int throws NumberFormatException, which the catch does not
                // handle.
                int ageInt = (Integer.parseInt(cymd) - Integer.parseInt(birthday)) / 10000;

                String age;
                if (ageInt < 10) {
                    // 10歳未満
                    age = "0";
                } else if (ageInt > 99) {
                    age = "10";
                } else {
                    // Decade bucket: 37 gives "3" and 99 gives "9". Under 10 gives "0" and over 99
                    // gives "10", per the branches above.
                    age = String.valueOf(ageInt / 10);
                }

                jsonObject.put("age", age);
            }else{
                jsonObject.put("age", "");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * 懸賞アンケートフォームに共有プリファレンスのデータをセットするためのJSON文字列
     */
    @JavascriptInterface
    public String setQuestionPrizeFormDataJson(){
        SharedPreferences sharedPref = SpAppPref.getPref(mContext);
        JSONObject jsonObject = new JSONObject();

        try {
            // Sends address, name and phone only, with no birthdate, age, mail or city code.
            jsonObject.put("zip", sharedPref.getString("ZIP_CODE",""));
            jsonObject.put("prefname", sharedPref.getString("PREF_NAME",""));
            jsonObject.put("cityname", sharedPref.getString("CITY_NAME",""));
            jsonObject.put("townname", sharedPref.getString("TOWN",""));
            jsonObject.put("flatname", sharedPref.getString("ROOM",""));
            jsonObject.put("name", sharedPref.getString("FULL_NAME",""));
            jsonObject.put("tel", sharedPref.getString("TEL_NUMBER",""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }


    @JavascriptInterface
    public void ichioshiTouchEvent(String id,String url){
        // Logs the fixed event name "hab_top_ichioshi_touch" with the id and url the page passes.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        Bundle _bundle = new Bundle();
        _bundle.putString("id",id);
        _bundle.putString("url",url);
        firebaseAnalytics.logEvent("hab_top_ichioshi_touch",_bundle);
    }
}
