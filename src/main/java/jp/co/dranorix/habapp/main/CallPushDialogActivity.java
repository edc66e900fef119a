/*
 * Reads the "target" extra and asks the user whether to watch the video. Yes restarts the app
 * through SplashActivity and carries target along. No closes this screen and removes its task.
 */
package jp.co.dranorix.habapp.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class CallPushDialogActivity extends RnbBaseActivity {

    static final String INTENT_EXTRA_KEY_TARGET = "target";

    private String mTarget = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mTarget = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A dialog that cannot be cancelled makes back presses and outside taps do nothing, so the
        // user must pick one of the two buttons.
        builder.setCancelable(false);
        builder.setTitle("動画配信");
        builder.setMessage("HABアプリで動画を視聴しますか？");
        builder.setPositiveButton(R.string.youtube_dialog_yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(CallPushDialogActivity.this, SplashActivity.class);
                // CLEAR_TASK together with NEW_TASK wipes the existing task, so SplashActivity
                // starts as its root.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                // mTarget is forwarded unchanged, even when it is null.
                intent.putExtra(INTENT_EXTRA_KEY_TARGET, mTarget);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(R.string.youtube_dialog_no, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Activity を閉じる
                finishAndRemoveTask();
            }
        });

        builder.create().show();
    }
}
