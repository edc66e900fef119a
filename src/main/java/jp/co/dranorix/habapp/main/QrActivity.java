/*
 * Scans a coupon QR code and opens the coupon page for it. onCreate reads the user id from
 * preferences and launches the scanner. The result returns to onActivityResult, which closes the
 * screen on cancel, rescans on a code without the coupon prefix, and otherwise stores the encoded
 * coupon number. One second later showGetPage builds the coupon URL from that number and the user
 * id, opens it in WebCouponActivity and finishes.
 */
package jp.co.dranorix.habapp.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * クーポン取得QRアクティビティ
 */
public class QrActivity extends Activity{
    private static final String TAG = QrActivity.class.getSimpleName();

    private String mUserId;
    private String prefcode;
    private String citycode;
    private String sex;
    private String birthday;
    private String checkNo;
    private String mCouponNo;

    /**
     * Created with the activity on the main thread and used to delay opening the coupon page.
     */
    private final Handler handler = new Handler();
    private IntentIntegrator integrator;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_qr);

        SharedPreferences pref = SpAppPref.getPref(this);
        mUserId = pref.getString("rnb_id", "");
        prefcode   = pref.getString("PREF_CODE", "");
        citycode   = pref.getString("CITY_CODE", "");
        sex        = pref.getString("SEX", "");
        birthday   = pref.getString("BIRTHDATE", "");

        Intent intent = getIntent();
        checkNo = intent.getStringExtra("checkNo");

        // QRリーダ起動
        integrator = new IntentIntegrator(this);
        // Scanning runs in MyCaptureActivity with no beep, locked orientation and no prompt text.
        // The result arrives in onActivityResult.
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
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to the default handling.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode,intent);
        if (result != null) {
            // Null contents means the scan was cancelled, so the screen closes.
            if (result.getContents() == null) {
                finish();
            } else {
                String contents = result.getContents();
                // "HabGetCouponNo" is 14 characters, so substring(15) also skips the character
                // after it. For example, HabGetCouponNo:A 1 gives A 1, which is encoded as A+1,
                // and a 15-character code gives an empty number.
                if (contents.startsWith("HabGetCouponNo") && contents.length() >= 15) {
                    //クーポンゲット
                    try {
                        mCouponNo = URLEncoder.encode(contents.substring(15), "UTF-8");
                    } catch(UnsupportedEncodingException e) {
                        mCouponNo = "";
                    }
                    // The page opens one second later through showGetPage rather than directly
                    // from this callback.
                    handler.postDelayed(showGetPage, 1000);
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

    // クーポン
    private final Runnable showGetPage = new Runnable() {
        public void run() {
            // mCouponNo is URL-encoded when scanned; mUserId is appended as-is.
            StringBuilder urlStr = new StringBuilder();
            // For example, coupon number A+1 and user u7 give COUPON_GET?get_no=A+1&user_id=u7.
            urlStr.append(SpAppURL.COUPON_GET);
            urlStr.append("?");
            urlStr.append("get_no");
            urlStr.append("=");
            urlStr.append(mCouponNo);
            urlStr.append("&");
            urlStr.append("user_id");
            urlStr.append("=");
            urlStr.append(mUserId);

            Intent intent = new Intent(QrActivity.this, WebCouponActivity.class);
            intent.putExtra("INTENT_ACTION_EXTRA_URL", urlStr.toString());
            startActivity(intent);
            // 終了
            finish();
        }
    };

}
