/*
 * Plays one looping video into a TextureView with its own MediaPlayer. A player is built only once
 * both the URI from setVideoUri and a surface from onSurfaceTextureAvailable exist; openVideo is
 * called from both, so either can come first. Preparation is asynchronous, and onPrepared applies
 * the volume and starts playback if autoplay or an earlier start() asked for it. After each change
 * of player state the StateListener is told. When the surface is destroyed the player is released,
 * and a new surface reopens the video from the beginning.
 */
package com.quaratec.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import com.quaratec.utility.Dlog;

import java.io.IOException;

/**
 * Video surface of AllMediaView with its own MediaPlayer: looping, muted until unmute(), centre
 * cropped to the view. Taps are reported through the SocialMediaView listener types. The player
 * is opened once both the URI and the surface exist, and dropped when the surface goes away.
 */
public class MediaVideoView extends TextureView implements TextureView.SurfaceTextureListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnVideoSizeChangedListener {
	/**
	 * Passed as the flag to the Dlog.e calls in this class.
	 */
	public static final boolean DEBUG_CLASS = false;
	public static final String CLASS_NAME = MediaVideoView.class.getSimpleName();

	/**
	 * Called after a player is created, after preparation, the first rendered frame, an error,
	 * start, pause or unmute, and after the surface is lost.
	 */
	interface StateListener {
		void onVideoStateChanged(MediaVideoView view);
	}

	private Uri mUri;
	private Surface mSurface;
	private MediaPlayer mMediaPlayer;
	/**
	 * True from onPrepared until the next stopPlayback; start and setVolume are sent to the player
	 * only while it is true.
	 */
	private boolean mPrepared = false;
	private boolean mRendering = false;
	/**
	 * Stays set across reopens, whereas mStartWhenPrepared is a one-off request that pause and
	 * stopPlayback clear.
	 */
	private boolean mAutoPlay = false;
	private boolean mStartWhenPrepared = false;
	/**
	 * Starts muted, and only unmute changes it.
	 */
	private boolean mMuted = true;

	private StateListener mStateListener;
	private SocialMediaView.OnDoubleTapListener mDoubleTapListener;
	private SocialMediaView.OnSingleTapListener mSingleTapListener;
	private SocialMediaView.TwoFingerTripleTapListener mTwoFingerTripleTapListener;
	private final AllMediaView.TwoFingerTapCounter mTwoFingerTaps = new AllMediaView.TwoFingerTapCounter();
	private final GestureDetector mGestureDetector;

	public MediaVideoView(Context context) {
		super(context);
		setSurfaceTextureListener(this);
		// onDown returns true so the detector keeps receiving the gesture and can report taps.
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// onSingleTapConfirmed fires only once a double tap is ruled out, so a double tap
				// does not also count as a single tap.
				return mSingleTapListener != null && mSingleTapListener.onSingleTap(e);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return mDoubleTapListener != null && mDoubleTapListener.onDoubleTap(e);
			}
		});
	}

	void setStateListener(StateListener listener) {
		mStateListener = listener;
	}

	public void setDoubleTapListener(SocialMediaView.OnDoubleTapListener listener) {
		mDoubleTapListener = listener;
	}

	public void setSingleTapListener(SocialMediaView.OnSingleTapListener listener) {
		mSingleTapListener = listener;
	}

	public void setOnTwoFingerTripleTapListener(SocialMediaView.TwoFingerTripleTapListener listener) {
		mTwoFingerTripleTapListener = listener;
	}

	void setAutoPlay(boolean autoPlay) {
		mAutoPlay = autoPlay;
		// If the player is not prepared yet, onPrepared reads mAutoPlay and starts it then.
		if (autoPlay && mPrepared && !isPlaying()) {
			start();
		}
	}

	void setVideoUri(Uri uri) {
		// The old player is released first; otherwise the mMediaPlayer != null guard in openVideo
		// would stop the new URI from opening.
		stopPlayback();
		mUri = uri;
		openVideo();
	}

	private void openVideo() {
		// Returns while the URI or the surface is missing; the other of setVideoUri and
		// onSurfaceTextureAvailable calls again once it arrives.
		if (mUri == null || mSurface == null || mMediaPlayer != null) {
			return;
		}
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnVideoSizeChangedListener(this);
		try {
			mMediaPlayer.setDataSource(getContext(), mUri);
			mMediaPlayer.setSurface(mSurface);
			mMediaPlayer.setLooping(true);
			// Completion arrives in onPrepared and failures in onError, so nothing blocks here.
			mMediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			Dlog.e(CLASS_NAME + ".openVideo()", "Exception: " + e.getMessage(), DEBUG_CLASS);
			// Releases the half-built player, so isLoading turns false and a later openVideo can
			// try again.
			stopPlayback();
		}
		notifyState();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		// The volume is set before start, so a muted video makes no sound on its first frames.
		applyVolume();
		if (mAutoPlay || mStartWhenPrepared) {
			mp.start();
		}
		notifyState();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
			mRendering = true;
			notifyState();
		}
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Dlog.e(CLASS_NAME + ".onError()", "what = " + what + ", extra = " + extra, DEBUG_CLASS);
		stopPlayback();
		notifyState();
		// Returning true marks the error as handled, so MediaPlayer does not also call an
		// OnCompletionListener.
		return true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// A zero size, or a view that is not laid out yet, would divide by zero in the scale
		// below.
		if (width == 0 || height == 0 || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// Centre crop: the video fills the view and the overflow on one axis is cut off.
		float scale = Math.max((float) getWidth() / width, (float) getHeight() / height);
		Matrix matrix = new Matrix();
		// TextureView stretches the frame to the view, so the factors are relative to view size.
		// For example, a 1000x500 view and 640x480 video give scale 1.5625, x factor 1.0 and y
		// factor 1.5, so a sixth is cut off at the top and at the bottom.
		matrix.setScale(width * scale / getWidth(), height * scale / getHeight(), getWidth() / 2f, getHeight() / 2f);
		setTransform(matrix);
	}

	public MediaPlayer getMediaPlayer() {
		// Null while no player is open.
		return mMediaPlayer;
	}

	boolean isPrepared() {
		return mPrepared;
	}

	boolean isRendering() {
		return mRendering;
	}

	boolean isLoading() {
		// True for a player that exists but has not reached onPrepared.
		return mMediaPlayer != null && !mPrepared;
	}

	public boolean isPlaying() {
		try {
			return mPrepared && mMediaPlayer != null && mMediaPlayer.isPlaying();
		} catch (IllegalStateException e) {
			// the player was released by someone else
			return false;
		}
	}

	public void start() {
		if (mPrepared && mMediaPlayer != null) {
			mMediaPlayer.start();
		} else {
			// Not ready yet: the request is kept, and onPrepared starts the player.
			mStartWhenPrepared = true;
		}
		notifyState();
	}

	public void pause() {
		// Cancels a pending start, but mAutoPlay is left as is, so autoplay still starts the
		// player once it is prepared.
		mStartWhenPrepared = false;
		if (isPlaying()) {
			mMediaPlayer.pause();
		}
		notifyState();
	}

	public boolean isMuted() {
		return mMuted;
	}

	public void unmute() {
		mMuted = false;
		applyVolume();
		notifyState();
	}

	private void applyVolume() {
		// Before preparation nothing is sent to the player; onPrepared calls this again.
		if (mPrepared && mMediaPlayer != null) {
			float volume = mMuted ? 0f : 1f;
			mMediaPlayer.setVolume(volume, volume);
		}
	}

	/**
	 * Stops and releases the player. Safe when the player was already released elsewhere
	 * (HomeFeedAdapter.onViewRecycled releases getMediaPlayer() before the view is reset).
	 */
	public void stopPlayback() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
			} catch (IllegalStateException e) {
				// not prepared yet, or already released
			}
			// Released even when stop threw, and nulled so openVideo can build a new player.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// These flags are reset so that isLoading and isPlaying report idle until the next player
		// is prepared.
		mPrepared = false;
		mRendering = false;
		mStartWhenPrepared = false;
	}

	public void destroy() {
		stopPlayback();
		// With the URI cleared, a later surface does not reopen the video.
		mUri = null;
		mStateListener = null;
		mDoubleTapListener = null;
		mSingleTapListener = null;
		mTwoFingerTripleTapListener = null;
	}

	private void notifyState() {
		if (mStateListener != null) {
			mStateListener.onVideoStateChanged(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The two-finger counter and the gesture detector both see every event.
		if (mTwoFingerTaps.onTouchEvent(event) && mTwoFingerTripleTapListener != null) {
			mTwoFingerTripleTapListener.onTwoFingerTripleTap(event);
		}
		mGestureDetector.onTouchEvent(event);
		// Always consumes the event so the rest of the gesture keeps arriving here.
		return true;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		mSurface = new Surface(surfaceTexture);
		// Opens at once if a URI was already set.
		openVideo();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// Off screen: drop the player; it is opened again (from the start) when the surface returns.
		stopPlayback();
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
		notifyState();
		// True lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}
}
