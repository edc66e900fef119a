/*
 * Base AppCompatActivity that passes itself to ViewUtils.setEdgePaddingFor35 right after every
 * layout-resource setContentView, so subclasses get this by calling setContentView as usual.
 */
package jp.co.dranorix.habapp.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.dranorix.habapp.util.ViewUtils;

public class RnbBaseActivity extends AppCompatActivity {
    static final String TAG = "RnbBaseActivity";
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ViewUtils.setEdgePaddingFor35(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
