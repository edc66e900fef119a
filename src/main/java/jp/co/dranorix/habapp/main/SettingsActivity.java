/*
 * Settings menu screen. Each button logs its own analytics event and then opens a screen: push
 * settings, private information, the pedometer web page for the stored user id, notification
 * history on its push tab, or the terms page in a WebView. The header back button finishes the
 * activity. The app version name is shown at the bottom.
 */
package jp.co.dranorix.habapp.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.dranorix.habapp.util.AppVersion;

public class SettingsActivity extends RnbBaseActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // requestWindowFeature must come before setContentView, which Android requires.
        // setContentView here is the RnbBaseActivity override, so edge padding is applied after
        // the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings_top);


        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // プッシュ通知
        findViewById(R.id.pushBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_setting_push", new Bundle());

                Intent newIntent = new Intent(SettingsActivity.this, SettingsPushActivity.class);
                startActivity(newIntent);
            }
        });

        // 個人情報
        findViewById(R.id.privateBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_setting_user", new Bundle());

                Intent newIntent = new Intent(SettingsActivity.this, SettingsPrivateActivity.class);
                startActivity(newIntent);
            }
        });

        //歩数計
        findViewById(R.id.hosuukeiBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_setting_pedometer", new Bundle());

                // The id is read at click time, so a value saved after this screen opened is still
                // used. If it is absent, the URL ends with an empty uuid.
                String userId = SpAppPref.getPref(SettingsActivity.this).getString("rnb_id", "");

                String stepPageUrl = "https://ap.walkapp.example/api/pedometer/pedometer_steps.php?uuid=" + userId;
                Intent newIntent = new Intent(SettingsActivity.this, WebHosuuActivity.class);
                newIntent.putExtra("url", stepPageUrl);
                startActivity(newIntent);

            }
        });

        //履歴
        findViewById(R.id.historyBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_setting_history", new Bundle());

                Intent newIntent = new Intent(SettingsActivity.this, NotificationHistoryActivity.class);
                // The "tab" extra set to "push" selects which history tab opens.
                newIntent.putExtra("tab", "push");
                startActivity(newIntent);
            }
        });

        //利用規約
        findViewById(R.id.policyBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("hab_setting_terms", new Bundle());

                Intent newIntent = new Intent(SettingsActivity.this, WebViewActivity.class);
                newIntent.putExtra("url", "https://api.station.example/api/terms_of_service.php");
                startActivity(newIntent);
            }
        });

        ((TextView) findViewById(R.id.version_no)).setText(AppVersion.getVersionName(getApplication()));

    }


    /**
     * Only calls the superclass; this screen does nothing of its own on start.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

}
