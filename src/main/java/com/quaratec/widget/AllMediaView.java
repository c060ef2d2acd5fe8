package com.quaratec.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.quaratec.R;
import com.quaratec.utility.Dlog;

/**
 * Square media frame that shows either an image (a zoomable image view inside a container that
 * also holds the tag overlays) or a video (a video view, its preview image, a loading bar and a
 * small state indicator). The video view exists only while a video is shown, so getVideoView()
 * is null for images.
 */
public class AllMediaView extends RelativeLayout implements MediaVideoView.StateListener {
	public static final boolean DEBUG_CLASS = false;
	public static final String CLASS_NAME = AllMediaView.class.getSimpleName();

	private RelativeLayout mImageContainer;
	private ZoomableImageView mImageView;
	private FrameLayout mVideoContainer;
	private ImageView mVideoPreview;
	private ProgressBar mVideoLoadingProgressBar;
	private MediaVideoView mVideoView;
	private VideoControls mVideoControls;
	private boolean mAutoPlay = false;

	public AllMediaView(Context context) {
		super(context);
		initialize(context);
	}

	public AllMediaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public AllMediaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	private void initialize(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_all_media, this, true);
		mImageContainer = (RelativeLayout) findViewById(R.id.all_media_image_container);
		mImageView = (ZoomableImageView) findViewById(R.id.tagImage);
		mVideoContainer = (FrameLayout) findViewById(R.id.all_media_video_container);
		mVideoPreview = (ImageView) findViewById(R.id.all_media_video_preview);
		mVideoLoadingProgressBar = (ProgressBar) findViewById(R.id.all_media_video_progress);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Posts are square (Media.PHOTO_SIZE_*), so the height follows the width.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	public ZoomableImageView getImageView() {
		return mImageView;
	}

	public RelativeLayout getImageContainer() {
		return mImageContainer;
	}

	public MediaVideoView getVideoView() {
		return mVideoView;
	}

	public FrameLayout getVideoContainer() {
		return mVideoContainer;
	}

	public ProgressBar getVideoLoadingProgressBar() {
		return mVideoLoadingProgressBar;
	}

	public VideoControls getVideoControls() {
		return mVideoControls;
	}

	public void setVideoUri(Uri video) {
		setVideoUri(video, null);
	}

	/**
	 * Shows the preview image until the first video frame is drawn. Plays at once (muted) if
	 * shouldAutoPlay() was called, before or after this.
	 */
	public void setVideoUri(Uri video, String previewImageUrl) {
		Dlog.v(CLASS_NAME + ".setVideoUri()", "video = " + video + ", preview = " + previewImageUrl, DEBUG_CLASS);
		mImageContainer.setVisibility(GONE);
		mVideoContainer.setVisibility(VISIBLE);

		if (mVideoView == null) {
			mVideoView = new MediaVideoView(getContext());
			mVideoView.setStateListener(this);
			mVideoContainer.addView(mVideoView, 0, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mVideoControls = new VideoControls(getContext());
			mVideoContainer.addView(mVideoControls, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.END));
		}

		mVideoPreview.setVisibility(VISIBLE);
		if (previewImageUrl != null) {
			Glide.with(getContext()).load(previewImageUrl).into(mVideoPreview);
		} else {
			Glide.clear(mVideoPreview);
			mVideoPreview.setImageDrawable(null);
		}
		mVideoLoadingProgressBar.setVisibility(VISIBLE);

		mVideoView.setAutoPlay(mAutoPlay);
		mVideoView.setVideoUri(video);
	}

	public void setImagePath(String url) {
		Dlog.v(CLASS_NAME + ".setImagePath()", "url = " + url, DEBUG_CLASS);
		dropVideo();
		mImageContainer.setVisibility(VISIBLE);
		Glide.with(getContext()).load(url).into(mImageView);
	}

	/**
	 * Clears the per-media state so the view can be bound again, to an image or a video.
	 */
	public void resetViews() {
		Glide.clear(mImageView);
		mImageView.setImageDrawable(null);
		mImageView.resetZoom();
		dropVideo();
		mAutoPlay = false;
	}

	private void dropVideo() {
		if (mVideoView != null) {
			mVideoView.destroy();
			mVideoContainer.removeView(mVideoView);
			mVideoView = null;
		}
		if (mVideoControls != null) {
			mVideoControls.destroy();
			mVideoContainer.removeView(mVideoControls);
			mVideoControls = null;
		}
		Glide.clear(mVideoPreview);
		mVideoPreview.setImageDrawable(null);
		mVideoContainer.setVisibility(GONE);
		mVideoLoadingProgressBar.setVisibility(GONE);
	}

	public boolean isVideo() {
		return mVideoView != null;
	}

	public boolean isVideoPlaying() {
		return mVideoView != null && mVideoView.isPlaying();
	}

	public void pause() {
		if (mVideoView != null) {
			mVideoView.pause();
		}
	}

	public void play() {
		if (mVideoView != null) {
			mVideoView.start();
		}
	}

	public void shouldAutoPlay() {
		mAutoPlay = true;
		if (mVideoView != null) {
			mVideoView.setAutoPlay(true);
		}
	}

	@Override
	public void onVideoStateChanged(MediaVideoView view) {
		if (view != mVideoView) {
			return;
		}
		mVideoPreview.setVisibility(view.isRendering() ? GONE : VISIBLE);
		mVideoLoadingProgressBar.setVisibility(view.isLoading() ? VISIBLE : GONE);
		if (mVideoControls != null) {
			mVideoControls.update(view.isPrepared(), view.isMuted(), view.isPlaying());
		}
	}

	/**
	 * Corner sign of the video state: a play sign while paused, a muted sign while playing
	 * without sound, nothing otherwise. Touches pass through it.
	 */
	public static class VideoControls extends ImageView {
		VideoControls(Context context) {
			super(context);
			setVisibility(GONE);
		}

		void update(boolean prepared, boolean muted, boolean playing) {
			setImageResource(playing ? android.R.drawable.ic_lock_silent_mode : android.R.drawable.ic_media_play);
			setVisibility(prepared && (!playing || muted) ? VISIBLE : GONE);
		}

		public void destroy() {
			setImageDrawable(null);
			setVisibility(GONE);
		}
	}

	/**
	 * Counts two-finger taps; reports the third one that follows within the double-tap timeout of
	 * the one before.
	 */
	static class TwoFingerTapCounter {
		private static final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout() + 100;
		private int mCount = 0;
		private long mLastTime = 0;

		boolean onTouchEvent(MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
				if (event.getEventTime() - mLastTime > TIMEOUT) {
					mCount = 0;
				}
				mLastTime = event.getEventTime();
				if (++mCount == 3) {
					mCount = 0;
					return true;
				}
			}
			return false;
		}
	}
}
