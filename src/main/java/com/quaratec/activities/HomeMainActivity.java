package com.quaratec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.quaratec.R;
import com.quaratec.fragments.FragmentHomeFeed;
import com.quaratec.scout.FragmentExplore;
import com.quaratec.tutorial.SuggestedUsersFragment;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.quaratec.widget.SlidingTabLayout;

/**
 * The home screen: the drawer, and two tabs, the home feed and Explore. Right after a log-in the
 * suggested users are shown over it once.
 */
public class HomeMainActivity extends BaseActivity {

    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = HomeMainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Dlog.d(CLASS_NAME + " .onCreate()", "onCreate", DEBUG_METHOD_CALLS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_main);
        Utils.trackThisActivityWithGA(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupDrawer(toolbar);

        ViewPager pager = (ViewPager) findViewById(R.id.home_pager);
        pager.setAdapter(new HomePagerAdapter(getSupportFragmentManager(),
                new String[]{getString(R.string.home_tab_feed), getString(R.string.home_tab_explore)}));

        SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.home_tabs);
        tabs.setDistributeEvenly(true);
        tabs.setTextTitleColor(getResources().getColorStateList(R.color.notifications_tab_text_selector));
        tabs.setTextTitleSize(14);
        tabs.setSelectedIndicatorColors(getResources().getColor(R.color.primary_pressed));
        tabs.setViewPager(pager);

        // The suggested users cover the home screen until their Finish button opens a fresh home.
        if (savedInstanceState == null && !Utils.isSuggestedUsersDialogShown(this)) {
            Utils.setSuggestedUsersDialogShown(this, true);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SuggestedUsersFragment(), SuggestedUsersFragment.TAG)
                    .commit();
        }
    }

    /**
     * Results asked for by the activity itself (not by a fragment) go to the home feed too, which
     * applies the comment screen's results (changed or deleted post) and the edited captions.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode >> 16) == 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof FragmentHomeFeed) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    private static class HomePagerAdapter extends FragmentPagerAdapter {
        private final String[] mTitles;

        HomePagerAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            mTitles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? new FragmentHomeFeed() : new FragmentExplore();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }
    }
}
