/*
 * Turns a RecyclerView into a pager that settles on whole pages, treating each item as one view
 * width (horizontal) or height (vertical) long. Flings and finished drags become a one-page step
 * through pageMore or pageLess, and when scrolling goes idle the view snaps to the nearest page.
 * Every move goes through smoothScrollToPosition, whose scroller derives its direction from the
 * scroll offset divided by the page size. init caches the layout manager, adapter and axis
 * whenever either is set, so a layout manager must be set before any paging.
 */
package com.quaratec.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.quaratec.utility.Dlog;

public class PagingRecyclerView extends RecyclerView {
	public static final String CLASS_NAME = PagingRecyclerView.class.getSimpleName();
	public static final boolean DEBUG_CLASS = true;
	public static final boolean DEBUG_METHOD_CALLS = true;
	
	private LayoutManager mLayout;
	private RecyclerView.Adapter mAdapter;
	/**
	 * Paging axis taken from the layout manager; false means vertical, and it keeps its old value
	 * if the layout manager is null.
	 */
	private boolean mHorizontalScroll = false;
	private boolean mScrollingFurther = false;
	/**
	 * Finger position at ACTION_DOWN, compared on ACTION_UP to tell the drag direction.
	 */
	private float mTouchDownX = 0;
	private float mTouchDownY = 0;
	/**
	 * Reset on each ACTION_DOWN and set on the first ACTION_UP, so a gesture pages at most once.
	 */
	private boolean mTouchHandled = true;
	
	
	public PagingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PagingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagingRecyclerView(Context context) {
		super(context);
	}


	/**
	 * Runs after both setters, so whichever of layout manager or adapter is set last refreshes the
	 * cache.
	 */
	private void init() {
		mLayout = getLayoutManager();
		mAdapter = getAdapter();
		
		if (mLayout != null) {
			mHorizontalScroll = mLayout.canScrollHorizontally();
		}
	}

	
	
	@Override
	public void setLayoutManager(LayoutManager layout) {
		super.setLayoutManager(layout);
		init();
	}

	@Override
	public void setAdapter(Adapter adapter) {
		super.setAdapter(adapter);
		init();
	}

	@Override
	public boolean fling(int velocityX, int velocityY) {
		// A velocity of exactly zero counts as not scrolling further, so it pages back.
		boolean scrollFurther = true;
		if (mHorizontalScroll) {
			scrollFurther = velocityX > 0;
		} else {
			scrollFurther = velocityY > 0;
		}
		
		if (scrollFurther) {
			if (mAdapter != null) {
				pageMore();
			}
		} else {
			pageLess();
		}

		// Zero velocity stops the default momentum scroll from competing with the page scroll just
		// started.
		return super.fling(0, 0);
	}

	private void pageLess() { 
    	// Like pageMore, counted from the page the list has not yet left.
    	int newPosition = (int) Math.ceil(mHorizontalScroll ? 1.0f * computeHorizontalScrollOffset() / getWidth()
    			: 1.0f * computeVerticalScrollOffset() / getHeight()) - 1;
    	if (newPosition < 0) {
    		newPosition = 0;
    	}
    	
    	smoothScrollToPosition(newPosition);
	}


	private void pageMore() {
    	// Counted from the page the list has not yet left, so a drag past half a page skips none.
    	int newPosition = (int) Math.floor(mHorizontalScroll ? 1.0f * computeHorizontalScrollOffset() / getWidth()
    			: 1.0f * computeVerticalScrollOffset() / getHeight()) + 1;
    	if (newPosition >= mAdapter.getItemCount()) {
    		newPosition = Math.max(0, mAdapter.getItemCount() - 1);
    	}
    	
		smoothScrollToPosition(newPosition);
	}


	private int getCurrentPosition() {
		int currentPosition;
		if (mHorizontalScroll) {
			// Example: offset 1620 on a 1080-pixel-wide view gives 1.5, which rounds to page 2.
			currentPosition = Math.round((1.0f * computeHorizontalScrollOffset()) / (1.0f * getWidth()));
		} else {
			currentPosition = Math.round((1.0f * computeVerticalScrollOffset()) / (1.0f * getHeight()));
		}
		
		Dlog.d(CLASS_NAME + ".getCurrentPosition()", "CURRENT_POSITION: " + currentPosition, DEBUG_CLASS);
		return currentPosition;
	}

	
	@Override
	public void onScrollStateChanged(int newState) {
		// Snaps to the nearest whole page once any scroll, drag or fling, comes to rest.
		if (newState == RecyclerView.SCROLL_STATE_IDLE) {
			final int currentRoundedPosition = getCurrentPosition();
			smoothScrollToPosition(currentRoundedPosition);
		}
		super.onScrollStateChanged(newState);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean handled = false;
		
		final float currX = e.getX();
		final float currY = e.getY();
		
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchHandled = false;
			mTouchDownX = e.getX();
			mTouchDownY = e.getY();
			break;
			
		case MotionEvent.ACTION_UP:
			if (!mTouchHandled) {
				mTouchHandled = true;
				// A finger moving right or down means going back a page; equal coordinates fall
				// through to the default handling.
				if (mHorizontalScroll) {
					if (mTouchDownX < currX) {
						pageLess();
						// Returning here keeps this ACTION_UP from reaching the default handler.
						return handled;
					} else if (currX < mTouchDownX) {
						pageMore();
						return handled;
					}
				} else {
					if (mTouchDownY < currY) {
						pageLess();
						return handled;
					} else if (currY < mTouchDownY) {
						pageMore();
						return handled;
					}
				}
			}
			break;
			
		}
		handled = super.onTouchEvent(e);
		return handled;
	}

	
	@Override
	public void smoothScrollToPosition(int position) {
		LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
		    @Override
		    public PointF computeScrollVectorForPosition(int targetPosition) {
		        final int delta = calculateCurrentDistanceToPosition(targetPosition);
		        
		        // Only the sign and axis of the vector matter to the scroller; for example page 2
		        // to target 5 at width 1080 gives 3240.
		        return mHorizontalScroll ? new PointF(delta, 0) : new PointF(0, delta);
		    }

			private int calculateCurrentDistanceToPosition(int targetPosition) {
				return mScrollingFurther ?
						getWidth() * (getCurrentPosition() + targetPosition) :
							(mHorizontalScroll ? getWidth() : getHeight()) * (targetPosition - getCurrentPosition());
			}

			@Override
		    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
		        // Returns milliseconds per pixel: at density 2, 5dp is 10 pixels, so 0.1 ms per
		        // pixel and about 108 ms for a 1080-pixel page.
		        return 1.0f / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
		                displayMetrics);
		    }
		};

		smoothScroller.setTargetPosition(position);
		mLayout.startSmoothScroll(smoothScroller);			
	}
}
