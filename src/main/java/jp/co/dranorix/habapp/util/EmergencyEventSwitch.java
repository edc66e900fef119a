/*
 * Fetches the current emergency event from the server inside run and hands the outcome to subclass
 * callbacks posted on the given Handler, so the callbacks run on the Handler's thread rather than
 * on the thread that called run. Subclasses supply the SharedPreferences that hold the last opened
 * event id and its next_date. isOpened reads these values to choose between onOpen and onThrough,
 * and run writes them before posting onOpen.
 */
package jp.co.dranorix.habapp.util;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;

import jp.co.dranorix.habapp.main.SpAppPref;
import jp.co.dranorix.habapp.main.SpAppURL;

/**
 * 緊急イベント(特設ページ)の切替。SpAppURL.EMERGE_EVENT を GET すると次のJSONオブジェクトが返る:
 * event_id (文字列、""はイベントなし)、url (特設ページのURL)、button_text (トップ画面のボタンの文字)、
 * start_time (整数、そのまま onThrough に渡す。スプラッシュは0なら特設ページを開く)、
 * next_date ("yyyy/MM/dd HH:mm:ss" または ""、開いた同じイベントをこの日時以降は再び自動で開く)。
 * イベントがあれば setEmergeButton(url, button_text)、なければ setEmergeButton("", "")。
 * まだ開いていないイベントは(開いてよいとき) onOpen(url) で開き、event_id と next_date を覚える。
 * それ以外は onThrough(start_time, url)。イベントなし・通信や解析のエラーは onThrough(null, "")。
 * コールバックは必ずどちらか一方だけ、Handler 経由で呼ばれる。
 */
public abstract class EmergencyEventSwitch implements Runnable {
    private static final String TAG = "EmergencyEventSwitch";
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    private final Handler mHandler;
    private final boolean mOpenAllowed;

    public EmergencyEventSwitch(Handler handler) {
        this(handler, true);
    }

    /**
     * openAllowed が false なら onOpen は呼ばない
     */
    public EmergencyEventSwitch(Handler handler, boolean openAllowed) {
        mHandler = handler;
        mOpenAllowed = openAllowed;
    }

    // 特設ページを自動で開く
    protected abstract void onOpen(String url);

    // 開かずに進む
    protected abstract void onThrough(Integer startTime, String url);

    // トップ画面のボタン (url か文字が空なら非表示)
    protected void setEmergeButton(String url, String btnText) {
    }

    protected abstract SharedPreferences sharedPreferences();

    @Override
    public void run() {
        String eventId;
        String url;
        String btnText;
        int startTime;
        String nextDate;
        try {
            // A missing key or a wrong type makes getString or getInt throw JSONException, which
            // is handled the same way as a network failure.
            JSONObject obj = new JSONObject(new HttpManager().doGet(SpAppURL.EMERGE_EVENT));
            eventId = obj.getString("event_id");
            url = obj.getString("url");
            btnText = obj.getString("button_text");
            startTime = obj.getInt("start_time");
            nextDate = obj.getString("next_date");
        } catch (IOException | JSONException e) {
            Log.e(TAG, StringUtils.convertStackTrace(e));
            postThrough(null, "", false);
            return;
        }

        // イベントなし
        if ("".equals(eventId)) {
            // Unlike the error path, an empty event id clears the button, because the server
            // answered that there is no event.
            postThrough(null, "", true);
            return;
        }

        // With openAllowed false the event is neither opened nor recorded, so a later instance
        // that may open it still sees it as unopened.
        final boolean open = mOpenAllowed && !isOpened(eventId);
        if (open) {
            // The id and next_date are saved before onOpen is posted, so the next run treats this
            // event as opened until next_date passes.
            sharedPreferences().edit()
                    .putString(SpAppPref.SP_KEY_LAST_EMERGENCY_EVENT_ID, eventId)
                    .putString(SpAppPref.SP_KEY_NEXT_EMERGENCY_EVENT_DATE, nextDate)
                    .apply();
        }
        final String eventUrl = url;
        final String text = btnText;
        // startTime is boxed here because onThrough takes an Integer and uses null for the
        // no-event and error cases.
        final Integer value = startTime;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setEmergeButton(eventUrl, text);
                if (open) {
                    onOpen(eventUrl);
                } else {
                    onThrough(value, eventUrl);
                }
            }
        });
    }

    /**
     * 同じイベントを開いたことがあり、再表示の日時(覚えた next_date)にまだ達していなければtrue
     */
    private boolean isOpened(String eventId) {
        SharedPreferences pref = sharedPreferences();
        if (!eventId.equals(pref.getString(SpAppPref.SP_KEY_LAST_EMERGENCY_EVENT_ID, ""))) {
            return false;
        }
        String next = pref.getString(SpAppPref.SP_KEY_NEXT_EMERGENCY_EVENT_DATE, "");
        // An empty stored next_date means the same event is never opened automatically again.
        if ("".equals(next)) {
            return true;
        }
        Date nextDate = DateUtils.stringToDate(next, DATE_FORMAT);
        // A stored date that does not parse also counts as opened; otherwise the event reopens
        // once the current time reaches next_date.
        return nextDate == null || new Date().before(nextDate);
    }

    // イベントなし・エラー時。clearButton ならボタンを消す (エラー時はボタンをそのままにする)
    private void postThrough(final Integer value, final String url, final boolean clearButton) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (clearButton) {
                    setEmergeButton("", "");
                }
                onThrough(value, url);
            }
        });
    }
}
