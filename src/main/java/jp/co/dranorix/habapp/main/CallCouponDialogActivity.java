/*
 * A bare Activity whose only work is getting the FirebaseAnalytics instance when it is created;
 * onStart adds nothing beyond the framework default.
 */
package jp.co.dranorix.habapp.main;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class CallCouponDialogActivity extends Activity {

    private String url ="";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FirebaseAnalytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }
}
