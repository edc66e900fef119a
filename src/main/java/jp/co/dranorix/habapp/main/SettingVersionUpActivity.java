/*
 * An RnbBaseActivity subclass whose onCreate only calls the superclass, and which sets no layout.
 */
package jp.co.dranorix.habapp.main;

import android.os.Bundle;

public class SettingVersionUpActivity extends RnbBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
