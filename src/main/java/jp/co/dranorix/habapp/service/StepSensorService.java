/*
 * Runs as a started service that listens to the step counter sensor and turns each cumulative
 * reading into a per-event increment stored through EnpDb. start picks startForegroundService or
 * startService by API level. onCreate enters the foreground, initializes the shared database and
 * registers for sensor events, or stops itself if the device has no step counter. onSensorChanged
 * compares the reading with the last counter value EnpDb stored, then writes the increment, the
 * day's total and the new counter value in one call.
 */
package jp.co.dranorix.habapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import java.util.Date;

import jp.co.dranorix.habapp.main.CustomApplication;
import jp.co.dranorix.habapp.util.DateUtils;
import jp.co.dranorix.habapp.util.EnpDb;
import jp.co.dranorix.habapp.util.NotificationHelper;

/**
 * 歩数計のフォアグラウンドサービス。ステップカウンターの値の増分をEnpDbに記録する。
 * stopService で止まる。
 */
public class StepSensorService extends Service implements SensorEventListener {
    private static final int NOTIFICATION_ID = 1; // プッシュ通知は2-99を使う

    private SensorManager mSensorManager;
    private EnpDb mDb;

    /**
     * サービス開始 (API26以降はフォアグラウンドサービスとして)
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, StepSensorService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper helper = new NotificationHelper(this);
        // Entering the foreground comes before the sensor check, so a service started with
        // startForegroundService is already in the foreground even on the path that stops itself
        // at once.
        startForeground(NOTIFICATION_ID, helper.getNotificationStepCount("歩数計", "歩数を計測しています").build());

        CustomApplication.getInstance().getModel().initDB();
        mDb = CustomApplication.getInstance().getModel().mDb;

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor == null) {
            stopSelf();
            return;
        }
        mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it, and onCreate then
        // registers the listener again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_STEP_COUNTER) {
            return;
        }
        // 起動からの累計値なので前回値との差を歩数とする
        long value = (long) event.values[0];
        // addStepLog writes LATEST_STEP on every event, so this is the reading from the previous
        // event; -1 means none has been stored yet.
        long latest = mDb.readUtilityTable(EnpDb.KEY_LATEST_STEP, -1L);
        long steps;
        if (latest < 0) {
            steps = 0;          // 初期化直後は基準値にするだけ
        } else if (value < latest) {
            steps = value;      // 端末の再起動でカウンターが戻った
        } else {
            steps = value - latest;
        }
        long now = System.currentTimeMillis();
        String ymd = DateUtils.dateToString(new Date(now), "yyyy-MM-dd");
        mDb.addStepLog(now, ymd, steps, value);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
