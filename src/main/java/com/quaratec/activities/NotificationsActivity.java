/*
 * Shows the notifications screen: a toolbar with the navigation drawer and two swipeable tabs,
 * titled Social and Forum, whose pages come from ViewPagerAdapter. The SlidingTabLayout is bound
 * to the pager last, after the adapter is set, so it can read the page titles. Pressing back
 * always opens the home screen instead of simply closing this one.
 */
package com.quaratec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.quaratec.R;
import com.quaratec.fragments.FragmentNewsContainer;
import com.quaratec.notification.FragmentNews;
import com.quaratec.utility.Utils;
import com.quaratec.widget.SlidingTabLayout;

public class NotificationsActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        Utils.trackThisActivityWithGA(this);

        // AppBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupDrawer(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(R.string.nav_notifications);
        }

        // setup the view pager and its adapter
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(),
                new String[]{"Social", "Forum"}, 2);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // Bind the tabs to the ViewPager
        SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        // Distribute the tabs evenly across the width
        tabs.setDistributeEvenly(true);
        tabs.setTextTitleColor(getResources().getColorStateList(R.color.notifications_tab_text_selector));
        tabs.setTextTitleSize(14);
        // Every tab uses the same indicator colour, whatever its position.
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
        {

            @Override
            public int getIndicatorColor(int position)
            {
                return getResources().getColor(R.color.primary_pressed);
            }
        });
        tabs.setViewPager(pager);
    }

    @Override
    public void onBackPressed()
    {
        // Go to home screen
        Intent homeIntent = new Intent(NotificationsActivity.this, HomeMainActivity.class);
        // CLEAR_TOP finishes any activities above an existing home instance in the task, which
        // includes this one. super.onBackPressed is not called.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
    }

    /**
     * As a FragmentStatePagerAdapter, it may destroy pages that are off screen and save their
     * state, calling getItem again when a page is needed.
     */
    public static class ViewPagerAdapter extends FragmentStatePagerAdapter
    {
        CharSequence[] titles;
        int count;

        public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mNumberOfTabs)
        {
            super(fm);
            this.titles = mTitles;
            this.count = mNumberOfTabs;
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = null;
            // Only positions 0 and 1 get a fragment; any other position returns null, so the count
            // passed in must stay at 2 or below.
            switch (position)
            {

                case 0:
                    fragment = new FragmentNewsContainer();
                    break;
                case 1:
                    // The true argument is passed to newInstance for the Forum page.
                    fragment = FragmentNews.newInstance(true);
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles[position];
        }

        @Override
        public int getCount()
        {
            return this.count;
        }
    }

}
