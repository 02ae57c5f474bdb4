/*
 * Shows the settings screen as four swipeable tabs. onCreate inflates the layout, gives a
 * ViewPager a SectionPagerAdapter and links the TabLayout to that pager, so the tab labels come
 * from getPageTitle. The adapter maps positions 1 to 3 to the theme, settings and about pages, and
 * maps every other position to the profile page. getItem and getPageTitle use the same case order,
 * so each tab title matches its fragment.
 */
package com.mivavan.soundrecorder.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.mivavan.soundrecorder.BaseActivity;
import com.hootapps.soundrecorder.R;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // A limit of 4 covers all the other pages. Once a fragment is created it stays alive and
        // is not destroyed when the user swipes far away from it.
        pager.setOffscreenPageLimit(4);
        pager.setAdapter(new SectionPagerAdapter(this, getFragmentManager()));
        // This call comes after setAdapter, so the tabs are built from this adapter's pages and
        // titles.
        tabLayout.setupWithViewPager(pager);
    }

    public static class SectionPagerAdapter extends FragmentPagerAdapter {

        /**
         * Kept only so page titles can be resolved as localized strings through getString.
         */
        final SettingsActivity activity;

        public SectionPagerAdapter(SettingsActivity activity, FragmentManager fm) {
            super(fm);
            this.activity = activity;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Position 0, and any position outside 1–3, falls to the default branch and gets the
            // profile page. The default label is written first, but Java still matches the
            // numbered cases before using it.
            switch (position) {
                default:
                    fragment = new ProfileFragment();
                    break;
                case 1:
                    fragment = new ThemeFragment();
                    break;

                case 2:
                    fragment = new SettingsFragment();
                    break;

                case 3:
                    fragment = new AboutFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // This must match the cases in getItem and getPageTitle; a larger count would add
            // extra profile pages through the default branch.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            // The case order is the same as in getItem. For example, position 1 gets the theme
            // title and also the ThemeFragment.
            switch (position) {
                default:
                    title = activity.getString(R.string.profile);
                    break;
                case 1:
                    title = activity.getString(R.string.theme);
                    break;

                case 2:
                    title = activity.getString(R.string.settings);
                    break;

                case 3:
                    title = activity.getString(R.string.about);
                    break;
            }
            return title;
        }
    }

}
