/*
 * Forwards a message and finishes at once. If the app is flagged as launched, it opens
 * CallPushDialogActivity to ask the user first. Otherwise it starts SplashActivity directly.
 */
package jp.co.dranorix.habapp.main;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DialogMessagingActivity extends AppCompatActivity {

	static final String INTENT_EXTRA_KEY_TARGET = "target";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// baseメッセージの受け取り
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		String target = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);

		// getLaunchedApp returns a Boolean that is unboxed here.
		if (((CustomApplication)getApplicationContext()).getLaunchedApp()) {

			intent = new Intent(this, CallPushDialogActivity.class);
			// 既存タスクをクリアして起動
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(INTENT_EXTRA_KEY_TARGET, target);

		} else {

			// 新しいActivityを起動する
			intent = new Intent(this, SplashActivity.class);
			// 既存タスクをクリアして起動
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

			// Only targets of two or more characters are forwarded; null, empty or one-character
			// targets are dropped. The dialog branch forwards the target as is.
			if (target != null && target.length() > 1) {
				intent.putExtra(INTENT_EXTRA_KEY_TARGET, target);
			}
		}

		startActivity(intent);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
