/*
 * FragmentActivity counterpart of RnbBaseActivity: each layout-resource setContentView is followed
 * by ViewUtils.setEdgePaddingFor35 on this activity.
 */
package jp.co.dranorix.habapp.main;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import jp.co.dranorix.habapp.util.ViewUtils;

public class RnbBaseFragmentActivity extends FragmentActivity {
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
