/*
 * Runs in the background as an AsyncTask. It reads the user id and key from preferences, collects
 * daily totals from EnpDb after the last sent date and before today, and posts them as a JSON
 * array. It records the last date sent only when the server's result is zero or more.
 */
package jp.co.dranorix.habapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.dranorix.habapp.main.CustomApplication;
import jp.co.dranorix.habapp.main.MainActivity;
import jp.co.dranorix.habapp.main.SpAppPref;
import jp.co.dranorix.habapp.main.SpAppURL;

/**
 * まだ送っていない日ごとの歩数合計(前回送った日の翌日から昨日まで)をサーバーに送る。
 * 送信: id, key, steps=[{"date":"yyyy-MM-dd","steps":1234},...] / 応答: {"result":N} (N>=0 成功、-1 ユーザー不明)
 * 成功したら送った最後の日を "sp.sports.step.send" に残す。
 */
public class HttpTaskSendDailyStep extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "HttpTaskSendDailyStep";

    private final Context mContext;

    // 画面は保持しない (送信結果を画面に出さない)
    public HttpTaskSendDailyStep(Context context, MainActivity activity) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SharedPreferences pref = SpAppPref.getPref(mContext);
        String userId = pref.getString(SpAppPref.SP_KEY_USER_ID, "");
        String userKey = pref.getString(SpAppPref.SP_KEY_USER_KEY, "");

        CustomApplication.getInstance().getModel().initDB();
        EnpDb db = CustomApplication.getInstance().getModel().mDb;
        String lastSent = pref.getString(SpAppPref.SP_SPORTS_DAILY_STEP_SEND_DATE, null);
        String today = DateUtils.dateToString(new Date(), "yyyy-MM-dd");
        // Today is excluded because readDailySteps treats both bounds as exclusive, so only
        // finished days are sent; a null last date sends every stored day.
        LinkedHashMap<String, Long> daily = db.readDailySteps(lastSent, today);
        if (daily.isEmpty()) {
            return null;
        }

        try {
            JSONArray steps = new JSONArray();
            String lastDate = null;
            for (Map.Entry<String, Long> e : daily.entrySet()) {
                JSONObject obj = new JSONObject();
                obj.put("date", e.getKey());
                obj.put("steps", e.getValue().longValue());
                steps.put(obj);
                // Entries arrive ordered by ymd, so lastDate ends up as the latest day in this
                // batch.
                lastDate = e.getKey();
            }

            HashMap<String, String> params = new HashMap<>();
            params.put("id", userId);
            params.put("key", userKey);
            params.put("steps", steps.toString());
            String response = new HttpManager().doPost(SpAppURL.URL_SEND_STEP_COUNT, params, "UTF-8");
            // On result -1, an HTTP error or a parse failure the saved date stays unchanged, so
            // the same days are sent again on the next run.
            if (new JSONObject(response).getInt("result") >= 0) {
                pref.edit().putString(SpAppPref.SP_SPORTS_DAILY_STEP_SEND_DATE, lastDate).apply();
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, StringUtils.convertStackTrace(e));
        }
        return null;
    }
}
