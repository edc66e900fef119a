/*
 * Handles Firebase Cloud Messaging callbacks: a new registration token is saved and posted to the
 * app's server with the stored push settings, and each received message becomes a system
 * notification. The token path runs from onNewToken to uploadTokenData, then to a background POST
 * whose onPostExecute writes settings back. The fields status, citycode, rcvstart and rcvend carry
 * values from the first step to the last. onMessageReceived takes a notification ID from a counter
 * in the shared preferences, builds the notification, and uses the message's url to choose which
 * activity a tap opens.
 */
package jp.co.dranorix.habapp.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SpAppMessagingService extends FirebaseMessagingService {

    static final String TAG = "SpAppMessagingService";

    static final boolean DEBUG = false;

    /**
     * Instance state filled by onNewToken and read again in onPostExecute after the upload, so
     * these hold the values that were sent rather than ones re-read at completion.
     */
    private String status;
    private String citycode;
    private String rcvstart;
    private String rcvend;
    /**
     * Target of the latest received message. onMessageReceived resets it to an empty string before
     * parsing, so a payload whose data fails to parse does not carry over the previous message's
     * value.
     */
    private String url;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        //保存済みのトークンと同じかチェック
        SharedPreferences pref = SpAppPref.getPref(this);
        String savedToken = pref.getString(SpAppPref.SP_KEY_PUSH_TOKEN, "");
        // A token that arrives before a user ID exists is not kept, so the splash sends it once the
        // user is registered. A later call with the same token returns here.
        if(savedToken.equals(token)){
            //すでに保存済みであれば処理を行わない
            return;
        }

        //userが設定されていない(未設定は"")の場合はデータベースに送信しない
        if(pref.getString(SpAppPref.SP_KEY_USER_ID, "").equals("")) {
            return;
        }

        //取得したトークンを保存
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(SpAppPref.SP_KEY_PUSH_TOKEN, token);
        // commit writes synchronously, so the new token is on disk before the upload.
        ed.commit();

        // Defaults apply when nothing is stored yet: status "1" and the app's default point code.
        // A successful upload later commits these values back.
        status = pref.getString(SpAppPref.SP_KEY_PUSH_STATUS, "1");
        citycode = pref.getString(SpAppPref.SP_KEY_WARNING, AppModel.WEATHER_POINT_DEFAULT);
        // The stored receive times are written back unchanged; null keeps an absent one absent.
        rcvstart = pref.getString(SpAppPref.SP_KEY_PUSH_START_TIME, null);
        rcvend = pref.getString(SpAppPref.SP_KEY_PUSH_END_TIME, null);
        JSONObject json = new JSONObject();
        try {
            json.put("token", token);
            json.put("status", status);
            json.put("citycode", citycode);
            // 毎日お知らせ(朝一番)関連
            json.put("asaichi_push", pref.getBoolean(SpAppPref.SP_KEY_PUSH_TEIJI, true));
            json.put("asaichi_sun", pref.getBoolean(SpAppPref.SP_KEY_TEIJI_SUN, true));
            json.put("asaichi_mon", pref.getBoolean(SpAppPref.SP_KEY_TEIJI_MON, true));
            json.put("asaichi_tue", pref.getBoolean(SpAppPref.SP_KEY_TEIJI_TUE, true));
            json.put("asaichi_wed", pref.getBoolean(SpAppPref.SP_KEY_TEIJI_WED, true));
            json.put("asaichi_thu", pref.getBoolean(SpAppPref.SP_KEY_TEIJI_THU, true));
            json.put("asaichi_fri", pref.getBoolean(SpAppPref.SP_KEY_TEIJI_FRI, true));
            json.put("asaichi_sat", pref.getBoolean(SpAppPref.SP_KEY_TEIJI_SAT, true));
            json.put("asaichi_time", pref.getInt(SpAppPref.SP_KEY_TEIJI_TIME, 0));
            json.put("torishimari_push", pref.getBoolean(SpAppPref.SP_KEY_PUSH_TORISHIMARI, true));
            json.put("news_push", pref.getBoolean(SpAppPref.SP_KEY_PUSH_NEWS, true));
            json.put("program_push", pref.getBoolean(SpAppPref.SP_KEY_PUSH_PROGRAM, true));
            json.put("notice_push", pref.getBoolean(SpAppPref.SP_KEY_PUSH_NOTICE, true));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        uploadTokenData(json);
    }

    // データベースにトークンアップロード
    private void uploadTokenData(final JSONObject json){
        SharedPreferences pref = SpAppPref.getPref(this);

        final String user_id = pref.getString(SpAppPref.SP_KEY_USER_ID, "");
        final String user_key = pref.getString(SpAppPref.SP_KEY_USER_KEY, "");

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> param = new HashMap<>();
                param.put("user_id", user_id);
                param.put("user_key", user_key);
                param.put("data", params[0]);
                String response = null;
                String url = "https://app.example/api/interface/user/reg_android_token.php";
                HttpManager httpMgr = new HttpManager();
                try {
                    response = httpMgr.doPost(url, param, "UTF-8");
                } catch (IOException e) {
                    // A failed request leaves response null, so onPostExecute writes nothing back.
                    Log.e(TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String result){
                // Any non-null body counts as success; its content is not inspected. On the main
                // thread the values from onNewToken are committed, and a null rcvstart or rcvend
                // removes that key, as putString with null does.
                if(result != null){
                    SharedPreferences pref = SpAppPref.getPref(SpAppMessagingService.this);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(SpAppPref.SP_KEY_PUSH_STATUS, status);
                    editor.putString(SpAppPref.SP_KEY_PUSH_START_TIME, rcvstart);
                    editor.putString(SpAppPref.SP_KEY_PUSH_END_TIME, rcvend);
                    editor.putString(SpAppPref.SP_KEY_WARNING, citycode);
                    editor.commit();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json.toString());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // PUSH通知からPayloadを取り出す
        Map<String, String> data = message.getData();
        String msg = data.get("message");
        String dataStr = data.get("data");

        // PUSH通知ID取り出し
        SharedPreferences pref = SpAppPref.getPref(SpAppMessagingService.this);
        // IDs cycle through 2 to 99. With nothing stored, the default 1 becomes 2; a stored 98
        // gives 99; a stored 99 gives 100, which wraps to 2. After 98 messages an ID is reused,
        // and the new notification replaces the old one if it is still shown.
        int notificationId = pref.getInt(SpAppPref.SP_KEY_LAST_NOTIFICATION_ID, 1);
        notificationId++;
        if (notificationId >= 100)
            notificationId = 2;
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(SpAppPref.SP_KEY_LAST_NOTIFICATION_ID, notificationId);
        ed.commit();

        String title = "";
        url = "";
        if (dataStr == null) {
            // dataキーがない場合はtitle,urlを直接取り出す
            title = data.get("title");
            url = data.get("url");
            if (url == null)
                url = "";
        } else {
            // テストツールからPayloadを受け取った場合
            try {
                // On a JSONException both title and url stay empty, and the title falls back to
                // the app name below.
                JSONObject json = new JSONObject(data.get("data"));
                title = JSONUtils.optString(json, "title", "");
                url = JSONUtils.optString(json, "url", "");
            } catch (JSONException e) {
                // SILENT
            }
        }

        // 無通知タイトル対策
        if (title == null || "".equals(title))
            title = getString(R.string.app_name);

        // 通知チャンネル ID
        String CHANNEL_ID = getString(R.string.push_channel_id);

        // On API 26 and up a notification needs a channel. The channel is created only when
        // absent, so later changes here to its name or importance do not alter an existing
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannel channel = nm.getNotificationChannel(CHANNEL_ID);
            if (channel == null) {
                CharSequence channelName = getString(R.string.channel_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);
                mChannel.setShowBadge(false);
                nm.createNotificationChannel(mChannel);
            }
        }

        // Notification作成
        NotificationCompat.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new NotificationCompat.Builder(this, CHANNEL_ID) : new NotificationCompat.Builder(this);
        builder.setContentTitle("" + (title != null ? title : ""));
        builder.setContentText("" + (msg != null ? msg : ""));
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.bg_ic_push));
        builder.setSmallIcon(R.mipmap.ic_push);
        // Messages longer than 18 characters get the expandable big-text style: a 19-character
        // message expands, an 18-character one does not.
        if (msg != null && msg.length() > 18) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        }
        // PUSH通知クリック時起動するActivity設定
        if (url.startsWith("in-app://home_youtube/")) {
            Intent intent = new Intent(SpAppMessagingService.this, DialogMessagingActivity.class);
            intent.putExtra("target", url);
            // The notification ID doubles as the request code. Intents that differ only in extras
            // match, so without distinct codes FLAG_UPDATE_CURRENT would overwrite the target of
            // other pending notifications.
            builder.setContentIntent(PendingIntent.getActivity(SpAppMessagingService.this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            Intent intent = new Intent(SpAppMessagingService.this, SplashActivity.class);
            // CLEAR_TOP removes activities above an existing SplashActivity in its task, so the
            // tap reaches the splash screen carrying the new target.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("target", url);
            builder.setContentIntent(PendingIntent.getActivity(SpAppMessagingService.this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        // Notification出力
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(notificationId, builder.build());
    }

}
