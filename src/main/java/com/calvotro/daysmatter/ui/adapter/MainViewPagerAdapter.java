/*
 * Serves a fixed list of framework fragments to the main tab ViewPager; FragmentPagerAdapter keeps
 * created fragments in memory. Titles and both icon arrays hold four entries in the same tab
 * order, indexed by page position.
 */
package com.calvotro.daysmatter.ui.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.calvotro.daysmatter.R;

import java.util.List;

public class MainViewPagerAdapter extends FragmentPagerAdapter {
    public static int[] tabIcons = new int[]{R.drawable.tab_icon_home, R.drawable.tab_icon_history, R.drawable.tab_icon_calculate, R.drawable.tab_icon_setting};
    /**
     * White variants of tabIcons, in the same order.
     */
    public static int[] tabIconsWhite = new int[]{R.drawable.tab_icon_home_white, R.drawable.tab_icon_history_white, R.drawable.tab_icon_calculate_white, R.drawable.tab_icon_setting_white};
    List<Fragment> fragments;
    String[] titles = {"Home", "History", "Calculate", "More"};

    public MainViewPagerAdapter(FragmentManager fm, List<Fragment> list) {
        super(fm);
        fragments = list;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes the four-entry array, so a position above 3 throws.
        return titles[position];
    }
}
