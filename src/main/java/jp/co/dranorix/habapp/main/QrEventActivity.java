/*
 * Scans an event QR code and opens the event check-in page for it. onCreate reads the event id
 * from the intent and the user's profile from preferences, then starts the scanner.
 * onActivityResult closes on cancel, rescans on a code without the event prefix, or stores the
 * encoded event number. One second later showCheckPage fills SpAppURL.EVENT_CHECK_PAGE with these
 * values in a fixed order, opens it in WebEventActivity and finishes.
 */
package jp.co.dranorix.habapp.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * イベント参加QRアクティビティ
 */
public class QrEventActivity extends Activity{
    private static final String TAG = QrEventActivity.class.getSimpleName();

    /**
     * Extra carrying the event id. If it is absent, mEventId stays null.
     */
    static final String INTENT_ACTION_EXTRA_ID = "event_id";

    private String mUserId;
    private String mPrefCode;
    private String mCityCode;
    private String mCityName;
    private String mSex;
    private String mBirthDate;
    private String mEventId;
    private String mEventNo;
    private String mPointUserName;

    /**
     * Created with the activity on the main thread and used to delay opening the check page.
     */
    private final Handler handler = new Handler();
    private IntentIntegrator integrator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr);

        Intent intent = getIntent();
        mEventId = intent.getStringExtra(INTENT_ACTION_EXTRA_ID);

        SharedPreferences pref = SpAppPref.getPref(this);
        mUserId = pref.getString("rnb_id", "");
        mPrefCode   = pref.getString("PREF_CODE", "");
        mCityCode   = "";
        mCityName   = "";
        // Users in the main prefecture send a city code with an empty city name. Others send an
        // empty code and their stored city name, URL-encoded so that a space becomes a plus sign.
        if(AppModel.MAIN_PREF_CODE.equals(mPrefCode)) {
            mCityCode = pref.getString("CITY_CODE", "");
        } else {
            mCityName = pref.getString("CITY_NAME", "");
            try {
                mCityName = URLEncoder.encode(mCityName, "UTF-8");
            } catch(UnsupportedEncodingException e) {
                mCityName = "";
            }
        }

        mSex        = pref.getString("SEX", "");
        mBirthDate   = pref.getString("BIRTHDATE", "");

        // QRリーダ起動
        integrator = new IntentIntegrator(this);
        // Same scanner setup as the coupon screen: MyCaptureActivity, no beep, locked orientation
        // and an empty prompt.
        integrator.setCaptureActivity(MyCaptureActivity.class);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.setPrompt("");
        integrator.initiateScan();
    }

    /**
     * QR読み取り結果のアクティビティを戻す
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null result means the activity result did not come from the scanner, so it goes to the
        // default handling.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode,intent);
        if (result != null) {
            // Null contents means the scan was cancelled, so the screen closes without opening a
            // page.
            if (result.getContents() == null) {
                finish();
            } else {
                String contents = result.getContents();
                if (contents.startsWith("HabGetEventNo") && contents.length() >= 14) {
                    // "HabGetEventNo" is 13 characters, so substring(14) also drops one more
                    // character. Text of the prefix alone counts as an invalid code below.
                    try {
                        mEventNo = URLEncoder.encode(contents.substring(14), "UTF-8");
                    } catch(UnsupportedEncodingException e) {
                        mEventNo = "";
                    }
                    // The page opens one second later through showCheckPage rather than directly
                    // from this callback.
                    handler.postDelayed(showCheckPage, 1000);
                } else {
                    // 不正なQRコード
                    integrator.setBeepEnabled(false);
                    integrator.setOrientationLocked(true);
                    integrator.initiateScan();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode,intent);
        }
    }

    /**
     * Activityの開始
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    // イベント参加画面
    private final Runnable showCheckPage = new Runnable() {
        public void run() {
            // Only the city name and the scanned number are encoded; the other values go in as-is.
            // %s renders null as "null", e.g. "id=null" when the event_id extra was absent.
            String urlStr = String.format(SpAppURL.EVENT_CHECK_PAGE,
                    mUserId,
                    mPrefCode,
                    mCityCode,
                    mCityName,
                    mSex,
                    mBirthDate,
                    mEventId,
                    mEventNo);

            // The filled URL goes to WebEventActivity, and this screen then finishes so Back does
            // not return to the scanner.
            Intent intent = new Intent(QrEventActivity.this, WebEventActivity.class);
            intent.putExtra("url", urlStr);
            startActivity(intent);

            // 終了
            finish();
        }
    };

}
