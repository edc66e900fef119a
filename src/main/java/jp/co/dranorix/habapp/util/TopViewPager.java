/*
 * A ViewPager with no behaviour of its own; one constructor serves creation in code, the other
 * inflation from a layout with attributes.
 */
package jp.co.dranorix.habapp.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * トップ画面のページャー (activity_main の mainPager)
 */
public class TopViewPager extends ViewPager {

    public TopViewPager(Context context) {
        super(context);
    }

    public TopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
