/*
 * Wraps a Context to register the sensor notification channel and to build step-count
 * notifications for it. On API 26 and later the constructor creates the channel before any builder
 * is handed out, and getNotificationStepCount ties each builder to that channel. On older versions
 * no channel exists and the builder is made without one. The NotificationManager is looked up
 * lazily and cached.
 */
package jp.co.dranorix.habapp.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import jp.co.dranorix.habapp.R;

public class NotificationHelper extends ContextWrapper {
    private NotificationManager manager;
    public static final String SENSOR_CHANNEL = "sensor"; // 端末ステップ
    public NotificationHelper(Context context) {
        super(context);
        // API26以降であればチャンネルを作成する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel sensorChannel = new NotificationChannel(
                SENSOR_CHANNEL,
                "バックグラウンドサービス",
                NotificationManager.IMPORTANCE_NONE
        );
        sensorChannel.setLightColor(Color.GREEN);

        // Running this on every construction is harmless for an existing channel ID, but the
        // platform keeps the importance the channel was first created with.
        getManager().createNotificationChannel(sensorChannel);
    }

    // 歩数通知
    public Notification.Builder getNotificationStepCount(String title, String body) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(getApplicationContext(), SENSOR_CHANNEL)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(getSmallIcon())
                    .setAutoCancel(true);
        }

        return new Notification.Builder(getApplicationContext())
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(true);
    }

    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    private int getSmallIcon() {
        return R.mipmap.ic_push;
    }
}
