package jp.co.dranorix.habapp.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import jp.co.dranorix.habapp.fragment.TopDummyFragment1;
import jp.co.dranorix.habapp.fragment.TopDummyFragment2;
import jp.co.dranorix.habapp.fragment.TopIchioshiFragment;
import jp.co.dranorix.habapp.fragment.TopNewsFragment;
import jp.co.dranorix.habapp.fragment.TopWeatherFragment;
import jp.co.dranorix.habapp.fragment.TopYouTubeFragment;

/**
 * The six pages of the home pager. Pages 1 to 4 are the real ones; pages 0 and 5 are dummies that
 * MainActivity swaps for page 4 and page 1 so that swiping wraps around. The item id is the
 * position (FragmentPagerAdapter's default), which MainActivity's fragment tags rely on.
 */
public class TopPageAdapter extends FragmentPagerAdapter {
    private static final int PAGE_COUNT = 6;

    public TopPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1: // 天気
                return new TopWeatherFragment();
            case 2: // ニュース
                return new TopNewsFragment();
            case 3: // YouTube
                return new TopYouTubeFragment();
            case 4: // イチオシ
                return new TopIchioshiFragment();
            case 5:
                return new TopDummyFragment2();
            default:
                return new TopDummyFragment1();
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
