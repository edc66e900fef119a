/*
 * Checks whether the user may apply for a prize, then sends them to the next screen.
 * doInBackground fetches the prize check for mPrizeId and mUserId. onPostExecute reads the reply
 * and takes one of four paths: it shows a message dialog, opens hook_url in the in-app WebView or
 * an external app, opens the ad list, or starts a second task in openSubscriptionForm that fetches
 * the prize details and opens the application form. When mNeedFinish is true, the Context is cast
 * to Activity and finished after handing off to the browser, ad list or form, but not after the
 * in-app WebView.
 */
package jp.co.dranorix.habapp.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.dranorix.habapp.R;
import jp.co.dranorix.habapp.bean.SubscriptionInfoData;
import jp.co.dranorix.habapp.bean.SubscriptionPresentData;
import jp.co.dranorix.habapp.main.AppModel;
import jp.co.dranorix.habapp.main.SpAppPref;
import jp.co.dranorix.habapp.main.SpAppURL;
import jp.co.dranorix.habapp.main.SubscriptionActivity;
import jp.co.dranorix.habapp.main.SubscriptionListActivity;
import jp.co.dranorix.habapp.main.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrizeCheckManager extends AsyncTask<Void, Void, String> {
    private static final String TAG = "PrizeCheck";
    /**
     * Held weakly so the task does not keep an Activity alive while the request runs. Once the
     * referent has been collected, onPostExecute and the dialog helper return without doing
     * anything.
     */
    private final WeakReference<Context> mContextRef;
    private final String mUserId;
    private final String mPrizeId;
    /**
     * Must not be null, because it is unboxed in every finish check.
     */
    private final Boolean mNeedFinish;

    public PrizeCheckManager(Context context, String userId, String prizeId,Boolean needFinish) {
        mContextRef = new WeakReference<>(context);
        mUserId = userId;
        mPrizeId = prizeId;
        mNeedFinish = needFinish;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Stays null on IOException, which onPostExecute reports as a network failure.
        String response = null;
        HttpManager http = new HttpManager();
        try {
            response = http.doGet("https://ap.app-host.example/api/interface/prize/get_prize_check.php?id=" + mPrizeId + "&uuid=" + mUserId);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        if (mContextRef == null) {
            return;
        }

        Context context = mContextRef.get();
        if (context == null) {
            return;
        }

        if (response == null) {
            showMessageDialog("通信に失敗しました");
            return;
        }

        try {
            JSONObject rawData = new JSONObject(response);
            // The order of the checks matters: an already-sent reply wins even when status is 0. A
            // missing has_sent counts as not sent, and a missing status counts as a failure.
            if ("1".equals(rawData.optString("has_sent", "0"))) {
                showMessageDialog("既に応募済みです");
                return;
            }
            if ("0".equals(rawData.optString("status", "0"))) {
                showMessageDialog("応募情報の取得に失敗しました");
                return;
            }

            // An empty or missing hook_url sends control to the ad-or-form branch below.
            String hookUrl = rawData.optString("hook_url", "");
            if(!hookUrl.equals("")){
                // hook_urlの中身を加工
                Uri uri = Uri.parse(hookUrl);
                if(uri != null){
                    // アプリ内で開くドメインかどうかを判定
                    String domain = uri.getHost();
                    // Only the two listed domains and their subdomains stay inside the app; every
                    // other host is opened with ACTION_VIEW.
                    if(domain != null && (isDomainOrSubdomain(domain, "app-host.example") || isDomainOrSubdomain(domain, "entry-host.example"))) {
                        // 対象ドメインはアプリ内のwebviewを使用
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("url", hookUrl);
                        context.startActivity(intent);
                        // 終了しない
                        return;
                    }
                }
                // それ以外はブラウザを開く
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    // When no app can handle the URL nothing opens, yet the finish below still
                    // runs.
                    context.startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    // 開けるアプリが無い場合は何もしない
                }
                // 終了
                if (mNeedFinish) ((Activity) context).finish();

            } else {
                // hook_url が無ければ広告一覧または応募フォームを表示
                String use_koukoku = rawData.optString("use_koukoku", "");
                String koukoku_timing = rawData.optString("koukoku_timing", "");

                // Both flags must be exactly "1". Any other value, including a missing key, skips
                // the ad list and goes to the form.
                if ("1".equals(use_koukoku) && "1".equals(koukoku_timing)) {
                    // 広告を表示
                    Intent intent = new Intent(context, SubscriptionListActivity.class);
                    SharedPreferences pref = SpAppPref.getPref(context);
                    String sex = pref.getString("SEX", "");
                    int age = AppModel.getAge(context);
                    // A negative age from AppModel.getAge is sent as an empty a parameter; for
                    // example, -1 gives a=.
                    String ageString = age >= 0 ? String.valueOf(age) : "";
                    String prefCode = pref.getString("PREF_CODE", "");
                    String cityCode = pref.getString("CITY_CODE", "");
                    // 広告一覧APIを叩く前に、広告URLを生成
                    String koukoku_url = SpAppURL.SUBSCRIPTION_KOUKOKU + String.format("?id=%s&s=%s&a=%s&p=%s&c=%s", mPrizeId, sex, ageString, prefCode, cityCode);
                    intent.putExtra("url", koukoku_url);
                    context.startActivity(intent);
                    // 終了
                    if (mNeedFinish) ((Activity) context).finish();
                    return;
                }

                // Reached only when hook_url is empty and the ad list is not used. The form needs
                // a second request for the full prize details.
                openSubscriptionForm(mPrizeId);
            }

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            // A reply that is not valid JSON shows the same message as a status of 0.
            showMessageDialog("応募情報の取得に失敗しました");
        }
    }

    // 応募フォームの表示
    private void openSubscriptionForm(final String prize_id) {
        // The anonymous task uses mContextRef, mNeedFinish and showMessageDialog from the
        // enclosing instance, so it keeps that instance reachable until it completes. It runs on
        // the thread pool rather than the serial executor, so it does not queue behind other
        // AsyncTasks.
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... strings) {
                String response = null;
                HttpManager http = new HttpManager();
                try {
                    response = http.doGet("https://ap.app-host.example/api/interface/prize/get_prize.php?id=" + prize_id);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String s) {
                if (mContextRef == null) {
                    return;
                }

                Context context = mContextRef.get();
                if (context == null) {
                    return;
                }

                if (s == null) {
                    showMessageDialog("通信に失敗しました");
                    return;
                }
                try {
                    // getString throws JSONException for any missing key, so a single absent field
                    // stops the form from opening, and the user is told so.
                    JSONObject rawData = new JSONObject(s);
                    SubscriptionInfoData data = new SubscriptionInfoData();
                    data.setId(Integer.parseInt(rawData.getString("id")));
                    data.setViewtext(rawData.getString("viewtext"));
                    data.setLink_label(rawData.getString("link_label"));
                    data.setLink_url(rawData.getString("link_url"));
                    data.setTitle(rawData.getString("title"));
                    data.setUse_address(rawData.getString("use_address"));
                    data.setUse_name(rawData.getString("use_name"));
                    data.setUse_pic(rawData.getString("use_pic"));
                    data.setUse_furigana(rawData.getString("use_furigana"));
                    data.setUse_nickname(rawData.getString("use_nickname"));
                    data.setUse_age(rawData.getString("use_age"));
                    data.setUse_sex(rawData.getString("use_sex"));
                    data.setUse_mailaddress(rawData.getString("use_mailaddress"));
                    data.setUse_tel(rawData.getString("use_tel"));
                    data.setUse_blood(rawData.getString("use_blood"));
                    data.setUse_keyword(rawData.getString("use_keyword"));
                    data.setUse_present(rawData.getString("use_present"));
                    data.setUse_impression(rawData.getString("use_impression"));
                    data.setUse_survey(rawData.getString("use_survey"));
                    data.setSurvey_title(rawData.getString("survey_title"));
                    data.setRequire_address(rawData.getString("require_address"));
                    data.setRequire_name(rawData.getString("require_name"));
                    data.setRequire_pic(rawData.getString("require_pic"));
                    data.setRequire_furigana(rawData.getString("require_furigana"));
                    data.setRequire_nickname(rawData.getString("require_nickname"));
                    data.setRequire_age(rawData.getString("require_age"));
                    data.setRequire_sex(rawData.getString("require_sex"));
                    data.setRequire_mailaddress(rawData.getString("require_mailaddress"));
                    data.setRequire_tel(rawData.getString("require_tel"));
                    data.setRequire_blood(rawData.getString("require_blood"));
                    data.setRequire_keyword(rawData.getString("require_keyword"));
                    data.setRequire_present(rawData.getString("require_present"));
                    data.setRequire_impression(rawData.getString("require_impression"));
                    data.setRequire_survey(rawData.getString("require_survey"));
                    data.setPresent_name(rawData.getString("present_name"));
                    List<SubscriptionPresentData> presentList = new ArrayList<SubscriptionPresentData>();
                    // When present is JSON null, getString yields the text null and the list stays
                    // empty. Otherwise the value's JSON text is parsed again as an array, whose
                    // elements must be objects that each hold present_no and present_name.
                    if(!"null".equals(rawData.getString("present"))) {
                        JSONArray presentArray = new JSONArray(rawData.getString("present"));
                        for(int i = 0; i < presentArray.length(); i++) {
                            JSONObject presentObject = presentArray.getJSONObject(i);
                            SubscriptionPresentData presentData = new SubscriptionPresentData();
                            presentData.setPresentNo(presentObject.getString("present_no"));
                            presentData.setPresentName(presentObject.getString("present_name"));
                            presentList.add(presentData);
                        }
                    }
                    data.setImpression_title(rawData.getString("impression_title"));
                    data.setPresent(presentList);
                    data.setSurvey1(rawData.getString("survey1"));
                    data.setSurvey2(rawData.getString("survey2"));
                    data.setSurvey3(rawData.getString("survey3"));
                    data.setSurvey4(rawData.getString("survey4"));
                    data.setSurvey5(rawData.getString("survey5"));
                    data.setSurvey6(rawData.getString("survey6"));
                    data.setSurvey7(rawData.getString("survey7"));
                    data.setSurvey8(rawData.getString("survey8"));
                    data.setSurvey9(rawData.getString("survey9"));
                    data.setSurvey10(rawData.getString("survey10"));
                    data.setUse_koukoku(rawData.getString("use_koukoku"));
                    data.setKoukoku_timing(rawData.getString("koukoku_timing"));
                    data.setIs_admob_koukoku(rawData.getString("is_admob_koukoku"));
                    data.setLink_label(rawData.getString("link_label"));
                    data.setLink_url(rawData.getString("link_url"));
                    data.setTop_img(rawData.getString("app_img_filename1"));
                    data.setUse_free_text(rawData.getString("use_free_text"));
                    data.setFree_text(rawData.getString("free_text"));
                    data.setUse_gacha(rawData.getString("use_gacha"));
                    // gacha_id is read with getInt, which also accepts a numeric string, unlike
                    // the other fields, which are read as text.
                    data.setGacha_Id(rawData.getInt("gacha_id"));

                    Intent intent = new Intent(context, SubscriptionActivity.class);
                    // The bean travels as an Intent extra, so SubscriptionInfoData must be
                    // Serializable or Parcelable for this call to compile.
                    intent.putExtra("data", data);
                    context.startActivity(intent);

                    // 終了
                    if (mNeedFinish) ((Activity) context).finish();

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showMessageDialog("応募情報の取得に失敗しました");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private static boolean isDomainOrSubdomain(String host, String domain) {
        String h = host.toLowerCase(java.util.Locale.ROOT);
        return h.equals(domain) || h.endsWith("." + domain);
    }

    private void showMessageDialog(String message) {
        if (mContextRef == null) {
            return;
        }

        Context context = mContextRef.get();
        // A finishing Activity cannot host a new dialog window, so the message is dropped. A
        // Context that is not an Activity passes this check.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // The OK handler adds nothing to the dismiss that an AlertDialog button click already
        // performs.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }
}
