/*
 * Shows one tab title per ViewPager page in a horizontally scrolling row, with an indicator line
 * drawn by the inner TabStrip. setViewPager builds the tabs from the adapter and attaches a
 * page-change listener. While a page scrolls, the listener slides the indicator between tabs in
 * proportion to the offset and scrolls the row; when a page is selected, it marks that tab
 * selected. Title size, colour and even distribution are read only while tabs are built, so set
 * them before setViewPager.
 */
package com.quaratec.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tab titles for a ViewPager, with an indicator line under the selected tab. Tapping a
 * tab selects its page, and the selected tab's view is marked selected so colour state lists apply.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Picks the indicator colour from the selected tab's position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private boolean mDistributeEvenly;
    private ColorStateList mTextTitleColor;
    /**
     * Size in sp, read only when setViewPager builds the tabs.
     */
    private int mTextTitleSize = 14;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to the full width when the tabs are narrower, which the
        // weights used for even distribution need.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setTextTitleColor(ColorStateList color) {
        mTextTitleColor = color;
    }

    /** Size in sp. */
    public void setTextTitleSize(int size) {
        mTextTitleSize = size;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.mColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    public void setSelectedIndicatorColors(final int... colors) {
        setCustomTabColorizer(new TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Colours repeat across tabs; with two colours, tab 3 gets colors[3 % 2], which is
                // colors[1].
                return colors[position % colors.length];
            }
        });
    }

    /**
     * Builds one tab per page of the pager's adapter. Calling it again rebuilds the tabs.
     */
    public void setViewPager(ViewPager viewPager) {
        // The old tabs are removed and the old pager's listener is detached, so calling this again
        // leaves only the new pager driving the strip.
        mTabStrip.removeAllViews();
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mViewPager = viewPager;
        // With no pager or no adapter the strip stays empty; the page count is read only here, so
        // a changed adapter needs another call.
        if (viewPager != null && viewPager.getAdapter() != null) {
            viewPager.addOnPageChangeListener(mPageChangeListener);
            PagerAdapter adapter = viewPager.getAdapter();
            // 12 dp in pixels; at density 2.0 that is 24 px on every side.
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            for (int i = 0; i < adapter.getCount(); i++) {
                TextView tab = new TextView(getContext());
                tab.setGravity(Gravity.CENTER);
                tab.setText(adapter.getPageTitle(i));
                tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextTitleSize);
                if (mTextTitleColor != null) {
                    tab.setTextColor(mTextTitleColor);
                }
                tab.setPadding(padding, padding, padding, padding);
                // Each click listener keeps its own copy of the loop index.
                final int position = i;
                tab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewPager.setCurrentItem(position);
                    }
                });
                // Width 0 with weight 1 gives every tab the same share of the row; otherwise each
                // tab is as wide as its title.
                if (mDistributeEvenly) {
                    mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
                } else {
                    mTabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                }
            }
            // The listener reports only later changes, so the current page is marked and the
            // indicator placed now.
            selectTab(viewPager.getCurrentItem());
            mTabStrip.onPageChanged(viewPager.getCurrentItem(), 0f);
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the left page of the pair on screen, and the offset runs from 0 to 1
            // toward the next one.
            mTabStrip.onPageChanged(position, positionOffset);
            View tab = mTabStrip.getChildAt(position);
            if (tab != null) {
                // Scrolls the row with the swipe; for example, a tab at left 200 and width 100 at
                // offset 0.5 scrolls to 250.
                smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
            // Snaps the indicator to the selected tab with no offset.
            mTabStrip.onPageChanged(position, 0f);
        }
    };

    /** The tab views in a row; draws the indicator under the selected one. */
    private static class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private final int mThickness;
        private TabColorizer mColorizer;
        private int mSelectedPosition;
        private float mOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            // 3 dp in pixels.
            mThickness = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void onPageChanged(int position, float offset) {
            mSelectedPosition = position;
            mOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(mSelectedPosition);
            if (tab == null) {
                return;
            }
            int left = tab.getLeft();
            int right = tab.getRight();
            View next = getChildAt(mSelectedPosition + 1);
            if (mOffset > 0f && next != null) {
                // Linear blend toward the next tab; at offset 0.25 with lefts of 0 and 100, the
                // indicator's left edge is at 25.
                left = (int) (mOffset * next.getLeft() + (1f - mOffset) * left);
                right = (int) (mOffset * next.getRight() + (1f - mOffset) * right);
            }
            // White when no colorizer is set.
            mPaint.setColor(mColorizer != null ? mColorizer.getIndicatorColor(mSelectedPosition) : Color.WHITE);
            // Drawn across the selected span along the strip's bottom edge, mThickness pixels
            // high.
            canvas.drawRect(left, getHeight() - mThickness, right, getHeight(), mPaint);
        }
    }
}
