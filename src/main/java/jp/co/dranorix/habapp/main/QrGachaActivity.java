/*
 * Scans a QR code as soon as the activity is created, using the ZXing IntentIntegrator with
 * MyCaptureActivity as the camera screen, no beep and a locked orientation. onActivityResult
 * handles the result. A cancelled scan finishes the activity, and content that does not start with
 * "HabGetGachaQr" starts the scan again. Accepted content has its tail URL-encoded into mGachaId,
 * and showCheckPage is posted on the main-thread handler one second later. That runnable builds
 * the code-check URL from mUserId and mGachaId, opens WebGachaActivity with it, and finishes this
 * activity.
 */
package jp.co.dranorix.habapp.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class QrGachaActivity extends Activity {

    private static final String TAG = "QrGachaActivity";

    private FirebaseAnalytics mFirebaseAnalytics;
    private IntentIntegrator integrator;

    private String mUserId;
    private String mGachaId;

    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_qr);

        // The user id is read once here, with an empty default, and is later appended to the check
        // URL unencoded.
        mUserId = SpAppPref.getPref(this).getString("rnb_id", "");

        // 読み取り処理
        integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(MyCaptureActivity.class);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.setPrompt("");
        integrator.initiateScan();

    }

    /**
     * QR読み取りの結果を受け取る
     */

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            // A null result means the request did not come from the ZXing scanner, so it is passed
            // to the superclass.
            if (result != null) {
                if (result.getContents() == null) {
                    finish();
                } else {
                    String qrCodeStr = result.getContents();
                    // The length check keeps substring(14) in range, so a code of exactly 14
                    // characters yields an empty id. For example, "HabGetGachaQr:ABC" gives "ABC".
                    if(qrCodeStr.startsWith("HabGetGachaQr") && qrCodeStr.length() >= 14){
                        try {
                            mGachaId = URLEncoder.encode(qrCodeStr.substring(14), "UTF-8");
                        } catch(UnsupportedEncodingException e) {
                            // If the encoding fails, the URL is still built, with an empty k_id.
                            mGachaId = "";
                        }
                        // The page opens one second after the scan rather than immediately.
                        handler.postDelayed(showCheckPage, 1000);
                    }else{
                        // A code without the prefix reopens the scanner on the same integrator, so
                        // the user stays in scanning until a valid code or a cancel.
                        integrator.setBeepEnabled(false);
                        integrator.setOrientationLocked(true);
                        integrator.initiateScan();
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }

        private final Runnable showCheckPage = new Runnable() {
            @Override
            public void run() {

                // コード確認ページを出す
                String url = "https://ap.broadcaster.example/api/gacha/code_check.php?uuid=" + mUserId;
                url += "&k_id=" + mGachaId;
                url += "&type=qr";
                Log.v("move",url);

                Intent newIntent = new Intent(QrGachaActivity.this, WebGachaActivity.class);
                newIntent.putExtra("url", url);
                startActivity(newIntent);

                // Finishing means Back from the web page does not return to the scanner.
                finish();
            }
        };

        @Override
        protected void onStart() {
            super.onStart();
        }
}
