package com.quaratec.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A SwipeRefreshLayout whose pull starts a refresh only when the given ScrollView is at its top.
 */
public class TestSwipeRefreshLayout extends SwipeRefreshLayout {

    private ScrollView mScrollView;

    public TestSwipeRefreshLayout(Context context) {
        super(context);
    }

    public TestSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollView(ScrollView scrollView) {
        mScrollView = scrollView;
    }

    @Override
    public boolean canChildScrollUp() {
        if (mScrollView != null) {
            return mScrollView.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }
}
