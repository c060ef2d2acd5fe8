package com.quaratec.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaratec.R;
import com.quaratec.notification.FragmentNews;

/**
 * The Social tab of NotificationsActivity: holds a FragmentNews for social notifications.
 */
public class FragmentNewsContainer extends FragmentBaseContainer {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_news_container, container, false);
        // A restored child fragment is kept; only a first start adds one.
        if (getChildFragmentManager().findFragmentByTag(FragmentNews.FRAGMENT_TAG) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_news_container, FragmentNews.newInstance(false), FragmentNews.FRAGMENT_TAG)
                    .commit();
        }
        return v;
    }
}
