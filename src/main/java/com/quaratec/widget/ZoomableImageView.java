package com.quaratec.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view with pinch zoom and panning while zoomed (when dragging is enabled). Its click
 * listener fires only on a confirmed single tap, so a double tap reaches only the double-tap
 * listener. Two-finger triple taps are reported as well.
 */
public class ZoomableImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;

	private boolean mDragEnabled = true;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	private final AllMediaView.TwoFingerTapCounter mTwoFingerTaps = new AllMediaView.TwoFingerTapCounter();
	private SocialMediaView.OnDoubleTapListener mDoubleTapListener;
	private SocialMediaView.TwoFingerTripleTapListener mTwoFingerTripleTapListener;

	public ZoomableImageView(Context context) {
		super(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setupGestures(Context context) {
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return mDoubleTapListener != null && mDoubleTapListener.onDoubleTap(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!isZoomed()) {
					return false;
				}
				// distances are in this view's unscaled units; translation is in the parent's
				pan(-distanceX * getScaleX(), -distanceY * getScaleY());
				return true;
			}
		});
		mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getScaleX() * detector.getScaleFactor());
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGestureDetector == null) {
			setupGestures(getContext());
		}
		if (mTwoFingerTaps.onTouchEvent(event) && mTwoFingerTripleTapListener != null) {
			mTwoFingerTripleTapListener.onTwoFingerTripleTap(event);
		}
		if (mDragEnabled) {
			mScaleGestureDetector.onTouchEvent(event);
		}
		mGestureDetector.onTouchEvent(event);
		// A pinch, or a pan of a zoomed photo, must not scroll the list around it.
		if (getParent() != null && (isZoomed() || event.getPointerCount() > 1)) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	public boolean isZoomed() {
		return getScaleX() > 1f;
	}

	private void zoomTo(float scale) {
		scale = Math.max(1f, Math.min(MAX_ZOOM, scale));
		setScaleX(scale);
		setScaleY(scale);
		pan(0, 0);
	}

	/**
	 * Moves the zoomed image, keeping its edges outside the view's bounds.
	 */
	private void pan(float dx, float dy) {
		float maxX = getWidth() * (getScaleX() - 1f) / 2f;
		float maxY = getHeight() * (getScaleY() - 1f) / 2f;
		setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + dx)));
		setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + dy)));
	}

	void resetZoom() {
		setScaleX(1f);
		setScaleY(1f);
		setTranslationX(0f);
		setTranslationY(0f);
	}

	public void setDragEnabled(boolean enabled) {
		mDragEnabled = enabled;
		if (!enabled) {
			resetZoom();
		}
	}

	public void setDoubleTapListener(SocialMediaView.OnDoubleTapListener listener) {
		mDoubleTapListener = listener;
	}

	public void setOnTwoFingerTripleTapListener(SocialMediaView.TwoFingerTripleTapListener listener) {
		mTwoFingerTripleTapListener = listener;
	}

	/**
	 * Sets the drawable unzoomed; with scaleXY the drawable is stretched to the view's bounds.
	 */
	public void setImageDrawableScaleXY(Drawable drawable, boolean scaleXY) {
		resetZoom();
		if (scaleXY) {
			setScaleType(ScaleType.FIT_XY);
		}
		setImageDrawable(drawable);
	}

	/**
	 * The part of the image that is on screen (after scale type, zoom and pan), at view size.
	 * Null before layout or without an image.
	 */
	public Bitmap getCroppedBitmap() {
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.concat(getMatrix());
		draw(canvas);
		return bitmap;
	}

	public void destroy(boolean clearListener) {
		resetZoom();
		if (clearListener) {
			setOnClickListener(null);
			mDoubleTapListener = null;
			mTwoFingerTripleTapListener = null;
		}
	}
}
