/*
 * Exposes methods that a WebView page calls through JavaScript to read pedometer state, today's
 * step total, the activity-recognition permission state, and to log analytics events. Boolean
 * answers come back as 1 or 0. Each call reads shared preferences, the step database reached
 * through CustomApplication, or the permission system at call time; the only state kept is the
 * context.
 */
package jp.co.dranorix.habapp.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

import jp.co.dranorix.habapp.util.EnpDb;

/**
 * Webビューから歩数計の情報を取得するためのjavascriptinterface
 */
public class RnbHosuuJavascriptInterface {
    private final Context mContext;

    public RnbHosuuJavascriptInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void webLogEvent(String eventName,String eventUrl){
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        Bundle _bundle = new Bundle();
        _bundle.putString("url",eventUrl);
        firebaseAnalytics.logEvent(eventName,_bundle);
    }

    @JavascriptInterface
    public int getIsPedometerSensorAvailable(){
        // The default is true, so the sensor counts as available until false has been stored under
        // this key.
        boolean isPedoAvailable = SpAppPref.getPref(mContext).getBoolean("sp.stepsensor.available",true);

        if(isPedoAvailable){
            return 1;
        }else{
            return 0;
        }
    }
    @JavascriptInterface
    public int getIsPedometerEnabled(){
        // Unlike the sensor check, the default here is false, so the pedometer counts as off until
        // the user setting is stored.
        boolean isPedoEnable = SpAppPref.getPref(mContext).getBoolean("sp.stepsensor.user.available",false);
        if(isPedoEnable){
            return 1;
        }else{
            return 0;
        }
    }

    @JavascriptInterface
    public int getTodayStep(){
        // initDB runs before mDb is read, so the database field is set up on this call even if
        // nothing opened it earlier.
        CustomApplication.getInstance().getModel().initDB();
        EnpDb db = CustomApplication.getInstance().getModel().mDb;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1. For example, the value 6 for July becomes 7.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Sums from 00:00:00 to 23:59:59 of the device's current local day, and casts the total to
        // int.
        return (int)db.sumTotalStepSpan(
                year, month,day,0,0,0,
                year,month,day,23,59,59
        );
    }

    @JavascriptInterface
    public int checkSensorPermission(){
        // API 29 未満であれば特にパーミッションは不要
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            // Below API 29 the check always reports granted, because ACTIVITY_RECOGNITION is not a
            // runtime permission there.
            return 1;
        }
        int result = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACTIVITY_RECOGNITION);
        if( result == PackageManager.PERMISSION_GRANTED){
            return 1;
        }else{
            return 0;
        }

    }
}
